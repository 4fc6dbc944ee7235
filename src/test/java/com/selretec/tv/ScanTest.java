/*
 * Runs a channel scan on air.ts and checks its messages in middleware modes 2 and 0, and that
 * ScanStop called from inside the callback ends it. A wrapping callback records IsScanning on
 * every message before passing it on to the session's Cb. This shows that the scanner still
 * reports 1 while its notifications are delivered and 0 once the scan is done.
 */
package com.selretec.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    @Test
    public void scanReportsProgressAndTheServiceByStandard() throws Exception {
        FCI_TV.ChangeMWMode(2);
        TvSession s = new TvSession("air.ts");
        List<Integer> scanningDuringScan = new ArrayList<>();
        s.tv.setCallback((msg, p0, p1, text, obj) -> {
            scanningDuringScan.add(s.tv.IsScanning());
            s.Cb(msg, p0, p1, text, obj);
        });
        s.tv.ScanStart();
        NotifyMSG progress = (NotifyMSG) s.await(FCI_TV.MSG_SCANNIG_PROGRESS_NOTIFY)[4];
        assertEquals(100, progress.nProgress);
        assertEquals(1, progress.found);
        NotifyMSG service = (NotifyMSG) s.await(FCI_TV.MSG_SCAN_NOTIFY)[4];
        assertEquals("Test One", service.desc);
        assertEquals(1, service.vidFormat);
        assertEquals(0, s.tv.IsScanning());
        // The scan makes exactly two callbacks, and each one sees IsScanning as 1.
        assertEquals(List.of(1, 1), scanningDuringScan);
        assertEquals(1, s.tv.LoadScanList());
        s.tv.deInit();

        FCI_TV.ChangeMWMode(0);
        s.messages.clear();
        // Puts the session itself back as the callback, replacing the wrapper, before init in mode
        // 0.
        s.tv.setCallback(s);
        s.tv.init(s.dir.getPath());
        s.tv.ScanStart();
        // In mode 0 the service name comes in the text argument instead of in a NotifyMSG.
        assertEquals("Test One", s.await(FCI_TV.MSG_SCAN_NOTIFY)[3]);
        s.tv.deInit();
    }

    @Test
    public void scanStopEndsTheScan() throws Exception {
        TvSession s = new TvSession("air.ts");
        s.tv.setCallback((msg, p0, p1, text, obj) -> {
            s.Cb(msg, p0, p1, text, obj);
            // Stopping from the first callback means no progress message may follow; the 200 ms
            // sleep gives a late one time to appear.
            s.tv.ScanStop();
        });
        s.tv.ScanStart();
        s.await(FCI_TV.MSG_SCAN_NOTIFY);
        Thread.sleep(200);
        assertEquals(0, s.tv.IsScanning());
        assertFalse(s.got(FCI_TV.MSG_SCANNIG_PROGRESS_NOTIFY));
        s.tv.deInit();
    }
}
