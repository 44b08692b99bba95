/*
 * Records one AMR-NB file from the microphone per instance, named through the AudioRegistry namer.
 * The length of the finished take is stored in AudioRegistry.lastRecordDuration. start and stop
 * each act only on their first call, so callers create a new recorder for every take.
 */
package com.garnonia.zhifu.wallet.activity.chat.audio.recording;

import android.media.MediaRecorder;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;

import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;

import java.io.IOException;

public class AudioRecorder {
	private MediaRecorder mediaRecorder = null;
	Time clock = new Time();
	long startTime = 0;
	private int startCount = 0;
	private int stopCount = 0;
	AudioRegistry.AudioNamer namer = null;
	
	private String fileName;
	private String filePath ;
	
	public AudioRecorder(int maxTime ,Handler recordingInfoHandler) {
		// A namer must already be set in AudioRegistry before any recorder is built.
		namer = AudioRegistry.getNamer();
		fileName =   namer.getFileName() +".amr";
		filePath = namer.getFilePath(fileName);
		AudioRegistry.logger.logDebug("mFileName : ", filePath);
	}

	public String getFileName() {
		return fileName;
	}

	public void start() {
		startCount++;
		if (startCount > 1){ // 只允许 start 一次
			return;
		}
		
			// 录音前先停止正在播放的语音
			if (AudioRegistry.currentPlayer!=null && AudioRegistry.currentPlayer.isPlaying()) {
				AudioRegistry.currentPlayer.stop();
			}
			
			mediaRecorder = new MediaRecorder();
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mediaRecorder.setOutputFile(filePath);
			Log.d("mFileName", filePath);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			
			try {
				mediaRecorder.prepare();
			} catch (IOException e) {
				// After a failed prepare the recorder is null, so stop skips stopping and leaves
				// lastRecordDuration unchanged.
				AudioRegistry.logger.logError("error msg : ", "prepare() failed");
				mediaRecorder.release();
				mediaRecorder = null;
				return;
			}
			startTime = System.currentTimeMillis();
			mediaRecorder.start();
	}

	public void stop() {
		stopCount++;
		WalletLogger.logDebug("Record stop thisTimes " + stopCount);
		// 只允许 stop 一次
		if (stopCount > 1) {
			return;
		}

		// The sleep runs on the caller's thread before the duration is measured. A 0.4 s take
		// therefore keeps recording to about 1.4 s and is reported as 1.
		if ((int) ((System.currentTimeMillis() - startTime) / 1000) < 1) {
		    try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if (mediaRecorder != null) {
			mediaRecorder.stop();
			mediaRecorder.release();
			// startTime is reused to hold the elapsed milliseconds. Started at 10,000 and stopped
			// at 13,500, it holds 3,500, which gives a duration of 3 seconds after integer
			// division.
			startTime = System.currentTimeMillis() - startTime;
			AudioRegistry.lastRecordDuration = (int) (startTime / 1000);
			mediaRecorder = null;
		}
	}
}
