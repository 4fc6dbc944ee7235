/*
 * Calls the tuner-side BaseBandHandler callbacks directly, taking the instance from IPlayer's
 * static baseBand field, and checks what reaches the app's callback through TvSession. Caption and
 * superimpose units carry UTF-16BE text plus an 18-int metadata array, and a unit with the
 * end-session flag closes them. In middleware mode 2 they come out as HTML-like markup, and in
 * mode 0 as NotifyMSG records. A third test sends EWS, B-CAS card, Ginga TS and EPG notices and
 * counts what arrives.
 */
package com.selretec.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {

    private static BaseBandHandler tuner() {
        return ReflectionHelpers.getStaticField(IPlayer.class, "baseBand");
    }

    /** Caption metadata: colour, size, flash and y position; the rest zero. */
    private static int[] meta(int color, int size, int y) {
        int[] meta = new int[18];
        meta[0] = color;
        meta[1] = size;
        meta[4] = y;
        return meta;
    }

    /** Sends one caption or superimpose unit as the native side does. */
    private static void send(BaseBandHandler tuner, boolean caption, byte[] data, int endSession, int[] meta) {
        // The fourth argument, the one that becomes capClear in mode 0, stays 0 here; the fifth is
        // the end-session flag.
        if (caption)
            tuner.NotifySubtitleCallback(data, data.length, 0, (byte) 0, (byte) endSession, (byte) 0, meta);
        else
            tuner.NotifySuperimposeCallback(data, data.length, 0, (byte) 0, (byte) endSession, (byte) 0, meta);
    }

    private static void text(BaseBandHandler tuner, boolean caption, String text, int color, int size, int y) {
        // UTF-16BE gives two bytes per character, so "A<b" is sent as 6 bytes.
        send(tuner, caption, text.getBytes(StandardCharsets.UTF_16BE), 0, meta(color, size, y));
    }

    @Test
    public void textCaptionsBecomeMarkup() throws Exception {
        FCI_TV.ChangeMWMode(2);
        TvSession s = new TvSession("air.ts");
        s.play();
        BaseBandHandler tuner = tuner();
        // The caption path and then the superimpose path each get the same two lines and an empty
        // end-session unit, so both must build identical markup.
        for (boolean caption : new boolean[]{true, false}) {
            text(tuner, caption, "A<b", 2, 1, 100);
            text(tuner, caption, "c&d", 7, 2, 200);
            send(tuner, caption, new byte[0], 1, meta(0, 0, 0));
        }
        // The expected markup follows these rules. Text is HTML-escaped, colour 2 gives red and
        // colour 7 gives cyan, size 2 adds big while size 1 adds nothing, and consecutive units
        // are joined with br.
        String markup = "<font color=\"red\">A&lt;b</font><br><font color=\"cyan\"><big>c&amp;d</big></font>";
        assertEquals(markup, s.await(FCI_TV.MSG_SUPERIMPOSE_NOTIFY)[3]);
        assertEquals(markup, s.await(FCI_TV.MSG_CAPTION_NOTIFY)[3]);

        // Count notifications carry the count in param0, index 1 of the recorded message.
        tuner.NotifyUpdateNumOfCaption(2);
        tuner.NotifyUpdateNumOfAudio(1);
        assertEquals(2, s.await(FCI_TV.MSG_UPDATANUMOF_CAPTION_NOFITY)[1]);
        assertEquals(1, s.await(FCI_TV.MSG_UPDATANUMOF_ADUIO_NOTIFY)[1]);
        s.tv.AVStop();
        s.tv.deInit();
    }

    @Test
    public void captionRecordsArePassedDirect() throws Exception {
        FCI_TV.ChangeMWMode(0);
        TvSession s = new TvSession("air.ts");
        s.play();
        BaseBandHandler tuner = tuner();
        byte[] unit = {1, 2, 3, 4, 5};
        int[] meta = meta(3, 1, 40);
        // The first record has the clear flag and no data, the second carries the unit, and the
        // third ends the session. In mode 0 these are forwarded as NotifyMSG objects rather than
        // joined into markup.
        tuner.NotifySubtitleCallback(new byte[0], 0, 0, (byte) 1, (byte) 0, (byte) 0, meta);
        tuner.NotifySubtitleCallback(unit, unit.length, 0, (byte) 0, (byte) 0, (byte) 0, meta);
        tuner.NotifySubtitleCallback(new byte[0], 0, 0, (byte) 0, (byte) 1, (byte) 0, meta);
        tuner.NotifySuperimposeCallback(unit, unit.length, 0, (byte) 1, (byte) 0, (byte) 0, meta);

        // The superimpose unit arrives as the same array (assertSame) with its clear flag in
        // capClear. The caption below is compared by content only.
        NotifyMSG superimpose = (NotifyMSG) s.await(FCI_TV.MSG_SUPERIMPOSE_NOTIFY_DIRECT)[4];
        assertSame(unit, superimpose.capData);
        assertEquals(1, superimpose.capClear);
        // Caption records are looked up by length among all recorded messages rather than awaited
        // by type, so the test polls for up to 5 s.
        for (int i = 0; i < 100 && captionWith(s, unit.length) == null; i++)
            Thread.sleep(50);
        NotifyMSG caption = captionWith(s, unit.length);
        assertArrayEquals(unit, caption.capData);
        assertArrayEquals(meta, caption.capInfo);
        // In mode 0 no markup caption message is sent at all.
        assertFalse(s.got(FCI_TV.MSG_CAPTION_NOTIFY));

        // Units that fill the 64 KiB session buffer leave room for their records and the end marker.
        byte[] small = new byte[100];
        // 400 units of 100 bytes make 40000 data bytes. The assertion only needs one 100-byte
        // record to reach the app after the end marker.
        tuner.NotifySubtitleCallback(new byte[0], 0, 0, (byte) 1, (byte) 0, (byte) 0, meta);
        for (int i = 0; i < 400; i++)
            tuner.NotifySubtitleCallback(small, small.length, 0, (byte) 0, (byte) 0, (byte) 0, meta);
        tuner.NotifySubtitleCallback(new byte[0], 0, 0, (byte) 0, (byte) 1, (byte) 0, meta);
        assertTrue(TvSession.within(() -> captionWith(s, small.length) != null));
        s.tv.AVStop();
        s.tv.deInit();
        FCI_TV.ChangeMWMode(2);
    }

    /**
     * Returns the first direct caption record whose capLen equals length, or null if none has
     * arrived yet.
     */
    private static NotifyMSG captionWith(TvSession s, int length) {
        for (Object[] m : s.messages)
            if ((int) m[0] == FCI_TV.MSG_CAPTION_NOTIFY_DIRECT && ((NotifyMSG) m[4]).capLen == length)
                return (NotifyMSG) m[4];
        return null;
    }

    @Test
    public void broadcastNoticesReachTheApp() throws Exception {
        TvSession s = new TvSession("air.ts");
        BaseBandHandler tuner = tuner();
        int[] ews = {7, 8};
        // The B-CAS ready and Ginga TS notices are each sent twice, once with a short length and
        // once in full. Only the 20-byte card data and the 188-byte packet are expected through,
        // which makes exactly six messages: EWS, card ready, card removed, not available, NCL and
        // EPG.
        tuner.NotifyEWSCallback(1, 2, ews.length, ews);
        tuner.NotifyBCASReadyCallback(new byte[19], 19);
        tuner.NotifyBCASReadyCallback(new byte[20], 20);
        tuner.NotifyBCASRemoved();
        tuner.NotifyProgramNotAvailable();
        tuner.NotifyGingaTS(100, new byte[100]);
        tuner.NotifyGingaTS(188, new byte[188]);
        tuner.NotifyEPGUpdate(3);

        Object[] ewsMessage = s.await(FCI_TV.MSG_EWS_NOTIFY);
        assertEquals(1, ewsMessage[1]);
        // The EWS array is passed on as the same object, not a copy.
        assertSame(ews, ewsMessage[4]);
        assertEquals(20, ((byte[]) s.await(FCI_TV.MSG_BCAS_CARD_READY)[4]).length);
        assertEquals(188, ((byte[]) s.await(FCI_TV.MSG_NCL_NOTIFY)[4]).length);
        assertEquals(3, s.await(FCI_TV.MSG_EPG_UPDATE_NOTIFY)[1]);
        s.await(FCI_TV.MSG_BCAS_CARD_REMOVED);
        s.await(FCI_TV.MSG_PROGRAM_NOT_AVAILABLE_NOTIFY);
        assertEquals(6, s.messages.size());

        // An EWS with a count of zero arrives as the seventh message with a null object.
        tuner.NotifyEWSCallback(1, 2, 0, ews);
        assertNull(s.messages.get(6)[4]);
        s.tv.deInit();
    }
}
