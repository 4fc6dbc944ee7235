/*
 * Runs subtitle delivery and image capture on its own background HandlerThread, created with the
 * lazily built singleton. Callers post work through sendEvent. The handler maps msg.what back to
 * an Event and either hands subtitle bytes to Controller or turns an RGBA buffer carried in a
 * SubtitleCaptureRequest into a JPEG file. Because all work runs on the one looper, requests are
 * handled one at a time in the order they were posted.
 */
package com.selretec.tv;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/* SubTitle Capture Class */
class SubtitleCapture {

    private static String TAG = "SubTitle";
    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully built
     * instance.
     */
    private static volatile SubtitleCapture instance = null;

    private HandlerThread thread = null; //SubTitle Capture Class Thread
    private SubtitleHandler handler; //SubTitle Capture Class Handler

    class SubtitleHandler extends Handler {
        public SubtitleHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.what holds an Event ordinal, set by sendEvent. It is mapped back by its index in
            // values().
            Event event = Event.values()[msg.what];
            switch (event) {

            case E_SUBTITLE_SEND_REQUEST:
                // obj must be a byte array here. A null obj would throw on the handler thread when
                // its length is read.
                byte[] sbData = (byte[]) msg.obj;
                Controller.getInstance().notifySubtitle(sbData, sbData.length);
                break;
            case E_SUBTITLE_CAPTURE_REQUEST:
                if (msg.obj != null) {
                    SubtitleCaptureRequest r = (SubtitleCaptureRequest) msg.obj;
                    doCapture(r.fileName, r.width, r.height, r.data);
                }
                break;

            default:
                new AssertionError("no match Event");
                break;
            }
        }
    }

    public SubtitleCapture() {
        // The thread is started before getLooper is called, because getLooper waits for a started
        // thread to prepare its looper.
        thread = new HandlerThread("SubTitle Handler", android.os.Process.THREAD_PRIORITY_DEFAULT);
        thread.start();
        handler = new SubtitleHandler(thread.getLooper());

    }

    public static SubtitleCapture getInstance() {
        if (instance == null) {
            synchronized (SubtitleCapture.class) {
                if (instance == null)
                    instance = new SubtitleCapture();
            }
        }
        return instance;
    }

    private void saveBitmap(Bitmap bitmap, String path) {
        File file = new File(path);

        OutputStream outStream = null;
        try {

            // createNewFile leaves an existing file in place, and FileOutputStream then truncates
            // it. JPEG has no alpha channel, so the alpha bytes of the bitmap are lost. Any
            // failure is only printed, and the stream is closed in finally.
            file.createNewFile();
            outStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);

        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Capture Image File Save 
     * 
     * @param fileName Captured File Save path String
     * @param width Capture Image Size Width 
     * @param height Capture Image Size Height
     * @param data Capture Image byte[] for RGBA
     */
    int doCapture(String fileName, int width, int height, byte data[]) {

        int errCode = 0;
        Logger.logInfo(TAG, "========== DoCapture   width  = " + width + " height = " + height + " length =" + (data != null ? data.length : 0));

        // Returns 1 once a save has been attempted, even if saveBitmap failed inside, and returns
        // 0 for null data or a zero dimension. ARGB_8888 uses 4 bytes per pixel, so 720x480 needs
        // at least 1,382,400 bytes in data.
        if (data != null && width != 0 && height != 0) {

            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            bmp.copyPixelsFromBuffer(ByteBuffer.wrap(data));

            saveBitmap(bmp, fileName);
            errCode = 1;
        } else {
            Logger.logError(TAG, " doCapture  error  ");
        }

        return errCode;
    }

    /**
     * The handler reads only what and obj, so arg1 and arg2 are carried but not used.
     */
    void sendEvent(Event event, int nArg1, int nArg2, Object obj) {
        int eventId = event.ordinal();
        Message msg = handler.obtainMessage(eventId);
        msg.arg1 = nArg1;
        msg.arg2 = nArg2;
        msg.obj = obj;

        handler.sendMessage(msg);
    }
}
