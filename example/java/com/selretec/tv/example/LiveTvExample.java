/*
 * Drives the public FCI_TV API the way an app would. It prepares the phone environment, then
 * registers a callback that prints every message and opens two latches, one on scan completion and
 * one on first video. It then inits, sets a surface, scans, starts AV with index 0, prints the
 * service name and stops. The latches connect the callback to the test thread. Each await has a
 * time limit, and its boolean result is printed rather than asserted, so a missed message slows
 * the run but never fails it.
 */
package com.selretec.tv.example;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.selretec.tv.FCI_TV;
import com.selretec.tv.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An app's part, run under Robolectric on the stand-ins: scan, watch the first programme of the
 * TS file named by tuner.air, stop. Run it with: mvn -B -q test -Dtest=LiveTvExample
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTvExample {
    @Test
    public void run() throws InterruptedException {
        Phone.start(new File(System.getProperty("java.io.tmpdir")), 1024);
        CountDownLatch scanned = new CountDownLatch(1);
        CountDownLatch firstVideo = new CountDownLatch(1);

        FCI_TV tv = new FCI_TV();
        tv.setCallback((msg, param0, param1, text, object) -> {
            System.out.println("message " + msg + " (" + param0 + ", " + param1 + ", " + text + ")");
            // Only a progress message whose param1 is 1 counts as the end of the scan; progress
            // messages with other values leave the latch closed.
            if (msg == FCI_TV.MSG_SCANNIG_PROGRESS_NOTIFY && param1 == 1)
                scanned.countDown();
            if (msg == FCI_TV.MSG_FIRST_VIDEO_START)
                firstVideo.countDown();
        });
        System.out.println("init " + tv.init(System.getProperty("java.io.tmpdir")));
        tv.setSurface(new Surface(new SurfaceTexture(0)));

        tv.ScanStart();
        System.out.println("scan done " + scanned.await(10, TimeUnit.SECONDS));

        tv.AVStart(0);
        System.out.println("first video " + firstVideo.await(20, TimeUnit.SECONDS));
        System.out.println("service name " + tv.GetServiceName());

        tv.AVStop();
        tv.deInit();
    }
}
