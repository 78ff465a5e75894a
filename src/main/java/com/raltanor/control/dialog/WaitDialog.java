/*
 * Shows a waiting dialog while settings are applied to devices, then reports which target devices
 * succeeded or failed. The constructor inflates the layout once and keeps its views. Each later
 * updateResult call counts as one attempt: it checks every target against the application's device
 * list, fills the success and fail lines, and decides whether the wait is over. Waiting ends when
 * all targets are found or when attempts pass maxRetries; the spinner is then hidden and the
 * result callback, if set, gets the outcome. The caller attaches the button listeners, and the
 * right button starts hidden.
 */
package com.raltanor.control.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raltanor.control.LedApplication;
import com.raltanor.control.R;
import com.raltanor.control.model.LedDevice;

import java.util.List;

/**
 * 等待模块端返回设置结果的对话框
 */
public class WaitDialog extends Dialog {
    private View resultPanelView; // 结果显示面板

    private TextView successView; // 显示配置成功的设备
    private TextView failView; // 显示配置失败的设备
    private ProgressBar progressBar;
    private TextView messageView;
    private TextView messageHintView; // 等待提示文本
    private Button leftButton; // 左按钮
    private Button rightButton; // 右按钮

    private int maxRetries = 5;
    /**
     * Reset in the constructor, so each dialog instance counts only its own attempts.
     */
    private int attemptCount = 0; // 设置模块的尝试次数，超过该值后提示设置失败
    private ResultCallback listener = null;
    /**
     * Kept from createView so that updateResult can format the failure message from string
     * resources.
     */
    private Context context = null;
    private TextView titleView;

    public WaitDialog(Context context, String title, String message, int maxRetries) {
        super(context, R.style.noTitleDialog);
        attemptCount = 0;
        this.maxRetries = maxRetries;
        // A transparent window background means only the inflated layout's own shape shows.
        getWindow().setBackgroundDrawableResource(R.color.dialog_transparent);
        super.setContentView(createView(context, title, message));
    }

    private View createView(Context context, String title, String message) {
        this.context = context;

        View layout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_wait_resp, null);

        titleView = (TextView) layout.findViewById(R.id.titleView);
        titleView.setText(title);
        messageView = (TextView) layout.findViewById(R.id.messageView);

        resultPanelView = layout.findViewById(R.id.resultPanelView);
        successView = (TextView) layout.findViewById(R.id.successView);
        failView = (TextView) layout.findViewById(R.id.failView);

        leftButton = (Button) layout.findViewById(R.id.leftButton);
        rightButton = (Button) layout.findViewById(R.id.rightButton);
        // Only the left button shows unless a caller makes this one visible.
        rightButton.setVisibility(View.GONE);

        progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);
        messageHintView = (TextView) layout.findViewById(R.id.messageHintView);

        return layout;
    }

    private boolean containsDevice(List<LedDevice> list, String deviceId) {
        // A null or empty id never matches, even if the list holds devices with empty ids.
        if (TextUtils.isEmpty(deviceId))
            return false;

        for (int i = 0; i < list.size(); i++) {
            String id = list.get(i).getDeviceId();
            if (id != null && deviceId != null && id.equals(deviceId))
                return true;
        }

        return false;
    }

    /**
     * 设置左按钮的点击回调
     */
    public void setLeftClickListener(View.OnClickListener l) {
        leftButton.setOnClickListener(l);
    }

    /**
     * 设置右按钮的点击回调
     */
    public void setRightClickListener(View.OnClickListener l) {
        rightButton.setOnClickListener(l);
    }


    /**
     * 设置配置结果的接口
     *
     * @param targets the devices the command went to
     * @return 设置成功或失败返回true, 否则返回false
     */
    public boolean updateResult(List<LedDevice> targets) {
        // Every call counts as one attempt, whether or not it ends the wait.
        attemptCount++;
        int successCount = 0;
        int failCount = 0;

        messageView.setVisibility(View.GONE);

        String successString = "";
        String failString = "";
        LedDevice device;
        for (int i = 0; i < targets.size(); i++) {
            device = targets.get(i);
            // Each target is labelled by its id, plus the alias in brackets when one is set, e.g.
            // id X1 with alias Hall gives X1(Hall).
            String desc = device.getDeviceId();
            String alias = device.getAlias();
            if (!TextUtils.isEmpty(alias)) {
                desc += "(" + alias + ")";
            }

            // A target counts as configured only if its id is in the application's current device
            // list; e.g. targets A and B with only A listed give success text A and fail text B.
            if (containsDevice(LedApplication.getInstance().allDevices, device.getDeviceId())) {
                if (successString.equals("")) {
                    successString += desc;
                } else {
                    successString += ", " + desc;
                }
                successCount++;
            } else {
                if (failString.equals("")) {
                    failString += desc;
                } else {
                    failString += ", " + desc;
                }
                failCount++;
            }
        }
        successView.setText(successString);
        failView.setText(failString);

        // Success needs every target found and at least one target, so an empty list never
        // succeeds and falls through to the retry check.
        if (successCount > 0 && successCount == targets.size()) {
            progressBar.setVisibility(View.GONE);
            messageHintView.setText(R.string.set_success);
            if (listener != null)
                listener.onResult(true);
            return true;
        }

        // With maxRetries 5, the first five unsuccessful calls return false and the sixth reports
        // failure with the count of targets not found.
        if (attemptCount > maxRetries) {
            progressBar.setVisibility(View.GONE);
            messageHintView.setTextColor(Color.RED);
            messageHintView.setText(context.getResources().getString(R.string.set_failed_with_count, failCount));
            if (listener != null)
                listener.onResult(false);
            // Returning true here means the wait is over, not that the setting worked; the
            // callback carries the outcome.
            return true;
        }

        // Still waiting: the texts are updated, but the spinner stays and no callback fires.
        return false;
    }

    public interface ResultCallback {
        void onResult(boolean success);
    }
}
