/*
 * Coordinates playback of one media channel. A singleton keeps three static packet queues (video,
 * audio, subtitle), a handler thread that handles Event messages one at a time, and links to the
 * decoder, sync and render singletons. Callers go through playerInit, playerStart, the push
 * methods, playerStop and playerDeinit. Public calls mostly post an event, and the handler thread
 * does the work and reports state numbers through the registered callback. Incoming packets are
 * held back by first-timestamp gates, and once audio, video and decoder readiness line up, an
 * AVRUN event resumes both decoders. Recording sends packets to an Mp4Recorder apart from the
 * playback queues.
 */
package com.selretec.tv;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

class Controller {

	private static String TAG = "Controller";
	/**
	 * Zero means "not seen yet" for all three first timestamps, so a packet stamped 0 cannot set
	 * one.
	 */
	private long firstVideoTimestamp = 0;
	private long firstAudioTimestamp = 0;
	private long firstSubtitleTimestamp = 0;

	/**
	 * These stay null until the handler thread handles the init request, and each init replaces
	 * them with new queues.
	 */
	private static MediaDataQueue videoQueue = null;
	private static MediaDataQueue audioQueue = null;
	private static MediaDataQueue subtitleQueue = null;

	// Callback interface implemtation.
	public interface PlayersStateCallback {
		/**
		 * Receives the state numbers sent by notifyPlayerState and by the deinit handler.
		 */
		public void playerCallback(int num);
	}
	public interface PlayersSubTitleCallback {
		/**
		 * Receives subtitle bytes passed through notifySubtitle, on the thread that called it.
		 */
		public void subtitleCallback(byte[] data, int size);
	}
	/**
	 * Static, so shared by every caller; playerInit sets stateCallback and playerDeinit clears it
	 * after handing it to the deinit event.
	 */
	private static PlayersStateCallback stateCallback = null;
	private static PlayersSubTitleCallback subtitleCallback = null;

	private boolean initialized = false;
	/**
	 * started is set by playerStart and cleared by playerStop and the init request; while it is
	 * false, every push method returns 0 and drops the packet.
	 */
	private boolean started = false;
	/**
	 * decoderReady becomes true on START_COMPLETED and false on stop. playStarted makes
	 * checkPlayStart schedule AVRUN once per start or buffer reset.
	 */
	private boolean decoderReady;
	private boolean playStarted;

	// Lock
	private static Object lock;

	private ChannelConfig channelConfig = null;
	/**
	 * Set during the init request by checkMpeg2Codecs, and reset to false first.
	 */
	public boolean mpeg2Supported = false;

	// Supported MAX video resolution
	private int maxWidth = 720;
	/**
	 * These limits apply only to the software H.264 check in playerStart; setMaxResolution
	 * replaces them.
	 */
	private int maxHeight = 568;

	// Singleton modules
	private static SyncController syncController = null;
	private static AudioDecoder audioDecoder = null;
	private static AudioController audioController = null;
	private static VideoDecoder videoDecoder = null;
	private static VideoRender videoRender = null;
	private static SubtitleCapture subtitleCapture = null;
	static Controller instance = null;

	// 0 : AIR, 1 : PLAYBACK
	private int playerMode = 0;
	/**
	 * Reported through isPaused only in playback mode.
	 */
	private boolean paused = false;

	// Global
	private HandlerThread handlerThread = null;
	/**
	 * Events are handled one at a time on handlerThread, in the order they were posted (delayed
	 * ones when their delay ends).
	 */
	private EventHandler handler = null;

	// Stop Pending
	private static volatile boolean stopPending = false;

	/**
	 * Static; written by setSurface and read by getSurface.
	 */
	private static Surface surface = null;

	/**
	 * Null until startRecording or finishRecording fetches the recorder singleton; the pushRecord
	 * methods do nothing while it is null.
	 */
	private static Mp4Recorder recorder = null;

	/**
	 * Set from SpsParser only on the software H.264 path of playerStart.
	 */
	static int spsLength = 0;

	/**
	 * The handler thread is started before anything can post events, because sendEvent needs
	 * handler.
	 */
	Controller() {

		// Event handler init
		handlerThread = new HandlerThread("controller Handler");
		handlerThread.start();
		handler = new EventHandler(handlerThread.getLooper());

		syncController = SyncController.getInstance();
		audioDecoder = AudioDecoder.getInstance();
		audioController = AudioController.getInstance();
		videoDecoder = VideoDecoder.getInstance();
		videoRender = VideoRender.getInstance();
		subtitleCapture = SubtitleCapture.getInstance();

		lock = new Object();

	}

	/**
	 * Q.enqueue can throw InterruptedException, so it may wait. An interruption is printed and
	 * swallowed, and the method returns 1 in every case.
	 */
	private int enqueueData(MediaDataQueue Q, byte[] data, int size, long timestamp) {

		try {
			Q.enqueue( data, size, timestamp);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return 1;

	}

	/**
	 * The first call builds the Controller, which starts the handler thread and looks up every
	 * module singleton.
	 */
	static Controller getInstance() {
		if (instance == null) {
			synchronized (Controller.class) {
				if (instance == null) {
					instance = new Controller();
				}
			}
		}

		return instance;
	}

	/**
	 * Runs after each audio push with that packet's timestamp and does nothing once playStarted is
	 * set. It waits until the streams line up, trims stale audio, and then schedules the AVRUN
	 * event once.
	 */
	private void checkPlayStart(long ts) {

		if (playStarted == false) {

			int aSize = audioQueue.size();
			int vSize = videoQueue.size();

			// For standard values 0, 3 or 6 with the audio-only flag, the video first timestamp
			// copies the audio one, so the zero check below can pass without any video.
			if (((VersionInfo.getStandard() == 0)
				||(VersionInfo.getStandard() == 3)
				||(VersionInfo.getStandard() == 6))
				&& (VersionInfo.getAudioOnly() == 1)) {
				// If mode is audio only, then set video first ts == audio first ts
				Logger.logInfo(TAG, "[Audio only mode] set  firstVideoTimestamp to firstAudioTimestamp ");
				firstVideoTimestamp = firstAudioTimestamp;
			}

			// The two-stream gate applies only with the same-time sync flag or in playback mode;
			// otherwise only decoderReady below holds play back.
			if ((VersionInfo.getAvSyncSameTime()==1) || (getPlayerMode() == 1)) {
				if ((firstAudioTimestamp == 0) || (firstVideoTimestamp == 0) || (decoderReady == false)) {
					Logger.logDebug(TAG, "checkPlayStart firstAudioTS = " + firstAudioTimestamp + " firstVideoTS = " + firstVideoTimestamp + " is decoder ready ?  = " + decoderReady + " audioQ size =  " + aSize + " videoQ size =  " + vSize);
					return;
				}

				// Example: first video at 2000000, an audio packet at 1800000 and 40 queued audio
				// packets returns to wait; at 100 queued it goes on anyway.
				if ( (ts < firstVideoTimestamp) && ( aSize < 100 ) ) {
					// wait for more audio data
					Logger.logDebug(TAG, " return lastAudioTs < firstVidedata Timestamp  Video firstTs =" + firstVideoTimestamp + " lastAudioTs ts" + ts);
					return;
				}

				// Timestamps are in microseconds, so 500000 is 0.5 s. For example, with first
				// video at 2000000 and first audio at 1200000, audio packets are dequeued until
				// one has a timestamp of at least 1500000. The packet that ends the loop stays in
				// the queue.
				if ((firstAudioTimestamp + 500000) < firstVideoTimestamp) // if audio timestamp is 0.5 sec behind, skip audio timestamp
				{
					MediaPacket data;
					try {
						while (true) {
							data =  audioQueue.peek();
							if (data != null) {
								Logger.logDebug(TAG, "skip audio data.. Video firstTs =" + firstVideoTimestamp + " Audio ts" + data.timestampUs);
								if ((data.timestampUs + 500000) < firstVideoTimestamp) // still behind
								{
									audioQueue.dequeue();
									continue;
								} else // ok
								{
									break;
								}
							} else {
								Logger.logInfo(TAG, " audio data null 1 ");
								break;
							}

						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			// On the path without sync this is the only gate; on the synced path it was already
			// checked above.
			if (decoderReady == false) {
				Logger.logInfo(TAG, "not yet decoder ready ~~~ ");
				return;
			}

			// Air mode runs AVRUN 1000 ms later and playback mode at once; either way playStarted
			// stops later audio pushes from scheduling it again. A pending delayed run can be
			// removed by a stop or low-buffer event.
			if (playerMode == 0) {
				// AIR  mode
				Logger.logInfo(TAG, " send E_CONTOLLER_AVRUN_REQUEST  ............. MODE_AIR  ");
				sendEventDelayed(Event.E_CONTOLLER_AVRUN_REQUEST, 1000);
				playStarted = true;

			} else {
				Logger.logInfo(TAG, " send E_CONTOLLER_AVRUN_REQUEST  ............. MODE_PLAYBACK  ");
				sendEvent(Event.E_CONTOLLER_AVRUN_REQUEST);
				playStarted = true;
			}
		}

	}

	/**
	 * Returns 1 when the callback received the state. With no callback it posts E_ERROR and
	 * returns 0. It runs on the caller's thread, which for the handler cases is handlerThread.
	 */
	private int notifyPlayerState(int state) {

		if (stateCallback == null) {

			sendEvent(Event.E_ERROR);
			Logger.logError(TAG, "- No callback function for  playerState - ");
			return 0;
		}

		stateCallback.playerCallback(state);

		return 1;
	}

	/**
	 * The null check happens outside the lock; the lock only guards reading the field.
	 */
	static MediaDataQueue getVideoQueue() {
		if (videoQueue == null) {
			return null;
		}
		synchronized (Controller.class) {
			return videoQueue;
		}
	}

	static MediaDataQueue getAudioQueue() {
		if (audioQueue == null) {
			return null;
		}
		synchronized (Controller.class) {
			return audioQueue;
		}
	}

	static MediaDataQueue getSubtitleQueue() {
		if (subtitleQueue == null) {
			return null;
		}
		synchronized (Controller.class) {
			return subtitleQueue;
		}
	}

	/**
	 * Busy-waits on the caller's thread in 1 ms sleeps until an event handler calls
	 * clearStopPending. Called from handlerThread it would wait forever, because that thread must
	 * run the clearing handler.
	 */
	private void waitStopPending() {
		while (stopPending) {
			SystemClock.sleep(1);
		}
	}

	private void clearStopPending() {
		stopPending = false;
	}

	/**
	 * getCodecInfos needs API 21, hence the version check at the call. A codec name containing
	 * "video" and also "mpeg2" or "m2v", in any case, sets mpeg2Supported; the non-OMX branch only
	 * logs.
	 */
	private void checkMpeg2Codecs() {

		MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);

		MediaCodecInfo[] codecInfos = codecList.getCodecInfos();

		int numCodecs = codecInfos.length;

		Log.e(TAG, "OMX Codec Check ----------------------------------");
		Log.e(TAG, "Codec  count  = " + numCodecs);

		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfo codecInfo = codecInfos[i];
			Log.e(TAG, (i + 1) + ": " + codecInfo.getName());

			if (codecInfo.getName().toLowerCase().contains("video")) {
				if (codecInfo.getName().toLowerCase().contains("mpeg2") || codecInfo.getName().toLowerCase().contains("m2v")) {
					mpeg2Supported = true;
				}
			}

			if (!codecInfo.getName().startsWith("OMX.")) {
				// Non-OMX decoders
				Log.e(TAG, "  skipping...");
			}

		}

		if (mpeg2Supported == false) {
			Log.e(TAG, " !! No mpeg2 video decoder, This target can not support Mpeg2 video  ");
		} else {
			Log.e(TAG, " !! Found Mpeg2 Video Codec, This target support Mpeg2 video decoder ==");
		}

		Log.e(TAG, "OMX Codec Check ------------------------------ end ");
	}

	/**
	 * Clears all three queues and zeroes the first timestamps and playStarted. As a result, video
	 * again waits for a first frame and checkPlayStart can schedule AVRUN again.
	 */
	private void resetBuffers() {

		Logger.logInfo(TAG, "- Player buffer Reset - " );

		try {
			videoQueue.clear();
			audioQueue.clear();
			subtitleQueue.clear();
		} catch (InterruptedException e) {

			e.printStackTrace();
		}

		playStarted = false;
		firstAudioTimestamp = 0;
		firstVideoTimestamp = 0;
		firstSubtitleTimestamp = 0;
	}

	//---------------------------------------------------------------------
	// API Functions
	//---------------------------------------------------------------------

	synchronized int playerStart(int videoType,
								 int audioType,
								 byte[] sps,
								 byte[] pps,
								 int spsSize,
								 int ppsSize,
								 int startCodeLength,
								 String audioCodec,
								 String videoCodec,
								 int channelNum,
								 int sampleRate,
								 int videoWidth,
								 int videoHeight,
								 int audioObjType) throws InterruptedException {

		// A second start without a stop returns 0. A return of 1 means the start request was
		// posted, not that the decoders are ready; readiness arrives later as state 2.
		Logger.logInfo(TAG, "- call playerStart function - ");

		if (started == true) {
			Logger.logError(TAG, "Already AV started ");
			return 0;
		}

		// Example: an SPS giving 1280x720 against the default 720x568 fails on width, posts the
		// event that reports state 11, and returns 0 with started still false.
		if ((videoType == 1) && (VersionInfo.getVideoCodecType() == 1)) {
			Logger.logInfo(TAG, "======== Runing With video SW codec ==========");
			SpsParser parser = new SpsParser();
			parser.parse(sps);
			spsLength = parser.getLength();
			int width = parser.getWidth();
			int height = parser.getHeight();

			Logger.logInfo(TAG, "Supported Max width = " + maxWidth + " Max height = " + maxHeight);
			Logger.logInfo(TAG, "This channel video width  = " + width + " height = " + height);

			if ((width > maxWidth) || (height > maxHeight)) {
				Logger.logError(TAG, "not support video  ");
				sendEvent(Event.E_CONTOLLER_NOT_SUPPORT_SW_VIDEO_RESOLUTION);
				return 0;
			}
			Logger.logInfo(TAG, "OK ,It will play video soon..");
		}

		// ChannelConfig copies sps and pps, so the caller can reuse its buffers after this
		// returns.
		channelConfig = new ChannelConfig(videoType, audioType, sps, pps, spsSize, ppsSize, startCodeLength,
				audioCodec, videoCodec, channelNum, sampleRate, videoWidth, videoHeight, audioObjType);

		// Resetting here drops packets and first timestamps left from an earlier run before
		// started lets new pushes in.
		resetBuffers();

		started = true;
		sendEvent(Event.E_CONTOLLER_START_REQUEST);

		return 1;
	}

	synchronized int playerInit(PlayersStateCallback callback) {


		// A null callback returns 0 without posting init, so the queues are not created.
		if (callback == null) {
			Logger.logError(TAG, "- Callback null Error - ");
			return 0;
		}

		stateCallback = callback;

		Logger.logInfo(TAG, "- call playerInit - ");

		sendEvent(Event.E_CONTOLLER_INIT_REQUEST);
		return 1;

	}

	int requestCapture(String fileName) {

		Logger.logInfo(TAG, "========== Request capture   ============ ");

		// The result of Faudio.setCapture is returned as is.
		Faudio faudio = Faudio.getInstance();

		return faudio.setCapture(fileName );
	}

	int notifySubtitle(byte[] strText, int size) {

		// Works like notifyPlayerState: with no subtitle callback it posts E_ERROR and returns 0.
		if (subtitleCallback == null) {
			sendEvent(Event.E_ERROR);
			Logger.logError(TAG, "- No callback function for  SubTitle - ");
			return 0;
		}

		subtitleCallback.subtitleCallback(strText, size);

		return 1;
	}

	/**
	 * Returns 0 when not started, for packets under 5 bytes, or for H.264 data whose header byte
	 * fails the type check. Otherwise it returns 1, even when the packet is dropped while waiting
	 * for a first frame.
	 */
	int pushVideoData(byte[] data, int size, long timestamp, boolean errorFlag) {

		if (started == false) {
			Logger.logDebug(TAG, "- pushVideoData not ready player - ");
			return 0;

		}

		if (data == null || size < 5) {
			Logger.logError(TAG, "-  H.264 stream error - data = " + data + " size = " + size);
			return 0;
		}

		// Offset of the NAL header byte, taken from the config passed to playerStart.
		int videoStartCodeNum = this.getChannelConfig().startCodeLength;

		if (this.channelConfig.videoType == 1) {
			// The low four bits of the byte at offset startCodeLength (just past the start code)
			// must match H.264 NAL unit type 1, 5, 7 or 8. With the default startCodeLength of 4
			// the header follows 00 00 00 01, and the size check above keeps that index inside the
			// buffer.
			if ((data[videoStartCodeNum] & 0x0f) != 0x05 && (data[videoStartCodeNum] & 0x0f) != 0x01 && (data[videoStartCodeNum] & 0x0f) != 0x08 && (data[videoStartCodeNum] & 0x0f) != 0x07) {
				Logger.logError(TAG, "- not H.264 stream - ");
				if (data.length > 8) { // dump up to 8 bytes
					HexDump.dump(data, 8);
				}
				return 0;
			}
		}

		// lock keeps this first-timestamp update from interleaving with resetVideoBuffer on
		// another thread.
		synchronized (lock) {
			if (firstVideoTimestamp == 0) {
				if (this.channelConfig.videoType == 1) {

					// Example: header byte 0x65 masks to 5 and sets the first timestamp; 0x41
					// masks to 1 and passes the type check, but is dropped until a 5 or 7 has
					// arrived.
					if (((data[videoStartCodeNum] & 0x0f) == 0x07 ) || ((data[videoStartCodeNum] & 0x0f) == 0x05 )) { // wait sps and I-frame
						Logger.logInfo(TAG, "- h.264 firstVideoTimestamp-   " + firstVideoTimestamp + "  what ? = " + (( data[videoStartCodeNum] &0xff )) );
						firstVideoTimestamp = timestamp;
					}

				} else {

					// Only for mp2
					if (((data[3] &0xff )) == 0xb3) { // sequence header id
						// The MPEG-2 path reads byte 3 at a fixed index, not startCodeLength, so
						// only a packet whose fourth byte is 0xB3 can start video.
						firstVideoTimestamp = timestamp;
						Logger.logInfo(TAG, "- Mpeg2 firstVideoTimestamp-   " + firstVideoTimestamp );
					}
				}
			}
		}

		// Packets arriving before the first frame is found are not queued.
		if (firstVideoTimestamp != 0) {
			enqueueData(videoQueue, data, size, timestamp);
		}

		return 1;

	}

	/**
	 * No type check is done on audio: any packet of 5 bytes or more while started sets the first
	 * timestamp and is queued, then checkPlayStart decides whether play can begin.
	 */
	int pushAudioData(byte[] data, int size, long timestamp, boolean errorFlag) {

		if (started == false) {
			Logger.logDebug(TAG, "- pushAudioData not ready player - ");
			return 0;
		}


		if (data == null || size < 5) {
			Logger.logError(TAG, "-  audio data error - data = " + data + " size = " + size);
			return 0;
		}


		// If the first packet is stamped 0, the field stays 0 and the packet is not queued; the
		// next packet tries again.
		if (firstAudioTimestamp == 0) {
			firstAudioTimestamp = timestamp;
			Logger.logInfo(TAG, "- firstAudioTimestamp-   " + firstAudioTimestamp);
		}

		if (firstAudioTimestamp != 0) {
			enqueueData(audioQueue, data, size, timestamp);
		}

		checkPlayStart(timestamp);

		return 1;
	}

	/**
	 * Unlike video and audio, subtitles have no null or size check; the packet is passed to the
	 * queue as given.
	 */
	int pushSubtitleData(byte[] data, int size, long timestamp, boolean errorFlag) {


		if (started == false) {
			Logger.logDebug(TAG, "- pushSubTitleData not ready player - ");
			return 0;
		}


		Logger.logDebug(TAG, "- pushSubTitleData ts = " + timestamp);

		if (firstSubtitleTimestamp == 0) {
			firstSubtitleTimestamp = timestamp;
		}

		if (firstSubtitleTimestamp != 0) {
			enqueueData(subtitleQueue, data, size, timestamp);
		}

		return 1;

	}

	/**
	 * Stream type 2 marks video for the recorder. Nothing is recorded until startRecording has set
	 * the recorder.
	 */
	int pushRecordVideo(byte[] data, int size, long timestamp, boolean errorFlag) {

		if (recorder != null) {
			// stream type 2 : video
			recorder.onFrame(data, size, timestamp, 2, errorFlag);
		}

		return 1;
	}

	/**
	 * Like pushRecordVideo, but with stream type 1 for audio; returns 1 whether or not a recorder
	 * exists.
	 */
	int pushRecordAudio(byte[] data, int size, long timestamp, boolean errorFlag) {

		if (recorder != null) {
			// stream type 1 : audio
			recorder.onFrame(data, size, timestamp, 1, errorFlag);
		}

		return 1;
	}

	/**
	 * Mode 0 makes checkPlayStart delay AVRUN and skip the sync gate unless the flag asks for it;
	 * mode 1 turns the gate on and runs AVRUN at once.
	 */
	void setPlayerMode(int mode) {
		if (mode == 0) {
			Logger.logInfo(TAG, " Player mode set to Air ");
		} else if (mode == 1) {
			Logger.logInfo(TAG, " Player mode set to playback ");
		} else {
			new AssertionError("Mode set Error");
		}
		playerMode = mode;
	}

	void attachContext(Context context, Object view, Object holder) {
	}

	/**
	 * Takes effect only for a later playerStart on the software H.264 path.
	 */
	void setMaxResolution(int width, int height) {
		if (width == 0 || height == 0) {
			new AssertionError("setSurface  null");
		}
		Logger.logInfo(TAG, " SW codec Set Max width = " + width + " height = " + height);

		this.maxWidth = width;
		this.maxHeight = height;

	}

	void setResolutionForSWVideoCodec(Object video_resolution_string) {
		Logger.logInfo(TAG, " setResolutionForSWVideoCodec ");

		return;
	}

	/**
	 * With the software codec type, Faudio also gets the surface; getSurface checks that it is
	 * valid before handing it out.
	 */
	void setSurface(Surface newSurface) {

		if (newSurface == null) {
			new AssertionError("setSurface  null");
		}

		surface = newSurface;

		// The software codec (type 1) also hands the surface to Faudio.
		if (VersionInfo.getVideoCodecType() == 1) {
			Faudio faudio = Faudio.getInstance();
			faudio.setSurface(newSurface);
		}

		Logger.logInfo(TAG, "- set new Surface- " + surface);

		return;
	}

	/**
	 * Replaces the static callback that notifySubtitle reads.
	 */
	void setSubtitleCallback(PlayersSubTitleCallback callback) throws InterruptedException {

		if (callback == null) {
			new AssertionError("setSbuTitleCb  null");
		}

		subtitleCallback = callback;
	}


	/**
	 * The event's ordinal is the message code, and handleMessage turns it back through
	 * Event.values(), so both ends rely on the same enum order.
	 */
	void sendEvent(Event msg) {

		int msgId = msg.ordinal();
		Message message = handler.obtainMessage(msgId);
		handler.sendMessage(message);
	}

	/**
	 * The delay is in milliseconds; cancelEvent removes such a message before it runs.
	 */
	void sendEventDelayed(Event msg, int delay) {

		int msgId = msg.ordinal();
		handler.sendEmptyMessageDelayed(msgId, delay);
	}

	/**
	 * Each case runs on handlerThread and changes controller state there, while the push methods
	 * run on the callers' threads.
	 */
	class EventHandler extends Handler {
		EventHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			Event event = Event.values()[msg.what];

			switch (event) {

				case E_CONTOLLER_INIT_REQUEST:
					Logger.logInfo(TAG, "- E_CONTOLLER_INIT_REQUEST- ");

					// Fresh queues on every init drop whatever an earlier session left in them.
					videoQueue = new MediaDataQueue(500, 1);
					audioQueue = new MediaDataQueue(500, 2);
					subtitleQueue = new MediaDataQueue(500, 3);

					decoderReady = false;
					playStarted = false;

					initialized = true;
					started = false;

					mpeg2Supported = false;

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						checkMpeg2Codecs();
					}
					sendEvent(Event.E_CONTOLLER_INIT_COMPLETED);

					break;

				case E_CONTOLLER_INIT_COMPLETED:

					Logger.logInfo(TAG, "- E_CONTOLLER_INIT_COMPLETED- ");

					// State 1 tells the caller that init is done; clearing stopPending afterwards
					// releases any playerStop that is waiting.
					notifyPlayerState(1);

					clearStopPending();

					break;

				case E_CONTOLLER_START_REQUEST:
					Logger.logInfo(TAG, "- E_CONTOLLER_START_REQUEST- ");
					// Starting only asks the audio decoder; decoderReady stays false until
					// START_COMPLETED is handled.
					audioDecoder.sendMessage(Event.E_AUDIO_DECODER_START_REQUEST);
					break;

				case E_CONTOLLER_START_COMPLETED:
					Logger.logInfo(TAG, "- E_CONTOLLER_START_COMPLETED- ");
					// All module must be initialized successfully
					decoderReady = true;

					// State 2 reports readiness; from here on, the next audio push can pass the
					// decoderReady gate in checkPlayStart.
					notifyPlayerState(2);

					break;

				case E_CONTOLLER_STOP_REQUEST:

					// Readiness is cleared and any pending AVRUN removed first, so a delayed run
					// cannot resume the decoders while the sync controller stops them (argument
					// 0).
					decoderReady = false;
					playStarted = false;

					Logger.logInfo(TAG, "- E_CONTOLLER_STOP_REQUEST- ");
					//All decoder stop...
					cancelEvent(Event.E_CONTOLLER_AVRUN_REQUEST);

					SyncController.getInstance().sendEvent(Event.E_SYNC_STOP_REQUEST, 0, 0, null);

					break;


				case E_CONTOLLER_STOP_COMPLETED:

					Logger.logInfo(TAG, "- E_CONTOLLER_STOP_COMPLETED- ");

					// State 3 reports the stop; clearing stopPending then lets playerStop return.
					notifyPlayerState(3);

					clearStopPending();

					break;


				case E_CONTOLLER_DEINIT_REQUEST:

					Logger.logInfo(TAG, "- E_CONTOLLER_DEINIT_REQUEST- ");

					// playerDeinit has already cleared stateCallback, so state 4 goes to the
					// callback carried in msg.obj.
					Faudio faudio = Faudio.getInstance();
					faudio.deinitVideo();

					initialized = false;

					if (msg.obj != null) {
						((PlayersStateCallback) msg.obj).playerCallback(4);
					}

					clearStopPending();

					break;

				case E_CONTOLLER_DEINIT_COMPLETED:

					Logger.logInfo(TAG, "- E_CONTOLLER_DEINIT_COMPLETED- ");

					break;


				case E_CONTOLLER_AVRUN_REQUEST:
					Logger.logInfo(TAG, "- E_CONTOLLER_AVRUN_REQUEST- ");
					// These locals hide the static fields of the same name but get the same
					// singletons.
					AudioDecoder audioDecoder = AudioDecoder.getInstance();
					audioDecoder.sendMessage(Event.E_AUDIO_DECODER_RESUME_REQUEST);

					VideoDecoder videoDecoder = VideoDecoder.getInstance();
					videoDecoder.sendEvent(Event.E_VIDEO_DECODER_RESUME_REQUEST);

					break;

				case E_CONTOLLER_LOWBUFFER_REQUEST:

					Logger.logInfo(TAG, "- E_CONTOLLER_LOWBUFFER_REQUEST  -");
					// Buffers are reset only when the decoders are ready, which also lets
					// checkPlayStart start again. State 6 is reported in both cases.
					if( decoderReady == true) {
						Logger.logInfo(TAG, "Decoder Ready.. Low buffer Reset ");

						cancelEvent(Event.E_CONTOLLER_AVRUN_REQUEST);
						resetBuffers();
					}

					notifyPlayerState(6);
					break;

				case E_CONTOLLER_FIRSTVIDEO_REQUEST:

					Logger.logInfo(TAG, " - E_CONTOLLER_FIRSTVIDEO_REQUEST - ");

					notifyPlayerState(5);

					break;

				case E_CONTOLLER_SURFACE_DESTROYED_REQUEST:

					Logger.logInfo(TAG, "- E_CONTOLLER_SURFACE_DESTROYED_REQUEST - ");

					// Same stop event as a normal stop, but with argument 1 instead of 0.
					SyncController.getInstance().sendEvent(Event.E_SYNC_STOP_REQUEST, 1, 0, null);

					break;

				case E_CONTOLLER_SURFACE_DESTROYED_COMPLETED:

					Logger.logInfo(TAG, " E_CONTOLLER_SURFACE_DESTROYED_COMPLETED ");

					clearStopPending();
					break;

				case E_CONTOLLER_SURFACE_CHANGED_REQUEST:

					Logger.logInfo(TAG, " E_CONTOLLER_SURFACE_CHANGED_REQUEST ");
					// The video decoder restarts with argument 1; the matching completed event
					// resumes it and releases any stop wait.
					VideoDecoder.getInstance().sendEventWithArgs(Event.E_VIDEO_DECODER_START_REQUEST, 1, 0, null);

					break;

				case E_CONTOLLER_SURFACE_CHANGED_COMPLETED:

					Logger.logInfo(TAG, " E_CONTOLLER_SURFACE_CHANGED_COMPLETED ");
					VideoDecoder.getInstance().sendEvent(Event.E_VIDEO_DECODER_RESUME_REQUEST);

					clearStopPending();
					break;


				case E_CONTOLLER_CAPTURE_COMPLETED:

					break;

				case E_RECORDING_START_RESPOND:

					Logger.logInfo(TAG, " E_RECORDING_START_RESPOND ");

					// Recording outcomes are reported as states: 9 for start, 7 for file size, 10
					// for an unsupported type, 14 for an invalid timestamp and 15 for a valid
					// stop.
					notifyPlayerState(9);
					break;

				case E_CONTOLLER_RECORDING_ERROR_FILESIZE:

					Logger.logInfo(TAG, " E_CONTOLLER_RECODING_ERROR_FILESIZE ");

					notifyPlayerState(7);

					break;

				case E_CONTOLLER_RECORDING_ERROR_UNSUPPORT_TYPE:

					Logger.logInfo(TAG, " E_CONTOLLER_RECORDING_ERROR_UNSUPPORT_TYPE ");

					notifyPlayerState(10);

					break;

				case E_CONTOLLER_RECORDING_ERROR_TS_INVALID:

					Logger.logInfo(TAG, " E_CONTOLLER_RECORDING_ERROR_TS_INVALID ");

					notifyPlayerState(14);

					break;

				case E_CONTOLLER_RECORDING_STOP_OK_TS_VALID:

					Logger.logInfo(TAG, " E_CONTOLLER_RECORDING_STOP_OK_TS_VALID ");

					notifyPlayerState(15);

					break;

				case E_CONTOLLER_NO_VIDEO_DECODER_ERROR:

					Logger.logInfo(TAG, " No video decoder on target ");

					notifyPlayerState(8);

					break;

				case E_CONTOLLER_NO_AUDIO_DECODER_ERROR:

					Logger.logInfo(TAG, " No audio decoder on target ");

					// State 9 is a recording start, so this failure has a state of its own.
					notifyPlayerState(13);

					break;

				case E_CONTOLLER_NOT_SUPPORT_SW_VIDEO_RESOLUTION:

					Logger.logInfo(TAG, " E_CONTOLLER_NOT_SUPPORT_SW_VIDEO_RESOLUTION ");

					notifyPlayerState(11);

					break;

				case E_ERROR:

					Logger.logInfo(TAG, " --------- E_ERROR  -----------");

					new AssertionError("Event Error");

					break;

				default:
					// Any Event constant without a case lands here and throws on handlerThread,
					// which ends that thread's message loop.
					throw new AssertionError("no match Event");

			}
		}
	}

	/**
	 * Null before playerStart and after playerStop; pushVideoData reads it without a null check,
	 * relying on started being true.
	 */
	ChannelConfig getChannelConfig() {
		if (channelConfig == null) {
			new AssertionError(" - No configuration - ");
			return null;
		}

		return channelConfig;
	}

	/**
	 * Returns the stored surface only if it is set and valid, and null otherwise.
	 */
	Surface getSurface() {

		Surface surfaceRet = null;
		boolean isValid = surface != null && surface.isValid();

		Logger.logInfo(TAG, "- get new Surface- " );

		if (surface == null) {
			new AssertionError("getSurface  null");
		} else if (!isValid) {
			Logger.logInfo(TAG, "- surface is null- " );
			return null;
		} else {
			Logger.logInfo(TAG, "- surface is OK - " );
			surfaceRet = surface;
		}

		return surfaceRet;

	}

	int getPlayerMode() {
		return playerMode;
	}

	boolean isDecoderReady() {
		return decoderReady;
	}

	//-------------------------------------------------
	// Playpack mode (not used for AIR mode)
	//-------------------------------------------------
	void playerPause() {
		Logger.logInfo(TAG, " ---------- PlayerPause ------------");
		// Only the flag changes; isPaused reports it in playback mode.
		paused = true;
	}

	/**
	 * Unless this is the first pause after a start, both decoders are asked to decode again.
	 */
	void playerResume(boolean isFirstPauseAfterStart) {
		Logger.logInfo(TAG, " ---------- PlayerResume ------------");
		paused = false;

		if( isFirstPauseAfterStart == false ) {
			Logger.logInfo(TAG, " ---------- PlayerResume  decoding request Again ------------");
			audioDecoder.sendMessage(Event.E_AUDIO_DECODER_DECODING_REQUEST );
			videoDecoder.sendEvent(Event.E_VIDEO_DECODER_DECODING_REQUEST);
		}

	}

	boolean isPaused() {
		// Air mode always reports not paused, whatever the flag holds.
		if (playerMode == 0)
			return false;
		else
			return paused;
	}

	synchronized int playerDeinit() throws InterruptedException {

		Logger.logInfo(TAG, "- call playerDeinit - ");

		// The callback goes with the request, so the handler can report state 4 to it after it is
		// cleared here.
		handler.obtainMessage(Event.E_CONTOLLER_DEINIT_REQUEST.ordinal(), stateCallback).sendToTarget();

		stateCallback = null;

		return 1;
	}

	/**
	 * Returns 0 if not started, or if not initialized (started is cleared even then). Otherwise it
	 * blocks, holding this object's monitor, until a handler clears stopPending, and only then
	 * drops the channel config.
	 */
	synchronized int playerStop() {

		Logger.logInfo(TAG, "- call playerStop - ");

		if (started == false) {
			Logger.logWarning(TAG, "Already AV stopped ");
			return 0;
		}
		started = false;

		if (initialized == false) {
			Logger.logWarning(TAG, " Player not ready ");
			return 0;
		}

		// The flag is set before the event is posted, so a quick clear on handlerThread cannot be
		// missed by the wait.
		stopPending = true;

		sendEvent(Event.E_CONTOLLER_STOP_REQUEST);

		waitStopPending();

		channelConfig = null;

		return 1;

	}


	/**
	 * Clears only the video and subtitle queues and the video first timestamp, so video waits for
	 * a new first frame while audio and playStarted stay as they are.
	 */
	void resetVideoBuffer() {

		Logger.logInfo(TAG, "setVideoBufferReset");
		synchronized (lock) {
			try {
				videoQueue.clear();
				subtitleQueue.clear();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			firstVideoTimestamp = 0;
		}
	}

	/**
	 * Passed straight to the MemoryCheck singleton.
	 */
	void setMemoryInfo(int maxClipSizeMb, int recordingMode, String fixedPath) {

		MemoryCheck memoryCheck = MemoryCheck.getInstance();
		memoryCheck.setRecordingMode(maxClipSizeMb, recordingMode, fixedPath);
	}

	void startRecording(String fname,
						int videoType,
						int audioType,
						byte[] sps,
						byte[] pps,
						int spsSize,
						int ppsSize,
						int startCodeLength,
						int channelNum,
						int sampleRate,
						int audioObjType) {

		// Storing the recorder first makes both pushRecord methods start forwarding frames at
		// once. A return of 0 from the recorder posts the unsupported-type event, which reports
		// state 10.
		recorder = Mp4Recorder.getInstance();

		int ret = recorder.startRecording( fname, videoType, audioType, sps, pps, spsSize, ppsSize, startCodeLength, channelNum, sampleRate, audioObjType, true );
		if( ret == 0 )
		{
			Logger.logError(TAG, "not supprt A/V type error");
			sendEvent( Event.E_CONTOLLER_RECORDING_ERROR_UNSUPPORT_TYPE );
		}
	}

	void finishRecording( ) {

		// The recorder reference stays set after stopping, so pushRecord calls keep reaching
		// onFrame.
		recorder = Mp4Recorder.getInstance();
		recorder.stopRecording(true );

	}

	/**
	 * Holds the stream parameters for one start. videoType 1 is H.264, 2 is MPEG-2. audioType 1 is
	 * AAC, 2 is MPEG-2 audio. startCodeLength is the NAL header offset.
	 */
	class ChannelConfig {
		// videoType 1 : H.264, 2 : MPEG2 / audioType 1 : AAC, 2 : MPEG2 audio
		int videoType = 1;
		int audioType = 1;
		byte[] sps = null;
		byte[] pps = null;
		int spsSize = 0;
		int ppsSize = 0;
		int startCodeLength = 4;
		String audioCodec = null;
		String videoCodec = null;
		int channelNum = 1;
		int sampleRate = 32000;
		int videoWidth = 352;
		int videoHeight = 288;
		int audioObjType = 0;

		/**
		 * Each field is set from its argument, except that spsSize, ppsSize and the two codec
		 * names keep their defaults when the matching array or string is null.
		 */
		ChannelConfig(int videoType, int audioType, byte[] sps, byte[] pps, int spsSize, int ppsSize, int startCodeLength,
					  String audioCodec, String videoCodec, int channelNum, int sampleRate, int videoWidth, int videoHeight, int audioObjType) {
			this.videoType = videoType;
			this.audioType = audioType;

			if (sps != null) {
				this.spsSize = spsSize;
				this.sps = sps.clone();
			}

			if (pps != null) {
				this.ppsSize = ppsSize;
				this.pps = pps.clone();
			}

			this.startCodeLength = startCodeLength;
			if (audioCodec != null) {
				this.audioCodec = new String(audioCodec);
			}

			if (videoCodec != null) {
				this.videoCodec = new String(videoCodec);
			}
			this.channelNum = channelNum;
			this.sampleRate = sampleRate;

			Logger.logInfo(TAG, "-------------------------------------------------------------- ");
			Logger.logInfo(TAG, "--  Channel Configuration -- ");

			if (this.videoType == 1) {
				Logger.logInfo(TAG, " Video :: H.264 ");
			} else if (this.videoType == 2) {
				Logger.logInfo(TAG, " Video :: MPEG2 ");
			} else {
				Logger.logInfo(TAG, " Video :: UNKWOUN");
			}

			if (this.audioType == 1) {
				Logger.logInfo(TAG, " Audio :: AAC ");
			} else if (this.audioType == 2) {
				Logger.logInfo(TAG, " Audio :: MPEG2 audio (mp2)");
			} else {
				Logger.logInfo(TAG, " Audio :: UNKWOUN");
			}

			if (this.videoType == 1) {
				if (this.sps != null) {
					Logger.logInfo(TAG, "currentSPS = " + this.sps);
				}
				if (this.pps != null) {
					Logger.logInfo(TAG, "currentPPS = " + this.pps);
				}
				Logger.logInfo(TAG, "H264videoStartCodeNum = " + this.startCodeLength);
			}
			if (this.audioCodec != null) {
				Logger.logInfo(TAG, "audioCodecName = " + this.audioCodec);
			}
			if (this.videoCodec != null) {
				Logger.logInfo(TAG, "videoCodecName = " + this.videoCodec);
			}

			Logger.logInfo(TAG, "currentChannel = " + this.channelNum + " _currentSamplerate = " + this.sampleRate);

			this.videoWidth = videoWidth;
			this.videoHeight = videoHeight;

			this.audioObjType = audioObjType;

			Logger.logInfo(TAG, "-------------------------------------------------------------- ");

		}

	}

	/**
	 * Removes every pending message of that event, delayed ones included; a message already being
	 * handled is not affected.
	 */
	void cancelEvent(Event msg) {

		int what = msg.ordinal();
		handler.removeMessages(what);

	}

}
