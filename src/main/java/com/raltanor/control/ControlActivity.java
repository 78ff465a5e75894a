/*
 * Controls the LED devices chosen on an earlier screen. It builds command frames with FrameBuilder
 * and posts them as UDPSocketDataEvent objects on the default EventBus, and it sends each command
 * twice to the same device list. The manual tab sends three channel levels as the sliders move.
 * The timer tab edits schedule points through dialogs and popups, saves them through
 * TimerParamDao, and can run a timed preview. State is shared through the LedApplication
 * singleton: the selected devices, the reply list allDevices, the schedule and the fade level.
 * Delayed handler messages read that reply list later to report success or failure in the open
 * dialog.
 */
package com.raltanor.control;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.raltanor.control.dialog.PreviewDialog;
import com.raltanor.control.dialog.SetBrightnessDialog;
import com.raltanor.control.dialog.SetTimeDialog;
import com.raltanor.control.dialog.TimerListEditDialog;
import com.raltanor.control.dialog.WaitDialog;
import com.raltanor.control.model.ColorPoint;
import com.raltanor.control.model.ColorSchedule;
import com.raltanor.control.model.LedDevice;
import com.raltanor.control.model.StepList;
import com.raltanor.control.bean.eventbus.DeviceRespDataEvent;
import com.raltanor.control.bean.eventbus.ModeSwitchRespEvent;
import com.raltanor.control.bean.eventbus.PopWindowDataEvent;
import com.raltanor.control.bean.eventbus.UDPSocketDataEvent;
import com.raltanor.control.parser.FrameBuilder;
import com.raltanor.control.provider.TimerParamDao;
import com.raltanor.control.timerlist.TimerListActivity;
import com.raltanor.control.view.CustomSlideSwitch;
import com.raltanor.control.view.IconButton;
import com.raltanor.control.view.ManualControlView;
import com.raltanor.control.view.PopupWindowFactory;
import com.raltanor.control.view.TimerControlView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Also acts as the click listener for the header buttons, both tab areas and every action button
 * registered in onCreate.
 */
public class ControlActivity extends Activity implements OnClickListener {

    private static final String TAG_CONTROL = "ControlActivity";
    private static final String ACTION_SYSTEM_ACTIVITY = "com.raltanor.control.SystemActivity";
    private static final String ACTION_TIMERLIST_ACTIVITY = "com.raltanor.control.timerlist.TimerListActivity";

    /**
     * Keys read from the result intent in onActivityResult.
     */
    private static final String EXTRA_DAWN = "sunrise";
    private static final String EXTRA_DUSK = "sunset";
    private static final String EXTRA_TIME_STEP = "ramp";
    private static final String EXTRA_FADE_LEVEL = "moonlight";
    private static final String EXTRA_CH1 = "ch1";
    private static final String EXTRA_CH2 = "ch2";
    private static final String EXTRA_CH3 = "ch3";

    /**
     * Function code set on every outgoing UDPSocketDataEvent. Each frame is encoded into a fresh
     * buffer of UDP_DATA_BUFFER_SIZE bytes, and only the length the encoder reports is passed on
     * with it.
     */
    private static final int UDP_FUNCTION_DEVICE_REQ = 2;
    private static final int UDP_DATA_BUFFER_SIZE = 500;

    /**
     * Action codes dispatched by runMenuAction. They are only used inside this class and are never
     * sent as they are.
     */
    private static final int MENU_LED_SWITCH = 1;
    private static final int MENU_CALIBRATE_TIME = 2;
    private static final int MENU_TIMED_PARAMS = 3;
    private static final int MENU_RESTORE_FACTORY = 4;
    private static final int MENU_PREVIEW_START = 5;
    private static final int MENU_STOP = 6;
    private static final int MENU_CLEAR_ACTIVATION = 7;

    /**
     * Handler message ids. Because sendDelayedMessage removes pending messages with the same id,
     * at most one message of each id waits at a time.
     */
    private static final int MSG_CHECK_DEVICES_STATUS = 101;
    private static final int MSG_RELOAD_MANUAL_VIEW = 103;
    private static final int MSG_SHOW_WARNING = 104;
    private static final int MSG_ADVANCE_PREVIEW = 105;
    private static final int MSG_CHECK_PREVIEW_STATUS = 106;
    private static final int MSG_CHECK_STOP_PREVIEW_STATUS = 107;

    /**
     * Compared with the function code of a PopWindowDataEvent to pick the warning text that
     * MSG_SHOW_WARNING shows. Any other code shows nothing.
     */
    private static final int HELP_SUNRISE_SUNSET = 1;
    private static final int HELP_RAMPTIME = 2;
    private static final int HELP_MOONLIGHT = 3;

    /**
     * Length of the preview run. The advance loop adds 200 ms per tick, with ticks 200 ms apart,
     * and stops once the position passes this value.
     */
    private static final long PREVIEW_TOTAL_DURATION_MS = 48000L;

    /**
     * Created in onCreate on the main thread, so every message it handles runs on the UI thread.
     * Every delayed check and preview tick below goes through it.
     */
    private ControlHandler handler = null;

    private ImageView backButton;
    private TextView titleView;
    private TextView rightButton;

    /**
     * Created on the first popup and reused after that. popupWindow holds the last popup it built.
     */
    private PopupWindowFactory popupHelper = null;
    private PopupWindow popupWindow = null;

    private CustomSlideSwitch ledSwitch;
    private TextView ledSwitchTextView;

    private IconButton previewButton;
    private IconButton saveButton;
    private IconButton viewButton;
    private Button settingButton;

    private TextView deviceView;
    private ImageView calibrateTimeButton;
    private Button factoryRecoveryButton;
    private Button clearActivationButton;

    private ImageView manualButton;
    private ImageView timerButton;
    private TextView manualTextView;
    private TextView timerTextView;

    private View manualButtonPanel;
    private View timerButtonPanel;
    private View manualTimerPanel;

    private ManualControlView manualControlView;
    private TimerControlView timerControlView;

    private View bottomPanel;

    /**
     * Filled once by loadDevices. Passed to every send helper and to the reply check of the wait
     * dialog.
     */
    private List<LedDevice> targetDevices = new ArrayList<LedDevice>();

    /**
     * Replaced in onCreate by the array returned from the application's getSecondaryLevels.
     */
    private int[] savedValues = new int[3];

    /**
     * Set while the preview dialog is open and cleared when it is cancelled or dismissed at the
     * end of a run. The handler steps check for null before they update it.
     */
    private PreviewDialog progressDialog = null;
    /**
     * Set while a WaitDialog for a command is open. runMenuAction opens no second one while it is
     * set, and the MSG_CHECK_DEVICES_STATUS poll only continues while it is set.
     */
    private WaitDialog messageDialog = null;

    /**
     * Elapsed preview time in ms. It is reset to 0 when a preview starts and grows by 200 on each
     * MSG_ADVANCE_PREVIEW tick.
     */
    private long previewPosition = 0;
    /**
     * Set when no device has replied 2000 ms after the preview schedule was sent. It keeps the end
     * of the advance loop from dismissing the dialog, so the failed state stays visible.
     */
    private boolean previewFailed = false;

    /**
     * The encoder writes the frame and reports its length through holder[0]. Only that many bytes
     * of the 500-byte buffer are handed to the event, which is then posted to the default
     * EventBus's subscribers.
     */
    private void sendModeCommand(int mode, List<LedDevice> targets) {
        UDPSocketDataEvent event = new UDPSocketDataEvent();
        event.setFunction(UDP_FUNCTION_DEVICE_REQ);
        byte[] frame = new byte[UDP_DATA_BUFFER_SIZE];
        int[] holder = new int[1];
        FrameBuilder.encodeModeSwitch(mode, targets, frame, holder);
        event.setData(frame, holder[0]);
        EventBus.getDefault().post(event);
    }

    /**
     * Drops any pending message with the same id before posting. A repeat call therefore restarts
     * the delay instead of queueing a second message, and a message can re-post itself from the
     * handler to form a polling loop.
     */
    private void sendDelayedMessage(int msgId, Object tag, long delay) {
        Message msg = Message.obtain();
        msg.what = msgId;
        msg.obj = tag;
        this.handler.removeMessages(msgId);
        this.handler.sendMessageDelayed(msg, delay);
    }

    /**
     * Same frame pattern as sendModeCommand. The frame carries the on or off state.
     */
    private void sendSwitchCommand(boolean switchOn, List<LedDevice> targets) {
        UDPSocketDataEvent event = new UDPSocketDataEvent();
        event.setFunction(UDP_FUNCTION_DEVICE_REQ);
        byte[] frame = new byte[UDP_DATA_BUFFER_SIZE];
        int[] holder = new int[1];
        FrameBuilder.encodePowerSwitch(switchOn, targets, frame, holder);
        event.setData(frame, holder[0]);
        EventBus.getDefault().post(event);
    }

    /**
     * Sends the current schedule points with the current fade level as the preview frame. Both
     * values are read from the application on each call, so the two copies sent by runMenuAction
     * carry the same data.
     */
    private void sendPreviewSchedule(List<LedDevice> targets) {
        UDPSocketDataEvent event = new UDPSocketDataEvent();
        event.setFunction(UDP_FUNCTION_DEVICE_REQ);
        byte[] frame = new byte[UDP_DATA_BUFFER_SIZE];
        int[] holder = new int[1];
        StepList stepList = new StepList();
        stepList.setFadeLevel(LedApplication.getInstance().getFadeLevel());
        stepList.setSteps(LedApplication.getInstance().getSchedules());
        FrameBuilder.encodeSchedule(stepList, targets, frame, holder);
        event.setData(frame, holder[0]);
        EventBus.getDefault().post(event);
    }


    /**
     * The local dialog shadows the field of the same name, so both buttons clear the field through
     * ControlActivity.this. Clearing it lets the next runMenuAction open a new dialog and ends the
     * MSG_CHECK_DEVICES_STATUS poll on its next run.
     */
    private WaitDialog showMessageDialog(Context ctx, String title, String text, int maxRetries) {
        WaitDialog messageDialog = new WaitDialog(ctx, title, text, maxRetries);
        messageDialog.setCanceledOnTouchOutside(false);
        messageDialog.setLeftClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                messageDialog.dismiss();
                ControlActivity.this.messageDialog = null;
            }
        });
        messageDialog.setRightClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                messageDialog.dismiss();
                ControlActivity.this.messageDialog = null;
            }
        });
        messageDialog.show();
        return messageDialog;
    }

    /**
     * Cancel only closes the dialog and clears the field. The advance loop keeps running and skips
     * dialog updates from then on. Stop sends the stop command through runMenuAction and leaves
     * the dialog open, so it can show the stopping and result states.
     */
    private PreviewDialog showProgressDialog(Context ctx) {
        PreviewDialog previewDialog = new PreviewDialog(ctx);
        previewDialog.setCanceledOnTouchOutside(false);
        previewDialog.setCancelListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                previewDialog.dismiss();
                progressDialog = null;
            }
        });
        previewDialog.setStopListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                runMenuAction(MENU_STOP, false);
            }
        });
        previewDialog.show();
        return previewDialog;
    }

    /**
     * Same frame pattern as sendModeCommand. It uses the timed schedule encoder with the StepList
     * that runMenuAction built.
     */
    private void sendTimerParams(StepList stepList, List<LedDevice> targets) {
        UDPSocketDataEvent event = new UDPSocketDataEvent();
        event.setFunction(UDP_FUNCTION_DEVICE_REQ);
        byte[] frame = new byte[UDP_DATA_BUFFER_SIZE];
        int[] holder = new int[1];
        FrameBuilder.encodeTimedSchedule(stepList, targets, frame, holder);
        event.setData(frame, holder[0]);
        EventBus.getDefault().post(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the timer list started from viewButton. Only result code 2 with a
        // non-null intent is read, and missing extras default to 0.
        if ((1 == requestCode) && (2 == resultCode) && data != null) {
            int dawn = data.getIntExtra(EXTRA_DAWN, 0);
            int dusk = data.getIntExtra(EXTRA_DUSK, 0);
            int timeStep = data.getIntExtra(EXTRA_TIME_STEP, 0);
            int fadeLevel = data.getIntExtra(EXTRA_FADE_LEVEL, 0);
            int ch1 = data.getIntExtra(EXTRA_CH1, 0);
            int ch2 = data.getIntExtra(EXTRA_CH2, 0);
            int ch3 = data.getIntExtra(EXTRA_CH3, 0);
        }
    }

    /**
     * Sends the frames for one action twice to targetDevices and schedules the matching reply
     * check. switchOn is only read for MENU_LED_SWITCH. Other callers pass false.
     */
    private void runMenuAction(int action, boolean switchOn) {
        // Emptied before sending, so the later status checks see only entries added after this
        // command.
        LedApplication.getInstance().allDevices.clear();
        String dialogTitle = "";

        if (action == MENU_LED_SWITCH) {
            for (int i = 0; i < 2; i++)
                sendSwitchCommand(switchOn, this.targetDevices);
            dialogTitle = getResources().getString(R.string.set_led_switch_resp_title);
            // No dialog opens for the switch. Unless an older wait dialog is still open, this
            // check finds messageDialog null and ends at once.
            sendDelayedMessage(MSG_CHECK_DEVICES_STATUS, null, 500L);
        } else if (action == MENU_CALIBRATE_TIME) {
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);
            int weekDay = calendar.get(Calendar.DAY_OF_WEEK);

            Log.v(TAG_CONTROL, "year=" + year + "month=" + month + " day=" + day
                    + " hour=" + hour + "min=" + minute + " second=" + second + " week=" + weekDay);

            // Calendar.MONTH is zero-based, hence month + 1. The year goes as its offset from
            // 2000. weekDay is Calendar's DAY_OF_WEEK, from 1 for Sunday up to 7 for Saturday.
            for (int i = 0; i < 2; i++)
                sendCalibrateTime(year - 2000, month + 1, day, hour, minute, second, weekDay, this.targetDevices);
            dialogTitle = getResources().getString(R.string.calibrate_time_resp_title);
            sendDelayedMessage(MSG_CHECK_DEVICES_STATUS, null, 500L);
        } else if (action == MENU_TIMED_PARAMS) {
            // Built once and sent twice. It holds the same content as the preview frame but goes
            // through the timed schedule encoder.
            StepList stepList = new StepList();
            stepList.setFadeLevel(LedApplication.getInstance().getFadeLevel());
            stepList.setSteps(LedApplication.getInstance().getSchedules());
            for (int i = 0; i < 2; i++)
                sendTimerParams(stepList, this.targetDevices);
            dialogTitle = getResources().getString(R.string.set_timer_mode_param_resp_title);
            sendDelayedMessage(MSG_CHECK_DEVICES_STATUS, null, 500L);
        } else if (action == MENU_RESTORE_FACTORY) {
            for (int i = 0; i < 2; i++)
                sendFactoryRecovery(this.targetDevices);
            dialogTitle = getResources().getString(R.string.factory_recovery_resp_title);
            sendDelayedMessage(MSG_CHECK_DEVICES_STATUS, null, 500L);
        } else if (action == MENU_PREVIEW_START) {
            for (int i = 0; i < 2; i++)
                sendPreviewSchedule(this.targetDevices);
            // The progress dialog must exist before onClick starts the advance loop, which writes
            // the remaining time into it. MSG_CHECK_PREVIEW_STATUS fires 2000 ms later to see
            // whether any device replied.
            progressDialog = showProgressDialog(this);
            dialogTitle = getResources().getString(R.string.preview_resp_title);
            sendDelayedMessage(MSG_CHECK_PREVIEW_STATUS, null, 2000L);
        } else if (action == MENU_STOP) {
            for (int i = 0; i < 2; i++)
                sendPreviewStop(this.targetDevices);
            // Removing the pending tick stops the advance loop at once. The loop's end therefore
            // never runs, and it cannot dismiss the dialog while the stop result is still pending.
            this.handler.removeMessages(MSG_ADVANCE_PREVIEW);
            timerControlView.hidePreview();
            if (progressDialog != null) {
                progressDialog.showStopping();
            }
            // Waits 2000 ms for replies, then MSG_CHECK_STOP_PREVIEW_STATUS shows success or the
            // number of silent devices in the progress dialog.
            sendDelayedMessage(MSG_CHECK_STOP_PREVIEW_STATUS, null, 2000L);
        } else if (action == MENU_CLEAR_ACTIVATION) {
            for (int i = 0; i < 2; i++)
                sendClearActivation(this.targetDevices);
            dialogTitle = getResources().getString(R.string.clear_activation_time_resp_title);
            sendDelayedMessage(MSG_CHECK_DEVICES_STATUS, null, 500L);
        }

        // Preview and stop use the progress dialog and the switch uses none, so the remaining
        // actions open the wait dialog, with 4 as its retry count. dialogTitle is only read here.
        if (this.messageDialog == null && action != MENU_PREVIEW_START && action != MENU_STOP
                && action != MENU_LED_SWITCH) {
            messageDialog = showMessageDialog(this, dialogTitle,
                    getResources().getString(R.string.it_is_setting), 4);
        }
    }

    /**
     * Same frame pattern as sendModeCommand. The date and time fields go to the encoder in
     * argument order, already adjusted by runMenuAction.
     */
    private void sendCalibrateTime(int year, int month, int day, int hour, int minute, int second, int weekDay, List<LedDevice> targets) {
        UDPSocketDataEvent event = new UDPSocketDataEvent();
        event.setFunction(UDP_FUNCTION_DEVICE_REQ);
        byte[] frame = new byte[UDP_DATA_BUFFER_SIZE];
        int[] holder = new int[1];
        FrameBuilder.encodeCalibrateTime(year, month, day, hour, minute, second, weekDay, targets, frame, holder);
        event.setData(frame, holder[0]);
        EventBus.getDefault().post(event);
    }

    /**
     * Same frame pattern as sendModeCommand, with no payload besides the targets.
     */
    private void sendClearActivation(List<LedDevice> targets) {
        UDPSocketDataEvent event = new UDPSocketDataEvent();
        event.setFunction(UDP_FUNCTION_DEVICE_REQ);
        byte[] frame = new byte[UDP_DATA_BUFFER_SIZE];
        int[] holder = new int[1];
        FrameBuilder.encodeClearActivation(targets, frame, holder);
        event.setData(frame, holder[0]);
        EventBus.getDefault().post(event);
    }

    /**
     * Same frame pattern as sendModeCommand. Sent twice by MENU_STOP, whose reply check removes
     * duplicate replies by device id.
     */
    private void sendPreviewStop(List<LedDevice> targets) {
        UDPSocketDataEvent event = new UDPSocketDataEvent();
        event.setFunction(UDP_FUNCTION_DEVICE_REQ);
        byte[] frame = new byte[UDP_DATA_BUFFER_SIZE];
        int[] holder = new int[1];
        FrameBuilder.encodePreviewStop(targets, frame, holder);
        event.setData(frame, holder[0]);
        EventBus.getDefault().post(event);
    }

    /**
     * Fills targetDevices, the target list for every command, and builds the label text, e.g.
     * "A1(Tank), B2". Null entries are skipped. Nothing clears targetDevices, and this runs only
     * once, from onCreate.
     */
    private String loadDevices() {
        String labels = "";

        for (int i = 0; i < LedApplication.getInstance().selectedDevices.size(); i++) {
            LedDevice info = LedApplication.getInstance().selectedDevices.get(i);
            if (info == null) {
                continue;
            }
            this.targetDevices.add(info);
            // Appends the device id to the text built so far. The alias is added in parentheses
            // only when it is non-empty.
            String entry = labels + info.getDeviceId();

            if (!TextUtils.isEmpty(info.getAlias())) {
                entry = entry + "(" + info.getAlias() + ")";
            }
            labels = entry;

            // The separator follows every entry except the one at the last index of
            // selectedDevices.
            if (i < LedApplication.getInstance().selectedDevices.size() - 1) {
                labels = labels + ", ";
            }
        }

        return labels;
    }

    /**
     * Returns the time of schedule point pointIndex. Returns 0 when the index is outside 0 to 4
     * or no schedule is loaded.
     */
    private int getPointTime(int pointIndex) {
        if (pointIndex >= 0 && pointIndex < 5) {
            List<ColorPoint> points = LedApplication.getInstance().getSchedules();
            if (points == null) {
                return 0;
            } else {
                // points.get throws if the list holds fewer than pointIndex + 1 entries, so a
                // loaded schedule is expected to have all five points.
                return points.get(pointIndex).getTime();
            }
        } else {
            return 0;
        }
    }

    /**
     * Copies the first three values of the point's RGB array into a new array. The brightness
     * dialog therefore receives an array separate from the point's own array.
     */
    private int[] getPointRgb(int pointIndex) {
        int[] values = null;
        if (pointIndex >= 1 && pointIndex <= 3 && pointIndex < 5) {
            List<ColorPoint> points = LedApplication.getInstance().getSchedules();
            if (points == null) {
                return values;
            } else {
                ColorPoint point = points.get(pointIndex);
                values = new int[]{point.getRgb()[0], point.getRgb()[1], point.getRgb()[2]};
                return values;
            }
        } else {
            return values;
        }
    }

    /**
     * Manual shows only the channel view. Timer shows the schedule view plus the setting, preview,
     * save and view buttons and the bottom panel. Both branches set every listed view, so the
     * result never depends on the tab shown before.
     */
    private void selectTab(boolean isManual) {
        if (isManual) {
            manualTimerPanel.setBackgroundResource(R.drawable.manual_timer_button2);
            manualButton.setImageDrawable(getResources().getDrawable(R.drawable.manual_select_icon));
            manualTextView.setTextColor(getResources().getColor(R.color.manual_timer_select_color));
            timerButton.setImageDrawable(getResources().getDrawable(R.drawable.timer_normal_icon));
            timerTextView.setTextColor(getResources().getColor(R.color.manual_timer_normal_color));
            manualControlView.setVisibility(View.VISIBLE);
            timerControlView.setVisibility(View.GONE);
            settingButton.setVisibility(View.GONE);
            previewButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            viewButton.setVisibility(View.GONE);
            bottomPanel.setVisibility(View.GONE);
        } else {
            manualTimerPanel.setBackgroundResource(R.drawable.manual_timer_button1);
            manualButton.setImageDrawable(getResources().getDrawable(R.drawable.manual_normal_icon));
            manualTextView.setTextColor(getResources().getColor(R.color.manual_timer_normal_color));
            timerButton.setImageDrawable(getResources().getDrawable(R.drawable.timer_select_icon));
            timerTextView.setTextColor(getResources().getColor(R.color.manual_timer_select_color));
            manualControlView.setVisibility(View.GONE);
            timerControlView.setVisibility(View.VISIBLE);
            settingButton.setVisibility(View.VISIBLE);
            previewButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            viewButton.setVisibility(View.VISIBLE);
            bottomPanel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.backButton) {
            finish();
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
        } else if (viewId == R.id.rightButton) {
            Intent intent = new Intent(ACTION_SYSTEM_ACTIVITY);
            intent.setClass(ControlActivity.this, SystemActivity.class);
            startActivity(intent);
        } else if (viewId == R.id.manualButton || viewId == R.id.manualTextView || viewId == R.id.manualButtonPanel) {
            // The icon, the label and the panel of each tab all select it. The stored flag and the
            // mode frames are updated even when that tab is already shown.
            selectTab(true);
            // The flag stored here is read back in onCreate to pick the tab. Mode 1 is sent to the devices for manual, 0 for timer.
            LedApplication.getInstance().setManualMode(true);
            for (int i = 0; i < 2; i++)
                sendModeCommand(1, this.targetDevices);
            // Reloads the manual view 300 ms after the mode frames are sent. A second tab tap
            // within that time restarts the delay, so only one reload runs.
            sendDelayedMessage(MSG_RELOAD_MANUAL_VIEW, null, 300L);
        } else if (viewId == R.id.timerButton || viewId == R.id.timerTextView || viewId == R.id.timerButtonPanel) {
            selectTab(false);
            LedApplication.getInstance().setManualMode(false);
            for (int i = 0; i < 2; i++)
                sendModeCommand(0, this.targetDevices);
            sendDelayedMessage(MSG_RELOAD_MANUAL_VIEW, null, 300L);
        } else if (viewId == R.id.settingButton) {
            runMenuAction(MENU_TIMED_PARAMS, false);
        } else if (viewId == R.id.factoryRecoveryButton) {
            runMenuAction(MENU_RESTORE_FACTORY, false);
        } else if (viewId == R.id.calibrateTimeButton) {
            runMenuAction(MENU_CALIBRATE_TIME, false);
        } else if (viewId == R.id.clearActivationButton) {
            runMenuAction(MENU_CLEAR_ACTIVATION, false);
        } else if (viewId == R.id.previewButton) {
            // runMenuAction must run first because it opens the progress dialog that the loop
            // updates. The position and failure flag are then reset, and the first tick comes 100
            // ms later and moves the position to 200.
            runMenuAction(MENU_PREVIEW_START, false);
            previewPosition = 0;
            previewFailed = false;
            sendDelayedMessage(MSG_ADVANCE_PREVIEW, null, 100);
        } else if (viewId == R.id.saveButton) {
            // The empty name is the starting text of the save dialog. The schedule carries the
            // current fade level and points from the application.
            ColorSchedule schedule = new ColorSchedule();
            schedule.setName("");
            schedule.setFadeLevel(LedApplication.getInstance().getFadeLevel());
            schedule.setPoints(LedApplication.getInstance().getSchedules());
            showSaveDialog(this, schedule);
        } else if (viewId == R.id.viewButton) {
            Intent intent = new Intent(ACTION_TIMERLIST_ACTIVITY);
            intent.setClass(ControlActivity.this, TimerListActivity.class);
            // Request code 1 is the value onActivityResult checks.
            startActivityForResult(intent, 1);
        }
    }

    private void showSaveDialog(Context ctx, ColorSchedule schedule) {
        // A null schedule shows nothing. The OK button stores the name, fade level and point data
        // through TimerParamDao and closes the dialog. Cancel closes it without saving.
        if (schedule == null) {
            return;
        }
        final TimerListEditDialog editDialog = new TimerListEditDialog(ctx, 1, schedule.getName());
        final EditText nameEdit = editDialog.getNameEdit();
        editDialog.setOkListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = nameEdit.getText().toString();
                // The name may be empty. The fade level is saved together with the
                // current schedule points.
                if (TextUtils.isEmpty(title)) {
                    title = "";
                }
                TimerParamDao.insertTimerParam(ctx, title, schedule.getFadeLevel(), schedule.getPointsData());
                editDialog.dismiss();
            }
        });
        editDialog.setCancelListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editDialog.dismiss();
            }
        });
        editDialog.show();
    }

    private void showTimeDialog(int pointIndex) {
        // The title is the one-based point number, so point 0 shows 1. The dialog starts at
        // getPointTime, which gives 0 for an index outside 0 to 4. Closing it redraws the timer
        // view so an edited time appears.
        String title = "" + (pointIndex + 1);
        Dialog timeDialog = new SetTimeDialog(ControlActivity.this, title, pointIndex, getPointTime(pointIndex));
        timeDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                timerControlView.refreshAll();
            }
        });
        timeDialog.show();
    }

    // Dots 3, 5 and 7 edit point brightness, the other dots edit point time, 11 and 12 open the moonlight popup
    private void showTimerDialog(View button, int dotIndex) {
        // Dot 3 maps to 1, 5 to 2 (the default) and 7 to 3 for brightness. Dots 1 and 2 map to 0,
        // 4 to 1, 6 to 2, 8 to 3, and 9 and 10 to 4 for time. The dialog title shows pointIndex + 1.
        int pointIndex = 2;
        // A dot index not listed in any branch opens nothing.
        if (dotIndex == 3 || dotIndex == 5 || dotIndex == 7) {
            if (dotIndex == 3) {
                pointIndex = 1;
            } else if (dotIndex == 7) {
                pointIndex = 3;
            }
            String title = "" + (pointIndex + 1);
            // Brightness point indexes here are always 1 to 3, the only range for which getPointRgb
            // returns values instead of null.
            Dialog brightnessDialog = new SetBrightnessDialog(ControlActivity.this, title,
                    pointIndex, getPointRgb(pointIndex));
            // Closing either dialog redraws the timer view, so an edited value appears at once.
            brightnessDialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    timerControlView.refreshAll();
                }
            });
            brightnessDialog.show();
        } else if (dotIndex == 1 || dotIndex == 2 || dotIndex == 4 || dotIndex == 6
                || dotIndex == 8 || dotIndex == 9 || dotIndex == 10) {
            switch (dotIndex) {
                case 1:
                case 2:
                    pointIndex = 0;
                    break;
                case 4:
                    pointIndex = 1;
                    break;
                case 8:
                    pointIndex = 3;
                    break;
                case 9:
                case 10:
                    pointIndex = 4;
                    break;
                default:
                    break;
            }
            String title = "" + (pointIndex + 1);
            Dialog timerDialog = new SetTimeDialog(ControlActivity.this, title,
                    pointIndex, getPointTime(pointIndex));
            timerDialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    timerControlView.refreshAll();
                }
            });
            timerDialog.show();
        } else if (dotIndex == 11 || dotIndex == 12) {
            showPopup(4, LedApplication.getInstance().getFadeLevel());
        }
    }

    /**
     * Same frame pattern as sendModeCommand, with no payload besides the targets.
     */
    private void sendFactoryRecovery(List<LedDevice> targets) {
        UDPSocketDataEvent event = new UDPSocketDataEvent();
        event.setFunction(UDP_FUNCTION_DEVICE_REQ);
        byte[] frame = new byte[UDP_DATA_BUFFER_SIZE];
        int[] holder = new int[1];
        FrameBuilder.encodeFactoryRecovery(targets, frame, holder);
        event.setData(frame, holder[0]);
        EventBus.getDefault().post(event);
    }

    /**
     * Called twice for each change of the manual sliders. The three levels go to the encoder in
     * channel order.
     */
    private void sendManualCommand(int ch1, int ch2, int ch3, List<LedDevice> targets) {
        UDPSocketDataEvent event = new UDPSocketDataEvent();
        event.setFunction(UDP_FUNCTION_DEVICE_REQ);
        byte[] frame = new byte[UDP_DATA_BUFFER_SIZE];
        int[] holder = new int[1];
        FrameBuilder.encodeManualLevels(ch1, ch2, ch3, targets, frame, holder);
        event.setData(frame, holder[0]);
        EventBus.getDefault().post(event);
    }

    /**
     * Mode 1 is sunrise, 2 sunset, 3 ramp time and 4 moonlight. Only the moonlight popup refreshes
     * the timer views on dismiss.
     */
    private void showPopup(int mode, int value) {
        if (this.popupHelper == null) {
            this.popupHelper = new PopupWindowFactory();
        }
        // Sunrise and sunset share one popup builder, told apart by the boolean: false for
        // sunrise, true for sunset.
        if (mode == 1) {
            popupWindow = popupHelper.createSunriseSunsetPopup(this, false, value);
        } else if (mode == 2) {
            popupWindow = popupHelper.createSunriseSunsetPopup(this, true, value);
        } else if (mode == 3) {
            popupWindow = popupHelper.createRampTimePopup(this, value);
        } else if (mode == 4) {
            popupWindow = popupHelper.createMoonlightPopup(this, value);
        }

        if (popupWindow != null) {
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            // The listener captures mode, so only a popup opened for moonlight redraws the timer
            // view when it closes.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (mode == 4) {
                        timerControlView.refreshAll();
                    }
                }
            });
            // The popup opens at the bottom centre of the activity's root layout, using the
            // PopupAnimation style.
            popupWindow.showAtLocation((View) findViewById(R.id.activity_control_Layout),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, because Android throws if a
        // window feature is requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The light status bar flag exists from API 23, so older systems keep their default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor(Color.WHITE);
        }

        setContentView(R.layout.activity_control);

        // Created here on the main thread so that its messages, including those posted from
        // EventBus background threads, run on the UI thread.
        this.handler = new ControlHandler(this);

        this.backButton = (ImageView) findViewById(R.id.backButton);
        this.titleView = (TextView) findViewById(R.id.titleView);
        this.rightButton = (TextView) findViewById(R.id.rightButton);

        // Wifi mode 2 shows the AP title. Any other value shows the STA title with the number of
        // selected devices; for example, three devices give the sta_mode text followed by "(3)".
        if (LedApplication.getInstance().getWifiMode() == 2) {
            this.titleView.setText(R.string.ap_mode);
        } else {
            String staTitle = getString(R.string.sta_mode);
            int count = LedApplication.getInstance().selectedDevices.size();
            this.titleView.setText(staTitle + "(" + count + ")");
        }

        this.backButton.setOnClickListener(this);
        this.rightButton.setOnClickListener(this);

        this.bottomPanel = findViewById(R.id.bottomPanel1);
        this.previewButton = (IconButton) findViewById(R.id.previewButton);
        this.previewButton.setOnClickListener(this);
        this.previewButton.setIconAndName(R.drawable.preview_icon, R.string.preview);

        this.saveButton = (IconButton) findViewById(R.id.saveButton);
        this.saveButton.setOnClickListener(this);
        this.saveButton.setIconAndName(R.drawable.save_icon, R.string.save);

        this.viewButton = (IconButton) findViewById(R.id.viewButton);
        this.viewButton.setOnClickListener(this);
        this.viewButton.setIconAndName(R.drawable.view_icon, R.string.view);

        this.settingButton = (Button) findViewById(R.id.settingButton);
        this.settingButton.setOnClickListener(this);

        this.deviceView = (TextView) findViewById(R.id.deviceView);
        // loadDevices has to run before any command is sent, because it is the only place that
        // fills targetDevices.
        this.deviceView.setText(loadDevices());

        this.ledSwitchTextView = (TextView) findViewById(R.id.ledSwitchTextView);
        this.ledSwitch = (CustomSlideSwitch) findViewById(R.id.ledSwitch);

        Log.v(TAG_CONTROL, "ljw led = " + LedApplication.getInstance().isPowerOn());

        // The switch starts from the stored power state and is set before its listener is attached
        // below.
        if (LedApplication.getInstance().isPowerOn()) {
            this.ledSwitch.setStatus(true);
            this.ledSwitchTextView.setText(R.string.on);
        } else {
            this.ledSwitch.setStatus(false);
            this.ledSwitchTextView.setText(R.string.off);
        }

        this.ledSwitch.setOnStatusChangedListener(new CustomSlideSwitch.StatusListener() {
            @Override
            public void onStatusChanged(View v, boolean status) {
                // The new state is stored before the frames go out, so it is kept whether or not
                // any device replies.
                LedApplication.getInstance().setPowerOn(status);
                if (status) {
                    ledSwitchTextView.setText(R.string.on);
                    runMenuAction(MENU_LED_SWITCH, true);
                } else {
                    ledSwitchTextView.setText(R.string.off);
                    runMenuAction(MENU_LED_SWITCH, false);
                }
            }
        });

        this.calibrateTimeButton = (ImageView) findViewById(R.id.calibrateTimeButton);
        this.calibrateTimeButton.setOnClickListener(this);

        this.factoryRecoveryButton = (Button) findViewById(R.id.factoryRecoveryButton);
        this.factoryRecoveryButton.setOnClickListener(this);

        this.clearActivationButton = (Button) findViewById(R.id.clearActivationButton);
        this.clearActivationButton.setOnClickListener(this);

        this.manualButton = (ImageView) findViewById(R.id.manualButton);
        this.timerButton = (ImageView) findViewById(R.id.timerButton);

        // Starts with the timer tab look. selectTab at the end of onCreate replaces it with the
        // stored tab.
        this.manualButton.setImageDrawable(getResources().getDrawable(R.drawable.manual_normal_icon));
        this.timerButton.setImageDrawable(getResources().getDrawable(R.drawable.timer_select_icon));

        this.manualButton.setOnClickListener(this);
        this.timerButton.setOnClickListener(this);

        this.manualTextView = (TextView) findViewById(R.id.manualTextView);
        this.timerTextView = (TextView) findViewById(R.id.timerTextView);
        this.manualTextView.setOnClickListener(this);
        this.timerTextView.setOnClickListener(this);

        this.manualTimerPanel = findViewById(R.id.manualTimerPanel);
        this.manualButtonPanel = findViewById(R.id.manualButtonPanel);
        this.timerButtonPanel = findViewById(R.id.timerButtonPanel);
        this.manualButtonPanel.setOnClickListener(this);
        this.timerButtonPanel.setOnClickListener(this);

        this.manualControlView = (ManualControlView) findViewById(R.id.mManualControlView);
        this.timerControlView = (TimerControlView) findViewById(R.id.mTimerControlView);

        this.manualControlView.setVisibility(View.GONE);
        this.timerControlView.setVisibility(View.VISIBLE);

        this.manualControlView.setOnManualControlViewListener(new ManualControlView.OnValuesChangedListener() {
            @Override
            public void onValuesChanged(int ch1, int ch2, int ch3) {
                Log.v(TAG_CONTROL, "manual seekbar ch1 = " + ch1 + " ch2 = " + ch2 + " ch3 = " + ch3);
                // Every slider change sends two frames at once. No reply is checked and nothing
                // throttles repeated changes.
                for (int i = 0; i < 2; i++)
                    sendManualCommand(ch1, ch2, ch3, targetDevices);
            }
        });

        this.timerControlView.setOnTimerControlViewListener(new TimerControlView.OnTimerControlViewListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                // The value view and its label open the same popup. The popup is seeded with the
                // current value from the application.
                if (id == R.id.sunriseTimeView || id == R.id.sunriseTextView) {
                    showPopup(1, LedApplication.getInstance().getDawnTime());
                } else if (id == R.id.sunsetTimeView || id == R.id.sunsetTextView) {
                    showPopup(2, LedApplication.getInstance().getDuskTime());
                } else if (id == R.id.ramptimeView || id == R.id.rampTextView) {
                    showPopup(3, LedApplication.getInstance().getTimeStep());
                } else if (id == R.id.moonlightView || id == R.id.moonlightTextView) {
                    showPopup(4, LedApplication.getInstance().getFadeLevel());
                }
            }

            @Override
            public void onDotChanged(View v, int dotIndex) {
                showTimerDialog(v, dotIndex);
            }

            @Override
            public void onTimeChanged(View v, int pointIndex) {
                showTimeDialog(pointIndex);
            }
        });

        // Picks the tab from the mode flag that the tab clicks store.
        selectTab(LedApplication.getInstance().isManualMode());
        this.savedValues = LedApplication.getInstance().getSecondaryLevels();

        // EventBus throws if the same subscriber registers twice, hence the check. The sticky
        // subscribers also receive the last sticky event of each type right after registering.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregistering and removing every pending message ensures that no delayed check or
        // preview tick runs after the activity is destroyed.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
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
     * ASYNC delivers these on an EventBus background thread. This one and the next are empty, so
     * those events have no effect here.
     */
    @Subscribe(priority = 0, sticky = true, threadMode = ThreadMode.ASYNC)
    public void handleEventBus(DeviceRespDataEvent eventdata) {
    }

    @Subscribe(priority = 0, sticky = true, threadMode = ThreadMode.ASYNC)
    public void handleEventBus(ModeSwitchRespEvent eventdata) {
    }

    @Subscribe(priority = 0, sticky = true, threadMode = ThreadMode.ASYNC)
    public void handleEventBus(PopWindowDataEvent eventdata) {
        // Runs off the UI thread, so the warning is routed through the handler with the function
        // code as msg.obj. Delay 0 plus removeMessages means a newer warning replaces one still
        // pending.
        if (eventdata != null)
            sendDelayedMessage(MSG_SHOW_WARNING, eventdata.getFunction(), 0);
    }

    private class ControlHandler extends Handler {
        /**
         * Holds the activity only weakly. The pending messages are removed in onDestroy.
         */
        private WeakReference<ControlActivity> activityRef;

        public ControlHandler(ControlActivity activity) {
            this.activityRef = new WeakReference<ControlActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ControlActivity activity = activityRef.get();
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_CHECK_DEVICES_STATUS:
                    // Re-posts itself every 500 ms while the wait dialog is open and updateResult
                    // returns false. It stops once the dialog is closed or updateResult returns
                    // true.
                    if (activity.messageDialog != null && !activity.messageDialog.updateResult(activity.targetDevices)) {
                        activity.sendDelayedMessage(msg.what, null, 500L);
                    }
                    break;

                case MSG_RELOAD_MANUAL_VIEW:
                    activity.manualControlView.reload();
                    break;

                case MSG_SHOW_WARNING:
                    // msg.obj is the boxed function code, unboxed for the comparison. Each of the
                    // three help codes shows its own warning text under the same title.
                    if ((Integer) msg.obj == HELP_SUNRISE_SUNSET) {
                        String warningTitle = activity.getResources().getString(R.string.warning);
                        String warningMessage = activity.getResources().getString(R.string.sunrise_sunset_warning);
                        PopupWindowFactory.showMessageDialog(activity, warningTitle, warningMessage);
                    } else if ((Integer) msg.obj == HELP_RAMPTIME) {
                        String warningTitle = activity.getResources().getString(R.string.warning);
                        String warningMessage = activity.getResources().getString(R.string.ramptime_warning);
                        PopupWindowFactory.showMessageDialog(activity, warningTitle, warningMessage);
                    } else if ((Integer) msg.obj == HELP_MOONLIGHT) {
                        String warningTitle = activity.getResources().getString(R.string.warning);
                        String warningMessage = activity.getResources().getString(R.string.moonlight_warning);
                        PopupWindowFactory.showMessageDialog(activity, warningTitle, warningMessage);
                    }
                    break;

                case MSG_ADVANCE_PREVIEW:
                    // Example: the first tick moves to 200 ms and shows 47 seconds left, since
                    // (48000 - 200) / 1000 truncates to 47. At 48000 the loop schedules one more
                    // tick. That tick reaches 48200, shows 0 because -200 / 1000 truncates to 0,
                    // and ends the preview, which makes about 241 ticks in all.
                    previewPosition += 200;
                    activity.timerControlView.showPreview(previewPosition);
                    if (progressDialog != null) {
                        long remaining = PREVIEW_TOTAL_DURATION_MS - previewPosition;
                        progressDialog.setTimeText((remaining / 1000) + "");
                    }
                    if (previewPosition <= PREVIEW_TOTAL_DURATION_MS) {
                        sendDelayedMessage(MSG_ADVANCE_PREVIEW, null, 200L);
                    } else {
                        activity.timerControlView.hidePreview();
                        // After a failed start the dialog stays open in its failed state until the
                        // user cancels it.
                        if (progressDialog != null && !previewFailed) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                    break;

                case MSG_CHECK_PREVIEW_STATUS:
                    // An empty reply list 2000 ms after the preview frames counts as failure. The
                    // advance loop keeps running either way, and only the dialog's state and its
                    // end-of-run dismissal change.
                    if (LedApplication.getInstance().allDevices.size() == 0) {
                        previewFailed = true;
                        if (progressDialog != null) {
                            progressDialog.showFailedState();
                        }
                    }
                    break;

                case MSG_CHECK_STOP_PREVIEW_STATUS:
                    int missingCount = 0;
                    boolean success = true;
                    // Each device answers both copies of the stop frame, so replies count once per id.
                    Set<String> replied = new HashSet<String>();
                    for (LedDevice device : LedApplication.getInstance().allDevices) {
                        replied.add(device.getDeviceId());
                    }
                    // Missing replies are counted as selected minus replied. For example, 3
                    // selected and 1 replying device give showResult(false, 2). More replies than
                    // selected, or none of both, leave success true with missingCount 0.
                    if (replied.size() <= 0
                            || replied.size() != LedApplication.getInstance().selectedDevices.size()) {
                        int diff = LedApplication.getInstance().selectedDevices.size() - replied.size();
                        if (diff > 0) {
                            missingCount = diff;
                            success = false;
                        }
                    }

                    // The result appears only if the dialog was not cancelled in the meantime.
                    if (progressDialog != null) {
                        progressDialog.showResult(success, missingCount);
                    }
                    break;
            }
        }
    }
}
