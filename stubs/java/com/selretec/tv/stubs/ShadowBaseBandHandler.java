package com.selretec.tv.stubs;

import com.selretec.tv.BaseBandHandler;
import com.selretec.tv.FCI_TV;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the tuner (native library baseband_jni): a device and its demultiplexer, not
 * rebuilt. Its broadcast is the MPEG-TS file named by the system property tuner.air. Scanning reads
 * PAT, PMT and SDT; a started programme is played in real time from its PTS (looping on air, once
 * for a file) through the Notify* entry points, as the native side calls them. Captions, EPG, EWS,
 * B-CAS and Ginga are middleware it does not decode.
 */
@Implements(BaseBandHandler.class)
public class ShadowBaseBandHandler {
    private static final int[] AAC_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    private static final int[][] MPEG1_KBPS = {
            {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}};

    @RealObject
    private BaseBandHandler real;
    private int standard;
    private volatile boolean scanning;
    private int scanned;
    private volatile Thread player;
    private volatile boolean paused;
    private byte[] serviceName;
    private int[] program;
    private int audioChannels;
    private final OutputStream[] copies = new OutputStream[2];
    private int recorded;
    private final Map<Integer, Byte> registers = new HashMap<>();

    /** PSI of a TS file: programs as {number, pmtPid, videoPid, videoType, audioPid, audioType, videos, audios}. */
    static final class Air {
        final byte[] ts;
        final List<int[]> programs = new ArrayList<>();
        final Map<Integer, String[]> names = new HashMap<>();
        long firstPts = Long.MAX_VALUE;
        long lastPts = Long.MIN_VALUE;

        Air(byte[] ts) {
            this.ts = ts;
            for (int p = 0; p + 188 <= ts.length; p += 188) {
                if ((ts[p + 1] & 0x40) == 0)
                    continue;
                int pid = pid(ts, p);
                int o = payload(ts, p);
                int s = o + 1 + (ts[o] & 0xff);
                if (pid == 0 && programs.isEmpty()) {
                    for (int e = s + 8; e < s + 3 + sectionLength(ts, s) - 4; e += 4)
                        if (u16(ts, e) != 0)
                            programs.add(new int[]{u16(ts, e), u16(ts, e + 2) & 0x1fff, 0, 0, 0, 0, 0, 0});
                } else if (pid == 0x11 && (ts[s] & 0xff) == 0x42 && names.isEmpty()) {
                    for (int e = s + 11; e < s + 3 + sectionLength(ts, s) - 4; e += 5 + (u16(ts, e + 3) & 0xfff))
                        for (int d = e + 5; d < e + 5 + (u16(ts, e + 3) & 0xfff); d += 2 + (ts[d + 1] & 0xff))
                            if ((ts[d] & 0xff) == 0x48)
                                names.put(u16(ts, e), new String[]{text(ts, d + 4, ts[d + 3] & 0xff),
                                        text(ts, d + 5 + (ts[d + 3] & 0xff), ts[d + 4 + (ts[d + 3] & 0xff)] & 0xff)});
                } else if ((ts[s] & 0xff) == 0x02 && program(pid) != null && program(pid)[6] + program(pid)[7] == 0) {
                    int[] prog = program(pid);
                    for (int e = s + 12 + (u16(ts, s + 10) & 0xfff); e < s + 3 + sectionLength(ts, s) - 4; e += 5 + (u16(ts, e + 3) & 0xfff)) {
                        int type = ts[e] & 0xff;
                        if (type == 0x1b || type == 0x01 || type == 0x02) {
                            if (prog[6]++ == 0) {
                                prog[2] = u16(ts, e + 1) & 0x1fff;
                                prog[3] = type == 0x1b ? 1 : 2;
                            }
                        } else if (type == 0x0f || type == 0x03 || type == 0x04) {
                            if (prog[7]++ == 0) {
                                prog[4] = u16(ts, e + 1) & 0x1fff;
                                prog[5] = type == 0x0f ? 2 : 5;
                            }
                        }
                    }
                } else if (o + 14 <= p + 188 && u16(ts, o) == 0 && (ts[o + 2] & 0xff) == 1 && (ts[o + 7] & 0x80) != 0) {
                    long pts = pts(ts, o + 9);
                    firstPts = Math.min(firstPts, pts);
                    lastPts = Math.max(lastPts, pts);
                }
            }
        }

        private int[] program(int pmtPid) {
            for (int[] prog : programs)
                if (prog[1] == pmtPid)
                    return prog;
            return null;
        }

        String[] names(int[] prog) {
            String[] n = names.get(prog[0]);
            return n != null ? n : new String[]{"", ""};
        }
    }

    static int pid(byte[] ts, int p) {
        return u16(ts, p + 1) & 0x1fff;
    }

    static int payload(byte[] ts, int p) {
        return p + 4 + ((ts[p + 3] & 0x20) != 0 ? 1 + (ts[p + 4] & 0xff) : 0);
    }

    static int u16(byte[] b, int o) {
        return ((b[o] & 0xff) << 8) | (b[o + 1] & 0xff);
    }

    static int sectionLength(byte[] b, int s) {
        return u16(b, s + 1) & 0xfff;
    }

    static long pts(byte[] b, int o) {
        return ((long) (b[o] & 0x0e) << 29) | ((long) (b[o + 1] & 0xff) << 22) | ((long) (b[o + 2] & 0xfe) << 14)
                | ((b[o + 3] & 0xff) << 7) | ((b[o + 4] & 0xff) >> 1);
    }

    /** DVB text: a leading character-table byte is skipped, the rest read as ISO-8859-1. */
    static String text(byte[] b, int o, int len) {
        if (len > 0 && (b[o] & 0xff) < 0x20) {
            o++;
            len--;
        }
        return new String(b, o, len, StandardCharsets.ISO_8859_1);
    }

    /**
     * The audio frame header at b[o]: {notify type, channels, rate, samples, frame length}, or null.
     * ADTS AAC is type 2 (4 with CRC); MPEG-1 audio layers I to III are type 5.
     */
    public static int[] audioFrame(byte[] b, int o, int end) {
        if (o + 7 > end || (b[o] & 0xff) != 0xff || (b[o + 1] & 0xe0) != 0xe0)
            return null;
        if ((b[o + 1] & 0x06) == 0) {
            int len = ((b[o + 3] & 3) << 11) | ((b[o + 4] & 0xff) << 3) | ((b[o + 5] & 0xff) >> 5);
            int channels = ((b[o + 2] & 1) << 2) | ((b[o + 3] >> 6) & 3);
            return new int[]{(b[o + 1] & 1) == 1 ? 2 : 4, channels, AAC_RATES[(b[o + 2] >> 2) & 0xf], 1024, len};
        }
        int layer = 3 - ((b[o + 1] >> 1) & 3);
        int rateIndex = (b[o + 2] >> 2) & 3;
        if ((b[o + 1] & 0x18) != 0x18 || layer > 2 || rateIndex == 3)
            return null;
        int rate = new int[]{44100, 48000, 32000}[rateIndex];
        int bitRate = MPEG1_KBPS[layer][(b[o + 2] >> 4) & 0xf] * 1000;
        int pad = (b[o + 2] >> 1) & 1;
        int len = layer == 0 ? (12 * bitRate / rate + pad) * 4 : 144 * bitRate / rate + pad;
        return new int[]{5, ((b[o + 3] >> 6) & 3) == 3 ? 1 : 2, rate, layer == 0 ? 384 : 1152, len};
    }

    private static String air() {
        return System.getProperty("tuner.air");
    }

    private byte[] encode(String s, boolean utf16le) {
        return s.getBytes(utf16le ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
    }

    private boolean japan() {
        return standard == 0 || standard == 3 || standard == 6;
    }

    @Implementation
    protected int Initialize(int region, String uuid) {
        standard = region;
        return 0;
    }

    @Implementation
    protected int Finalize() {
        scanning = false;
        StopService();
        return 0;
    }

    @Implementation
    protected int ScanStart(byte flag) {
        scanning = true;
        new Thread(this::scan, "tuner scan").start();
        return 0;
    }

    @Implementation
    protected int ScanStartRegion(int[] region) {
        return ScanStart((byte) 1);
    }

    @Implementation
    protected int ScanStop() {
        scanning = false;
        return 0;
    }

    @Implementation
    protected int IsScanning() {
        return scanning ? 1 : 0;
    }

    @Implementation
    protected int LoadScanList() {
        return scanned;
    }

    private void scan() {
        try {
            Air air = new Air(Files.readAllBytes(Paths.get(air())));
            int found = 0;
            for (int[] prog : air.programs) {
                if (!scanning)
                    return;
                String[] names = air.names(prog);
                real.NotifyServiceInfo(found, encode(names[1], japan()), (byte) 0, (byte) prog[3], (byte) prog[5],
                        (byte) 1, prog[0], found, 0, (byte) 0);
                found++;
                scanned = found;
                if (!scanning)
                    return;
                real.NotifyScanningProgress(100 * found / air.programs.size(), found, 0, encode(names[0], japan()));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            scanning = false;
        }
    }

    @Implementation
    protected int StartService(int index) {
        return start(air(), 0, index, true) > 0 ? 0 : -1;
    }

    @Implementation
    protected int StartFreqService(long frequency) {
        return StartService(0);
    }

    @Implementation
    protected long StartPlayback(String path, long offset) {
        return start(path, offset, 0, false);
    }

    @Implementation
    protected int StopService() {
        Thread t = player;
        player = null;
        paused = false;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return 0;
    }

    @Implementation
    protected int PlaybackPause() {
        paused = true;
        return 0;
    }

    @Implementation
    protected int PlaybackResume() {
        paused = false;
        return 0;
    }

    @Implementation
    protected int GetDurationPlaybackFile(String path) {
        try {
            Air air = new Air(Files.readAllBytes(Paths.get(path)));
            return (int) Math.round((air.lastPts - air.firstPts) / 90000.0);
        } catch (IOException e) {
            return FCI_TV.SOL_ERR_FILE_OPEN;
        }
    }

    @Implementation
    protected byte[] GetServiceName() {
        return serviceName;
    }

    @Implementation
    protected int GetVideoNum() {
        return program == null ? 0 : program[6];
    }

    @Implementation
    protected int GetAudioNum() {
        return program == null ? 0 : program[7];
    }

    @Implementation
    protected int GetCurAudioChannelNum() {
        return audioChannels;
    }

    @Implementation
    protected int RegWriteByte(int address, byte data) {
        registers.put(address, data);
        return 0;
    }

    @Implementation
    protected int RegReadByte(int address) {
        return registers.getOrDefault(address, (byte) 0) & 0xff;
    }

    @Implementation
    protected int TSRecStart(String name) {
        return copyTo(0, name);
    }

    @Implementation
    protected int TSRecStop() {
        int written = recorded;
        copyTo(0, null);
        return written > 0 ? 0 : -100;
    }

    @Implementation
    protected int StartTSDump(int select, String name) {
        return copyTo(1, name);
    }

    @Implementation
    protected int StopTSDump() {
        return copyTo(1, null);
    }

    /** Closes copy i and, with a name, opens it again on that file. */
    private synchronized int copyTo(int i, String name) {
        try {
            if (copies[i] != null)
                copies[i].close();
            copies[i] = null;
            if (i == 0)
                recorded = 0;
            if (name != null)
                copies[i] = new FileOutputStream(name);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    private synchronized void copy(byte[] ts, int p) throws IOException {
        for (OutputStream out : copies)
            if (out != null)
                out.write(ts, p, 188);
        if (copies[0] != null)
            recorded++;
    }

    /** Starts playing program index from offset; the file's size, or a SOL_ERR code. */
    private long start(String path, long offset, int index, boolean air) {
        StopService();
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            return FCI_TV.SOL_ERR_FILE_OPEN;
        }
        if (bytes.length == 0 || bytes[0] != 0x47)
            return FCI_TV.SOL_ERR_PLAYBACK_FILE_NOT_TS_FORMAT;
        if (bytes.length % 188 != 0)
            return FCI_TV.SOL_ERR_PLAYBACK_FILE_INVALID_NOT_188;
        Air ts = new Air(bytes);
        if (index < 0 || index >= ts.programs.size())
            return -1;
        int[] prog = ts.programs.get(index);
        program = prog;
        serviceName = ts.names(prog)[1].getBytes(japan() ? StandardCharsets.UTF_16LE : StandardCharsets.UTF_16BE);
        Thread t = new Thread(() -> play(ts, prog, (int) (offset - offset % 188), air), "tuner");
        player = t;
        t.start();
        return ts.ts.length;
    }

    private void play(Air air, int[] prog, int offset, boolean loop) {
        ByteArrayOutputStream[] pes = {new ByteArrayOutputStream(), new ByteArrayOutputStream()};
        long[] pesPts = {-1, -1};
        int[] pesOffset = new int[2];
        long[] clock = {System.nanoTime(), -1, 0};
        try {
            do {
                for (int p = offset; p + 188 <= air.ts.length && player == Thread.currentThread(); p += 188) {
                    while (paused && player == Thread.currentThread()) {
                        Thread.sleep(10);
                        clock[0] += 10_000_000L;
                    }
                    copy(air.ts, p);
                    int pid = pid(air.ts, p);
                    int o = payload(air.ts, p);
                    boolean start = (air.ts[p + 1] & 0x40) != 0;
                    if (pid == prog[1] && start)
                        real.NotifyVideoConfigInfo(prog[3]);
                    int k = pid == prog[2] ? 0 : pid == prog[4] ? 1 : -1;
                    if (k < 0 || o >= p + 188)
                        continue;
                    if (start) {
                        deliver(k, pes[k].toByteArray(), pesPts[k], pesOffset[k], prog, clock);
                        pes[k].reset();
                        pesPts[k] = (air.ts[o + 7] & 0x80) != 0 ? pts(air.ts, o + 9) : -1;
                        pesOffset[k] = p;
                        o += 9 + (air.ts[o + 8] & 0xff);
                    }
                    pes[k].write(air.ts, o, p + 188 - o);
                }
                for (int k = 0; k < 2; k++) {
                    deliver(k, pes[k].toByteArray(), pesPts[k], pesOffset[k], prog, clock);
                    pes[k].reset();
                }
                clock[2] += air.lastPts - air.firstPts + 3003;
                offset = 0;
            } while (loop && player == Thread.currentThread());
        } catch (InterruptedException | IOException e) {
            e.printStackTrace();
        }
    }

    /** Hands one PES on at its PTS: clock is {start nanos, first PTS, PTS added by loops}. */
    private void deliver(int k, byte[] es, long pts, int offset, int[] prog, long[] clock) throws InterruptedException {
        if (es.length == 0 || pts < 0 || player != Thread.currentThread())
            return;
        if (clock[1] < 0)
            clock[1] = pts;
        long wait = (clock[0] + (pts + clock[2] - clock[1]) * 100_000 / 9 - System.nanoTime()) / 1_000_000;
        if (wait > 0)
            Thread.sleep(wait);
        pts += clock[2];
        if (k == 0 && prog[3] == 2) {
            real.NotifyVideoCallback(es, es.length, (int) (pts * 10 / 9), (byte) 0);
        } else if (k == 0) {
            for (int s = next(es, 0), e; s >= 0; s = e) {
                e = next(es, s + 3);
                int from = s + 3;
                int to = e < 0 ? es.length : (es[e - 1] == 0 ? e - 1 : e);
                byte[] nal = new byte[to - from + 4];
                nal[3] = 1;
                System.arraycopy(es, from, nal, 4, to - from);
                if ((nal[4] & 0x1f) == 7)
                    real.NotifySPSCallback(nal, nal.length);
                else if ((nal[4] & 0x1f) == 8)
                    real.NotifyPPSCallback(nal, nal.length);
                real.NotifyVideoCallback(nal, nal.length, (int) (pts * 10 / 9), (byte) 0);
            }
        } else {
            boolean first = true;
            for (int o = 0; ; ) {
                int[] h = audioFrame(es, o, es.length);
                if (h == null || h[4] <= 0 || o + h[4] > es.length)
                    break;
                if (first) {
                    audioChannels = h[1];
                    real.NotifyAudioConfigInfo(h[1], h[2], h[0], h[3], 0);
                    first = false;
                }
                byte[] frame = new byte[h[4]];
                System.arraycopy(es, o, frame, 0, h[4]);
                real.NotifyAudioCallback(frame, frame.length, (int) (pts * 10 / 9), (byte) 0, offset);
                pts += h[3] * 90000L / h[2];
                o += h[4];
            }
        }
    }

    /** Index of the next 00 00 01 start code at or after from, or -1. */
    private static int next(byte[] b, int from) {
        for (int i = from; i + 2 < b.length; i++)
            if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1)
                return i;
        return -1;
    }
}
