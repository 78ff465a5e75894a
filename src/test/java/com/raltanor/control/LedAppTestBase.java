package com.raltanor.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltanor.control.socketData.SocketService;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.LedControllerStandIn;

/**
 * Runs the app as its host would: the phone's Wi-Fi state, the SocketService the app asks for,
 * and the activities it starts. Time moves for the app's main looper and for the real UDP
 * traffic with the device stand-in together.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LedAppTestBase {
    protected static final String ID1 = "LED0000001";
    protected static final String ID2 = "LED0000002";

    protected final Application app = RuntimeEnvironment.getApplication();
    protected LedControllerStandIn device;
    private ServiceController<SocketService> service;
    private final List<ActivityController<?>> activities = new ArrayList<>();

    /** The phone joined a Wi-Fi network; an empty SSID means no Wi-Fi. */
    protected void wifi(String ssid, String ip) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Home Wi-Fi (STA mode) on loopback, location on and permitted, devices with these ids. */
    protected SearchDeviceActivity startApp(String... ids) throws Exception {
        wifi("TestNet", "127.0.0.1");
        return startWith(ids);
    }

    protected SearchDeviceActivity startWith(String... ids) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        if (ids.length > 0) {
            device = new LedControllerStandIn(LedControllerStandIn.PORT, ids).start();
        }
        service = Robolectric.buildService(SocketService.class).create();
        SearchDeviceActivity search = launch(SearchDeviceActivity.class);
        if (ids.length > 0) {
            waitFor("scan found the devices", () -> scanned() == ids.length);
            pass(1500);
        }
        return search;
    }

    protected int scanned() {
        return LedApplication.getInstance().scannedDevices.size();
    }

    protected <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(app, type));
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        idle();
        return controller.get();
    }

    /** Builds the activity that the given one asked to start, as the system would. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("an activity was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return launch(type, intent);
    }

    protected void click(View view) {
        assertTrue("clickable " + view, view.performClick());
        idle();
    }

    /** Clicks a device row of the list as a tap on it would. */
    protected void clickChild(ExpandableListView list, int group, int child) {
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        View row = list.getChildAt(flat - list.getFirstVisiblePosition());
        list.performItemClick(row, flat, list.getItemIdAtPosition(flat));   // the listener returns false
        idle();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the app's clock on by ms at once, with no real time passing. */
    protected void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets ms of app and network time pass. */
    protected void pass(long ms) {
        for (long t = 0; t < ms; t += 20) {
            step();
        }
    }

    protected void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 8, condition);
    }

    protected void waitFor(String what, int seconds, BooleanSupplier condition) {
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            step();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private void step() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The resource an ImageView's picture was made from. */
    protected static int drawable(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /** A frame as a device sends it: 7E type 01 length payload XOR 7E (payload with no 7D/7E). */
    protected static byte[] reply(int type, byte[] payload) {
        byte[] f = new byte[payload.length + 7];
        f[0] = 0x7E;
        f[1] = (byte) type;
        f[2] = 1;
        f[4] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 5, payload.length);
        for (int i = 1; i < f.length - 2; i++) {
            f[f.length - 2] ^= f[i];
        }
        f[f.length - 1] = 0x7E;
        return f;
    }

    /** How many frames of this type the device with this id received. */
    protected long received(String id, String type) {
        return device.log().stream().filter(l -> l.startsWith(id + " <- " + type + " ")).count();
    }

    protected long answered(String id, String type) {
        return device.log().stream().filter(l -> l.startsWith(id + " -> " + type + " ")).count();
    }

    @After
    public void stopApp() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            try {
                activities.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished and destroyed by the app
            }
        }
        if (service != null) {
            service.destroy();
        }
        if (device != null) {
            device.close();
        }
    }
}
