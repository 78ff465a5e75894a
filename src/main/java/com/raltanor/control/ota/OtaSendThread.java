package com.raltanor.control.ota;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.raltanor.control.LedApplication;
import com.raltanor.control.parser.CrcUtil;
import com.raltanor.control.socketData.UdpMulticastClient;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Sends a file to one device over UDP in three phases, coordinating with OtaResponseHandler
 * through flags on LedApplication. First it repeats a start packet every 6 seconds until the
 * started flag is set. Then it sends the file in 640-byte chunks behind a 20-byte header every 300
 * ms, always sending the chunk at the shared packet index, which advances only when an
 * acknowledgement arrives. After the last chunk it repeats an end packet every 350 ms until the
 * flag is cleared. init must be called before start, and cancel must be called from another
 * thread.
 */
public class OtaSendThread extends Thread {
    private static final String TAG = "OTAUpdateSendThread";

    /**
     * Checked before starting and between chunks; the start and end loops rely instead on the
     * interrupt from cancel.
     */
    private boolean cancelled;
    private UdpMulticastClient sender;
    private Context context;
    private String address;
    private String deviceId;

    /**
     * readBuffer holds one file chunk. sendBuffer holds the header plus a chunk and is reused for
     * every packet this thread builds.
     */
    private byte[] readBuffer;
    private byte[] sendBuffer;

    private static int packageSize = 640;
    private static int headerLength = 20;
    /**
     * A local copy of the started flag, reused by both the start loop and the end loop.
     */
    private boolean startAcked;

    private Uri fileUri;

    public OtaSendThread() {
        readBuffer = new byte[packageSize];
        sendBuffer = new byte[packageSize + headerLength];
        cancelled = false;
        startAcked = false;
        sender = null;
        context = null;
        address = null;
        deviceId = null;
        fileUri = null;
    }

    public void cancel() {
        cancelled = true;

        try {
            // The pause gives the send loop time to see the flag; interrupt then breaks any
            // pending sleep, and join waits for run to exit.
            Thread.sleep(1500);
            interrupt();
            join();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The started flag is cleared even if joining fails, so a later transfer begins with
            // the handshake again.
            LedApplication.getInstance().setOtaStarted(false);
        }
    }

    public void init(Context context, UdpMulticastClient sender, String address, String deviceId, Uri fileUri) {
        this.context = context;
        this.sender = sender;
        this.address = address;
        this.deviceId = deviceId;
        this.fileUri = fileUri;
    }

    @Override
    public void run() {
        if (cancelled) return;

        FileInputStream file = null;
        try {
            startAcked = false;
            LedApplication.getInstance().setOtaStarted(false);

            String fileName = "/sdcard/update.bin";
            // From Android Q on, the file comes from the Uri and is copied to private storage;
            // older versions read a fixed path. On Q and later, nothing is sent if no Uri was
            // given.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (fileUri != null)
                    file = copyUriToTempFile(fileUri);
            } else {
                file = new FileInputStream(fileName);
            }
            if (file == null)
                return;

            // Loops until a start reply is seen; an interrupt from cancel ends the loop through
            // the exception handler.
            while (!startAcked) {
                sendStartPacket();
                Thread.sleep(6000);
                startAcked = LedApplication.getInstance().isOtaStarted();
            }

            if (startAcked)
                sendFile(file);

            if (!cancelled)
                Thread.sleep(50);

            // 最后发送关闭
            while (startAcked) {
                sendEndPacket();
                Thread.sleep(350);
                startAcked = LedApplication.getInstance().isOtaStarted();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (file != null)
                    file.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private int buildPacket(int index, byte[] buf, int len) {
        // The CRC covers only the payload, not the header.
        int crc = CrcUtil.crc16(buf, len);

        sendBuffer[0] = 0;
        sendBuffer[1] = 0;
        sendBuffer[2] = 0;
        sendBuffer[3] = 0x02;

        // 目标地址,长度10字节
        byte[] destAddrBytes = deviceId.getBytes();
        // deviceId must encode to at least 10 bytes; only its first 10 are sent as the
        // destination.
        for (int i = 0; i < 10; i++)
            sendBuffer[4 + i] = destAddrBytes[i];

        // Index, payload length and CRC are big-endian 16-bit values: index 300 gives 0x01,0x2C
        // and length 640 gives 0x02,0x80.
        sendBuffer[14] = (byte) (index >> 8 & 0xFF);
        sendBuffer[15] = (byte) (index & 0xFF);
        sendBuffer[16] = (byte) (len >> 8 & 0xFF);
        sendBuffer[17] = (byte) (len & 0xFF);
        sendBuffer[18] = (byte) (crc >> 8 & 0xFF);
        sendBuffer[19] = (byte) (crc & 0xFF);

        System.arraycopy(buf, 0, sendBuffer, headerLength, len);

        // A full chunk gives 660 bytes, which matches the size of sendBuffer.
        return (len + headerLength);
    }

    private FileInputStream copyUriToTempFile(Uri fileUri) {
        FileOutputStream os;
        InputStream ins;
        try {
            // The content is copied to a private file because sendPacket needs a FileInputStream
            // channel to seek by packet index.
            ins = context.getContentResolver().openInputStream(fileUri);
            os = context.openFileOutput("ota_data", Context.MODE_PRIVATE);
            byte[] buf = new byte[4096];
            int len;
            while ((len = ins.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
            os.close();
            ins.close();
            Log.v("", "ota saveTempFile ok");

            // Returns a stream over the copy; the null returned after any failure makes run return
            // without sending.
            return context.openFileInput("ota_data");
        } catch (Exception e) {
            e.printStackTrace();
            Log.v("", "ota saveTempFile err");
        }
        return null;
    }

    private void sendEndPacket() {
        sendBuffer[0] = 0;
        sendBuffer[1] = 0;
        sendBuffer[2] = 0;
        sendBuffer[3] = 0x02;

        // 目标地址,长度10字节
        byte[] destAddrBytes = deviceId.getBytes();
        for (int i = 0; i < 10; i++)
            sendBuffer[4 + i] = destAddrBytes[i];

        // end标识
        sendBuffer[14] = 0x45;
        sendBuffer[15] = 0x4E;
        sendBuffer[16] = 0x44;
        // Only the prefix, the address and the three end-marker bytes are sent, 17 bytes in total.
        if (context != null && sender != null)
            sender.send(context, address, 29581, sendBuffer, 17);

        Log.v(TAG, "OTA sendEndPkg");
    }

    private void sendFile(FileInputStream file) {
        try {
            // The bytes available at the start, which is the whole file for a fresh stream; used
            // only for progress.
            long total = file.available();
            int sendLen;
            // Reset so that the first chunk sent is chunk 0.
            LedApplication.getInstance().setOtaPacketIndex(0);

            do {
                sendLen = sendPacket(file, total);
                Thread.sleep(300);
            } while (!cancelled && sendLen > 0);

            file.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int sendPacket(FileInputStream file, long total) {
        int len = 0;

        try {
            int otaPkgIndex = LedApplication.getInstance().getOtaPacketIndex();
            // Seeks from the shared index each time, skipping the file's first 32 bytes; index 2
            // reads from byte 1312. This seek is what lets the same index be sent again until it
            // is acknowledged.
            file.getChannel().position(otaPkgIndex * packageSize + 32);
            len = file.read(readBuffer, 0, packageSize);
            if (len > 0) {
                int progressPercentage;
                // Progress is in tenths of a percent: total 6432 and index 4 give 5*640/6400 =
                // 0.5, so 500; anything past 0.999 is pinned at 1000.
                float progress = (otaPkgIndex + 1) * packageSize * 1.0f / ((total - 32) * 1.0f);
                if (progress > 0.999f)
                    progressPercentage = 1000;
                else
                    progressPercentage = (int) (progress * 1000.0f);

                // Written only when it changes, so resending a chunk does not set the progress
                // again.
                if (LedApplication.getInstance().getOtaProgress() != progressPercentage)
                    LedApplication.getInstance().setOtaProgress(progressPercentage);   // ota update progress

                int sendLen = buildPacket(otaPkgIndex, readBuffer, len);
                if (context != null && sender != null)
                    sender.send(context, address, 29581, sendBuffer, sendLen);
                Log.v(TAG, "OTA send package mOtaPkgIndex = " + otaPkgIndex + " progressPercentage = " + progressPercentage
                        + " total=" + total + " size=" + (otaPkgIndex + 1) * packageSize + " sendLen = " + sendLen);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Exceptions are printed and the length is still returned, 0 if the read did not run,
            // which ends the loop in sendFile.
            return len;
        }
    }

    private void sendStartPacket() {
        sendBuffer[0] = 0;
        sendBuffer[1] = 0;
        sendBuffer[2] = 0;
        sendBuffer[3] = 0x02;

        // 目标地址,长度10字节
        byte[] destAddrBytes = deviceId.getBytes();
        for (int i = 0; i < 10; i++)
            sendBuffer[4 + i] = destAddrBytes[i];

        // start标识
        sendBuffer[14] = 0x53;
        sendBuffer[15] = 0x54;
        sendBuffer[16] = 0x41;
        sendBuffer[17] = 0x52;
        sendBuffer[18] = 0x54;

        // 19 bytes are sent: the prefix, the address and the five start-marker bytes.
        if (context != null && sender != null)
            sender.send(context, address, 29581, sendBuffer, 19);

        Log.v(TAG, "OTA sendStartPkg");
    }

}
