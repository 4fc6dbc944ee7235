/*
 * Bridges a native baseband handler and a player controller: it initialises both, starts
 * over-the-air reception or TS file playback, and turns the handler's stream callbacks into
 * controller calls. Stream parameters (SPS, PPS, audio settings, video type) live in static fields
 * that each callback updates. Each update retries configureVideo and, when recording,
 * configureRecording; these start the controller only once SPS length, PPS length, sampling rate
 * and video type are all nonzero. The flags avStarted, playbackStarted, recording,
 * baseBandInitialized and baseBandStarted order the calls: initPlayer first, then startAv or
 * startTsPlayback, with the stop methods and release undoing them. Caption and superimpose data
 * are packed into binary records for the standards logged as Japan variants (0, 3, 6) and into
 * HTML text for the others.
 */
package com.selretec.tv;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Surface;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

/**
 * The management class which controls the API of the baseband module, and
 * transfer the signal(Information) of the baseband module to the upper class.
 */
class IPlayer implements AvSink {    

    /**
     * Set by initPlayer to the package name it receives, which is also passed to initBaseBand as
     * the root path.
     */
    public static String packageName;
    static String logTag = "IPlayer";

    /**
     * Shared by every instance, because they are static; initPlayer sets it, and stopRecording
     * fetches it again if it is still null.
     */
    private static Controller controller = null;
    /**
     * Created by initBaseBand on its first call. Most wrapper methods call it without a null
     * check, so they need initBaseBand to have run first.
     */
    private static BaseBandHandler baseBand = null;

    /**
     * Stream parameters gathered from baseband callbacks. A zero length or rate means "not yet
     * received", and the configure methods and the data forwarders test for that.
     */
    private static int spsLength = 0;
    private static int ppsLength = 0;
    private static byte[] spsData = null;
    private static byte[] ppsData = null;

    /**
     * Audio settings stored by onAudioConfigChanged; resetState sets them back to zero.
     */
    private static int audioChannelNum = 0;
    private static int samplingRate = 0;
    private static int audioType = 0;
    private static int audioFrameSize = 0;

    private static int videoType = 0;

    /**
     * HTML text built up between session markers for non-Japan captions and superimposes, then
     * flushed as one string.
     */
    private static StringBuffer captionBuffer = new StringBuffer();
    private static StringBuffer superimposeBuffer = new StringBuffer();
    /**
     * Timestamp of the last forwarded video frame, or 0 while video cannot be forwarded. Caption
     * handling throws data away whenever this is 0.
     */
    private static int sessionId = 0;      

    /**
     * Clears every stream parameter so that configureVideo waits for fresh callbacks. The SPS and
     * PPS byte arrays are left as they are; only their lengths become zero.
     */
    private void resetState() {
        spsLength = 0;
        ppsLength = 0;
        audioChannelNum = 0;
        samplingRate = 0;
        audioType = 0;
        videoType = 0;
        audioFrameSize = 0;
    }

    /**
     * Starts the controller's decoder at most once per configuration: videoConfigured makes later
     * calls return straight away until restartPlayer, stopAv or stopTsPlayback clears it. It
     * returns true on every path.
     */
    private boolean configureVideo() {
        int type;
        int audtype = 1;
        if (videoConfigured)
            return true;
        // The flag stored by onAudioConfigChanged's audioOnly argument switches to audio-only mode.
        // Dummy SPS/PPS lengths and MPEG-2 type are set so the start check below passes without
        // video parameters.
        if (VersionInfo.getAudioOnly() == 1)
        {
            spsLength = 1;
            ppsLength = 1;
            videoType = 2;
            Logger.logInfo(logTag, "[Audio only mode] video dummy data set");
        }
        
        // All four values must be nonzero. audioChannelNum is not tested, so it can still be 0
        // when the player starts.
        if ((spsLength != 0) && (ppsLength != 0) && (samplingRate != 0)
                && (videoType != 0))
        {
            Logger.logInfo(logTag, " success config data ~ SPSLen = " + spsLength + " PPSLen = " + ppsLength
                    + "  SamplingRate = " + samplingRate + " AudChannelNum = "
                    + audioChannelNum + " VidType = " + videoType + " Audtype = "
                    + audioType);
            // The flag is set before playerStart, so a callback that comes in during the start
            // does not start the player a second time.
            videoConfigured = true;
            try {
                if (videoType == 1) {
                    // H.264
                    type = 1;
                    Logger.logInfo(logTag," set h.264 video ");
                }
                else if (videoType == 2) {
                    // MPEG-2
                    type = 2;
                    Logger.logInfo(logTag," set Mpeg2 video ");
                } else {
                    Logger.logError(logTag," video type error ");
                    throw new AssertionError( " ---------- video type error   -----------");
                }

                // audioType 5 is passed to the controller as audio type 2; every other value is
                // passed as 1.
                if (audioType == 5)
                    audtype = 2;

                // A frame size of 0 from onAudioConfigChanged is replaced by 256 before it reaches
                // the controller.
                if (audioFrameSize == 0)
                    audioFrameSize = 256;
                
                // If this is interrupted, the InterruptedException is only printed, and
                // videoConfigured stays true, so the player is not started again until a restart
                // clears the flag.
                controller.playerStart(type, audtype, spsData, ppsData, spsLength, ppsLength,
                                    4,null, null, audioChannelNum,
                                    samplingRate, 352, 288, audioFrameSize);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return true;
        }
        else
        {
            // Not all parameters are in yet; a later SPS, PPS, audio-config or video-type callback
            // will call this method again.
            Logger.logDebug(logTag," not yet config data ~ mSPSLen : " + spsLength + "  mPPSLen = " + ppsLength
                    + " mSamplingRate = " + samplingRate);
            return true;
        }
    }

    /**
     * Works like configureVideo but starts an MP4 recording into recordFileName. It has no
     * audio-only dummy step, so it needs real SPS and PPS lengths unless onVideoTypeChanged
     * already set them for type 2.
     */
    private boolean configureRecording() {
        int type;
        int audtype = 1;
        if (recordConfigured)
            return true;

        if ((spsLength != 0) && (ppsLength != 0) && (samplingRate != 0)
                && (videoType != 0))
        {
            Logger.logInfo(logTag," Rec success config data ~ SPSLen = " + spsLength + " PPSLen = " + ppsLength
                    + "  SamplingRate = " + samplingRate + " AudChannelNum = "
                    + audioChannelNum + " VidType = " + videoType + " Audtype = "
                    + audioType);

            // Set before startRecording, so that later parameter callbacks do not open a second
            // recording; startRecording and stopRecording clear it.
            recordConfigured = true;
                    
                if (videoType == 1) {
                    // H.264
                    type = 1;
                    Logger.logInfo(logTag," Rec set h.264 video ");
                }
                else if (videoType == 2) {
                    // MPEG-2
                    type = 2;
                    Logger.logInfo(logTag," Rec set Mpeg2 video ");
                } else {
                    Logger.logError(logTag," Rec video type error ");
                    throw new AssertionError( " ---------- video type error   -----------");
                }

                if (audioType == 5)
                    audtype = 2;

                if (audioFrameSize == 0)
                    audioFrameSize = 256;
                // recordFileName comes from the most recent startRecording call.
                controller.startRecording(recordFileName, type, audtype, spsData, ppsData,
                        spsLength, ppsLength, 4,audioChannelNum,
                        samplingRate, audioFrameSize);
                return true;
        }
        else
        {
            Logger.logDebug(logTag," not yet config data ~ mSPSLen : " + spsLength + "  mPPSLen = " + ppsLength
                    + " mSamplingRate = " + samplingRate);
            return true;
        }
    }

    /**
     * These display helpers use controller, so they need initPlayer to have run first.
     */
    static void setMaxResolution(int width, int height) {
        controller.setMaxResolution(width, height);
    }

    /**
     * A static field: setCallback assigns it through an instance, so the last callback set applies
     * to the whole process.
     */
    static IPlayerCallback callback = null;
    static IPlayer instance = null;
    /**
     * IPlayerCallback Handler for an event
     * @param value - event data
     */
    public interface IPlayerCallback {        
        void IPlayerCb(int value);
    }

    /**
     * Writes the colour attribute value, closing the opening font tag, followed by the
     * HTML-escaped text; the caller writes the "<font color=" prefix and the "</font>" suffix.
     * Colour codes 1 to 7 map to named colours and any other value gives white. Size 0 wraps the
     * text in small tags, size 2 in big tags, and any other size leaves it plain. Example: color
     * 3, size 2, "a<b" gives "\"green\"><big>a&lt;b</big>".
     */
    private void appendColoredText(int color, int size, String str, StringBuffer sb) {
        String colorStr = "\"white\">";
        switch (color)
        {
            case 7:
                colorStr = "\"cyan\">";
                break;
            case 6:
                colorStr = "\"magenta\">";
                break;
            case 5:
                colorStr = "\"blue\">";
                break;
            case 4:
                colorStr = "\"yellow\">";
                break;
            case 3:
                colorStr = "\"green\">";
                break;
            case 2:
                colorStr = "\"red\">";
                break;
            case 1:
                colorStr = "\"black\">";
                break;
            default:
                colorStr = "\"white\">";
                break;
        }
        if (colorStr != null)
        {
            // The text is escaped so that characters such as < in a caption cannot break the
            // markup built around it.
            String text = TextUtils.htmlEncode(str);
            sb.append(colorStr);
            if (size == 0)
                appendWrapped(sb, "<small>", text, "</small>");
            else if (size == 2)
                appendWrapped(sb, "<big>", text, "</big>");
            else
                sb.append(text);
        }
    }

    /**
     * Passes the context, view and holder on to the controller without changes.
     */
    static void attachDisplay(Context context, Object view, Object holder) {
        controller.attachContext(context, view, holder);
    }

    static void setSurface(Surface surface) {
        controller.setSurface(surface);
    }

    static void setDisplay(Object display) {
        controller.setResolutionForSWVideoCodec(display);
    }

    /**
     * Writes begin, str and end in that order. A null buffer writes nothing.
     */
    private void appendWrapped(StringBuffer sb, String begin, String str, String end) {
        if (sb != null)
        {
            sb.append(begin);
            sb.append(str);
            sb.append(end);
        }
    }

	// ========================================================================
	// Player Control API
	// ========================================================================
    /**
     * Make an object of IPlayer
     * @return an object of IPlayer
     */
    static IPlayer getInstance() {
        // Lazy singleton: the null check is repeated inside the lock, so two threads cannot both
        // create an instance.
        if (instance == null)
        {
            synchronized (IPlayer.class)
            {
                if (instance == null)
                {
                    instance = new IPlayer();
                }
            }
        }
        return instance;
    }


    IPlayer() {
        // The caption record buffer gets its fixed 64 KiB size here; onCaptionData replaces it
        // with a fresh array of the same size after each flush or reset.
        buffer = new byte[bufferSize];
    }

    private long toUnsigned(int signed) {
        // Reads the 32 bits as an unsigned value; for example -1 becomes 4294967295, so wrapped
        // native timestamps stay positive.
        return signed & 0xFFFFFFFFL;
    }
    //================================================================================
    // Wrapping BaseBandHandler
    //================================================================================
    /**
     * Verify wheter scanning or not.
     *
     * @return 1 : Scanning, 0 : Not
     */
    int isScanning() {
        return baseBand.IsScanning();
    }

    /**
     * Load result of scanning.
     *
     * @return channel no if success
     */
    int loadScanList() {
        return baseBand.LoadScanList();
    }

    /**
     * Get Signal information.
     *
     * @return Strength of signal
     */
    int getSignal() {
        return baseBand.GetSignal();
    }

    /**
     * Get more signal information such as BER, beforeBER, PER and Signal Level
     * if it is available.
     *
     * @return if success, an array of signal information is returned. Otherwise null.
     */
    int[] getMoreSignalVal() {
        return baseBand.GetMoreSignalVal();
    }

    /**
     * Get the period from last TDT
     * @return an array of time form like month, day, hour, munute, second included in TDT
     */
    int[] getTsNetTime() {
        return baseBand.GetTSNetTime();
    }

    /**
     * Get service name of region selected.
     *
     * @return  service name of region selected
     */
    String getServiceName() {
        String str;
        // An empty string comes back when the handler has no name. The bytes are decoded as
        // UTF-16LE for standards 0, 3 and 6; for the others "UTF-16" follows a byte-order mark if
        // there is one and reads big-endian if there is not.
        byte byteBuffer[] = baseBand.GetServiceName();

        if (byteBuffer == null)
            return "";
        else
        {
            try {
                if (standard == 0
                        || standard == 6
                        || standard == 3)
                    str = new String(byteBuffer, "UTF-16LE");
                else
                    str = new String(byteBuffer, "UTF-16");
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
                // If decoding fails, the method returns null rather than an empty string.
                str = null;
            }
            return str;
        }
    }

    /**
     * Get a number of audio stream included in service
     *
     * @return a number of audio stream included in service
     */
    int getAudioNum() {
        return baseBand.GetAudioNum();
    }

    /**
     * Get a number of current audio channel
     *
     * @return a number of current audio channel
     */
    int getCurAudioChannelNum() {
        return baseBand.GetCurAudioChannelNum();
    }

    /**
     * Get a number of video stream included in service
     *
     * @return a number of video stream included in service.
     */
    int getVideoNum() {
        return baseBand.GetVideoNum();
    }

    /**
     * Get a number of caption stream included in service
     *
     * @return a number of caption stream included in service
     */
    int getSubtitleNum() {
        return baseBand.GetSubtitleNum();
    }

    /**
     * Get a number of superimpose stream included in service
     *
     * @return a number of superimpose stream included in service
     */
    int getSuperimposeNum() {
        return baseBand.GetSuperimposeNum();
    }

    /**
     * Get current program rating
     * @return rating value
     */
    int getCurProgramRating() {
        return baseBand.GetCurProgramRating();
    }

    /**
     * Get current ISDB mode
     * @return the value of ISDB mode
     */
    int getIsdbMode() {
        return baseBand.GetISDBMode();
    }

    int enableGingaNcl() {
        
        int ret = baseBand.enableGingaNCL();
        if (ret != 0)
        {
            Logger.logError(logTag, "enableGingaNCL() failed");
        }
        else
        {
            Logger.logError(logTag, "enableGingaNCL() OK");
        }
        return ret;
    }


    int disableGingaNcl() {
        
        int ret = baseBand.disableGingaNCL();
        if (ret != 0)
        {
            Logger.logError(logTag, "disableGingaNCL() failed");
        }
        else
        {
            Logger.logInfo(logTag, "disableGingaNCL() OK");
        }
        return ret;
    }

    /**
     * Any nonzero value selects same-time A/V sync in VersionInfo, and 0 selects independent sync.
     * The method returns -1 without touching VersionInfo if the baseband has not been created.
     */
    int setSkipAvErrorData(byte value) {
        int ret = -1;
        if (baseBand != null) {
            if (0 == value){
                Logger.logInfo(logTag, " =============  AV_SYNC_INDEPENDENCE  ================");
                VersionInfo.setAvSyncSameTime(0);
            }
            else{
                Logger.logInfo(logTag, " =============  AV_SYNC_SAMETIME  ================");
                VersionInfo.setAvSyncSameTime(1);
            }
            ret = baseBand.SetSkipAVErrorData(value);
        }
        return ret;
    }

    int regWriteByte(int addr, byte value) {
        return baseBand.RegWriteByte(addr, value);
    }

    int startTsDump(int testSelect, String tsName) {
        int ret = baseBand.StartTSDump(testSelect, tsName);
        if (ret != 0) {
            Logger.logError(logTag, "StartTSDump() failed");
        } else {
            Logger.logInfo(logTag, "StartTSDump() OK");
        }
        return ret;
    }

    /**
     * Returns the handler's code as it is; 0 means success and any other value is logged as a
     * failure.
     */
    int startFreqService(long frequency) {

        int ret = baseBand.StartFreqService(frequency);
        if (ret != 0)
        {
            Logger.logError(logTag, "playFrequency() failed");
        }
        else
        {
            Logger.logInfo(logTag, "playFrequency() OK");
        }
        return ret;
    }

    /**
     * Capacity of each caption session buffer in bytes.
     */
    private final int bufferSize = 64 * 1024;
    // number of int metadata fields stored with each caption record
    private final int metaIntCount = 18;
    /**
     * Each caption record begins with a 4-byte little-endian data length and two flag bytes
     * (newSession, endSession), followed by 18 little-endian ints: 4 + 2 + 18 * 4 = 78 bytes of
     * overhead per record.
     */
    private final int recordHeaderSize = 4 + 2 + metaIntCount * 4;
    /**
     * Next free byte in buffer; it grows by 78 plus the data size for each record.
     */
    private int bufferWritePos = 0;
    /**
     * Caption payload bytes in the current session, not counting headers; an end marker is only
     * written once this is greater than zero.
     */
    private int bufferPacketBytes = 0;
    private byte[] buffer;

    /**
     * Initialize IPlayer and the BaseBand module
     * @param pkgName
     *
     * @return 0 - succeed, otherwise the BaseBand initialization error code.
     */
    int initPlayer(String pkgName) {
        Logger.logInfo(logTag, " ===========================");
        Logger.logInfo(logTag, " FCI TV version  = " + VersionInfo.getVersionName());

        // The standard read here chooses the charset used to decode names, and which caption path
        // runs.
        standard = VersionInfo.getStandard();
        switch (standard)
        {
            case 0:
                Logger.logInfo(logTag, " Standard = Japan(Air)");
                break;
            case 1:
                Logger.logInfo(logTag, " Standard = Brazil(Air)");
                break;
            case 2:
                Logger.logInfo(logTag, " Standard = Philippines(Air)");
                break;
            case 3:
                Logger.logInfo(logTag, " Standard = Japan oneseg only(Air)");
                break;
            case 4:
                Logger.logInfo(logTag, " Standard = Brazil oneseg only(Air)");
                break;
            case 5:
                Logger.logInfo(logTag, " Standard = Philippines oneseg only(Air)");
                break;
            case 6:
                Logger.logInfo(logTag, " Standard = Japan(File)");
                break;
            case 7:
                Logger.logInfo(logTag, " Standard = Brazil(File)");
                break;
            case 8:
                Logger.logInfo(logTag, " Standard = Philippines(File)");
                break;

            default:
                new AssertionError("Build option error");
                break;
        }

        Logger.logInfo(logTag, "installed package name: " + pkgName);
        Logger.logInfo(logTag, " ===========================");
        packageName = pkgName;
        // Its code becomes the return value, but the controller is still set up and initialized
        // becomes true even when the baseband fails.
        int ret = initBaseBand(packageName, 0);

        controller = Controller.getInstance();
        // The adapters wrap this instance, so the controller's state and subtitle events come back
        // through it.
        controller.playerInit(new PlayerStateCallbackAdapter(this));
        try {
	        controller.setSubtitleCallback(new SubtitleCallbackAdapter(this));
        } catch (InterruptedException e1) {
			e1.printStackTrace();
		}
        // Set no matter what initBaseBand returned; callers need to check the returned code.
        initialized = true;
        return ret;
    }

    boolean initialized = false;
    /**
     * Cleared again by restartPlayer, stopAv and stopTsPlayback, so the next configureVideo starts
     * the player again.
     */
    private boolean videoConfigured = false;
    private boolean recordConfigured = false;
    private boolean baseBandInitialized = false;
    private boolean baseBandStarted = false;
    boolean recording = false;
    /**
     * True between startAv and stopAv; configure calls and restarts on parameter changes depend on
     * it.
     */
    private boolean avStarted = false;
    private boolean playbackStarted = false;
    private int startId = -1;
    /**
     * Current playback position in 188-byte transport stream packets; onAudioData updates it from
     * the byte offset, and stopPlayback overwrites it.
     */
    private long playbackCurrentOffset = 0L;
    private int standard = 0;

    /**
     * Packets from the first counted offset to the end of the file; updateCountingDuration sets
     * it, and getCurrentPosition divides by it.
     */
    long countingDuration = 0L;
    /**
     * Packet offset at which position counting started; 0 means it has not been set yet, and only
     * stopTsPlaybackAndReset clears it.
     */
    long offsetAfterI = 0L;

    /**
     * Runs only while baseBandInitialized is false, so calling it again is harmless and returns 0.
     * If Initialize fails, the flag stays false and the next call builds a new handler and tries
     * again.
     */
    public int initBaseBand(String rootPath, int isdbMode) {
        int ret = 0;
        if (!baseBandInitialized)
        {
            Logger.logInfo(logTag, "- baseBandInit - " + rootPath);
            baseBand = new BaseBandHandler();

            baseBand.load();
            // The standard must already be set by initPlayer; before that it is still 0.
            ret = baseBand.Initialize(standard, rootPath);
            if (ret != 0)
            {
                Logger.logError(logTag, "- baseBandInit failed !!! - " + rootPath + ", rcode="
                        + ret);
            }
            else
            {
                // This instance is registered as the listener only after Initialize succeeds, so
                // the stream callbacks in this class come from this handler.
                baseBand.SetListener(this);
                baseBand.LoadScanList();
                baseBandInitialized = true;
            }
        }
        else
        {
            Logger.logInfo(logTag, "- already BB Init - " + rootPath);
        }

        return ret;
    }

    int scanStartRegion(int[] buf) {
        return baseBand.ScanStartRegion(buf);
    }

    long startPlayback(String name, long offset) {
        // The returned value is the file size in bytes. Zero or less counts as failure and is also
        // reported to the app through FCI_TV; startTsPlayback divides it by 188 to get a packet
        // count.
        long ret = baseBand.StartPlayback(name, offset);
        if (ret <= 0)
        {
            Logger.logError(logTag, "startPlayback() failed");
            FCI_TV.PlaybackErrorNotifyMessage((int) ret);
        }
        else
        {
            Logger.logInfo(logTag, "startPlayback() OK file size =" + ret + " _fileOffset  = "
                    + offset);
        }
        return ret;
    }

    @Override
    public void onProgramNotAvailable() {
        FCI_TV.ProgramNotAvailableNotifyMessage();
    }

    void setVolume(float level) {
        Logger.logInfo(logTag, " App call SetVolume = " + level);
        AudioController.getInstance().setVolume(level);
    }

    @Override
    public void onAudioCountChanged(int count) {
        FCI_TV.UpdateNumOfAudioNotifyMessage(count);
    }

    @Override
    public void onAudioConfigChanged(int channel, int samplerate, int type, int framesize, int audioOnly) {
        // Storing the flag is what lets configureVideo switch to audio-only mode on its next call.
        VersionInfo.setAudioOnly(audioOnly);

        // A channel value of 0 is logged as multichannel and stored as 2 channels.
        if (channel == 0)
        {
            Logger.logInfo(logTag, "Multi channel audio ");
            channel = 2;
        }

        // A change only counts once a previous non-zero configuration exists. For example, 2
        // channels at 48000 changing to 1 channel at 48000 triggers a restart when A/V is running,
        // while the first configuration after resetState does not.
        if (audioChannelNum != 0 && samplingRate != 0
                && ((audioChannelNum != channel) || (samplingRate != samplerate)))
        {
            Logger.logInfo(logTag, "==================================================================");
            Logger.logInfo(logTag, "Audio configuration Changed SamplingRate = " + samplingRate + " -> "
                    + samplerate + " channelNum = " + audioChannelNum + " -> "
                    + channel);
            Logger.logInfo(logTag, "==================================================================");
            if (avStarted)
            {
                // The player is stopped before the new values are stored, so the configureVideo
                // call below starts it again with the new rate and channel count.
                restartPlayer();
            }
            else
            {
                Logger.logInfo(logTag, "Audio config changed .. but not started A/V .. ");
            }
        }

        audioChannelNum = channel;
        samplingRate = samplerate;
        audioType = type;
        audioFrameSize = framesize;

        // Every parameter callback retries both configure methods; whichever of them finds all
        // parameters present starts its side.
        if (avStarted || playbackStarted)
            configureVideo();

        if (recording)
            configureRecording();

    }

    @Override
    public void onScanProgress(int progress, int result, int number, byte[] regionName) {
        String str = null;
        try {
            // Region names are decoded as UTF-16LE for standards 0, 3 and 6 and as ISO-8859-1 for
            // the others; if decoding fails, null is passed on.
            if (standard == 0
                    || standard == 6
                    || standard == 3)
                str = new String(regionName, "UTF-16LE");
            else
                str = new String(regionName, "ISO-8859-1");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            str = null;
        }
        FCI_TV.ScanningProgressNotifyMessage(progress, result, number, str);
    }

    @Override
    public void onEwsCallback(int totalWords, int boardCast, int bufLen, int[] buf) {
        FCI_TV.EWSCallbackNotifyMessage(totalWords, boardCast, bufLen, buf);
    }

    /**
     * Passes the recording limits on to the controller; if initPlayer has not run yet, it only
     * logs an error.
     */
    void setRecordingMode(int maxClipSizeMb, int recordingMode, String fixedPath) {

        if (controller != null)
            controller.setMemoryInfo(maxClipSizeMb, recordingMode, fixedPath);
        else
            Logger.logError(logTag, " not player init.. fail  setRecordingMode ");

    }

    @Override
    public void onGingaTs(int size, byte[] dataBuf) {
        // Packets that are not 188 bytes are logged but still forwarded.
        if (size != 188)
            Logger.logError(logTag, "[GingaTSNotifyMessage] len: " + size);

        FCI_TV.GingaTSNotifyMessage(size, dataBuf);
    }

    @Override
    public void onScanResult(int totalNumOfSvc, byte[] buf, byte svcIndex, byte channelErrorFlag, byte channelOutOfServiceFlag, byte channelOutOfRangeFlag, int screenWidth, int videoType, int svcId, byte componentTag) {
        String str = null;
        try {
            if (standard == 0
                    || standard == 6
                    || standard == 3)
                str = new String(buf, "UTF-16LE");
            else
                str = new String(buf, "ISO-8859-1");
        } catch (UnsupportedEncodingException e2) {
            // If decoding fails, str stays null and the scan result is still reported, with a null
            // name.
            e2.printStackTrace();
        }

        FCI_TV.ScanNotifyMessage(totalNumOfSvc, str, svcIndex, channelErrorFlag,
                channelOutOfServiceFlag, channelOutOfRangeFlag, screenWidth,
                videoType, svcId, componentTag);
    }

    /**
     * Only marks recording as active; the recording itself starts in configureRecording once the
     * parameter callbacks have everything they need. A second call while recording returns without
     * changing anything.
     */
    void startRecording(Context ctx, int freq,
                               String recFileSaveName, boolean forcedStart) {

        if (recording)
        {
            Logger.logError(logTag, " already rec started !!!");
            return;
        }
        else
        {
            Logger.logInfo(logTag, "Rec Start  ID = " + freq);
        }

        if (forcedStart)
        {
            Logger.logInfo(logTag, "background recording " + freq);
            // A forced start brings the baseband up by itself, using the context's package name as
            // root path, so recording can run without startAv.
            initBaseBand(ctx.getPackageName(), 0);
            startBaseBand(freq);
        }
        recording = true;
        recordFileName = recFileSaveName;
        // Clearing this makes the next parameter callback open a new recording file instead of
        // being skipped.
        recordConfigured = false;
    }

    void setInfoView(TextView infoView) {
        if (videoConfigured)
            IPlayerInfo.getInstance().fillPlayerInfo(infoView);
    }

    void setCallback(IPlayerCallback callback) {
        if (callback == null)
            new AssertionError("setSbuTitleCb  null");
        this.callback = callback;
    }

    /**
     * Stops in the reverse order of startRecording. A forced stop also stops and finalises the
     * baseband, which ends reception even if startAv had started it.
     */
    void stopRecording(boolean forcedStop) {
        if (!recording)
        {
            Logger.logWarning(logTag, " already rec Stop !!!");
            return;
        }

        if (forcedStop)
        {
            Logger.logInfo(logTag, "background recording ");
            stopBaseBand();
            deinitBaseBand();
        }
        recording = false;
        recordConfigured = false;

        // The controller is looked up again here because this method can run before initPlayer.
        if (controller == null)
            controller = Controller.getInstance();

        controller.finishRecording();
    }

    @Override
    public void onSpsReceived(byte[] buf, int size) {
        // The bytes are copied, so the caller can reuse buf after this returns.
        spsLength = size;

        spsData = new byte[size];
        System.arraycopy(buf, 0, spsData, 0, size);

        if (avStarted || playbackStarted)
            configureVideo();

        if (recording)
            configureRecording();
    }

    @Override
    public void onVideoData(byte[] vBuf, int size, int videoTimeStamp, byte errorFlag) {

        // Frames are forwarded only after SPS, PPS and audio rate are known, even if the player
        // has not started yet; the controller receives them either way.
        if (spsLength != 0 && ppsLength != 0 && samplingRate != 0)
        {
            if (errorFlag == 1)
            {
                sendVideoFrame(vBuf, size, videoTimeStamp, true);
                Logger.logInfo(logTag, "video frame loss happened!!!");
            }
            else
            {
                sendVideoFrame(vBuf, size, videoTimeStamp, false);
            }
            // Keeping the latest video timestamp lets captions be stamped with it and allows them
            // to be buffered at all.
            sessionId = videoTimeStamp;
        }
        else
        {
            // With sessionId at 0, onCaptionData drops its data and clears its buffers.
            sessionId = 0;
        }

        if (size == 0)
            Logger.logInfo(logTag, "passed video data len is none");
    }

    @Override
    public void onCaptionData(byte[] buf, int size, int timeStamp,
            byte newSession, byte endSession, byte dispMute, int[] titleMetaBuf) {

        // Standards 0, 3 and 6 use the binary record path; the others use the HTML text path
        // below.
        if (VersionInfo.getStandard() == 0 || VersionInfo.getStandard() == 3
                || VersionInfo.getStandard() == 6)
        {
            // No video has been forwarded, so any half-built session is thrown away.
            if (sessionId == 0)
            {
                bufferWritePos = 0;
                bufferPacketBytes = 0;
                buffer = null;
                buffer = new byte[bufferSize];
                return;
            }

            // A marker record has data length 0. A new-session marker goes in only when the buffer
            // is empty; an end marker goes in only when the session holds payload, which then
            // flushes the whole buffer.
            if ((newSession == 1) || (endSession == 1))
            {
                // session marker record: zero data length followed by the flags and metadata
                byte[] tmpBuf = new byte[recordHeaderSize];
                tmpBuf[0] = 0;
                tmpBuf[1] = 0;
                tmpBuf[2] = 0;
                tmpBuf[3] = 0;
                tmpBuf[4] = newSession;
                tmpBuf[5] = endSession;

                // Each metadata int is written low byte first: for example 0x01020304 is written
                // as 04 03 02 01.
                for (int i = 0; i < metaIntCount; i++)
                {
                    tmpBuf[6 + (i * 4)] = (byte) (titleMetaBuf[i] & 0xFF);
                    tmpBuf[6 + (i * 4) + 1] = (byte) (titleMetaBuf[i] >> 8 & 0xFF);
                    tmpBuf[6 + (i * 4) + 2] = (byte) (titleMetaBuf[i] >> 16 & 0xFF);
                    tmpBuf[6 + (i * 4) + 3] = (byte) (titleMetaBuf[i] >> 24 & 0xFF);
                }

                if ((newSession == 1) && (bufferWritePos == 0))
                {
                    System.arraycopy(tmpBuf, 0, buffer, bufferWritePos, recordHeaderSize);
                    bufferWritePos += recordHeaderSize;
                }

                if ((endSession == 1) && (bufferPacketBytes > 0))
                {
                    System.arraycopy(tmpBuf, 0, buffer, bufferWritePos, recordHeaderSize);
                    bufferWritePos += recordHeaderSize;

                    // The send uses a copy trimmed to the bytes written, and a new 64 KiB buffer
                    // is made for the next session. Example: one 10-byte record between the
                    // markers gives 78 + 88 + 78 = 244 bytes.
                    byte[] sessionBuf = new byte[bufferWritePos];
                    System.arraycopy(buffer, 0, sessionBuf, 0, bufferWritePos);
                    sendCaptionFrame(sessionBuf, bufferWritePos, sessionId, false);
                    bufferWritePos = 0;
                    bufferPacketBytes = 0;
                    buffer = null;
                    buffer = new byte[bufferSize];
                }
            }
            // Room for this record's header and data and for the end marker's record.
            else if ((size > 0) && ((bufferWritePos + size + 2 * recordHeaderSize) <= bufferSize))
            {
                // Record layout: 4-byte length, the data, the two flag bytes, then the metadata.
                // For size 10 that is 10 + 78 = 88 bytes.
                byte[] recordBuf = new byte[size + recordHeaderSize];
                recordBuf[0] = (byte) (size & 0xFF);
                recordBuf[1] = (byte) ((size >> 8) & 0xFF);
                recordBuf[2] = (byte) ((size >> 16) & 0xFF);
                recordBuf[3] = (byte) ((size >> 24) & 0xFF);
                System.arraycopy(buf, 0, recordBuf, 4, size);
                recordBuf[size + 4] = newSession;
                recordBuf[size + 5] = endSession;

                for (int i = 0; i < metaIntCount; i++)
                {
                    recordBuf[size + 6 + (i * 4)] = (byte) (titleMetaBuf[i] & 0xFF);
                    recordBuf[size + 6 + (i * 4) + 1] = (byte) (titleMetaBuf[i] >> 8 & 0xFF);
                    recordBuf[size + 6 + (i * 4) + 2] = (byte) (titleMetaBuf[i] >> 16 & 0xFF);
                    recordBuf[size + 6 + (i * 4) + 3] = (byte) (titleMetaBuf[i] >> 24 & 0xFF);
                }
                System.arraycopy(recordBuf, 0, buffer, bufferWritePos, recordBuf.length);
                bufferWritePos += recordBuf.length;
                // Records that fail the room check are dropped without being logged.
                bufferPacketBytes += size;
            }
        }
        else
        {
            // titleMetaBuf needs at least 5 entries here: index 0 is the colour code, 1 the size
            // code, 2 the flash flag and 4 the vertical position; index 3 is not read.
            int operationScheme = titleMetaBuf[0];
            int captionSize = titleMetaBuf[1];
            int captionFlash = titleMetaBuf[2];
            int y = titleMetaBuf[4];

            if (sessionId == 0)
            {
                captionBuffer = null;
                captionBuffer = new StringBuffer();
                return;
            }

            // Either marker flushes the text gathered so far. dispMute is passed as the error flag
            // of the caption frame.
            if ((newSession == 1) || (endSession == 1))
            {
                if (captionBuffer.length() > 0)
                {
                    // getBytes uses the platform default charset.
                    byte[] tmpBuf = String.valueOf(captionBuffer).getBytes();
                    int len = tmpBuf.length;
                    if (dispMute == 1)
                        sendCaptionFrame(tmpBuf, len, sessionId, true);
                    else
                        sendCaptionFrame(tmpBuf, len, sessionId, false);
                    captionBuffer = null;
                    captionBuffer = new StringBuffer();
                }
            }
            else
            {
                try {
                    // Text between markers is decoded as UTF-16, which follows a byte-order mark
                    // if there is one.
                    String str = new String(buf, "UTF-16");
                    if (str.length() > 0)
                    {
                        // A line below the previous one (larger y) starts with a line break; for
                        // example, y 60 after 50 adds "<br>", and y 50 after 50 does not.
                        if ((captionBuffer.length() > 0) && (y > lastCaptionPos))
                        {
                            captionBuffer.append("<br>");
                        }
                        // Flashing text is replaced by a single "X" instead of the coloured text.
                        if (captionFlash == 1)
                        {
                            captionBuffer.append("X");
                        }
                        else
                        {
                            captionBuffer.append("<font color=");
                            appendColoredText(operationScheme, captionSize, str, captionBuffer);
                            captionBuffer.append("</font>");
                        }
                    }
                    // The position is updated even when the decoded text is empty.
                    lastCaptionPos = y;
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Last unsigned audio and video timestamps, before the factor of 10, used to spot large gaps
     * between frames.
     */
    long preAudioTs = 0;
    long preVideoTs = 0;
    /**
     * Not read or written by any method here.
     */
    long pendingOffset = 0L;

    @Override
    public void onAudioData(byte[] data, int size, int timeStamp, byte errorFlag, long offset) {

        if (spsLength != 0 && ppsLength != 0 && samplingRate != 0)
        {
            int headerSize = 0;
            // Header bytes stripped before forwarding: 7 for audio types 2 and 3, 9 for type 4,
            // and none for any other type.
            if (audioType == 2)
            {
                headerSize = 7;
            }
            else if (audioType == 3)
            {
                headerSize = 7;
            }
            else if (audioType == 4)
            {
                headerSize = 9;
            }
            // A frame no longer than its header sends nothing, but the throttling below still
            // runs.
            if ((size - headerSize) > 0)
            {
                byte[] payload = new byte[(size - headerSize)];
                System.arraycopy(data, headerSize, payload, 0, (size - headerSize));

                if (errorFlag == 1)
                {
                    sendAudioFrame(payload, payload.length, timeStamp, true);
                    Logger.logInfo(logTag, "audio frame loss happened!!!");
                }
                else
                {
                    sendAudioFrame(payload, payload.length, timeStamp, false);
                }
            }

            if (playbackStarted)
            {
                // Byte offset to packet index: for example, offset 18800 gives packet 100.
                playbackCurrentOffset = offset / 188;
                
                // Throttles the feed: while more than 100 audio frames are queued in the
                // controller, this thread sleeps 100 ms per frame, so a file source cannot outrun
                // playback.
                if (getBufferLevel() > 100)
                    SystemClock.sleep(100);
            }
            else if (standard == 6
                    || standard == 7
                    || standard == 8)
            {
                if (getBufferLevel() > 100)
                    SystemClock.sleep(100);

                // When a file source is being recorded without playback, the recorder's audio
                // queue is the one limited instead.
                if (avStarted == false && recording == true)
                    if (Mp4Recorder.getInstance().getAudioQueue() != null)
                        if (Mp4Recorder.getInstance().getAudioQueue().size() > 100)
                            SystemClock.sleep(100);
            }
        }
    }

    /**
     * A forward jump of more than 10000 units from the last frame is logged as data loss; for
     * example, from 5000 to 20000 the gap is 15000. Backward jumps give a negative gap and are not
     * logged.
     */
    void sendVideoFrame(byte[] video, int size, int timeStamp,
            boolean errorFlag) {

        if ((toUnsigned(timeStamp) - preVideoTs) > 10 * 1000)
            Logger.logWarning("TAG", " [Video Data Loss] TS =  " + toUnsigned(timeStamp) + " previdoeTs = "
                    + preVideoTs + " gap = " + (toUnsigned(timeStamp) - preVideoTs));

        preVideoTs = toUnsigned(timeStamp);

        // Multiplied by 10 in int arithmetic, so the product wraps modulo 2^32 before toUnsigned
        // widens it. The same value goes to both the playback queue and the recording queue.
        timeStamp *= 10;
        controller.pushVideoData(video, size, toUnsigned(timeStamp), errorFlag);
        controller.pushRecordVideo(video, size, toUnsigned(timeStamp), errorFlag);
    }

    int getEpgCount(int yyyymmdd, int hourIndex) {
        return baseBand.GetEPGCount(yyyymmdd, hourIndex);
    }

    int requestCapture(String filePath) {
        return controller.requestCapture(filePath);
    }

    @Override
    public void onBcasRemoved() {
        FCI_TV.BCASRemovedNotifyMessage();
    }

    /**
     * Vertical position of the last caption and superimpose text, used to decide when a line break
     * is needed; both start at 50.
     */
    private int lastCaptionPos = 50;
    private int lastSuperimposePos = 50;

    @Override
    public void onCaptionCount(int count) {
        FCI_TV.UpdateNumOfCaptionNotifyMessage(count);
    }

    /**
     * Stops the handler's service and stores the given packet offset as the current position;
     * seekPlayback uses this to record where it jumped to.
     */
    void stopPlayback(long offset) {
        Logger.logInfo(logTag, "stopPlayback ");
        baseBand.StopService();
        playbackCurrentOffset = offset;
        Logger.logInfo(logTag, "playBackCurrentOffSet reset to 0");
    }

    @Override
    public void onPpsReceived(byte[] buf, int size) {
        // Works like onSpsReceived; the copy keeps ppsData separate from the handler's buffer.
        ppsLength = size;

        ppsData = new byte[size];
        System.arraycopy(buf, 0, ppsData, 0, size);

        if (avStarted || playbackStarted)
            configureVideo();

        if (recording)
            configureRecording();
    }

    @Override
    public void onSuperimposeData(byte[] buf, int size, int reserved, byte newSession, byte endSession, byte reservedClear, int[] titleMetaBuf) {

        // The Japan-variant standards pass superimpose data straight through; the others build
        // HTML as in onCaptionData, without a session-id check or a mute flag.
        if (VersionInfo.getStandard() == 0 || VersionInfo.getStandard() == 3
                || VersionInfo.getStandard() == 6)
        {
            FCI_TV.SuperimposeNotifyMessageDirect(buf, size, newSession,
                    endSession, titleMetaBuf);
        }
        else
        {
            int operationScheme = titleMetaBuf[0];
            int captionSize = titleMetaBuf[1];
            int captionFlash = titleMetaBuf[2];
            int y = titleMetaBuf[4];

            // Either marker flushes the gathered text as a single string.
            if ((newSession == 1) || (endSession == 1))
            {
                if (superimposeBuffer.length() > 0)
                {
                    FCI_TV.SuperimposeNotifyMessage(String.valueOf(superimposeBuffer));
                    superimposeBuffer = null;
                    superimposeBuffer = new StringBuffer();
                }
            }
            else
            {
                try {
                    String str = new String(buf, "UTF-16");
                    if (str.length() > 0)
                    {
                        if ((superimposeBuffer.length() > 0) && (y > lastSuperimposePos))
                        {
                            superimposeBuffer.append("<br>");
                        }
                        if (captionFlash == 1)
                        {
                            superimposeBuffer.append("X");
                        }
                        else
                        {
                            superimposeBuffer.append("<font color=");
                            appendColoredText(operationScheme, captionSize, str, superimposeBuffer);
                            superimposeBuffer.append("</font>");
                        }
                    }
                    lastSuperimposePos = y;
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    void sendAudioFrame(byte[] audio, int size, int timeStamp,
            boolean errorFlag) {

        if ((toUnsigned(timeStamp) - preAudioTs) > 10 * 1000)
            Logger.logWarning("TAG", " [Audio Data Loss] TS =  " + toUnsigned(timeStamp) + " preaudioTs = "
                    + preAudioTs + " gap = " + (toUnsigned(timeStamp) - preAudioTs));

        preAudioTs = toUnsigned(timeStamp);

        timeStamp *= 10;
        controller.pushAudioData(audio, size, toUnsigned(timeStamp), errorFlag);
        controller.pushRecordAudio(audio, size, toUnsigned(timeStamp), errorFlag);
    }

    String getEpgTs(int yyyymmdd, int hourIndex) {
        return baseBand.GetEPGTS(yyyymmdd, hourIndex);
    }

    @Override
    public void onPidChanged() {
        // Only the Japan-variant standards restart on a PID change. State is cleared first, so the
        // player starts again only after new SPS, PPS, audio and type callbacks.
        if (avStarted && (standard == 0 || standard == 3 || standard == 6))
        {
            resetState();
            restartPlayer();
        }
        else
        {
            Logger.logInfo(logTag, ">>> audio or video pid changed .. but not started A/V .. ");
        }
    }

    @Override
    public void onVideoTypeChanged(int type) {
        // Type 2 has no SPS/PPS, so dummy lengths of 1 let the configure gate pass; any other type
        // has to wait for real ones.
        if (type == 2)
        {
            spsLength = 1;
            ppsLength = 1;
        }

        videoType = type;

        if (avStarted || playbackStarted)
            configureVideo();

        if (recording)
            configureRecording();
    }

    @Override
    public void onBcasReady(byte[] buf, int size) {
        FCI_TV.BCASReadyNotifyMessage(buf, size);
    }

    void sendCaptionFrame(byte[] caption, int size, int timeStamp,
            boolean errorFlag) {
        // Multiplies by 10 in int arithmetic and then widens to unsigned, as sendVideoFrame does
        // with its timestamps.
        controller.pushSubtitleData(caption, size, toUnsigned(timeStamp * 10),
                errorFlag);
    }

    /**
     * Returns false without changes if playback is already running. Otherwise live A/V is stopped,
     * the controller is switched to mode 1, and the file is started from offset 0.
     */
    boolean startTsPlayback(String fileName) {
        boolean result = true;

        if (playbackStarted)
        {
            Logger.logWarning(logTag, "TSPlayBackStart already Playback on");
            result = false;
        }
        else
        {
            if (avStarted)
            {
                Logger.logWarning(logTag, "TSPlayBackStart Stop Air play");
                stopAv();
            }
            Logger.logInfo(logTag, "TSPlayBackStart file name :: " + fileName);

            tsFileName = fileName;
            controller.setPlayerMode(1);
            // Set before the start call, so audio callbacks during start already take the playback
            // throttling path.
            playbackStarted = true;
            // File size in packets; for example, 1880000 bytes gives 10000. A failed start gives 0
            // or a negative value.
            playbackFileSize = startPlayback(fileName, 0) / 188;
            // Stream parameters are cleared after the start call, so configureVideo waits for new
            // SPS, PPS, audio and type callbacks.
            resetState();
        }
        return result;
    }

    @Override
    public void onEpgUpdate(int reason) {
        FCI_TV.EPGUpdateNotifyMessage(reason);
    }

    boolean startTsRecording(String name) {
        Logger.logInfo(logTag, "TSRealRecordingStart");

        boolean result = false;

        // Any nonzero result from the handler counts as failure.
        int ret = baseBand.TSRecStart(name);
        if (ret != 0)
        {
            Logger.logError(logTag, " TSRealRecordingStart error ");
            result = false;
        }
        else
        {
            result = true;
        }
        return result;
    }

    int[] getEpgStartTimeNDuration(int yyyymmdd, int hourIndex) {
        return baseBand.GetEPGStartTimeNDuration(yyyymmdd, hourIndex);
    }

    /**
     * Always returns 1, whatever the recorder does.
     */
    int startTsRecorder(String path) {
        TsRecorder.getInstance().startRecording(path);
        return 1;
    }

    String getEpgTitle(int index, int num) {
        String result = null;
        byte byteBuffer[] = baseBand.GetEPGTitle(index, num);

        if (byteBuffer == null)
            return "";
        else
        {
            try {
                // Uses the same charset choice as getServiceName: UTF-16LE for standards 0, 3 and
                // 6, UTF-16 otherwise. A missing title gives "" and a decode failure gives null.
                if (standard == 0
                        || standard == 6
                        || standard == 3)
                    result = new String(byteBuffer, "UTF-16LE");
                else
                    result = new String(byteBuffer, "UTF-16");
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
                result = null;
            }
            return result;
        }
    }

    /**
     * Tears down in reverse order of setup: live A/V and file playback first, then the controller,
     * then the baseband. Each stop call only logs if its part is already stopped.
     */
    void release() {
        stopAv();
        stopTsPlayback();

        try {
            controller.playerDeinit();
        } catch (InterruptedException e) {
			e.printStackTrace();
		}
        
        Logger.logInfo(logTag, " call DeInit ");
        deinitBaseBand();
        initialized = false;
    }

    @Override
    public void onPlaybackError(int sub_reason) {
        // Errors are passed on to the app only in file playback mode.
        if (playbackStarted)
        {
            Logger.logError(logTag, ">>> playback error: " + sub_reason);
            FCI_TV.PlaybackErrorNotifyMessage(sub_reason);
        }
        else
        {
            Logger.logInfo(logTag, ">>> playback error .. but not playback mode: " + sub_reason);
        }
    }

    int getPlaybackDuration(String fileName) {
        return baseBand.GetDurationPlaybackFile(fileName);
    }

    String getEpgDesc(int index, int num) {

        String result = null;
        byte byteBuffer[] = baseBand.GetEPGDesc(index, num);

        if (byteBuffer == null)
            return "";
        else
        {
            try {
                // Same decoding rules as getEpgTitle.
                if (standard == 0
                        || standard == 6
                        || standard == 3)
                    result = new String(byteBuffer, "UTF-16LE");
                else
                    result = new String(byteBuffer, "UTF-16");
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
                result = null;
            }
            return result;
        }
    }

    /**
     * Stops the controller's player and clears videoConfigured, so that the next configureVideo
     * call with complete parameters starts it again.
     */
    void restartPlayer() {
        Logger.logInfo(logTag, "------- reStart player ---------- ");
        controller.playerStop();
        videoConfigured = false;
    }

    /**
     * Refuses a second start. Any file playback is stopped and reset first, because both modes
     * share the controller and the stream parameters.
     */
    void startAv(int freq) {

        if (avStarted)
        {
            Logger.logError(logTag, "Already AV started");
            return;
        }

        if (playbackStarted)
        {
            stopTsPlaybackAndReset();
        }
        Logger.logInfo(logTag, "Start  ID = " + freq);
        startId = freq;
        // startBaseBand returns false only when the service was already running; in that case the
        // stored parameters are tried at once instead of waiting for callbacks.
        boolean result = startBaseBand(freq);
        // Mode 0 is used for live reception and mode 1 for file playback (see startTsPlayback).
        controller.setPlayerMode(0);
        avStarted = true;
        if (false == result)
        {
            configureVideo();
        }
    }

    void stopAv() {

        if (playbackStarted)
        {
            Logger.logWarning(logTag, "TSPlayBackStart already Playback on");
        }

        if (!avStarted)
        {
            Logger.logError(logTag, "Already AV stopped");
            return;
        }

        Logger.logInfo(logTag, "Stop ");
        // Recording depends on the live stream, so it is finished first, without a forced baseband
        // shutdown.
        stopRecording(false);

        // Stopping the baseband also clears the stream parameters through resetState.
        stopBaseBand();
        // The player is stopped only if configureVideo actually started it.
        if (videoConfigured)
        {
            Logger.logInfo(logTag, " player Stop ");
            controller.playerStop();
        } else {
            Logger.logError("TAG", " call Stop.. but already stopped  ");
        }
        avStarted = false;
        videoConfigured = false;
    }

    /**
     * percent is a position on the 0 to 86400 scale of getMaxPosition, not 0 to 100; values
     * outside 1 to 86400 restart from the beginning. It always returns true.
     */
    boolean seekPlayback(int percent) {
        long setPosition = 0;
        // Any pause is lifted before the restart.
        controller.playerResume(true);

        if ((percent >= 1) && (percent <= getMaxPosition()))
        {
            // Example: percent 43200 of a 10000-packet file gives 5000 packets, so the byte offset
            // is 5000 * 188 = 940000.
            setPosition = ((percent * playbackFileSize) / getMaxPosition()) * 188;

            Logger.logInfo(logTag, "==========> current position  = " + (percent * 100 / getMaxPosition())
                    + " % setPosition = " + setPosition + " input = " + percent
                    + " * 188");

            // The stored position adds offsetAfterI to the packet index, while the byte offset
            // passed to startPlayback below does not add it.
            stopPlayback((((percent * playbackFileSize) / getMaxPosition())) + offsetAfterI);
        }
        else
        {
            Logger.logInfo(logTag, "_percent is  0 or max over");
            setPosition = 0;
            stopPlayback(0);
        }

        // The player is stopped and unconfigured so that it starts again from the new position's
        // parameter callbacks.
        restartPlayer();
        playbackStarted = true;
        startPlayback(tsFileName, setPosition);

        return true;
    }

    /**
     * Only the three FCI_TV modes change the output; any other value leaves the current mode as it
     * is.
     */
    void setAudioMode(int audioMode) {
        if (audioMode == FCI_TV.AUDIO_MODE_STEREO)
            AudioController.getInstance().setChannelOutMode(FCI_TV.AUDIO_MODE_STEREO);
        else if (audioMode == FCI_TV.AUDIO_MODE_LEFT)
            AudioController.getInstance().setChannelOutMode(FCI_TV.AUDIO_MODE_LEFT);
        else if (audioMode == FCI_TV.AUDIO_MODE_RIGHT)
            AudioController.getInstance().setChannelOutMode(FCI_TV.AUDIO_MODE_RIGHT);
        else
            new AssertionError("AudioMode : value wrong");
    }

    /**
     * Returns false without side effects when nothing is playing. Otherwise it resumes before
     * stopping, so a paused player is also stopped.
     */
    boolean stopTsPlayback() {
        boolean result = false;
        if (!playbackStarted)
        {
            Logger.logWarning(logTag, "TSPlayBackStop already Playback off");
        }
        else
        {
            controller.playerResume(true);
            controller.playerStop();
            stopPlayback(0);
            playbackStarted = false;
            videoConfigured = false;

            result = true;
        }
        return result;
    }

    /**
     * Also clears offsetAfterI, so the next playback counts its duration again, and clears the
     * stream parameters.
     */
    boolean stopTsPlaybackAndReset() {
        Logger.logWarning(logTag, "TSPlayBackStop");
        boolean result = stopTsPlayback();
        offsetAfterI = 0;
        resetState();
        return result;
    }

    /**
     * Returns false only when the service is already running. A baseband that is not initialised,
     * and a failed StartService, both return true; a failed start also clears the stream
     * parameters.
     */
    public boolean startBaseBand(int freq) {
        boolean ret = true;

        if (!baseBandInitialized)
        {
            Logger.logError(logTag, "- BaseBand state is off");
            return ret;
        }

        if (!baseBandStarted)
        {
            if (baseBand.StartService(freq) != 0)
            {
                Logger.logError(logTag, "bb start is failed!!!");
                resetState();
            }
            else
            {
                baseBandStarted = true;
                Logger.logInfo(logTag, "bb start is succeeded !!!");
            }
        }
        else
        {
            Logger.logError(logTag, "already BB started !!!");
            ret = false;
        }

        return ret;
    }

    int regReadByte(int addr) {
        return baseBand.RegReadByte(addr);
    }

    /**
     * Pauses the controller before the baseband feed; it returns true even if the baseband pause
     * fails.
     */
    boolean pauseTsPlayback() {
        boolean result = false;
        if (!playbackStarted)
        {
            Logger.logWarning(logTag, "TS playback not running~");
        }
        else
        {
            controller.playerPause();
            pausePlaybackBaseBand();
            result = true;
        }
        return result;
    }

    String getAudioInfo(int index) {
        return baseBand.GetAudioInfo(index);
    }

    /**
     * The controller resumes with false, while the seek and stop paths use true.
     */
    boolean resumePlayback() {
        controller.playerResume(false);
        resumeBaseBand();
        return true;
    }

    /**
     * Returns -1 when not playing or when no offset is available, and otherwise a value on the 0
     * to 86400 scale. Example: offsetAfterI 200, current offset 700, countingDuration 1000 gives
     * 86400 * 500 / 1000 = 43200.
     */
    int getCurrentPosition() {
         int ret = -1;

        if (playbackStarted)
        {
            // countingDuration of 0 after counting has started means the first counted offset was
            // at the end of the file, so the maximum is reported.
            if ((countingDuration == 0) && (offsetAfterI > 0))
            {
                Logger.logInfo(logTag, "TS file is very short");

                ret = getMaxPosition();
            }
            else if ((playbackCurrentOffset != 0)
                    && ((playbackCurrentOffset - offsetAfterI) > 0))
            {
                ret = (int) ((getMaxPosition() * (playbackCurrentOffset - offsetAfterI)) / countingDuration);
            }
            else
            {
                Logger.logInfo(logTag, " playBackCurrentOffSet is zero or minus  playBackCurrentOffSet = "
                        + playbackCurrentOffset + " value = " + (playbackCurrentOffset - offsetAfterI));
            }
        }
        else
        {
            Logger.logInfo(logTag, "TS playback not running");
        }
        return ret;
    }

    int selectAudioLanguage(int selectedAudioindex) {
        return baseBand.SelectAudioLanguage(selectedAudioindex);
    }

    /**
     * Fixed scale of 86400 used by seekPlayback and getCurrentPosition.
     */
    int getMaxPosition() {
        return 60 * 60 * 24;
    }

    int selectVideoTrack(int index) {
        return baseBand.SelectVideoTrack(index);
    }

    String getSubtitleInfo(int index) {
        return baseBand.GetSubtitleInfo(index);
    }

    /**
     * Records the first counted offset only once per playback, while offsetAfterI is still 0.
     * Example: file of 10000 packets, current offset 200, so countingDuration becomes 9800.
     */
    void updateCountingDuration() {
        if (playbackStarted && offsetAfterI == 0)
        {
            offsetAfterI = playbackCurrentOffset;
            countingDuration = playbackFileSize - offsetAfterI;
            Logger.logInfo(logTag, "TSPlaybackCountingDuration = " + countingDuration
                    + " playbackFileSize = " + playbackFileSize + " offsetAfterI"
                    + offsetAfterI);
        }
    }

    int getAudioMode() {
        return AudioController.getInstance().getChannelOutMode();
    }

    int selectCaption(int selectedCaptionIndex) {
        return baseBand.SelectCaption(selectedCaptionIndex);
    }

    long playbackFileSize;
    String recordFileName;
    String tsFileName;

    /**
     * Needs the controller from initPlayer; the value is the number of audio frames waiting in the
     * controller's queue.
     */
    int getBufferLevel() {
        return controller.getAudioQueue().size();
    }

    String getSuperimposeInfo(int index) {
        return baseBand.GetSuperimposeInfo(index);
    }

    int pausePlaybackBaseBand() {
        int ret = baseBand.PlaybackPause();
        if (ret != 0)
        {
            Logger.logError(logTag, "playbackPause() failed");
        }
        else
        {
            Logger.logInfo(logTag, "playbackPause() OK");
        }
        return ret;
    }

    int selectSuperimpose(int selectedSuperimposeIndex) {
        return baseBand.SelectSuperimpose(selectedSuperimposeIndex);
    }

    int resumeBaseBand() {
        int ret = baseBand.PlaybackResume();
        if (ret != 0)
        {
            Logger.logError(logTag, "playbackResume() failed");
        }
        else
        {
            Logger.logInfo(logTag, "playbackResume() OK");
        }
        return ret;
    }

    int stopTsDump() {
        int ret = baseBand.StopTSDump();
        if (ret != 0)
        {
            Logger.logError(logTag, "StopTSDump() failed");
        }
        else
        {
            Logger.logInfo(logTag, "StopTSDump() OK");
        }
        return ret;
    }

    boolean stopTsRecording() {
        Logger.logInfo(logTag, "TSRealRecordingStop");

        boolean result = false;

        // A nonzero code counts as failure; -100 also sends the invalid-TS event, and success
        // sends the stop-OK event.
        int ret = baseBand.TSRecStop();

        if (ret != 0)
        {
            Logger.logError(logTag, " TSRealRecordingStop error ");
            if (ret == -100)
                Controller.getInstance().sendEvent(
                        Event.E_CONTOLLER_RECORDING_ERROR_TS_INVALID);
            result = false;
        }
        else
        {
            Controller.getInstance().sendEvent(Event.E_CONTOLLER_RECORDING_STOP_OK_TS_VALID);
            result = true;
        }

        return result;
    }

    /**
     * Always returns 1, like startTsRecorder.
     */
    int stopTsRecorder() {
        TsRecorder.getInstance().stopRecording();
        return 1;
    }

    /**
     * Returns -1 when the baseband has never been created; otherwise it returns the handler's own
     * result.
     */
    int runBcasTest() {
        if (baseBand != null)
            return baseBand.bcasTest();
        else
            return -1;
    }
        
    /**
     * Finalises only once. The handler object stays in place, so the wrapper methods still call it
     * after this.
     */
    public void deinitBaseBand() {
        if (baseBandInitialized)
        {
            Logger.logInfo(logTag, "- baseBandDeInit -");
            baseBand.Finalize();
            baseBandInitialized = false;
        }
        else
        {
            Logger.logInfo(logTag, "- - already BB DeInit -  -");
        }
    }

    /**
     * Needs an initialised baseband. It clears the stream parameters only when a running service
     * is actually stopped.
     */
    public void stopBaseBand() {

        if (!baseBandInitialized)
        {
            Logger.logError(logTag, "- BaseBand state is off");
            return;
        }

        if (baseBandStarted)
        {
            Logger.logInfo(logTag, "- BaseBand stop call");
            baseBand.StopService();
            resetState();
            baseBandStarted = false;
        }
        else
        {
            Logger.logError(logTag, "already BB Stopped !!!");
            return;
        }
    }

    /**
     * Scanning starts with argument 1; while it runs, isScanning returns 1 and progress arrives
     * through onScanProgress.
     */
    int startScan() {
        return baseBand.ScanStart((byte) 1);
    }

    int stopScan() {
        return baseBand.ScanStop();
    }
}
