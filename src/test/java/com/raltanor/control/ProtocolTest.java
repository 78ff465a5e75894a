/*
 * Checks the byte-level protocol without a network. FrameBuilder encodes command frames into a
 * shared buffer and parses them back, and the test reads each result from FrameBuilder.getState()
 * right after the parse. PacketParser is fed hand-built device replies and passes each decoded
 * reply to a SocketService. The test then reads the effects from LedApplication's lists. Replies
 * come from the base class's reply(), so their framing and XOR checksum match what a device sends.
 */
package com.raltanor.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raltanor.control.model.ColorPoint;
import com.raltanor.control.model.LedDevice;
import com.raltanor.control.parser.FrameBuilder;
import com.raltanor.control.parser.FrameData;
import com.raltanor.control.parser.PacketParser;
import com.raltanor.control.socketData.SocketService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The frame rules every command and reply rests on: escaping, checksum, masking, reply handling. */
public class ProtocolTest extends LedAppTestBase {
    /**
     * Output buffer shared by every encode call in a test.
     */
    private final byte[] frame = new byte[500];
    /**
     * One-element array used as an out-parameter: each encode writes the frame's length on the
     * wire into frameLen[0], which then bounds the counting loop and the parses.
     */
    private final int[] frameLen = new int[1];

    /**
     * Builds devices with only an id set, to serve as the target list of an encoded frame.
     */
    private static List<LedDevice> devices(String... ids) {
        List<LedDevice> list = new ArrayList<>();
        for (String id : ids) {
            LedDevice device = new LedDevice();
            device.setDeviceId(id);
            list.add(device);
        }
        return list;
    }

    private byte[] parsedPayload(byte[] bytes, int len) {
        // The frame is parsed first so that getState() afterwards describes this frame; copying up
        // to getLength() keeps only the payload bytes and drops anything after them in the array.
        assertTrue("frame parses", FrameBuilder.parseFrame(bytes, len));
        FrameData data = FrameBuilder.getState();
        return Arrays.copyOf(data.getPayload(), data.getLength());
    }

    @Test
    public void escapedBytesAndTheChecksumSurviveTheRoundTrip() {
        // The first two levels are the two byte values the framing reserves, so the encoder must
        // not send them raw; counting 7E on the wire must then give exactly 2, the start and end
        // delimiters.
        FrameBuilder.encodeManualLevels(0x7E, 0x7D, 30, devices(ID1), frame, frameLen);
        int sevenEs = 0;
        for (int i = 0; i < frameLen[0]; i++) {
            sevenEs += frame[i] == 0x7E ? 1 : 0;
        }
        assertEquals("only the delimiters are 7E on the wire", 2, sevenEs);
        byte[] payload = parsedPayload(frame, frameLen[0]);
        assertEquals(4, FrameBuilder.getState().getType());
        // The parsed payload gives back the three levels unescaped, then a 1 before the single
        // target, then the 10-character id from offset 4.
        assertArrayEquals(new byte[] {0x7E, 0x7D, 30, 1}, Arrays.copyOf(payload, 4));
        assertEquals(ID1, new String(payload, 4, 10));

        byte[] damaged = frame.clone();
        // The checksum sits at frameLen - 2 and the end delimiter at frameLen - 1, so frameLen - 3
        // is the last byte the XOR covers; flipping one bit there must fail the check.
        damaged[frameLen[0] - 3] ^= 0x01;
        assertFalse("a changed byte fails the XOR", FrameBuilder.parseFrame(damaged, frameLen[0]));
        damaged = frame.clone();
        // Byte 4 holds the payload length, as in the frames reply() builds, so incrementing it
        // claims one byte more than is there.
        damaged[4]++;
        assertFalse("a wrong length is refused", FrameBuilder.parseFrame(damaged, frameLen[0]));
        // Dropping the last byte removes the closing 7E.
        assertFalse("no end delimiter", FrameBuilder.parseFrame(frame, frameLen[0] - 1));
    }

    @Test
    public void maskedClockFrameDecodesToTheTimeSent() {
        FrameBuilder.encodeCalibrateTime(25, 12, 16, 19, 34, 0, 3, devices(ID1), frame, frameLen);
        byte[] p = parsedPayload(frame, frameLen[0]);
        assertEquals(6, FrameBuilder.getState().getType());
        // Removes the masking in two layers: every payload byte is first XORed with one fixed
        // byte. The first four bytes are then XORed with fixed keys, and the next three with the
        // already recovered year, month and day. For example, q[4] ^ 25 gives back the 34 that was
        // sent.
        int[] q = new int[p.length];
        for (int i = 0; i < p.length; i++) {
            q[i] = (p[i] ^ 0x9A) & 0xFF;
        }
        int year = q[0] ^ 0xA8, month = q[1] ^ 0x53, day = q[2] ^ 0xCD;
        assertArrayEquals(new int[] {25, 12, 16, 19, 34, 0, 3},
                new int[] {year, month, day, q[3] ^ 0x92, q[4] ^ year, q[5] ^ month, q[6] ^ day});
        // After the seven clock bytes the payload counts its one target id.
        assertEquals(1, q[7]);
    }

    @Test
    public void scheduleFrameListsFadeLevelPointsAndTargets() {
        com.raltanor.control.model.StepList steps = new com.raltanor.control.model.StepList();
        steps.setFadeLevel(7);
        // Takes the app's current schedule points, so the second point's time is checked against
        // that same list.
        steps.setSteps(LedApplication.getInstance().getSchedules());
        FrameBuilder.encodeSchedule(steps, devices(ID1, ID2), frame, frameLen);
        byte[] p = parsedPayload(frame, frameLen[0]);
        assertEquals(9, FrameBuilder.getState().getType());
        // p[0] carries the fade level and p[1] the number of points.
        assertEquals(7, p[0]);
        assertEquals(5, p[1]);
        ColorPoint second = LedApplication.getInstance().getSchedules().get(1);
        // Each point takes 7 bytes from offset 2: a big-endian 4-byte time, then three levels. The
        // second point therefore starts at 2 + 7 = 9, with its levels at 13 to 15. After five
        // points the target count sits at 2 + 5 * 7 = 37, and the two 10-character ids follow from
        // 38.
        assertEquals(second.getTime(), (p[9] & 0xFF) << 24 | (p[10] & 0xFF) << 16 | (p[11] & 0xFF) << 8 | (p[12] & 0xFF));
        assertArrayEquals(new byte[] {20, 30, 40}, Arrays.copyOfRange(p, 13, 16));
        assertEquals(2, p[37]);
        assertEquals(ID1 + ID2, new String(p, 38, 20));
    }

    /**
     * Result byte, then the 10-byte id at offset 1, then any level bytes; with no levels the
     * payload is 11 bytes, so reply() makes an 18-byte frame.
     */
    private static byte[] resultFor(int result, String id, int... levels) {
        byte[] p = new byte[11 + levels.length];
        p[0] = (byte) result;
        System.arraycopy(id.getBytes(), 0, p, 1, 10);
        for (int i = 0; i < levels.length; i++) {
            p[11 + i] = (byte) levels[i];
        }
        return p;
    }

    /**
     * The parser passes each decoded reply to the service as its listener; the services here are
     * built with get() and never created.
     */
    private PacketParser parserInto(SocketService service) {
        PacketParser parser = new PacketParser();
        parser.setListener(service);
        return parser;
    }

    @Test
    public void deviceDataReplyFillsTheScanListOncePerIdWithClampedPoints() {
        byte[] p = new byte[72];
        System.arraycopy(ID1.getBytes(), 0, p, 0, 10);
        p[10] = 33;                                         // hardware version, kept to 5 bits
        byte[] activation = {25, 1, 15, 8, 30, 0};
        System.arraycopy(activation, 0, p, 14, 6);
        p[21] = 3;                                          // mode
        byte[] clock = {25, 12, 16, 19, 34, 0, 3};
        System.arraycopy(clock, 0, p, 22, 7);
        p[29] = 10; p[30] = 20; p[31] = 30;                 // manual levels
        p[32] = 9;                                          // fade level
        p[37] = 0x01; p[38] = 0x51; p[39] = (byte) 0x80;   // point 0 at 86400 + 128 s: clamped to 86400
        p[41] = 120; p[42] = -5; p[43] = 50;                // point 0 levels, clamped to 0..100
        SocketService service = Robolectric.buildService(SocketService.class).get();
        PacketParser parser = parserInto(service);
        byte[] data = reply(0x81, p);
        // The same reply parsed twice from the same address must still leave a single scan entry
        // for ID1.
        parser.parse("127.0.0.9", 29581, data, data.length);
        parser.parse("127.0.0.9", 29581, data, data.length);

        List<LedDevice> scanned = LedApplication.getInstance().scannedDevices;
        assertEquals(1, scanned.size());
        LedDevice device = scanned.get(0);
        assertEquals(ID1, device.getDeviceId());
        assertEquals("127.0.0.9", device.getAddress());
        // 33 is 100001 in binary, and keeping the low 5 bits leaves 1.
        assertEquals(1, device.getHardwareVersion());
        // Read as year, month, day, hour, minute and second, the activation bytes 25, 1, 15, 8, 30
        // and 0 give this string, with the seconds dropped.
        assertEquals("2025-01-15 08:30", device.getActivationTime());
        assertEquals(3, device.getMode());
        assertEquals(19, device.getClockHour());
        assertEquals(34, device.getClockMinute());
        assertArrayEquals(new int[] {10, 20, 30}, device.getRgb());
        assertEquals(9, device.getFadeLevel());
        assertEquals(5, device.getPoints().size());
        assertEquals(86400, device.getPoints().get(0).getTime());
        // Levels 120 and -5 come back as 100 and 0, and 50 is kept.
        assertArrayEquals(new int[] {100, 0, 50}, device.getPoints().get(0).getRgb());
    }

    @Test
    public void setRepliesCountOnlyAsSuccessWithResultAndId() {
        SocketService service = Robolectric.buildService(SocketService.class).get();
        PacketParser parser = parserInto(service);
        List<LedDevice> replied = LedApplication.getInstance().allDevices;

        // Result 0 marks a failure, and the reply is not counted.
        byte[] failed = reply(0x85, resultFor(0, ID1));
        parser.parse("127.0.0.1", 29581, failed, failed.length);
        // An 0x88 reply carrying an extra byte after the id is not counted either, even with
        // result 1.
        byte[] tooLong = reply(0x88, resultFor(1, ID1, 0));
        parser.parse("127.0.0.1", 29581, tooLong, tooLong.length);
        assertTrue(replied.isEmpty());

        // Two 18-byte success frames back to back, as one byte stream.
        byte[] twoFrames = new byte[2 * 18];
        System.arraycopy(reply(0x85, resultFor(1, ID1)), 0, twoFrames, 0, 18);
        System.arraycopy(reply(0x8C, resultFor(1, ID2)), 0, twoFrames, 18, 18);
        // Only the first 10 bytes arrive, so the first frame is still incomplete.
        parser.parse("127.0.0.1", 29581, twoFrames, 10);
        assertTrue("half a frame waits for the rest", replied.isEmpty());
        // The remaining 26 bytes are the first frame's last 8 plus the whole second frame, so both
        // now complete and are counted in order.
        parser.parse("127.0.0.1", 29581, Arrays.copyOfRange(twoFrames, 10, 36), 26);
        assertEquals(2, replied.size());
        assertEquals(ID2, replied.get(1).getDeviceId());

        // A 0x87 success with three level bytes is counted and also sets the app's primary levels.
        byte[] levels = reply(0x87, resultFor(1, ID1, 11, 22, 33));
        parser.parse("127.0.0.1", 29581, levels, levels.length);
        assertEquals(3, replied.size());
        assertArrayEquals(new int[] {11, 22, 33}, LedApplication.getInstance().getPrimaryLevels());
    }
}
