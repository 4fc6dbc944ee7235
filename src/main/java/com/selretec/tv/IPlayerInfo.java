/*
 * Takes a snapshot of queue sizes, audio and video timestamps, wrap count, rendered count,
 * latency, channel mode and volume from the controllers and decoders, and writes it as coloured
 * text into a given TextView. The static fields are overwritten on every call and hold only the
 * latest snapshot. The singleton is returned, or null when no view is given.
 */
package com.selretec.tv;

import android.text.Html;
import android.widget.TextView;

public class IPlayerInfo {
	

	private static IPlayerInfo instance = null;

	private static int audioQueueCount;
	private static int videoQueueCount;
	private static int renderQueueCount;
	private static int subtitleQueueCount;
	private static long latency;
	private static long audioTs;
	private static long videoTs;
	private static long wrapAroundCount;
	private static int fps;

	
	public IPlayerInfo(){
		
	}
	
	static IPlayerInfo getInstance(){
		if(instance == null){
			synchronized(IPlayerInfo.class){
				if(instance == null){
					instance = new IPlayerInfo();
				}
			}
		}
		return instance;
	}
	IPlayerInfo fillPlayerInfo(TextView infoView){
		
		// The result is not used here. The call only ensures that instance exists, so a non-null
		// view always gets a non-null return.
		if(instance == null)
			getInstance();
		
		if(infoView == null)
			return null;

		MediaDataQueue audioQ = Controller.getAudioQueue();
		MediaDataQueue videoQ = Controller.getVideoQueue();
		MediaDataQueue subtitleQueue = Controller.getSubtitleQueue();
		MediaDataQueue renderQ = VideoDecoder.getInstance().getRenderQueue();

		audioQueueCount = audioQ.size();
		videoQueueCount = videoQ.size();
		subtitleQueueCount = subtitleQueue.size();
		renderQueueCount = renderQ.size();		

		latency = AudioController.getInstance().getWriteThreshold();
		audioTs = AudioDecoder.getInstance().getPresentationTime();
			
		videoTs = VideoDecoder.getInstance().getLastTimestamp();
		wrapAroundCount = SyncController.getInstance().getWrapCount();
		fps = VideoDecoder.getInstance().takeRenderedCount();


		// setText replaces earlier content, and each later line is appended, so every call redraws
		// the whole panel.
		infoView.setText( Html.fromHtml("<font color=\"#6AFF59\">=============== Player Info  =================</font>"));
		infoView.append("\n audioQ = " + audioQueueCount + " videoQ = " + videoQueueCount + " renderQ = " + renderQueueCount + " subtitleQ = " + subtitleQueueCount);
		infoView.append("\n");

		
		infoView.append(Html.fromHtml("<font color=\"#6AFF59\">wrapAroundCount = " + wrapAroundCount + " FPS = " + fps +  " latency = " + latency + "</font>"));
		infoView.append("\nAudioTS = " + audioTs + " VideoTS = " + videoTs );
		String volumeOut = "";
		String channelOutMode = null;

		int channelOut = AudioController.getInstance().getChannelOutMode();
		float volume = AudioController.getInstance().getVolume();
		
		
		// Any mode other than stereo or left, unknown values included, is shown as RIGHT MODE.
		if(channelOut == FCI_TV.AUDIO_MODE_STEREO){
			channelOutMode = new String("STEREO");
		}else if(channelOut == FCI_TV.AUDIO_MODE_LEFT){
			channelOutMode = new String("LEFT MODE");
		}else{
			channelOutMode = new String("RIGHT MODE");
		}
		// Two decimals in the default locale, for example 0.5 becomes "0.50".
		volumeOut = String.format("%.02f", volume);

		infoView.append("\n");
		infoView.append(Html.fromHtml("<font color=\"#6AFF59\"> audioMode = " + channelOutMode + " Volume = " + volumeOut + "</font>"));

		return instance;

	}
}
