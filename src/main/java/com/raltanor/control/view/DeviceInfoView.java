/*
 * Shows version, temperature, signal strength and activation time for one LedDevice, and offers a
 * factory reset for it. showDeviceInfo must be called first, because the reset button does nothing
 * until a device is stored. A reset clears LedApplication.allDevices, posts one UDP command frame
 * built by FrameBuilder on the EventBus, and 1500 ms later ResultHandler reports success only if a
 * device with the same id is back in that list.
 */
package com.raltanor.control.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltanor.control.LedApplication;
import com.raltanor.control.R;
import com.raltanor.control.bean.eventbus.UDPSocketDataEvent;
import com.raltanor.control.model.LedDevice;
import com.raltanor.control.parser.FrameBuilder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class DeviceInfoView extends LinearLayout {
	private Context context = null;
	private View appVersionLayout;
	private View hardwareVersionLayout;
	private View softwareVersionLayout;
	private View temperatureLayout;
	private View rssiLayout;
	private View activationTimeLayout;
	
	private TextView appVersionView;
	private TextView hardwareVersionView;
	private TextView softwareVersionView;
	private TextView temperatureView;
	private TextView rssiView;
	private TextView activationTimeView;
	
	private TextView factoryRecoveryHintView;
	private Button factoryRecoveryButton;
	
	private LedDevice device;
	/**
	 * Created together with the view, so result messages are handled on the thread that
	 * constructed it.
	 */
	private ResultHandler handler = new ResultHandler();
	
	private class ResultHandler extends Handler {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			// 100: show the factory reset result
			case 100:
				if (device != null) {
					// The button is re-enabled whatever the outcome, ending the disabled state set
					// on click.
					factoryRecoveryButton.setEnabled(true);
					List<LedDevice> devices = LedApplication.getInstance().allDevices;
					if (containsSerial(devices, device.getDeviceId())) {
						factoryRecoveryHintView.setText(R.string.set_success);
						factoryRecoveryHintView.setTextColor(Color.BLUE);
					} else {
						factoryRecoveryHintView.setText(R.string.set_failed);
						factoryRecoveryHintView.setTextColor(Color.RED);
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Matches on device id with equals; a null or empty serial, or an empty list, gives false, and
	 * entries with a null id are skipped.
	 */
	private boolean containsSerial(List<LedDevice> devices, String serial) {
		String s = null;
		if (TextUtils.isEmpty(serial)) {
			return false;
		}
		
		for (int i = 0; i < devices.size(); i++) {
			s = devices.get(i).getDeviceId();
			if (s != null && serial != null && s.equals(serial)) {
				return true;
			}
		}
		return false;
	}
	
	private void sendFactoryReset(List<LedDevice> devices) {
		factoryRecoveryHintView.setVisibility(VISIBLE);
		factoryRecoveryHintView.setText(R.string.it_is_setting);
		factoryRecoveryHintView.setTextColor(Color.BLACK);
		
		// The shared device list is emptied before sending, so the check 1500 ms later sees only
		// devices added after the reset went out.
		LedApplication.getInstance().allDevices.clear();
		
		UDPSocketDataEvent udpEvent = new UDPSocketDataEvent();
		udpEvent.setFunction(UDPSocketDataEvent.FUNC_CMD_SOCKET);
		// Fixed 500-byte buffer. encodeFactoryRecovery writes the used length into dataLength[0], and
		// only that many bytes are handed to the event.
		byte[] data = new byte[500];
		int[] dataLength = new int[1];
		FrameBuilder.encodeFactoryRecovery(devices, data, dataLength);
		udpEvent.setData(data, dataLength[0]);
		EventBus.getDefault().post(udpEvent);
		
		// The result check runs 1500 ms later; any check still pending is dropped first, so only
		// one runs.
		scheduleRefresh(100, null, 1500);
	}
	
	public DeviceInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context c) {
		context = c;
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.device_info_view, this);
		
		appVersionLayout = view.findViewById(R.id.appVersionLayout);
		hardwareVersionLayout = view.findViewById(R.id.hardwareVersionLayout);
		softwareVersionLayout = view.findViewById(R.id.softwareVersionLayout);
		temperatureLayout = view.findViewById(R.id.temperatureLayout);
		rssiLayout = view.findViewById(R.id.rssiLayout);
		activationTimeLayout = view.findViewById(R.id.activationTimeLayout);
		
		appVersionView = (TextView)view.findViewById(R.id.appVersionView);
		hardwareVersionView = (TextView)view.findViewById(R.id.hardwareVersionView);
		softwareVersionView = (TextView)view.findViewById(R.id.softwareVersionView);
		temperatureView = (TextView)view.findViewById(R.id.temperatureView);
		rssiView = (TextView)view.findViewById(R.id.rssiView);
		activationTimeView = (TextView)view.findViewById(R.id.activationTimeView);
		
		factoryRecoveryHintView = (TextView)view.findViewById(R.id.factoryRecoveryHintView);
		factoryRecoveryButton = (Button)view.findViewById(R.id.factoryRecoveryButton);
		
		factoryRecoveryButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (device != null) {
					// Stays disabled until message 100 is handled, so a second reset cannot be
					// sent while a check is pending.
					factoryRecoveryButton.setEnabled(false);
					// The frame builder takes a list, so the single stored device is wrapped in a
					// new one-element list.
					List<LedDevice> devices = new ArrayList<LedDevice>();
					devices.add(device);
					sendFactoryReset(devices);
				}
			}
		});
	}
	
	private void scheduleRefresh(int what, Object data, long delay) {
		Message message = Message.obtain();
		message.what = what;
		message.obj = data;
		// Removing pending messages with the same what first keeps at most one queued message per
		// code.
		handler.removeMessages(what);
		handler.sendMessageDelayed(message, delay);
	}
	
	public void showDeviceInfo(LedDevice d) {
		if (d == null) {
			return;
		}
		
		device = d;
		// The app version comes from LedApplication, while every other row comes from the device.
		appVersionView.setText(LedApplication.getInstance().getVersionName());
		// Concatenating with "" turns each value into its text form, whatever its type.
		hardwareVersionView.setText(d.getHardwareVersion() + "");
		softwareVersionView.setText(d.getSoftwareVersion() + "");
		temperatureView.setText(d.getTemperature() + "");
		rssiView.setText(d.getRssi() + "");
		
		String time = d.getActivationTime();
		// A null or empty activation time shows the "none" text.
		if (TextUtils.isEmpty(time)) {
			activationTimeView.setText(R.string.none);
		} else {
			activationTimeView.setText(time);
		}
	}
	
	/**
	 * Hides all six detail rows and leaves the factory reset controls in place.
	 */
	public void hideVersionRows() {
		appVersionLayout.setVisibility(GONE);
		hardwareVersionLayout.setVisibility(GONE);
		softwareVersionLayout.setVisibility(GONE);
		temperatureLayout.setVisibility(GONE);
		rssiLayout.setVisibility(GONE);
		activationTimeLayout.setVisibility(GONE);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
}
