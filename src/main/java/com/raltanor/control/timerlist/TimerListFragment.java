/*
 * Shows the saved timer schedules and lets the user rename them, delete them or open one on the
 * control screen. Every list reload goes through RefreshHandler message 1: onCreateView queues one
 * after 10 ms, and each confirmed edit or delete queues another after 600 ms, which re-reads all
 * schedules from TimerParamDao and installs a new TimerListAdapter. onCreateView must run before
 * any of this, since it creates the handler and finds the ListView that refreshList uses.
 */
package com.raltanor.control.timerlist;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.raltanor.control.ControlActivity;
import com.raltanor.control.LedApplication;
import com.raltanor.control.R;
import com.raltanor.control.dialog.DeleteConfirmDialog;
import com.raltanor.control.dialog.TimerListEditDialog;
import com.raltanor.control.model.ColorPoint;
import com.raltanor.control.model.ColorSchedule;
import com.raltanor.control.provider.TimerParamDao;

import java.util.List;

public class TimerListFragment extends Fragment {
	private RefreshHandler handler = null;
	private Context context = null;
	private ListView listView = null;
	private List<ColorSchedule> timers = null;
	private TimerListAdapter adapter = null;
	
	
	/**
	 * Created in onCreateView with the no-argument constructor, so it is bound to that thread's
	 * Looper and refreshList can touch the ListView directly.
	 */
	private class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 1: refresh the list
			if (msg.what == 1) {
				refreshList();
			}
		}
	}
	
	private void scheduleRefresh(int msg, Object data, long delay) {
		Message message = Message.obtain();
		message.what = msg;
		message.obj = data;
		// Dropping any pending message with the same what first makes rapid calls collapse into
		// one refresh timed by the latest delay; two saves 100 ms apart give a single reload 600
		// ms after the second.
		handler.removeMessages(msg);
		handler.sendMessageDelayed(message, delay);
	}
	
	private void loadTimers() {
		try {
			// On any exception the stack trace is printed and timers keeps its previous value.
			timers = TimerParamDao.getAllTimerParams(getActivity().getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void refreshList() {
		loadTimers();
		// A new adapter is built around the freshly loaded list on each refresh, so the rows and
		// the click listener below read the same list.
		adapter = new TimerListAdapter(this, timers);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ColorSchedule schedule = timers.get(position);
				
				List<ColorPoint> colors = schedule.getPoints();
				
				for (int i = 0; i < colors.size(); i++) {
					ColorPoint cp = colors.get(i);
					int[] rgb = cp.getRgb();
					// Assumes every point's rgb array holds at least three values.
					Log.v("", "dddddd  time = " + cp.getTime() + " b[] = " + rgb[0] + " " + rgb[1] + " " + rgb[2]);
				}
				
				// Only schedules with at least one color point open the control screen; a click on
				// one without points changes nothing.
				if (colors.size() > 0) {
					openControl(schedule);	
				}
			}
		});
	}
	
	public void showDeleteDialog(final Context c, final ColorSchedule schedule) {
		if (schedule == null) {
			return;
		}
		
		final DeleteConfirmDialog dialog = new DeleteConfirmDialog(c, 3, schedule.getName());
		dialog.setOkListener(new View.OnClickListener() {
			public void onClick(View v) {
				deleteTimer(c, schedule);
				// The DAO change happens before the refresh is queued, so the reload 600 ms later
				// reads the table after the delete.
				scheduleRefresh(1, null, 600);
				dialog.dismiss();
			}
		});
		
		dialog.setCancelListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	public void showEditDialog(final Context c, final ColorSchedule schedule) {
		if (schedule == null) {
			return;
		}
		
		final TimerListEditDialog dialog = new TimerListEditDialog(c, 2, schedule.getName());
		final EditText nameEdit = dialog.getNameEdit();
		
		dialog.setOkListener(new View.OnClickListener() {
			public void onClick(View v) {
				String name = nameEdit.getText().toString();
				
				if (TextUtils.isEmpty(name)) {
					// A null or empty text is stored as an empty string rather than rejected.
					name = "";
				}
				
				schedule.setName(name);
				saveTimer(c, schedule);
				scheduleRefresh(1, null, 600);
				dialog.dismiss();
			}
		});
		
		dialog.setCancelListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * The row id is the key for both update and delete.
	 */
	private void saveTimer(Context c, ColorSchedule schedule) {
		TimerParamDao.updateTimerParam(c, schedule.getRowId(), schedule.getName(), 
				schedule.getFadeLevel(), schedule.getPointsData()); 
	}
	
	private void deleteTimer(Context c, ColorSchedule schedule) {
		TimerParamDao.deleteById(c, schedule.getRowId());
	}
	
	
	private void openControl(ColorSchedule schedule) {
		// The fade level and points reach ControlActivity through LedApplication, not through
		// intent extras, so they must be set before the activity starts.
		LedApplication.getInstance().setFadeLevel(schedule.getFadeLevel());//设置渐变模式
		LedApplication.getInstance().setSchedules(schedule.getPoints());
		
		Intent intent = new Intent("com.raltanor.control.ControlActivity");
		intent.setClass(getActivity(), ControlActivity.class);
		// CLEAR_TOP makes an existing ControlActivity in the task receive the intent, with any
		// activities above it closed.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		context = getActivity();
		handler = new RefreshHandler();
		
		View v = inflater.inflate(R.layout.fragment_timer_param_list, container, false);
		listView = (ListView)v.findViewById(R.id.listView);
		// The first load is posted 10 ms later instead of running inline, so it happens after
		// onCreateView has returned the view.
		scheduleRefresh(1, null, 10);
		
		return v;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
}
