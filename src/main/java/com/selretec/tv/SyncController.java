/*
 * Keeps video and subtitle output in step with the audio clock, running on a HandlerThread with
 * urgent-display priority. The handler works through control events: RESUME sets running and posts
 * the first DO request. Each DO runs syncOnce and, while running and syncOnce returns true, posts
 * itself again 5 ms later, forming a polling loop. PAUSE, STOP and INIT clear running and, for
 * PAUSE and STOP, cancel pending DO messages. syncOnce compares the audio time with the next video
 * timestamp: it drops, shows or holds the frame, detects timestamp wrap-around, and releases
 * subtitles using the same window.
 */
package com.selretec.tv;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

class SyncController{
    private static String TAG = "Sync";

    private static SyncController instance = null;
    private static int counter = 0;

    private boolean running = false;

    private long baseTs =0;
    private long audioOffset = 0;
    private long videoOffset = 0;
    /**
     * Counts the wrap-arounds seen in syncOnce. It is reset on each START and read through
     * getWrapCount.
     */
    private long wrapCount = 0;
    private boolean wrapped = false;

    SyncController() {
        // thread is a field initializer declared further down, but it has already run by the time
        // the constructor body starts.
        thread.start();
        handler = new SyncHandler(thread.getLooper());
    }

    static SyncController getInstance() {
        if (instance == null) {
            synchronized (SyncController.class) {
                if (instance == null) {
                    instance = new SyncController();
                }
            }
        }

        return instance;
    }

    private HandlerThread thread = new HandlerThread("Sync Handler", android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
    private SyncHandler handler;

    void sendEvent(Event event) {
        int eventId = event.ordinal();
        Message msg = handler.obtainMessage(eventId);

        handler.sendMessage(msg);
    }

    void sendEvent(Event event, int arg1, int arg2, Object obj) {
        int eventId = event.ordinal();
        Message msg = handler.obtainMessage(eventId);
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;

        handler.sendMessage(msg);
    }

    long getWrapCount() {
        return wrapCount;
    }

    void sendDelayed(Event event) {
        int eventId = event.ordinal();
        // A 5 ms delay sets the polling period of the DO loop.
        handler.sendEmptyMessageDelayed(eventId, 5L);
    }

    void feedSwDecoder() {
        MediaDataQueue videoQ = Controller.getVideoQueue();
        MediaPacket vPacket = null;
        // If the software decoder is not running, the packet stays queued for a later call.
        if (Faudio.getInstance().isVideoRunning() == 0) {
            Logger.logWarning(TAG, "SWDecoding not yet ready");
            return;
        }
        try {
            // Peek first, and dequeue only when a head packet exists. An interrupted peek leaves
            // vPacket null and is logged as missing data.
            vPacket = videoQ.peek();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (vPacket != null) {
            try {
                vPacket = videoQ.dequeue();
                Faudio.getInstance().pushVideoData(vPacket.data, vPacket.size, vPacket.timestampUs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            Logger.logError(TAG, "SWDecoding  data null");
        }
    }

    void cancelEvent(Event event) {
        int eventId = event.ordinal();
        handler.removeMessages(eventId);
    }

    boolean syncOnce() {
        // If the peek is interrupted, videoTimeStamp and outputIndex stay -1 and the checks below
        // use those values.
        long videoTimeStamp = -1;
        int outputIndex = -1;

        // The audio clock comes from AudioDecoder, except that audioType 2 uses the Faudio offset
        // instead.
        long audioTimeStamp = AudioDecoder.getInstance().getPresentationTime();
        boolean ret = true;
        MediaPacket vPacket = null;
        // audio timestamp
        if (2 == Controller.getInstance().getChannelConfig().audioType) {
            audioTimeStamp = Faudio.getInstance().getAudioOffset();
        }

        // video timestamp
        try {
            // MediaCodec (type 0) times frames already decoded in the render queue. The software
            // codec times raw packets in the video queue that feed it.
            if (VersionInfo.getVideoCodecType() == 0) {
                // With codec type 0, the size field of a render-queue packet is what is passed to
                // doDisplay as the output index.
                MediaPacket tempvPacket = VideoDecoder.getInstance().getRenderQueue().peek();
                if (tempvPacket == null) {
                    Logger.logSyncDebug(TAG, "Why render Q is null  ");
                    // Returning true keeps the DO loop polling while nothing is ready.
                    return true;
                }
                videoTimeStamp = tempvPacket.timestampUs;
                outputIndex = tempvPacket.size;
                MediaDataQueue audioQ = Controller.getAudioQueue();
                MediaDataQueue videoQ = Controller.getVideoQueue();
                MediaDataQueue vRenderQ = VideoDecoder.getInstance().getRenderQueue();
                Logger.logSyncDebug(TAG, "check Ats= " + audioTimeStamp + " Vts= " + videoTimeStamp + " VQ=" + videoQ.size() +" AQ=" + audioQ.size()+" RQ=" + vRenderQ.size());
            } else {
                MediaDataQueue videoQ = Controller.getVideoQueue();
                vPacket = videoQ.peek();
                if (vPacket != null) {
                    videoTimeStamp = vPacket.timestampUs;
                    outputIndex = vPacket.size;
                } else {
                    Logger.logSyncDebug(TAG, "no video data  ");
                    return true;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (audioTimeStamp == 0) {
            Logger.logInfo(TAG, "audio ts is zero = " + videoTimeStamp);
            // A zero audio clock is treated as in sync. Setting audio equal to video makes the gap
            // 0, so the frame falls into the display branch.
            audioTimeStamp = videoTimeStamp ;
        }

        // wrap-around detected
        if ((videoTimeStamp - audioTimeStamp) > 10000000L) {
            Logger.logInfo(TAG, "Occur Wrap around videoTS = " + videoTimeStamp + "  audioTs = " + audioTimeStamp + "   Gap  =" + (videoTimeStamp - audioTimeStamp));
            baseTs = 0;
            wrapped = true;
            ret = false;
            wrapCount++;
            try {
                Logger.logInfo(TAG, "audio Q reset  ");
                Controller.getAudioQueue().clear();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            sendEvent(Event.E_SYNC_PAUSE_REQUEST, 1, 0, null);
            return ret;
        }

        //video Frame Drop 
        if (audioTimeStamp - 100000L > videoTimeStamp) {
            if (VersionInfo.getVideoCodecType() == 0) {
                try {
                    Logger.logSyncDebug(TAG, "skip audioTimeStamp = " + audioTimeStamp + " videoTimeStamp = " + videoTimeStamp + "  Gap = " + (audioTimeStamp - 100000L - videoTimeStamp));
                    VideoDecoder.getInstance().doDisplay(outputIndex, false, videoTimeStamp);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                // The software path feeds the decoder in both the late and in-window cases, so
                // late packets are still decoded.
                feedSwDecoder();
            }
        } else if (audioTimeStamp + 100000L >= videoTimeStamp) {
            if (VersionInfo.getVideoCodecType() == 0) {
                try {
                    Logger.logSyncDebug(TAG, "video render ts = " + videoTimeStamp + " audio ts = " + audioTimeStamp + " gap  = " + (videoTimeStamp - audioTimeStamp)+"  Q  ="+Controller.getVideoQueue().size());
                    VideoDecoder.getInstance().doDisplay(outputIndex, true, videoTimeStamp);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                feedSwDecoder();
            }
        }
        MediaPacket sPacket = null;
        try {
            sPacket = Controller.getSubtitleQueue().peek();
            if (sPacket == null) {
                return true;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Subtitles use the same window: late ones are discarded, in-window ones are sent, and
        // early ones wait.
        if (audioTimeStamp - 100000L > sPacket.timestampUs) {
            //skip
            try {
                Controller.getSubtitleQueue().dequeue().data = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else if ((audioTimeStamp + 100000L) >= sPacket.timestampUs) {
            // msg.obj keeps its own reference to the bytes, so nulling the dequeued packet's data
            // afterwards does not affect the posted message.
            SubtitleCapture.getInstance().sendEvent(Event.E_SUBTITLE_SEND_REQUEST, 0, 0, sPacket.data);
            try {
                Controller.getSubtitleQueue().dequeue().data = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // ret is still true at this point, because the wrap branch returns early.
        return ret;
    }

    class SyncHandler extends Handler {
        SyncHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Event event = Event.values()[msg.what];
            switch (event) {
            case E_SYNC_INIT_REQUEST:
                Logger.logInfo(TAG, " - E_SYNC_INIT_REQUEST - ");

                // Clearing running makes any DO message still queued do nothing.
                running = false;

                AudioDecoder.getInstance().sendMessage(Event.E_AUDIO_DECODER_INIT_REQUEST);
                break;

            case E_SYNC_DEINIT_REQUEST:
                Logger.logInfo(TAG, " - E_SYNC_DEINIT_REQUEST - ");
                break;

            case E_SYNC_START_REQUEST:
                Logger.logInfo(TAG, " - E_SYNC_START_REQUEST - ");

                // Each start clears the wrap state. arg1 0 selects audio-video mode and arg1 1
                // selects video-only mode, and each mode reports a different completion event to
                // Controller.
                running = false;
                wrapped = false;
                wrapCount = 0;
                if(msg.arg1 == 0) {
                    Logger.logInfo(TAG, " - sync start AV mode - ");

                    Controller.getInstance().sendEvent(Event.E_CONTOLLER_START_COMPLETED);
                } else if(msg.arg1 == 1){
                    Logger.logInfo(TAG, " - sync start only video  - ");
                    Controller.getInstance().sendEvent(Event.E_CONTOLLER_SURFACE_CHANGED_COMPLETED);
                } else {
                    new AssertionError("no match start Event");
                }
                break;

            case E_SYNC_STOP_REQUEST:
                Logger.logInfo(TAG, " - E_SYNC_STOP_REQUEST - ");

                cancelEvent(Event.E_SYNC_DO_REQUEST);
                running = false;

                cancelEvent(Event.E_SYNC_DO_REQUEST);

                // arg1 of the stop request is passed through to VideoRender unchanged.
                VideoRender.getInstance().sendMessageWithArgs(Event.E_VIDEO_RENDER_STOP_REQUEST, msg.arg1, 0, null);

                break;

            case E_SYNC_PAUSE_REQUEST:
                Logger.logInfo(TAG, " - E_SYNC_PAUSE_REQUEST - ");

                running = false;

                cancelEvent(Event.E_SYNC_DO_REQUEST);

                // arg1 1 comes from the wrap branch of syncOnce and tells VideoRender to reset.
                // Any other value is sent as 0.
                int isWrapAround = msg.arg1;
                if (isWrapAround == 1) {
                    Logger.logInfo(TAG, " ---------------  Wrap-around  video reset ------------------------");
                    VideoRender.getInstance().sendMessageWithArgs(Event.E_VIDEO_RENDER_PAUSE_REQUEST, isWrapAround, 0, null);
                } else {
                    VideoRender.getInstance().sendMessageWithArgs(Event.E_VIDEO_RENDER_PAUSE_REQUEST, 0, 0, null);
                }

                break;

            case E_SYNC_RESUME_REQUEST:
                Logger.logInfo(TAG, " - E_SYNC_RESUME_REQUEST - ");
                running = true;

                baseTs = 0;
                videoOffset = 0;
                // Only this first DO is posted directly, and each later one is scheduled by the DO
                // handler itself.
                sendEvent(Event.E_SYNC_DO_REQUEST);

                break;
            case E_SYNC_DO_REQUEST:
                if (running) {
                    boolean ret = false;
                    // If the decoder is not ready, ret stays false and nothing is rescheduled, so
                    // the loop stops until the next RESUME.
                    if (Controller.getInstance().isDecoderReady()) {
                        ret = syncOnce();
                    }

                    if (running && ret)
                        sendDelayed(Event.E_SYNC_DO_REQUEST);
                } // running
                break;
            default:
                new AssertionError("no match Event");
                break;
            }/* switch (event) */
        }

    }
}
