/*
 * Builds outgoing device frames and checks incoming ones for a byte-stuffed protocol. Every
 * encoder lays out a 500-byte work buffer with a four-byte header from writeHeader, its own
 * payload and an XOR checksum from xorChecksum. It runs escapeFrame over that span, wraps the
 * result in 0x7E delimiters in the caller's frameOut, and reports the length through frameLen[0].
 * parseFrame goes the other way: it strips the delimiters, runs unescapeFrame, checks the declared
 * length and the checksum, and stores the fields in the shared static FrameData that getState
 * returns. Callers size frameOut themselves; the encoders do not check it.
 */
package com.raltanor.control.parser;

import android.util.Log;

import com.raltanor.control.model.ColorPoint;
import com.raltanor.control.model.LedDevice;
import com.raltanor.control.model.StepList;
import com.raltanor.control.util.CommonUtils;

import java.util.Calendar;
import java.util.List;

/**
 * Binary frame parser and builder for the LED device protocol.
 *
 * Frame layout:
 * 0x7E [type] [flags] [lenH] [lenL] [payload...] [checksum] 0x7E
 *
 * Between the delimiters, 0x7E is escaped as 0x7D 0x02 and 0x7D as 0x7D 0x01.
 *
 * XOR checksum: header and payload bytes XOR'd together, one byte appended before trailing 0x7E.
 */
public class FrameBuilder {

    /**
     * Single shared instance that every parseFrame call writes into; getState hands out this same
     * object, so a later parse changes what an earlier caller sees. Type, flags and length are set
     * before the length and checksum checks, so a rejected frame can still leave new values in
     * them.
     */
    private static FrameData state = new FrameData();

    /**
     * XORs the first len bytes together; the & 0xFF has no effect once the result is cast back to
     * byte. Example, the ping header 01 01 00 00: 01^01 = 00, then ^00 ^00 gives 00. A zero len
     * yields 0.
     */
    private static byte xorChecksum(byte[] payload, int len) {
        byte bcc = 0;
        for (int i = 0; i < len; i++) {
            bcc = (byte) (bcc ^ (payload[i] & 0xFF));
        }
        return bcc;
    }

    /**
     * Type 0x0B: a count byte, then ten ID bytes per device. Each device ID must encode in the
     * platform default charset to at least ten bytes, or the inner loop throws
     * ArrayIndexOutOfBoundsException; bytes past the tenth are not sent.
     */
    public static void encodeClearActivation(List<LedDevice> devices, byte[] frameOut, int[] frameLen) {
        int deviceCount = devices.size();
        // One count byte plus ten per device; two devices give 21, so the checksum sits at 4 + 21
        // = 25.
        int payloadLen = deviceCount * 10 + 1;

        byte[] header = new byte[4];
        byte[] payload = new byte[500];
        byte[] rawBytes = new byte[500];
        int[] rawLen = new int[1];

        writeHeader(header, (byte) 0x0b, payloadLen);

        // The header goes into the same buffer so that the checksum below covers header and
        // payload together.
        for (int i = 0; i < 4; i++) {
            payload[i] = header[i];
        }

        int offset = 4;
        payload[offset] = (byte) deviceCount;
        offset++;

        for (int i = 0; i < deviceCount; i++) {
            byte[] deviceIdBytes = devices.get(i).getDeviceId().getBytes();
            for (int j = 0; j < 10; j++) {
                // offset is 5 here, so device i fills bytes 5 + 10·i through 14 + 10·i, back to
                // back.
                payload[offset + i * 10 + j] = deviceIdBytes[j];
            }
        }

        // The checksum byte follows header and payload, and escapeFrame is given bccOffset + 1
        // bytes so the checksum is stuffed too.
        int bccOffset = 4 + payloadLen;
        payload[bccOffset] = xorChecksum(payload, bccOffset);

        escapeFrame(payload, bccOffset + 1, rawBytes, rawLen);

        // Delimiters are added after escaping, so they stay the only raw 0x7E bytes in the frame;
        // the frame length is the escaped length plus two.
        frameOut[0] = (byte) 0x7E;
        for (int i = 0; i < rawLen[0]; i++) {
            frameOut[i + 1] = rawBytes[i];
        }
        frameOut[rawLen[0] + 1] = (byte) 0x7E;
        frameLen[0] = rawLen[0] + 2;
    }

    /**
     * Byte-stuffs inputLen bytes into output: 0x7E becomes 7D 02, 0x7D becomes 7D 01, and anything
     * else is copied. Output can reach twice the input length, and writing past output.length
     * throws. Example: 01 7E 05 becomes 01 7D 02 05, with outputLen 4.
     */
    private static void escapeFrame(byte[] input, int inputLen, byte[] output, int[] outputLen) {
        int idx = 0;
        for (int i = 0; i < inputLen; i++) {
            if (input[i] == (byte) 0x7E) {
                output[idx] = (byte) 0x7D; idx++;
                output[idx] = (byte) 0x02; idx++;
            } else if (input[i] == (byte) 0x7D) {
                output[idx] = (byte) 0x7D; idx++;
                output[idx] = (byte) 0x01; idx++;
            } else {
                output[idx] = input[i]; idx++;
            }
        }
        outputLen[0] = idx;
        Log.d("ParseCmd", "cmdConvert: " + CommonUtils.toHexString(output, outputLen[0]));
    }

    /**
     * Reverses escapeFrame; the character '}' is 0x7D. A 0x7D that is the last byte has no
     * follower, fails the bound test and is copied through unchanged. Example: 01 7D 02 05 becomes
     * 01 7E 05, with unescapedLen 3.
     */
    private static void unescapeFrame(byte[] escaped, int escapedLen, byte[] unescaped, int[] unescapedLen) {
        int idx = 0;
        for (int i = 0; i < escapedLen; i++) {
            if (escaped[i] == '}' && (i + 1) < escapedLen) {
                // An escape byte followed by an unknown code is dropped
                if (escaped[i + 1] == (byte) 0x02) {
                    unescaped[idx] = (byte) 0x7E; idx++;
                    // Skip the code byte that has just been consumed.
                    i++;
                } else if (escaped[i + 1] == (byte) 0x01) {
                    unescaped[idx] = (byte) 0x7D; idx++;
                    i++;
                }
            } else {
                unescaped[idx] = escaped[i]; idx++;
            }
        }
        unescapedLen[0] = idx;
        Log.d("ParseCmd", "convertReverse: " + CommonUtils.toHexString(unescaped, unescapedLen[0]));
    }

    /**
     * Same layout as encodeClearActivation, sent with type 0x08.
     */
    public static void encodeFactoryRecovery(List<LedDevice> devices, byte[] frameOut, int[] frameLen) {
        int deviceCount = devices.size();
        int payloadLen = deviceCount * 10 + 1;

        byte[] header = new byte[4];
        byte[] payload = new byte[500];
        byte[] rawBytes = new byte[500];
        int[] rawLen = new int[1];

        writeHeader(header, (byte) 0x08, payloadLen);

        for (int i = 0; i < 4; i++) {
            payload[i] = header[i];
        }

        int offset = 4;
        payload[offset] = (byte) deviceCount;
        offset++;

        for (int i = 0; i < deviceCount; i++) {
            byte[] deviceIdBytes = devices.get(i).getDeviceId().getBytes();
            for (int j = 0; j < 10; j++) {
                payload[offset + i * 10 + j] = deviceIdBytes[j];
            }
        }

        int bccOffset = 4 + payloadLen;
        payload[bccOffset] = xorChecksum(payload, bccOffset);

        escapeFrame(payload, bccOffset + 1, rawBytes, rawLen);

        frameOut[0] = (byte) 0x7E;
        for (int i = 0; i < rawLen[0]; i++) {
            frameOut[i + 1] = rawBytes[i];
        }
        frameOut[rawLen[0] + 1] = (byte) 0x7E;
        frameLen[0] = rawLen[0] + 2;
    }

    /**
     * Fills the four header bytes: the type, a flags byte that is always 0x01 here, then
     * payloadLen big-endian. Example: 300 gives 01 2C in bytes 2 and 3. Only the low sixteen bits
     * of payloadLen are kept.
     */
    private static void writeHeader(byte[] header, byte type, int payloadLen) {
        header[0] = type;
        header[1] = (byte) 0x01;
        header[2] = (byte) (payloadLen >> 8 & 0xFF);
        header[3] = (byte) (payloadLen & 0xFF);
    }

    /**
     * Type 0x01 with an empty payload, so the span is the header plus the checksum, five bytes.
     * The header 01 01 00 00 XORs to 00 and no byte needs stuffing, giving the seven-byte frame 7E
     * 01 01 00 00 00 7E.
     */
    public static void encodePing(byte[] frameOut, int[] frameLen) {
        byte[] header = new byte[4];
        byte[] payload = new byte[5];
        byte[] rawBytes = new byte[100];
        int[] rawLen = new int[1];

        writeHeader(header, (byte) 0x01, 0);

        for (int i = 0; i < 4; i++) {
            payload[i] = header[i];
        }

        int bccOffset = 4;
        payload[bccOffset] = xorChecksum(payload, bccOffset);

        escapeFrame(payload, 5, rawBytes, rawLen);

        frameOut[0] = (byte) 0x7E;
        for (int i = 0; i < rawLen[0]; i++) {
            frameOut[i + 1] = rawBytes[i];
        }
        frameOut[rawLen[0] + 1] = (byte) 0x7E;
        frameLen[0] = rawLen[0] + 2;
    }

    /**
     * Returns the shared instance itself, not a copy; its fields describe the last frame for which
     * parseFrame returned true only if no parse has run since.
     */
    public static FrameData getState() {
        return state;
    }

    /**
     * Type 0x07: the mode byte (1 manual, 0 timer) cut to eight bits, a count byte, then ten ID
     * bytes per device.
     */
    public static void encodeModeSwitch(int manualMode, List<LedDevice> devices, byte[] frameOut, int[] frameLen) {
        int deviceCount = devices.size();
        // The mode and count bytes give the +2.
        int payloadLen = deviceCount * 10 + 2;

        byte[] header = new byte[4];
        byte[] payload = new byte[500];
        byte[] rawBytes = new byte[500];
        int[] rawLen = new int[1];

        writeHeader(header, (byte) 0x07, payloadLen);

        for (int i = 0; i < 4; i++) {
            payload[i] = header[i];
        }

        int offset = 4;
        payload[offset] = (byte) manualMode;
        offset++;

        payload[offset] = (byte) deviceCount;
        offset++;

        for (int i = 0; i < deviceCount; i++) {
            byte[] deviceIdBytes = devices.get(i).getDeviceId().getBytes();
            for (int j = 0; j < 10; j++) {
                payload[offset + i * 10 + j] = deviceIdBytes[j];
            }
        }

        int bccOffset = 4 + payloadLen;
        payload[bccOffset] = xorChecksum(payload, bccOffset);

        escapeFrame(payload, bccOffset + 1, rawBytes, rawLen);

        frameOut[0] = (byte) 0x7E;
        for (int i = 0; i < rawLen[0]; i++) {
            frameOut[i + 1] = rawBytes[i];
        }
        frameOut[rawLen[0] + 1] = (byte) 0x7E;
        frameLen[0] = rawLen[0] + 2;
    }

    /**
     * Checks a full delimited frame and, on success, leaves its fields in state. The steps are
     * bound and delimiter checks, a copy of the bytes between the delimiters, unescaping, header
     * decoding, the length check and then the checksum check, and it returns false at the first
     * one that fails. Seven bytes is the smallest frame, as for the ping: two delimiters, four
     * header bytes and one checksum.
     */
    public static boolean parseFrame(byte[] rawFrame, int frameLen) {
        if (frameLen < 7 || frameLen > rawFrame.length) {
            return false;
        }
        if (rawFrame[0] != (byte) 0x7E || rawFrame[frameLen - 1] != (byte) 0x7E) {
            return false;
        }

        byte[] escaped = new byte[500];
        byte[] unescaped = new byte[500];
        int[] unescapedLen = new int[1];

        // The body between the delimiters must fit the 500-byte work buffer, so a frameLen above
        // 502 is refused.
        if (frameLen - 2 > escaped.length) {
            Log.d("ParseCmd", "parseCmd, length is err!");
            return false;
        }

        int escapedLen = 0;
        for (int i = 1; i < frameLen - 1; i++) {
            escaped[escapedLen] = rawFrame[i];
            escapedLen++;
        }

        // Unescaping comes before any header read, since header bytes may themselves have been
        // stuffed.
        unescapeFrame(escaped, escapedLen, unescaped, unescapedLen);

        state.setType(unescaped[0]);
        state.setFlags(unescaped[1]);
        // Big-endian length from bytes 2 and 3; the masks stop sign extension of negative bytes,
        // so 01 2C reads as 300.
        int payloadLen = ((unescaped[2] << 8) & 0xFF00) | (unescaped[3] & 0xFF);
        state.setLength(payloadLen);

        // The unescaped body must be exactly header (4) plus payload plus checksum (1); for the
        // ping, 5 - 4 - 1 = 0 matches a declared length of 0. Passing this check also keeps the
        // payload copy below within the unescaped bytes.
        if (state.getLength() != unescapedLen[0] - 4 - 1) {
            Log.d("ParseCmd", "parseCmd, length is err!");
            return false;
        }

        byte[] payload = new byte[state.getLength()];
        int payloadOffset = 4;
        for (int i = 0; i < state.getLength(); i++) {
            payload[i] = unescaped[i + payloadOffset];
        }
        state.setPayload(payload, state.getLength());

        // The received checksum is the last unescaped byte, right after the payload.
        byte bcc = (byte) (unescaped[unescapedLen[0] - 1] & 0xFF);
        state.setChecksum(bcc);

        // Recomputes the XOR over header and payload only, the same span the encoders cover, and
        // compares it with the received byte.
        int bccInLen = payloadOffset + state.getLength();
        byte[] bccInput = new byte[bccInLen];
        for (int i = 0; i < bccInLen; i++) {
            bccInput[i] = unescaped[i];
        }
        byte bccCalculated = xorChecksum(bccInput, bccInLen);

        Log.d("ParseCmd", "parseCmd, BCC cal:" + bccCalculated + " get:" + bcc + " checksumInLen:" + bccInLen);
        if (bccCalculated != bcc) {
            Log.d("ParseCmd", "parseCmd, BCC err!\n");
            return false;
        }
        return true;
    }

    /**
     * Tests bit 0 of flags, the power bit.
     */
    public static boolean isPowerOn(int flags) {
        return (flags & 1) == 1;
    }

    /**
     * Tests bit 1 of flags, the manual-mode bit.
     */
    public static boolean isManualMode(int flags) {
        return (flags & 2) == 2;
    }

    /**
     * Type 0x09: fade level, point count, seven bytes per point (big-endian time, then R, G, B),
     * then device count and IDs.
     */
    public static void encodeSchedule(StepList stepList, List<LedDevice> devices, byte[] frameOut, int[] frameLen) {
        int deviceCount = devices.size();
        // 38 = 1 fade byte + 1 point count byte + 1 device count byte + 35, room for five
        // seven-byte points.
        int payloadLen = deviceCount * 10 + 38;

        byte[] header = new byte[4];
        byte[] payload = new byte[500];
        byte[] rawBytes = new byte[500];
        int[] rawLen = new int[1];

        writeHeader(header, (byte) 0x09, payloadLen);

        for (int i = 0; i < 4; i++) {
            payload[i] = header[i];
        }

        int offset = 4;
        int fadeLevel = stepList.getFadeLevel();
        // Only the low byte of the fade level is sent; each RGB value also keeps just its low eight
        // bits.
        payload[offset] = (byte) (fadeLevel & 0xFF);
        offset++;

        List<ColorPoint> points = stepList.getSteps();
        payload[offset] = (byte) (points.size() & 0xFF);
        offset++;

        for (int i = 0; i < points.size(); i++) {
            ColorPoint pt = points.get(i);
            // The time goes out as four big-endian bytes; for example 3600 becomes 00 00 0E 10.
            int timeValue = pt.getTime();
            int[] rgb = pt.getRgb();

            payload[offset + 0] = (byte) ((timeValue >> 24) & 0xFF);
            payload[offset + 1] = (byte) ((timeValue >> 16) & 0xFF);
            payload[offset + 2] = (byte) ((timeValue >> 8) & 0xFF);
            payload[offset + 3] = (byte) ((timeValue >> 0) & 0xFF);

            payload[offset + 4] = (byte) rgb[0];
            payload[offset + 5] = (byte) rgb[1];
            payload[offset + 6] = (byte) rgb[2];

            offset += 7;
        }

        // The device count and IDs start right after the last point, so their position moves with
        // the number of points.
        payload[offset] = (byte) deviceCount;
        offset++;

        for (int i = 0; i < deviceCount; i++) {
            byte[] deviceIdBytes = devices.get(i).getDeviceId().getBytes();
            for (int j = 0; j < 10; j++) {
                payload[offset + i * 10 + j] = deviceIdBytes[j];
            }
        }

        int bccOffset = 4 + payloadLen;
        payload[bccOffset] = xorChecksum(payload, bccOffset);

        escapeFrame(payload, bccOffset + 1, rawBytes, rawLen);

        frameOut[0] = (byte) 0x7E;
        for (int i = 0; i < rawLen[0]; i++) {
            frameOut[i + 1] = rawBytes[i];
        }
        frameOut[rawLen[0] + 1] = (byte) 0x7E;
        frameLen[0] = rawLen[0] + 2;
    }

    /**
     * Type 0x06: seven time bytes, each XORed with a fixed constant or with an earlier field, then
     * the count and IDs, after which the whole payload is XORed again before the checksum. The
     * time values are used as given, with no range checks.
     */
    public static void encodeCalibrateTime(int year, int month, int day, int hour, int minute, int second, int weekDay, List<LedDevice> devices, byte[] frameOut, int[] frameLen) {
        int deviceCount = devices.size();
        // Seven time bytes plus the count byte give the +8.
        int payloadLen = deviceCount * 10 + 8;

        byte[] header = new byte[4];
        byte[] payload = new byte[500];
        byte[] rawBytes = new byte[500];
        int[] rawLen = new int[1];

        writeHeader(header, (byte) 0x06, payloadLen);

        for (int i = 0; i < 4; i++) {
            payload[i] = header[i];
        }

        int offset = 4;
        payload[offset] = (byte) ((year ^ 0xA8) & 0xFF);
        offset++;
        payload[offset] = (byte) ((month ^ 0x53) & 0xFF);
        offset++;
        payload[offset] = (byte) ((day ^ 0xCD) & 0xFF);
        offset++;
        payload[offset] = (byte) ((hour ^ 0x92) & 0xFF);
        offset++;
        // Minute, second and week day are mixed with the plain year, month and day values, not
        // with their masked bytes.
        payload[offset] = (byte) ((minute ^ year) & 0xFF);
        offset++;
        payload[offset] = (byte) ((second ^ month) & 0xFF);
        offset++;
        payload[offset] = (byte) ((weekDay ^ day) & 0xFF);
        offset++;

        payload[offset] = (byte) deviceCount;
        offset++;

        for (int i = 0; i < deviceCount; i++) {
            byte[] deviceIdBytes = devices.get(i).getDeviceId().getBytes();
            for (int j = 0; j < 10; j++) {
                payload[offset + i * 10 + j] = deviceIdBytes[j];
            }
        }

        // Mask every payload byte before the checksum is computed
        for (int i = 0; i < payloadLen; i++) {
            // As an int, 0xFFFFFF9A has the low byte 0x9A, so each payload byte is XORed with 0x9A
            // while header bytes 0 to 3 stay plain. The checksum is taken afterwards, so it covers
            // the bytes as sent.
            payload[4 + i] = (byte) (payload[4 + i] ^ 0xFFFFFF9A);
        }

        int bccOffset = 4 + payloadLen;
        payload[bccOffset] = xorChecksum(payload, bccOffset);

        escapeFrame(payload, bccOffset + 1, rawBytes, rawLen);

        frameOut[0] = (byte) 0x7E;
        for (int i = 0; i < rawLen[0]; i++) {
            frameOut[i + 1] = rawBytes[i];
        }
        frameOut[rawLen[0] + 1] = (byte) 0x7E;
        frameLen[0] = rawLen[0] + 2;
    }

    /**
     * Type 0x05: one byte, 1 for on or 0 for off, then count and IDs.
     */
    public static void encodePowerSwitch(boolean powerOn, List<LedDevice> devices, byte[] frameOut, int[] frameLen) {
        int deviceCount = devices.size();
        // The power byte and the count byte give the +2.
        int payloadLen = deviceCount * 10 + 2;

        byte[] header = new byte[4];
        byte[] payload = new byte[500];
        byte[] rawBytes = new byte[500];
        int[] rawLen = new int[1];

        writeHeader(header, (byte) 0x05, payloadLen);

        for (int i = 0; i < 4; i++) {
            payload[i] = header[i];
        }

        int offset = 4;
        payload[offset] = powerOn ? (byte) 1 : (byte) 0;
        offset++;

        payload[offset] = (byte) deviceCount;
        offset++;

        for (int i = 0; i < deviceCount; i++) {
            byte[] deviceIdBytes = devices.get(i).getDeviceId().getBytes();
            for (int j = 0; j < 10; j++) {
                payload[offset + i * 10 + j] = deviceIdBytes[j];
            }
        }

        int bccOffset = 4 + payloadLen;
        payload[bccOffset] = xorChecksum(payload, bccOffset);

        escapeFrame(payload, bccOffset + 1, rawBytes, rawLen);

        frameOut[0] = (byte) 0x7E;
        for (int i = 0; i < rawLen[0]; i++) {
            frameOut[i + 1] = rawBytes[i];
        }
        frameOut[rawLen[0] + 1] = (byte) 0x7E;
        frameLen[0] = rawLen[0] + 2;
    }

    /**
     * Type 0x04: three channel level bytes, each cut to eight bits, then count and IDs.
     */
    public static void encodeManualLevels(int ch1, int ch2, int ch3, List<LedDevice> devices, byte[] frameOut, int[] frameLen) {
        int deviceCount = devices.size();
        // The three level bytes and the count byte give the +4.
        int payloadLen = deviceCount * 10 + 4;

        byte[] header = new byte[4];
        byte[] payload = new byte[500];
        byte[] rawBytes = new byte[500];
        int[] rawLen = new int[1];

        writeHeader(header, (byte) 0x04, payloadLen);

        for (int i = 0; i < 4; i++) {
            payload[i] = header[i];
        }

        int offset = 4;
        // A level of 300 arrives as 300 - 256 = 44.
        payload[offset] = (byte) ch1;
        offset++;
        payload[offset] = (byte) ch2;
        offset++;
        payload[offset] = (byte) ch3;
        offset++;

        payload[offset] = (byte) deviceCount;
        offset++;

        for (int i = 0; i < deviceCount; i++) {
            byte[] deviceIdBytes = devices.get(i).getDeviceId().getBytes();
            for (int j = 0; j < 10; j++) {
                payload[offset + i * 10 + j] = deviceIdBytes[j];
            }
        }

        int bccOffset = 4 + payloadLen;
        payload[bccOffset] = xorChecksum(payload, bccOffset);

        escapeFrame(payload, bccOffset + 1, rawBytes, rawLen);

        frameOut[0] = (byte) 0x7E;
        for (int i = 0; i < rawLen[0]; i++) {
            frameOut[i + 1] = rawBytes[i];
        }
        frameOut[rawLen[0] + 1] = (byte) 0x7E;
        frameLen[0] = rawLen[0] + 2;
    }

    /**
     * Type 0x02 with a length-prefixed SSID and password. If either string is empty, it returns
     * at once and leaves frameOut and frameLen untouched.
     */
    public static void encodeWifiConfig(String ssid, String password, List<LedDevice> devices, byte[] frameOut, int[] frameLen) {
        if (ssid.isEmpty() || password.isEmpty()) {
            return;
        }

        // Both strings are encoded in the platform default charset, so the length bytes count
        // encoded bytes, not characters.
        byte[] ssidBytes = ssid.getBytes();
        byte[] passwordBytes = password.getBytes();

        int deviceCount = devices.size();
        // A length byte plus the bytes of each string, then the device count byte and ten per
        // device: SSID "ab", password "xyz" and one device give 2 + 1 + 1 + 3 + 1 + 10 = 18.
        int payloadLen = ssidBytes.length + 1 + 1 + passwordBytes.length + 1 + deviceCount * 10;

        byte[] header = new byte[4];
        byte[] payload = new byte[500];
        byte[] rawBytes = new byte[500];
        int[] rawLen = new int[1];

        writeHeader(header, (byte) 0x02, payloadLen);

        for (int i = 0; i < 4; i++) {
            payload[i] = header[i];
        }

        int offset = 4;
        // The one-byte length prefix holds only the low eight bits of the encoded length.
        payload[offset] = (byte) ssidBytes.length;
        offset++;

        for (int i = 0; i < ssidBytes.length; i++) {
            payload[offset + i] = ssidBytes[i];
        }
        offset += ssidBytes.length;

        payload[offset] = (byte) passwordBytes.length;
        offset++;

        for (int i = 0; i < passwordBytes.length; i++) {
            payload[offset + i] = passwordBytes[i];
        }
        offset += passwordBytes.length;

        // The device list follows straight after the password bytes, so its offset moves with both
        // string lengths.
        payload[offset] = (byte) deviceCount;
        offset++;

        for (int i = 0; i < deviceCount; i++) {
            byte[] deviceIdBytes = devices.get(i).getDeviceId().getBytes();
            for (int j = 0; j < 10; j++) {
                payload[offset + i * 10 + j] = deviceIdBytes[j];
            }
        }

        int bccOffset = 4 + payloadLen;
        payload[bccOffset] = xorChecksum(payload, bccOffset);

        escapeFrame(payload, bccOffset + 1, rawBytes, rawLen);

        frameOut[0] = (byte) 0x7E;
        for (int i = 0; i < rawLen[0]; i++) {
            frameOut[i + 1] = rawBytes[i];
        }
        frameOut[rawLen[0] + 1] = (byte) 0x7E;
        frameLen[0] = rawLen[0] + 2;
    }

    /**
     * Type 0x03: the current local time, masked like encodeCalibrateTime, then the same step and
     * device layout as encodeSchedule.
     */
    public static void encodeTimedSchedule(StepList stepList, List<LedDevice> devices, byte[] frameOut, int[] frameLen) {
        int deviceCount = devices.size();
        // 45 is encodeSchedule's 38 plus the seven time bytes.
        int payloadLen = deviceCount * 10 + 45;

        byte[] header = new byte[4];
        byte[] payload = new byte[500];
        byte[] rawBytes = new byte[500];
        int[] rawLen = new int[1];

        writeHeader(header, (byte) 0x03, payloadLen);

        for (int i = 0; i < 4; i++) {
            payload[i] = header[i];
        }

        Calendar calendar = Calendar.getInstance();
        // The year is sent as an offset from 2000 and the month is moved from Calendar's
        // zero-based value to 1 through 12; DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
        int year = calendar.get(Calendar.YEAR) - 2000;
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        int offset = 4;
        payload[offset] = (byte) ((year ^ 0xA8) & 0xFF);
        offset++;
        payload[offset] = (byte) ((month ^ 0x53) & 0xFF);
        offset++;
        payload[offset] = (byte) ((day ^ 0xCD) & 0xFF);
        offset++;
        payload[offset] = (byte) ((hour ^ 0x92) & 0xFF);
        offset++;
        payload[offset] = (byte) ((minute ^ year) & 0xFF);
        offset++;
        payload[offset] = (byte) ((second ^ month) & 0xFF);
        offset++;
        payload[offset] = (byte) ((dayOfWeek ^ day) & 0xFF);
        offset++;

        int fadeLevel = stepList.getFadeLevel();
        payload[offset] = (byte) (fadeLevel & 0xFF);
        offset++;

        List<ColorPoint> points = stepList.getSteps();
        payload[offset] = (byte) (points.size() & 0xFF);
        offset++;

        for (int i = 0; i < points.size(); i++) {
            ColorPoint pt = points.get(i);
            int timeValue = pt.getTime();
            int[] rgb = pt.getRgb();

            payload[offset + 0] = (byte) ((timeValue >> 24) & 0xFF);
            payload[offset + 1] = (byte) ((timeValue >> 16) & 0xFF);
            payload[offset + 2] = (byte) ((timeValue >> 8) & 0xFF);
            payload[offset + 3] = (byte) ((timeValue >> 0) & 0xFF);

            payload[offset + 4] = (byte) rgb[0];
            payload[offset + 5] = (byte) rgb[1];
            payload[offset + 6] = (byte) rgb[2];

            offset += 7;
        }

        payload[offset] = (byte) deviceCount;
        offset++;

        for (int i = 0; i < deviceCount; i++) {
            byte[] deviceIdBytes = devices.get(i).getDeviceId().getBytes();
            for (int j = 0; j < 10; j++) {
                payload[offset + i * 10 + j] = deviceIdBytes[j];
            }
        }

        // Mask every payload byte before the checksum is computed
        for (int i = 0; i < payloadLen; i++) {
            // Here the mask covers the time bytes, the fade level, the points and the device list
            // alike.
            payload[4 + i] = (byte) (payload[4 + i] ^ 0xFFFFFF9A);
        }

        int bccOffset = 4 + payloadLen;
        payload[bccOffset] = xorChecksum(payload, bccOffset);

        escapeFrame(payload, bccOffset + 1, rawBytes, rawLen);

        frameOut[0] = (byte) 0x7E;
        for (int i = 0; i < rawLen[0]; i++) {
            frameOut[i + 1] = rawBytes[i];
        }
        frameOut[rawLen[0] + 1] = (byte) 0x7E;
        frameLen[0] = rawLen[0] + 2;
    }

    /**
     * Same layout as encodeClearActivation, sent with type 0x0C.
     */
    public static void encodePreviewStop(List<LedDevice> devices, byte[] frameOut, int[] frameLen) {
        int deviceCount = devices.size();
        int payloadLen = deviceCount * 10 + 1;

        byte[] header = new byte[4];
        byte[] payload = new byte[500];
        byte[] rawBytes = new byte[500];
        int[] rawLen = new int[1];

        writeHeader(header, (byte) 0x0C, payloadLen);

        for (int i = 0; i < 4; i++) {
            payload[i] = header[i];
        }

        int offset = 4;
        payload[offset] = (byte) deviceCount;
        offset++;

        for (int i = 0; i < deviceCount; i++) {
            byte[] deviceIdBytes = devices.get(i).getDeviceId().getBytes();
            for (int j = 0; j < 10; j++) {
                payload[offset + i * 10 + j] = deviceIdBytes[j];
            }
        }

        int bccOffset = 4 + payloadLen;
        payload[bccOffset] = xorChecksum(payload, bccOffset);

        escapeFrame(payload, bccOffset + 1, rawBytes, rawLen);

        frameOut[0] = (byte) 0x7E;
        for (int i = 0; i < rawLen[0]; i++) {
            frameOut[i + 1] = rawBytes[i];
        }
        frameOut[rawLen[0] + 1] = (byte) 0x7E;
        frameLen[0] = rawLen[0] + 2;
    }
}
