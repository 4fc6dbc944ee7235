/*
 * Records an incoming H.264 video and AAC audio stream into MP4 files with MediaMuxer.
 * startRecording must come first: it stores the codec parameters and resets state, and no file is
 * opened until onFrame has both streams. onFrame queues packets into two static MediaDataQueues
 * under a shared lock and, once both streams have a first timestamp, posts the muxer start to a
 * background HandlerThread. On that thread a write event repeats every 10 ms: it takes each audio
 * packet as the time base and writes video up to 50 ms past it, shifting timestamps after the
 * audio clock wraps. stopRecording posts a stop that closes the file and then either ends
 * recording or opens the next numbered clip.
 */
package com.selretec.tv;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Formatter;

class Mp4Recorder
{
    /**
     * Replaced in startMuxer from bitRate before it is logged there.
     */
    private int byteRate = 128 / 4;
    /**
     * Set only when startRecording gets bSetBaseFile true, so numbered clips keep deriving their
     * names from the first file.
     */
    private String baseFilePath;
    /**
     * Index of the NAL header byte in each video frame, the byte right after the start code;
     * onFrame and isDecodableStart read data[startCodeLength].
     */
    int startCodeLength = 0;
    /**
     * Static and created by the first startRecording, so the queues persist across recordings;
     * every start, stop and wrap reset clears them under lock.
     */
    private static MediaDataQueue videoQueue = null;
    private static MediaDataQueue audioQueue = null;
    int spsSize = 0;
    int ppsSize = 0;
    byte[] sps = null;
    byte[] pps = null;
    /**
     * Ordered by AAC sampling-frequency index, so a rate's position here is the 4-bit index
     * written into csd-0; 48000 is index 3.
     */
    private final static int[] SAMPLE_RATES = {
                                               96000, 88200,
                                               64000, 48000,
                                               44100, 32000,
                                               24000, 22050,
                                               16000, 12000,
                                               11025,
                                               8000
                                               };



    private static Mp4Recorder instance = null;
    int audioType = 0;
    int videoType = 0;
    int bitRate = 0;
    private HandlerThread handlerThread = null;
    private RecordingHandler handler = null;
    private MediaMuxer muxer = null;
    /**
     * Track indices returned by muxer.addTrack; writeSample compares its argument against them to
     * pick the queue.
     */
    int audioTrack, videoTrack;
    MediaFormat audioFormat = null;
    MediaFormat videoFormat = null;

    /**
     * True from an accepted startRecording until stopRecording or a failed muxer creation; onFrame
     * drops frames while it is false, and the write loop stops rescheduling.
     */
    private boolean _isRecording = false;
    /**
     * Set when onFrame posts the start request for the current clip, not when the muxer really
     * starts; stopRecording posts a stop only when it is set.
     */
    private boolean muxerStarted = false;

    private long last_audioTimeStamp = 0;
    private long last_videoTimeStamp = 0;


    int channelCount = 0;
    int sampleRate = 0;


    private static String TAG = "Mp4Recording";
    private String outputPath;

    /**
     * Numbers the clip files; only clip 1 reports its start to Controller, and a final stop resets
     * it to 1.
     */
    private int clipCount = 1;
    private int frameRate = 30;
    private static int logThreshold = 100;

    /**
     * Audio timestamp used as the last time base; a new one 10 s or more smaller marks a wrap.
     */
    private long preAudioTs = 0;
    /**
     * Set at the first wrap to the span covered before the wrap plus 1 s; while it is above zero,
     * writeSample adds wrapCount * streamLength to each timestamp so output time keeps rising.
     */
    private long streamLength = 0;

    private long wrapCount = 0;
    /**
     * Static but replaced by each constructor call; onFrame holds it while queueing, and the
     * handler thread holds it while clearing the queues.
     */
    private static Object lock = null;

    /**
     * All muxer work runs on this dedicated thread, handled one event at a time in posting order.
     */
    Mp4Recorder()
    {
        handlerThread = new HandlerThread("Mp4 recording", android.os.Process.THREAD_PRIORITY_DEFAULT);
        handlerThread.start();

        handler = new RecordingHandler(handlerThread.getLooper());
        lock = new Object();
    }

    /**
     * Lazily creates the shared recorder; the second null check inside the lock stops two racing
     * threads from both constructing one.
     */
    static Mp4Recorder getInstance()
    {
        if (instance == null)
        {
            synchronized (Mp4Recorder.class)
            {
                if (instance == null)
                {
                    instance = new Mp4Recorder();
                }
            }
        }
        return instance;
    }

    class RecordingHandler extends Handler
    {
        RecordingHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message message)
        {
            // message.what carries an Event ordinal, as set by the send methods below; an ordinal
            // outside Event.values() throws ArrayIndexOutOfBoundsException.
            Event event = Event.values()[message.what];
            switch (event)
            {

                case E_RECORDING_START_REQUEST:
                {

                    Logger.logInfo(TAG, " - E_RECORING_START_REQUEST -");
                    // The output path posted by startWhenReady.
                    String fileName = ((String) message.obj);
                    startMuxer(fileName);
                    // startMuxer leaves muxer null for a null name or a file that cannot be made,
                    // and in the second case has already sent the file error.
                    if (muxer == null)
                    {   // no file, already reported
                        break;
                    }

                    // Later clips continue a recording whose start was already reported, so only
                    // the first clip sends the respond event.
                    if (clipCount == 1)
                    {   // First Clip
                        Controller.getInstance().sendEvent(Event.E_RECORDING_START_RESPOND);
                    }
                    else
                    {
                        Logger.logInfo( TAG, " clipCount more than 1   count = "+ clipCount);
                    }

                    // Starts the write loop, which reposts itself while recording is on.
                    sendEvent(Event.E_RECORDING_DATAWRITE_REQUEST);

                    break;
                }

                case E_RECORDING_STOP_REQUEST:
                {

                    // Drops any queued write, so none runs after the muxer is closed and set to
                    // null below.
                    removeEvent(Event.E_RECORDING_DATAWRITE_REQUEST);

                    Logger.logInfo(TAG, " - E_RECORING_STOP_REQUEST -");

                    stopMuxer();

                    // arg1 0 comes from a non-final stop and rolls over to a new numbered clip;
                    // arg1 1 ends the recording.
                    if (message.arg1 == 0)
                    { // department clip
                        clipCount++;
                        int strLen = baseFilePath.length();
                        if(strLen > 4)
                        {
                            // Strips the last four characters, taken to be ".mp4". With base
                            // "rec.mp4" and clipCount 2, the next file is "rec_2.mp4".
                            String  namehead = baseFilePath.substring(0, strLen-4);                                 //.mp4 rm
                            String filename = namehead +"_"+ String.valueOf(clipCount) +".mp4";

                            Logger.logInfo( TAG, " New make file  = "+filename);

                            // stopRecording already cleared _isRecording, so this call is
                            // accepted; it passes bSetBaseFile false so the name base stays the
                            // first file.
                            startRecording(filename, videoType, audioType, sps, pps, spsSize, ppsSize, startCodeLength, channelCount, sampleRate, bitRate, false);

                        }else
                        {
                            Logger.logError( TAG, " file name error  "   );
                            Controller.getInstance().sendEvent(Event.E_CONTOLLER_RECORDING_ERROR_FILESIZE);   // error
                        }


                    }

                    break;
                }

                case E_RECORDING_DATAWRITE_REQUEST:
                {
                    // After stopRecording clears _isRecording, the loop ends because this pass
                    // does not repost itself.
                    if (_isRecording)
                    {
                        alignStreams();
                        sendEventDelayed(Event.E_RECORDING_DATAWRITE_REQUEST, 10);
                    }

                    break;
                }

                default:
                {
                    new AssertionError("no match Event");
                    break;
                }
            }
        }
    }

    /**
     * Runs one write pass: takes the head audio packet as the time base, writes it, then writes
     * queued video up to 50 ms past that base. Returns 1 after a pass with audio, and 0 when no
     * audio is queued or the queues were reset for a wrap.
     */
    private int alignStreams()
    {
        int ret = 0;
        long timeBase = 0;
        MediaPacket mAudioData = null;
        MediaPacket mVideoData = null;


        try
        {
            // peek leaves the packet queued; writeSample dequeues it after the wrap check.
            mAudioData = audioQueue.peek();        /// main offset
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        boolean bufferreset = false;


        if (mAudioData != null)
        {
            long audioTimeStamp = mAudioData.timestampUs;


            // A step back of 10 s or more against the previous base is treated as a timestamp
            // wrap; smaller steps back pass through as normal packets.
            if (audioTimeStamp < preAudioTs && preAudioTs != 0)
            {
                if (preAudioTs -audioTimeStamp >= (10*1000000))  // 10 sec
                {
                    wrapCount++;

                    Logger.logInfo(TAG, " ============  Recording wrap around   " + "+preAudioTs = " + preAudioTs + " audio ts = " + audioTimeStamp + " wrapCount = " + wrapCount);

                    synchronized (lock)
                    {
                        try
                        {

                            if (streamLength == 0)
                            {


                                // Measured only at the first wrap; later wraps reuse it and only
                                // raise wrapCount. Example in µs: previous base 95,000,000 and new
                                // 500,000 give 95,000,000 - 500,000 + 1,000,000 = 95,500,000.
                                streamLength = preAudioTs - audioTimeStamp+1000000;
                                Logger.logInfo(TAG, " ============ Stream length =  " + streamLength +" millisecond");
                            }

                            // Queued packets straddle the wrap, so both queues are dropped and
                            // this pass writes nothing.
                            audioQueue.clear();
                            videoQueue.clear();


                            bufferreset = true;

                            // With the firsts zeroed, onFrame takes the next packets as new firsts
                            // and skips video until the next SPS or IDR frame; muxerStarted is
                            // still set, so no second start is posted.
                            firstAudioTs = 0;
                            firstVideoTs = 0;
                            preAudioTs = 0;


                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

            }
            if (bufferreset)
            {
                return ret;
            }
            else
            { // audio ref.
                timeBase = audioTimeStamp;
                preAudioTs = audioTimeStamp;
            }


            // Writes the audio packet just peeked.
            writeSample(audioTrack);



            while (true)
            {
                try
                {
                    mVideoData = videoQueue.peek();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                // An empty video queue ends the pass.
                if (mVideoData == null)
                {
                    return 1;
                }

                // one frame offset: 50 ms
                long compATs = timeBase - 50000L;
                // Example with base 1,000,000 µs: video at 920,000 (late) and at 1,030,000 is
                // written, while 1,060,000 stops the loop and waits for the next audio packet.
                long compBTs = timeBase + 50000L;
                long videoTs = mVideoData.timestampUs;
                // Video older than the window is still written, not dropped, so lagging video
                // catches up with audio.
                if (compATs > videoTs)
                {                           //for stream sync video will be slow than audio  stream.
                    writeSample(videoTrack);
                }
                else if (compBTs < videoTs)
                {
                    break;
                }
                else  //OK
                {
                    writeSample(videoTrack);
                }
            }

            return 1;
        }

        return ret;
    }

    private long firstAudioTs = 0;
    private long firstVideoTs = 0;

    /**
     * Returns 1 whether or not the enqueue was interrupted.
     */
    private int enqueueSample(MediaDataQueue q, byte[] data, int dataSize, long timestampUs)
    {

        try
        {
            q.enqueue(data, dataSize, timestampUs);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        return 1;
    }

    /**
     * Dequeues one packet from the queue that matches the track index, refills a new MediaPacket
     * from it, shifts its time for wraps, and writes it to the muxer. Returns without writing if
     * the queue gives null or a packet with no data.
     */
    private void writeSample(int index)
    {

        MediaPacket _mAudioData = null;
        MediaPacket _mvideoData = null;

        if (index == audioTrack)
        {
            _mAudioData = null;
            try
            {
                // dequeue audio data
                MediaPacket mdata = audioQueue.dequeue();

                if (mdata != null)
                {
                    if (mdata.data != null)
                    {
                        _mAudioData = new MediaPacket();
                        _mAudioData.fill(mdata.data, mdata.size, mdata.timestampUs);
                    }
                    else
                    {
                        Logger.logError(TAG, " audio data is null");
                        return;
                    }
                }
                else
                {
                    Logger.logError( TAG, " audio data is null");
                    return;
                }

            }
            catch (InterruptedException e1)
            {
                e1.printStackTrace();
            }


        }
        else if (index == videoTrack)
        {
            _mvideoData = null;
            try
            {
                MediaPacket mdata = videoQueue.dequeue();    // video data

                if (mdata != null)
                {
                    if (mdata.data != null)
                    {
                        _mvideoData = new MediaPacket();
                        _mvideoData.fill(mdata.data, mdata.size, mdata.timestampUs);
                    }
                    else
                    {
                        Logger.logError(TAG, " video data is null");
                        return;
                    }
                }
                else
                {
                    Logger.logError(TAG, " video data is null");
                    return;
                }

            }
            catch (InterruptedException e1)
            {
                e1.printStackTrace();
            }

        }

        MediaPacket mData = null;

        if (index == audioTrack)
        {
            mData = _mAudioData;
        }
        else if (index == videoTrack)
        {
            mData = _mvideoData;
        }


        // Example: streamLength 95,500,000 µs and wrapCount 1 turn 500,000 into 96,000,000, just
        // after the last time before the wrap.
        if (streamLength > 0)
        {
            mData.timestampUs = (wrapCount * streamLength) + mData.timestampUs;

        }


        if (mData != null)
        {
            if (mData.data == null)
            {
                Logger.logError(TAG, " data is null");
                return;
            }

            if (index == audioTrack)
            {
                last_audioTimeStamp = mData.timestampUs;
            }
            else if (index == videoTrack)
            {
                last_videoTimeStamp = mData.timestampUs;
            }



            // The sample length comes from size, so only the first size bytes of the array go to
            // the muxer.
            ByteBuffer val = ByteBuffer.wrap(mData.data);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.offset = 0;
            info.size = mData.size;
            info.presentationTimeUs = mData.timestampUs;
            // Audio samples and the video SPS (7) and IDR slices (5) are flagged as key frames.
            if (index == audioTrack || isDecodableStart(mData.data))
            {
                info.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
            }

            muxer.writeSampleData(index, val, info);
        }
        else
        {
            Logger.logError(TAG, " data null error   index = " + index);
        }
    }

    /**
     * Whether the NAL unit after the start code is an SPS (7) or an IDR slice (5), the frames a
     * decoder can start from.
     */
    private boolean isDecodableStart(byte[] data)
    {
        return ((data[startCodeLength] & 0xf) == 7) || ((data[startCodeLength] & 0xf) == 5);
    }

    /**
     * Called after each audio packet while recording. Once both first timestamps are set, it posts
     * the start when audio has reached the first video frame or when 100 or more audio packets are
     * queued.
     */
    private void startWhenReady(long audioTs)
    {
        if (muxerStarted == false)
        {
            int aSize = audioQueue.size();
            int vSize = videoQueue.size();

            if (firstAudioTs != 0 && firstVideoTs != 0)
            {
                long videoTs = firstVideoTs;
                long lastAudioTs = audioTs;

                // Example: first video at 2,000,000 µs and audio now at 1,900,000 µs with 40
                // packets queued: wait; with 100 queued, the start goes ahead anyway.
                if (lastAudioTs < videoTs && aSize < 100)
                {
                    Logger.logInfo(TAG, " return lastAudioTs < firstVidedata Timestamp  Video firstTs =" + videoTs + " lastAudioTs ts" + lastAudioTs);
                    return;      /// Fisrt Cond return

                }

                // drop audio older than the first video frame
                if (firstAudioTs < firstVideoTs)
                {
                    try
                    {
                        while (true)
                        {
                            MediaPacket _mAudioData = audioQueue.peek();

                            if (_mAudioData != null)
                            {
                                Logger.logInfo(TAG, "skip audio data.. Video firstTs =" + firstVideoTs + " Audio ts" + _mAudioData.timestampUs);

                                // Stops at the first packet at or after the first video frame and
                                // leaves it at the head, so the file opens with audio aligned to
                                // video.
                                if (_mAudioData.timestampUs >= videoTs)
                                {
                                    break;
                                }
                                audioQueue.dequeue();
                            }
                            else
                            {
                                Logger.logInfo(TAG, " audio data null 1 ");
                                break;
                            }
                        }
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                }


                // The muxer is opened on the handler thread. muxerStarted stops later audio from
                // posting a second start for this clip.
                sendEventWithArgs(Event.E_RECORDING_START_REQUEST, 0, 0, outputPath);
                muxerStarted = true;

                return;

            }
            else
            {
                Logger.logInfo(TAG, "checkPlayStart firstAudioTS = " + firstAudioTs + " firstVideoTS = " + firstVideoTs + " audioQ size =  " + aSize + " videoQ size =  " + vSize);

            }


        }
        return;
    }

    /**
     * Runs on the handler thread and expects muxer to be open from startMuxer.
     */
    private void stopMuxer()
    {
        Logger.logInfo(TAG, " ============  call stop ");
        try
        {
            // Stopping a muxer that has no sample yet throws; the muxer is released either way.
            muxer.stop();
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
        Logger.logInfo(TAG, " ============  stop end ");
        muxer.release();
        Logger.logInfo(TAG, " ============ release");
        muxer = null;

        Logger.logInfo(TAG, " ============  Rec Stop Success ::  " + outputPath + "   ============ ");

        // Drops packets that arrived after the last write, so the next clip starts from fresh
        // data.
        synchronized (lock)
        {
            try
            {
                Logger.logInfo(TAG, " ============  buffer reset ");
                audioQueue.clear();
                videoQueue.clear();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }


    }

    /**
     * Runs on the handler thread. It opens outputPath, the same path that startWhenReady posts as
     * fileName, then builds the AAC and AVC track formats from the parameters stored by
     * startRecording, adds both tracks and starts the muxer.
     */
    void startMuxer(String fileName)
    {

        if (fileName == null)
        {
            Logger.logError(TAG, "ERROR file name = " + fileName);
            return;
        }


        if (bitRate != 0)
        {
            byteRate = bitRate / 8;
        }
        else
        {
            byteRate = 256;
        }

        Logger.logInfo( TAG, " ============  Rec Start  ============= + sampleRate = " + sampleRate+" channel = " +channelCount+ " byte rate =" + byteRate);

        try
        {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // The file cannot be made: recording ends and is reported as a file error.
            muxer = null;
            _isRecording = false;
            Controller.getInstance().sendEvent(Event.E_CONTOLLER_RECORDING_ERROR_FILESIZE);
            return;
        }


        MediaFormat audioFormat;
        int audioObjectType = 0;
        // audioType 1 is AAC; startRecording rejects type 2, so the other branch only covers any
        // other value.
        if (audioType == 1)
        {
            audioFormat  = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channelCount);
            audioObjectType = 2; // LC-AAC
        }
        else
        {
            Logger.logError(TAG, " recording Create Mpeg2 Audio ");

            audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, sampleRate, channelCount);
            /// mp2 not support. dummy -> just for run propress

            audioObjectType = 33;
        }


        //set sampleing_index
        int sampleIndex = -1;
        // Keeps the last match; the table rates are distinct, so there is at most one.
        for (int i = 0; i < SAMPLE_RATES.length; ++i)
        {
            if (SAMPLE_RATES[i] == sampleRate)
            {
                sampleIndex = i;
            }
        }
        if (sampleIndex == -1)
        {
            Logger.logError(TAG, " sampler rate error not support ");
        }

        // AudioSpecificConfig: object type, sampling index, channel configuration
        ByteBuffer csd = ByteBuffer.allocate(2);
        // Bit layout: 5 bits object type, 4 bits sampling index, 4 bits channel count. Example: LC
        // (2), 48000 Hz (index 3), 2 channels give (2<<3)|(3>>1) = 0x11, then ((3<<7)&0x80)|(2<<3)
        // = 0x90.
        csd.put((byte) ((audioObjectType << 3) | (sampleIndex >> 1)));
        ((Buffer) csd).position(1);
        csd.put((byte) (((sampleIndex << 7) & 0x80) | (channelCount << 3)));
        ((Buffer) csd).flip();

        // The buffer was flipped to position 0 and limit 2, so the muxer reads both bytes.
        audioFormat.setByteBuffer("csd-0", csd);

        MediaFormat videoFormat;

        int dumpSize = spsSize + ppsSize;  // sps pps

        // Width and height for the AVC track come from parsing the SPS.
        SpsParser h264 = new SpsParser();
        h264.parse(sps);
        int w = h264.getWidth();
        int h = h264.getHeight();
        Logger.logInfo(TAG, "recording video width =  width = " + w + " height = " + h);
        videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h);

        byte[] dst = new byte[dumpSize];

        System.arraycopy(sps, 0, dst, 0, spsSize);
        System.arraycopy(pps, 0, dst, spsSize, ppsSize);

        Logger.logInfo(TAG, " SPS PPS = " + toHex(dst) + " spsppSize =" + dumpSize);

        // csd-0 and csd-1 take the whole sps and pps arrays; spsSize and ppsSize only size the
        // logged dump above.
        videoFormat.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
        videoFormat.setByteBuffer("csd-1", ByteBuffer.wrap(pps));

        // The order of addTrack calls fixes the indices that writeSample compares against.
        audioTrack = muxer.addTrack(audioFormat);
        videoTrack = muxer.addTrack(videoFormat);

        Logger.logInfo(TAG, "file name = " + fileName + " sampleRate = " + sampleRate + " channel = " + channelCount);

        muxer.start();
    }

    /**
     * streamType 1 is audio and 2 is video. Frames are ignored unless recording is on, and
     * errorFlag is not read.
     */
    void onFrame(byte[] data, int size, long timeUs, int streamType, boolean errorFlag)
    {
        if (_isRecording == false)
            return;


        int ret = -1;

        // A result of 0 goes on. 1 makes a final stop, 2 a stop that rolls over to a new clip, and
        // any other non-zero value drops the frame without stopping.
        ret = MemoryCheck.getInstance().checkSpace();


        if (ret != 0)
        {
            if (ret == 1)
            {
                ret = stopRecording(true);
            }
            else if (ret == 2)
            {
                ret = stopRecording(false);

            }

            return;
        }//memory full check;

        synchronized (lock)
        {
            if (1 == streamType)  // audio
            {
                // The first audio packet after a start or a wrap reset becomes the audio origin.
                if (firstAudioTs == 0)
                {
                    firstAudioTs = timeUs;
                }


                if (firstAudioTs != 0)
                {
                    enqueueSample(audioQueue, data, size, timeUs);
                }


                // Checked only on audio packets, so the start waits for audio even when video is
                // ready.
                startWhenReady(timeUs);


            }
            else if (2 == streamType)
            {


                if (firstVideoTs == 0)
                {
                    // Video before the first SPS or IDR frame is dropped, so the file opens on a
                    // frame a decoder can start from.
                    if (isDecodableStart(data))
                    {

                        firstVideoTs = timeUs;
                        Logger.logInfo(TAG, "- recoding firstVideoTimestamp-   " + firstVideoTs + "  what ? = " + (data[startCodeLength] & 0xff));
                    }

                }

                if (firstVideoTs != 0)
                {
                   // After masking, 5, 1, 8 and 7 are IDR slices, non-IDR slices, PPS and SPS; any
                   // other type is logged and dropped.
                   if (( (data[startCodeLength]& 0xf) == 5) ||
                        ((data[startCodeLength]& 0xf) == 1 ) ||
                        ((data[startCodeLength]& 0xf) == 8 ) ||
                        ((data[startCodeLength]& 0xf) == 7)   )
                   {
                       enqueueSample(videoQueue, data, size, timeUs);
                   }else{
                       Logger.logError(TAG, "- not H.264 stream - ");
                   }


                }
            }
        }
    }

    /**
     * Returns 1 if a recording was running, else 0. If the muxer never started, nothing is posted,
     * since there is no file to close. finalStop true is a final stop: pending stop requests
     * are removed, the stop goes out with arg1 1, and clip numbering resets.
     */
    int stopRecording(boolean finalStop)
    {
        Logger.logInfo(TAG, "mp4Rec Stop Request started = " + muxerStarted);

        if (_isRecording)
        {
            // Cleared first so that onFrame stops queueing and the write loop stops rescheduling.
            _isRecording = false;

            if (muxerStarted)
            {
                muxerStarted = false;


                // Pending writes go before the stop is queued, so none runs after the muxer
                // closes.
                removeEvent(Event.E_RECORDING_DATAWRITE_REQUEST);

                boolean closed = false;

                if (finalStop)
                {
                    // Removes any stop still queued, so the file is closed by this one with arg1
                    // 1.
                    removeEvent(Event.E_RECORDING_STOP_REQUEST);
                    closed = true;
                }

                sendEventWithArgs(Event.E_RECORDING_STOP_REQUEST, closed ? 1 : 0, 0, null);
            }
            else
            {

                Logger.logError(TAG, " - not real started-");

            }

            if (finalStop)
            {
                Logger.logInfo(TAG, " - clipCount reset-  ");
                clipCount = 1;
            }

            return 1;

        }
        else
        {
            _isRecording = false;
            muxerStarted = false;
            Logger.logError(TAG, " - Already Rec Stopped -");

            if (finalStop)
            {
                Logger.logInfo(TAG, " - clipCount reset-");
                clipCount = 1;
            }

            return 0;
        }
    }

    /**
     * Stores the codec parameters and resets per-recording state; the fields are assigned before
     * the type checks, so a rejected call still replaces them. Returns 1 when recording is armed,
     * and 0 when already recording, for mp2 audio or for video other than H.264.
     */
    int startRecording(String fileName, int videoType, int audioType, byte[] sps, byte[] pps, int spsSize, int ppsSize, int startCodeLength, int channel, int sampleRate, int bitRate, boolean bSetBaseFile)
    {

        Logger.logInfo(TAG, "mp4Rec Start Request = " + fileName);
        if (_isRecording == false)
        {
            // Clip rollovers pass false, so the name base stays the first clip's file.
            if (bSetBaseFile)
            {
                baseFilePath = fileName;
            }

            outputPath = fileName;

            this.spsSize = spsSize;
            this.ppsSize = ppsSize;
            this.sps = sps;
            this.pps = pps;
            this.channelCount = channel;
            this.sampleRate = sampleRate;
            this.audioType = audioType;
            this.videoType = videoType;
            this.bitRate = bitRate;
            this.startCodeLength = startCodeLength;

            Logger.logInfo(TAG, "-------------------------------------------------------------- ");
            Logger.logInfo(TAG, "--  Recording Configuration -- ");

            if (videoType == 1)
            {
                Logger.logInfo(TAG, " Video :: H.264 ");
            }
            else if (videoType == 2)
            {
                Logger.logInfo(TAG, " Video :: MPEG2 ");
            }
            else
            {
                Logger.logInfo(TAG, " Video :: UNKWOUN");
            }

            if (audioType == 1)
            {
                Logger.logInfo(TAG, " Audio :: AAC ");
            }
            else if (audioType == 2)
            {
                Logger.logInfo(TAG, " Audio :: MPEG2 audio (mp2) not support");
                return 0;
            }
            else
            {
                Logger.logInfo(TAG, " Audio :: UNKWOUN");
            }

            if (videoType == 1)
            {
                if (sps != null) Logger.logInfo(TAG, "rec SPS = " + sps);

                if (pps != null) Logger.logInfo(TAG, "currentPPS = " + pps);

                Logger.logInfo(TAG, "H264videoStartCodeNum = " + startCodeLength);
            }
            else
            {
                Logger.logInfo(TAG, "Mpeg2 video not support  ");
                return 0;
            }


            Logger.logInfo(TAG, "currentChannel = " + channel + " _currentSamplerate = " + sampleRate);
            Logger.logInfo(TAG, "-------------------------------------------------------------- ");

            // Passes the output path to MemoryCheck, whose checkSpace result onFrame acts on.
            MemoryCheck.getInstance().selectStoragePath(outputPath);

            if (videoQueue == null)
            {
                videoQueue = new MediaDataQueue(500, 6);
            }
            if (audioQueue == null)
            {
                audioQueue = new MediaDataQueue(500, 5);
            }


            last_audioTimeStamp = 0;
            last_videoTimeStamp = 0;

            preAudioTs = 0;

            firstAudioTs = 0;
            firstVideoTs = 0;
            // A clip whose file could not be made leaves this set.
            muxerStarted = false;

            // Wrap tracking restarts for each clip, including rollovers, so a new clip begins with
            // unshifted timestamps.
            wrapCount = 0;
            streamLength = 0;


            synchronized (lock)
            {
                try
                {
                    audioQueue.clear();
                    videoQueue.clear();
                }
                catch (InterruptedException e1)
                {
                    e1.printStackTrace();
                }
            }

            // Set last, after the queues are cleared, so onFrame only starts queueing into empty
            // queues.
            _isRecording = true;

            return 1;
        }
        else
        {
            Logger.logError(TAG, " - Already Rec Started -");
        }

        return 0;
    }

    /**
     * Returns null before the first startRecording creates the queue.
     */
    public MediaDataQueue getAudioQueue()
    {
        if (audioQueue == null)
        {
            return null;
        }
        synchronized (Mp4Recorder.class)
        {
            return audioQueue;
        }
    }

    /**
     * Two lowercase hex digits per byte, e.g. {0x67, 0x42} gives "6742".
     */
    String toHex(byte[] buf)
    {
        Formatter formatter = new Formatter();
        for (byte b : buf)
        {
            formatter.format("%02x", b);
        }

        String string = formatter.toString();
        formatter.close();
        return string;
    }

    /**
     * Events travel as their ordinal in Message.what, which handleMessage maps back through
     * Event.values().
     */
    void sendEvent(Event event)
    {
        int message = event.ordinal();
        Message msg = handler.obtainMessage(message);
        handler.sendMessage(msg);
    }

    /**
     * Removes every queued message of this event, delayed ones included.
     */
    void removeEvent(Event event)
    {
        int message = event.ordinal();
        handler.removeMessages(message);
    }


    void sendEventWithArgs(Event event, int arg1, int arg2, Object obj)
    {
        int message = event.ordinal();

        Message msg = handler.obtainMessage(message);
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;

        handler.sendMessage(msg);
    }

    /**
     * The delay is fixed at 10 ms.
     */
    void sendEventDelayed(Event event, int arg1)
    {
        int message = event.ordinal();
        handler.sendEmptyMessageDelayed(message, 10);
    }
}
