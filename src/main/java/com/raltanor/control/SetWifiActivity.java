/*
 * Lets the user enter a Wi-Fi SSID and password, builds a config frame for the selected devices
 * and reports success, failure or timeout. onCreate fills the fields from the saved credential and
 * collects the selected devices. Pressing OK encodes the frame with FrameBuilder, posts it on the
 * default EventBus and starts a 4-second timeout. A WifiDataEvent reply arrives on a background
 * thread, cancels the timeout and passes the outcome to WifiResultHandler, which updates the
 * message view on the main thread. Back and cancel save whatever was typed, while exit leaves
 * without saving.
 */
package com.raltanor.control;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltanor.control.model.LedDevice;
import com.raltanor.control.model.WifiCredential;
import com.raltanor.control.parser.FrameBuilder;
import com.raltanor.control.util.CommonUtils;
import com.raltanor.control.bean.eventbus.UDPSocketDataEvent;
import com.raltanor.control.bean.eventbus.WifiDataEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SetWifiActivity extends Activity implements OnClickListener {
	private static final String TAG = "SetWifiActivity";
	/**
	 * These are the what codes WifiResultHandler switches on. scheduleMessage keeps at most one
	 * pending message of each code.
	 */
	private static final int MESSAGE_TIMEOUT = 1;
	private static final int MESSAGE_RESULT = 2;

	private TextView titleView;

	private TextView deviceIdView;

	private TextView messageView;
	private View okCancelPanel;
	private View messagePanel;
	private ImageView backButton;

	private EditText ssidEditText, passwordEditText;
	private Button okButton, cancelButton, exitButton;
	private String ssid, password;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, which is
	 * the main thread, so handleMessage may touch views.
	 */
	private WifiResultHandler handler = new WifiResultHandler();
	/**
	 * After onCreate this holds the id of the last non-null selected device, and only a reply
	 * carrying that id counts as success.
	 */
	private String deviceId = "";
	private String deviceName = "";
	/**
	 * Non-null selected devices, kept in selection order and passed to FrameBuilder when the frame
	 * is built.
	 */
	private List<LedDevice> devices = new ArrayList<LedDevice>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			// 白色状态栏，深色图标
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
				getWindow().setStatusBarColor(Color.WHITE);
			}
		}
		setContentView(R.layout.activity_set_wifi);

		backButton = (ImageView) findViewById(R.id.backButton);
		titleView = (TextView) findViewById(R.id.titleView);
		titleView.setText(R.string.wifi_setting);
		backButton.setOnClickListener(this);

		deviceIdView = (TextView) findViewById(R.id.deviceIdView);

		ssidEditText = (EditText) findViewById(R.id.ssidEditText);
		passwordEditText = (EditText) findViewById(R.id.passwordEditText);
		okCancelPanel = findViewById(R.id.okCancelPanel);
		okButton = (Button) findViewById(R.id.okButton);
		cancelButton = (Button) findViewById(R.id.cancelButton);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		messagePanel = findViewById(R.id.messagePanel);
		messageView = (TextView) findViewById(R.id.messageView);

		exitButton = (Button) findViewById(R.id.exitButton);
		exitButton.setOnClickListener(this);

		// The saved values are only put into the fields when they are non-empty, and setSelection
		// places the cursor at the end of the text.
		WifiCredential credential = LedApplication.getInstance()
				.loadWifiParams();
		if (credential != null) {
			this.ssid = credential.getSsid();
			this.password = credential.getPassword();
			if (!TextUtils.isEmpty(ssid)) {
				ssidEditText.setText(ssid);
				ssidEditText.setSelection(ssid.length());
			}
			if (!TextUtils.isEmpty(password)) {
				passwordEditText.setText(password);
				passwordEditText.setSelection(password.length());
			}
		}

		String devicesText = "";
		// Builds the device label, for example alias "Tank" with id "01" followed by id "02" with
		// no alias gives "Tank(01), 02".
		for (int i = 0; i < LedApplication.getInstance().selectedDevices.size(); i++) {
			LedDevice d = LedApplication.getInstance().selectedDevices.get(i);
			if (d != null) {
				devices.add(d);
				deviceId = d.getDeviceId();
				deviceName = d.getAlias();
				String deviceText = d.getDeviceId();
				if (!TextUtils.isEmpty(d.getAlias())) {
					deviceText = d.getAlias() + "(" + deviceText + ")";
				}
				devicesText = devicesText + deviceText;
				if (i < LedApplication.getInstance().selectedDevices.size() - 1) {
					devicesText = devicesText + ", ";
				}
			}
		}
		deviceIdView.setText(devicesText);
		
		
		// The guard avoids registering twice. Because the subscription is sticky, a WifiDataEvent
		// posted earlier as sticky is delivered right after registering.
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.backButton:
			// Back and cancel both save the typed input before closing, so the fields are filled
			// again on the next visit.
			saveInput();
			finish();
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_right_out);
			break;

		case R.id.okButton:
			ssid = ssidEditText.getText().toString();
			password = passwordEditText.getText().toString();
			// If either field is empty nothing happens: the panels stay as they are and no frame
			// is sent.
			if (!TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(password)) {
				okCancelPanel.setVisibility(View.GONE);
				messagePanel.setVisibility(View.VISIBLE);
				sendWifiConfig(ssid, password);
				// If no valid reply removes this message within 4000 ms, the handler shows the
				// timeout text.
				scheduleMessage(MESSAGE_TIMEOUT, null, 4000);
				LedApplication.getInstance().saveWifiParams(ssid, password);
			}
			break;
		case R.id.cancelButton:
			saveInput();
			finish();
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_right_out);
			break;
		case R.id.exitButton:
			// Exit does not call saveInput, so edits made since the last OK or back are not
			// stored.
			finish();
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_right_out);
			break;
		}
	}

	private void saveInput() {
		ssid = ssidEditText.getText().toString();
		password = passwordEditText.getText().toString();
		// Blank fields are stored as empty strings.
		if (TextUtils.isEmpty(ssid))
			ssid = "";
		if (TextUtils.isEmpty(password))
			password = "";
		LedApplication.getInstance().saveWifiParams(ssid, password);

	}

	/**
	 * Removing pending messages with the same what first means a repeated call restarts the delay
	 * instead of queuing a second message. A delay of 0 posts at once.
	 */
	private void scheduleMessage(int what, Object obj, long delay) {
		Message message = Message.obtain();
		message.what = what;
		message.obj = obj;
		handler.removeMessages(what);
		handler.sendMessageDelayed(message, delay);
	}

	/**
	 * 发送wifi 配置包
	 */
	private void sendWifiConfig(String ssid, String password) {
		UDPSocketDataEvent event = new UDPSocketDataEvent();
		event.setFunction(UDPSocketDataEvent.FUNC_CMD_SOCKET);
		// len is a one-element array used as an out parameter: encodeWifiConfig fills data and
		// writes the frame length into len[0].
		byte data[] = new byte[500];
		int len[] = new int[1];
		FrameBuilder.encodeWifiConfig(ssid, password, devices, data, len);
		// Only the first len[0] bytes of the 500-byte buffer form the frame.
		event.setData(data, len[0]);
		EventBus.getDefault().post(event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);
		// Clears any pending timeout or result message so none runs after the activity is gone.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	/**
	 * Runs on an EventBus background thread, so it only passes results to the handler and never
	 * touches views directly.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC, priority = 0, sticky = true)
	public void handleEventBus(WifiDataEvent event) {
		if (null == event)
			return;
		if (event.getFunction() == WifiDataEvent.FUNC_SET_WIFI_RESPONSE) {

			byte data[] = event.getData();

			// Replies of any other length are ignored, and the timeout stays pending.
			if (event.getDataLen() == 11) {
				String replyDeviceId = CommonUtils.toCharStringAt(data, 10, 1);
				Log.v(TAG, "set wifi response, result = " + data[0]
						+ " deviceid = " + replyDeviceId);
				handler.removeMessages(MESSAGE_TIMEOUT);
				// Success needs result byte 1 and a reply id that equals deviceId. Anything else,
				// including a null id, is reported as a failure.
				if (data[0] == 1 && deviceId != null && replyDeviceId != null && deviceId.equals(replyDeviceId)) {
					scheduleMessage(MESSAGE_RESULT, true, 0);
				} else {
					scheduleMessage(MESSAGE_RESULT, false, 0);
				}
			}
		}

	}

	private class WifiResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			
			case MESSAGE_TIMEOUT:
				messageView.setText(R.string.wifi_set_timeout);
				messageView.setTextColor(Color.RED);
				break;
			case MESSAGE_RESULT:
				// msg.obj is the Boolean that scheduleMessage attached for MESSAGE_RESULT.
				boolean result = (Boolean) msg.obj;
				if (result) {
					messageView.setText(R.string.wifi_set_success);
					messageView.setTextColor(Color.BLUE);
				} else {
					messageView.setText(R.string.wifi_set_failed);
					messageView.setTextColor(Color.RED);
				}
				break;
			}
		}
	}
}
