/*
 * Relays video rendering events on its own display-priority handler thread between Controller,
 * VideoDecoder and SyncController. Init reports completion to Controller, and start asks
 * SyncController to start with msg.arg1. Stop and pause clear the rendering flag and forward to
 * VideoDecoder with the same arg1. Resume resets VideoDecoder's first frame, sets the flag,
 * resumes sync and posts a rendering request.
 */
package com.selretec.tv;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

class VideoRender {

	private static String TAG = "VideoRender";
	
	private VideoRenderHandler handler;
	private HandlerThread handlerThread;
	
	/**
	 * Within this class only resume sets it, while stop and pause clear it; a rendering request
	 * that arrives while it is false does nothing.
	 */
	boolean rendering = false;
	
	private static VideoRender instance = null; 
	
	/**
	 * The second null check inside the lock stops two threads that both saw null from creating two
	 * instances.
	 */
	public static VideoRender getInstance()
	{
		
		if(instance == null)
		{
			synchronized(VideoRender.class)
			{
				if(instance == null)
				{
					instance = new VideoRender();
				}
			}
		}
		
		return instance;
	}
	
	public VideoRender()
	{
		handlerThread = new HandlerThread("VideoRender Handler", Process.THREAD_PRIORITY_DISPLAY);
		handlerThread.start();
		handler = new VideoRenderHandler(handlerThread.getLooper());
	}

	public void sendMessage(Event event) {
		int id = event.ordinal();
		Message msg = handler.obtainMessage(id);
		handler.sendMessage(msg);
	}
	
	/**
	 * arg1 carries the value that start, stop and pause pass on to the next component.
	 */
	public void sendMessageWithArgs(Event event, int arg1, int arg2, Object object)
	{
		int id = event.ordinal();
		Message msg = handler.obtainMessage(id);
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = object;
		handler.sendMessage(msg);
	}
	
	
	class VideoRenderHandler extends Handler{
  
		public VideoRenderHandler(Looper looper) {
			super(looper);
		}

		 @Override
		    public void handleMessage(Message msg) {
		    	
			// Relies on msg.what being an Event ordinal, as sent by the helpers above.
			Event event = Event.values()[msg.what];
			
				switch(event) {
				
				case E_VIDEO_RENDER_INIT_REQUEST:
					Logger.logInfo(TAG," - E_VIDEO_RENDER_INIT_REQUEST -");
					
					Controller.getInstance().sendEvent(Event.E_CONTOLLER_INIT_COMPLETED);
					break;
				case E_VIDEO_RENDER_START_REQUEST:
					Logger.logInfo(TAG," - E_VIDEO_RENDER_START_REQUEST -");

					SyncController.getInstance().sendEvent(Event.E_SYNC_START_REQUEST,msg.arg1,0,null);
					break;
				
				case E_VIDEO_RENDER_STOP_REQUEST:
					Logger.logInfo(TAG," - E_VIDEO_RENDER_STOP_REQUEST -");
					rendering = false;
					VideoDecoder.getInstance().sendEventWithArgs(Event.E_VIDEO_DECODER_STOP_REQUEST,msg.arg1,0,null);
					
					break;
					
				case E_VIDEO_RENDER_DEINIT_REQUEST:
					Logger.logInfo(TAG," - E_VIDEO_RENDER_DEINIT_REQUEST -");
					break;
				
				case E_VIDEO_RENDER_RENDERING_REQUEST:
					if(rendering) {
						// Each request triggers one doRendering; this handler posts no follow-up
						// request.
						VideoDecoder.getInstance().doRendering();
					}
					break;
					
				case E_VIDEO_RENDER_PAUSE_REQUEST:
					Logger.logInfo(TAG," - E_VIDEO_RENDER_PAUSE_REQUEST -");
					rendering = false;
					VideoDecoder.getInstance().sendEventWithArgs(Event.E_VIDEO_DECODER_PAUSE_REQUEST,msg.arg1,0,null);
					
					break;
					
					
				case E_VIDEO_RENDER_RESUME_REQUEST:
					Logger.logInfo(TAG," - E_VIDEO_RENDER_RESUME_REQUEST -");
					VideoDecoder.getInstance().resetFirstFrame();
					rendering = true;
					SyncController.getInstance().sendEvent(Event.E_SYNC_RESUME_REQUEST);
					VideoRender.this.sendMessage(Event.E_VIDEO_RENDER_RENDERING_REQUEST);
				
					break;

				default:
					new AssertionError("no match Event");
					break;				
				}
		 }
	}
	
	
}
