/*
 * Plays TS files from TvSession.MEDIA through the file-playback API and checks position, pause,
 * resume, seek, stop and error reports. Positions are read through position(), which waits for
 * TSPlayBackGetCurrent to pass a given value and returns -1 otherwise. TSPlayerBackGetOffSetUnit
 * gives the top of the position scale, so seeks are given as fractions of it. One test also
 * watches the audio decoder Handler's message queue to check that MPEG audio playback does not let
 * decode requests pile up.
 */
package com.selretec.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Test
    public void tsFilePlaysPausesResumesAndSeeks() throws Exception {
        TvSession s = new TvSession("air.ts");
        String file = new File(TvSession.MEDIA, "air.ts").getAbsolutePath();
        assertEquals(3, s.tv.TSPlayBackGetDuration(file));
        assertTrue(s.tv.TSPlayBackStart(file));
        s.await(FCI_TV.MSG_FIRST_VIDEO_START);
        int first = position(s, 0);
        int max = s.tv.TSPlayerBackGetOffSetUnit();
        // The first position must lie strictly between 0 and the top of the scale.
        assertTrue(first > 0 && first < max);

        assertTrue(s.tv.TSPlayBackPause());
        // The first sleep lets the pause take hold; the two readings 700 ms apart must then match.
        Thread.sleep(700);
        int paused = s.tv.TSPlayBackGetCurrent();
        Thread.sleep(700);
        assertEquals(paused, s.tv.TSPlayBackGetCurrent());
        assertTrue(s.tv.TSPlayBackResume());
        assertTrue(position(s, paused) > paused);

        s.messages.clear();
        // Three fifths into air.ts falls inside an audio PES, so playback starts on a cut one.
        assertTrue(s.tv.TSPlayBackSeek(max * 3 / 5));
        int sought = s.tv.TSPlayBackGetCurrent();
        assertTrue(sought >= 0 && sought <= max);
        assertTrue(position(s, sought) > sought);
        s.await(FCI_TV.MSG_FIRST_VIDEO_START);
        assertTrue(s.tv.TSPlayBackStop());
        // A second stop returns false because nothing is playing any more.
        assertFalse(s.tv.TSPlayBackStop());
        s.tv.deInit();
    }

    @Test
    public void mpegAudioPlaybackKeepsOneDecodeRequestPending() throws Exception {
        TvSession s = new TvSession("air-mp2.ts");
        assertTrue(s.tv.TSPlayBackStart(new File(TvSession.MEDIA, "air-mp2.ts").getAbsolutePath()));
        s.await(FCI_TV.MSG_FIRST_VIDEO_START);
        // Reads the decoder's private handler by reflection, then reaches its paused Looper queue
        // through the shadow to read the pending message count.
        Handler decoder = ReflectionHelpers.getField(AudioDecoder.getInstance(), "handler");
        ShadowPausedMessageQueue queue = Shadow.extract(decoder.getLooper().getQueue());
        int most = 0;
        int at = position(s, 0);
        // Samples the queue size each time the position advances, through the first half of the
        // file. A -1 from position() ends the loop early and then fails the at > 0 check.
        for (; at > 0 && at < s.tv.TSPlayerBackGetOffSetUnit() / 2; at = position(s, at))
            most = Math.max(most, queue.internalGetSize());
        assertTrue(at > 0);
        // The bound of 10 leaves room for timing jitter but not for requests piling up.
        assertTrue("pending audio decoder messages: " + most, most < 10);
        s.tv.TSPlayBackStop();
        s.tv.deInit();
    }

    /** Waits for the playback position to pass after. */
    private static int position(TvSession s, int after) throws InterruptedException {
        // 100 tries at 20 ms give about 2 s before giving up with -1.
        for (int i = 0; i < 100; i++) {
            int position = s.tv.TSPlayBackGetCurrent();
            if (position > after)
                return position;
            Thread.sleep(20);
        }
        return -1;
    }

    @Test
    public void badFilesReportPlaybackErrors() throws Exception {
        TvSession s = new TvSession("air.ts");
        File text = new File(s.dir, "notes.ts");
        // A file holding plain text must be reported as not in TS format, and a missing file as
        // SOL_ERR_FILE_OPEN below. Either code arrives in param0.
        Files.write(text.toPath(), "not a transport stream".getBytes());
        s.tv.TSPlayBackStart(text.getPath());
        assertEquals(FCI_TV.SOL_ERR_PLAYBACK_FILE_NOT_TS_FORMAT, s.await(FCI_TV.MSG_TS_PLAYBACK_ERROR_NOTIFY)[1]);
        // Each failed start is still followed by TSPlayBackStop before the next attempt.
        s.tv.TSPlayBackStop();

        s.messages.clear();
        s.tv.TSPlayBackStart(new File(s.dir, "missing.ts").getPath());
        assertEquals(FCI_TV.SOL_ERR_FILE_OPEN, s.await(FCI_TV.MSG_TS_PLAYBACK_ERROR_NOTIFY)[1]);
        s.tv.TSPlayBackStop();
        s.tv.deInit();
    }
}
