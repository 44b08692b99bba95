/*
 * Plays one local audio file at a time and reports each change to a Handler. The MediaPlayer is
 * thrown away and rebuilt after every stop or completion. setAudioFile must run first to arm play.
 * play registers the instance in AudioRegistry.currentPlayer so that recording can stop it.
 */
package com.garnonia.zhifu.wallet.activity.chat.audio.recording;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AudioPlayer implements MediaPlayer.OnCompletionListener {
	private boolean ready = false;
	MediaPlayer mediaPlayer = new MediaPlayer();
	private Handler handler;
	private File audioFile;
	
	public AudioPlayer(Handler handler) {
		this.handler = handler;
		Message msg = Message.obtain();
		msg.what = 0;
		msg.obj = this;
		// This is queued to the handler with what 0 and the player as obj, so the receiver can
		// keep a reference to this instance.
		handler.sendMessage(msg);
	}
	
	private boolean isReady() {
		return ready;
	}
	
	public void setAudioFile(File audioFile){
		// A null file is only logged; the previous file and the ready flag stay as they were.
		if(audioFile==null){
			AudioRegistry.logger.logDebug("mAudioFile", " == null");
		}else{
			this.audioFile = audioFile;
			mediaPlayer.release();
			mediaPlayer = new MediaPlayer();
			this.mediaPlayer.setOnCompletionListener(this);
			
			this.ready = true;
			// This message goes through handleMessage, so it runs at once on the caller's thread
			// rather than through the message queue.
			Message msg = Message.obtain();
			msg.what = 1;
			msg.obj = this;
			//发送通知 ，通知UI进行操作
			this.handler.handleMessage(msg);
			
		}
	}

	public void play(Context context) {
		AudioRegistry.logger.logDebug("play", "do play audio");
		if (isReady() && !this.mediaPlayer.isPlaying()) {
			try {
				FileInputStream fis = new FileInputStream(this.audioFile);
				try {
					this.mediaPlayer.setDataSource(fis.getFD());
				} finally {
					fis.close();
				}
				this.mediaPlayer.prepare();
				
				//调整音量
				AudioManager audioMgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				int max = audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				int cur = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
				// The cur == 0 test comes first to avoid division by zero. With integer division
				// and max 15, cur 7 gives 2 and the volume is set to 7, while cur 8 gives 1 and
				// the volume is left alone.
				if (cur == 0 || (max / cur) >= 2) {
					audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0);
				}
				// 播放
				this.mediaPlayer.start();
				// This lets AudioRecorder.start find and stop this player before it records.
				AudioRegistry.currentPlayer = this;
				
				Message msg = Message.obtain();
				msg.what = 7;
				this.handler.sendMessage(msg);
			} catch (IOException e) {
				// Only IOException is caught here; failures of other kinds leave the method.
				AudioRegistry.logger.logError("error msg : ", e.getMessage());
			}
		}
	}

	public void stop() {
		if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
			this.mediaPlayer.stop();
			this.mediaPlayer.release();
			// A stopped, released player cannot be reused, so a fresh idle one is installed. ready
			// stays true, and the next play sets the data source again.
			this.mediaPlayer = new MediaPlayer();
			this.mediaPlayer.setOnCompletionListener(this);
			
			Message msg = Message.obtain();
			msg.what = 7;
			this.handler.sendMessage(msg);
		}
	}

	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	@Override
	public void onCompletion(MediaPlayer arg0) {
		// This is the same recycling as in stop, so the file can be played again from the start.
		mediaPlayer.release();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		
		Message msg = Message.obtain();
		msg.what = 7;
		this.handler.sendMessage(msg);
	}

}
