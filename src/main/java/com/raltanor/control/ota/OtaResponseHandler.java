package com.raltanor.control.ota;

import android.util.Log;

import com.raltanor.control.LedApplication;
import com.raltanor.control.parser.CrcUtil;

/**
 * Reads replies to the OTA transfer and updates the shared LedApplication flags that OtaSendThread
 * polls. A start reply sets the started flag and an end reply clears it. A packet acknowledgement
 * advances the packet index, so the sender moves on to the next chunk.
 */
public class OtaResponseHandler {
    private static final String TAG = "OTAUpdateRec";

    public void onReceive(byte[] buf, int len) {
        // buf must hold at least four bytes; frames with any other prefix are ignored.
        if (buf[0] == 0 && buf[1] == 0 && buf[2] == 0 && buf[3] == 2) {
            if (len >= 19 && buf[14] == 0x53 && buf[15] == 0x54 && buf[16] == 0x41 && buf[17] == 0x52 && buf[18] == 0x54) {
                // start
                LedApplication.getInstance().setOtaStarted(true);
                Log.v(TAG, "OTA, received start response");
            } else if (len >= 17 && buf[14] == 0x45 && buf[15] == 0x4E && buf[16] == 0x44) {
                // end
                LedApplication.getInstance().setOtaStarted(false);
                Log.v(TAG, "OTA, received end response");
            } else if (len >= 21) {
                // The masks stop sign extension, so bytes 0x01 and 0x80 give 384.
                int pkgIndex = (buf[14] << 8 & 0xFF00) | (buf[15] & 0x00FF);
                int pkgTotal = (buf[16] << 8 & 0xFF00) | (buf[17] & 0x00FF);
                int crc16RxData = (buf[18] << 8 & 0xFF00) | (buf[19] & 0x00FF);
                int crc16 = CrcUtil.crc16(new byte[] { buf[20] }, 1);
                int lastPkgIndex = LedApplication.getInstance().getOtaPacketIndex();
                Log.v(TAG, "OTA index = " + pkgIndex + " pkgIndex = " + lastPkgIndex + " crc16 = " + crc16RxData + " calCrc16 = " + crc16);

                // The index advances only if the reply echoes the current index, a count of 1, a
                // CRC that matches byte 20, and that byte is 1; otherwise the same chunk is sent
                // again.
                if (pkgIndex == lastPkgIndex && pkgTotal == 1 && crc16RxData == crc16 && buf[20] == 0x01) {
                    LedApplication.getInstance().setOtaPacketIndex(lastPkgIndex + 1);
                }
            }
        }
    }

}
