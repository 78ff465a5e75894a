/*
 * Lets the user choose an update file, checks its header, asks another component over EventBus to
 * send it to the current device, and shows progress. Progress is read from a counter in
 * LedApplication, which this fragment polls once a second through its Handler; message 1 polls and
 * message 3 applies the file-check result. setDevice must be called before the send button is
 * pressed so the start event carries the device. On Android Q and later the file comes from the
 * document picker; earlier versions look for a fixed file on external storage. onStop cancels
 * pending messages, posts a stop event and clears the started flag.
 */
package com.raltanor.control.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import android.app.AlertDialog;

import com.raltanor.control.LedApplication;
import com.raltanor.control.R;
import com.raltanor.control.model.LedDevice;
import com.raltanor.control.bean.eventbus.OtaUpdateEvent;

import java.io.File;
import java.io.InputStream;

import org.greenrobot.eventbus.EventBus;

/**
 * Screen for sending an update package to the device. Progress comes from LedApplication's OTA
 * progress, which is polled here; the transfer itself is started and stopped through EventBus
 * events.
 */
public class OTAUpdateFragment extends Fragment implements OnClickListener {

    private Activity activity = null;
    private LedDevice device;

    private TextView messageView, progressText;
    private ProgressBar progressBar;
    private Button sendButton, selectButton;

    private UpdateHandler handler = null;
    /**
     * Runs on the thread that created it in onCreate, so each branch may touch the views directly.
     */
    private class UpdateHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // Polls until the whole percent reaches 100, then returns the button to its start
            // state.
            if(message.what == 1) {
                int progress = updateProgress();
                if(progress >= 100) {
                    sending = false;
                    sendButton.setText(R.string.start);
                    messageView.setText(R.string.send_ota_package_finished);
                }
                else {
                    // Reschedules the next poll one second later; sendDelayedMessage drops any
                    // queued poll first, so only one chain runs.
                    sendDelayedMessage(1, null, 1000);
                }
            }
            else if(message.what == 2) {
                refreshViews();
            }
            else if(message.what == 3) {
                // obj is the Boolean built in onActivityResult from the header check.
                boolean isok = (Boolean)message.obj;
                if(isok) {
                    messageView.setText(R.string.press_start_button_to_update);
                    // Resets the shared counter so the first poll of the coming transfer starts
                    // from zero.
                    LedApplication.getInstance().setOtaProgress(0);
                    progressText.setText(activity.getResources().getString(R.string.update_percentage, "0.0"));
                    progressBar.setProgress(0);

                    messageView.setVisibility(View.VISIBLE);
                    progressText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.VISIBLE);
                    selectButton.setVisibility(View.GONE);
                }
                else {
                    messageView.setText(R.string.select_file_fail);
                    messageView.setVisibility(View.VISIBLE);
                    selectButton.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    /**
     * Chooses whether the send button starts or stops a transfer.
     */
    private boolean sending = false;
    /**
     * The picked document; it stays null until a file is picked and is passed as-is in the start
     * event.
     */
    private Uri otaUri = null;

    public void setDevice(LedDevice device) {
        this.device = device;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the one openFilePicker uses.
        if(requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            otaUri = data.getData();
            boolean isok = false;
            if(otaUri != null && !TextUtils.isEmpty(otaUri.toString())) {
                try{
                    InputStream is = getActivity().getContentResolver().openInputStream(otaUri);
                    if(null != is) {
                        // Reads one chunk of up to 64 bytes, of which only the first four are
                        // compared.
                        byte buf[] = new byte[64];
                        int cnt = is.read(buf);
                        is.close();
                        isok = cnt > 0;
                        // Accepts the file only when its first four bytes match this fixed
                        // signature.
                        isok &= buf[0] == 0x01 && buf[1] == (byte)0xab && buf[2] == (byte)0x93 && (buf[3] == (byte)0x83);

                    }
                } catch(Exception e) {
                    // Any failure to open or read leaves isok false, which shows the
                    // select-file-failed message.
                    e.printStackTrace();
                }
            }

            Log.v("", "ota  uri = " + otaUri + " isok = " + isok);

           // Applied in the handler's message 3 branch, which shows either the send controls or
           // the select button again.
           sendDelayedMessage(3, isok, 0);
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.sendPkgButton:
                if(!sending) {
                    sending = true;
                    // Resets the counter before polling starts. Otherwise a progress left at 1000
                    // would end the first poll at once.
                    LedApplication.getInstance().setOtaProgress(0);
                    sendButton.setText(R.string.stop);
                    messageView.setText(R.string.send_ota_preparing);
                    // otaUri is null unless a file was picked in this fragment.
                    postStartEvent(otaUri);
                    // First poll comes after 200 ms, then one every second from the handler.
                    sendDelayedMessage(1, null, 200);
                }
                else {
                    sending = false;
                    // Cancels the pending poll so a stopped transfer no longer updates the views.
                    handler.removeMessages(1);
                    sendButton.setText(R.string.start);
                    messageView.setText(R.string.stop_send_ota_package);
                    LedApplication.getInstance().setOtaProgress(0);
                    progressText.setText(getString(R.string.update_percentage, "0.0"));
                    progressBar.setProgress(0);

                    postStopEvent();

                }
                break;
            case R.id.selectButton:
                // Either read or write storage permission is enough; without both, the dialog
                // sends the user to app settings instead of the picker.
                if(!hasStoragePermission()) {
                    showPermissionDialog();
                    return;
                }

                openFilePicker();
                break;
            default:
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured once; refreshViews returns early while it is null.
        activity = getActivity();
        // Created before any view exists, so sendDelayedMessage has a handler by the time buttons
        // can be pressed.
        handler = new UpdateHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters from the root element are not applied
        // against the container.
        View view = inflater.inflate(R.layout.fragment_ota_update, null);
        messageView = (TextView)view.findViewById(R.id.messageView);
        progressText = (TextView)view.findViewById(R.id.progressTextView);
        progressBar = (ProgressBar)view.findViewById(R.id.progressBarView);
        sendButton = (Button)view.findViewById(R.id.sendPkgButton);
        selectButton = (Button)view.findViewById(R.id.selectButton);

        sendButton.setOnClickListener(this);
        selectButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Keeps the screen on while the fragment is visible, since a transfer can run for a long
        // time; onStop turns it off.
        progressBar.setKeepScreenOn(true);
        // Sets the initial controls for this Android version and file state.
        refreshViews();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops every queued message, including the next poll, before the stop event goes out.
        handler.removeCallbacksAndMessages(null);
        postStopEvent();
        LedApplication.getInstance().setOtaStarted(false);
        sending = false;
        progressBar.setKeepScreenOn(false);
    }

    /**
     * The OTA progress is in tenths of a percent. For example, 457 shows "45.7" and sets the bar to
     * 45. The return value is the whole percent, so 1000 returns 100 and ends polling.
     */
    private int updateProgress() {
        int progress = LedApplication.getInstance().getOtaProgress();
        int percentage_int = progress / 10;
        String dotNumber = String.valueOf(progress % 10);
        String percentageText = String.valueOf(percentage_int) + "." + dotNumber;
        progressText.setText(getString(R.string.update_percentage, percentageText));
        progressBar.setProgress(percentage_int);

        // The message only changes strictly between 0 and 1000, so at 0 the preparing text stays.
        if(progress > 0 && progress < 1000) {
            messageView.setText(R.string.send_ota_package);
        }

        return percentage_int;
    }

    private void refreshViews() {
        if(activity == null)
            return ;

        // Views are null before onCreateView, so calls before then do nothing.
        if(messageView == null || progressText == null || progressBar == null || sendButton == null)
            return;

        File file = new File("/sdcard/update.bin");

        // Android Q and later always take the picker route, whether or not the fixed file exists.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            sendButton.setText(R.string.start);
            messageView.setText(R.string.please_select_file);
            LedApplication.getInstance().setOtaProgress(0);
            progressText.setText(activity.getResources().getString(R.string.update_percentage, "0.0"));
            progressBar.setProgress(0);

            messageView.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            selectButton.setVisibility(View.VISIBLE);


        } else if(file.exists()) {
            messageView.setVisibility(View.VISIBLE);
            sendButton.setText(R.string.start);
            messageView.setText(R.string.press_start_button_to_update);
            LedApplication.getInstance().setOtaProgress(0);
            progressText.setText(activity.getResources().getString(R.string.update_percentage, "0.0"));
            progressBar.setProgress(0);
        }
        else {
            // With no file, every control but the message is hidden, so nothing can be started.
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(R.string.ota_file_not_exist);
            progressText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            selectButton.setVisibility(View.GONE);
        }
    }

    // 检查是否有存储权限
    private boolean hasStoragePermission() {
        // Granted if either storage permission is held.
        return (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED)
                || (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.READ_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED);
    }

    private void postStartEvent(Uri uri) {

        // Carries the function, the device set through setDevice and the picked URI.
        OtaUpdateEvent event = new OtaUpdateEvent();
        event.setFunction(OtaUpdateEvent.FUNC_UPDATE_START);
        event.setCurLedDevice(device);
        event.setUri(uri);

        EventBus.getDefault().post(event);

    }

    private void postStopEvent() {

        // Carries only the function code, with no device or URI.
        OtaUpdateEvent event = new OtaUpdateEvent();
        event.setFunction(OtaUpdateEvent.FUNC_UPDATE_END);
        EventBus.getDefault().post(event);
    }

    // 显示权限设置引导对话框
    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.select_write_read_storage_permission);
        builder.setPositiveButton(R.string.ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
        // The OK handler is replaced after show(), so tapping it opens this app's details page in
        // system settings and then dismisses the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                startActivity(intent);
                dialog.dismiss();
            }
        });
    }


    // 打开文件选择器
    private void openFilePicker() {
        // Lets the user open any document type; the result comes back to onActivityResult with
        // request code 1.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, 1);
    }

    /**
     * Drops any queued message with the same id before queueing, so at most one of each id is
     * pending; does nothing before onCreate has created the handler.
     */
    private void sendDelayedMessage(int msgId, Object value, long delay) {
        if(handler != null) {
            Message msg = Message.obtain();
            msg.what = msgId;
            msg.obj = value;

            handler.removeMessages(msgId);
            handler.sendMessageDelayed(msg, delay);
        }
    }
}
