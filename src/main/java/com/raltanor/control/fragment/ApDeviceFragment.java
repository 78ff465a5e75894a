/*
 * Shows one card for a single device found by a scan, with buttons to rename it, delete it or open
 * Wi-Fi setup, and a long press that opens its details. A call to scheduleRefresh posts message 1
 * to the handler. If the application's scan list holds exactly one device, message 1 takes it,
 * matches it with its database row (inserting a row when none exists) and posts message 2. Message
 * 2 makes that device the only selected one and draws the card. The handler is created in
 * onCreateView, so scheduleRefresh and the rename path need the view to exist first.
 */
package com.raltanor.control.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltanor.control.LedApplication;
import com.raltanor.control.R;
import com.raltanor.control.SetWifiActivity;
import com.raltanor.control.dialog.DeleteConfirmDialog;
import com.raltanor.control.dialog.DeviceInfoDialog;
import com.raltanor.control.dialog.DeviceModifyDialog;
import com.raltanor.control.model.LedDevice;
import com.raltanor.control.provider.DeviceInfoDao;
import com.raltanor.control.util.CommonUtils;

public class ApDeviceFragment extends Fragment implements View.OnClickListener{

    private Activity activity = null;
    private Context context = null;

    private View rootView;
    private TextView deviceIdView;  //device name
    private TextView timeView;  //mode, time
    private ImageView editView;
    private ImageView deleteView;
    private ImageView wifiView;

    /**
     * The device on the card, assigned only when message 1 finds exactly one scanned device. It
     * stays null until then, and the rename and delete dialogs return early while it is null.
     */
    private LedDevice device;

    /**
     * Created with no looper argument in onCreateView, so it runs messages on the thread that
     * inflates the view, which is the UI thread. Every view update therefore happens on that
     * thread.
     */
    private MessageHandler handler = null;


    /**
     * The confirmation label uses the alias with the device id in brackets when an alias exists,
     * otherwise the id alone. Confirming deletes the row by its database id, not by the device id,
     * and hides the whole card.
     */
    private void showDeleteDialog(Context context, LedDevice device) {
        if (device == null) {
            return;
        }
        String id = device.getDeviceId();
        String name = device.getAlias();
        final String delete_name;
        if (!TextUtils.isEmpty(name)) {
            delete_name = name + "(" + id + ")";
        } else {
            delete_name = id;
        }
        final DeleteConfirmDialog dialog = new DeleteConfirmDialog(context, 2, delete_name);
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeviceInfoDao.deleteById(context, device.getId());
                rootView.setVisibility(View.GONE);
                dialog.dismiss();
            }
        });
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    private void showDeviceDetail(Context context, LedDevice device) {
        // The device is given both to the constructor and to updateDevice before the dialog is
        // shown.
        final DeviceInfoDialog dialog = new DeviceInfoDialog(context, device);
        dialog.updateDevice(device);
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Precondition: the device field is non-null, because the method writes to the field and not
     * to its argument. Message 1 passes the field itself, so both are the same object there. The
     * database lookup is by device id. On a match it copies the row id, alias and group and
     * returns true. On no match, or on an empty id, it resets the alias to "" and the group to 0
     * and returns false.
     */
    private boolean refreshDeviceInfo(LedDevice device) {
        String id = device.getDeviceId();
        if (!TextUtils.isEmpty(id)) {
            this.device.setDeviceId(id);
            LedDevice findDevice = DeviceInfoDao.getDeviceByDeviceId(context, id);
            if (findDevice != null) {
                this.device.setId(findDevice.getId());
                this.device.setAlias(findDevice.getAlias());
                this.device.setGroupId(findDevice.getGroupId());
                return true;
            } else {
                this.device.setAlias("");
                this.device.setGroupId(0);
                return false;
            }
        }
        this.device.setAlias("");
        this.device.setGroupId(0);
        return false;
    }



    private void showEditNameDialog(Context context, LedDevice device) {
        if (device == null) {
            return;
        }
        final DeviceModifyDialog dialog = new DeviceModifyDialog(context, null, device.getGroupId(), device);
        final EditText nameEdit = dialog.getNameEdit();
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getText().toString() never yields null, so the emptiness check only maps an
                // empty entry to "".
                String name = nameEdit.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    name = "";
                }
                ApDeviceFragment.this.device.setAlias(name);
                // The update uses the parameter's row id, device id and group, together with the
                // new alias. onClick passes the field, so the alias set just above is the one
                // stored.
                DeviceInfoDao.updateDevice(context, device.getId(), device.getDeviceId(), name, device.getGroupId());
                // Message 2 redraws the card half a second later to show the new name.
                sendDelayedMessage(2, null, 500); // update the device view
                dialog.dismiss();
            }
        });
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Any pending message with the same code is removed before the new one is queued, so calls
     * close together collapse into one run. For example, two scheduleRefresh calls 5 ms apart give
     * a single scan 10 ms after the second call.
     */
    private void sendDelayedMessage(int msg, Object obj, long delayedMillis) {
        Message message = Message.obtain();
        message.what = msg;
        message.obj = obj;
        handler.removeMessages(msg);
        handler.sendMessageDelayed(message, delayedMillis);
    }



    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.editView:
                showEditNameDialog(activity, device);
                break;
            case R.id.wifiView:
                Intent intent = new Intent("com.raltanor.control.SetWifiActivity");
                // setClass makes the intent explicit, so SetWifiActivity is started whatever the
                // action string resolves to.
                intent.setClass(getActivity(), SetWifiActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.deleteView:
                showDeleteDialog(activity, device);
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        context = getActivity();
        handler = new MessageHandler();
        View view = inflater.inflate(R.layout.fragment_ap_device, container, false);
        rootView = view;
        // The card stays hidden until message 2 finds a device to draw.
        rootView.setVisibility(View.GONE);
        deviceIdView = (TextView) view.findViewById(R.id.deviceidView);
        timeView = (TextView) view.findViewById(R.id.timeView);
        editView = (ImageView) view.findViewById(R.id.editView);
        deleteView = (ImageView) view.findViewById(R.id.deleteView);
        wifiView = (ImageView) view.findViewById(R.id.wifiView);

        editView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
        wifiView.setOnClickListener(this);

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showDeviceDetail(getActivity(), device);
                return true;
            }
        });

        return view;
    }


    /**
     * Queues a scan check 10 ms later. Repeated calls replace the pending one.
     */
    public void scheduleRefresh() {
        sendDelayedMessage(1, null, 10); // scan for the AP device
    }


    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: // scan for the AP device
                    int size = LedApplication.getInstance().scannedDevices.size();
                    // With zero or several scanned devices nothing changes, so the card keeps its
                    // last state.
                    if (size == 1) {
                        device = LedApplication.getInstance().scannedDevices.get(0);
                        boolean isExist = refreshDeviceInfo(device);
                        if (!isExist) {
                            //add to database
                            DeviceInfoDao.insertDevice(context, device.getDeviceId(), "", 0);
                            refreshDeviceInfo(device);
                        }
                        Log.v("", "apdevicefragment deviceid= " + device.getDeviceId() +
                                " exist=" + isExist + " name=" + device.getAlias() + " groupid=" + device.getGroupId() + " id =" + device.getId());
                        sendDelayedMessage(2, null, 0);
                    }
                    break;
                case 2: // update the device view
                    // The selection is replaced with this device alone.
                    LedApplication.getInstance().selectedDevices.clear();
                    LedApplication.getInstance().selectedDevices.add(device);
                    rootView.setVisibility(View.VISIBLE);
                    deviceIdView.setText(CommonUtils.getDeviceName(device));
                    String modeString = CommonUtils.getModeCode(device.getMode());
                    // Clock hour and minute are shown through formatTime, so values outside 0-23 or
                    // 0-59 appear as "00:00".
                    timeView.setText(modeString + "  " + CommonUtils.formatTime(device.getClockHour(), device.getClockMinute()));
                    // Both text lines use the online color each time the card is drawn.
                    deviceIdView.setTextColor(activity.getResources().getColor(R.color.online_color));
                    timeView.setTextColor(activity.getResources().getColor(R.color.online_color));
                    break;
                default:
                    break;
            }
        }
    }



}
