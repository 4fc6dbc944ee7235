/*
 * Wraps one shared IPlayer behind a flat TV API for channel scanning, live and recorded playback,
 * track, caption and EPG queries, and register access, and exposes static notify methods that pass
 * events to a single application Callback. Both iPlayer and callback are static, so every FCI_TV
 * instance and every static method act on the same player and listener. init must run first: it
 * gets the instance, initializes it with the given path and registers an FciTvPlayerCallback on
 * it. Most wrappers then dereference iPlayer directly, while the recording, capture, skip and
 * B-CAS test calls fetch the instance themselves when it is null. Each notify method packs its
 * arguments into two ints, a string and an object, and calls Callback.Cb with one MSG code,
 * dropping the event when no callback is set. getPngFromAribPng separately rewrites a PNG by
 * inserting a fixed palette chunk, depending on the standard set through ChangeMWMode.
 */
package com.selretec.tv;

import android.content.Context;
import android.view.Surface;
import android.widget.TextView;

import java.util.zip.CRC32;

public class FCI_TV {
	private static String TAG = "FCI_TV";
	
	//Audio Mode
	public static final int AUDIO_MODE_STEREO = 0;
	public static final int AUDIO_MODE_LEFT = 1;
	public static final int AUDIO_MODE_RIGHT = 2;
	
	/**
	 * Values for the msgMode argument of Callback.Cb; each static notify method below sends one of
	 * them.
	 */
	public static final int MSG_FIRST_VIDEO_START = 0;
	public static final int MSG_LOW_BUFFER =1;
	public static final int MSG_RECORDING_FILE_SIZE_ERROR = 2;
	public static final int MSG_SCAN_NOTIFY = 3;
	public static final int MSG_SCANNIG_PROGRESS_NOTIFY = 4;
	public static final int MSG_UPDATANUMOF_ADUIO_NOTIFY = 5;
	public static final int MSG_UPDATANUMOF_CAPTION_NOFITY = 6;
	public static final int MSG_CAPTION_NOTIFY = 7;
	public static final int MSG_SUPERIMPOSE_NOTIFY = 8;
	public static final int MSG_NOT_READY_VIDEO_DECODER = 9;
	public static final int MSG_START_REC_NOTIFY = 10;
	public static final int MSG_UNSUPPORT_REC_NOTIFY = 11;
	public static final int MSG_PROGRAM_NOT_AVAILABLE_NOTIFY = 12;
	public static final int MSG_EWS_NOTIFY = 13;
	public static final int MSG_BACKGROUND_RECORDING_NOTIFY = 14;
	public static final int MSG_CAPTION_NOTIFY_DIRECT = 15;
	public static final int MSG_SUPERIMPOSE_NOTIFY_DIRECT = 16;
	public static final int MSG_NCL_NOTIFY = 17;
	public static final int MSG_EPG_UPDATE_NOTIFY = 18;
	public static final int MSG_NOT_SUPPORT_VIDEO_RESOLUTION = 19;
	public static final int MSG_BCAS_CARD_READY = 20;
	public static final int MSG_BCAS_CARD_REMOVED = 21;
	public static final int MSG_TS_INVALID_REC_NOTIFY = 22;
	public static final int MSG_TS_VALID_REC_NOTIFY = 23;
	public static final int MSG_TS_PLAYBACK_ERROR_NOTIFY = 24;
	
	//recording mode
	public static final int RECORDING_SYSTEM_SETTING_SUPPORT_MODE = 0;
	public static final int RECORDING_INTEGRATION_PATH_MODE = 1;
	
	//LOG Level
	public static final int DEBUG = 204;
	public static final int ERROR = 202;
	public static final int INFO = 203;
	public static final int NO_LOG = 201;
	
	//LOG Module
	public static final int MW_DEBUG_LOG = 100;
	public static final int PLAYER_VIDEO_DEBUG_LOG = 101;
	public static final int PLAYER_ADUIO_DEBUG_LOG = 102;
	public static final int PLAYER_SYNC_DEBUG_LOG = 103;
	public static final int PLAYER_CONTROLLER_DEBUG_LOG = 104;
	public static final int PLAYER_MEDIABUFFER_DEBUG_LOG = 105;
	
	//TS playback error type
	public static final int SOL_ERR_FILE_OPEN = -199; 
	public static final int SOL_ERR_FILE_READ = -198;
	public static final int SOL_ERR_PLAYBACK_FILE_NOT_TS_FORMAT = -47;
	public static final int SOL_ERR_PLAYBACK_FILE_INVALID_NOT_188 = -48;
	
	/**
	 * Shared by all instances and static methods; null until init or a lazily fetching method
	 * runs, and set back to null by deInit.
	 */
	public static IPlayer iPlayer = null;
	/**
	 * Package-visible and static, so setCallback on any instance replaces the listener for all of
	 * them; the notify methods test it for null on every call.
	 */
	static Callback callback = null;
	
	/**
	 * msgMode is one of the MSG_ codes; param3 carries a NotifyMSG, an int[] or a byte[] depending
	 * on the message, and slots a message does not use arrive as 0 or null.
	 */
	public interface Callback {
		abstract public void Cb(int msgMode, int param0, int param1, String param2, Object param3);
	}
	
	public void setCallback(Callback callback) {		
		if (null == callback)
			new AssertionError("setCallback  null");
		
		FCI_TV.callback = callback;
	}

	// scan
	public int ScanStart() {
		// Like most wrappers here, this needs iPlayer set beforehand, by init or a lazily fetching
		// method, otherwise it throws NullPointerException; the player's int result is returned
		// unchanged.
		return iPlayer.startScan();
	}

	/**
	 * The params array is handed to scanStartRegion as is, with no length or content check here.
	 */
	public int ScanStart(int params[]) {
		return iPlayer.scanStartRegion(params);
	}

	public int ScanStop() {
		return iPlayer.stopScan();
	}

	public int LoadScanList() {
		return iPlayer.loadScanList();
	}

	public int IsScanning() {
		return iPlayer.isScanning();
	}

	// play back
	public void AVStart(int serviceIdx) {
		iPlayer.startAv(serviceIdx);
	}
	
	public void AVStop() {
		iPlayer.stopAv();
	}

	// rec
	public void RecStart(Context ctx, int freq, String path, boolean forcedStart) {
		// Fetches the instance on demand, so recording can start without init; in that case this
		// class has not called initPlayer or setCallback on that instance.
		if(iPlayer == null) {
		    iPlayer = IPlayer.getInstance();
		}
		iPlayer.startRecording(ctx, freq, path, forcedStart);
	}

	public void RecStop(boolean forcedStop) {	
		if(iPlayer == null) {
		    iPlayer = IPlayer.getInstance();
		}		
		iPlayer.stopRecording(forcedStop);
	}
	
	public void TSRecStart(String path) {
		if(iPlayer == null) {
		    iPlayer = IPlayer.getInstance();
		}
		iPlayer.startTsRecorder(path);
	}

	public void TSRecStop() {	
		if(iPlayer == null) {
		    iPlayer = IPlayer.getInstance();
		}		
		iPlayer.stopTsRecorder();
	}

	public int DoCapture(String path) {
		if(iPlayer == null) {
		    iPlayer = IPlayer.getInstance();
		}
		return iPlayer.requestCapture(path);
	}

	/**
	 * Static and independent of iPlayer: the flag is stored in VersionInfo, so it can be set
	 * before init.
	 */
	static public void SelectCodec(int flag) {
		VersionInfo.setVideoCodecType(flag);
	}

	// Player
	public int GetCurProgramRating() {
		return iPlayer.getCurProgramRating();
	}
	
	public int SelectAudioLanguage(int code) {
		return iPlayer.selectAudioLanguage(code);
	}

	public int GetAudioNum() {
		return iPlayer.getAudioNum();
	}

	public int GetCurAudioChannelNum() {
		return iPlayer.getCurAudioChannelNum();
	}

	public String GetAudioInfo(int subCh) {
		return iPlayer.getAudioInfo(subCh);
	}

	public int GetVideoNum() {
		return iPlayer.getVideoNum();
	}

	public int SelectVideoTrack(int Track) {
		return iPlayer.selectVideoTrack(Track);
	}

	public int GetSubtitleNum() {
		return iPlayer.getSubtitleNum();
	}

	public int SelectCaption(int captionIndex) {
		return iPlayer.selectCaption(captionIndex);
	}

	public String GetSubtitleInfo(int data) {
		return iPlayer.getSubtitleInfo(data);
	}

	public int GetSuperimposeNum() {
		return iPlayer.getSuperimposeNum();
	}

	public int SelectSuperimpose(int selectNum) {
		return iPlayer.selectSuperimpose(selectNum);
	}

	public String GetSuperimposeInfo(int data) {
		return iPlayer.getSuperimposeInfo(data);
	}

	public int GetEPGCount(int serviceIndex, int stateIndex) {
		return iPlayer.getEpgCount(serviceIndex, stateIndex);
	}

	public String GetEPGTS(int eventIndex, int tsIdx) {
		return iPlayer.getEpgTs(eventIndex, tsIdx);
	}

	public String GetEPGTitle(int tsIdx, int titleidx) {
		return iPlayer.getEpgTitle(tsIdx, titleidx);
	}

	public String GetEPGDesc(int eventIndex, int tIdx) {
		return iPlayer.getEpgDesc(eventIndex, tIdx);
	}

	public int[] GetEPGStartTimeNDuration(int epg_list_idx, int tIdx) {
		return iPlayer.getEpgStartTimeNDuration(epg_list_idx, tIdx);
	}
	
	public String GetServiceName() {
		return iPlayer.getServiceName();
	}

	public int[] GetMoreSignalVal() {
		return iPlayer.getMoreSignalVal();
	}

	public int GetSignal() {
		return iPlayer.getSignal();
	}

	// TSPlayBack
	public boolean TSPlayBackStart(final String url) {
		return iPlayer.startTsPlayback(url);
	}

	public boolean TSPlayBackStop() {
		return iPlayer.stopTsPlayback();
	}

	public boolean TSPlayBackPause() {
		return iPlayer.pauseTsPlayback();
	}

	public boolean TSPlayBackResume() {
		return iPlayer.resumePlayback();
	}

	public boolean TSPlayBackSeek(int time) {
		return iPlayer.seekPlayback(time);
	}

	public int TSPlayBackGetCurrent() {
		return iPlayer.getCurrentPosition();
	}

	public int TSPlayBackGetDuration(String path) {
		return iPlayer.getPlaybackDuration(path);
	}
	
	// TSPlayBackControl
	public int TSPlayerBackGetOffSetUnit() {
		return iPlayer.getMaxPosition();
	}

	/**
	 * Releases the player and clears the shared reference, so afterwards every non-lazy wrapper
	 * needs another init; calling this before any init throws NullPointerException.
	 */
	public void deInit() {
		iPlayer.release();
		iPlayer = null;
	}

	public int init(String path) {
		// Order matters: the instance is fetched and initialized before the FciTvPlayerCallback
		// built around this object is registered, and the initPlayer result is returned even if it
		// reports a failure, after setCallback has still run.
		iPlayer = IPlayer.getInstance();
		int result = iPlayer.initPlayer(path);
		iPlayer.setCallback(new FciTvPlayerCallback(this));
		return result;
	}

	public void setVolume(float volume) {
		iPlayer.setVolume(volume);
	}

	public void setSurface(Surface surface) {
		// Display setup calls static IPlayer methods, so this and the next three methods work
		// whether or not iPlayer has been set.
		IPlayer.setSurface(surface);
	}
	
	public void setVideoScale(Object videoSink) {
		IPlayer.setDisplay(videoSink);
	}
	
	public void setMaxResolution(int width, int height) {
		IPlayer.setMaxResolution(width, height);
	}

	public void setLayOutforVideo(Context context, Object layoutParams, Object relativeLayout) {
		IPlayer.attachDisplay(context, layoutParams, relativeLayout);
	}

	public int playFrequency(final long frequency) {
		return iPlayer.startFreqService(frequency);
	}
	
    /**
     * Static and lazy like the recording calls, so it can be applied before init.
     */
    static public int setSkipAVErrorData(byte skipEnable) {
		if(iPlayer == null) {
		    iPlayer = IPlayer.getInstance();
		}
    	return iPlayer.setSkipAvErrorData(skipEnable);
    }

	public int[] GetTSNetTime() {
		return iPlayer.getTsNetTime();
	}

	public void setAudioMode(int audioMode) {
		iPlayer.setAudioMode(audioMode);

	}

	public int getAudioMode() {
		return iPlayer.getAudioMode();
	}
	
	/**
	 * Static and lazy, so the test can run without init having set up the player.
	 */
	static public int bcasTest() {
		if(iPlayer == null) {
		    iPlayer = IPlayer.getInstance();
		}
		return iPlayer.runBcasTest();
	}
	
	/**
	 * Static but not lazy: iPlayer must already be set or this throws NullPointerException.
	 */
	static public void displayInfoToView(TextView view) {
		iPlayer.setInfoView(view);
	}
	
	public int enableGingaNCL() {
		return iPlayer.enableGingaNcl();
	}
	
	public int disableGingaNCL() {
		return iPlayer.disableGingaNcl();
	}
	
	public int startDumpTS(int ch, String path) {
		return iPlayer.startTsDump(ch, path);
	}
	
	public int stopDumpTS() {
		return iPlayer.stopTsDump();
	}
	
	public void setRecordingMode(int maxClipSizeMb, int recordingMode, String path) {
		iPlayer.setRecordingMode(maxClipSizeMb, recordingMode, path);
	}	
	
	public int RegReadByte(int reg) {
		return iPlayer.regReadByte(reg);
	}
	
	public int RegWriteByte(int reg, byte value) {
		return iPlayer.regWriteByte(reg, value);
	}
	
	public int GetISDBMode() {
		return iPlayer.getIsdbMode();
	}
	
    /**
     * Logging settings go to Logger, not the player, so these two methods do not touch iPlayer and
     * work before init.
     */
    static public void setLogLevel(int logLevel)
    {
        Logger.setLogLevel(logLevel);
    }

	static public void setLogModuleOn(int moduleVD, boolean Enable)
	{
	    Logger.setDebugFlag(moduleVD, Enable);
	}
	
	/**
	 * This sets the standard that getPngFromAribPng checks. Only modes 0, 3 and 6 produce a
	 * converted PNG.
	 */
	static public void ChangeMWMode(int flag) {
		// Stored in VersionInfo and read again on each getPngFromAribPng call, so a change applies
		// to the next conversion.
		VersionInfo.setStandard(flag);
	}
	/*
	Callback be used to notify status of device.
	*/	
	static public void BCASRemovedNotifyMessage() {
		// Each notify method checks callback first and silently drops the event when none is set;
		// being static, they can be called without an FCI_TV instance.
		if(callback != null)
			callback.Cb(MSG_BCAS_CARD_REMOVED, 0 /* not used */, 0 /* not used */, null /* not used */, null /* not used */);
	}

	static public void ScanNotifyMessage(int ch, String chname, byte segmentType, byte channelType, byte audioType, byte freeOrNot, int majorChannel, int minorChannel, int freq, byte transMode) {
		if(callback != null) {
			// A fresh NotifyMSG is built per event, so no two events share one object; the channel
			// index goes into both int slots and the name also into the string slot.
			NotifyMSG msg = new NotifyMSG();
			msg.idx = ch;
			msg.desc = chname;
			msg.segType = segmentType;
			msg.vidFormat = channelType;
			msg.audFormat = audioType;
			msg.isFree = freeOrNot;
			msg.remoteKey = majorChannel;
			msg.svcNumber = minorChannel;
			msg.setFreqKHz = freq;
			msg.bLast = transMode;

			callback.Cb(MSG_SCAN_NOTIFY, ch, ch, chname, msg);
		}
	}

	/**
	 * Here param0 is ch_num and param1 is ch, the reverse of the argument order; the same values
	 * are also placed in msg.freqKHz and msg.found.
	 */
	static public void ScanningProgressNotifyMessage(int progress, int ch, int ch_num, String str) {
		if(callback != null) {
			NotifyMSG msg = new NotifyMSG();
			msg.found = ch;
			msg.freqKHz = ch_num;
			msg.nProgress = progress;
			msg.desc = str;

			callback.Cb(MSG_SCANNIG_PROGRESS_NOTIFY, ch_num, ch, str, msg);
		}
	}

	static public void UpdateNumOfAudioNotifyMessage(int numOfAudio) {
		if(callback != null)
			callback.Cb(MSG_UPDATANUMOF_ADUIO_NOTIFY, numOfAudio, 0 /* not used */, null /* not used */, null /* not used */);
	}

	static public void UpdateNumOfCaptionNotifyMessage(int numOfSubtitle) {
		if(callback != null)
			callback.Cb(MSG_UPDATANUMOF_CAPTION_NOFITY, numOfSubtitle, 0 /* not used */, null /* not used */, null /* not used */);
	}

	static public void SubtitleNotifyMessage(String subtitle) {
		if(callback != null)
			callback.Cb(MSG_CAPTION_NOTIFY, 0 /* not used */, 0 /* not used */, subtitle, null /* not used */);
	}
	
	static public void SuperimposeNotifyMessage(String superimpose) {
		if(callback != null)
			callback.Cb(MSG_SUPERIMPOSE_NOTIFY, 0 /* not used */, 0 /* not used */, superimpose, null /* not used */);
	}
	
	static public void EWSCallbackNotifyMessage(int status, int id, int length, int[] message) {
		if(callback != null) {
			// The message array is passed only when length is positive; with length 0 or below the
			// receiver gets null even if an array was supplied, so it must check param3.
			if(length > 0)
				callback.Cb(MSG_EWS_NOTIFY, status, id, null /* not used */, message);
			else
				callback.Cb(MSG_EWS_NOTIFY, status, id, null /* not used */, null /* not used */);
		}
	}
	
	static public void EPGUpdateNotifyMessage(int flags) {
		if(callback != null)
			callback.Cb(MSG_EPG_UPDATE_NOTIFY, flags, 0 /* not used */, null, null);
	}
	
	static public void PlaybackErrorNotifyMessage(int error) {
		if(callback != null)
			callback.Cb(MSG_TS_PLAYBACK_ERROR_NOTIFY, error, 0, null, null);
	}
	
	static public void SubtitleNotifyMessageDirect(byte[] dataUnit, int dataLength, byte clearFlag, byte DDF, int[] info) {
		if(callback != null) {
			// Caption data unit and flags travel only inside msg, leaving the int and string slots
			// unused; the byte and int arrays are passed by reference, not copied.
			NotifyMSG msg = new NotifyMSG();
			msg.capData = dataUnit;
			msg.capLen = dataLength;
			msg.capClear = clearFlag;
			msg.capEnd = DDF;
			msg.capInfo = info;
			callback.Cb(MSG_CAPTION_NOTIFY_DIRECT, 0, 0, null, msg);
		}
	}
	
	static public void SuperimposeNotifyMessageDirect(byte[] dataUnit, int dataLength, byte clearFlag, byte DDF, int[] info) {
		if(callback != null) {
			// Same layout as SubtitleNotifyMessageDirect; only the MSG code tells the receiver
			// which kind of data it holds.
			NotifyMSG msg = new NotifyMSG();
			msg.capData = dataUnit;
			msg.capLen = dataLength;
			msg.capClear = clearFlag;
			msg.capEnd = DDF;
			msg.capInfo = info;
			callback.Cb(MSG_SUPERIMPOSE_NOTIFY_DIRECT, 0, 0, null, msg);
		}
	}
	
	static public void GingaTSNotifyMessage(int length, byte[] data) {
		if(callback != null) {
			// Forwarded only when the stated length is exactly 188; any other length is dropped
			// with no notice, and the array's own length is not checked.
			if(length  == 188) {
				callback.Cb(MSG_NCL_NOTIFY, 0, 0, null, data);
			}
		}
	}
	
	static public void ProgramNotAvailableNotifyMessage() {
		if(callback != null)
			callback.Cb(MSG_PROGRAM_NOT_AVAILABLE_NOTIFY, 0, 0, null, null);
	}
	
	static public void BCASReadyNotifyMessage(byte[] data, int length) 
	{
		if(callback != null) {
			// Forwarded only when length is exactly 20; for any other length the ready event never
			// reaches the callback.
			if(length == 20) {
				callback.Cb(MSG_BCAS_CARD_READY, 0, 0, null, data);
			}
		}
	}
	
    /**
     * Four bytes written at offset 33, between the copied head and paletteChunk; these arrays are
     * instance fields, so each FCI_TV holds its own copies.
     */
    private byte[] pngPrefix = new byte[]{0x00, 0x00, 0x03, 0x00};     /* PNG Prefix */
    /**
     * Count of input bytes copied before the inserted chunk, and also the input offset where
     * copying resumes after it.
     */
    private final int headerLength = 33;   /* PNG Header Length */
    /* PLTE chunk type followed by the palette data */
    private byte[] paletteChunk = new byte[]{
            80, 76, 84, 69, 0, 0, 0, -1, 0, 0, 0, -1, 0, -1, -1, 0, 0, 0, -1, -1, 0, -1, 0, -1, -1, -1, -1,
            -1, 0, 0, 0, -86, 0, 0, 0, -86, 0, -86, -86, 0, 0, 0, -86, -86, 0, -86, 0, -86, -86, -86, -86, -86, 0,
            0, 85, 0, 85, 0, 0, 85, 85, 0, 85, -86, 0, 85, -1, 0, -86, 85, 0, -86, -1, 0, -1, 85, 0, -1, -86, 85, 0,
            0, 85, 0, 85, 85, 0, -86, 85, 0, -1, 85, 85, 0, 85, 85, 85, 85, 85, -86, 85, 85, -1, 85, -86, 0, 85,
            -86, 85, 85, -86, -86, 85, -86, -1, 85, -1, 0, 85, -1, 85, 85, -1, -86, 85, -1, -1, -86, 0, 85, -86, 0,
            -1, -86, 85, 0, -86, 85, 85, -86, 85, -86, -86, 85, -1, -86, -86, 85, -86, -86, -1, -86, -1, 0, -86, -1,
            85, -86, -1, -86, -86, -86, -1, -1, 0, 85, -1, 0, -86, -1, 85, 0, -1, 85, 85, -1, 85, -86, -1, 85, -1,
            -1, -86, 0, -1, -86, 85, -1, -86, -86, -1, -86, -1, -1, -1, 85, -1, -1, -86, 0, 0, 0, -1, 0, 0, 0, -1,
            0, -1, -1, 0, 0, 0, -1, -1, 0, -1, 0, -1, -1, -1, -1, -1, -86, 0, 0, 0, -86, 0, -86, -86, 0, 0, 0, -86,
            -86, 0, -86, 0, -86, -86, -86, -86, -86, 0, 0, 85, 0, 85, 0, 0, 85, 85, 0, 85, -86, 0, 85, -1, 0, -86,
            85, 0, -86, -1, 0, -1, 85, 0, -1, -86, 85, 0, 0, 85, 0, 85, 85, 0, -86, 85, 0, -1, 85, 85, 0, 85, 85,
            85, 85, 85, -86, 85, 85, -1, 85, -86, 0, 85, -86, 85, 85, -86, -86, 85, -86, -1, 85, -1, 0, 85, -1, 85,
            85, -1, -86, 85, -1, -1, -86, 0, 85, -86, 0, -1, -86, 85, 0, -86, 85, 85, -86, 85, -86, -86, 85, -1,
            -86, -86, 85, -86, -86, -1, -86, -1, 0, -86, -1, 85, -86, -1, -86, -86, -1, -1, -1, 0, 85, -1, 0, -86,
            -1, 85, 0, -1, 85, 85, -1, 85, -86, -1, 85, -1, -1, -86, 0, -1, -86, 85, -1, -86, -86, -1, -86, -1, -1,
            -1, 85, 0, 0, 0, -1, 0, 0, 0, -1, 0, -1, -1, 0, 0, 0, -1, -1, 0, -1, 0, -1, -1, -1, -1, -1, 0, 0, 0,
            -86, 0, 0, 0, -86, 0, -86, -86, 0, 0, 0, -86, -86, 0, -86, 0, -86, -86, -86, -86, -86, 0, 0, 85, 0, 85,
            0, 0, 85, 85, 0, 85, -86, 0, 85, -1, 0, -86, 85, 0, -86, -1, 0, -1, 85, 0, -1, -86, 85, 0, 0, 85, 0, 85,
            85, 0, -86, 85, 0, -1, 85, 85, 0, 85, 85, 85, 85, 85, -86, 85, 85, -1, 85, -86, 0, 85, -86, 85, 85, -86,
            -86, 85, -86, -1, 85, -1, 0, 85, -1, 85, 85, -1, -86, 85, -1, -1, -86, 0, 85, -86, 0, -1, -86, 85, 0,
            -86, 85, 85, -86, 85, -86, -86, 85, -1, -86, -86, 85, -86, -86, -1, -86, -1, 0, -86, -1, 85, -86, -1,
            -86, -86, -86, -1, -1, 0, 85, -1, 0, -86, -1, 85, 0, -1, 85, 85, -1, 85, -86, -1, 85, -1, -1, -86, 0,
            -1, -86, 85, -1, -86, -86, -1, -86, -1, -1, -1, 85, -1, -1, -86, 0, 0, 0, -1, 0, 0, 0, -1, 0, -1, -1, 0,
            0, 0, -1, -1, 0, -1, 0, -1, -1, -1, -1, -1, -86, 0, 0, 0, -86, 0, -86, -86, 0, 0, 0, -86, -86, 0, -86,
            0, -86, -86, -86, -86, -86, 0, 0, 85, 0, 85, 0, 0, 85, 85, 0, 85, -86, 0, 85, -1, 0, -86, 85, 0, -86,
            -1, 0, -1, 85, 0, -1, -86, 85, 0, 0, 85, 0, 85, 85, 0, -86, 85, 0, -1, 85, 85, 0, 85, 85, 85, 85, 85,
            -86, 85, 85, -1, 85, -86, 0, 85, -86, 85, 85, -86, -86, 85, -86, -1, 85, -1, 0, 85, -1, 85, 85, -1, -86,
            85, -1, -1, -86, 0, 85, -86, 0, -1, -86, 85, 0, -86, 85, 85, -86, 85, -86, -86, 85, -1, -86, -86, 85,
            -86, -86, -1, -86, -1, 0, -86, -1, 85, -86, -1, -86, -86, -1, -1, -1, 0, 85, -1, 0, -86, -1, 85, 0, -1,
            85, 85, -1, 85, -86, -1, 85, -1, -1, -86, 0, -1, -86, 85, -1, -86, -86, -1, -86, -1, -1, -1, 85
    };

    /**
     * Rewrites a PNG by inserting a PLTE chunk right after the 33-byte head of the input;
     * everything else is copied unchanged. The output is always 4 + paletteChunk.length + 4 bytes
     * longer than the input. If the standard is anything but 0, 3 or 6, nothing is built and
     * null is returned, so callers must check for null. In the converting modes, a null input
     * throws, and an input shorter than 33 bytes makes System.arraycopy throw
     * IndexOutOfBoundsException.
     */
    public byte[] getPngFromAribPng(final byte[] pngData) {
        byte[] pngDataResult = null;
        byte[] crc32 = new byte[4];
        CRC32 crcEncoder = new CRC32();
        
        // For any other standard this block is skipped and the null assigned above is returned.
        if((VersionInfo.getStandard() == 0) ||
           (VersionInfo.getStandard() == 3) || 
           (VersionInfo.getStandard() == 6))
        {
            // The CRC covers paletteChunk only, which holds the chunk type and data, as a PNG
            // chunk CRC spans type and data but not the length field; a fresh CRC32 per call keeps
            // values from accumulating across calls.
            crcEncoder.update(paletteChunk);
            // Big-endian split of the 32-bit CRC: a value of 0x12345678 gives bytes 0x12, 0x34,
            // 0x56, 0x78; masking with 0xFF before the cast keeps one byte per shift.
            crc32[0] = (byte)((crcEncoder.getValue() >> 24) & 0xFF);
            crc32[1] = (byte)((crcEncoder.getValue() >> 16)& 0xFF);
            crc32[2] = (byte)((crcEncoder.getValue() >> 8) & 0xFF);
            crc32[3] = (byte)(crcEncoder.getValue() & 0xFF);
            
            // Sized as the input plus every inserted part, so the five arraycopy calls below fill
            // disjoint ranges that together cover every byte of the result.
            pngDataResult = new byte[pngData.length + pngPrefix.length + paletteChunk.length + crc32.length]; // prefix byte added for 00 00 03 00
            
            System.arraycopy(pngData, 0, pngDataResult, 0, headerLength);     /* original PNG header -  33byte*/
            System.arraycopy(pngPrefix, 0, pngDataResult, headerLength, pngPrefix.length);   /* palette chunk length */ 
            System.arraycopy(paletteChunk, 0, pngDataResult, headerLength + pngPrefix.length, paletteChunk.length);    /* palette chunk type and data */
            System.arraycopy(crc32, 0, pngDataResult, headerLength + pngPrefix.length + paletteChunk.length, crc32.length);    /* palette chunk CRC - 4 byte*/
            // Copies the remaining pngData.length - 33 bytes; for a 100-byte input that is 67
            // bytes placed right after the CRC, so the copy ends exactly at the result's last
            // index.
            System.arraycopy(pngData, headerLength, pngDataResult, headerLength + pngPrefix.length + paletteChunk.length + crc32.length, pngData.length - headerLength);    /* rest of original PNG after header */
        }
        return pngDataResult;
    }
    
}
