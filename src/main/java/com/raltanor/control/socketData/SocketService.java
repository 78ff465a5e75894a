/*
 * Runs the app's background UDP link to LED devices and turns incoming datagrams into shared
 * device state and EventBus events. onCreate opens a UdpMulticastClient and starts a PollThread
 * that keeps calling its receive method. Each datagram then reaches onDataReceived, which hands
 * OTA replies to an OtaResponseHandler and passes everything else to a PacketParser that calls
 * back onPacket with a frame type and payload. onPacket stores LedDevice entries in
 * LedApplication's scannedDevices or allDevices and posts response events. Outgoing commands and
 * OTA start or end requests arrive as EventBus events and go out on the same socket, and onDestroy
 * tears these down.
 */
package com.raltanor.control.socketData;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.raltanor.control.LedApplication;
import com.raltanor.control.R;
import com.raltanor.control.model.ColorPoint;
import com.raltanor.control.model.LedDevice;
import com.raltanor.control.bean.eventbus.DeviceRespDataEvent;
import com.raltanor.control.bean.eventbus.ModeSwitchRespEvent;
import com.raltanor.control.bean.eventbus.OtaUpdateEvent;
import com.raltanor.control.bean.eventbus.UDPSocketDataEvent;
import com.raltanor.control.bean.eventbus.WifiDataEvent;
import com.raltanor.control.ota.OtaResponseHandler;
import com.raltanor.control.ota.OtaSendThread;
import com.raltanor.control.parser.FrameData;
import com.raltanor.control.parser.PacketParser;
import com.raltanor.control.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SocketService extends Service implements UdpDataListener, PacketParser.OnPacketListener {
    public static  final String TAG = SocketService.class.getSimpleName();
    private Context context = null;
    /**
     * Shared by the poll thread for receiving, the async event handlers for sending and the OTA
     * sender; opened in onCreate and closed in onDestroy.
     */
    private UdpMulticastClient udpClient = null;
    private PollThread pollThread = null;
    /**
     * Holds at most one firmware sender; a new OTA start cancels the previous one before replacing
     * it.
     */
    private OtaSendThread otaUpdater = null;
    /**
     * Created lazily on the first OTA reply and reused for every later one.
     */
    private OtaResponseHandler firmwareHandler = null;

    /**
     * Gets every datagram that is not an OTA reply; onCreate sets this service as its listener, so
     * onPacket is its callback.
     */
    private PacketParser dataDispatcher = new PacketParser();
    /**
     * Creates the high-importance channel that the foreground notification needs on Android O and
     * later, only if no channel with this id exists yet; onCreate passes the same id string to the
     * builder, so both must change together.
     */
    private void ensureNotificationChannel() {
        String channelId = "com.gkxt.live.socket.NetworkService";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
            if (notificationChannel == null) {
                NotificationChannel newChannel = new NotificationChannel(channelId, "com.gkxt.live",
                        NotificationManager.IMPORTANCE_HIGH);
                newChannel.enableLights(false);
                newChannel.setLightColor(Color.RED);
                newChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(newChannel);
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after it is killed, which runs
        // onCreate again and reopens the socket.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; other components reach the service only through EventBus.
        return null;
    }
    /**
     * Builds a LedDevice from a 0x81 status payload, filling more fields the longer dataLen is,
     * and adds it to scannedDevices unless an entry with the same device id is already there.
     * Bytes past dataLen are never read, so a short payload yields a partly filled model.
     */
    private void parseDeviceData(String deviceIp, byte[] data, int dataLen) {
        Log.v(TAG, "dataLen = " + dataLen);
        if (data == null) {
            return;
        }
        LedDevice model = new LedDevice();
        String receivedId = "";
        // Payloads longer than 10 bytes carry the device id, read by CommonUtils.toCharString with
        // 10 as the length, and the sender address is stored with it; shorter payloads leave
        // receivedId empty.
        if (dataLen > 10) {
            model.setAddress(deviceIp);
            receivedId =  CommonUtils.toCharString(data, 10);
            model.setDeviceId(receivedId);
        }
        if (dataLen >= 29 ) {
            // Keeps the low 5 bits, so the hardware version is always 0 to 31.
            model.setHardwareVersion(data[10] & 31);
            model.setSoftwareVersion(data[11]);
            model.setTemperature(data[12]);
            model.setRssi(data[13]);
            // The activation time is set only when every field is in range: the year byte 21 to 99
            // (offset by 2000), month, day, hour, minute and second. Otherwise the activation
            // time is empty.
            if(data[14] >= 21 && data[14] <= 99
                    && data[15] >= 1 && data[15] <= 12
                    && data[16] >= 1 && data[16] <= 31
                    && data[17] >= 0 && data[17] <= 23
                    && data[18] >= 0 && data[18] <= 59
                    && data[19] >= 0 && data[19] <= 59) {
                String activationTime = CommonUtils.formatDateTime(data[14] + 2000, data[15], data[16], data[17], data[18], data[19]);
                model.setActivationTime(activationTime);
            } else {
                model.setActivationTime("");
            }
            // Byte 20 is not read; byte 21 is the mode and bytes 22 to 28 are the device clock,
            // whose year is again offset by 2000.
            model.setMode(data[21]);
            model.setClock(data[22] + 2000, data[23], data[24], data[25], data[26], data[27], data[28]);
        }
        // Bytes 29 to 31 are the three manual channel levels.
        if (dataLen >= 32) {
            model.setRgb(data[29], data[30], data[31]);
        }
        // 72 bytes are needed because five 7-byte points start at offset 37, and the last one ends
        // at byte 71 (43 + 4*7). Byte 36 is not read.
        if (dataLen >= 72) {
            model.setFadeLevel(data[32]);
            model.setRgbThird(data[33], data[34], data[35]);
            List<ColorPoint> dots = new ArrayList<>();
            for(int i = 0; i < 5; ++i) {
                // Each point starts with a big-endian 4-byte time, and the masks drop each byte's
                // sign extension. For example, bytes 00 00 0E 10 give 3600.
                int time = data[37 + i*7]<<24 & 0xff000000 | data[38 + i*7]<<16 & 0xff0000
                        | data[39 + i*7]<<8 & 0x00ff00 | data[40 + i*7] & 0xff;
                // A set top bit makes the int negative, which is clamped to 0, while values above
                // 86400, one day in seconds, are clamped to 86400.
                if(time < 0){
                    time = 0;
                }
                if(time > 24*3600){
                    time = 24*3600;
                }
                int rgb[] = new int[3];
                // The channel bytes are signed, so raw values 128 to 255 read as negative and
                // become 0, and anything above 100 becomes 100, keeping each level in 0 to 100.
                rgb[0] = data[41 + i*7];
                rgb[1] = data[42 + i*7];
                rgb[2] = data[43 + i*7];
                for(int j = 0; j < 3; ++j) {
                    if(rgb[j] < 0) {
                        rgb[j] = 0;
                    }
                    if(rgb[j] > 100) {
                        rgb[j] = 100;
                    }
                }
                ColorPoint dot = new ColorPoint();
                dot.update(i, time, rgb);
                dots.add(dot);
                Log.v(TAG, "dot i = " + dot.getIndex() + ", time = " + dot.getTime()
                        + " ch1 = " + dot.getRgb()[0] + ", ch2 = " + dot.getRgb()[1] + ", ch3 = " + dot.getRgb()[2]);
            }
            model.setPoints(dots);

            int rgb[] = model.getRgb();
            Log.v(TAG, "hardware = " + model.getHardwareVersion() + " software = " + model.getSoftwareVersion() + " temperature = " + model.getTemperature());
            Log.v(TAG, "rssi = " + model.getRssi() + " activation = " + model.getActivationTime());
            Log.v(TAG, "time = " + model.getClockYear() + "-" + model.getClockMonth() + "-" + model.getClockDay());
            Log.v(TAG, "time = " + model.getClockHour() + ":" + model.getClockMinute() + ":" + model.getClockSecond()
                    + " week = " + model.getClockWeekday());

            Log.v(TAG, "deviceid = " + receivedId + ", ip = " + model.getAddress() + ", devicestatus = " + model.getMode()
                    + ", manualduty = " + rgb[0] + " " + rgb[1] + " " + rgb[2]);

            int rgbThird[] = model.getRgbThird();

            Log.v(TAG, "moonlight = " + model.getFadeLevel() + ", timer_curduty = " +
                    rgbThird[0] + " " + rgbThird[1] + " " + rgbThird[2]);
        }

        // Linear search by device id: the first model stored for a device is kept, and later
        // status packets from it do not replace it.
        boolean devices_contains = false;
        int length= LedApplication.getInstance().scannedDevices.size();
        int i = 0;
        while(i < length) {
            String deviceId = LedApplication.getInstance().scannedDevices.get(i).getDeviceId();
            if(deviceId !=null && deviceId.equals(receivedId)) {
                devices_contains = true;
                break;
            }
            ++i;
        }
        if(!devices_contains) {
            LedApplication.getInstance().scannedDevices.add(model);
        }
    }

    @Override
    public void onDataReceived(String senderIp, int senderPort, byte[] data, int length) {
        // Any exception is printed and swallowed here, so a malformed datagram cannot end the poll
        // thread that delivered it.
        try {
            Log.v(TAG, "SocketService ip = " + senderIp + " port = " + senderPort + " data: " + CommonUtils.toHexString(data, length));
            // A datagram whose first four bytes are 0, 0, 0, 2 counts as an OTA reply and never
            // reaches the packet parser.
            if(data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 2) {
                if (firmwareHandler == null) {
                    firmwareHandler = new OtaResponseHandler();
                }
                firmwareHandler.onReceive(data,length);
            } else {
                if(dataDispatcher != null) {
                    dataDispatcher.parse(senderIp, senderPort, data, length);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onPacket(String senderIp, int senderPort, FrameData frameData, byte[] data, int length) {
        // The type byte is signed, so frame type 0x81 compares as -127, and likewise for the other
        // branches noted in hex.
        byte function = frameData.getType();
        Log.v(TAG, "receive ip=" + senderIp + " port=" + senderPort + " function = " + function + " data : " + CommonUtils.toHexString(frameData.getPayload(), frameData.getLength()));
        if(function == -127) {  // 0x81
            parseDeviceData(senderIp,frameData.getPayload(),frameData.getLength());
        } else if(function == -126) { // 0x82
            // WiFi setup replies are not parsed here; the raw payload is forwarded to subscribers.
            WifiDataEvent wifiEvent = new WifiDataEvent();
            wifiEvent.setFunction(WifiDataEvent.FUNC_SET_WIFI_RESPONSE);
            wifiEvent.setData(frameData.getPayload(), frameData.getLength());
            EventBus.getDefault().post(wifiEvent);
        } else if(function == -123 || function == -122 || function == -125
                || function == -120 || function == -119 || function == -117 || function == -116) { // 0x85 0x86 0x83 0x88 0x89 0x8B 0x8C
            byte[] payload = frameData.getPayload();
            int len = frameData.getLength();

            // Only a success result byte with an exact length of 11 (the result plus a 10-byte
            // device id from offset 1) is recorded; failures and other lengths add no entry and
            // post no event.
            if(payload[0] == 1 && len == 11) {
                String deviceId = CommonUtils.toCharStringAt(payload, 10, 1);
                Log.v(TAG, "function = " + function + ", set response, result = " + payload[0] + " deviceid = " + deviceId);
                if(deviceId != null) {
                    LedDevice deviceModel = new LedDevice();
                    deviceModel.setDeviceId(deviceId);
                    deviceModel.setSuccess(payload[0] == 1 );
                    // allDevices gains one entry per successful reply with no duplicate check, and
                    // subscribers learn of it through DeviceRespDataEvent.
                    LedApplication.getInstance().allDevices.add(deviceModel);
                    EventBus.getDefault().post(new DeviceRespDataEvent());
                }
            }
        } else if(function == -121) { // 0x87 手动定时结果
            byte[] payload = frameData.getPayload();
            int len = frameData.getLength();

            // Length 14 is the result byte, the 10-byte device id, and three channel levels at
            // offsets 11 to 13.
            if(payload[0] == 1 && len == 14) {
                String deviceId = CommonUtils.toCharStringAt(payload, 10, 1);
                Log.v(TAG, "manual timer mode switch response, result = " + payload[0] + " deviceid = " + deviceId +
                        ", ch1 = " + payload[11] + " ch2 = " + payload[12] + " ch3 = " + payload[13]);
                int[] rgb = new int[3];
                rgb[0] = payload[11];
                rgb[1] = payload[12];
                rgb[2] = payload[13];
                // The reported levels are written as both the tertiary and the primary levels,
                // each with a count of 3.
                LedApplication.getInstance().setTertiaryLevels(rgb, 3);
                LedApplication.getInstance().setPrimaryLevels(rgb, 3);
                if(deviceId != null) {
                    LedDevice deviceModel = new LedDevice();
                    deviceModel.setDeviceId(deviceId);
                    deviceModel.setSuccess(payload[0] == 1);
                    LedApplication.getInstance().allDevices.add(deviceModel);
                    EventBus.getDefault().post(new ModeSwitchRespEvent());
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;

        // On Android O and later the service runs in the foreground with an ongoing notification,
        // and its channel must exist before startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ensureNotificationChannel();
            // The notification id is the current time cut to an int, so it differs between service
            // starts.
            int notificationId = (int) System.currentTimeMillis();
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "com.gkxt.live.socket.NetworkService");
            mBuilder.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentText(getString(R.string.notification_content))
                    .setOngoing(true);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                mBuilder.setContentTitle(this.getResources().getString(R.string.app_name));
            }
            startForeground(notificationId, mBuilder.build());
        }

        // Guarded because EventBus throws when the same subscriber registers twice.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        dataDispatcher.setListener(this);

        // The socket must be open before the poll thread starts; if opening fails, receive finds
        // no socket, logs an error and returns.
        udpClient = new UdpMulticastClient();
        udpClient.open(29580);
        udpClient.setListener(this);

        pollThread = new PollThread();
        pollThread.start();
        LedApplication.getInstance().requestDeviceData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering first stops new send and OTA events from arriving while the socket is torn
        // down.
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // The poll thread is stopped and joined before the socket is closed.
        if(pollThread != null) {
            pollThread.shutdown();
        }

        if(otaUpdater != null) {
            otaUpdater.cancel();
        }

        if(udpClient != null) {
            udpClient.clearListener();
            udpClient.close();
        }
    }

    /**
     * Sticky and ASYNC: the last command posted before registration is delivered on register, and
     * each send runs on an EventBus background thread. Only FUNC_CMD_SOCKET events are sent, to
     * the broadcast address (null destination) on port 29581.
     */
    @Subscribe(priority = 0, sticky = true, threadMode = ThreadMode.ASYNC)
    public void handleEventBus(UDPSocketDataEvent event) {
        if(event != null && event.getFunction() == UDPSocketDataEvent.FUNC_CMD_SOCKET) {
            udpClient.send(context, null, 29581, event.getData(),event.getDataLen());
        }
    }

    /**
     * Starts a firmware send only when the event's device has both an address and a device id,
     * cancelling any running sender first; an end event cancels the current sender.
     */
    @Subscribe(priority = 0, sticky = true, threadMode = ThreadMode.ASYNC)
    public void handleEventBus(OtaUpdateEvent event) {
        if(event != null) {
            int function = event.getFunction();
            if(function == OtaUpdateEvent.FUNC_UPDATE_START) {
                LedDevice ledDevice = event.getCurLedDevice();
                if(ledDevice != null && !TextUtils.isEmpty(ledDevice.getAddress()) && !TextUtils.isEmpty(ledDevice.getDeviceId())) {
                    if(otaUpdater != null) {
                        otaUpdater.cancel();
                    }
                    otaUpdater = new OtaSendThread();
                    otaUpdater.init(context, udpClient, ledDevice.getAddress(), ledDevice.getDeviceId(), event.getUri());
                    otaUpdater.start();
                }
            } else if(function == OtaUpdateEvent.FUNC_UPDATE_END) {
                if(otaUpdater != null) {
                    otaUpdater.cancel();
                }
            }
        }
    }
    /**
     * Runs the socket's blocking receive in a loop, so every datagram callback in this service
     * runs on this thread.
     */
    private class PollThread extends Thread {
        private boolean stopRequested = false;
        private long lastPollTime = 0;

        /**
         * Sets the stop flag, waits one second, then interrupts and joins. A receive already in
         * progress is not woken by interrupt, so join can wait up to the socket's 3-second
         * timeout.
         */
        public void shutdown() {
            stopRequested = true;
            try {
                sleep(1000);
                interrupt();
                join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void run() {
            // Each pass blocks in receive until a datagram arrives or the timeout expires, then
            // sleeps 50 ms.
            while (!stopRequested) {
                if (udpClient != null) {
                    udpClient.receive();
                }
                try {
                    sleep(50);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
