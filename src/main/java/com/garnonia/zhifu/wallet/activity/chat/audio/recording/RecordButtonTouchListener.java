/*
 * Tells a short tap from a press-and-hold on a record button, using four states. Touch-down in
 * IDLE moves to PENDING and posts startRecording after a delay. If touch-up arrives first,
 * cancelPending runs and the later state check in startRecording fails, so no recording starts. In
 * the base class the state changes are the only effect. The pretest subclass adds playback on a
 * tap and a recorder with a 60 second cap on a hold.
 */
package com.garnonia.zhifu.wallet.activity.chat.audio.recording;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.garnonia.zhifu.wallet.activity.audio.ResourceLoader;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;

/**
 * Record button touch listener driven by a small state machine.
 */
public class RecordButtonTouchListener implements View.OnTouchListener {
	private static int STATE_IDLE = 0;
	private static int STATE_PENDING = 1;
	private static int STATE_CANCELLED = 2;
	private static int STATE_RECORDING = 3;		
	
	Handler handler;	
	long longClickDelay = 0;
	int state;
	RecordCallback callback;
	
	RecordButtonTouchListener(Long clickTime, RecordCallback mRCB){
		// The Handler is built without a Looper argument, so posted runnables run on the thread
		// that created the listener.
		handler = new Handler();
		longClickDelay = clickTime;
		state = STATE_IDLE;
		callback = mRCB;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean stopbubble = false;
		WalletLogger.logDebug("RecordBtnOnTouchReconsitution"+" event.getAction : "+event.getAction()+",state : "+state);
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: 
				//prevent click before recording.
				if (state == STATE_IDLE) {
					state = STATE_PENDING;
					// When canRecord is false the delay is 1 ms, so recording starts almost at
					// once instead of after longClickDelay.
					long delay = 1;
					if (canRecord()) {
						delay = longClickDelay;
					}
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							startRecording();
						}
					}, delay);
					stopbubble = true;
				} 
			
				break;
			case MotionEvent.ACTION_UP:
				if (state == STATE_RECORDING) {
					stopRecording();
				} else {
					if (state == STATE_PENDING) {
						cancelPending();
					} 
				}
				// Touch-up is always consumed, while touch-down outside IDLE and every other
				// action return false.
				stopbubble = true;
				break;
		}
		return stopbubble;
	};
	
	/**
	 * Whether touch-down waits the long-click delay before recording starts.
	 * @return
	 */
	public boolean canRecord(){
		return true;
	}
	
	void cancelPending(){
		// For example, with longClickDelay 500 ms and the finger lifted at 300 ms, the state is
		// CANCELLED when the runnable fires at 500 ms, so startRecording does nothing.
		state = STATE_CANCELLED;
	}
	
	void startRecording(){
		WalletLogger.logDebug("RecordBtnOnTouchReconsitution"+" come in longClickOrTouchStart" +" state : "+ state);
		if (this.state == RecordButtonTouchListener.STATE_PENDING) {
			WalletLogger.logDebug("RecordBtnOnTouchReconsitution"+" pass down check"+" state : "+ state);
			this.state = RecordButtonTouchListener.STATE_RECORDING;
		} 
	}
	
	void stopRecording(){
		state = STATE_IDLE;
	}
	 
	 public interface RecordCallback{
		 void onRecordStart();
		 void onRecordStop();
	 }
	 
	 /**
	  * pretest recording view listener handler
	  */
	public static class PretestRecordButtonTouchListener extends RecordButtonTouchListener{
	
		 Handler audioHandler;
		 String pretestFilePath = "";
		 AudioPlayer player;
		 AudioRecorder recorder;
		 Runnable autoStop;
		 
		 public PretestRecordButtonTouchListener(Long clickTime, Handler audioHandlerIn, RecordCallback mRCBIn, String pretestAudioFileInfoIn) {
			super(clickTime, mRCBIn);
			audioHandler = audioHandlerIn;
			player = new AudioPlayer(audioHandlerIn);
			pretestFilePath = pretestAudioFileInfoIn;
		}

		/**
		  * for prechat, play audio for now. 
		  */
		 @Override
		 void cancelPending() {
			 super.cancelPending();
			 // super has set CANCELLED; both branches reset to IDLE so the next touch-down is
			 // accepted.
			 if( "".equals(this.pretestFilePath) ){
				 this.state = RecordButtonTouchListener.STATE_IDLE;
			 } else {
				 // An empty path means no take is stored yet, so a tap does nothing; otherwise
				 // this player is stopped and the stored take is played.
				 if (player != null && player.isPlaying()) {
					 player.stop();
				 }	
				 ResourceLoader.playAudioUrl(audioHandler, pretestFilePath);
				 this.state = RecordButtonTouchListener.STATE_IDLE;
			 }
		}

		@Override
		public boolean canRecord() {
			// With no stored take, a press starts recording after 1 ms. Once a take exists, a hold
			// of longClickDelay is needed to record, and a tap plays the take.
			return !"".equals(this.pretestFilePath);
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return super.onTouch(v, event);
		}


		/**
		 * for prechat, be sure to stop player before recording.
		 */
		@Override
		void startRecording() {
			WalletLogger.logDebug("RecordBtnOnTouchReconsitution"+" come in longClickOrTouchStart" +" state : "+ state);
			if (this.state == RecordButtonTouchListener.STATE_PENDING) {
				WalletLogger.logDebug("RecordBtnOnTouchReconsitution"+" pass down check"+" state : "+ state);
				this.state = RecordButtonTouchListener.STATE_RECORDING;
				//be sure to stop play.
				if(player!=null){
					player.stop();
				}
				
				if(recorder == null) {
					recorder = ResourceLoader.createRecorder(60,audioHandler);
				}
				
				startRecordingWhenIdle();

			}
		}
	
		@Override
		void stopRecording(){
			super.stopRecording();
			if (autoStop != null) {
				handler.removeCallbacks(autoStop);
			}
			// Removing autoStop keeps this take's 60 second timer from stopping a later take.
			this.callback.onRecordStop();
			AudioRecorder localRecorder = null;
			if(recorder!=null){
				localRecorder = recorder;
				recorder.stop();
				Message msg = Message.obtain();
				msg.what = 5;
				msg.obj = localRecorder.getFileName();
				// From now on a tap plays this take, and canRecord returns true.
				pretestFilePath = localRecorder.getFileName();
				audioHandler.sendMessage(msg);
				// An AudioRecorder starts and stops only once, so a fresh one is ready for the
				// next hold.
				recorder = ResourceLoader.createRecorder(60,audioHandler);
			}
		}

		public void setPlayer(AudioPlayer audioPlayer) {
			// This replaces the player that cancelPending and startRecording stop and that
			// startRecordingWhenIdle polls.
			this.player = audioPlayer;
		}


		/**
		 * Starts recording once the player is idle, checking again every 200 ms.
		 * */
		private void startRecordingWhenIdle() {
			if(!player.isPlaying()) {
				this.callback.onRecordStart();//after stop play. recording should be called at first
				// AudioRecorder.start handles its own IOException, so only other exceptions reach
				// this retry, for up to three attempts. Each retry uses a newly created recorder,
				// and the 300 ms sleep blocks the handler's thread.
				for (int i = 0; i < 3; i++) {
					try {
						recorder.start();

						// 成功了， 终止循环
						i = 10;
					} catch (Exception e) {
						// 失败了， 过0.3秒后继续
						try {
							Thread.sleep(300);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						recorder = ResourceLoader.createRecorder(60,audioHandler);
					}
				}
				
				// After 60 s the take is stopped as if the finger had been lifted. stopRecording
				// sets IDLE, so the real touch-up later finds IDLE and only consumes the event.
				handler.postDelayed(autoStop = new Runnable() {
					
					@Override
					public void run() {
						if (recorder != null) {
							// 重置状态
							stopRecording();
						}
					}
				}, 60000);
			}else {
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						startRecordingWhenIdle();
					}
				}, 200);
			}
		}
		
	}


}
