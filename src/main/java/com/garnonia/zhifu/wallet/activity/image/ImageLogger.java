package com.garnonia.zhifu.wallet.activity.image;

public class ImageLogger {

	//default no-op logger, can be replaced through setLogger
	protected  static LogWriter logger = new LogWriter(){

		@Override
		public void logDebug(String tag, String content) {
		}
	};
	
	/**
	 * Swaps the sink for every caller. Passing null makes later logDebug calls throw.
	 */
	public static void setLogger(LogWriter writer) {
		logger = writer;
	}

	public interface LogWriter{		
		public void logDebug(String tag, String content);
		
	}
	
}
