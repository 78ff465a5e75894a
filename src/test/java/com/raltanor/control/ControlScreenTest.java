/*
 * Drives ControlActivity, reached by ticking devices in the search list, against device objects
 * that record what they receive: the power switch, manual levels, the five schedule points and the
 * moonlight column, sending and previewing the schedule, saved schedules in TimerListActivity, and
 * the clock and reset actions. The tests mix two kinds of waiting: stepping the app with later and
 * idle, and polling with awaitReplies and waitFor for device answers that arrive off the main
 * thread. The schedule is read back through LedApplication.getSchedules. There, point indexes 0 to
 * 4 belong to dotInfoView1 to dotInfoView5, and dotInfoView6 is the moonlight column, whose level
 * the app keeps as its fade level. The default points are 06:00 0/5/0, 10:00 20/30/40, 12:00 with
 * 60 on channel 2, 15:00 and 18:00.
 */
package com.raltanor.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.raltanor.control.dialog.MessageDialog;
import com.raltanor.control.dialog.SetBrightnessDialog;
import com.raltanor.control.dialog.SetTimeDialog;
import com.raltanor.control.timerlist.TimerListActivity;
import com.raltanor.control.view.SunView;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.LedControllerStandIn;

public class ControlScreenTest extends LedAppTestBase {

    @Test
    public void ledSwitchTurnsTheLightsOffAndOn() throws Exception {
        ControlActivity control = openControl(ID1);
        View ledSwitch = control.findViewById(R.id.ledSwitch);
        assertEquals("On", text(control, R.id.ledSwitchTextView));

        // A tap alone sends nothing at first. After 100 ms of real time no 05 command has arrived;
        // only after later(250) is the power command sent, and awaitReplies(2) waits for the
        // answers before the device's power state is read.
        touch(ledSwitch, 10, 10);
        Thread.sleep(100);
        assertEquals("the switch waits for its slide", 0, received(ID1, "05"));
        later(250);
        awaitReplies(2);
        assertFalse(device.controller(ID1).powerOn);
        assertEquals("Off", text(control, R.id.ledSwitchTextView));

        touch(ledSwitch, 10, 10);
        later(250);
        awaitReplies(2);
        assertTrue(device.controller(ID1).powerOn);
        assertEquals("On", text(control, R.id.ledSwitchTextView));
        // The total covers both toggles, so a change in how many commands one toggle sends changes
        // this count.
        assertEquals(4, received(ID1, "05"));
    }

    /** On a low-density screen, where the chart's spectrum strip is 37 px high. */
    @Test
    @Config(qualifiers = "ldpi")
    public void manualTabLoadsTheDeviceLevelsAndTimerTabGoesBack() throws Exception {
        ControlActivity control = openControl(ID1);
        // The levels change on the device after the screen opened, so the manual tab must fetch
        // them from the device instead of keeping the 50% it shows at first.
        device.controller(ID1).levels = new int[] {11, 22, 33};   // set on the device since the scan
        View manual = control.findViewById(R.id.mManualControlView);
        assertEquals("50%", text(manual, R.id.channelView1));

        click(control.findViewById(R.id.manualTextView));
        awaitReplies(2);
        later(300);
        assertTrue(device.controller(ID1).manual);
        assertEquals(View.VISIBLE, manual.getVisibility());
        assertEquals(View.GONE, control.findViewById(R.id.mTimerControlView).getVisibility());
        // Entering manual mode fills the bars from the device's triple: channel 2's seekbar reads
        // 22 and channel 1's label 11%.
        assertEquals(22, ((SeekBar) manual.findViewById(R.id.seekbar2)).getProgress());
        assertEquals("11%", text(manual, R.id.channelView1));
        View chart = manual.findViewById(R.id.manualChartView);
        // The chart is drawn into a bitmap of its own size at ldpi; this step fails only if
        // drawing throws.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));

        click(control.findViewById(R.id.timerTextView));
        // The switch back to timer mode is checked by polling the device's manual flag.
        waitFor("device back in timer mode", () -> !device.controller(ID1).manual);
        assertEquals(View.GONE, manual.getVisibility());
        assertEquals(View.VISIBLE, control.findViewById(R.id.settingButton).getVisibility());
    }

    @Test
    public void manualSliderAndButtonsSetTheDeviceLevels() throws Exception {
        ControlActivity control = openControl(ID1);
        click(control.findViewById(R.id.manualButtonPanel));
        later(300);
        View manual = control.findViewById(R.id.mManualControlView);

        // Each + or − moves one channel by 1 from 50/60/70, and the device then holds the whole
        // triple: + on channel 1 gives 51/60/70, then − on channel 3 gives 51/60/69.
        click(manual.findViewById(R.id.seekbarAddView1));
        deviceLevels(51, 60, 70);
        click(manual.findViewById(R.id.seekbarSubView3));
        deviceLevels(51, 60, 69);
        SeekBar bar = manual.findViewById(R.id.seekbar2);
        // The touch lands a quarter of the way along the track inside its padding, well away from
        // 60. The exact progress depends on the bar's width, so it is read back rather than
        // expected as a number.
        touch(bar, bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 4f, bar.getHeight() / 2f);
        int level = bar.getProgress();
        assertNotEquals(60, level);
        deviceLevels(51, level, 69);
        assertEquals(level + "%", text(manual, R.id.channelView2));
    }

    @Test
    public void pointTimesAreEditedFromTheTimeRowAndTheSunView() throws Exception {
        ControlActivity control = openControl(ID1);
        Dialog time = openTime(control, R.id.dotInfoView2);
        assertTrue(time instanceof SetTimeDialog);
        setTime(time, 11, 30);
        click(time.findViewById(R.id.okButton));
        assertFalse(time.isShowing());
        // A point's time is kept in seconds since midnight: 11:30 is 11 × 3600 + 30 × 60 = 41400
        // at point index 1.
        assertEquals(11 * 3600 + 30 * 60, time(1));
        // The time row under setTimeView shows the time of the selected point.
        assertEquals("11:30", text(control.findViewById(R.id.setTimeView), R.id.timeView));

        // the lower half of the right-hand dot is the last point's time
        SunView sun = drawnSunView(control);
        // The view is drawn before the touch. The touch sits 40 dp in from the right edge and 15
        // dp below half the view's width, the y at which the base-line dots lie.
        touch(sun, sun.getWidth() - dp(40), sun.getWidth() / 2f + dp(15));
        time = dialog();
        assertTrue(time instanceof SetTimeDialog);
        setTime(time, 20, 45);
        click(time.findViewById(R.id.okButton));
        // 20:45 is stored as 74700 seconds on point index 4 and shows on the fifth column.
        assertEquals(20 * 3600 + 45 * 60, time(4));
        assertEquals("20:45", text(control.findViewById(R.id.dotInfoView5), R.id.dotTimeView));
    }

    @Test
    public void pointLevelsAndMoonlightAreEdited() throws Exception {
        ControlActivity control = openControl(ID1);
        View bars = control.findViewById(R.id.setBrightnessView);
        click(control.findViewById(R.id.dotInfoView3));
        // the upper half of the top dot is the noon point's levels
        SunView sun = drawnSunView(control);
        // The touch lands 15 dp above a y of 40 dp, in the upper half of the top dot, and opens
        // that point's levels dialog.
        touch(sun, sun.getWidth() / 2f, dp(40) - dp(15));
        Dialog levels = dialog();
        assertTrue(levels instanceof SetBrightnessDialog);
        // The dialog starts from the point's stored levels, 60 on channel 2.
        assertEquals(60, ((SeekBar) levels.findViewById(R.id.seekbar2)).getProgress());
        click(levels.findViewById(R.id.seekbarAddView2));
        click(levels.findViewById(R.id.okButton));
        // OK writes the edited triple to point index 2 and updates that column's channel 2 label.
        assertArrayEquals(new int[] {50, 61, 70}, rgb(2));
        assertEquals("61%", text(control.findViewById(R.id.dotInfoView3), R.id.channelTextView2));
        click(bars.findViewById(R.id.seekbarAddView2));
        assertArrayEquals("the bars start from the edit", new int[] {50, 62, 70}, rgb(2));

        click(control.findViewById(R.id.dotInfoView2));
        click(bars.findViewById(R.id.seekbarSubView3));
        // Point index 1 starts at 20/30/40, so − on channel 3 gives 39 and its column shows 39%.
        assertArrayEquals(new int[] {20, 30, 39}, rgb(1));
        assertEquals("39%", text(control.findViewById(R.id.dotInfoView2), R.id.channelTextView3));

        click(control.findViewById(R.id.dotInfoView6));
        // The moonlight column starts at 5%, and each + adds 1, so two clicks make 7.
        assertEquals("5%", text(bars, R.id.channelView4));
        click(bars.findViewById(R.id.seekbarAddView4));
        click(bars.findViewById(R.id.seekbarAddView4));
        assertEquals(7, LedApplication.getInstance().getFadeLevel());
        // The moonlight level is written as channel 2 of the first and last points, 0/7/0 at index
        // 0 and at index 4.
        assertArrayEquals(new int[] {0, 7, 0}, rgb(0));
        assertArrayEquals(new int[] {0, 7, 0}, rgb(4));
        assertEquals("7%", text(control.findViewById(R.id.dotInfoView6), R.id.channelTextView2));

        // the lower half of the middle dot on the base line is the moonlight
        touch(sun, sun.getWidth() / 2f, sun.getWidth() / 2f + dp(15));
        // The moonlight touch opens a PopupWindow, not a dialog, so it is taken from the
        // application's shadow.
        PopupWindow moonlight = shadowOf(app).getLatestPopupWindow();
        type(moonlight.getContentView().findViewById(R.id.dutyPicker), 9);
        click(moonlight.getContentView().findViewById(R.id.okButton));
        // The popup is checked only after later(500), when it has closed.
        later(500);
        assertFalse(moonlight.isShowing());
        // The level typed into the popup, 9, reaches the app, the moonlight column's label and the
        // moonlight bar.
        assertEquals(9, LedApplication.getInstance().getFadeLevel());
        assertEquals("9%", text(control.findViewById(R.id.dotInfoView6), R.id.channelTextView2));
        assertEquals("9%", text(bars, R.id.channelView4));
    }

    @Test
    public void sendingTheScheduleReportsEachDevice() throws Exception {
        ControlActivity control = openControl(ID1, ID2);
        click(control.findViewById(R.id.dotInfoView2));
        // Raises channel 1 of point index 1 from 20 to 21; the check on the device's
        // pointLevels[1] shows that this edit was sent.
        click(control.findViewById(R.id.setBrightnessView).findViewById(R.id.seekbarAddView1));
        device.close();   // LED0000002 goes offline
        // Closing the device object takes both ids offline, and the new one on the same port
        // answers only for ID1, so ID2 stays silent.
        device = new LedControllerStandIn(LedControllerStandIn.PORT, ID1).start();

        click(control.findViewById(R.id.settingButton));
        Dialog wait = dialog();
        assertEquals("Send timer settings", text(wait, R.id.titleView));
        awaitReplies(2);
        later(2500);
        // After the replies and 2500 ms, the wait dialog lists ID1 under success and ID2 under
        // failure, with the number of silent devices in the hint.
        assertEquals(ID1, text(wait, R.id.successView));
        assertEquals(ID2, text(wait, R.id.failView));
        assertEquals("Failed: 1 device(s) did not answer", text(wait, R.id.messageHintView));
        LedControllerStandIn.Controller led = device.controller(ID1);
        assertArrayEquals(new int[] {21, 30, 40}, led.pointLevels[1]);
        // All five points must match the app's schedule in time and levels, not just the edited
        // one.
        for (int i = 0; i < 5; i++) {
            assertEquals(time(i), led.pointTimes[i]);
            assertArrayEquals(rgb(i), led.pointLevels[i]);
        }
    }

    @Test
    public void previewRunsFortyEightSecondsAndStops() throws Exception {
        ControlActivity control = openControl(ID1, ID2);
        // With two devices the start waits for 4 replies.
        Dialog preview = startPreview(control, 4);
        assertTrue(device.controller(ID1).previewing);
        assertEquals("the schedule to play: moonlight 5, five points from 06:00 0/5/0, 10:00 20/30/40",
                2, device.log().stream().filter(l -> l.startsWith(ID1 + " <- 09 ")
                        && l.contains("payload 05 05 00 00 54 60 00 05 00 00 00 8c a0 14 1e 28")).count());
        // The preview lasts 48 s: 10 s in, the countdown shows 38; at 48 s it shows 0; 200 ms
        // later the dialog closes and the preview line is hidden.
        later(10_000);
        assertEquals("38", text(preview, R.id.timeView));
        assertEquals(View.VISIBLE, control.findViewById(R.id.previewLineView).getVisibility());
        later(38_000);
        assertEquals("0", text(preview, R.id.timeView));
        later(200);
        assertFalse(preview.isShowing());
        assertEquals(View.GONE, control.findViewById(R.id.previewLineView).getVisibility());

        preview = startPreview(control, 4);
        later(1000);
        // Stopped early, the dialog keeps its result instead of closing, even after the 48 s have
        // passed.
        assertEquals("Done", stopPreview(preview, 4));
        assertFalse(device.controller(ID1).previewing);
        assertEquals(View.GONE, control.findViewById(R.id.previewLineView).getVisibility());
        later(48_000);
        assertTrue("the result stays until Cancel", preview.isShowing());
        assertEquals(View.GONE, control.findViewById(R.id.previewLineView).getVisibility());
        device.close();   // LED0000002 goes offline
        device = new LedControllerStandIn(LedControllerStandIn.PORT, ID1).start();
        // With ID2 offline, the start and the stop each wait for 2 replies, and the stop reports
        // the one device that did not answer.
        assertEquals("Failed: 1 device(s) did not answer", stopPreview(startPreview(control, 2), 2));
    }

    @Test
    public void schedulesAreSavedRenamedDeletedAndApplied() throws Exception {
        ControlActivity control = openControl(ID1);
        View bars = control.findViewById(R.id.setBrightnessView);
        click(control.findViewById(R.id.dotInfoView2));
        click(bars.findViewById(R.id.seekbarAddView1));
        click(control.findViewById(R.id.dotInfoView6));
        click(bars.findViewById(R.id.seekbarAddView4));
        save(control, "Reef");   // point 2 at 21/30/40, moonlight 6
        click(bars.findViewById(R.id.seekbarAddView4));
        click(control.findViewById(R.id.dotInfoView2));
        click(bars.findViewById(R.id.seekbarAddView1));
        save(control, "Dusk");   // 22/30/40, moonlight 7

        click(control.findViewById(R.id.viewButton));
        TimerListActivity saved = next(control, TimerListActivity.class);
        // later(20) lets the list lay out its rows before getChildAt reads them.
        later(20);
        ListView rows = saved.findViewById(R.id.listView);
        assertEquals(2, rows.getCount());
        assertEquals("Dusk", text(rows.getChildAt(0), R.id.nameView));
        click(rows.getChildAt(0).findViewById(R.id.editView));
        Dialog edit = dialog();
        ((EditText) edit.findViewById(R.id.nameView)).setText("Night");
        click(edit.findViewById(R.id.okButton));
        // Both the rename and the delete need later(600) before the rows show the change.
        later(600);
        assertEquals("Night", text(rows.getChildAt(0), R.id.nameView));
        click(rows.getChildAt(0).findViewById(R.id.deleteView));
        click(dialog().findViewById(R.id.okButton));
        later(600);
        assertEquals(1, rows.getCount());
        assertEquals("Reef", text(rows.getChildAt(0), R.id.nameView));

        // Applying Reef opens a new ControlActivity holding the values saved under that name,
        // 21/30/40 on point 1 and moonlight 6, and not the later Dusk edits.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        ControlActivity applied = next(saved, ControlActivity.class);
        assertArrayEquals(new int[] {21, 30, 40}, rgb(1));
        assertEquals(6, LedApplication.getInstance().getFadeLevel());
        assertEquals("21%", text(applied.findViewById(R.id.dotInfoView2), R.id.channelTextView1));
    }

    @Test
    public void clockSyncFactoryResetAndClearActivationShowTheirResult() throws Exception {
        ControlActivity control = openControl(ID1);
        runAction(control, R.id.calibrateTimeButton, "Sync time");
        // The 06 command's log line holds the sent time as yy-MM-dd HH:mm:ss; the regex pulls out
        // the date and time, which must lie within 10 s of now.
        String line = device.log().stream().filter(l -> l.startsWith(ID1 + " <- 06 ")).findFirst().get();
        LocalDateTime sent = LocalDateTime.parse(line.replaceAll(".* time (\\S+ \\S+) dow.*", "$1"),
                DateTimeFormatter.ofPattern("yy-MM-dd HH:mm:ss"));
        assertTrue(line, Math.abs(Duration.between(sent, LocalDateTime.now()).getSeconds()) < 10);
        // The day of week counts Sunday as 1: getValue runs Monday 1 to Sunday 7, so value % 7 + 1
        // maps Sunday 7 to 1 and Monday 1 to 2.
        assertTrue(line, line.endsWith(" dow " + (sent.getDayOfWeek().getValue() % 7 + 1)));

        // Clear runs before the reset, so the reset's effect on the activated flag can be seen.
        runAction(control, R.id.clearActivationButton, "Clear activation time");
        assertFalse(device.controller(ID1).activated);
        runAction(control, R.id.factoryRecoveryButton, "Factory reset");
        assertTrue(device.controller(ID1).activated);
    }

    @Test
    public void aPointTimeMustLieStrictlyBetweenItsNeighboursRoundTheClock() throws Exception {
        // Apart from the first and last points, a time must be strictly after the previous point
        // and before the next, and equal times fail: point 3 at 12:00 cannot take 10:00 or 15:00,
        // but 14:59 passes.
        ControlActivity control = openControl(ID1);
        // points at 06:00 10:00 12:00 15:00 18:00
        assertFalse(trySetTime(control, R.id.dotInfoView3, 10, 0));
        assertFalse(trySetTime(control, R.id.dotInfoView3, 15, 0));
        assertTrue(trySetTime(control, R.id.dotInfoView3, 14, 59));
        // The first point lies between the last point, 18:00, and point 2, 10:00, across midnight:
        // 12:00, 18:00 and 10:00 fail, while 23:00 and 05:00 pass.
        assertFalse(trySetTime(control, R.id.dotInfoView1, 12, 0));
        assertFalse(trySetTime(control, R.id.dotInfoView1, 18, 0));
        assertFalse(trySetTime(control, R.id.dotInfoView1, 10, 0));
        assertTrue(trySetTime(control, R.id.dotInfoView1, 23, 0));   // after the last point
        assertTrue(trySetTime(control, R.id.dotInfoView1, 5, 0));    // after midnight
        // The last point lies between point 4, 15:00, and the first point, now 05:00, across
        // midnight: 14:00 and 05:00 fail, while 02:00 passes.
        assertFalse(trySetTime(control, R.id.dotInfoView5, 14, 0));
        assertFalse(trySetTime(control, R.id.dotInfoView5, 5, 0));
        assertTrue(trySetTime(control, R.id.dotInfoView5, 2, 0));    // past midnight, before point 1
        int[] times = new int[5];
        for (int i = 0; i < 5; i++) {
            times[i] = time(i);
        }
        // The accepted times stack up over the calls, and a rejected call changes nothing.
        assertArrayEquals(new int[] {5 * 3600, 10 * 3600, 14 * 3600 + 59 * 60, 15 * 3600, 2 * 3600}, times);
    }

    @Test
    public void aTimeOutOfOrderShowsTheWarningAndKeepsTheSchedule() throws Exception {
        ControlActivity control = openControl(ID1);
        Dialog time = openTime(control, R.id.dotInfoView2);
        setTime(time, 13, 0);
        click(time.findViewById(R.id.okButton));
        waitFor("warning shown", () -> dialog() instanceof MessageDialog);
        // The warning opens over the time dialog, which stays open; dismissing it and cancelling
        // leave point 1 at 36000 s and the time row at 10:00.
        Dialog warning = dialog();
        assertEquals("Warning", text(warning, R.id.titleView));
        assertEquals(control.getString(R.string.sunrise_sunset_warning), text(warning, R.id.messageView));
        assertTrue(time.isShowing());
        click(warning.findViewById(R.id.leftButton));
        click(time.findViewById(R.id.cancelButton));
        assertEquals(10 * 3600, time(1));
        assertEquals("10:00", text(control.findViewById(R.id.setTimeView), R.id.timeView));
    }

    private void save(ControlActivity control, String name) {
        // Saves the current schedule under the given name through the save dialog's nameView.
        click(control.findViewById(R.id.saveButton));
        Dialog edit = dialog();
        ((EditText) edit.findViewById(R.id.nameView)).setText(name);
        click(edit.findViewById(R.id.okButton));
    }

    private Dialog startPreview(ControlActivity control, int replies) throws InterruptedException {
        // replies is the number awaitReplies must see before the dialog is returned.
        click(control.findViewById(R.id.previewButton));
        Dialog preview = dialog();
        awaitReplies(replies);
        return preview;
    }

    /** Stops the preview and returns the result it shows. */
    private String stopPreview(Dialog preview, int replies) throws InterruptedException {
        click(preview.findViewById(R.id.stopButton));
        // The stopping text shows at once; after the replies and 2000 ms, the title becomes Stop
        // preview and the message holds the result.
        assertEquals("Stopping the preview…", text(preview, R.id.messageView));
        awaitReplies(replies);
        later(2000);
        assertEquals("Stop preview", text(preview, R.id.titleView));
        return text(preview, R.id.messageView);
    }

    private void runAction(ControlActivity control, int button, String title) throws InterruptedException {
        click(control.findViewById(button));
        Dialog wait = dialog();
        assertEquals(title, text(wait, R.id.titleView));
        awaitReplies(2);
        later(500);
        assertEquals(ID1, text(wait, R.id.successView));
        assertEquals("Done", text(wait, R.id.messageHintView));
        // leftButton closes the wait dialog.
        click(wait.findViewById(R.id.leftButton));
        assertFalse(wait.isShowing());
    }

    /** Sets a point's time in its dialog; a rejected time is warned about, then cancelled. */
    private boolean trySetTime(ControlActivity control, int dot, int hour, int minute) {
        Dialog time = openTime(control, dot);
        setTime(time, hour, minute);
        click(time.findViewById(R.id.okButton));
        // An accepted time closes the dialog, and that is how success is told apart. Otherwise the
        // warning is dismissed and the dialog cancelled, so the next call starts with no dialog
        // open.
        if (!time.isShowing()) {
            return true;
        }
        waitFor("warning shown", () -> dialog() instanceof MessageDialog);
        click(dialog().findViewById(R.id.leftButton));
        click(time.findViewById(R.id.cancelButton));
        return false;
    }

    private ControlActivity openControl(String... ids) throws Exception {
        SearchDeviceActivity search = startApp(ids);
        ExpandableListView list = search.findViewById(R.id.expandablelistview);
        // Waits until Ungrouped, group index 1, lists every id, then ticks each one in order
        // before opening the control screen.
        waitFor("devices listed", () -> list.getExpandableListAdapter().getChildrenCount(1) == ids.length);
        for (int c = 0; c < ids.length; c++) {
            clickChild(list, 1, c);
        }
        click(search.findViewById(R.id.deviceControlButton));
        return next(search, ControlActivity.class);
    }

    private void deviceLevels(int... levels) {
        // Polls until the device's whole level triple equals the expected one.
        waitFor("device levels " + Arrays.toString(levels), () -> Arrays.equals(levels, device.controller(ID1).levels));
    }

    private SunView drawnSunView(ControlActivity control) {
        SunView sun = control.findViewById(R.id.sunview);
        // Draws the view once into a bitmap of its own size before it is touched.
        sun.draw(new Canvas(Bitmap.createBitmap(sun.getWidth(), sun.getHeight(), Bitmap.Config.ARGB_8888)));
        return sun;
    }

    /** Selects a point's column and opens its time dialog from the time row. */
    private Dialog openTime(ControlActivity control, int dot) {
        click(control.findViewById(dot));
        click(control.findViewById(R.id.timeLayoutView));
        return dialog();
    }

    private void setTime(Dialog dialog, int hour, int minute) {
        ViewGroup wheel = dialog.findViewById(R.id.mWheelTime);
        // Child 0 is the hour picker and child 1 the minute picker, in the order CustomWheelTime
        // adds them.
        type(wheel.getChildAt(0), hour);
        type(wheel.getChildAt(1), minute);
    }

    /** Types the value into a NumberPicker's text field, as the user would. */
    private void type(View picker, int value) {
        // The framework's numberpicker_input id finds the picker's text field. Focus is taken and
        // then dropped because NumberPicker applies typed text when the field loses focus, and
        // idle lets the change go through.
        EditText field = picker.findViewById(Resources.getSystem().getIdentifier("numberpicker_input", "id", "android"));
        field.requestFocus();
        field.setText(String.valueOf(value));
        field.clearFocus();
        idle();
    }

    private void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up share one position and one down time, 50 ms apart, so the view gets a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Waits in real time, with the app's clock standing still, for n set-replies. */
    private void awaitReplies(int n) throws InterruptedException {
        // Polls every 20 ms up to 250 times, about 5 s, until allDevices holds n entries, then
        // fails if it still holds fewer.
        for (int i = 0; i < 250 && LedApplication.getInstance().allDevices.size() < n; i++) {
            Thread.sleep(20);
        }
        assertTrue(n + " replies", LedApplication.getInstance().allDevices.size() >= n);
    }

    private float dp(float value) {
        // Converts dp to pixels: at ldpi, with density 0.75, 40 dp is 30 px.
        return value * app.getResources().getDisplayMetrics().density;
    }

    private static int time(int point) {
        return LedApplication.getInstance().getSchedules().get(point).getTime();
    }

    private static int[] rgb(int point) {
        return LedApplication.getInstance().getSchedules().get(point).getRgb();
    }

    private static Dialog dialog() {
        // This is the dialog shown most recently, normally the one opened by the last click.
        return ShadowDialog.getLatestDialog();
    }
}
