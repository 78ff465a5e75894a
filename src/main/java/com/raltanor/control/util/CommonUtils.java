/*
 * Static helpers for the device screens. They turn byte buffers into hex or character text, build
 * network-status bit flags, and read the Wi-Fi SSID, IP and broadcast address. They also find a
 * scanned device by its device id and format names, mode letters and clock times for display. Most
 * methods query Android system services through the given Context, and findSameDevice reads the
 * scan list held by LedApplication. The methods keep no state between calls.
 */
package com.raltanor.control.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.raltanor.control.LedApplication;
import com.raltanor.control.model.LedDevice;
import com.raltanor.control.parser.FrameBuilder;

import java.text.SimpleDateFormat;

public class CommonUtils {

    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    /**
     * Each of the first length bytes becomes two lowercase hex digits followed by a space. For
     * example, byte -1 gives "ff " because masking with 0xFF turns it into 255.
     */
    public static String toHexString(byte[] array, int length) {
        final StringBuilder builder = new StringBuilder(array.length * 2);
        for (int index = 0; index < length; index++) {
            builder.append(String.format("%02x ", new Integer(array[index] & 0xFF)));
        }
        return builder.toString();
    }

    /**
     * Each byte is masked to 0–255 and appended as the char with that code, so one byte gives one
     * char.
     */
    public static String toCharString(byte[] array, int length) {
        final StringBuilder builder = new StringBuilder(length);
        for (int index = 0; index < length; index++) {
            builder.append(String.format("%c", new Integer(array[index] & 0xFF)));
        }
        return builder.toString();
    }

    /**
     * Reads length bytes starting at index start, that is, indices start to start+length-1.
     */
    public static String toCharStringAt(byte[] array, int length, int start) {
        final StringBuilder builder = new StringBuilder(length);
        for (int index = start; index < length + start; index++) {
            builder.append(String.format("%c", new Integer(array[index] & 0xFF)));
        }
        return builder.toString();
    }

    /**
     * The bits are 1 when Wi-Fi is off, 2 when GPS is off and 4 when fine-location permission is
     * missing on API 23 or later. For example, Wi-Fi on, GPS off and permission denied gives 2|4 =
     * 6, and 0 means all is ready.
     */
    public static int getNetworkStatusFlags(Context context) {
        int flags = 0;
        if (!isWifiEnabled(context)) {
            flags |= 1; //wifi open status
        }
        if (!isGpsEnabled(context)) {
            flags |= 2; //gps status
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            flags |= 4; //gps permission status
        }
        return flags;
    }


    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel. For example, 3 dp at density 1.5
        // gives 4.5 + 0.5 = 5.
        return (int) (dp * density + 0.5f);
    }


    /**
     * Returns the first non-null scanned entry whose device id equals the given one. If the given
     * id is null, no entry can match and the result is null.
     */
    public static LedDevice findSameDevice(LedDevice device) {
        if (device == null) {
            return null;
        }
        String id = device.getDeviceId();
        int size = LedApplication.getInstance().scannedDevices.size();
        for (int i = 0; i < size; i++) {
            LedDevice temp = LedApplication.getInstance().scannedDevices.get(i);
            if (temp == null) {
                continue;
            }
            String deviceId = temp.getDeviceId();
            if ((deviceId != null) && (deviceId.equals(id))) {
                return temp;
            }
        }
        return null;
    }


    public static String formatDateTime(int year, int month, int day, int hour, int minute, int second) {
        String month_s = "" + month;
        String day_s = "" + day;
        String hour_s = "" + hour;
        String minute_s = "" + minute;
        String second_s = "" + second;
        // A value below 10 gets a leading zero, so month 3 becomes "03".
        if (month < 10) {
            month_s = "0" + month;
        }
        if (day < 10) {
            day_s = "0" + day;
        }
        if (hour < 10) {
            hour_s = "0" + hour;
        }
        if (minute < 10) {
            minute_s = "0" + minute;
        }
        if (second < 10) {
            second_s = "0" + second;
        }
        return year + "-" + month_s + "-" + day_s + " " + hour_s + ":" + minute_s;
    }


    public static String getWifiSsid(Context context) {
        String ssid = "";
        try {
            // Only API 27 reads the SSID from the active network's extra info. All other levels
            // ask WifiManager for the connection info.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {// API 27: read the SSID from the active network info
                ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cManager == null) {
                    ssid = "";
                } else {
                    NetworkInfo info = cManager.getActiveNetworkInfo();
                    if (info != null && info.isConnected()) {
                        ssid = info.getExtraInfo();
                    } else {
                        ssid = "";
                    }
                }
            } else {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifiManager.getConnectionInfo();
                if (info != null) {
                    ssid = info.getSSID();
                } else {
                    ssid = "";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } catch (Throwable e) {
            return "";
        }

        // A quoted SSID has all its quote characters removed.
        if (!TextUtils.isEmpty(ssid) && ssid.startsWith("\"")) {
            ssid = ssid.replace("\"", "");
        }
        return ssid;
    }


    /**
     * An empty device id gives "" even when an alias exists. Otherwise the alias is preferred and
     * the id is the fallback.
     */
    public static String getDeviceName(LedDevice device) {
        String deviceId = device.getDeviceId();
        String name = device.getAlias();
        if (TextUtils.isEmpty(deviceId)) {
            return "";
        }
        if (TextUtils.isEmpty(name)) {
            return deviceId;
        } else {
            return name;
        }
    }


    /**
     * Hours are not wrapped at 24: 90000 seconds gives 25.
     */
    public static int getHours(int seconds) {
        return seconds / 60 / 60;
    }

    /**
     * Gives the minute within the hour. For example, 3725 s becomes 62 whole minutes, and 62 % 60
     * = 2.
     */
    public static int getMinutes(int seconds) {
        return (seconds / 60) % 60;
    }


    /**
     * Power on alone gives "T" (timer) and power on in manual mode gives "M". With the power off the
     * result is "C", whatever the mode bit.
     */
    public static String getModeCode(int mode) {
        boolean powerOn = FrameBuilder.isPowerOn(mode);
        boolean manualMode = FrameBuilder.isManualMode(mode);
        if (powerOn) {
            if (manualMode) {
                return "M";
            } else {
                return "T";
            }
        } else {
            return "C";
        }
    }


    public static String formatTime(int hours, int minutes) {
        // Values in range are zero-padded, so 7 and 5 give "07:05".
        if (hours < 24 && hours >= 0 && minutes < 60 && minutes >= 0) {
            String hourString = "" + hours;
            if (hours < 10) {
                hourString = "0" + hours;
            }
            String minuteString = "" + minutes;
            if (minutes < 10) {
                minuteString = "0" + minutes;
            }
            return hourString + ":" + minuteString;
        } else {
            return "00:00";
        }
    }


    /**
     * Returns null when Wi-Fi is off or a call throws, because the return in finally hands back
     * whatever ip holds at that point. The low byte of the address int is taken as the first
     * octet, and ".255" replaces the last one.
     */
    public static String getBroadcastAddress(Context context) {
        String ip = null;
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (!wifiManager.isWifiEnabled()) {
                return ip;
            }
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
            ip = (ipAddress & 0xff) + "." + (ipAddress >> 8 & 0xff) + "." + (ipAddress >> 16 & 0xff) + ".255";
            Log.v("", "ddddddddddddddd ipAdd= " + ipAddress + " ip = " + ip);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return ip;
        }
    }


    /**
     * Same path as the broadcast lookup, but the fallback is "" instead of null.
     */
    public static String getWifiIpAddress(Context context) {
        String ip = "";
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (!wifiManager.isWifiEnabled()) {
                return ip;
            }
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
            ip = intToIp(ipAddress);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return ip;
        }
    }

    /**
     * Bytes are read from the lowest upward, so the lowest byte becomes the first dotted part and
     * the highest byte the last.
     */
    private static String intToIp(int ipAddress) {
        return (ipAddress & 0xFF) + "." +
                ((ipAddress >> 8) & 0xFF) + "." +
                ((ipAddress >> 16) & 0xFF) + "." +
                (ipAddress >> 24 & 0xFF);
    }


    public static boolean isGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; other location providers are ignored.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return true;
        }
        return false;
    }


    public static boolean isWifiEnabled(Context context) {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return manager.isWifiEnabled();
    }


    public static boolean isChineseLocale(Context context) {
        String language = context.getResources().getConfiguration().locale.getLanguage();
        // Compares only the language code from the configuration's locale, so a region such as
        // Taiwan or mainland China makes no difference.
        if (language.endsWith("zh")) {
            return true;
        }
        return false;
    }

}
