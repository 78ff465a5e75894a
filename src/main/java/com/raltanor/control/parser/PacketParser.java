package com.raltanor.control.parser;

import android.util.Log;

import com.raltanor.control.util.CommonUtils;

/**
 * Collects incoming UDP bytes into a buffer and cuts out frames bounded by 0x7E bytes. Each frame
 * goes to FrameBuilder, and when it parses, to the listener along with FrameBuilder's resulting
 * state. The buffer and its length are static, so all instances share one accumulation.
 */
public class PacketParser {
    private static byte[] buffer = new byte[2048];
    private static int bufferLength;

    private OnPacketListener listener = null;

    public void parse(String ip, int port, byte[] buf, int len) {
        if (len > 0) {
            Log.d("ParseBuf", "parseData: " + CommonUtils.toHexString(buf, len));

            // Input that would bring the buffer to 2048 bytes or more discards both the buffered
            // and the new data.
            if (bufferLength + len >= 2048) {
                bufferLength = 0;
                return;
            }

            System.arraycopy(buf, 0, buffer, bufferLength, len);
            bufferLength += len;

            // 记录所有帧分隔符0x7E的位置
            int[] positions = new int[bufferLength];
            int idx = 0;
            for (int i = 0; i < bufferLength; i++)
                if (buffer[i] == 0x7E) {
                    positions[idx++] = i;
                }

            Log.d("ParseBuf", "gBuf = " + CommonUtils.toHexString(buffer, bufferLength));

            byte[] pkg = new byte[Math.max(500, bufferLength)];
            int plen;
            boolean parsed;

            // An odd number of delimiters means a frame is incomplete, so the bytes stay buffered
            // for the next call. With an even count, positions pair up as start and end,
            // delimiters included; e.g. delimiters at 0, 5, 6 and 12 give frames 0-5 and 6-12.
            if (idx % 2 == 0) {
                int i, start, end;
                for (i = 0; i < idx; i += 2) {
                    plen = 0;
                    start = positions[i];
                    end = positions[i + 1];
                    for (int j = start; j <= end; j++)
                        pkg[plen++] = buffer[j];

                    parsed = FrameBuilder.parseFrame(pkg, plen);
                    if (!parsed) {
                        Log.d("ParseBuf", "parse data failed!");
                    } else {
                        Log.d("ParseBuf", "parse data successfully!");

                        if (listener != null)
                            listener.onPacket(ip, port, FrameBuilder.getState(), pkg, plen);
                    }
                }

                // The whole buffer is dropped after pairing, including any bytes that fall outside
                // a pair.
                bufferLength = 0;
            }
        }
    }

    public void setListener(OnPacketListener l) {
        listener = l;
    }

    public interface OnPacketListener {
        void onPacket(String ip, int port, FrameData data, byte[] packet, int packetLength);
    }
}
