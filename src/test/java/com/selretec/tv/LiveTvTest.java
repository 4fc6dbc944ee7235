/*
 * Starts live playback under different codec settings and stream files, then checks the messages
 * and side effects. Each test keeps its session in s so that the @After method can stop and deinit
 * it and set the static codec choice back to 1. The tests cover the software and MediaCodec paths
 * (codec 0 is used for MediaCodec), MPEG audio decoded to PCM, an MPEG-2 video stream that has no
 * MediaCodec decoder, a resolution limit, the player info text and the setSkipAVErrorData switch.
 */
package com.selretec.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LiveTvTest {
    private TvSession s;

    @After
    public void stop() {
        s.tv.AVStop();
        s.tv.deInit();
        // SelectCodec is static, so it is reset once here instead of at the end of each test that
        // changes it.
        FCI_TV.SelectCodec(1);
    }

    @Test
    public void softwareCodecShowsFirstVideo() throws Exception {
        s = new TvSession("air.ts");
        s.play();
    }

    @Test
    public void mediaCodecShowsFirstVideo() throws Exception {
        FCI_TV.SelectCodec(0);
        s = new TvSession("air.ts");
        s.play();
    }

    @Test
    public void mpegAudioReachesTheTrackAsPcm() throws Exception {
        List<Integer> pcm = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // Only 16-bit PCM at 48000 Hz is counted, so buffers in any other format cannot
            // satisfy the wait.
            if (format.getEncoding() == AudioFormat.ENCODING_PCM_16BIT && format.getSampleRate() == 48000)
                pcm.add(data.length);
        });
        s = new TvSession("air-mp2.ts");
        s.play();
        for (int i = 0; i < 100 && pcm.size() < 3; i++)
            Thread.sleep(50);
        assertTrue(pcm.size() >= 3);
        // 1152 × 2 × 2 = 4608 bytes, which is one MPEG audio frame of 1152 samples in 16-bit
        // stereo. The first write is therefore exactly one decoded frame.
        assertEquals(Integer.valueOf(1152 * 2 * 2), pcm.get(0));
    }

    @Test
    public void mpeg2VideoHasNoMediaCodecDecoder() throws Exception {
        FCI_TV.SelectCodec(0);
        s = new TvSession("air-m2v.ts");
        // AVStart is called directly rather than through play() because no first video is
        // expected.
        s.tv.AVStart(0);
        s.await(FCI_TV.MSG_NOT_READY_VIDEO_DECODER);
        assertFalse(s.got(FCI_TV.MSG_FIRST_VIDEO_START));
    }

    @Test
    public void videoAboveTheMaxResolutionIsRefused() throws Exception {
        s = new TvSession("air.ts");
        // A 200×200 limit makes AVStart refuse this stream. The limit is set back to 720×568
        // before the test ends.
        s.tv.setMaxResolution(200, 200);
        s.tv.AVStart(0);
        s.await(FCI_TV.MSG_NOT_SUPPORT_VIDEO_RESOLUTION);
        assertFalse(s.got(FCI_TV.MSG_FIRST_VIDEO_START));
        s.tv.setMaxResolution(720, 568);
    }

    @Test
    public void playerInfoFillsTheView() throws Exception {
        s = new TvSession("air.ts");
        s.play();
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        // displayInfoToView is static and writes into the given view. Only the three labels are
        // checked, not their values.
        FCI_TV.displayInfoToView(view);
        String info = view.getText().toString();
        assertTrue(info, info.contains("audioQ = ") && info.contains("videoQ = ") && info.contains("FPS = "));
    }

    @Test
    public void skipAvErrorDataChoosesWhetherPlayWaitsForVideo() throws Exception {
        s = new TvSession("air.ts");
        // Capture is switched on before play() so the resume line written during start-up is kept.
        ShadowLog.setCaptureLogsEnabled(true);
        FCI_TV.setSkipAVErrorData((byte) 0);
        s.play();
        assertFalse(resumedMuted());

        s.tv.AVStop();
        // Messages and logs are cleared so the second play() is judged on its own output only.
        s.messages.clear();
        ShadowLog.clear();
        FCI_TV.setSkipAVErrorData((byte) 1);
        s.play();
        assertTrue(resumedMuted());
    }

    /** Whether the audio resumed muted until the first video, rather than at its volume. */
    private static boolean resumedMuted() throws InterruptedException {
        // Waits for either line, then answers by whether the mute line is present; a log holding
        // both lines counts as muted.
        assertTrue(TvSession.within(() -> logged("resume mute") || logged("resume on")));
        return logged("resume mute");
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.msg.contains(text))
                return true;
        return false;
    }
}
