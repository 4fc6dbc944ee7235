package com.selretec.tv.stubs;

import android.view.Surface;

import com.selretec.tv.Faudio;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Stand-in for the software codec (native library Faudio over ffmpeg), not rebuilt: it decodes
 * nothing. It keeps the frames pushed to it, reports the first video frame, turns each MPEG audio
 * frame into silent PCM of that frame's length, and hands a capture a plain RGBA frame.
 */
@Implements(Faudio.class)
public class ShadowFaudio {
    private static final int WIDTH = 352;
    private static final int HEIGHT = 288;
    private static final ArrayDeque<Object[]> audio = new ArrayDeque<>();
    private static byte[] lastVideo;
    private static boolean videoShown;

    @Implementation
    protected static int fInit() {
        return 0;
    }

    @Implementation
    protected static int fdeInit() {
        synchronized (audio) {
            audio.clear();
        }
        return 0;
    }

    @Implementation
    protected static int fAudioStart(int codecID, int channels, int sampleRate) {
        return fdeInit();
    }

    @Implementation
    protected static void fAudioStop() {
        fdeInit();
    }

    @Implementation
    protected static int fcheckPushAble(int size) {
        synchronized (audio) {
            return audio.size() < 16 ? 1 : 0;
        }
    }

    @Implementation
    protected static int fpushAudioData(byte[] data, int len, long timeUs) {
        synchronized (audio) {
            audio.add(new Object[]{Arrays.copyOf(data, len), timeUs});
        }
        return 0;
    }

    /** Decodes one kept frame: 1 when PCM went out, 0 when none was waiting. */
    @Implementation
    protected static int fAudioDecode() {
        Object[] frame;
        synchronized (audio) {
            frame = audio.poll();
        }
        if (frame == null)
            return 0;
        byte[] data = (byte[]) frame[0];
        int[] h = ShadowBaseBandHandler.audioFrame(data, 0, data.length);
        if (h == null)
            return 1;
        byte[] pcm = new byte[h[3] * h[1] * 2];
        Faudio.outPCMdata(pcm, pcm.length, (Long) frame[1], h[1], h[2]);
        return 1;
    }

    @Implementation
    protected static void fSetSurface(Surface surface) {
    }

    @Implementation
    protected static int fVideoStart(int codecID, int width, int height) {
        videoShown = false;
        return 0;
    }

    @Implementation
    protected static int fVideoStop() {
        return 0;
    }

    @Implementation
    protected static int fpushVideoData(byte[] data, int len, long timeUS) {
        lastVideo = Arrays.copyOf(data, len);
        if (!videoShown) {
            videoShown = true;
            Faudio.outYUVdata(null, null, null, 0, 0, 0, WIDTH, HEIGHT, WIDTH, timeUS);
        }
        if (Faudio.IsCapture() == 1) {
            byte[] rgba = new byte[WIDTH * HEIGHT * 4];
            Arrays.fill(rgba, (byte) 0x80);
            Faudio.outlinedYUVdata(rgba, rgba.length, timeUS, WIDTH, HEIGHT);
        }
        return 0;
    }
}
