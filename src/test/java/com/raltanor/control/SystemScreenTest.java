/*
 * Drives the system screen through the UI: the app is started with one or two device ids, and the
 * search list, control screen and system screen are walked by clicks. The firmware tests build a
 * file with a 32-byte header and answer the permission prompt and file picker through Robolectric
 * shadows. They then press start and stop and check the messages against the device log and the
 * stored image. One test feeds hand-built ack packets straight to OtaResponseHandler, and the last
 * test clicks each screen's back button in turn.
 */
package com.raltanor.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import com.raltanor.control.ota.OtaResponseHandler;
import com.raltanor.control.parser.CrcUtil;
import com.raltanor.control.timerlist.TimerListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The system screen, its firmware update section, and the back buttons of every screen. */
public class SystemScreenTest extends LedAppTestBase {

    @Test
    public void systemScreenShowsTheOneSelectedDeviceOrSystem() throws Exception {
        SearchDeviceActivity search = startApp(ID1, ID2);
        ExpandableListView list = search.findViewById(R.id.expandablelistview);
        // Group 1 is the group that selectDevice searches; waiting until it holds two rows means
        // both ids have answered before any row is clicked.
        waitFor("both devices listed", () -> list.getExpandableListAdapter().getChildrenCount(1) == 2);

        selectDevice(list, ID1);
        SystemActivity one = systemScreen(search);
        assertEquals(ID1, text(one, R.id.titleView));
        assertEquals("1", text(one, R.id.hardwareVersionView));
        assertEquals("25", text(one, R.id.temperatureView));
        assertEquals("-60", text(one, R.id.rssiView));
        assertEquals(View.GONE, one.findViewById(R.id.otaFragment).getVisibility());

        // The second click follows the first without undoing it, and the screen reached afterwards
        // is titled "System" with the per-device hardware row gone.
        selectDevice(list, ID2);
        SystemActivity two = systemScreen(search);
        assertEquals("System", text(two, R.id.titleView));
        assertEquals(View.GONE, two.findViewById(R.id.hardwareVersionLayout).getVisibility());
    }

    @Test
    public void firmwareUpdateSendsTheImageShowsProgressAndStops() throws Exception {
        SystemActivity system = otaScreen();
        assertEquals(app.getString(R.string.please_select_file), text(system, R.id.messageView));

        // Without READ_EXTERNAL_STORAGE, select shows a dialog instead of the picker; its positive
        // button must open this app's details page in Settings, checked through the next started
        // intent.
        click(system.findViewById(R.id.selectButton));   // no storage permission yet
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.select_write_read_storage_permission), shadowOf(ask).getMessage().toString());
        click(ask.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent settings = shadowOf(system).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        byte[] image = new byte[4 * 640];   // four whole chunks: counting the header, progress ended at 98.7 %
        // A varying byte pattern, so a chunk stored at the wrong offset or stored twice makes the
        // final assertArrayEquals fail, which an all-zero image would not.
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 31 + i / 7);
        // The refused-file test below differs in this fourth header byte (0x84 there), so 0x83 is
        // the value this test relies on being accepted.
        pick(system, firmware(0x83, image));
        assertEquals(app.getString(R.string.press_start_button_to_update), text(system, R.id.messageView));
        assertEquals(View.GONE, system.findViewById(R.id.selectButton).getVisibility());

        View start = system.findViewById(R.id.sendPkgButton);
        click(start);
        assertEquals(app.getString(R.string.stop), text(system, R.id.sendPkgButton));
        // Two outgoing OTA lines in the log are the START ack and one data ack, so the stop click
        // below lands after the transfer has begun and before all four chunks are through.
        waitFor("first chunk acked", 9, () -> log("-> OTA") >= 2);
        // The same button is clicked again: while sending it reads stop, so this click stops, and
        // the progress text drops back to 0.0%.
        click(start);
        assertEquals(app.getString(R.string.stop_send_ota_package), text(system, R.id.messageView));
        assertEquals("0.0%", text(system, R.id.progressTextView));
        waitFor("sender stopped", 3, () -> !LedApplication.getInstance().isOtaStarted());
        // The image held for ID1 is shorter than 2560 bytes, which shows the stop cut the transfer
        // off rather than arriving after it ended.
        assertTrue("stopped early", device.controller(ID1).image().length < image.length);

        click(start);
        // 20 s: a restart right after a stop may see its START ack undone by the stop and resend START
        waitFor("finished", 20, () -> text(system, R.id.messageView).equals(app.getString(R.string.send_ota_package_finished)));
        assertEquals("100.0%", text(system, R.id.progressTextView));
        assertEquals(100, ((ProgressBar) system.findViewById(R.id.progressBarView)).getProgress());
        assertEquals(app.getString(R.string.start), text(system, R.id.sendPkgButton));
        // Waits until END has been stored and every OTA packet logged as received has a logged
        // reply, so the counts below no longer change.
        waitFor("END acked", 2, () -> device.controller(ID1).imageComplete && log("-> OTA") == log("<- OTA"));
        // One START per run, the stopped one and the finished one; a third would mean a START was
        // resent.
        assertEquals(2, log("<- OTA START"));
        // A "no ack" line would mean a chunk failed its length or CRC check and was dropped.
        assertEquals(0, log("no ack"));
        assertArrayEquals(image, device.controller(ID1).image());
    }

    @Test
    public void firmwareFileWithoutTheHeaderIsRefused() throws Exception {
        SystemActivity system = otaScreen();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // 1000 zero bytes after a header whose fourth byte is 0x84; the file is refused, so send
        // stays hidden and select stays offered.
        pick(system, firmware(0x84, new byte[1000]));
        assertEquals(app.getString(R.string.select_file_fail), text(system, R.id.messageView));
        assertEquals(View.GONE, system.findViewById(R.id.sendPkgButton).getVisibility());
        assertEquals(View.VISIBLE, system.findViewById(R.id.selectButton).getVisibility());
    }

    @Test
    public void firmwareAcksMoveTheSenderOnlyWhenValid() {
        LedApplication a = LedApplication.getInstance();
        OtaResponseHandler handler = new OtaResponseHandler();
        // otaMark("START") is 14 + 5 = 19 bytes, the length passed; the handler then reports the
        // OTA as started.
        handler.onReceive(otaMark("START"), 19);
        assertTrue(a.isOtaStarted());

        a.setOtaPacketIndex(3);
        int crc01 = CrcUtil.crc16(new byte[] {1}, 1);
        // An ack for index 3 with body length 1, body 01 and the CRC of {01} moves the index from
        // 3 to 4.
        handler.onReceive(dataAck(3, 1, crc01, 1), 21);
        assertEquals(4, a.getOtaPacketIndex());
        handler.onReceive(dataAck(3, 1, crc01, 1), 21);   // a repeated ack
        handler.onReceive(dataAck(4, 2, crc01, 1), 21);   // body length 2
        // Even with a CRC that matches its body, a body of 00 is not taken as an ack; only body 01
        // moves the index.
        handler.onReceive(dataAck(4, 1, CrcUtil.crc16(new byte[] {0}, 1), 0), 21);   // body 00
        handler.onReceive(dataAck(4, 1, crc01 ^ 1, 1), 21);   // CRC does not match
        // None of the four packets above moved the index: a stale index, a wrong length, a wrong
        // body and a wrong CRC each leave it at 4.
        assertEquals(4, a.getOtaPacketIndex());
        handler.onReceive(dataAck(4, 1, crc01, 1), 21);
        assertEquals(5, a.getOtaPacketIndex());

        // otaMark("END") is 14 + 3 = 17 bytes; the handler then reports the OTA as no longer
        // started.
        handler.onReceive(otaMark("END"), 17);
        assertFalse(a.isOtaStarted());
    }

    @Test
    public void backButtonsLeaveEachScreen() throws Exception {
        wifi("AQN-TEST", "192.168.4.2");
        SearchDeviceActivity search = startWith(ID1);
        View card = ((android.view.ViewGroup) search.findViewById(R.id.apFragmentContainer)).getChildAt(0);
        // The first card in the AP container opens SetWifiActivity through its wifi view.
        click(card.findViewById(R.id.wifiView));
        assertLeaves(next(search, SetWifiActivity.class), R.id.backButton);

        click(search.findViewById(R.id.deviceControlButton));
        ControlActivity control = next(search, ControlActivity.class);
        click(control.findViewById(R.id.viewButton));
        assertLeaves(next(control, TimerListActivity.class), R.id.backButton);
        click(control.findViewById(R.id.rightButton));
        assertLeaves(next(control, SystemActivity.class), R.id.backButton);
        // Inner screens are left first, then control, then search last, whose back control is
        // titleLeftButton, not backButton.
        assertLeaves(control, R.id.backButton);
        assertLeaves(search, R.id.titleLeftButton);
    }

    private void assertLeaves(Activity screen, int back) {
        // Checked before the click, so a screen that was already finishing fails here instead of
        // passing vacuously.
        assertFalse(screen.isFinishing());
        click(screen.findViewById(back));
        assertTrue(screen.getClass().getSimpleName() + " left", screen.isFinishing());
    }

    /**
     * Search's control button opens ControlActivity, whose right button opens SystemActivity; each
     * step is taken from the previous screen's next started activity.
     */
    private SystemActivity systemScreen(SearchDeviceActivity search) {
        click(search.findViewById(R.id.deviceControlButton));
        ControlActivity control = next(search, ControlActivity.class);
        click(control.findViewById(R.id.rightButton));
        return next(control, SystemActivity.class);
    }

    /** AP mode with one device, its system screen with the firmware update section. */
    private SystemActivity otaScreen() throws Exception {
        wifi("AQN-TEST", "192.168.4.2");
        SystemActivity system = systemScreen(startWith(ID1));
        assertEquals(View.VISIBLE, system.findViewById(R.id.otaFragment).getVisibility());
        return system;
    }

    /** Clicks the device's row in the "Ungrouped" list. */
    private void selectDevice(ExpandableListView list, String id) {
        // Only the first two rows of group 1 are tried, since tests list at most two ids; if
        // neither shows the id, an AssertionError is thrown.
        for (int child = 0; child < 2; child++) {
            int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, child));
            // getChildAt counts only rows on screen, so the flat position is reduced by the first
            // visible position; for example, flat 3 with first visible 0 is child view 3.
            if (text(list.getChildAt(flat - list.getFirstVisiblePosition()), R.id.deviceidView).equals(id)) {
                clickChild(list, 1, child);
                return;
            }
        }
        throw new AssertionError(id + " not listed");
    }

    /** Answers the file picker the fragment opened as the system would, with this file. */
    private void pick(SystemActivity system, File file) {
        click(system.findViewById(R.id.selectButton));
        // The picker must be ACTION_OPEN_DOCUMENT with request code 1; the result is then
        // delivered with RESULT_OK and a file URI, and idle() lets the fragment read it.
        ShadowActivity.IntentForResult picker = shadowOf(system).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals(1, picker.requestCode);
        shadowOf(system).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    /** A firmware file: 01 AB 93 and this fourth byte, 28 filler bytes, then the image. */
    private File firmware(int fourth, byte[] image) throws Exception {
        // The same name in the cache dir is reused, so each call overwrites the previous file; its
        // size is 32 plus the image length.
        File file = new File(app.getCacheDir(), "update.bin");
        byte[] header = new byte[32];
        Arrays.fill(header, (byte) 0x5A);
        header[0] = 0x01;
        header[1] = (byte) 0xAB;
        header[2] = (byte) 0x93;
        header[3] = (byte) fourth;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header);
            out.write(image);
        }
        return file;
    }

    private static byte[] otaMark(String mark) {
        // Bytes 0 to 2 stay zero and byte 3 is 2, then the 10 bytes of ID1 at 4 to 13, then the
        // mark text from 14; START gives 19 bytes, END 17, and "" gives 14.
        byte[] b = new byte[14 + mark.length()];
        b[3] = 2;
        System.arraycopy(ID1.getBytes(), 0, b, 4, 10);
        System.arraycopy(mark.getBytes(), 0, b, 14, mark.length());
        return b;
    }

    private static byte[] dataAck(int index, int bodyLength, int crc, int body) {
        // Extends the 14-byte prefix to 21: index and length are big-endian pairs whose high bytes
        // (14 and 16) stay zero, the CRC sits at 18 to 19, and the body is byte 20; dataAck(3, 1,
        // c, 1) gives 00 03 00 01, then c, then 01.
        byte[] b = Arrays.copyOf(otaMark(""), 21);
        b[15] = (byte) index;
        b[17] = (byte) bodyLength;
        b[18] = (byte) (crc >> 8);
        b[19] = (byte) crc;
        b[20] = (byte) body;
        return b;
    }

    private long log(String part) {
        // Counts log lines for ID1 that contain the text; "<- OTA" also counts the "<- OTA START"
        // and "<- OTA END" lines.
        return device.log().stream().filter(l -> l.startsWith(ID1 + " ") && l.contains(part)).count();
    }
}
