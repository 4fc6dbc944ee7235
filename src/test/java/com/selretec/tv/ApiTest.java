/*
 * Checks two FCI_TV utilities. The first is the ARIB PNG conversion: in middleware mode 0 it
 * splices a 256-entry PLTE chunk straight after IHDR, and in mode 2 it returns null. The second is
 * the log gate: setLogLevel and the per-module switches decide which Logger calls reach the log
 * that ShadowLog captures.
 */
package com.selretec.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    @Test
    public void aribPngGetsItsPaletteAfterIhdr() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        byte[] png = out.toByteArray();

        FCI_TV.ChangeMWMode(0);
        byte[] aribPng = new FCI_TV().getPngFromAribPng(png);

        // Offset 33 is the end of IHDR: an 8-byte PNG signature plus IHDR's 4 length, 4 type, 13
        // data and 4 CRC bytes. The chunk read from there is a length, a type, 0x300 palette bytes
        // (256 RGB triples) and a CRC.
        ByteBuffer chunk = ByteBuffer.wrap(aribPng, 33, 4 + 4 + 0x300 + 4);
        assertEquals(0x300, chunk.getInt());
        byte[] typeAndPalette = new byte[4 + 0x300];
        chunk.get(typeAndPalette);
        assertEquals("PLTE", new String(typeAndPalette, 0, 4));
        CRC32 crc = new CRC32();
        crc.update(typeAndPalette);
        // The CRC covers the type and the data, as PNG requires. The mask turns the signed int
        // into the unsigned value that CRC32 reports.
        assertEquals(crc.getValue(), chunk.getInt() & 0xFFFFFFFFL);
        // Bytes before the insertion point are unchanged, and the rest is the source shifted by
        // 0x30c, that is 0x300 plus 12 bytes of length, type and CRC.
        assertArrayEquals(Arrays.copyOf(png, 33), Arrays.copyOf(aribPng, 33));
        assertArrayEquals(Arrays.copyOfRange(png, 33, png.length),
                Arrays.copyOfRange(aribPng, 33 + 0x30c, aribPng.length));
        Bitmap decoded = BitmapFactory.decodeByteArray(aribPng, 0, aribPng.length);
        assertNotNull(decoded);
        assertEquals(4, decoded.getWidth());

        // Mode 2 does no conversion at all, whatever the input.
        FCI_TV.ChangeMWMode(2);
        assertNull(new FCI_TV().getPngFromAribPng(png));
    }

    @Test
    public void logLevelAndModulesGateTheLines() {
        // NO_LOG silences info and error lines alike, yet a module that is switched on still logs.
        // Sync debug appears only after setLogModuleOn, while controller debug, never enabled,
        // stays silent until INFO brings info lines back.
        FCI_TV.setLogLevel(FCI_TV.NO_LOG);
        Logger.logInfo("IPlayer", "info line");
        Logger.logError("IPlayer", "error line");
        Logger.logSyncDebug("Sync", "sync line off");
        FCI_TV.setLogModuleOn(FCI_TV.PLAYER_SYNC_DEBUG_LOG, true);
        Logger.logSyncDebug("Sync", "sync line on");
        Logger.logControllerDebug("Controller", "controller line");
        FCI_TV.setLogLevel(FCI_TV.INFO);
        Logger.logInfo("IPlayer", "info again");

        String logs = logs();
        assertFalse(logs.contains("info line"));
        assertFalse(logs.contains("error line"));
        assertFalse(logs.contains("sync line off"));
        assertTrue(logs.contains("sync line on"));
        assertFalse(logs.contains("controller line"));
        assertTrue(logs.contains("info again"));
    }

    /**
     * Joins every captured message with newlines so one contains() call can search all of them.
     */
    private static String logs() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            sb.append(item.msg).append('\n');
        return sb.toString();
    }
}
