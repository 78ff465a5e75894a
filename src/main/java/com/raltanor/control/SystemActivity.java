/*
 * Shows system information for the selected devices and, in one case, an OTA update panel. With
 * exactly one device selected, it takes the device returned by CommonUtils.findSameDevice, copies
 * the selected device's alias onto it, puts the alias or id in the title and fills DeviceInfoView.
 * With zero or several devices selected, it hides the version rows and shows a centered generic
 * title. The OTA fragment is created only under the condition noted in its comment; otherwise both
 * the OTA title and its container are hidden.
 */
package com.raltanor.control;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltanor.control.model.LedDevice;
import com.raltanor.control.util.CommonUtils;
import com.raltanor.control.fragment.OTAUpdateFragment;
import com.raltanor.control.view.DeviceInfoView;

public class SystemActivity extends Activity implements OnClickListener {
	private TextView titleView, subtitleView;
	private ImageView backButton;
	private DeviceInfoView deviceInfoView;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			finish();
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_right_out);
			break;
		}
	}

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
		setContentView(R.layout.activity_system);

		backButton = (ImageView) findViewById(R.id.backButton);
		titleView = (TextView) findViewById(R.id.titleView);
		subtitleView = (TextView) findViewById(R.id.titleView2);
		backButton.setOnClickListener(this);

		deviceInfoView = (DeviceInfoView) findViewById(R.id.deviceInfoView);
		// A selection size of zero also takes the else branch.
		if (LedApplication.getInstance().selectedDevices.size() == 1) {
			LedDevice currDevice = LedApplication.getInstance().selectedDevices
					.get(0);
			LedDevice device = CommonUtils.findSameDevice(currDevice);
			// If no matching device is found, the title keeps its layout text and DeviceInfoView
			// is left unfilled.
			if (device != null && currDevice != null) {
				// Copies the alias so the title reflects the name from the selected device rather
				// than the matched one.
				device.setAlias(currDevice.getAlias());
				String alias = device.getAlias();
				if (!TextUtils.isEmpty(alias)) {
					titleView.setText(alias);
					subtitleView.setText(device.getDeviceId());
					subtitleView.setVisibility(View.VISIBLE);
				} else {
					// With no alias, the id alone is the title. It is centered in both the layout
					// and the text, and the subtitle keeps its layout visibility.
					titleView.setText(device.getDeviceId());
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) titleView
							.getLayoutParams();
					params.gravity = Gravity.CENTER;
					titleView.setLayoutParams(params);
					titleView.setGravity(Gravity.CENTER);
				}
				deviceInfoView.showDeviceInfo(device);
			}

		} else {
			deviceInfoView.hideVersionRows();
			titleView.setText(getResources().getString(R.string.system));
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) titleView
					.getLayoutParams();
			params.gravity = Gravity.CENTER;
			titleView.setLayoutParams(params);
			titleView.setGravity(Gravity.CENTER);
		}

		// 仅在模式为2且只选中一个设备时显示OTA升级，否则隐藏
		if (LedApplication.getInstance().getWifiMode() == 2
				&& LedApplication.getInstance().selectedDevices.size() == 1) {
			LedDevice device = LedApplication.getInstance().selectedDevices
					.get(0);
			OTAUpdateFragment fragment = new OTAUpdateFragment();
			fragment.setDevice(device);
			// Replacing the fragment inside R.id.otaFragment means the container holds only this
			// OTA fragment.
			getFragmentManager().beginTransaction()
					.replace(R.id.otaFragment, fragment).commit();
		} else {
			View otaTitleView = findViewById(R.id.otaTitleView);
			View otaFragmentView = findViewById(R.id.otaFragment);
			// Both the heading and the container are hidden so no empty OTA section is left on
			// screen.
			otaTitleView.setVisibility(View.GONE);
			otaFragmentView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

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

}
