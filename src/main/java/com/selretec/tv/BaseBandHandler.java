/*
 * Declares native entry points for a tuner/baseband library and forwards events to one registered
 * AvSink. Commands such as initialize, scan, service start/stop, track selection, EPG queries, TS
 * dump/record and file playback are native methods backed by the library that load() brings in.
 * Each public Notify method passes its arguments unchanged to the matching AvSink method. The only
 * state shared between the two halves is the listener set through SetListener, so register it
 * before starting work whose events you need.
 */
package com.selretec.tv;

public class BaseBandHandler {

	private static String bandName = "BaseBand";

	/**
	 * Starts as null and stays null until SetListener runs; every Notify method checks it and
	 * silently drops the event while it is null.
	 */
	private AvSink listener = null;

	/**
	 * Replaces any sink registered earlier, so only one receiver gets events at a time; passing
	 * null turns forwarding off.
	 */
	public void SetListener(AvSink listener){
		this.listener=listener;
	}

	/**
	 * These bodies come from the library loaded by load(); under standard JNI rules, calling any
	 * of them before that library is loaded throws UnsatisfiedLinkError.
	 */
	public native int SetSkipAVErrorData(byte SkipEnable);
	public native int Initialize(int region, String uuid);
	public native int Finalize();
	public native int StartService(int frequency);
	public native int StopService();
	/**
	 * Takes the region as an int array, unlike Initialize, which takes a single int region.
	 */
	public native int ScanStartRegion(int[] region);
	public native int ScanStart(byte Flag);
	public native int ScanStop();
	public native int StartFreqService(long frequency);
	public native byte[] GetServiceName();
	public native int[] GetTSNetTime();
	public native int LoadScanList();
	public native int IsScanning();
	public native int GetISDBMode();
	public native int GetCurProgramRating();
	public native int[] GetMoreSignalVal();
	public native int GetSignal();
	public native int GetVideoNum();
	public native int GetAudioNum();
	public native int SelectVideoTrack(int Track);
	public native int SelectAudioLanguage(int Track);
	public native int bcasTest();
	public native int GetCurAudioChannelNum();
	public native int GetSuperimposeNum();
	public native int GetSubtitleNum();
	public native int SelectSuperimpose(int Enable);
	public native int SelectCaption(int Enable);
	public native String GetSuperimposeInfo(int Info);
	public native String GetSubtitleInfo(int Info);
	public native int PlaybackPause();
	public native int PlaybackResume();
	public native String GetAudioInfo(int Info);
	public native int StartTSDump(int testSelect, String tsName);
	public native int StopTSDump();

	public native int enableGingaNCL();
	public native int disableGingaNCL();
	public native int GetEPGCount(int _type, int _serviceID);
	public native byte[] GetEPGTitle(int epg_index, int serviceID);
	public native byte[] GetEPGDesc(int epg_index, int serviceID);
	public native int[] GetEPGStartTimeNDuration(int index, int serviceID);
	public native String GetEPGTS(int index, int serviceID);

	public native int RegWriteByte(int address, byte data);
	public native int RegReadByte(int address);

	public native int TSRecStart(String tsName);
	public native int TSRecStop();

	public native long StartPlayback(String path, long length);
	public native int GetDurationPlaybackFile(String path);

	/**
	 * System.loadLibrary maps the bare name to the platform file name and searches the library
	 * path; it throws UnsatisfiedLinkError if the library is not found, and a repeat call from the
	 * same class loader does nothing.
	 */
	public void load() {
		System.loadLibrary("baseband_jni");
	}

	/**
	 * The argument order here matches onScanResult exactly, so adding or reordering a parameter
	 * means changing both signatures together.
	 */
	public void NotifyServiceInfo(int videoStatus, byte[] vidDesc,
								  byte isAtvside, byte pollIndex, byte dtvDataSrc, byte serviceType,int Country,
								  int CA, int onID,
								  byte pcr )
	{
		if (this.listener != null)
			this.listener.onScanResult(videoStatus, vidDesc, isAtvside,pollIndex,
					dtvDataSrc,serviceType,Country,CA,onID,pcr);
	}

	public void NotifyAudioConfigInfo(int channel, int sampleRate, int type,int frameSize, int audioOnly)
	{
		if (this.listener != null)
			this.listener.onAudioConfigChanged(channel, sampleRate, type,frameSize,audioOnly);
	}
	/**
	 * The same array reference and length are handed on without a copy, and the offset reaches
	 * onAudioData untouched.
	 */
	public void NotifyAudioCallback(byte[] bArr, int len, int timeStamp, byte errorFlag,long offset)
	{
		if (this.listener != null)
			this.listener.onAudioData(bArr, len, timeStamp, errorFlag, offset);
	}

	public void NotifyVideoConfigInfo(int videoType)
	{
		if (this.listener != null)
			this.listener.onVideoTypeChanged(videoType);
	}

	public void NotifyScanningProgress(int progress, int result, int number, byte[] regionName)
	{
		if (this.listener != null)
			this.listener.onScanProgress(progress,result,number,regionName);
	}

	public void NotifyBCASReadyCallback( byte[] bArr, int len)
	{
		if (this.listener != null)
			this.listener.onBcasReady(bArr, len);
	}
	public void NotifyBCASRemoved()
	{
		if (this.listener != null)
			this.listener.onBcasRemoved();
	}

	public void NotifyVideoCallback(byte[] bArr, int len, int timeStamp, byte errorFlag)
	{
		if (this.listener != null)
			this.listener.onVideoData(bArr, len, timeStamp, errorFlag);
	}

	public void NotifyProgramNotAvailable()
	{
		if (this.listener != null)
			this.listener.onProgramNotAvailable();
	}

	public void NotifyUpdateNumOfAudio(int count)
	{
		if (this.listener != null)
			this.listener.onAudioCountChanged( count);
	}

	public void NotifyUpdateNumOfCaption(int count)
	{
		if (this.listener != null)
			this.listener.onCaptionCount(count);
	}

	public void NotifyEWSCallback(int totalWords,int boardCast,int bufLen, int[] buf)
	{
		if (this.listener != null)
			this.listener.onEwsCallback(totalWords,boardCast, bufLen, buf);
	}
	/**
	 * Carries no data and is routed to onPidChanged, so a sink that rebuilds state on PID change
	 * also handles a service restart.
	 */
	public void NotifyServiceRestart() {
		if (this.listener != null)
			this.listener.onPidChanged();
	}
	public void NotifyPlaybackError(int subReason){
		if (this.listener != null)
			this.listener.onPlaybackError(subReason);
	}

	public void NotifyGingaTS(int size, byte[] bArr) {
		if (this.listener != null)
			this.listener.onGingaTs(size, bArr);
	}

	/**
	 * The third argument goes into the slot the listener calls reserved, while the caption path
	 * below passes a timestamp in the same position.
	 */
	public void NotifySuperimposeCallback(byte[] bArr, int len, int reserved, byte newSession, byte endSession, byte reservedClear, int[] titleMetaBuf) {
		if (this.listener != null)
			this.listener.onSuperimposeData(bArr, len, reserved, newSession, endSession,reservedClear,titleMetaBuf);
	}

	/**
	 * Shares the session-flag and metadata-array layout of the superimpose callback, but its sixth
	 * byte goes on as dispMute.
	 */
	public void NotifySubtitleCallback(byte[] bArr, int len, int timeStamp, byte newSession, byte endSession, byte dispMute, int[] titleMetaBuf) {
		if (this.listener != null)
			this.listener.onCaptionData(bArr, len, timeStamp, newSession, endSession,dispMute,titleMetaBuf);
	}
	public void NotifyEPGUpdate(int epgType) {
		if (this.listener != null)
			this.listener.onEpgUpdate(epgType);
	}
	public void NotifyPPSCallback(byte[] bArr, int len) {
		if (this.listener != null)
			this.listener.onPpsReceived( bArr, len);
	}
	/**
	 * Like NotifyPPSCallback just above, this forwards a byte buffer and its length with no other
	 * processing.
	 */
	public void NotifySPSCallback(byte[] bArr, int len) {
		if (this.listener != null)
			this.listener.onSpsReceived(bArr, len);
	}
}
