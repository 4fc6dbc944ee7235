package com.selretec.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.selretec.tv.stubs.Phone;

import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** An app's FCI_TV on the stand-ins, keeping every message its callback received. */
class TvSession implements FCI_TV.Callback {
    static final File MEDIA = new File("src/test/resources");
    final FCI_TV tv = new FCI_TV();
    final List<Object[]> messages = new CopyOnWriteArrayList<>();
    final File dir;

    /** Puts the broadcast media on air, then inits the player with a surface. */
    TvSession(String media) throws IOException {
        dir = Files.createTempDirectory("tv").toFile();
        ShadowLog.setCaptureLogsEnabled(false);
        Phone.start(dir, 1024);
        System.setProperty("tuner.air", new File(MEDIA, media).getAbsolutePath());
        tv.setCallback(this);
        assertEquals(0, tv.init(dir.getPath()));
        tv.setSurface(new Surface(new SurfaceTexture(0)));
    }

    @Override
    public void Cb(int msgMode, int param0, int param1, String param2, Object param3) {
        messages.add(new Object[]{msgMode, param0, param1, param2, param3});
    }

    /** Starts the first programme and waits for its first video. */
    void play() throws InterruptedException {
        tv.AVStart(0);
        await(FCI_TV.MSG_FIRST_VIDEO_START);
    }

    /** The first message msg, waiting up to 20 s for it. */
    Object[] await(int msg) throws InterruptedException {
        if (!within(() -> got(msg)))
            fail("no message " + msg + " in " + codes());
        for (Object[] m : messages)
            if ((int) m[0] == msg)
                return m;
        return null;
    }

    /** Whether condition comes true within 20 s. */
    static boolean within(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(50);
        }
        return false;
    }

    boolean got(int msg) {
        return codes().contains(msg);
    }

    List<Integer> codes() {
        List<Integer> codes = new CopyOnWriteArrayList<>();
        for (Object[] m : messages)
            codes.add((Integer) m[0]);
        return codes;
    }
}
