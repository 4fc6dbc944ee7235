/*
 * Wraps a native decoder library: the Java side starts and stops audio and video decoding, pushes
 * compressed data into native code and tracks a few flags, while the static outPCMdata, outYUVdata
 * and outlinedYUVdata methods take decoded output and hand it on to AudioController, Controller
 * and SubtitleCapture. State is shared through static fields. videoRunning gates pushVideoData and
 * setCapture. audioOffset is reset by startAudio and updated from each PCM buffer. setCapture
 * raises a one-shot flag that IsCapture consumes. getInstance runs fInit once before the instance
 * exists.
 */
package com.selretec.tv;

import android.os.Environment;
import android.view.Surface;

import java.io.BufferedOutputStream;
import java.util.concurrent.Semaphore;

public class Faudio {
	
    private static String logTag = "SWCodec";


    private static Semaphore lock= null;
    
    private static int audioSampleRate=0;
    private static int audioChannels = 0;
    private static int videoRunning = 0;

        
    static long audioOffset=0;

    
    static String captureFilePath;
    static int initState;
    
    static int videoStartCount=0;
    static int frameCount =0;
    static int captureRequested=0;

    static {
        // These loads run when the class is first initialized, before any native method here can
        // be called; if a library cannot be found, class initialization fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("swresample-1");
        System.loadLibrary("avutil-54");
        System.loadLibrary("avcodec-56");
        System.loadLibrary("avformat-56");
        System.loadLibrary("Faudio");
    }
    
    /**
     * One-shot poll. After setCapture succeeds it returns 1 once and clears the flag, so the next
     * call returns 0 until another capture is requested.
     */
    static public int IsCapture()
    {
    	int ret = 0;
    	if(captureRequested == 1)
    	{
    		ret =1;
    		captureRequested = 0;
    	}
    	
    	return ret;
    }
    
    /**
     * An interrupt is logged and swallowed, so the sleep can end early and the thread's interrupt
     * status is not restored.
     */
    static public void PG_Sleep(int msec)
    {
 	   try {
           Thread.sleep(msec);
       } catch (InterruptedException e) {
           e.printStackTrace();
       }
    }
        
    
    /**
     * A single permit makes this a mutex for PG_lock/PG_unLock. Each PG_lock must pair with
     * exactly one PG_unLock, because every extra release adds a permit.
     */
    public static void PG_createLock()
    {
		
    	lock = new Semaphore(1);    	
  
    }
    
    /**
     * Until PG_createLock runs again, PG_lock and PG_unLock throw NullPointerException.
     */
    public static void PG_deleteLock()
    {
    	lock = null;
    }
 
    public static void PG_lock()
    {
		// If interrupted, this still waits for the permit before it returns.
		try {
			lock.acquire();
		} catch (InterruptedException e) 
		{
			e.printStackTrace();
			lock.acquireUninterruptibly();
		}    	
    	
    }
    
    
    public static void PG_unLock()
    {
    	lock.release();    	
    }           
    
    static BufferedOutputStream pcmOutputStream = null;
    private  String outputPath = android.os.Environment.getExternalStorageDirectory()+ "/out1.pcm";
    

	private native static int fpushAudioData(byte[] pdata, int len, long timeUS);
	private native static int fpushVideoData(byte[] pdata, int len, long timeUS);
	private native static int fInit();
    private native static int fdeInit();    
	private native static int fAudioStart(int codecID, int channels, int sampleRate);
	private native static void fAudioStop();
	private native static int fAudioDecode();
	
	
	private native static void fSetSurface(Surface surface);
	private native static int fVideoStart(int codecID, int width, int height);	
	private native static int fVideoStop();
	private native static int fcheckPushAble(int codecID);

	/**
	 * volatile lets the double-checked check in getInstance see a fully constructed object without
	 * taking the lock.
	 */
	private static volatile Faudio instance = null;

	static Faudio getInstance(){
		if(instance == null){
			synchronized(Faudio.class){
				if(instance == null){
					// Runs inside the lock, before the instance is published, so native init
					// happens once per process; its return value is ignored.
					fInit();
					initState = 4;
					instance = new Faudio();
				}
			}
		}
		return instance;
	}
	int checkPushAble(int codecID){
		return fcheckPushAble(codecID);
	}
	void startVideo(int video_type, int width, int height){
		Logger.logInfo(logTag, " call VideoStart _type = " + video_type + "  _width = " + width +" _height = " + height);
		
		// A second start while running is ignored, and the counters are reset only on a real
		// start.
		if(videoRunning == 1){
			Logger.logWarning(logTag, " Already video started ");
			return;
		}
		videoStartCount=0;
		frameCount= 0;		
							        
		// The flag is set before the native start, so pushVideoData forwards data from this point
		// on.
		videoRunning = 1;
		fVideoStart(video_type, width, height);
		Logger.logInfo(logTag, " ======== VideoStart completed =========== ");
		
	}

	void startAudio(int codecID,int channels, int sampleRate, int Bitrate){
		// These become the known format that outPCMdata compares each decoded buffer against.
		audioChannels = channels;
		audioSampleRate = sampleRate;
	    audioOffset = 0;
		Logger.logInfo(logTag, "ffmepg mpeg2 init ch = " + audioChannels + " sample rate = " + audioSampleRate + " bitrate = " + Bitrate );
		fAudioStart(codecID,1024*20, Bitrate/1000);		
	}
	void setSurface(Surface surface){

		if(surface != null){
			Logger.logInfo(logTag, " ======== fSetSurface =========== ");
			fSetSurface(surface);
		}else{
			Logger.logError(logTag, " Surface is null");
		}
	}
	/**
	 * Static, so callers need no instance. Data is dropped with a log line while video is not
	 * running, and the native result is discarded.
	 */
	static void pushVideoData(byte[] data, int length, long timeStamp){
		if(videoRunning == 1){
			fpushVideoData(data, length, timeStamp);
		}else{
			Logger.logInfo(logTag, " SW video decoder not running");
		}
	}
	int pushAudioData(byte[] data, int length, long timeStamp){
		return fpushAudioData(data, length, timeStamp);
	}
	void stopVideo(){
		Logger.logInfo(logTag, " ======== VideoStop =========== ");
		
		if(videoRunning == 0){
			Logger.logWarning(logTag, " Already video stopped ");
			return;
		}
		// Cleared before fVideoStop so pushVideoData stops forwarding before the native decoder is
		// stopped.
		videoRunning = 0;			
		fVideoStop();
		Logger.logInfo(logTag, " ======== VideoStop completed =========== ");
		
	}
	
	int isVideoRunning(){
		return videoRunning;
	}
	void stopAudio(){
		fAudioStop();
	}

	

	/**
	 * Only the software codec (type 1) stops video and releases the native codec. Other types do
	 * nothing.
	 */
	void deinitVideo(){
		
		Logger.logInfo(logTag, " SW video deinit");
		if(VersionInfo.getVideoCodecType() == 1)
		{			
			stopVideo();
			// de-initialize ffmpeg
			fdeInit();

		}else{
			return;
		}

	}

		
	int decodeAudio(){
		
		return fAudioDecode();
			
	}
	
    public static byte []videoInputBuffer = null;

    /**
     * A change in channels or sample rate from the stored values updates them and asks
     * AudioController to reconfigure before this buffer is written. While audioTrack is null, the
     * buffer is dropped and audioOffset keeps its old value.
     */
    public static void outPCMdata(byte[] pcmBuffer, int size, long pts, int channels,int sampleRate){

    	long latency = AudioController.getInstance().getWriteThreshold();
    	   	    	
    	if(AudioController.getInstance().audioTrack != null){
    	
        	if(audioChannels != channels || audioSampleRate != sampleRate){

    			Logger.logInfo(logTag, "mpeg2 audio new format ch = "+ channels + " sample rate = "+ sampleRate);
    			audioChannels = channels;
    			audioSampleRate = sampleRate;
    			AudioController.getInstance().sendMessageWithArgs(Event.E_AUDIO_RENDER_UPDATECONFIG_REQUEST, audioSampleRate, audioChannels, null);
        	}
    	
    		AudioController.getInstance().writePcm(pcmBuffer, size);
        	// Offset is the presentation time minus the write threshold, for example pts 500000
        	// and threshold 100000 give 400000.
        	audioOffset = pts - latency;    		
    	}else{
    		Logger.logInfo(logTag, "audioTrack  NUll ");
    	}

    }
    
	/**
	 * Each call only logs the geometry, then sends the set-volume request to AudioController and
	 * the first-video event to Controller.
	 */
	public static void outYUVdata(byte[] YBuffer, byte[] UBuffer, byte[] VBuffer, int YSize, int USize, int VSize, int width, int height, int rowStride, long pts){

		Logger.logInfo(logTag, "got first video start from SW codec width = " + width + " height = " +  height + " TS = " + pts );
		AudioController.getInstance().sendMessage(Event.E_AUDIO_RENDER_SETVOLUME_REQUEST);
		
		Controller.getInstance().sendEvent(Event.E_CONTOLLER_FIRSTVIDEO_REQUEST);				
	}



	public static void outlinedYUVdata(byte[] data, int size, long pts, int width, int height){	
		
		Logger.logInfo(logTag, "got video size width  = " + width + " height =" + height + " ts = " + pts + " size  = " + size);

				
		// Pairs the frame with the path stored by setCapture and sends it to SubtitleCapture as a
		// capture event.
		SubtitleCaptureRequest request = new SubtitleCaptureRequest(captureFilePath, width, height, data);
		SubtitleCapture.getInstance().sendEvent(Event.E_SUBTITLE_CAPTURE_REQUEST, 0, 0, request);
								
	}
	
	/**
	 * Returns 0 without recording anything when video is not running. Otherwise it stores the
	 * path, raises the flag read by IsCapture and returns 1.
	 */
	public static int setCapture(String fileName){
		int ret = 1;
		// SW Codec 
		if(videoRunning == 0){
			Logger.logInfo(logTag, "not running video..... capture fail ");				
			ret =0;			
		}else{
			captureFilePath = fileName;
			captureRequested=1;
		}

		return ret;

	}
	
	/**
	 * The last pts-minus-threshold value from outPCMdata, or 0 after startAudio.
	 */
	static long getAudioOffset(){
		return audioOffset;
	}
}
