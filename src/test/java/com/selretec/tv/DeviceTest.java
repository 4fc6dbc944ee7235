/*
 * Exercises FCI_TV's query, selection and utility calls on a playing session. Most getters are
 * called only to show they return without throwing; the asserted ones pin the service name, the
 * track counts and the empty EPG strings. A register write must read back. A TS dump must hold
 * whole 188-byte packets starting with the 0x47 sync byte, and DoCapture must write a JPEG while
 * video plays and refuse after AVStop.
 */
package com.selretec.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @Test
    public void programmeInfoAndUtilitiesAnswerWhilePlaying() throws Exception {
        TvSession s = new TvSession("air.ts");
        s.play();
        assertEquals("Test One", s.tv.GetServiceName());
        assertEquals(1, s.tv.GetVideoNum());
        assertEquals(1, s.tv.GetAudioNum());
        assertEquals(2, s.tv.GetCurAudioChannelNum());
        s.tv.GetSubtitleNum();
        s.tv.GetSuperimposeNum();
        s.tv.GetCurProgramRating();
        s.tv.GetISDBMode();
        s.tv.GetSignal();
        s.tv.GetMoreSignalVal();
        s.tv.GetTSNetTime();
        s.tv.GetEPGCount(0, 0);
        assertEquals("", s.tv.GetEPGTitle(0, 0));
        assertEquals("", s.tv.GetEPGDesc(0, 0));
        s.tv.GetEPGTS(0, 0);
        s.tv.GetEPGStartTimeNDuration(0, 0);
        s.tv.GetAudioInfo(0);
        s.tv.GetSubtitleInfo(0);
        s.tv.GetSuperimposeInfo(0);
        s.tv.SelectAudioLanguage(0);
        s.tv.SelectVideoTrack(0);
        s.tv.SelectCaption(0);
        s.tv.SelectSuperimpose(0);

        s.tv.RegWriteByte(0x50, (byte) 0xa5);
        // RegReadByte's result is compared with the int 0xa5, so the byte comes back unsigned.
        assertEquals(0xa5, s.tv.RegReadByte(0x50));
        File dump = new File(s.dir, "dump.ts");
        assertEquals(0, s.tv.startDumpTS(0, dump.getPath()));
        // The dump fills after startDumpTS returns, so the test waits for its first bytes before
        // stopping it.
        assertTrue(TvSession.within(() -> dump.length() > 0));
        assertEquals(0, s.tv.stopDumpTS());
        byte[] packets = Files.readAllBytes(dump.toPath());
        assertTrue(packets.length > 0);
        // Whole packets only: the length must be a multiple of 188 and the first byte must be the
        // 0x47 sync byte.
        assertEquals(0, packets.length % 188);
        assertEquals(0x47, packets[0]);
        assertEquals(0, FCI_TV.bcasTest());
        assertEquals(0, s.tv.enableGingaNCL());
        assertEquals(0, s.tv.disableGingaNCL());
        s.tv.AVStop();
        s.tv.deInit();
    }

    @Test
    public void captureWritesAJpegWhileVideoPlays() throws Exception {
        TvSession s = new TvSession("air.ts");
        s.play();
        File jpeg = new File(s.dir, "capture.jpg");
        // DoCapture returns 1 when a capture is accepted and 0 when it is not, as after AVStop
        // below. The file appears later, hence the poll.
        assertEquals(1, s.tv.DoCapture(jpeg.getPath()));
        for (int i = 0; i < 100 && jpeg.length() == 0; i++)
            Thread.sleep(50);
        byte[] data = Files.readAllBytes(jpeg.toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, data[0]);
        assertEquals((byte) 0xD8, data[1]);

        s.tv.AVStop();
        assertEquals(0, s.tv.DoCapture(new File(s.dir, "none.jpg").getPath()));
        s.tv.deInit();
    }
}
