/*
 * A stand-in for the LED lighting controller device, for running and testing the app without
 * hardware. It plays one or more controllers on one UDP port, answers the app's 7E frames and
 * firmware update packets as the app's code expects, and keeps the state those requests set.
 * Plain Java, no Android classes. Run: java standin.LedControllerStandIn [ID ...] (port 29581).
 */
package standin;

import com.raltanor.control.parser.CrcUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LedControllerStandIn {
    public static final int PORT = 29581;
    static final int CHUNK = 640;

    private final DatagramSocket socket;
    private final Map<String, Controller> controllers = new LinkedHashMap<>();
    private final List<String> lines = new ArrayList<>();
    private volatile boolean running;
    private Thread thread;

    public LedControllerStandIn(int port, String... ids) throws IOException {
        for (String id : ids) {
            if (id.length() != 10 || !id.chars().allMatch(ch -> ch > 0x20 && ch < 0x7D))
                throw new IllegalArgumentException("id must be 10 printable ASCII chars, no '}' or '~': " + id);
            controllers.put(id, new Controller(id));
        }
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.setBroadcast(true);
        socket.bind(new InetSocketAddress("0.0.0.0", port));
    }

    public LedControllerStandIn start() {
        running = true;
        thread = new Thread(this::serve, "led-standin");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void close() {
        running = false;
        socket.close();
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public synchronized List<String> log() {
        return new ArrayList<>(lines);
    }

    public Controller controller(String id) {
        return controllers.get(id);
    }

    public static void main(String[] args) throws Exception {
        String[] ids = args.length > 0 ? args : new String[] {"LED0000001"};
        LedControllerStandIn standIn = new LedControllerStandIn(PORT, ids).start();
        standIn.print("stand-in on 0.0.0.0:" + PORT + " playing " + String.join(" ", ids));
        standIn.thread.join();
    }

    private synchronized void print(String line) {
        lines.add(line);
        System.out.println(line);
    }

    private void serve() {
        byte[] buf = new byte[2048];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
                handleDatagram(Arrays.copyOf(buf, packet.getLength()), packet.getSocketAddress());
            } catch (IOException e) {
                if (running) print("receive failed: " + e);
            } catch (RuntimeException e) {
                print("error: " + e);
            }
        }
    }

    private void handleDatagram(byte[] d, SocketAddress from) throws IOException {
        String src = addr(from);
        if (d.length >= 4 && d[0] == 0 && d[1] == 0 && d[2] == 0 && d[3] == 2) {
            handleOta(d, from, src);
            return;
        }
        // The app sends one frame per datagram, but every 7E ... 7E pair is taken as a frame.
        int i = 0;
        while (true) {
            int start = indexOf7E(d, i);
            int end = start < 0 ? -1 : indexOf7E(d, start + 1);
            if (end < 0) break;
            handleFrame(d, start + 1, end, from, src);
            i = end + 1;
        }
    }

    private static int indexOf7E(byte[] d, int from) {
        for (int i = from; i < d.length; i++) if (d[i] == 0x7E) return i;
        return -1;
    }

    /** Handles the escaped bytes d[from..to), between the two delimiters. */
    private void handleFrame(byte[] d, int from, int to, SocketAddress sender, String src) throws IOException {
        byte[] u = new byte[to - from];
        int n = 0;
        for (int i = from; i < to; i++) {
            if (d[i] == 0x7D) {
                if (i + 1 >= to || (d[i + 1] != 0x01 && d[i + 1] != 0x02)) {
                    print("drop frame from " + src + ": bad escape " + hex(d, from - 1, to + 1));
                    return;
                }
                u[n++] = (byte) (d[++i] == 0x02 ? 0x7E : 0x7D);
            } else {
                u[n++] = d[i];
            }
        }
        if (n < 5 || (((u[2] & 0xFF) << 8) | (u[3] & 0xFF)) != n - 5) {
            print("drop frame from " + src + ": bad length " + hex(d, from - 1, to + 1));
            return;
        }
        byte x = 0;
        for (int i = 0; i < n - 1; i++) x ^= u[i];
        if (x != u[n - 1]) {
            print("drop frame from " + src + ": bad XOR " + hex(d, from - 1, to + 1));
            return;
        }
        int type = u[0] & 0xFF;
        byte[] p = Arrays.copyOfRange(u, 4, n - 1);
        int[] time = null;
        if (type == 0x03 || type == 0x06) {
            for (int i = 0; i < p.length; i++) p[i] ^= (byte) 0x9A;
            if (p.length < 7) {
                print("drop frame from " + src + ": short payload " + hex(p, 0, p.length));
                return;
            }
            time = unmaskTime(p);
        }
        int listAt = targetListOffset(type, p);
        boolean handled = false;
        for (Controller c : controllers.values()) {
            if (type != 0x01 && (listAt < 0 || !listed(p, listAt, c.id))) continue;
            handled = true;
            print(c.id + " <- " + hex2(type) + " from " + src + " payload " + hex(p, 0, p.length)
                    + (time == null ? "" : " time " + timeText(time)));
            byte[] reply;
            synchronized (c) {
                reply = c.apply(type, p, time);
            }
            if (reply != null) {
                byte[] frame = frame(type | 0x80, reply);
                socket.send(new DatagramPacket(frame, frame.length, sender));
                print(c.id + " -> " + hex2(type | 0x80) + " to " + src + " payload " + hex(reply, 0, reply.length));
            }
        }
        if (!handled) print("-- <- " + hex2(type) + " from " + src + " not for us or unknown type, payload " + hex(p, 0, p.length));
    }

    /** Where the count byte of the target id list sits in the (unmasked) payload, or -1. */
    private static int targetListOffset(int type, byte[] p) {
        switch (type) {
            case 0x02: {
                if (p.length < 1) return -1;
                int ls = p[0] & 0xFF;
                return p.length < 2 + ls ? -1 : 2 + ls + (p[1 + ls] & 0xFF);
            }
            case 0x03: return p.length < 9 ? -1 : 9 + 7 * (p[8] & 0xFF);
            case 0x04: return 3;
            case 0x05: case 0x07: return 1;
            case 0x06: return 7;
            case 0x08: case 0x0B: case 0x0C: return 0;
            case 0x09: return p.length < 2 ? -1 : 2 + 7 * (p[1] & 0xFF);
            default: return -1;
        }
    }

    private static boolean listed(byte[] p, int at, String id) {
        if (at >= p.length) return false;
        int count = p[at] & 0xFF;
        if (at + 1 + 10 * count > p.length) return false;
        for (int k = 0; k < count; k++) {
            if (new String(p, at + 1 + 10 * k, 10, StandardCharsets.ISO_8859_1).equals(id)) return true;
        }
        return false;
    }

    /** Decodes the 7-byte time block at p[0..6] (already XORed with 0x9A). */
    private static int[] unmaskTime(byte[] q) {
        int y = (q[0] ^ 0xA8) & 0xFF, mo = (q[1] ^ 0x53) & 0xFF, d = (q[2] ^ 0xCD) & 0xFF;
        int h = (q[3] ^ 0x92) & 0xFF;
        return new int[] {y, mo, d, h, (q[4] ^ y) & 0xFF, (q[5] ^ mo) & 0xFF, (q[6] ^ d) & 0xFF};
    }

    /** 7E T 01 LEN(BE) payload XOR 7E, escaped, as FrameBuilder.parseFrame accepts it. */
    static byte[] frame(int type, byte[] payload) {
        byte[] u = new byte[payload.length + 5];
        u[0] = (byte) type;
        u[1] = 0x01;
        u[2] = (byte) (payload.length >> 8);
        u[3] = (byte) payload.length;
        System.arraycopy(payload, 0, u, 4, payload.length);
        for (int i = 0; i < u.length - 1; i++) u[u.length - 1] ^= u[i];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x7E);
        for (byte b : u) {
            if (b == 0x7E || b == 0x7D) {
                out.write(0x7D);
                out.write(b == 0x7E ? 0x02 : 0x01);
            } else {
                out.write(b);
            }
        }
        out.write(0x7E);
        return out.toByteArray();
    }

    private void handleOta(byte[] d, SocketAddress sender, String src) throws IOException {
        if (d.length < 17) {
            print("drop OTA packet from " + src + ": too short " + hex(d, 0, d.length));
            return;
        }
        String id = new String(d, 4, 10, StandardCharsets.ISO_8859_1);
        Controller c = controllers.get(id);
        if (c == null) {
            print("-- <- OTA for " + id + " from " + src + " not for us");
            return;
        }
        byte[] reply = null;
        synchronized (c) {
            if (d.length == 19 && new String(d, 14, 5, StandardCharsets.ISO_8859_1).equals("START")) {
                print(c.id + " <- OTA START from " + src);
                c.image = new byte[0];
                c.imageComplete = false;
                reply = d.clone();
            } else if (d.length == 17 && new String(d, 14, 3, StandardCharsets.ISO_8859_1).equals("END")) {
                print(c.id + " <- OTA END from " + src + ", image " + c.image.length + " bytes");
                c.imageComplete = true;
                reply = d.clone();
            } else if (d.length >= 21) {
                int idx = ((d[14] & 0xFF) << 8) | (d[15] & 0xFF);
                int len = ((d[16] & 0xFF) << 8) | (d[17] & 0xFF);
                int crc = ((d[18] & 0xFF) << 8) | (d[19] & 0xFF);
                byte[] chunk = Arrays.copyOfRange(d, 20, Math.min(20 + len, d.length));
                String what = c.id + " <- OTA DATA idx " + idx + " len " + len + " crc " + String.format("%04X", crc) + " from " + src;
                if (20 + len > d.length || len > CHUNK || CrcUtil.crc16(chunk, len) != crc) {
                    print(what + ": bad length or CRC, no ack");
                    return;
                }
                print(what);
                c.store(idx * CHUNK, chunk);
                int ackCrc = CrcUtil.crc16(new byte[] {0x01}, 1);
                reply = Arrays.copyOf(d, 21);   // header, id and idx as received; body is one 01 byte
                reply[16] = 0;
                reply[17] = 1;
                reply[18] = (byte) (ackCrc >> 8);
                reply[19] = (byte) ackCrc;
                reply[20] = 0x01;
            } else {
                print("drop OTA packet from " + src + ": " + hex(d, 0, d.length));
                return;
            }
        }
        socket.send(new DatagramPacket(reply, reply.length, sender));
        print(c.id + " -> OTA to " + src + " " + hex(reply, 0, reply.length));
    }

    /** The state of one played controller. Requests are applied under its lock. */
    public static class Controller {
        static final int HARDWARE = 1, SOFTWARE = 2, TEMPERATURE = 25, RSSI = -60;
        static final int[] ACTIVATION = {25, 1, 15, 8, 30, 0};   // 2025-01-15 08:30:00

        public final String id;
        public volatile boolean powerOn, manual, activated, previewing, imageComplete;
        public volatile int[] levels;          // manual levels ch1..3
        public volatile int fadeLevel;         // moonlight / fade level
        public volatile int[] pointTimes;      // 5 schedule points, seconds of day
        public volatile int[][] pointLevels;   // 5 x (r, g, b)
        public volatile String ssid, password;
        private long clockOffsetMillis;        // device clock minus host clock
        private int weekdayShift;              // weekday as set minus weekday of the date
        private byte[] image = new byte[0];

        Controller(String id) {
            this.id = id;
            reset();
        }

        /** Factory state. The firmware image is kept. */
        synchronized void reset() {
            powerOn = true;
            manual = false;
            activated = true;
            previewing = false;
            levels = new int[] {50, 60, 70};
            fadeLevel = 5;
            pointTimes = new int[] {6 * 3600, 10 * 3600, 12 * 3600, 15 * 3600, 18 * 3600};
            pointLevels = new int[][] {{0, 5, 0}, {20, 30, 40}, {50, 60, 70}, {30, 40, 45}, {0, 5, 0}};
            ssid = null;
            password = null;
            clockOffsetMillis = 0;
            weekdayShift = 0;
        }

        /** The device clock now: year-2000, month, day, hour, minute, second, weekday (1=Sunday). */
        public synchronized int[] clock() {
            LocalDateTime t = LocalDateTime.now().plus(clockOffsetMillis, ChronoUnit.MILLIS);
            int dow = (weekday(t.getDayOfWeek()) - 1 + weekdayShift) % 7 + 1;
            return new int[] {t.getYear() - 2000, t.getMonthValue(), t.getDayOfMonth(), t.getHour(),
                    t.getMinute(), t.getSecond(), dow};
        }

        public synchronized byte[] image() {
            return image.clone();
        }

        private static int weekday(DayOfWeek d) {
            return d.getValue() % 7 + 1;    // Monday=1..Sunday=7 -> Sunday=1..Saturday=7
        }

        /** Sets the clock from a decoded time block; an impossible date leaves it as it was. */
        private void setClock(int[] t) {
            try {
                LocalDateTime want = LocalDateTime.of(2000 + t[0], t[1], t[2], t[3], t[4], t[5]);
                clockOffsetMillis = Duration.between(LocalDateTime.now(), want).toMillis();
                weekdayShift = Math.floorMod(t[6] - weekday(want.getDayOfWeek()), 7);
            } catch (RuntimeException e) {
                // keep the clock
            }
        }

        private void store(int at, byte[] chunk) {
            if (at + chunk.length > image.length) image = Arrays.copyOf(image, at + chunk.length);
            System.arraycopy(chunk, 0, image, at, chunk.length);
        }

        /** Applies one request (payload unmasked) and returns the reply payload, or null. */
        byte[] apply(int type, byte[] p, int[] time) {
            switch (type) {
                case 0x01:
                    return status();
                case 0x02: {
                    int ls = p[0] & 0xFF, lp = p[1 + ls] & 0xFF;
                    ssid = new String(p, 1, ls, StandardCharsets.UTF_8);
                    password = new String(p, 2 + ls, lp, StandardCharsets.UTF_8);
                    return ok();
                }
                case 0x03:
                    setClock(time);
                    fadeLevel = p[7] & 0xFF;
                    readPoints(p, 8);
                    return ok();
                case 0x04:
                    levels = new int[] {p[0] & 0xFF, p[1] & 0xFF, p[2] & 0xFF};
                    return null;
                case 0x05:
                    powerOn = p[0] != 0;
                    return ok();
                case 0x06:
                    setClock(time);
                    return ok();
                case 0x07: {
                    manual = p[0] != 0;
                    byte[] r = new byte[14];
                    System.arraycopy(ok(), 0, r, 0, 11);
                    for (int i = 0; i < 3; i++) r[11 + i] = (byte) levels[i];
                    return r;
                }
                case 0x08:
                    reset();
                    return ok();
                case 0x09:
                    previewing = true;   // the preview schedule is played, not stored
                    return ok();
                case 0x0B:
                    activated = false;
                    return ok();
                case 0x0C:
                    previewing = false;
                    return ok();
                default:
                    return null;
            }
        }

        /** Reads the point count at p[at] and up to five points after it. */
        private void readPoints(byte[] p, int at) {
            int count = Math.min(5, p[at] & 0xFF);
            int[] times = pointTimes.clone();
            int[][] lv = new int[5][];
            for (int i = 0; i < 5; i++) lv[i] = pointLevels[i].clone();
            for (int i = 0; i < count; i++) {
                int o = at + 1 + 7 * i;
                times[i] = ((p[o] & 0xFF) << 24) | ((p[o + 1] & 0xFF) << 16) | ((p[o + 2] & 0xFF) << 8) | (p[o + 3] & 0xFF);
                lv[i] = new int[] {p[o + 4] & 0xFF, p[o + 5] & 0xFF, p[o + 6] & 0xFF};
            }
            pointTimes = times;
            pointLevels = lv;
        }

        private byte[] ok() {
            byte[] r = new byte[11];
            r[0] = 1;
            System.arraycopy(id.getBytes(StandardCharsets.US_ASCII), 0, r, 1, 10);
            return r;
        }

        /** What the LEDs show now: off, the manual levels, or the schedule point in force. */
        int[] duty(int[] clock) {
            if (!powerOn) return new int[3];
            if (manual) return levels.clone();
            int now = clock[3] * 3600 + clock[4] * 60 + clock[5];
            int best = -1, last = 0;
            for (int i = 0; i < 5; i++) {
                if (pointTimes[i] <= now && (best < 0 || pointTimes[i] >= pointTimes[best])) best = i;
                if (pointTimes[i] > pointTimes[last]) last = i;
            }
            return pointLevels[best < 0 ? last : best].clone();   // before the first point: yesterday's last
        }

        /** The 72-byte 0x81 payload as SocketService.parseDeviceData reads it. */
        byte[] status() {
            byte[] s = new byte[72];
            System.arraycopy(id.getBytes(StandardCharsets.US_ASCII), 0, s, 0, 10);
            s[10] = HARDWARE;
            s[11] = SOFTWARE;
            s[12] = TEMPERATURE;
            s[13] = (byte) RSSI;
            for (int i = 0; i < 6; i++) s[14 + i] = (byte) (activated ? ACTIVATION[i] : 0);
            s[21] = (byte) ((powerOn ? 1 : 0) | (manual ? 2 : 0));
            int[] clock = clock();
            for (int i = 0; i < 7; i++) s[22 + i] = (byte) clock[i];
            for (int i = 0; i < 3; i++) s[29 + i] = (byte) levels[i];
            s[32] = (byte) fadeLevel;
            int[] duty = duty(clock);
            for (int i = 0; i < 3; i++) s[33 + i] = (byte) duty[i];
            for (int i = 0; i < 5; i++) {
                int o = 37 + 7 * i;
                for (int k = 0; k < 4; k++) s[o + k] = (byte) (pointTimes[i] >> (24 - 8 * k));
                for (int k = 0; k < 3; k++) s[o + 4 + k] = (byte) pointLevels[i][k];
            }
            return s;
        }
    }

    private static String addr(SocketAddress a) {
        InetSocketAddress i = (InetSocketAddress) a;
        return i.getAddress().getHostAddress() + ":" + i.getPort();
    }

    private static String timeText(int[] t) {
        return String.format("%02d-%02d-%02d %02d:%02d:%02d dow %d", t[0], t[1], t[2], t[3], t[4], t[5], t[6]);
    }

    private static String hex2(int b) {
        return String.format("%02X", b & 0xFF);
    }

    static String hex(byte[] b, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = Math.max(0, from); i < Math.min(to, b.length); i++) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(String.format("%02x", b[i] & 0xFF));
        }
        return sb.toString();
    }
}
