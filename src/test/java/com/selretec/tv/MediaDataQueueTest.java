/*
 * Checks that a MediaDataQueue built with 2 and 2 accepts two entries, returns 0 for a third, and
 * afterwards gives null from dequeue, so the overflow discards what was queued.
 */
package com.selretec.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaDataQueueTest {

    @Test
    public void queueResetsWhenItsCapacityIsFilled() throws Exception {
        MediaDataQueue q = new MediaDataQueue(2, 2);
        assertEquals(1, q.enqueue(new byte[1], 1, 1));
        assertEquals(1, q.enqueue(new byte[2], 2, 2));
        assertEquals(0, q.enqueue(new byte[3], 3, 3));
        assertNull(q.dequeue());
    }
}
