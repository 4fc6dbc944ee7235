/*
 * Tracks free space on the recording storage. selectStoragePath chooses a directory from
 * environment variables, recordingMode and an optional fixed override, and records the free space
 * at that moment. checkSpace is then polled and compares current free space with a minimum and
 * with how much has been used since the start. setRecordingMode must come first, because mode and
 * fixed path steer the choice, and selectStoragePath must run before checkSpace so storagePath is
 * set. checkSpace returns 0 for fine, 1 for low space (with an error event) and 2 when the clip
 * limit is reached.
 */
package com.selretec.tv;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.os.StatFs;

public class MemoryCheck {
    private String logTag = "MemoryCheck";
    
	
	private  long startFreeSize=0;
    
    
    /**
     * Minimum free space in MB; below it checkSpace returns 1.
     */
    private static int minSpaceMb=100;
    
    /**
     * Largest drop in free space, in MB, since selectStoragePath before checkSpace returns 2.
     */
    private int maxClipSizeMb = 50;
    private int recordingMode=0;

    static int logCounter=0;

    private static MemoryCheck instance = null;
    private String storagePath;
    
    private String fixedPath=null;
    static MemoryCheck getInstance()
    {
		if(instance == null){
			synchronized(MemoryCheck.class){
				if(instance == null){
					instance = new MemoryCheck();
				}
			}
		}
		return instance;

    }

    /**
     * Divides by 1024 at most twice, truncating, then inserts commas every three digits. For
     * example 5368709120 becomes 5120 and then "5,120MB"; 500 stays "500" with no suffix.
     */
    private String formatSize(long size)
	{
		String suffix = null;

		if (size >= 1024) {
			suffix = "KB";
			size /= 1024;
			if (size >= 1024) {
				suffix = "MB";
				size /= 1024;
			}
		}

		StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

		int commaOffset = resultBuffer.length() - 3;
		while (commaOffset > 0) {
			resultBuffer.insert(commaOffset, ',');
			commaOffset -= 3;
		}

		if (suffix != null)
			resultBuffer.append(suffix);
		return resultBuffer.toString();
	}

    @SuppressLint("NewApi")
	private  long getTotalBytes(String path)
    {
    	// Block size times block count in long. The Long getters need API level 18, and the
    	// annotation only silences that lint check.
    	StatFs statFs = new StatFs(path);
     
        long size = statFs.getBlockSizeLong();
        long totalBlocks = statFs.getBlockCountLong();
    
        
        return totalBlocks * size;

    }

    @SuppressLint("NewApi")
	private  long getAvailableBytes(String path)
    {
    
        StatFs statFs = new StatFs(path);
        long size = statFs.getBlockSizeLong();
        long availableBlocks =statFs.getAvailableBlocksLong();

        return availableBlocks * size;

    }
    
    
    /**
     * A null path keeps any previously set fixed path rather than clearing it.
     */
    void setRecordingMode(int maxVideoClipSize,  int _recordingMode, String fixedRecordingPath)
    {
		Logger.logInfo(logTag, "----  setRecMode ----- ");

		Logger.logInfo(logTag, "maxVideoClipSize = " + maxVideoClipSize + " recordingMode = " +_recordingMode);
    	if(fixedRecordingPath != null)
    	{
    		Logger.logInfo(logTag, "fixedRecordingPath = " + fixedRecordingPath);
    		fixedPath = fixedRecordingPath;
    	}    	
		Logger.logInfo(logTag, "---------------------- ");

    	
    	maxClipSizeMb = maxVideoClipSize;
    	recordingMode=_recordingMode;
    }
        
    
    
    void selectStoragePath(String avcFilePath)
	{
		String extraSdPath;
 
		
		// The external card is used only when this variable is set and avcFilePath contains it.
		// avcFilePath must be non-null on this branch.
		CharSequence secondaryStorage = System.getenv("SECONDARY_STORAGE");
		if(secondaryStorage  != null)
		{
			Logger.logInfo(logTag, "SECONDARY_STORAGE path=  " + secondaryStorage.toString());
			
			if(avcFilePath.contains(System.getenv("SECONDARY_STORAGE"))) // have secondary storage and file path is set
			{
				extraSdPath =System.getenv("SECONDARY_STORAGE");
				// An empty value falls back to EXTERNAL_SDCARD_STORAGE.
				if((extraSdPath ==null)  || (extraSdPath.length() ==0) )// if there is no External SD change it internal SD
				{
					Logger.logInfo(logTag, "there is no External SD , change to internal SD  ");
					extraSdPath = System.getenv("EXTERNAL_SDCARD_STORAGE");
				}

				Logger.logError(logTag, "suc External SD path = " + extraSdPath);		
				storagePath = extraSdPath;
			}else{ // have Secondary storage, but Internal memory is set

				Logger.logInfo(logTag, "this will have Secondary storage ,but Internal memory is set ");
				
				// Mode 0 picks the data directory; any other value picks the external storage
				// directory.
				if(recordingMode==0){
					Logger.logInfo(logTag, " RECORDING_SYSTEM_SETTING_SUPPORT_MODE");
					storagePath = Environment.getDataDirectory().getPath();	
				}else{
					Logger.logInfo(logTag, " RECORDING_INTEGRATION_PATH_MODE");
					storagePath  = Environment.getExternalStorageDirectory().getPath();									
				}		
			}
		}else{ // secondary storage no exist	
			
			Logger.logInfo(logTag, "this can not have Secondary storage ");
			  
			if(recordingMode==0){
            	Logger.logInfo(logTag, "mode =  RECORDING_SYSTEM_SETTING_SUPPORT_MODE");
				storagePath = Environment.getDataDirectory().getPath();	
			}else{
            	Logger.logInfo(logTag, "mode =  RECORDING_INTEGRATION_PATH_MODE");
				storagePath  = Environment.getExternalStorageDirectory().getPath();									
			}
		}

		// A fixed path overrides every branch above.
		if(fixedPath != null)
		{
			Logger.logInfo(logTag, "Force memory file path setting = " + fixedPath);
			storagePath = fixedPath;			
		}
		

		// Scaled the same way as checkSpace so the two compare in MB. For example 2147483648 bytes
		// becomes 2048; under 1 MiB it stays in KB or bytes.
		startFreeSize = getAvailableBytes(storagePath);
		
		if( startFreeSize  >= 1024)
		{
			startFreeSize /= 1024;
			if( startFreeSize  >= 1024)
			{
				startFreeSize /= 1024;
			}
		}
		
		Logger.logInfo(logTag, " ======================================================");

		Logger.logInfo(logTag, " Memory path= " + storagePath);		
		Logger.logInfo(logTag, " Total  MemorySize : " + formatSize(getTotalBytes(storagePath)) + " recheck memory =" + startFreeSize);
		Logger.logInfo(logTag, " Available  MemorySize : " + formatSize(getAvailableBytes(storagePath)));
		Logger.logInfo(logTag, " ======================================================");

		
	}
   
    
    /**
     * Free space under 1 MiB sets needMoreSpace. Otherwise s is in MB, so 80 MB gives s = 80 < 100
     * and returns 1.
     */
    int checkSpace()
	{	
		int needMoreSpace =0;
		long s  = getAvailableBytes(storagePath);

		if( s  >= 1024 ){
			s /= 1024;
			if( s  >= 1024)
			{
				s /= 1024;
			}
			else
			{
				needMoreSpace = 1;
				Logger.logError(logTag, " needMoreSpace current= " + s + " Mbyte");
			}		
		}else{
			needMoreSpace = 1;
			Logger.logError(logTag, " needMoreSpace current= " + s + " byte");
		}
		

		// memory full check
		if(s < minSpaceMb || needMoreSpace ==1)
		{
			Logger.logError(logTag, " Error not enought memory  = " + s + "Mb");
			Controller.getInstance().sendEvent(Event.E_CONTOLLER_RECORDING_ERROR_FILESIZE);
			return 1;				
		}
				
		// MB consumed since the start, for example start 2048 and now 1990 give 58 > 50 and return
		// 2, with no event sent.
		long extraSize = startFreeSize - s;
		
		if(extraSize > maxClipSizeMb ){
			Logger.logInfo(logTag, " Max file size reached  startExtraMemorySize = " + startFreeSize + " extraSize =  Max clipVideoSize = " + maxClipSizeMb + "Mbyte");	   		
			return 2;
		}else{
			// The counter is static, so every instance shares it, and one line is logged per 100
			// passing checks.
			logCounter++;
			if(logCounter == 100)
			{
				Logger.logInfo(logTag, "  startExtraMemorySize = " + startFreeSize + " extraSize = " +  s + "  clipVideoSize = " + maxClipSizeMb );
				logCounter=0;
			}
		}
		
		return 0;
		
	}
}
