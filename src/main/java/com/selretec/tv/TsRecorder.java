/*
 * Controls transport-stream recording through IPlayer from a background HandlerThread.
 * startRecording sets the file name and flag on the caller's thread and posts a start request. The
 * handler runs checkMemory, which, while space is free, re-posts a memory check every 10 ms, and
 * then starts IPlayer and reports to Controller. When storage reports full, recording is stopped.
 * When it reports clipping, recording moves to a new numbered segment file. stopRecording cancels
 * the pending check and posts the stop, and the shared recording flag is what ends the check
 * chain.
 */
package com.selretec.tv;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/* TS Format Recording */
class TsRecorder {

    private static String TAG = "TSRecording";
    private static TsRecorder instance = null;

    private HandlerThread thread = null; //TS Format Recording Thread
    private TsRecordingHandler handler; //TS Format Recording Handler

    /**
     * Written by the caller's thread in startRecording and stopRecording and by the handler
     * thread. Every memory check tests it first.
     */
    private boolean recording = false; //TS Format Recording Flag 
    private String fileName; //TS Recording File Name 
    /**
     * Reset to 1 on each start and incremented on each split, so the first split file is numbered
     * 2.
     */
    private int segment = 1; //TS Recording File Segment No

    class TsRecordingHandler extends Handler {
        public TsRecordingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Event event = Event.values()[msg.what];

            switch (event) {
            case E_TSRECORDING_START_REQUEST:
                Logger.logInfo(TAG, "- E_TSRECORDING_START_REQUEST - ");

                // checkMemory both tests space and, when space is free, schedules the periodic
                // check. When storage is full, nothing starts and the flag is cleared for a later
                // start.
                if (!checkMemory()) {
                    Logger.logInfo(TAG, "TS Start Fail memory full ");
                    recording = false;
                } else {
                    if (!IPlayer.getInstance().startTsRecording(fileName)) {
                        Logger.logError(TAG, "File name Error ");
                        recording = false;
                        // Removes the memory check that checkMemory has just scheduled.
                        cancelEvent(Event.E_TSRECORDING_MEMORY_CHECK);
                        Controller.getInstance().sendEvent(Event.E_CONTOLLER_RECORDING_ERROR_UNSUPPORT_TYPE);
                    } else {

                        Controller.getInstance().sendEvent(Event.E_RECORDING_START_RESPOND);
                    }
                }

                break;

            case E_TSRECORDING_STOP_REQUEST:
                IPlayer.getInstance().stopTsRecording();
                recording = false;

                break;

            case E_TSRECORDING_MEMORY_CHECK:
                checkMemory();

                break;
            default:
                new AssertionError("no match Event");
                break;
            }
        }
    }

    public TsRecorder() {
        thread = new HandlerThread("TsRecording Handler", android.os.Process.THREAD_PRIORITY_DEFAULT);
        thread.start();
        handler = new TsRecordingHandler(thread.getLooper());

    }

    public static TsRecorder getInstance() {
        if (instance == null) {
            synchronized (TsRecorder.class) {
                if (instance == null)
                    instance = new TsRecorder();
            }
        }
        return instance;
    }

    void cancelEvent(Event event) {
        int eventId = event.ordinal();
        handler.removeMessages(eventId);
    }

    void sendDelayed(Event event, int delay) {
        int eventId = event.ordinal();
        // delay is in milliseconds.
        handler.sendEmptyMessageDelayed(eventId, delay);
    }

    void sendEvent(Event event, int arg1, int arg2, Object obj) {
        int eventId = event.ordinal();
        Message msg = handler.obtainMessage(eventId);
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;

        handler.sendMessage(msg);
    }

    /**
     * TS Recored Start
     * 
     * @param path Recording file path String  
     */
    void startRecording(String path) {
         //Memory Path Setting 
        MemoryCheck.getInstance().selectStoragePath(path);
        if (recording) {
            Logger.logInfo(TAG, "Already TS recording Started ");
            return;
        }
        Logger.logInfo(TAG, "TS recording Start .. file name  =" + " " + path);
        this.fileName = path;
        recording = true;
        segment = 1;

        // obj is a boxed 0 that the handler ignores.
        sendEvent(Event.E_TSRECORDING_START_REQUEST, 0, 0, 0);
    }

    /**
     * Check Free Space and Start Recoding in Divide Unit Time
     */
    boolean checkMemory() {
        boolean ret = false;

        // Returning without rescheduling ends the periodic check chain once recording is cleared.
        if (!recording) {
            Logger.logInfo(TAG, "Stopped TS recording ");
            return ret;
        }

        int memoryStatus = MemoryCheck.getInstance().checkSpace();
        switch (memoryStatus) {

        // While the status stays 0, each check schedules the next one 10 ms later.
        case 0: // free space available
            ret = true;
            sendDelayed(Event.E_TSRECORDING_MEMORY_CHECK, 10);
            break;

        case 1: // memory full
            // No further check is scheduled and the recording flag is left unchanged, and the
            // method returns false.
            Logger.logError(TAG, " memory full Ts recording Stop");
            IPlayer.getInstance().stopTsRecording();
            break;

        case 2: // file needs clipping
            Logger.logError(TAG, "TS  Recording Clipping ");

            IPlayer.getInstance().stopTsRecording();

            segment++;
            // Drops the last three characters and appends the segment number. "/x/rec.ts" with
            // segment 2 becomes "/x/rec_2.tv". fileName itself is not changed, so every split is
            // derived from the original name.
            String reFileName = fileName.substring(0, fileName.length() - 3) ;
            reFileName = reFileName+"_"+String.valueOf(segment)+".tv";
            Logger.logError(TAG, "TS restart recording file name  =  " + reFileName);
            MemoryCheck.getInstance().selectStoragePath(reFileName);
            if (!IPlayer.getInstance().startTsRecording(reFileName)) {
                Logger.logError(TAG, "File name Error ");
                // Nothing records, so the check scheduled below finds recording false and ends.
                recording = false;
                Controller.getInstance().sendEvent(Event.E_CONTOLLER_RECORDING_ERROR_UNSUPPORT_TYPE);
            } else {
                Controller.getInstance().sendEvent(Event.E_RECORDING_START_RESPOND);
            }

            sendDelayed(Event.E_TSRECORDING_MEMORY_CHECK, 10);
            break;

        default:
            break;
        }

        return ret;
    }

    /**
     * TS Recored Stop
     * 
     */
    void stopRecording() {
        if (!recording) {
            Logger.logInfo(TAG, "Already TS recording Stopped ");
            return;
        }

        Logger.logInfo(TAG, "TS recording Stop . file name  = " + fileName);

        // Queued checks are removed and the flag is cleared, so any check that still runs returns
        // at once before the stop is handled.
        cancelEvent(Event.E_TSRECORDING_MEMORY_CHECK);
        recording = false;
        sendEvent(Event.E_TSRECORDING_STOP_REQUEST, 0, 0, 0);

    }
}
