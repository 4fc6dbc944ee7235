/*
 * Checks the path from decoded audio to AudioTrack through ShadowAudioTrack's listener, which
 * records each PCM buffer written and the track it went to. The first test compares interleaved
 * 16-bit stereo samples to see that the left-only audio mode makes both channels equal, then reads
 * the track's volume field by reflection. The second feeds a frame in a different format through
 * Faudio.outPCMdata and expects the original stereo track to be released.
 */
package com.selretec.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AudioOutputTest {

    @Test
    public void audioModeAndVolumeReachTheTrack() throws Exception {
        List<byte[]> pcm = new CopyOnWriteArrayList<>();
        AudioTrack[] track = new AudioTrack[1];
        ShadowAudioTrack.addAudioDataListener((t, data, format) -> {
            track[0] = t;
            pcm.add(data);
        });
        TvSession s = new TvSession("air.ts");
        s.play();
        assertFalse(bothChannelsEqual(written(pcm)));

        s.tv.setAudioMode(FCI_TV.AUDIO_MODE_LEFT);
        assertEquals(FCI_TV.AUDIO_MODE_LEFT, s.tv.getAudioMode());
        // The sleep lets buffers decoded before the mode change go out first; only buffers that
        // arrive after the clear are checked.
        Thread.sleep(200);
        pcm.clear();
        assertTrue(bothChannelsEqual(written(pcm)));

        s.tv.setVolume(0.5f);
        assertEquals(0.5f, (float) ReflectionHelpers.getField(track[0], "mLeftVolume"), 0.001f);
        s.tv.AVStop();
        s.tv.deInit();
    }

    @Test
    public void decodedAudioInANewFormatGetsANewTrack() throws Exception {
        TvSession s = new TvSession("air-mp2.ts");
        s.play();
        AudioTrack stereo = AudioController.getInstance().audioTrack;
        Faudio.outPCMdata(new byte[1152 * 2], 1152 * 2, 0, 1, 32000);
        // The track is rebuilt for the new format and the old one released.
        assertTrue(TvSession.within(() -> stereo.getState() == AudioTrack.STATE_UNINITIALIZED));
        s.tv.AVStop();
        s.tv.deInit();
    }

    /**
     * Polls up to 100 times at 50 ms (about 5 s) until at least three buffers have arrived. The
     * copy-on-write list tolerates the listener adding while this loop reads.
     */
    private static List<byte[]> written(List<byte[]> pcm) throws InterruptedException {
        for (int i = 0; i < 100 && pcm.size() < 3; i++)
            Thread.sleep(50);
        assertTrue(pcm.size() >= 3);
        return pcm;
    }

    /**
     * Reads each 4-byte frame as left and right 16-bit samples and requires them to match byte for
     * byte. A trailing partial frame is ignored, and an empty list counts as equal.
     */
    private static boolean bothChannelsEqual(List<byte[]> pcm) {
        for (byte[] data : pcm)
            for (int i = 0; i + 3 < data.length; i += 4)
                if (data[i] != data[i + 2] || data[i + 1] != data[i + 3])
                    return false;
        return true;
    }
}
