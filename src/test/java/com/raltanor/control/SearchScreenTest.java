/*
 * Drives the search screen end to end through the base class: a simulated device answers real UDP
 * on loopback, the Wi-Fi and location state is shadowed, and the main looper is stepped by hand.
 * The tests cover startup scanning and listing, rescans and their retry pings, how the Wi-Fi state
 * picks the mode, title and shown list, the prerequisites screen, and opening the smart-config and
 * control screens. The mode rules are also checked directly on LedApplication. After each test the
 * base class tears down the activities, the service and the device.
 */
package com.raltanor.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SeekBar;

import com.espressif.esptouch.android.v1.EspTouchActivity;
import com.raltanor.control.model.DeviceStatus;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.LedControllerStandIn;

public class SearchScreenTest extends LedAppTestBase {

    /**
     * DeviceListFragment rebuilds the list's data in an AsyncTask while the list reads it on the
     * main thread; running the task inline keeps the two from interleaving.
     */

    @Test
    public void startScansAndListsTheDevicesInTheFirstGroup() throws Exception {
        // startApp returns only once the scan has found both ids and a further 1.5 s has passed.
        SearchDeviceActivity search = startApp(ID1, ID2);

        assertEquals("STA Mode", text(search, R.id.titleView));
        ExpandableListView list = search.findViewById(R.id.expandablelistview);
        // The devices land in group 1. The list data is rebuilt apart from the scan, so this waits
        // on the adapter rather than on scanned().
        waitFor("both devices listed", () -> list.getExpandableListAdapter().getChildrenCount(1) == 2);
        assertEquals("Ungrouped", ((DeviceStatus) list.getExpandableListAdapter().getGroup(1)).getName());
        assertEquals(View.VISIBLE, search.findViewById(R.id.staFragmentContainer).getVisibility());
        // With a delta of 1, this accepts 0, 1 or 2 answers from ID1 to the scan ping.
        assertEquals(1, answered(ID1, "81"), 1);
        // Wi-Fi is up on loopback and startWith granted location, so no prerequisite screen is
        // started.
        assertNull("no prerequisite screen when all are met", shadowOf(search).getNextStartedActivity());
    }

    @Test
    public void searchButtonRescansAndAnEmptyScanRetriesFourPings() throws Exception {
        SearchDeviceActivity search = startApp(ID1);
        // Lets the startup scan settle so that the baseline ping count stays fixed.
        pass(500);
        long pings = received(ID1, "01");

        click(search.findViewById(R.id.searchButton));
        // The click clears the scan list at once, before any reply arrives.
        assertEquals("the list is cleared for the new round", 0, scanned());
        pass(1300);
        // Exactly one more ping is sent, because the device answers the first one.
        assertEquals("one ping finds the device", pings + 1, received(ID1, "01"));
        assertEquals(1, scanned());

        // With the device closed nothing answers, and a plain socket bound to the device port
        // counts the pings instead.
        device.close();
        try (DatagramSocket nobody = new DatagramSocket(LedControllerStandIn.PORT)) {
            // The counting loop below ends through the timeout once 300 ms pass with no packet.
            nobody.setSoTimeout(300);
            click(search.findViewById(R.id.searchButton));
            // Moves the app clock on 6 s at once, so the retry timers come due without real
            // waiting.
            later(6000);
            int count = 0;
            try {
                for (; ; count++) {
                    nobody.receive(new DatagramPacket(new byte[64], 64));
                }
            } catch (SocketTimeoutException end) {
                assertEquals("pings of an empty scan", 4, count);
            }
        }
    }

    @Test
    public void wifiModeSetsTitleListAndButtonAndNoWifiEmptiesTheLists() throws Exception {
        SearchDeviceActivity search = startApp(ID1);
        pass(500);
        ExpandableListView list = search.findViewById(R.id.expandablelistview);
        assertMode(search, "STA Mode", R.id.staFragmentContainer, View.VISIBLE);
        // Selecting group 1 as a whole selects its one device.
        click(groupRow(list, 1).findViewById(R.id.groupAllSelectView));
        assertEquals(1, LedApplication.getInstance().selectedDevices.size());

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi("", "0.0.0.0");
        wifi.setWifiEnabled(false);
        poll();
        // The title and list stay in STA form, but the scan list and the selection are emptied.
        assertMode(search, "STA Mode", R.id.staFragmentContainer, View.VISIBLE);
        assertEquals(0, scanned());
        assertTrue(LedApplication.getInstance().selectedDevices.isEmpty());

        wifi.setWifiEnabled(true);
        wifi("AQN-TEST", "192.168.4.2");
        poll();
        assertMode(search, "AP Mode", R.id.apFragmentContainer, View.GONE);
        assertEquals(View.GONE, search.findViewById(R.id.staFragmentContainer).getVisibility());
    }

    @Test
    public void prerequisitesScreenTicksWhatIsMetAndOpensSettingsForTheRest() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        wifi.setWifiEnabled(false);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Wi-Fi off, GPS off and location not granted, so the search screen starts the
        // prerequisites screen at once.
        SearchDeviceActivity search = launch(SearchDeviceActivity.class);
        PermissionActivity permission = next(search, PermissionActivity.class);
        View ok = permission.findViewById(R.id.okButton);

        assertTicks(permission, false, false, false);
        // Each OK press opens the settings for the first unmet item, in the order Wi-Fi, location
        // source, then the app's own details page.
        click(ok);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(permission).getNextStartedActivity().getAction());

        wifi.setWifiEnabled(true);
        assertTicks(permission, true, false, false);
        click(ok);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(permission).getNextStartedActivity().getAction());

        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTicks(permission, true, true, false);
        click(ok);
        Intent details = shadowOf(permission).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.raltanor.control", details.getDataString());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Granting alone does not close the screen; it closes on its next check, within the 1 s
        // moved below.
        assertFalse(permission.isFinishing());
        later(1000);
        assertTrue("closes once all are met", permission.isFinishing());
    }

    @Test
    public void wifiButtonOpensSmartConfig() throws Exception {
        // No ids are given, so no device is started; the Wi-Fi button needs no scan.
        SearchDeviceActivity search = startApp();

        click(search.findViewById(R.id.setWifiButton));
        next(search, EspTouchActivity.class);
    }

    @Test
    public void controlOpensWithTheSelectedDeviceStateOrSaysWhyNot() throws Exception {
        SearchDeviceActivity search = startApp(ID1, ID2);
        pass(500);
        View control = search.findViewById(R.id.deviceControlButton);
        click(control);
        assertEquals("No device selected", ShadowToast.getTextOfLatestToast());

        ExpandableListView list = search.findViewById(R.id.expandablelistview);
        // Taps the second row of group 1; the checks on the control screen show this is ID1's row.
        clickChild(list, 1, 1);
        LedControllerStandIn.Controller led = device.controller(ID1);
        // The device state is changed before the rescan, so the control screen can only show these
        // values if it takes them from the new scan reply.
        led.manual = true;
        led.levels = new int[] {11, 22, 33};
        led.pointTimes[0] = 7 * 3600;
        led.fadeLevel = 9;
        // The rescan empties the scan list, so the selected device has no entry and control
        // refuses with the offline toast.
        click(search.findViewById(R.id.searchButton));
        click(control);
        assertEquals("The selected device is offline", ShadowToast.getTextOfLatestToast());

        waitFor("rescan found the devices", () -> scanned() == 2);
        click(control);
        ControlActivity screen = next(search, ControlActivity.class);
        assertEquals("STA Mode(1)", text(screen, R.id.titleView));
        assertEquals(ID1, text(screen, R.id.deviceView));
        assertEquals("On", text(screen, R.id.ledSwitchTextView));
        // The manual flag selects the manual tab, and the three levels set the three seek bars.
        assertEquals("manual tab", View.VISIBLE, screen.findViewById(R.id.mManualControlView).getVisibility());
        assertEquals(11, ((SeekBar) screen.findViewById(R.id.seekbar1)).getProgress());
        assertEquals(22, ((SeekBar) screen.findViewById(R.id.seekbar2)).getProgress());
        assertEquals(33, ((SeekBar) screen.findViewById(R.id.seekbar3)).getProgress());
        assertEquals(7 * 3600, LedApplication.getInstance().getSchedules().get(0).getTime());
        assertEquals(9, LedApplication.getInstance().getFadeLevel());
    }

    @Test
    public void wifiModeFollowsSsidAndAddress() throws Exception {
        LedApplication led = LedApplication.getInstance();
        assertWifiMode(led, "AQN-LED1", "192.168.4.2", 2);
        assertWifiMode(led, "AQN-LED1", "192.168.1.2", 3);
        assertWifiMode(led, "HomeNet", "192.168.4.2", 3);
        assertWifiMode(led, "<unknown ssid>", "192.168.4.2", 2);
        assertWifiMode(led, "<unknown ssid>", "10.0.0.2", 3);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        assertWifiMode(led, "", "0.0.0.0", 1);
    }

    private void assertWifiMode(LedApplication led, String ssid, String ip, int mode) throws Exception {
        wifi(ssid, ip);
        // updateWifiMode returns true just in the mode 2 cases, and the mode it stores is read
        // back.
        assertEquals(ssid + " at " + ip, mode == 2, led.updateWifiMode(app));
        assertEquals(ssid + " at " + ip, mode, led.getWifiMode());
    }

    /** The search screen polls Wi-Fi every 2 s. */
    private void poll() {
        later(2000);
    }

    private void assertMode(SearchDeviceActivity search, String title, int shownList, int wifiButton) {
        assertEquals(title, text(search, R.id.titleView));
        assertEquals(View.VISIBLE, search.findViewById(shownList).getVisibility());
        assertEquals(wifiButton, search.findViewById(R.id.setWifiButton).getVisibility());
    }

    private void assertTicks(PermissionActivity permission, boolean wifi, boolean gps, boolean location) {
        // Moves the app clock on 1 s so the screen has rechecked before its check boxes are read.
        later(1000);
        assertEquals("Wi-Fi", tick(wifi), drawable(permission.findViewById(R.id.wifiSelectView)));
        assertEquals("GPS", tick(gps), drawable(permission.findViewById(R.id.gpsSelectView)));
        assertEquals("location", tick(location), drawable(permission.findViewById(R.id.locationPermissminSelectView)));
    }

    private static int tick(boolean met) {
        // A met item shows the selected check box drawable, and an unmet item shows the normal
        // one.
        return met ? R.drawable.check_box_select : R.drawable.check_box_normal;
    }

    private View groupRow(ExpandableListView list, int group) {
        // Runs pending main-looper work first so the list shows the latest data; the flat position
        // minus the first visible position indexes the group's row among the list's child views.
        idle();
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }
}
