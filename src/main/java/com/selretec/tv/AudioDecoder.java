/*
 * Decodes a channel's audio on a dedicated audio-priority handler thread, using a platform AAC
 * MediaCodec when the channel's audio type is 1 and the Faudio decoder otherwise. Lifecycle
 * requests (init, start, resume, pause, stop, deinit) arrive as Event ordinals on that thread.
 * Start creates and configures the decoder and reports the output rate and channel count to
 * AudioController. Resume sets the running flag and starts a self-rescheduling decoding loop that
 * feeds at most one packet from the shared audio queue per message, retrying after a delay when
 * the queue is empty. drainOutput, which the handler never calls, pulls decoded PCM from the codec
 * and writes it to AudioController.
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

import java.io.IOException;
import java.nio.ByteBuffer;

class AudioDecoder{
	private static String TAG = "AudioDecoder";
	/**
	 * Reset to 0 when the codec is configured or Faudio starts. The AAC path sets it from each
	 * output buffer's timestamp minus the render write threshold, and the MPEG-2 path sets it from
	 * each pushed packet's timestamp.
	 */
	private long presentationTimeUs;
	/**
	 * Defaults only; setConfiguration overwrites both before the codec is configured.
	 */
	private int sampleRate = 32000, channelCount = 1;
	private MediaFormat format;
	private String mimeType = null;
	private int audioType;
	/**
	 * Filled only below Lollipop, where buffers are looked up by array index instead of by
	 * getInputBuffer/getOutputBuffer.
	 */
	private ByteBuffer[] inputBuffers = null;
	private ByteBuffer[] outputBuffers = null;
	private MediaDataQueue frameQueue;
	/**
	 * Gate for the decoding loop: in this class only resume sets it, while init, pause, stop,
	 * deinit and the low-buffer timeout clear it, and every reschedule checks it.
	 */
	private boolean running = false;
	/**
	 * True while a 3-second low-buffer timeout is pending in broadcast mode, so the repeated 100
	 * ms retries do not arm a second timer.
	 */
	private boolean waitingLowBuffer = false;
	/**
	 * Static, so it is shared by every AudioDecoder; stop releases it and sets it to null.
	 */
	static MediaCodec codec = null;
	
	/**
	 * Last rate and channel count sent to the renderer; drainOutput compares the codec's output
	 * format against these and sends an update only when they differ.
	 */
	private int outSampleRate = 0;
	private int outChannels = 0;
	private Faudio mpeg2Decoder;
	
	private AudioHandler handler;
	private HandlerThread handlerThread;
	
	/**
	 * A rate's position in this table is the AAC sampling-frequency index written into csd-0, e.g.
	 * 48000 is index 3 and 8000 is index 11.
	 */
	public static final int[] SAMPLE_RATES = new int[]{96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};
	
	private MediaFormat inputFormat = null;
	private static AudioDecoder instance = null;
	
	/**
	 * All handler messages run in order on this one audio-priority thread.
	 */
	AudioDecoder()
	{
		handlerThread = new HandlerThread("AudioDecoder Handler", Process.THREAD_PRIORITY_AUDIO);
		handlerThread.start();
		handler = new AudioHandler(handlerThread.getLooper());
	}
	
	
	/**
	 * The second null check inside the lock stops two threads that both saw null from creating two
	 * instances.
	 */
	static AudioDecoder getInstance()
	{
		if(instance == null)
		{
			synchronized(AudioDecoder.class)
			{
				if(instance == null)
				{
					instance = new AudioDecoder();
				}
			}
		}
		
		return instance;
	}
	
	
	/**
	 * Configures and starts the static AAC codec with a two-byte AudioSpecificConfig as csd-0, so
	 * codec must already be created by createCodec; if it is null, the method only logs.
	 */
	private void setConfiguration(int sample, int channel)
	{
		sampleRate = sample;
		channelCount = channel;
		Logger.logInfo(TAG," setConfiguration sampleRate =" + sampleRate+" channel = " +channelCount);

		if(codec != null)
		{
			format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
			int i = -1;
			// Finds the sampling-frequency index by a linear search, e.g. 44100 gives i = 4.
			for(int k=0;k<SAMPLE_RATES.length;k++)
			{
				if(SAMPLE_RATES[k] == sampleRate)
				{
					Logger.logInfo("AudioTask", "kSamplingFreq " + SAMPLE_RATES[k] + " i : " + k);
					i = k;
				}
			}
			if(i == -1)
			{
				Logger.logError(TAG, " sampler rate error not support ");
			}
			// AudioSpecificConfig: AAC LC object type, sampling frequency index, channel configuration
			ByteBuffer data = ByteBuffer.allocate(2);
			// The first byte holds object type 2 in the top five bits plus the high bit of the
			// 4-bit index. The second byte holds the index's low bit in bit 7 and the channel
			// count in bits 6 to 3. For 44100 Hz stereo (i = 4) this gives 0x12 then 0x10.
			data.put((byte) (0x10 | i >> 1));
			data.position(1);
			data.put((byte) ((i << 7 & 0x80) | channelCount << 3));
			// flip sets the limit to 2 and the position to 0, so the codec reads both bytes.
			data.flip();
			format.setByteBuffer("csd-0", data);

			codec.configure(format, null, null, 0);
			
			presentationTimeUs = 0;
			codec.start();
			
			// From Lollipop the input format is read here and buffers are fetched per index later;
			// below it, both buffer arrays are cached now.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				inputFormat = codec.getInputFormat();
			} else {
				Logger.logInfo(TAG, "Create new buffer........ SDK version is under 20 ");
				inputBuffers = codec.getInputBuffers();
				outputBuffers = codec.getOutputBuffers();
			}
			
			Logger.logInfo(TAG, "audio input format ="+inputFormat);

		}
		else
		{
			Logger.logError(TAG, " decoder Null");
		}
	}
	
	/**
	 * When the channel config names an audioCodec, only mimeType is recorded. Otherwise type 1
	 * creates an AAC MediaCodec and any other type takes the Faudio instance. An IOException on
	 * creation is logged and leaves codec null.
	 */
	private void createCodec()
	{
		audioType = Controller.getInstance().getChannelConfig().audioType;
		
		if(Controller.getInstance().getChannelConfig().audioCodec != null)
		{
			mimeType =  new String(Controller.getInstance().getChannelConfig().audioCodec);
			
		}
		else
		{
			if(audioType == 1)
			{
				mimeType = MediaFormat.MIMETYPE_AUDIO_AAC;
				try{
					Logger.logInfo(TAG, " - new audio Codec  -");
					codec = MediaCodec.createDecoderByType(mimeType);
				}catch(IOException e)
				{
					Logger.logError(TAG, "configuration failed " + e);
					e.printStackTrace();
				}
			}
			else
			{
				 mpeg2Decoder = Faudio.getInstance();
				 Logger.logInfo(TAG,  " mpeg2 Audio setting");
			}
		}
		if(codec != null)
		{
			Logger.logInfo(TAG,"-AudioDecoder create codec success -");
		}
		else {
			new AssertionError("Decoder Null");
		}	
	}

	
	/**
	 * Performs one step of the AAC loop: it takes at most one packet, queues it into a codec input
	 * buffer and posts the next step at once, or, when there is no packet, schedules a delayed
	 * retry.
	 */
	private void decodeAac()
	{
		if (running)
		{
			MediaPacket pkt = null;
			
			try{
				pkt = frameQueue.dequeue();
				if (pkt == null || pkt.data == null) {
					pkt = null;
				}
				else
				{
					MediaPacket tmpPkt = new MediaPacket();
					tmpPkt.fill(pkt.data, pkt.size, pkt.timestampUs);
					pkt = tmpPkt;
				}
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
			if (codec == null || pkt == null) {
				// Mode 0 (labelled broadcast in decodeMpeg2) retries every 100 ms and arms the 3 s
				// timeout once; other modes retry every 10 ms with no timeout.
				if(Controller.getInstance().getPlayerMode() == 0)
				{
					if(waitingLowBuffer)
					{
						if(running)
						{
							sendMessageDelayed(Event.E_AUDIO_DECODER_DECODING_REQUEST,100);
						}
					}
					else
					{
						waitingLowBuffer = true;
						if(running)
						{
							sendMessageDelayed(Event.E_AUDIO_DECODER_DECODING_REQUEST,100);
						}
						
						// If no packet arrives within 3000 ms, WAITING_LOWBUFFER stops the loop
						// and asks for a sync pause; any packet that arrives removes this message.
						sendMessageDelayed(Event.E_AUDIO_DECODER_WAITING_LOWBUFFER,3000);
					}
				}
				else
				{
					Logger.logInfo(TAG," Playback mode.. audio data is low");
					if(running)
					{
						sendMessageDelayed(Event.E_AUDIO_DECODER_DECODING_REQUEST,10);
					}
				}
			}
			else
			{
				waitingLowBuffer = false;
				removeMessage(Event.E_AUDIO_DECODER_WAITING_LOWBUFFER);
				ByteBuffer inputBuffer = null;
				// Waits up to one second (1,000,000 µs) on the handler thread for a free input
				// buffer; a negative index is only logged, and the loop moves on to the next
				// packet.
				int inputBufferIndex = codec.dequeueInputBuffer(1000000L);
				
				if (inputBufferIndex >= 0) {
					if (pkt != null && pkt.data != null) {
						int size = pkt.size;
						
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
						{
							inputBuffer = codec.getInputBuffer(inputBufferIndex);
						}
						else
						{
							inputBuffer = inputBuffers[inputBufferIndex];
						}
						// clear resets the position, so the packet lands at offset 0, matching the
						// offset passed to queueInputBuffer.
						inputBuffer.clear();
						inputBuffer.put(pkt.data, 0, size);
						codec.queueInputBuffer(inputBufferIndex, 0, size, pkt.timestampUs, 0);
						pkt.data = null;
					} else {
						Logger.logError(TAG, " audio dequeue data null error ");
					}
	
				} else {
					Logger.logAudioDebug(TAG, "audio dequeue fail inputBufferIndex = " + inputBufferIndex);
				}
				// Posted without delay, so input is fed as fast as buffers free up.
				if(running)
					sendMessage(Event.E_AUDIO_DECODER_DECODING_REQUEST);
			}
		}
	}
	
	/**
	 * The event's ordinal becomes msg.what, which handleMessage maps back through Event.values().
	 */
	void sendMessage(Event event)
	{
		int id = event.ordinal();
		Message msg = handler.obtainMessage(id);
		handler.sendMessage(msg);
	}
	
	/**
	 * Same as sendMessage, but delayed by time milliseconds.
	 */
	void sendMessageDelayed(Event event,int time)
	{
		int id = event.ordinal();
		handler.sendEmptyMessageDelayed(id,time);
	}
	
	long getPresentationTime()
	{
		return presentationTimeUs;
	}
	/**
	 * Removes every pending message of that event, such as a queued timeout or decoding step.
	 */
	void removeMessage(Event event)
	{
		int id = event.ordinal();
		handler.removeMessages(id);
	}
	
	class AudioHandler extends Handler
	{
		AudioHandler(Looper looper)
		{
			super(looper);
		}
		
		
		@Override
	    public void handleMessage(Message msg) {
			// Relies on msg.what being an Event ordinal, as sent by the helpers above.
			Event event = Event.values()[msg.what];
			switch(event)
			{
			// Leaves running false and initialises the renderer; decoding waits for start and then
			// resume.
			case E_AUDIO_DECODER_INIT_REQUEST:
				
				frameQueue = Controller.getAudioQueue();
				
				running = false;
				AudioController.getInstance().sendMessage(Event.E_AUDIO_RENDER_INIT_REQUEST);
				
				break;
			case E_AUDIO_DECODER_START_REQUEST:
				waitingLowBuffer = false;
				removeMessage(Event.E_AUDIO_DECODER_WAITING_LOWBUFFER);
				frameQueue = Controller.getAudioQueue();
				
				// createCodec must run before setConfiguration, which needs codec to be set.
				createCodec();
				if(audioType == 1)
				{
					setConfiguration(Controller.getInstance().getChannelConfig().sampleRate, Controller.getInstance().getChannelConfig().channelNum);
					
					// Without a decoder there is no output format, so the configured values are used.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && codec != null)
					{
						// Uses the output format the started codec reports rather than the
						// configured values.
						outChannels =  codec.getOutputFormat().getInteger("channel-count");
						outSampleRate = codec.getOutputFormat().getInteger("sample-rate");
					}
					else
					{
						outChannels =  Controller.getInstance().getChannelConfig().channelNum;
						outSampleRate = Controller.getInstance().getChannelConfig().sampleRate;
					}
				}
				else
				{
					outChannels =  Controller.getInstance().getChannelConfig().channelNum;
					outSampleRate = Controller.getInstance().getChannelConfig().sampleRate;
					presentationTimeUs = 0;
					mpeg2Decoder.startAudio(1, outChannels, outSampleRate, Controller.getInstance().getChannelConfig().audioObjType);
				}
				Logger.logInfo(TAG," - E_AUDIO_DECODER_START_REQUEST - Out sample rate  = "+outSampleRate+" outChannel = " +outChannels);
				// The renderer gets the sample rate as arg1 and the channel count as arg2.
				AudioController.getInstance().sendMessageWithArgs(Event.E_AUDIO_RENDER_START_REQUEST, outSampleRate, outChannels, null);
				
				break;
			case E_AUDIO_DECODER_STOP_REQUEST:
				waitingLowBuffer = false;
				removeMessage(Event.E_AUDIO_DECODER_WAITING_LOWBUFFER);
				Logger.logInfo(TAG," - E_AUDIO_DECODER_STOP_REQUEST - ");
				running = false;
				// Dropping queued decoding steps first keeps a pending step from running after the
				// codec is released.
				removeMessage(Event.E_AUDIO_DECODER_DECODING_REQUEST);
				if(audioType == 1)
				{
					if (codec != null) {
						Logger.logInfo(TAG," - AAC Stop - ");
						codec.flush();
						codec.stop();
						codec.release();
						// With codec null, decoding steps and drainOutput skip it until the next
						// start creates a new one.
						codec = null;
					}
				}
				else
				{
					Logger.logInfo(TAG," - Mpeg2 audio Stop - ");
					mpeg2Decoder.stopAudio();
				}
				
				Controller.getInstance().sendEvent(Event.E_CONTOLLER_STOP_COMPLETED);
				break;
			case E_AUDIO_DECODER_RESUME_REQUEST: {
				waitingLowBuffer = false;
				removeMessage(Event.E_AUDIO_DECODER_WAITING_LOWBUFFER);
				Logger.logInfo(TAG," - E_AUDIO_DECODER_RESUME_REQUEST - ");
				// The only place in this class where running becomes true; one decoding message
				// starts the loop.
				running = true;
				AudioDecoder.this.sendMessage(Event.E_AUDIO_DECODER_DECODING_REQUEST);
				AudioController.getInstance().sendMessage(Event.E_AUDIO_RENDER_RESUME_REQUEST);
			}
				break;
			case E_AUDIO_DECODER_PAUSE_REQUEST:
				Logger.logInfo(TAG," - E_AUDIO_DECODER_PAUSE_REQUEST - ");
				// Drops queued steps and flushes data held in the AAC codec, and clearing running
				// stops any reschedule still in flight.
				removeMessage(Event.E_AUDIO_DECODER_DECODING_REQUEST);
				if(audioType == 1 && codec != null)
				{
					codec.flush();
				}
				Controller.getInstance().sendEvent(Event.E_CONTOLLER_LOWBUFFER_REQUEST);
				running = false;
				break;
			case E_AUDIO_DECODER_DEINIT_REQUEST:
				Logger.logInfo(TAG," - E_AUDIO_DECODER_DEINIT_REQUEST - ");
				running = false;
				// After quit the looper discards pending messages, so this handler processes no
				// further events.
				handlerThread.quit();
				break;
			case E_AUDIO_DECODER_DECODING_REQUEST:
				// The step ends here without rescheduling, so the loop needs a new decoding
				// message to restart.
				if (Controller.getInstance().isPaused()) {
					Logger.logInfo(TAG," - audio pause -");
					break;
				}
				
				if((audioType == 1 && codec != null) || audioType != 1)
				{
					if(audioType == 1)//AAC
					{
						decodeAac();
					}	
					else//MPEG-2
					{
						decodeMpeg2();
					}	
				}
				
				
				break;
			case E_AUDIO_DECODER_WAITING_LOWBUFFER:
				waitingLowBuffer = false;
				// Clearing running keeps the pending 100 ms retries from rescheduling.
				running = false;
				Logger.logInfo(TAG," No more wait audio data .. Low buffer ");
				SyncController.getInstance().sendEvent(Event.E_SYNC_PAUSE_REQUEST,0,0,null);
				break;	
			default:
				new AssertionError("no match Event");
				break;
			}
			
		}
	}
	
	
	/**
	 * Pulls at most one decoded buffer, waiting up to 20 ms, copies info.size bytes from
	 * info.offset and writes them to AudioController. Returns false only on INFO_TRY_AGAIN_LATER.
	 * Format or buffer-change signals, and a null codec, return true without writing.
	 */
	boolean drainOutput()
	{
		ByteBuffer buf;
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		// -10 matches none of MediaCodec's INFO_ constants and is not a valid index, so with no
		// codec the method falls through and returns true.
		int outputBufferIndex = -10;
		
		if (codec != null)
			outputBufferIndex = codec.dequeueOutputBuffer(info, 20000);
		else
			Logger.logDebug(TAG, "Decoder null");

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			if(outputBufferIndex < 0)			
				Logger.logInfo(TAG, "PCMWrite  out index  = "+outputBufferIndex);
		}
		
		switch (outputBufferIndex) {
			case MediaCodec.INFO_TRY_AGAIN_LATER:
				return false;
			case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
				MediaFormat format = codec.getOutputFormat();
				Logger.logInfo(TAG, "audio New format " + format);
				// Below Lollipop the renderer is reconfigured here; from Lollipop the per-buffer
				// check below does it.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				{
					int channels =  codec.getOutputFormat().getInteger("channel-count");
					int sampleRate = codec.getOutputFormat().getInteger("sample-rate");
					AudioController.getInstance().sendMessageWithArgs(Event.E_AUDIO_RENDER_UPDATECONFIG_REQUEST, sampleRate, channels, null);
				}	
				
				break;
			case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
				Logger.logInfo(TAG, "INFO_OUTPUT_BUFFERS_CHANGED ");
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				{
					// Cached indices refer to the new array after this change, so the array must
					// be fetched again.
					outputBuffers =  codec.getOutputBuffers();
				}

				break;
			default:
				break;
		}
		if (outputBufferIndex >= 0) {
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				buf = codec.getOutputBuffer(outputBufferIndex);
			}
			else
			{				
				buf = outputBuffers[outputBufferIndex];
			}
			
			Logger.logAudioDebug(TAG,"outputBufferIndex = " + outputBufferIndex);

			byte[] data = new byte[info.size];
			buf.position(info.offset);
			buf.get(data, 0, info.size);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				int channels =  codec.getOutputFormat().getInteger("channel-count");
				int sampleRate = codec.getOutputFormat().getInteger("sample-rate");
				// Sends one update per change, e.g. going from 1 to 2 channels sends UPDATECONFIG
				// with 2 and stores it, so later buffers send nothing.
				if(channels != outChannels || sampleRate != outSampleRate)
				{
					Logger.logInfo(TAG,"Update sampleRate  "+outSampleRate +" ->  "+sampleRate+" channel  "+outChannels+" -> "+channels);
					outChannels = channels;
					outSampleRate = sampleRate;
					AudioController.getInstance().sendMessageWithArgs(Event.E_AUDIO_RENDER_UPDATECONFIG_REQUEST, outSampleRate, outChannels, null);
				}
			}
			// If the buffer's time is 1,000,000 and the write threshold is 200,000, the stored
			// time is 800,000.
			presentationTimeUs = info.presentationTimeUs - (AudioController.getInstance().getWriteThreshold());
			Logger.logAudioDebug(TAG, "Push render TS "+presentationTimeUs);
			
			AudioController.getInstance().writePcm(data, info.size);		
		
			buf.clear();
			// The bytes were already copied, so the buffer goes back to the codec without
			// rendering.
			codec.releaseOutputBuffer(outputBufferIndex, false);
		}
		return true;
	}
		
	/**
	 * Peeks first and asks Faudio, through checkPushAble, whether a packet of that size fits. Only
	 * a result of 1 dequeues and pushes the packet; any other result leaves it queued and retries
	 * in 10 ms.
	 */
	void decodeMpeg2()
	{
		MediaPacket pkt = null;
		int checkBuffer = 0;
		
		if (running && mpeg2Decoder != null)
		{
			try{
				pkt = frameQueue.peek();
				
				if(pkt != null)
				{
					waitingLowBuffer = false;
					removeMessage(Event.E_AUDIO_DECODER_WAITING_LOWBUFFER);
					int size = pkt.size;
					checkBuffer = mpeg2Decoder.checkPushAble(size);	
				}
				else
				{
					if(Controller.getInstance().getPlayerMode() == 0) //Broadcast mode
					{
						if(waitingLowBuffer)
						{
							if(running)
							{
								sendMessageDelayed(Event.E_AUDIO_DECODER_DECODING_REQUEST,100);
							}
						}
						else
						{
							waitingLowBuffer = true;
							if(running)
							{
								sendMessageDelayed(Event.E_AUDIO_DECODER_DECODING_REQUEST,100);
							}
							
							sendMessageDelayed(Event.E_AUDIO_DECODER_WAITING_LOWBUFFER,3000);
						}
						// Returns so the push check below is skipped while the queue is empty.
						return;
					}
					else
					{
						Logger.logInfo(TAG," Playback mode.. audio data is low");
						if(running)
						{
							sendMessageDelayed(Event.E_AUDIO_DECODER_DECODING_REQUEST,10);
						}
						return;
					}

				}
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
			
			if(checkBuffer == 1)
			{			
				try{
					pkt = frameQueue.dequeue();
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
				
				// A null packet or null data here gets the same low-buffer handling as an empty
				// peek.
				if (pkt == null || pkt.data == null) {
					if(Controller.getInstance().getPlayerMode() == 0) //Broadcast mode
					{
						if(waitingLowBuffer)
						{
							if(running)
							{
								Logger.logInfo(TAG," mpeg2 watingLowBuffer....");
								sendMessageDelayed(Event.E_AUDIO_DECODER_DECODING_REQUEST,100);
							}
						}
						else
						{
							waitingLowBuffer = true;
							
							if(running)
							{
								sendMessageDelayed(Event.E_AUDIO_DECODER_DECODING_REQUEST,100);
							}
							
							sendMessageDelayed(Event.E_AUDIO_DECODER_WAITING_LOWBUFFER,3000);
							
							Logger.logInfo(TAG," < ----------- mpeg2 it will wait audio data about 1sec ... Low buffer -------------- >");
						}
					}
					else
					{
						Logger.logInfo(TAG," Playback mode.. mpeg2 audio data is low");
						if(running)
						{
							sendMessageDelayed(Event.E_AUDIO_DECODER_DECODING_REQUEST,10);
						}
						Logger.logInfo(TAG," < ----------- mpeg2 Low buffer pick up fail -------------- >");
						return;
					}
				}
				else
				{
					// On this path the timestamp comes from the input packet, not from decoder
					// output.
					presentationTimeUs = pkt.timestampUs;
					mpeg2Decoder.pushAudioData(pkt.data, pkt.size, pkt.timestampUs);
					pkt.data = null;
					if(running)
						sendMessage(Event.E_AUDIO_DECODER_DECODING_REQUEST);
				}
			}
			else
			{
				if(running)
				{
					// The packet stays queued and the fit check repeats in 10 ms.
					sendMessageDelayed(Event.E_AUDIO_DECODER_DECODING_REQUEST,10);
				}
			}
		}//running
	}
}
