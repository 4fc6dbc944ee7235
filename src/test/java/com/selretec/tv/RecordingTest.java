/*
 * Records a playing session to MP4 or TS and checks the files and messages that result. record()
 * starts a session, sets a recording mode with the given clip size on the session folder, calls
 * RecStart for rec.mp4 and returns that file without waiting, so each test awaits its own outcome.
 * Phone.storage is called on the session folder with different values to drive the free-space
 * cases. The @After method stops and deinits whatever session s holds, so each test must assign s.
 */
package com.selretec.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selretec.tv.stubs.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private TvSession s;

    @After
    public void stop() {
        s.tv.AVStop();
        s.tv.deInit();
    }

    private File record(String media, int clipMb) throws Exception {
        s = new TvSession(media);
        s.play();
        // The recording mode is set before every RecStart and TSRecStart in this class.
        s.tv.setRecordingMode(clipMb, FCI_TV.RECORDING_INTEGRATION_PATH_MODE, s.dir.getPath());
        File mp4 = new File(s.dir, "rec.mp4");
        // Returns right after RecStart; the start notice or an error arrives later through the
        // callback.
        s.tv.RecStart(RuntimeEnvironment.getApplication(), 0, mp4.getPath(), false);
        return mp4;
    }

    @Test
    public void mp4RecordingWritesTheStreamsSamples() throws Exception {
        File mp4 = record("air.ts", 50);
        s.await(FCI_TV.MSG_START_REC_NOTIFY);
        // Looks for an H.264 start code followed by a sequence parameter set NAL header (0x67),
        // which shows video samples were written.
        assertTrue(TvSession.within(() -> mp4.length() > 0 && contains(bytes(mp4), new byte[]{0, 0, 0, 1, 0x67})));
        s.tv.RecStop(false);
    }

    @Test
    public void mp4RecordingContinuesInTheNextClip() throws Exception {
        // With a clip size of 1 the recording must carry on into rec_2.mp4, which is named after
        // the first file.
        File mp4 = record("air.ts", 1);
        s.await(FCI_TV.MSG_START_REC_NOTIFY);
        assertTrue(TvSession.within(() -> mp4.length() > 0));
        Phone.storage(s.dir, 1024 - 2);
        File clip2 = new File(s.dir, "rec_2.mp4");
        assertTrue(TvSession.within(() -> clip2.length() > 0));
        s.tv.RecStop(false);
    }

    @Test
    public void mp4RecordingStopsWithoutFreeSpace() throws Exception {
        File mp4 = record("air.ts", 50);
        // A storage value of 50, equal to the clip size, makes the recorder report a file-size
        // error and never send the start notice.
        Phone.storage(s.dir, 50);
        s.await(FCI_TV.MSG_RECORDING_FILE_SIZE_ERROR);
        assertFalse(s.got(FCI_TV.MSG_START_REC_NOTIFY));
    }

    @Test
    public void mp4RecordingToAMissingFolderFailsAndTheNextOneStarts() throws Exception {
        s = new TvSession("air.ts");
        s.play();
        s.tv.setRecordingMode(50, FCI_TV.RECORDING_INTEGRATION_PATH_MODE, s.dir.getPath());
        // A path in a folder that does not exist fails with the same file-size error. That failure
        // must not block the next RecStart to a valid path.
        s.tv.RecStart(RuntimeEnvironment.getApplication(), 0, new File(s.dir, "none/rec.mp4").getPath(), false);
        s.await(FCI_TV.MSG_RECORDING_FILE_SIZE_ERROR);
        assertFalse(s.got(FCI_TV.MSG_START_REC_NOTIFY));
        s.tv.RecStart(RuntimeEnvironment.getApplication(), 0, new File(s.dir, "rec.mp4").getPath(), false);
        s.await(FCI_TV.MSG_START_REC_NOTIFY);
        s.tv.RecStop(false);
    }

    @Test
    public void mpegAudioCannotBeRecorded() throws Exception {
        record("air-mp2.ts", 50);
        s.await(FCI_TV.MSG_UNSUPPORT_REC_NOTIFY);
    }

    @Test
    public void tsRecordingWritesWholePackets() throws Exception {
        s = new TvSession("air.ts");
        s.tv.setRecordingMode(50, FCI_TV.RECORDING_INTEGRATION_PATH_MODE, s.dir.getPath());
        File ts = new File(s.dir, "rec.ts");
        s.play();
        s.tv.TSRecStart(ts.getPath());
        s.await(FCI_TV.MSG_START_REC_NOTIFY);
        assertTrue(TvSession.within(() -> ts.length() > 0));
        s.tv.TSRecStop();
        // A valid recording is reported only after TSRecStop, and the file is then checked packet
        // by packet for 188-byte alignment and the 0x47 sync byte.
        s.await(FCI_TV.MSG_TS_VALID_REC_NOTIFY);
        byte[] data = Files.readAllBytes(ts.toPath());
        assertTrue(data.length > 0);
        assertEquals(0, data.length % 188);
        for (int p = 0; p < data.length; p += 188)
            assertEquals(0x47, data[p]);
    }

    @Test
    public void tsRecordingOfNothingIsInvalid() throws Exception {
        s = new TvSession("air.ts");
        s.tv.setRecordingMode(50, FCI_TV.RECORDING_INTEGRATION_PATH_MODE, s.dir.getPath());
        // Started and stopped without play(), so no packet is written and the recording is
        // reported invalid.
        s.tv.TSRecStart(new File(s.dir, "empty.ts").getPath());
        s.tv.TSRecStop();
        s.await(FCI_TV.MSG_TS_INVALID_REC_NOTIFY);
        assertFalse(s.got(FCI_TV.MSG_TS_VALID_REC_NOTIFY));
    }

    @Test
    public void tsRecordingRefusedForSpaceStartsOnceThereIsSpace() throws Exception {
        s = new TvSession("air.ts");
        s.tv.setRecordingMode(50, FCI_TV.RECORDING_INTEGRATION_PATH_MODE, s.dir.getPath());
        Phone.storage(s.dir, 50);
        File ts = new File(s.dir, "rec.ts");
        s.tv.TSRecStart(ts.getPath());
        s.await(FCI_TV.MSG_RECORDING_FILE_SIZE_ERROR);
        // The error goes out before the refused start clears the recorder's flag.
        TsRecorder recorder = TsRecorder.getInstance();
        // Only once the private recording flag reads false does the test raise the storage to 1024
        // and start again.
        assertTrue(TvSession.within(() -> !(boolean) ReflectionHelpers.getField(recorder, "recording")));
        Phone.storage(s.dir, 1024);
        s.tv.TSRecStart(ts.getPath());
        s.await(FCI_TV.MSG_START_REC_NOTIFY);
        s.tv.TSRecStop();
    }

    /**
     * Wraps the checked IOException so the read can be used inside the within lambda.
     */
    private static byte[] bytes(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Brute-force search that tries every start index where part still fits and returns at the
     * first full match. An empty part matches at index 0, even in empty data.
     */
    static boolean contains(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++)
                if (data[i + j] != part[j])
                    continue outer;
            return true;
        }
        return false;
    }
}
