/*
 * Plays decoded PCM through one AudioTrack, with all playback control run as messages on a
 * HandlerThread at audio priority. Senders post an Event ordinal and RenderHandler turns it back
 * with Event.values(), so both sides rely on the same enum order. Start configures the track from
 * arg1 (sample rate) and arg2 (channel count). Resume sets rendering and begins a write loop that
 * reposts itself: at once after a busy step, or after a short delay when idle. Pause and stop
 * clear rendering and purge queued write messages, which ends the loop.
 */
package com.selretec.tv;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

class AudioController {
	private static String TAG = "AudioRender";
	/**
	 * Created lazily by getInstance, and the constructor starts the render thread, so the first
	 * call also starts that thread.
	 */
	private static AudioController instance = null;

	private RenderHandler handler;

	private HandlerThread handlerThread;
	/**
	 * Replaced by ten times the minimum buffer size whenever configure builds a new track.
	 */
	private long writeThreshold = 50 * 7000;  

	private int channelCount = 0;
	private int sampleRate = 0;

	AudioTrack audioTrack;
	MediaCodec mediaCodec;
 
	private float volume = 1.0f;
	private boolean rendering = false;
	private int channelOutMode;

	AudioController() {
		handlerThread = new HandlerThread("AudioRender Handler",
				Process.THREAD_PRIORITY_AUDIO);
		handlerThread.start();
		handler = new RenderHandler(handlerThread.getLooper());
	}

	
	static AudioController getInstance() {
		if (null == instance) {
			synchronized (AudioController.class) {
				if (null == instance) {
					instance = new AudioController();
				}
			}
		}
		return instance;
	}

	/**
	 * Builds a new track only when the sample rate or channel count differs from the last accepted
	 * pair, and it flushes, stops and releases the old track first. One channel gives mono, two
	 * give stereo and any other count gives 5.1, all as 16-bit PCM in streaming mode. play() runs
	 * on every call, including calls where nothing changed.
	 */
	int configure(final int sampleRate, final int channels) {
		if (this.channelCount != channels || this.sampleRate != sampleRate) {
			Log.i(TAG, "different setting(" + this.channelCount + "->"+ channels + ", " + this.sampleRate + "->" + sampleRate+ ") current audio track will be released");
			if (this.audioTrack != null) {
				this.audioTrack.flush();
				this.audioTrack.stop();
				this.audioTrack.release();
			}
			int bufferSize = 0;
			if (1 == channels) {
				bufferSize = AudioTrack.getMinBufferSize(sampleRate,
						AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
						sampleRate, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, bufferSize,
						AudioTrack.MODE_STREAM);
			} else if (2 == channels) {
				bufferSize = AudioTrack.getMinBufferSize(sampleRate,
						AudioFormat.CHANNEL_OUT_STEREO,
						AudioFormat.ENCODING_PCM_16BIT);
				this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
						sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
						AudioFormat.ENCODING_PCM_16BIT, bufferSize,
						AudioTrack.MODE_STREAM);
			} else {
				bufferSize = AudioTrack.getMinBufferSize(sampleRate,AudioFormat.CHANNEL_OUT_5POINT1,AudioFormat.ENCODING_PCM_16BIT);
				
				this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
						sampleRate, AudioFormat.CHANNEL_OUT_5POINT1,
						AudioFormat.ENCODING_PCM_16BIT, bufferSize,
						AudioTrack.MODE_STREAM);
			}
			Logger.logInfo(TAG, "AudioTrack channel " +"  getMinBufferSize =  " + bufferSize);
			// For example, a minimum buffer of 3840 bytes gives a threshold of 38400.
			writeThreshold = bufferSize*10;
			this.sampleRate = sampleRate;
			this.channelCount = channels;
			// A rebuilt track always starts in stereo output mode, while an unchanged
			// configuration keeps the current mode.
			this.channelOutMode = FCI_TV.AUDIO_MODE_STEREO;			
		}
		audioTrack.play();
		return 0;
	}
	/**
	 * Clamps to the track's volume range only when a track exists. The field keeps the value
	 * either way, and resume and SETVOLUME apply it again later.
	 */
	void setVolume(float vol) {
		if (this.audioTrack != null) {
			if(vol <= AudioTrack.getMinVolume()){
				vol=  AudioTrack.getMinVolume();
			}
			if(vol >= AudioTrack.getMaxVolume()){
				vol =  AudioTrack.getMaxVolume();
			}
			
			String strPercent = String.format("%.02f", vol);
			Logger.logInfo(TAG,"- setVolume vol = " +strPercent);			
			this.audioTrack.setVolume(vol);
		}
		this.volume = vol;
	}

	void setChannelOutMode(int mode) {
		Log.e(TAG, "setChannelOutMode " + mode);
		this.channelOutMode = mode;
	}
	
	/**
	 * The message's what field carries the enum ordinal, and the handler thread decodes it.
	 */
	void sendMessage(Event event) {
		int id = event.ordinal();
		Message message = handler.obtainMessage(id);
		handler.sendMessage(message);
	}

	void sendMessageDelayed(Event event, int delay) {
		int id = event.ordinal();
		handler.sendEmptyMessageDelayed(id, delay);
	}

	void sendMessageWithArgs(Event event, int parm1, int parm2, Object parm3) {
		int id = event.ordinal();
		Message message = handler.obtainMessage(id);
		message.arg1 = parm1;
		message.arg2 = parm2;
		message.obj = parm3;
		handler.sendMessage(message);
	}

	// Mode 0 writes the data as is; otherwise one 16-bit channel of each
	// stereo frame (the second one for mode 2, else the first) goes to both.
	void writePcm(byte data[], int length) {
		if (this.channelOutMode == FCI_TV.AUDIO_MODE_STEREO) {
			this.audioTrack.write(data, 0, length);
		} else {
			int offset = 0;
			if (this.channelOutMode == FCI_TV.AUDIO_MODE_RIGHT) {
				offset = 2;
			}

			// The output keeps the input length and is read four bytes per frame, so length is
			// expected to be a multiple of four. For example, in right mode the frame L0 L1 R0 R1
			// becomes R0 R1 R0 R1.
			byte[] stereoData = new byte[length];
			int index = 0;
			for (int i = 0; i < length; i += 4) {
				stereoData[index] = data[i + offset];
				stereoData[index + 1] = data[i + 1 + offset];
				stereoData[index + 2] = data[i + offset];
				stereoData[index + 3] = data[i + 1 + offset];
				index += 4;
			}
			audioTrack.write(stereoData, 0, stereoData.length);
		}
	}

	int getChannelOutMode() {
		return channelOutMode;
	}

	void removeMessages(Event event) {
		int id = event.ordinal();
		handler.removeMessages(id);
	}

	class RenderHandler extends Handler {
		RenderHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// A what value outside the enum's range throws ArrayIndexOutOfBoundsException here.
			Event enumCase = Event.values()[msg.what];
			
			switch (enumCase) {
			
			case E_AUDIO_RENDER_INIT_REQUEST: {
				Logger.logInfo(TAG, "- E_AUDIO_RENDER_INIT_REQUEST - ");
				rendering = false;
				VideoDecoder.getInstance().sendEvent(Event.E_VIDEO_DECODER_INIT_REQUEST);
			}
				break;
			case E_AUDIO_RENDER_DEINIT_REQUEST: {
				Logger.logInfo(TAG, "- E_AUDIO_RENDER_DEINIT_REQUEST - ");
			}			
				break;
			case E_AUDIO_RENDER_START_REQUEST: {
				Logger.logInfo(TAG, "- E_AUDIO_RENDER_START_REQUEST - ");
				// The mode is reset here as well because configure resets it only when it rebuilds
				// the track.
				channelOutMode = FCI_TV.AUDIO_MODE_STEREO;				
				mediaCodec = AudioDecoder.getInstance().codec;
				configure(msg.arg1, msg.arg2);
				VideoDecoder.getInstance().sendEvent(Event.E_VIDEO_DECODER_START_REQUEST);
			}	
				break;
			case E_AUDIO_RENDER_RESUME_REQUEST: {
				Logger.logInfo(TAG, "- E_AUDIO_RENDER_RESUME_REQUEST - ");
				// Stays muted while audio and video start together or the player is in mode 1;
				// otherwise the stored volume is restored.
				if ((VersionInfo.getAvSyncSameTime()==1)||(Controller.getInstance().getPlayerMode()==1)){
					Logger.logInfo(TAG, "resume mute -----------  ");
					audioTrack.setVolume(AudioTrack.getMinVolume());
				}else{
					Logger.logInfo(TAG, "resume on -----------  ");
					audioTrack.setVolume(volume);
				}
				// Set before the first write is posted, because the write case ignores messages
				// while this is false.
				rendering = true;
				AudioController.this.sendMessage(Event.E_AUDIO_RENDER_PCM_WRITE_REQUEST);
			}
				break;
			case E_AUDIO_RENDER_PAUSE_REQUEST: {
				Logger.logInfo(TAG, "- E_AUDIO_RENDER_PAUSE_REQUEST - ");
				rendering = false;
				// Purging queued writes while clearing rendering stops the self-reposting loop.
				// The track is muted rather than paused.
				AudioController.this.removeMessages(Event.E_AUDIO_RENDER_PCM_WRITE_REQUEST);
				Logger.logInfo(TAG, "AudioTrack volume mute  ");
				audioTrack.setVolume(AudioTrack.getMinVolume());								
				AudioDecoder.getInstance().sendMessage(Event.E_AUDIO_DECODER_PAUSE_REQUEST);
			}
				break;
			case E_AUDIO_RENDER_STOP_REQUEST: {
				Logger.logInfo(TAG, "- E_AUDIO_RENDER_STOP_REQUEST - ");
				rendering = false;
				AudioController.this.removeMessages(Event.E_AUDIO_RENDER_PCM_WRITE_REQUEST);
				// Pending volume requests are dropped too, so a queued one cannot unmute after
				// stop. The track is stopped but not released, so a later configure with the same
				// settings calls play on it again.
				AudioController.this.removeMessages(Event.E_AUDIO_RENDER_SETVOLUME_REQUEST);
				Logger.logInfo(TAG, "AudioTrack volume mute  ");
				audioTrack.setVolume(AudioTrack.getMinVolume());
				audioTrack.flush();
				audioTrack.stop();
				AudioDecoder.getInstance().sendMessage(Event.E_AUDIO_DECODER_STOP_REQUEST);
			}
				break;
			case E_AUDIO_RENDER_PCM_WRITE_REQUEST: {
				// A write that arrives after pause or stop does nothing and posts no follow-up,
				// which ends the loop.
				if (rendering) {
					// audioType 1 drains the hardware decoder, and other types use the software
					// decoder. A busy step reposts at once to keep the track fed. An idle one
					// backs off 50 ms on the drain path and 10 ms on the software path.
					if (1 == Controller.getInstance().getChannelConfig().audioType) {
						if (AudioDecoder.getInstance().drainOutput()) {
							AudioController.this.sendMessage(Event.E_AUDIO_RENDER_PCM_WRITE_REQUEST);
						} else {
							AudioController.this.sendMessageDelayed(Event.E_AUDIO_RENDER_PCM_WRITE_REQUEST, 50);
						}
					} else {
						int ret = decodeSoftwareAudio();
						if (ret==1) {
							AudioController.this.sendMessage(Event.E_AUDIO_RENDER_PCM_WRITE_REQUEST);
						} else {
							AudioController.this.sendMessageDelayed(Event.E_AUDIO_RENDER_PCM_WRITE_REQUEST, 10);
						}
					}
				}
			}
				break;
			case E_AUDIO_RENDER_SETVOLUME_REQUEST: {
				Logger.logInfo(TAG, "- E_AUDIO_RENDER_SETVOLUME_REQUEST vol =" +volume);	
				// Applies the stored volume again, which is how the track is unmuted after a
				// resume that muted it.
				setVolume(volume);
			}
				break;
			case E_AUDIO_RENDER_UPDATECONFIG_REQUEST:
			{
				Logger.logInfo(TAG, "- E_AUDIO_RENDER_UPDATECONFIG_REQUEST - ");
				// Follows the same rebuild rule as start, so an unchanged rate and channel count
				// only calls play().
				configure(msg.arg1, msg.arg2);	
		
			}
				break;	
				
			default:
				new AssertionError("no match Event");
				break;
			}
		}
	}
	long getWriteThreshold() {
		return writeThreshold;
	}
	float getVolume() {
		return volume;
	}	
	int decodeSoftwareAudio() {
		return Faudio.getInstance().decodeAudio();		
	}	
}
