package com.selretec.tv;

/**
 * Audio and video start together and audio-only mode is off by default.
 */
final class VersionInfo {
	private static int standard = 2;
	private static int videoCodecType = 1;
	private static int debugLevel = 0;
	private static int audioOnly = 0;
	private static int avSyncSameTime = 1;

	private static String versionName = "2.6.1279";
	
	static int getStandard() {
		return standard;
	}

	static void setStandard(int standard) {
		VersionInfo.standard = standard;
	}

	static int getVideoCodecType() {
		return videoCodecType;
	}

	static void setVideoCodecType(int videoCodecType) {
		VersionInfo.videoCodecType = videoCodecType;
	}



	static String getVersionName()
	{
		return versionName;
	}

	/**
	 * Only 1 turns audio-only mode on; any other value turns it off.
	 */
	static void setAudioOnly(int enabled)
	{
		if(enabled == 1) {
			audioOnly = 1;
		} else{
			audioOnly = 0;
		}
	}

	static int getAudioOnly()
	{
		return audioOnly;
	}

	/**
	 * Only 0 lets audio and video start on their own; any other value makes them start together.
	 */
	static void setAvSyncSameTime(int enabled)
	{
		if(enabled == 0) {
			avSyncSameTime = 0;
		} else{
			avSyncSameTime = 1;
		}
	}

	static int getAvSyncSameTime()
	{
		return avSyncSameTime;
	}
}
