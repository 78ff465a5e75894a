/*
 * Drives SearchDeviceActivity, started on the access-point card for one device, through its
 * rename, info and delete dialogs and through SetWifiActivity opened from the card's Wi-Fi button.
 * Each test reports a Wi-Fi network and address with wifi(...), starts the app with one id, and
 * then checks the screen against the stored DeviceInfoDao row and against the commands the device
 * object received. The helpers card and openWifi reach the card as the first child of
 * apFragmentContainer, so every lookup follows the current container. reply82 builds a device
 * answer by hand and sends it over UDP, which reaches the failure path when no real answer comes.
 */
package com.raltanor.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.raltanor.control.model.LedDevice;
import com.raltanor.control.provider.DeviceInfoDao;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The AP card: the one device found over the device's own access point, and its Wi-Fi setting. */
public class ApCardTest extends LedAppTestBase {

    @Test
    public void cardShowsTheDeviceWhichCanBeRenamedInspectedAndDeleted() throws Exception {
        wifi("AQN-TEST", "192.168.4.2");
        SearchDeviceActivity search = startWith(ID1);
        View card = card(search);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals(ID1, text(card, R.id.deviceidView));
        // Starting on the AP card puts exactly this one device into the selection without the user
        // ticking it, which the Wi-Fi screen later relies on.
        assertEquals(ID1, LedApplication.getInstance().selectedDevices.get(0).getDeviceId());
        assertEquals(1, LedApplication.getInstance().selectedDevices.size());

        click(card.findViewById(R.id.editView));
        Dialog rename = ShadowDialog.getLatestDialog();
        assertEquals(ID1, text(rename.getWindow().getDecorView(), R.id.deviceIdView));
        ((EditText) rename.findViewById(R.id.deviceNameView)).setText("Tank");
        click(rename.findViewById(R.id.okButton));
        // The alias is stored as soon as OK is pressed, but the card's label changes only after
        // the 500 ms wait, so the label check has to come after later(500).
        assertEquals("stored", "Tank", DeviceInfoDao.getDeviceByDeviceId(app, ID1).getAlias());
        later(500);
        assertEquals("Tank", text(card, R.id.deviceidView));

        assertTrue(card.performLongClick());
        // idle lets the info dialog be built before it is taken as the latest dialog and read.
        idle();
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Tank", text(info, R.id.titleView1));
        assertEquals(ID1, text(info, R.id.titleView2));
        assertEquals("2", text(info, R.id.softwareVersionView));
        assertEquals("2025-01-15 08:30", text(info, R.id.activationTimeView));
        click(info.findViewById(R.id.cancelButton));

        click(card.findViewById(R.id.deleteView));
        View delete = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Once a device has an alias, the delete prompt shows it as alias(id), quoted.
        assertEquals("Delete \"Tank(" + ID1 + ")\" ?", text(delete, R.id.messageView));
        click(delete.findViewById(R.id.okButton));
        // Confirming the delete removes the database row and hides the card instead of taking it
        // out of the container.
        assertEquals(View.GONE, card.getVisibility());
        assertNull("row deleted", DeviceInfoDao.getDeviceByDeviceId(app, ID1));
    }

    @Test
    public void wifiSettingSendsTheCredentialsAndKeepsTheInput() throws Exception {
        wifi("AQN-TEST", "192.168.4.2");
        SearchDeviceActivity search = startWith(ID1);

        SetWifiActivity set = openWifi(search);
        assertEquals(ID1, text(set, R.id.deviceIdView));
        assertEquals("", text(set, R.id.ssidEditText));
        type(set, R.id.ssidEditText, "HomeNet");
        click(set.findViewById(R.id.okButton));
        // The OK press has an SSID but an empty password, so no request starts and the OK/Cancel
        // panel stays in place of the message panel.
        assertEquals("empty password: nothing sent", View.VISIBLE, set.findViewById(R.id.okCancelPanel).getVisibility());
        type(set, R.id.passwordEditText, "secret1");
        click(set.findViewById(R.id.backButton));
        assertTrue(set.isFinishing());

        // Back finished the screen, yet the next open shows the SSID and password typed before it,
        // so the input outlives the activity.
        set = openWifi(search);
        assertEquals("HomeNet", text(set, R.id.ssidEditText));
        assertEquals("secret1", text(set, R.id.passwordEditText));
        type(set, R.id.passwordEditText, "secret2");
        click(set.findViewById(R.id.cancelButton));
        assertTrue(set.isFinishing());

        // Cancel keeps the input as well: this third open shows the password changed just before
        // Cancel.
        SetWifiActivity ok = openWifi(search);
        assertEquals("secret2", text(ok, R.id.passwordEditText));
        click(ok.findViewById(R.id.okButton));
        assertEquals(View.VISIBLE, ok.findViewById(R.id.messagePanel).getVisibility());
        waitFor("success shown", () -> text(ok, R.id.messageView).equals(app.getString(R.string.wifi_set_success)));
        // Exactly one command with code 02 reached the device, and the device now holds both
        // credentials from the fields.
        assertEquals(1, received(ID1, "02"));
        assertEquals("HomeNet", device.controller(ID1).ssid);
        assertEquals("secret2", device.controller(ID1).password);

        device.close();   // the device no longer answers
        SetWifiActivity failed = openWifi(search);
        click(failed.findViewById(R.id.okButton));
        // With the device closed, the only answer is this frame with result 0, and that is what
        // brings up the failure message.
        reply82((byte) 0);
        waitFor("failure shown", () -> text(failed, R.id.messageView).equals(app.getString(R.string.wifi_set_failed)));

        SetWifiActivity silent = openWifi(search);
        click(silent.findViewById(R.id.okButton));
        String sending = text(silent, R.id.messageView);
        // The timeout falls at 4000 ms: at 3900 ms the sending text is still shown, and 100 ms
        // later the message becomes the timeout text in red.
        later(3900);
        assertEquals(sending, text(silent, R.id.messageView));
        later(100);
        assertEquals(app.getString(R.string.wifi_set_timeout), text(silent, R.id.messageView));
        assertEquals(Color.RED, ((TextView) silent.findViewById(R.id.messageView)).getCurrentTextColor());

        LedDevice second = new LedDevice();
        second.setDeviceId(ID2);
        second.setAlias("Reef");
        LedApplication.getInstance().selectedDevices.add(second);
        // Two selected devices are joined with a comma; a device without an alias shows just its
        // id, and one with an alias shows alias(id).
        assertEquals(ID1 + ", Reef(" + ID2 + ")", text(openWifi(search), R.id.deviceIdView));
    }

    private View card(SearchDeviceActivity search) {
        return ((ViewGroup) search.findViewById(R.id.apFragmentContainer)).getChildAt(0);
    }

    private SetWifiActivity openWifi(SearchDeviceActivity search) {
        click(card(search).findViewById(R.id.wifiView));
        return next(search, SetWifiActivity.class);
    }

    /** A device's 0x82 answer with this result byte, sent to the app's port as the device would. */
    private void reply82(byte result) throws Exception {
        byte[] payload = new byte[11];
        // The payload is 11 bytes: the result byte first, then the 10 ASCII characters of ID1;
        // arraycopy throws if the id is shorter than 10 characters.
        payload[0] = result;
        System.arraycopy(ID1.getBytes("US-ASCII"), 0, payload, 1, 10);
        byte[] f = reply(0x82, payload);
        // try-with-resources closes the socket after its single send.
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(f, f.length, InetAddress.getByName("192.168.4.2"), 29580));
        }
    }

    /**
     * The text is set directly on the field, with no key events.
     */
    private static void type(SetWifiActivity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }
}
