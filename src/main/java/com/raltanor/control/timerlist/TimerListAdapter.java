/*
 * Adapts the fragment's list of ColorSchedule objects to list rows; each row shows the schedule
 * name and sends taps on its edit and delete icons back to the owning fragment's dialogs, with
 * that fragment's activity as the context.
 */
package com.raltanor.control.timerlist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltanor.control.R;
import com.raltanor.control.model.ColorSchedule;

import java.util.List;

public class TimerListAdapter extends BaseAdapter {
	private TimerListFragment fragment = null;
	/**
	 * The same list reference the fragment passed in; the constructor does not copy it, and
	 * getCount reads its size on every call.
	 */
	private List<ColorSchedule> timers = null;
	
	public TimerListAdapter(TimerListFragment fragment, List<ColorSchedule> timers) {
		super();
		this.fragment = fragment;
		this.timers = timers;
	}

	@Override
	public int getCount() {
		return timers.size();
	}

	@Override
	public Object getItem(int position) {
		return timers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are simply positions, so they stay the same for a position even when a reload
		// puts a different schedule there.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A new row is inflated on every call; convertView is never reused.
		View row = View.inflate(fragment.getActivity(), R.layout.timer_param_list_row, null);
		ColorSchedule schedule = (ColorSchedule)getItem(position);
		
		bindRow(row, schedule);
		return row;
	}
	
	private void bindRow(View row, final ColorSchedule schedule) {
		// With a null schedule the row keeps its layout defaults and gets no click listeners.
		if (schedule == null) {
			return;
		}
		
		TextView nameView = (TextView)row.findViewById(R.id.nameView);
		ImageView editView = (ImageView)row.findViewById(R.id.editView);
		ImageView deleteView = (ImageView)row.findViewById(R.id.deleteView);
		
		nameView.setText(schedule.getName());
		
		editView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fragment.showEditDialog(fragment.getActivity(), schedule);
			}
		});
		
		deleteView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fragment.showDeleteDialog(fragment.getActivity(), schedule);
			}
		});
	}
}
