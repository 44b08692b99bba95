/*
 * Records while a button is held. Touch-down starts an AudioRecorder and arms a 60 second Timer;
 * touch-up stops it and sends the file name to the handler with what 5. The recording flag is
 * cleared through the synchronized takeRecording, so only one of the touch-up and the timeout
 * task, which runs on the Timer's thread, stops a take. A new recorder is made after each stop,
 * because an AudioRecorder starts only once.
 */
package com.garnonia.zhifu.wallet.activity.chat.audio.recording;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.garnonia.zhifu.wallet.activity.audio.ResourceLoader;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;

import java.util.Timer;
import java.util.TimerTask;

public class RecordTouchListener implements View.OnTouchListener {

	public interface RecordStateListener {
		void onRecordStart();
		void onRecordStop();
	}
	
	Timer timer; 
	TimerTask timeoutTask;
	boolean recording;
	Handler handler;
	AudioRecorder recorder;
	RecordStateListener listener;
	
	public RecordTouchListener(Handler audioHandlerIn, RecordStateListener mRCBIn){
		timer = new Timer();
		recording = false;
		this.handler = audioHandlerIn;
		listener = mRCBIn;
	}

	/**
	 * The flag is read and cleared in one locked step, so only one of the two stoppers sees true
	 * for a take.
	 */
	private synchronized boolean takeRecording() {
		boolean was = recording;
		recording = false;
		return was;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean causedByTimeout = false;
		if (event.getAction() == MotionEvent.ACTION_DOWN
				|| event.getAction() == MotionEvent.ACTION_UP) {
			// 录音控制
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				listener.onRecordStart();
				if(recorder==null){
					recorder = ResourceLoader.createRecorder(60,handler);
					timeoutTask = new RecordTimeoutTask(recorder);
				}
				recorder.start();
				recording = true;
			} else {
				// The listener hears onRecordStop even when the timeout has already ended the
				// take.
				listener.onRecordStop();
				if (!takeRecording()) {
					WalletLogger.logDebug("Detected timeout when touch up, ignore");
					// causedByTimeout is never set to true, so these early returns give false and
					// skip v.onTouchEvent.
					return causedByTimeout;
				}
				recording = false;
				AudioRecorder localRecorder = null;
				if(recorder!=null){
					localRecorder = recorder;
					recorder.stop();
					Message msg = Message.obtain();
					msg.what = 5;
					msg.obj = localRecorder.getFileName();
					handler.sendMessage(msg);
					
					recorder = ResourceLoader.createRecorder(60,handler);
				}else{
					return causedByTimeout;
				}
				
			}
			try {
				// A cancelled Timer cannot schedule again, so it is replaced on each touch-down;
				// on touch-up the cancel only drops the pending timeout.
				timer.cancel();
				timer.purge();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Only a task built after touch-down gets scheduled, and it holds the recorder that
			// was just started.
			timeoutTask = new RecordTimeoutTask(recorder);
			if (recording) {
				timer = new Timer();
				timer.schedule(timeoutTask, 60000);
			}
		}
		//nothing left to do here, pass the event to the view.
		v.onTouchEvent(event);
		return true;
	}
	
	class RecordTimeoutTask extends TimerTask{
		AudioRecorder recorder;
		
		RecordTimeoutTask(AudioRecorder mRecorder){
			recorder = mRecorder;
		}
		
		@Override
		public void run() {
			
			if (recorder!=null && takeRecording()) {
				recording = false;
				recorder.stop();
				
				Message msg = Message.obtain();
				// arg1 3003 tells this message apart from the touch-up one, whose arg1 stays 0
				// from Message.obtain.
				msg.arg1 = 3003;
				msg.what = 5;
				msg.obj = recorder.getFileName();
				handler.sendMessage(msg);
				
				//rebuild recorder;
				RecordTouchListener.this.recorder = ResourceLoader.createRecorder(60,handler);
			}
		}
		
	}

}
