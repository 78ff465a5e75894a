/*
 * Shows which of three conditions are still unmet by reading bits 0x01, 0x02 and 0x04 of
 * CommonUtils.getNetworkStatusFlags into the Wi-Fi, GPS and location-permission check boxes. A
 * handler reads the flags 50 ms after creation and then every second. The screen finishes itself
 * once the flags are 0. The OK button opens the system settings page for the lowest unmet bit, or
 * finishes the screen if no bit is set.
 */
package com.raltanor.control;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.raltanor.control.util.CommonUtils;

public class PermissionActivity extends Activity {
    private ImageView wifiCheckView = null;
    private ImageView gpsCheckView = null;
    private ImageView locationCheckView = null;
    /**
     * Drives the polling loop; onDestroy drops its queued messages so that no poll runs on a
     * finished activity.
     */
    private PermissionHandler handler = null;

    @SuppressLint({"HandlerLeak", "RestrictedApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_permission);

        handler = new PermissionHandler();
        wifiCheckView = (ImageView) findViewById(R.id.wifiSelectView);
        gpsCheckView = (ImageView) findViewById(R.id.gpsSelectView);
        locationCheckView = (ImageView) findViewById(R.id.locationPermissminSelectView);

        View okButton = findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPermissionSettings();
            }
        });

        // The first check runs after 50 ms, and the handler schedules every later check itself.
        sendDelayedMessage(1, null, 50);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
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
     * Opens one page per click, checking bits in the order 0x01, 0x02, 0x04. For example, flags
     * 0x06 open the location settings, and the app details page is reached only after the location
     * bit has cleared.
     */
    private void openPermissionSettings() {
        int denyFlags = CommonUtils.getNetworkStatusFlags(this.getApplicationContext());
        if ( (denyFlags & 0x01) == 0x01) {
            Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
            startActivity(intent);
        }
        else if ( (denyFlags & 0x02) == 0x02) {
            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }
        else if ((denyFlags & 0x04) == 0x04) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package URI points the details screen at this app.
            intent.setData(Uri.fromParts("package", this.getPackageName(), null));
            startActivity(intent);
        }
        else {
            finish();
        }
    }

    private class PermissionHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 1) {
                int denyFlags = CommonUtils.getNetworkStatusFlags(PermissionActivity.this.getApplicationContext());
                if ((denyFlags & 0x01) == 0x01) {
                    // A set bit means the condition is unmet and shows the plain box; a clear bit
                    // shows the selected box.
                    wifiCheckView.setImageResource(R.drawable.check_box_normal);
                }
                else {
                    wifiCheckView.setImageResource(R.drawable.check_box_select);
                }

                if ( (denyFlags & 0x02) == 0x02) {
                    gpsCheckView.setImageResource(R.drawable.check_box_normal);
                }
                else {
                    gpsCheckView.setImageResource(R.drawable.check_box_select);
                }

                if ( (denyFlags & 0x04) == 0x04) {
                    locationCheckView.setImageResource(R.drawable.check_box_normal);
                }
                else {
                    locationCheckView.setImageResource(R.drawable.check_box_select);
                }

                // Flags of 0 close the screen and end the loop; any other value queues the next
                // check one second later.
                if (denyFlags == 0) {
                    finish();
                }
                else {
                    sendDelayedMessage(1, null, 1000);
                }
            }
        }
    }

    /**
     * Removing pending messages with the same what first keeps at most one poll queued, even if
     * this is called again before the last one fires.
     */
    private void sendDelayedMessage(int what, Object obj, long delayMillis) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;

        handler.removeMessages(what);
        handler.sendMessageDelayed(msg, delayMillis);
    }
}
