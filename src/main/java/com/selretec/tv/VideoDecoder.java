/*
 * Decodes compressed video with an Android MediaCodec that draws to the controller's surface, and
 * passes decoded output indices through a render queue for display. All lifecycle work runs as
 * Event messages on one display-priority HandlerThread. A start request creates and configures the
 * codec, feeding SPS and PPS first for type 1 streams. A resume request sets isDecoding and starts
 * a decoding loop that reposts itself; pause and stop clear isDecoding, then flush or release the
 * codec and empty the render queue. doRendering dequeues output into the render queue and
 * doDisplay releases it, with lock keeping both apart from flush and stop; when VersionInfo
 * reports a codec type other than 0, Faudio is started and stopped instead of MediaCodec.
 */
package com.selretec.tv;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 기능 : HW 비디오 디코딩 (MediaCodec) 처리 (실제 Rendering은 VideoRender 클래스에서 처리함)
 **/

class VideoDecoder {
    /**
     * Lazily created singleton, built by getInstance.
     */
    private static VideoDecoder instance = null;
    private static String TAG = "VideoDecoder";
    private boolean isDecoding = false;
    /**
     * Static and shared; null whenever no configured decoder exists, and every decoding, rendering
     * and stop path checks for that before use.
     */
    static MediaCodec codec = null;
    private String mimeType = null;
    private MediaFormat format;
    private MediaDataQueue inputQueue;
    private static Surface surface = null;
    private int codecType;
    /**
     * Default size 352x288, used only when the channel config reports a zero width or height; once
     * overwritten, the config size persists into later starts.
     */
    private int width = 352;
    private int height = 288;
    /**
     * Counts packets queued into the codec.
     */
    private int inputCount = 0;
    /**
     * Holds one entry per decoded output buffer: the codec output index and its presentation time,
     * in queue order.
     */
    private static MediaDataQueue renderQueue = null;
    /**
     * Makes the volume and first-video events fire once per session, until resetFirstFrame clears
     * it.
     */
    private boolean firstFrameSent = false;
    private Object lock;

    /**
     * Presentation time in microseconds of the last frame released with render set.
     */
    private long lastTimestamp;
    /**
     * Frames rendered since the last takeRenderedCount call or resume request.
     */
    private int renderedCount = 0;
    private MediaFormat inputFormat = null;
    private HandlerThread handlerThread = new HandlerThread("VideoDecoder Handler", Process.THREAD_PRIORITY_DISPLAY);
    private DecodeHandler handler;

    /**
     * The thread is started before its looper is read, because HandlerThread.getLooper returns
     * null for a thread that has not started.
     */
    VideoDecoder() {

        handlerThread.start();
        handler = new DecodeHandler(handlerThread.getLooper());

        renderQueue = new MediaDataQueue(100, 4);
        lock = new Object();
    }

    /**
     * Double-checked locking, so only the first concurrent caller builds the instance.
     */
    static VideoDecoder getInstance() {
        if (instance == null) {
            synchronized (VideoDecoder.class) {
                if (instance == null) {
                    instance = new VideoDecoder();
                }
            }
        }
        return instance;
    }

    /**
     * Returns 1 when a decoder was created and 0 otherwise. The MIME type comes from the config's
     * videoCodec when present, otherwise from videoType: 1 gives AVC, any other value gives
     * MPEG-2, but only if the controller reports MPEG-2 support. For example, a null videoCodec
     * and a videoType of 1 gives "video/avc". The do-while(false) lets each break jump straight to
     * the return.
     */
    private int initCodec() {
        Logger.logInfo(TAG, "codecInit ");
        int state = 0;
        do {
            if (Controller.getInstance().getChannelConfig() == null) {
                Logger.logInfo(TAG, "no configuration already . call Stop  ");
                break;
            }
            codecType = (Controller.getInstance().getChannelConfig().videoType);
            if (Controller.getInstance().getChannelConfig().videoCodec != null) {
                mimeType = new String(Controller.getInstance().getChannelConfig().videoCodec);
            } else {
                if (codecType == 1) {
                    mimeType = "video/avc";
                } else {
                    if (Controller.getInstance().mpeg2Supported) {
                        mimeType = "video/mpeg2";
                    } else {

                        Logger.logError(TAG, " ============= this target doesn't have mpeg2 video deocder  ==================");
                        // Returns 0 before any codec creation is attempted.
                        return state;
                    }
                }
            }

            // Set before creation, so a failed creation is signalled only by the null check below.
            state = 1;

            try {
                // An IOException is caught and logged here and then judged by the null check
                // below.
                codec = MediaCodec.createDecoderByType(mimeType);

            } catch (IOException e) {
                Logger.logInfo(TAG, "configuration failed " + e);

            }

            if (codec == null) {
                state = 0;
                Logger.logError(TAG, " ============= No decoder  ==================");
                break;
            } else {
                Logger.logInfo(TAG, "-- VideoDecoder create codec success --");
            }

        } while (false);
        return state;
    }

    /**
     * Requires initCodec to have left a non-null codec. Builds a format from the config size,
     * configures the codec against the controller's surface and starts it. For type 1 it then
     * queues the SPS and then the PPS as codec-config buffers with timestamp 0, before any frame
     * data from doDecoding. A missing input buffer is logged and configuration goes on.
     */
    private void configure() {

        int sps_length = 0;
        int pps_length = 0;
        Logger.logInfo(TAG, "setConfigure ");
        do {
            if (Controller.getInstance().getChannelConfig() == null) {
                Logger.logError(TAG, " ===== No config error  ======");
                break;
            }
            int configWidth = Controller.getInstance().getChannelConfig().videoWidth;
            int configHeight = Controller.getInstance().getChannelConfig().videoHeight;
            if (configWidth != 0 && configHeight != 0) {
                width = configWidth;
                height = configHeight;
            }
            format = MediaFormat.createVideoFormat(mimeType, width, height);
            surface = Controller.getInstance().getSurface();
            // Without a surface the codec cannot be configured, so it is released and set to null
            // for doDecoding, doRendering and stop to skip.
            if (surface == null) {
                Logger.logWarning(TAG, "mSurface  is null ~~");
                codec.release();
                codec = null;
                break;
            }
            Logger.logInfo(TAG, "configure video decoder");
            codec.configure(format, surface, null, 0);
            codec.start();
            if (codecType == 1) {
                int inputBufferIndex;

                // Waits up to 100000 microseconds, which is 100 ms, for a free input buffer.
                inputBufferIndex = codec.dequeueInputBuffer(100000);

                if (inputBufferIndex >= 0) {
                    sps_length = Controller.getInstance().getChannelConfig().spsSize;
                    ByteBuffer inputBuffer = codec.getInputBuffer(inputBufferIndex);
                    inputBuffer.clear();
                    // Copies spsSize bytes, which must not exceed the sps array or the input
                    // buffer's capacity.
                    inputBuffer.put(Controller.getInstance().getChannelConfig().sps, 0, sps_length);

                    // BUFFER_FLAG_CODEC_CONFIG marks these bytes as decoder setup data rather than
                    // a frame to output.
                    codec.queueInputBuffer(inputBufferIndex, 0, sps_length, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                    Logger.logInfo(TAG, "SPS Set~~~~~~~~~~~~~~~~~~~~~~~~");
                } else {
                    Logger.logError(TAG, "SPS Set~~~~~~~~~~~~~~~~~~~error = " + inputBufferIndex);
                }

                inputBufferIndex = codec.dequeueInputBuffer(100000);

                if (inputBufferIndex >= 0) {
                    pps_length = Controller.getInstance().getChannelConfig().ppsSize;
                    ByteBuffer inputBuffer = codec.getInputBuffer(inputBufferIndex);
                    inputBuffer.clear();
                    // Same rule as for the SPS: ppsSize must fit both the pps array and the input
                    // buffer.
                    inputBuffer.put(Controller.getInstance().getChannelConfig().pps, 0, pps_length);

                    codec.queueInputBuffer(inputBufferIndex, 0, pps_length, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                    Logger.logInfo(TAG, "PPS Set~~~~~~~~~~~~~~~~~~~~~~~~");
                } else {
                    Logger.logError(TAG, "PSP Set~~~~~~~~~~~~~~~~~~~error = " + inputBufferIndex);
                }

                Logger.logInfo(TAG, "configure video decoder success : " + surface);
                inputFormat = codec.getInputFormat();
                Logger.logDebug(TAG, "stride  =" + width + "  sliceHeight = " + height);
                Logger.logDebug(TAG, "video input format =" + inputFormat);
            }
        } while (false);
    }


    /**
     * Handles at most one packet per call. It peeks first and removes the packet only once a codec
     * input buffer is held, so a packet that cannot be queued stays at the head for the next call.
     * The method then reposts itself while isDecoding is set.
     */
    private void doDecoding() {
        // When the codec type is not 0, Faudio decodes; this path returns without posting another
        // request, so the loop ends.
        if( VersionInfo.getVideoCodecType() != 0 ) {
            if( isDecoding )
                Logger.logInfo(TAG, "Working S/W Codec ~ ");

            return;
        }

        if (codec == null) {
            Logger.logDebug(TAG, "doDecoding decoder null -- ");
            return;
        }

        if (isDecoding) {

            do {
                MediaPacket packet = null;
                int inputBufferIndex;

                try {
                    packet = inputQueue.peek();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (codec != null && packet != null) {
                    // Waits up to 1000000 microseconds, which is one second, for an input buffer.
                    inputBufferIndex = codec.dequeueInputBuffer(1000000);

                    if (inputBufferIndex >= 0) {

                        Logger.logDebug(TAG, "video decoding data size = " + packet.size + " Ts = " + packet.timestampUs);

                        try {
                            packet = inputQueue.dequeue();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (packet != null) {
                            int size = packet.size;

                            // Reading data[4] for the log requires each packet to hold at least
                            // five bytes.
                            Logger.logDebug(TAG, "video decoding data size = " + packet.size + " Ts = " + packet.timestampUs + " data = " + (packet.data[4] & 0xff));
                            ByteBuffer inputBuffer = codec.getInputBuffer(inputBufferIndex);
                            inputBuffer.clear();
                            // packet.size must not exceed packet.data's length or the input
                            // buffer's capacity.
                            inputBuffer.put(packet.data, 0, size);

                            long timestamp = packet.timestampUs;
                            // The packet timestamp is passed through, so it comes back as
                            // presentationTimeUs on the matching output buffer.
                            codec.queueInputBuffer(inputBufferIndex, 0, size, timestamp, 0);

                            inputCount++;
                            packet.data = null;
                        } else {
                            Logger.logError(TAG, " video dequeue data null error ");
                        }
                    } else {
                        // Sleeps 100 ms on the handler thread, which delays every other event
                        // queued behind this one.
                        SystemClock.sleep(100);
                        Logger.logInfo(TAG, " video dequeue inputBufferIndex = " + inputBufferIndex +
                                " VQ size = " + inputQueue.size() +
                                " RQ size = " + renderQueue.size()
                        );
                    }
                } else {
                    Logger.logDebug(TAG, "video data null ");
                }
            } while (false);

            // Pause and stop clear isDecoding on this same thread, so no request is reposted after
            // them, and a request that was already queued finds isDecoding false and does nothing.
            if (isDecoding) {
                sendEvent(Event.E_VIDEO_DECODER_DECODING_REQUEST);
            }
        }
    }

    /**
     * Removes the head render-queue entry without comparing it with _index, so callers pass
     * indices in queue order. With render true the frame is counted, its timestamp recorded and
     * the buffer drawn to the surface. With render false the buffer is only released, and neither
     * the count nor the timestamp changes. The first rendered frame asks audio to set its volume
     * and tells the controller video has started.
     */
    void doDisplay(int _index, boolean render, long Ts) throws InterruptedException {

        renderQueue.dequeue().data = null;

        do {
            if (codec == null) {
                break;
            }


            if (render) {
                renderedCount++;
                lastTimestamp = Ts;

                if (!firstFrameSent) {


                    AudioController.getInstance().sendMessage(Event.E_AUDIO_RENDER_SETVOLUME_REQUEST);

                    firstFrameSent = true;
                    Controller.getInstance().sendEvent(Event.E_CONTOLLER_FIRSTVIDEO_REQUEST);
                }
            }
            Logger.logDebug(TAG, "doDisplay _index --- " + _index);
            // Output indices taken before a pause flush or a stop no longer belong to the app, so
            // they are released only while decoding, under the lock that flush and stop take.
            synchronized (lock) {
                if (isDecoding && codec != null) {
                    codec.releaseOutputBuffer(_index, render);
                }
            }

        } while (false);
    }

    /**
     * An interrupted enqueue is only printed, so that output index never reaches the render queue.
     */
    void pushRenderData(int _index, long Ts) {
        try {
            Logger.logDebug(TAG, "pushRenderData _index +++ " + _index);
            // Only the output index, in the size field, and the timestamp are queued; the data is
            // null because the frame stays in the codec.
            renderQueue.enqueue(null, _index, Ts);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * handleMessage turns what back into an Event through Event.values(), so only Event ordinals
     * may be sent to this handler.
     */
    void sendEvent(Event e) {
        int event = e.ordinal();

        Message msg = handler.obtainMessage(event);
        handler.sendMessage(msg);
    }

    /**
     * arg1 carries the mode for stop and pause and is forwarded to VideoRender on start.
     */
    void sendEventWithArgs(Event e, int arg1, int arg2, Object data) {
        int event = e.ordinal();
        Message msg = handler.obtainMessage(event);
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = data;
        handler.sendMessage(msg);
    }

    /**
     * Dequeues at most one output buffer per call and queues its index with its presentation time.
     * It asks VideoRender to render on every call that gets past the first check, even when
     * nothing was dequeued. For example, index 3 is pushed with its timestamp, while
     * INFO_TRY_AGAIN_LATER (-1) pushes nothing but still sends the request.
     */
    void doRendering() {

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        if (codec == null || !isDecoding) {
            Logger.logWarning(TAG, "H/W Decoder null ... S/W decoder may be activated");
            return;
        }

        int outputBufferIndex;
        synchronized (lock) {
            // Stop may have released the codec since the check above.
            if (codec == null) {
                return;
            }
            outputBufferIndex = codec.dequeueOutputBuffer(info, 20000); // 20ms
        }
        Logger.logDebug(TAG, "call doRendering ------ isDecodingRun = " + isDecoding + " outputBufferIndex = " + outputBufferIndex);
        switch (outputBufferIndex) {
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                break;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                // The new output format is only read and logged, and only on API 21 and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    MediaFormat outputFormat = codec.getOutputFormat();
                    Logger.logInfo(TAG, "video New format " + outputFormat);
                }
                break;
            default:
                break;
        }
        if (outputBufferIndex >= 0) {
            pushRenderData(outputBufferIndex, info.presentationTimeUs);
        }
        VideoRender.getInstance().sendMessage(Event.E_VIDEO_RENDER_RENDERING_REQUEST);

    }

    void resetFirstFrame() {
        firstFrameSent = false;
    }

    MediaDataQueue getRenderQueue() {
        return renderQueue;
    }

    long getLastTimestamp() {
        return lastTimestamp;
    }

    /**
     * Reads and resets the count: after 25 rendered frames it returns 25, and the next call
     * returns 0 unless more frames were rendered.
     */
    int takeRenderedCount() {
        int tot = renderedCount;
        renderedCount = 0;
        return tot;
    }


    /**
     * Runs every decoder event in order on handlerThread, so the state changes below never overlap
     * each other.
     */
    class DecodeHandler extends Handler {
        DecodeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            Event event = Event.values()[message.what];

            switch (event) {
                // Clears isDecoding and forwards init to VideoRender without touching the codec.
                case E_VIDEO_DECODER_INIT_REQUEST:
                    Logger.logInfo(TAG, " - E_VIDEO_DECODER_INIT_REQUEST -");

                    isDecoding = false;
                    VideoRender.getInstance().sendMessage(Event.E_VIDEO_RENDER_INIT_REQUEST);

                    break;
                // Start does not set isDecoding; decoding begins only with a resume request.
                // Outside the MediaCodec path, Faudio is started when a channel config exists,
                // with argument 2 for videoType 1 and 1 otherwise. Any failure sends the
                // controller a no-decoder error and stops there.
                case E_VIDEO_DECODER_START_REQUEST: {
                    Logger.logInfo(TAG, " - E_VIDEO_DECODER_START_REQUEST -");

                    inputQueue = Controller.getVideoQueue();
                    int state = 1;

                    if( VersionInfo.getVideoCodecType() == 0 ) {
                        state = initCodec();
                    }
                    else {
                        if( Controller.getInstance().getChannelConfig() != null ) {
                            codecType = (Controller.getInstance().getChannelConfig().videoType);
                            if( codecType == 1 )
                                Faudio.getInstance().startVideo( 2, 0, 0);
                            else
                                Faudio.getInstance().startVideo( 1, 0,0 );
                            state = 1;
                        }
                        else
                            state = 0;
                    }

                    do {
                        if (state != 1) {
                            Controller.getInstance().sendEvent(Event.E_CONTOLLER_NO_VIDEO_DECODER_ERROR);
                            break;
                        }

                        // configure may release the codec when no surface exists, yet the render
                        // start request below is still sent.
                        if( VersionInfo.getVideoCodecType() == 0 )
                            configure();

                        VideoRender.getInstance().sendMessageWithArgs(Event.E_VIDEO_RENDER_START_REQUEST, message.arg1, 0, null);
                    } while (false);
                }
                break;
                // Clears isDecoding before the codec goes, so any decoding request already queued
                // does nothing. In the MediaCodec path, flush, stop and release run under lock, so
                // a concurrent doRendering or doDisplay sees a null codec. arg1 0 also stops
                // audio, and 1 stops video only and reports completion to the controller.
                case E_VIDEO_DECODER_STOP_REQUEST:
                    Logger.logInfo(TAG, " - E_VIDEO_DECODER_STOP_REQUEST -");

                    isDecoding = false;

                    if( VersionInfo.getVideoCodecType() == 0 ) {

                        if (codec != null) {
                            synchronized(lock) {
                                codec.flush();
                                codec.stop();
                                codec.release();
                                codec = null;
                            }
                        }

                        try {
                            renderQueue.clear();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        Faudio.getInstance().stopVideo();
                    }

                    if (message.arg1 == 0) {
                        Logger.logInfo(TAG, " - Audio Stop Request -");
                        AudioController.getInstance().sendMessage(Event.E_AUDIO_RENDER_STOP_REQUEST);
                    } else if (message.arg1 == 1) {
                        Logger.logInfo(TAG, " - video only stop-");
                        Controller.getInstance().sendEvent(Event.E_CONTOLLER_SURFACE_DESTROYED_COMPLETED);
                    } else {
                        new AssertionError("no match arg for Stop Event");
                    }
                    break;
                // Logged only.
                case E_VIDEO_DECODER_STOP_COMPLTED:
                    Logger.logInfo(TAG, " - E_VIDEO_DECODER_STOP_COMPLTED -");
                    break;
                case E_VIDEO_DECODER_DEINIT_REQUEST:
                    Logger.logInfo(TAG, " - E_VIDEO_DECODER_DEINIT_REQUEST -");
                    break;
                // Flushing discards every queued input and output buffer, so the render queue's
                // indices are stale and are cleared with the controller's video buffer. An arg1 of
                // 1 (wrap-around) resumes at once, and any other value pauses audio instead.
                case E_VIDEO_DECODER_PAUSE_REQUEST:
                    Logger.logInfo(TAG, " - E_VIDEO_DECODER_PAUSE_REQUEST -");
                    isDecoding = false;
                    synchronized (lock) {
                        if (codec != null) {
                            codec.flush();
                        }
                        // With the software codec (type 1), Faudio decodes and is stopped here
                        // as well.
                        if( VersionInfo.getVideoCodecType() == 1) {
                            Faudio.getInstance().stopVideo();
                        }
                    }
                    try {


                        renderQueue.clear();
                        Controller.getInstance().resetVideoBuffer();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }


                    if (message.arg1 == 1) {
                        Logger.logInfo(TAG, " - E_VIDEO_DECODER_PAUSE_REQUEST (wrap arround) -");
                        sendEvent(Event.E_VIDEO_DECODER_RESUME_REQUEST);
                    } else {
                        Logger.logInfo(TAG, " - E_VIDEO_DECODER_PAUSE_REQUEST (low buffer) -");
                        AudioController.getInstance().sendMessage(Event.E_AUDIO_RENDER_PAUSE_REQUEST);
                    }
                    break;
                // Resets the rendered count and, on the software path, restarts Faudio with the
                // stored codecType. It then sets isDecoding, restarts the decoding loop and
                // resumes rendering.
                case E_VIDEO_DECODER_RESUME_REQUEST:
                    Logger.logInfo(TAG, " - E_VIDEO_DECODER_RESUME_REQUEST -");

                    renderedCount = 0;

                    if( VersionInfo.getVideoCodecType() == 1 ) {
                        if (codecType == 1)
                            Faudio.getInstance().startVideo(2, 0, 0);
                        else
                            Faudio.getInstance().startVideo(1, 0, 0);
                    }

                    isDecoding = true;
                    sendEvent(Event.E_VIDEO_DECODER_DECODING_REQUEST);
                    VideoRender.getInstance().sendMessage(Event.E_VIDEO_RENDER_RESUME_REQUEST);
                    break;
                // While the controller is paused, the request is dropped without reposting, so the
                // loop ends until a resume request starts it again.
                case E_VIDEO_DECODER_DECODING_REQUEST:

                    if( Controller.getInstance().isPaused() == false ) {
                        doDecoding();
                    }
                    else
                        Logger.logInfo(TAG, " - Video pause -");
                    break;
                default:
                    new AssertionError("no match Event");
                    break;
            }
        }
    }
}
