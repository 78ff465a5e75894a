/*
 * Hosts the timer list screen: onCreate inflates the layout, sets the title, wires the back button
 * and places a new TimerListFragment into fragmentContainer, which then loads and shows the
 * schedules by itself.
 */
package com.raltanor.control.timerlist;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltanor.control.R;

public class TimerListActivity extends Activity implements View.OnClickListener {
	private ImageView backButton;
	private TextView titleView;
	@SuppressWarnings("unused")
	private TimerListFragment fragment = null;
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.backButton) {
			finish();
			// The slide-right pair is applied right after finish, so the closing screen leaves
			// with that animation instead of the default transition.
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_timer_param_list);
		
		backButton = (ImageView) findViewById(R.id.backButton);
		backButton.setOnClickListener(this);
		
		titleView = (TextView) findViewById(R.id.titleView);
		titleView.setText(R.string.timer_param_list);
		
		// 新建一个Fragment对象
		fragment = new TimerListFragment();
		
		// 开启事务
		FragmentManager fm = getFragmentManager();
		// replace removes any fragment already in the container before adding the new one, and the
		// change takes effect only once the transaction is committed.
		FragmentTransaction ft = fm.beginTransaction();
		// 替换Fragment
		ft.replace(R.id.fragmentContainer, fragment);
		//提交事务
		ft.commit();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
}
