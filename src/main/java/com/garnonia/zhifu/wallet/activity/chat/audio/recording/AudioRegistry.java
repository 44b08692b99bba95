/*
 * Holds process-wide audio state shared by the recording classes: the player now playing, the last
 * take's duration, and the pluggable namer and logger.
 */
package com.garnonia.zhifu.wallet.activity.chat.audio.recording;

import java.util.ArrayList;

public class AudioRegistry {
	public static ArrayList<String[]> recordFiles = new ArrayList<String[]>();
	// 最近的录音时长
	public static int lastRecordDuration = 0;
	
	private static AudioNamer namer;
	
	public static AudioPlayer currentPlayer; 
	
	/**
	 * The default logger discards every message until setLogger replaces it.
	 */
	protected static AudioLogger logger = new AudioLogger() {
		@Override
		public void logError(String tag, String msg) {
		}
		
		@Override
		public void logDebug(String tag, String msg) {
		}
	};
	
	public static AudioNamer getNamer() {
		// This is null until setNamer is called.
		return namer;
	}
	
	public static void setNamer(AudioNamer mAudioNamerIn) {
		namer = mAudioNamerIn;
	}
	
	public static void setLogger(AudioLogger mAudioLogerIn) {
		logger = mAudioLogerIn;
	}
	
	public interface AudioLogger {
		public void logError(String tag, String msg);
		public void logDebug(String tag, String msg);
	}
	
	public interface AudioNamer {
		String getFileName();
		String getFilePath(String filename);
	}
}
