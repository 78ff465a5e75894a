/*
 * Device search screen that shows one of two fragments, one when the phone is on a device access
 * point (wifiMode 2) and the other for any other network, and feeds them through a message loop.
 * Message 100 sends a ping through LedApplication.requestDeviceData and queues 101 one second
 * later. Message 101 refreshes the visible fragment and restarts the search while nothing has been
 * scanned and retryCount is below 4. Message 103 re-reads the Wi-Fi state every two seconds and
 * restarts the search when the SSID or IP changes. The control button copies the selected device's
 * state into LedApplication and then opens ControlActivity.
 */
package com.raltanor.control;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.espressif.esptouch.android.v1.EspTouchActivity;
import com.raltanor.control.bean.eventbus.DeviceDataEvent;
import com.raltanor.control.fragment.ApDeviceFragment;
import com.raltanor.control.fragment.DeviceListFragment;
import com.raltanor.control.model.LedDevice;
import com.raltanor.control.util.CommonUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchDeviceActivity extends Activity implements View.OnClickListener {
	private TextView titleView = null;
	private ImageView backButton = null;
	private ImageView setWifiButton = null;
	private ImageView searchButton = null;
	private Button addGroupButton = null;
	private Button deviceControlButton = null;
	private SearchHandler handler = null;
	private View apFragmentContainer = null;
	private View staFragmentContainer = null;
	private ApDeviceFragment apFragment = null;
	private DeviceListFragment deviceListFragment = null;

	/**
	 * Counts pings since the last reset in onStart or by the search button. startSearch does not
	 * reset it, so retries from message 101 stop once four pings have been sent since that reset.
	 */
	private int retryCount = 0;
	/**
	 * Both start empty, so the first Wi-Fi poll compares against "" and restarts the search when a
	 * non-null SSID or IP differs from it.
	 */
	private String lastSsid = "";
	private String lastIp = "";
	private int lastWifiMode = 1;

	@SuppressLint({"HandlerLeak", "RestrictedApi"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			getWindow().setStatusBarColor(Color.WHITE);
		}
		setContentView(R.layout.activity_search_device);

		handler = new SearchHandler();
		backButton = (ImageView) findViewById(R.id.titleLeftButton);
		titleView = (TextView) findViewById(R.id.titleView);
		setWifiButton = (ImageView) findViewById(R.id.setWifiButton);
		searchButton = (ImageView) findViewById(R.id.searchButton);
		backButton.setOnClickListener(this);
		setWifiButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);

		// updateWifiMode returns true only in mode 2, the one case where setWifiButton is hidden.
		if (LedApplication.getInstance().updateWifiMode(this.getApplicationContext())) {
		    setWifiButton.setVisibility(View.GONE);
		    titleView.setText(R.string.ap_mode);
		}
		else {
		    titleView.setText(R.string.sta_mode);
		}

		addGroupButton = (Button) findViewById(R.id.addGroupButton);
		deviceControlButton = (Button) findViewById(R.id.deviceControlButton);
		addGroupButton.setOnClickListener(this);
		deviceControlButton.setOnClickListener(this);

		apFragmentContainer = findViewById(R.id.apFragmentContainer);
		staFragmentContainer = findViewById(R.id.staFragmentContainer);
		apFragmentContainer.setVisibility(View.GONE);
		staFragmentContainer.setVisibility(View.GONE);

		// Both fragments are added once and switched by container visibility, so neither is
		// recreated when the mode changes.
		deviceListFragment = new DeviceListFragment();
		getFragmentManager().beginTransaction().replace(R.id.staFragmentContainer, deviceListFragment).commit();

		apFragment = new ApDeviceFragment();
		getFragmentManager().beginTransaction().replace(R.id.apFragmentContainer, apFragment).commit();

		if (LedApplication.getInstance().getWifiMode() == 2) {
			backButton.setVisibility(View.VISIBLE);
			apFragmentContainer.setVisibility(View.VISIBLE);
			staFragmentContainer.setVisibility(View.GONE);
		}
		else {
			backButton.setVisibility(View.VISIBLE);
			apFragmentContainer.setVisibility(View.GONE);
			staFragmentContainer.setVisibility(View.VISIBLE);
		}

		// The isRegistered check avoids the exception EventBus throws when the same subscriber is
		// registered twice.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		// Wi-Fi, GPS and location permission are prerequisites; PermissionActivity lists the unmet
		// ones and closes itself once all are met.
		if (CommonUtils.getNetworkStatusFlags(this) != 0) {
			startActivity(new Intent(this, PermissionActivity.class));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Each start resets the retry budget, refreshes the list after 200 ms and starts the
		// two-second Wi-Fi poll after 800 ms.
		retryCount = 0;
		sendDelayedMessage(101, null, 200);
		sendDelayedMessage(103, null, 800);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.deviceControlButton:
			case R.id.enterButton:
				openControlActivity();
				break;

			case R.id.addGroupButton:
				deviceListFragment.showAddGroupDialog(this);
				break;

			case R.id.setWifiButton:
			{
				Intent intent = new Intent();
				intent.setClass(this, EspTouchActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
				break;

			case R.id.searchButton:
				// A manual search gets a fresh budget of four pings.
				retryCount = 0;
				startSearch();
				break;

			case R.id.titleLeftButton:
			{
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
			break;
		}
	}

	private void openControlActivity() {
		if (LedApplication.getInstance().selectedDevices.size() > 0) {
			// Refreshes the selected entries from the scan first, so the values copied below come
			// from the latest scanned data and not from the stored selection.
			mergeDeviceState();

			LedDevice selectedDevice = findMatchingDevice();
			if (selectedDevice != null) {
				int mode = selectedDevice.getMode();
				// Mode bit 0x01 is power and bit 0x02 is manual. Dawn, dusk, time step and fade come
				// from the device's fields of the same names.
				boolean status = ((mode & 0x01) == 0x01);
				LedApplication.getInstance().setPowerOn(status);

				boolean isManual = ((mode & 0x02) == 0x02);
				LedApplication.getInstance().setManualMode(isManual);
				LedApplication.getInstance().setDawnTime(selectedDevice.getDawnTime());
				LedApplication.getInstance().setDuskTime(selectedDevice.getDuskTime());
				LedApplication.getInstance().setTimeStep(selectedDevice.getTimeStep());
				LedApplication.getInstance().setFadeLevel(selectedDevice.getFadeLevel());
				// The device's point list replaces the schedule; only references are copied, so
				// the device and the application share the same ColorPoint objects.
				LedApplication.getInstance().setSchedules(selectedDevice.getPoints());

				// Three values are copied from each of getRgb, getRgbSecond and getRgbThird, so
				// each of those arrays must hold at least three.
				LedApplication.getInstance().setPrimaryLevels(selectedDevice.getRgb(), 3);

				LedApplication.getInstance().setSecondaryLevels(selectedDevice.getRgbSecond(), 3);

				LedApplication.getInstance().setTertiaryLevels(selectedDevice.getRgbThird(), 3);

				Intent intent = new Intent();
				intent.setAction("com.raltanor.control.ControlActivity");
				intent.setClass(this, ControlActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

				startActivity(intent);
			}
			else {
				Toast.makeText(this, this.getString(R.string.selected_device_offline), Toast.LENGTH_SHORT).show();
			}
		}
		else {
			Toast.makeText(this, this.getString(R.string.no_selected_device), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns the first selected device, in selection order, whose non-empty id also appears in
	 * scannedDevices; after mergeDeviceState that entry is the scanned object itself. Null means
	 * no selected device was found in the latest scan.
	 */
	private LedDevice findMatchingDevice() {
		for (int i=0; i<LedApplication.getInstance().selectedDevices.size(); i++) {
			LedDevice selectedDevice = LedApplication.getInstance().selectedDevices.get(i);
			for (int j=0; j<LedApplication.getInstance().scannedDevices.size(); j++) {
				LedDevice scannedDevice = LedApplication.getInstance().scannedDevices.get(j);
				String scannedDeviceId = scannedDevice.getDeviceId();
				String selectedDeviceId = selectedDevice.getDeviceId();
				if (scannedDeviceId != null && selectedDeviceId != null && !scannedDeviceId.isEmpty() && !selectedDeviceId.isEmpty()) {
					if (scannedDeviceId.equals(selectedDeviceId)) {
						return selectedDevice;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Clearing scannedDevices before the ping means the 101 check sees only devices added after
	 * this search began. The pending 100 is replaced each time, so repeated calls send a single
	 * ping 100 ms after the last call.
	 */
	private void startSearch() {
		handler.removeMessages(100);
		LedApplication.getInstance().scannedDevices.clear();
		sendDelayedMessage(100, null,  100);
	}

	private class SearchHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 100) {
				// send a device query, then refresh the list a second later
				++retryCount;
				LedApplication.getInstance().requestDeviceData();

				sendDelayedMessage(101, null, 1000);
			}
			else if (msg.what == 101) {
				if (apFragmentContainer.getVisibility() == View.VISIBLE) {
					apFragment.scheduleRefresh();
				}
				else {
					deviceListFragment.requestReload();
				}

				// Trace from a manual search: the pings raise retryCount to 1, 2, 3 and then 4.
				// After the fourth, an empty list no longer restarts the search, because 4 < 4 is
				// false.
				if (LedApplication.getInstance().scannedDevices.size() <= 0 && retryCount < 4){
					startSearch();
				}
			}
			else if (msg.what == 103) {
				updateWifiState(SearchDeviceActivity.this);

				sendDelayedMessage(103, null, 2000);
			}
		}
	}

	/**
	 * Replaces any queued message with the same what, so each of 100, 101 and 103 has at most one
	 * pending instance.
	 */
	private void sendDelayedMessage(int what, Object obj, long delayMillis) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = obj;

		handler.removeMessages(what);
		handler.sendMessageDelayed(msg, delayMillis);
	}

	/**
	 * Replaces each selected entry with the scanned device that has the same non-empty id, and
	 * copies the selected entry's alias onto it so the name is kept. Entries with no match stay as
	 * they were.
	 */
	private void mergeDeviceState() {
		for (int i=0; i<LedApplication.getInstance().selectedDevices.size(); i++) {
			LedDevice selectedDevice = LedApplication.getInstance().selectedDevices.get(i);
			for (int j=0; j<LedApplication.getInstance().scannedDevices.size(); j++) {
				LedDevice scannedDevice = LedApplication.getInstance().scannedDevices.get(j);
				String scannedDeviceId = scannedDevice.getDeviceId();
				String selectedDeviceId = selectedDevice.getDeviceId();
				if (scannedDeviceId != null && selectedDeviceId != null && !scannedDeviceId.isEmpty() && !selectedDeviceId.isEmpty()) {
					if (scannedDeviceId.equals(selectedDeviceId)) {
						scannedDevice.setAlias(selectedDevice.getAlias());

						LedApplication.getInstance().selectedDevices.set(i, scannedDevice);
					}
				}
			}
		}
	}

	/**
	 * Uses the same classification as LedApplication.updateWifiMode and also sets the title to the
	 * matching mode text; it runs on every 103 message.
	 */
	private void updateWifiState(Context context) {
		String currentSSID = CommonUtils.getWifiSsid(context);
		String currentIP = CommonUtils.getWifiIpAddress(context);
		String strWifiMode;
		if (!TextUtils.isEmpty(currentSSID)) {
			Log.v("", "ip =" + currentIP + " ssid=" + currentSSID);
			if (currentSSID.startsWith("AQN-") &&
					(currentIP != null && currentIP.startsWith("192.168.4")) ) {
				strWifiMode = SearchDeviceActivity.this.getString(R.string.ap_mode);
				LedApplication.getInstance().setWifiMode(2);
			}
			else if (currentSSID.contains("unknown ssid")) {
				if (TextUtils.isEmpty(currentIP)) {
					strWifiMode = SearchDeviceActivity.this.getString(R.string.sta_mode);
					LedApplication.getInstance().setWifiMode(1);
				}
				else if (currentIP.startsWith("192.168.4")) { // ap mode
					strWifiMode = SearchDeviceActivity.this.getString(R.string.ap_mode);
					LedApplication.getInstance().setWifiMode(2);
				}
				else {
					// sta
					strWifiMode = SearchDeviceActivity.this.getString(R.string.sta_mode);
					LedApplication.getInstance().setWifiMode(3);
				}
			}
			else {
				// sta
				strWifiMode = SearchDeviceActivity.this.getString(R.string.sta_mode);
				LedApplication.getInstance().setWifiMode(3);
			}
			titleView.setText(strWifiMode);
		}
		else {
			// sta disconnected
			strWifiMode = SearchDeviceActivity.this.getString(R.string.sta_mode);
			LedApplication.getInstance().setWifiMode(1);
			titleView.setText(strWifiMode);
		}

		// Mode 1 empties both device lists, so a selection made before the connection was lost has
		// to be made again.
		if (LedApplication.getInstance().getWifiMode() == 1) {
			LedApplication.getInstance().scannedDevices.clear();
			LedApplication.getInstance().selectedDevices.clear();
		}

		Log.v("SearchDeviceActivity", "lastWifiMode=" + lastWifiMode + " curmode=" + LedApplication.getInstance().getWifiMode() + " ssid=" + currentSSID + " ip=" + currentIP);

		// Restarts the search when the SSID changed, and otherwise when the IP changed. A change
		// counts only when both the old and new values are non-null, so a move to or from null
		// triggers nothing. Example: lastSsid "" and a current SSID of "AQN-12" restart the search
		// on the first poll.
		if (!((lastSsid != null && currentSSID != null) && !lastSsid.equals(currentSSID))) {
			if ((lastIp != null && currentIP != null) && !lastIp.equals(currentIP)) {
				startSearch();
			}
		}
		else {
			startSearch();
		}

		// Unlike onCreate, this branch also shows setWifiButton again whenever the mode moves away
		// from 2.
		if (LedApplication.getInstance().getWifiMode() == 2) {
			backButton.setVisibility(View.VISIBLE);
			setWifiButton.setVisibility(View.GONE);
			apFragmentContainer.setVisibility(View.VISIBLE);
			staFragmentContainer.setVisibility(View.GONE);
		}
		else {
			backButton.setVisibility(View.VISIBLE);
			setWifiButton.setVisibility(View.VISIBLE);
			apFragmentContainer.setVisibility(View.GONE);
			staFragmentContainer.setVisibility(View.VISIBLE);
		}

		// Saved last so that the next poll compares against this reading.
		lastSsid = currentSSID;
		lastIp = currentIP;
		lastWifiMode = LedApplication.getInstance().getWifiMode();
	}

	@Subscribe(priority = 0, sticky = true, threadMode = ThreadMode.ASYNC)
	public void handleEventBus(final DeviceDataEvent event) {
	}
}
