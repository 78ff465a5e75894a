/*
 * Holds the app-wide state that the screens share: the device lists, the lighting schedule, three
 * level arrays, the power and manual flags, and OTA progress. All of it is reached through the
 * static instance set in onCreate. onCreate also starts SocketService, seeds five default schedule
 * points, and registers a receiver that republishes network and location-provider actions to
 * observeWifiState callers through LiveData. updateWifiMode turns the current SSID and IP into the
 * wifiMode code. requestDeviceData posts a ping frame on the default EventBus. Wi-Fi credentials
 * are kept in the "led_wifi_param" preferences file.
 */
package com.raltanor.control;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.raltanor.control.bean.eventbus.UDPSocketDataEvent;
import com.raltanor.control.model.ColorPoint;
import com.raltanor.control.model.LedDevice;
import com.raltanor.control.model.WifiCredential;
import com.raltanor.control.parser.FrameBuilder;
import com.raltanor.control.socketData.SocketService;
import com.raltanor.control.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class LedApplication extends Application {
	private static final String TAG = LedApplication.class.getName();
	private static LedApplication instance = null;
	/**
	 * These lists are public and callers change them in place; a new search clears scannedDevices,
	 * and the Wi-Fi poll clears both scannedDevices and selectedDevices when the mode drops to 1.
	 */
	public List<LedDevice> scannedDevices = new ArrayList<>();
	public List<LedDevice> selectedDevices = new ArrayList<>();
	public List<LedDevice> allDevices = new ArrayList<>();
	/**
	 * initSchedules fills five points in onCreate; setSchedule can only replace an index that
	 * already exists, because List.set throws otherwise.
	 */
	private List<ColorPoint> schedules = new ArrayList<ColorPoint>();

	/**
	 * The times are in seconds: 8*3600 is 28800 (8 hours) and 20*3600 is 72000 (20 hours).
	 */
	private int dawnTime = 8*3600;
	private int duskTime = 20*3600;

	private int timeStep = 60 * 60; // 60 min
	/**
	 * The default of 5 is also built into the first and last schedule points, because
	 * initSchedules runs in onCreate before any setter can change it.
	 */
	private int fadeLevel = 5;

	private boolean powerOn = false;
	private boolean manualMode = false;

	/**
	 * Each array holds three values. The setters copy count entries in place, so a count above 3
	 * throws ArrayIndexOutOfBoundsException and a count below 3 leaves the later entries
	 * unchanged. The getters return the arrays themselves, so a caller's writes change this state.
	 */
	private int[] primaryLevels = new int[3];
	private int[] secondaryLevels = new int[3];
	private int[] tertiaryLevels = new int[3];

	private int wifiMode = 1; // 1: no wifi, 2: connected to the device's AP, 3: connected to home wifi
	private Map<String, Object> cache;
	private MutableLiveData<String> wifiStateData;
	private boolean otaStarted = false;

	private int otaPacketIndex = 0;
	private int otaProgress = 0;

	/**
	 * Returns null until onCreate has run.
	 */
	public static synchronized LedApplication getInstance() {
		return instance;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		unregisterReceiver(wifiReceiver);
	}

	public void setManualMode(boolean manualMode) {
		this.manualMode = manualMode;
	}

	public void setPrimaryLevels(final int[] levels, int count) {
	    for (int i=0; i<count; i++) {
	    	primaryLevels[i] = levels[i];
		}
	}

	public void setFadeLevel(int level) {
		fadeLevel = level;
	}

	public void setOtaPacketIndex(int index) {
		otaPacketIndex = index;
	}

	public void setOtaProgress(int progress) {
		otaProgress = progress;
	}

	public void setTimeStep(int timeStep) {
		this.timeStep = timeStep;
	}

	public void setDawnTime(int time) {
		dawnTime = time;
	}

	public void setDuskTime(int time) {
		duskTime = time;
	}

	public void setTertiaryLevels(final int[] levels, int count) {
		for (int i=0; i<count; i++) {
			tertiaryLevels[i] = levels[i];
		}
	}

	public void setSecondaryLevels(final int[] levels, int count) {
		for (int i=0; i<count; i++) {
			secondaryLevels[i] = levels[i];
		}
	}

	public void setWifiMode(int mode) {
	    wifiMode = mode;
	}

	/**
	 * commit writes both keys synchronously before returning; any exception is only printed.
	 */
	public void saveWifiParams(final String ssid, final String password) {
		SharedPreferences sp = null;
		try {
			sp = this.getApplicationContext().getSharedPreferences("led_wifi_param", MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("ssid", ssid);
			editor.putString("password", password);
			editor.commit();
		}
		catch(Exception ee) {
			ee.printStackTrace();
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}

	public void setSchedule(int index, ColorPoint pt) {
		schedules.set(index, pt);
	}

	public void setOtaStarted(boolean started) {
		otaStarted = started;
	}

	public List<ColorPoint> getSchedules() {
		return schedules;
	}

	public int[] getPrimaryLevels() {
		return primaryLevels;
	}

	public int getFadeLevel() {
		return fadeLevel;
	}

	public int getOtaPacketIndex() {
		return otaPacketIndex;
	}

	public int getOtaProgress() {
		return otaProgress;
	}

	public int getTimeStep() {
		return timeStep;
	}

	public int getDawnTime() {
		return dawnTime;
	}

	public int getDuskTime() {
		return duskTime;
	}

	public int[] getSecondaryLevels() {
		return secondaryLevels;
	}

	public int getWifiMode() {
	    return wifiMode;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before anything else so that later code in this process can reach the application
		// through getInstance.
		instance = this;
		initSchedules();

		// From Android O a service started from the background must use startForegroundService,
		// and that service then has to call startForeground within the platform's time limit.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(new Intent(getApplicationContext(), SocketService.class));
		}
		else {
			startService(new Intent(getApplicationContext(), SocketService.class));
		}

		cache = new HashMap<>();
		wifiStateData = new MutableLiveData<>();

		IntentFilter intentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
			intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
		}
		// Registered only after wifiStateData exists, so onReceive can never post to a null
		// LiveData.
		registerReceiver(wifiReceiver, intentFilter);
	}
    
    /**
     * Missing or empty values become "", so a normal result never has null fields. Because the
     * return sits in finally, a failure while reading preferences before the credential is built
     * makes the method return null instead of throwing.
     */
    public WifiCredential loadWifiParams() {
    	WifiCredential wifiCredential = null;
    	try {
	    	SharedPreferences sp;
    		sp = this.getApplicationContext().getSharedPreferences("led_wifi_param", MODE_PRIVATE);
    		String ssid = sp.getString("ssid", null);
    		String pwd = sp.getString("password", null);
 	   	    if (TextUtils.isEmpty(ssid)) {
		    	ssid = "";
			}
			if (TextUtils.isEmpty(pwd)) {
				pwd = "";
			}
			wifiCredential = new WifiCredential();
			wifiCredential.setSsid(ssid);
			wifiCredential.setPassword(pwd);
		}
	    catch(Exception ee) {
	    	ee.printStackTrace();
		}
		finally {
	    	return wifiCredential;
		}
	}

	/**
	 * Ignores a null action and any action other than the two registered ones. For those two it
	 * posts the action string, and LiveData delivers it to observers on the main thread.
	 */
	private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) {
			    return;
			}
			if (!action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
				if (!action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
					return;
				}
			}

			LedApplication.this.wifiStateData.postValue(action);
		}
	};

	public boolean updateWifiMode(Context context) {
		String currentSSID = CommonUtils.getWifiSsid(context);
		String currentIP = CommonUtils.getWifiIpAddress(context);
		if (!TextUtils.isEmpty(currentSSID)) {
			Log.v("", "ip =" + currentIP + " ssid=" + currentSSID);
			if (currentSSID.startsWith("AQN-") &&
					(currentIP != null && currentIP.startsWith("192.168.4")) ) {
				LedApplication.getInstance().setWifiMode(2);
			}
			else if (currentSSID.contains("unknown ssid")) {
				if (TextUtils.isEmpty(currentIP)) {
					LedApplication.getInstance().setWifiMode(1);
				}
				else if (currentIP.startsWith("192.168.4")) { // ap mode
					LedApplication.getInstance().setWifiMode(2);
				}
				else {
					// sta
					LedApplication.getInstance().setWifiMode(3);
				}
			}
			else {
				// sta
				LedApplication.getInstance().setWifiMode(3);
			}
		}
		else {
		    // sta disconnected
			LedApplication.getInstance().setWifiMode(1);
		}

	    boolean isAPMode = (LedApplication.getInstance().getWifiMode() == 2);
	    return isAPMode;
	}

	/**
	 * A null device and an empty id both count as supported; only an id starting "AQN-F" returns
	 * false.
	 */
	public boolean isSupportedDevice(final LedDevice device) {
 		if (device == null) {
 		    return true;
		}
	    String ssid = device.getDeviceId();
 		if (!TextUtils.isEmpty(ssid)) {
 			if (ssid.startsWith("AQN-F")) {
				return false;
			}
		}

 		return true;
	}

	public void setPowerOn(boolean on) {
		this.powerOn = on;
	}

	public boolean isPowerOn() {
		return powerOn;
	}

	public boolean isManualMode() {
		return manualMode;
	}

	public boolean isOtaStarted() {
		return otaStarted;
	}

	public void observeWifiState(LifecycleOwner owner, Observer<String> observer) {
		wifiStateData.observe(owner, observer);
	}

	/**
	 * FrameBuilder.encodePing fills the 100-byte buffer and reports the used length through the
	 * one-element array. The event carries the buffer with that length to whichever subscriber
	 * handles UDPSocketDataEvent.
	 */
	public void requestDeviceData() {
		UDPSocketDataEvent evt = new UDPSocketDataEvent();
		evt.setFunction(UDPSocketDataEvent.FUNC_CMD_SOCKET);

		byte[] sendBuf = new byte[100];
		int[] sendLen = new int[1];
		FrameBuilder.encodePing(sendBuf, sendLen);
		evt.setData(sendBuf, sendLen[0]);

		EventBus.getDefault().post(evt);
	}

	/**
	 * Appends rather than replaces, so each call adds five more points. The points have indexes 0
	 * to 4 at 6, 10, 12, 15 and 18 hours in seconds; the first and last use level [0, fadeLevel,
	 * 0].
	 */
	public void initSchedules() {
		ColorPoint pt = new ColorPoint();
		pt.update(0, 6*3600, new int[]{0, fadeLevel, 0});
		schedules.add(pt);

		pt = new ColorPoint();
		pt.update(1, 10*3600, new int[]{20, 30, 40});
		schedules.add(pt);

		pt = new ColorPoint();
		pt.update(2, 12*3600, new int[]{50, 60, 70});
		schedules.add(pt);

		pt = new ColorPoint();
		pt.update(3, 15*3600, new int[]{30, 40, 45});
		schedules.add(pt);

		pt = new ColorPoint();
		pt.update(4, 18*3600, new int[]{0, fadeLevel, 0});
		schedules.add(pt);
	}

	/**
	 * Clears the list, then adds the given references in order, so the list ends up holding
	 * exactly the caller's ColorPoint objects.
	 */
	public void setSchedules(List<ColorPoint> points) {
		schedules.clear();
		for (int i = 0; i < points.size(); i++) {
			schedules.add(i, points.get(i));
		}
	}

	public String getVersionName() {
		return "1.0.4";
	}
}
