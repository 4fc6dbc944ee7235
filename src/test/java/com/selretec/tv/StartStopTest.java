/*
 * Checks that FCI_TV can be deinitialised and initialised again, with the static iPlayer cleared
 * in between. It also checks that Controller.playerDeinit still reports state 4 to the callback
 * given to playerInit.
 */
package com.selretec.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class StartStopTest {

    @Test
    public void initDeInitAndInitAgain() throws Exception {
        TvSession s = new TvSession("air.ts");
        s.tv.deInit();
        assertNull(FCI_TV.iPlayer);

        // init returns 0 on success, and a fresh scan after it still finds the service.
        assertEquals(0, s.tv.init(s.dir.getPath()));
        s.tv.ScanStart();
        assertEquals("Test One", s.await(FCI_TV.MSG_SCAN_NOTIFY)[3]);
        s.tv.deInit();
    }

    @Test
    public void deInitReachesTheStateCallbackItClears() throws Exception {
        List<Integer> states = new CopyOnWriteArrayList<>();
        Controller.getInstance().playerInit(states::add);
        Controller.getInstance().playerDeinit();
        assertTrue(TvSession.within(() -> states.contains(4)));
    }
}
