/*
 * Stores integer thresholds for wifi, wwan and duration plus a count of logs per file, as plain
 * fields with getters and setters.
 */
package com.elrelix.model.config;

public class TimeDrive {
	/**
	 * The three thresholds start at 0, Java's int default.
	 */
	private int wifiThreshold;
	private int wwanThreshold;
	private int durationThreshold;
	/**
	 * Starts at 10 until setLogCountInSingleFile is called; every setter stores whatever value it
	 * gets, including zero or negative numbers.
	 */
	private int logCountInSingleFile = 10;


	public int getWifiThreshold() {
		return wifiThreshold;
	}

	public void setWifiThreshold(int wifiThreshold) {
		this.wifiThreshold = wifiThreshold;
	}

	public int getWwanThreshold() {
		return wwanThreshold;
	}

	public void setWwanThreshold(int wwanThreshold) {
		this.wwanThreshold = wwanThreshold;
	}

	public int getDurationThreshold() {
		return durationThreshold;
	}

	public void setDurationThreshold(int durationThreshold) {
		this.durationThreshold = durationThreshold;
	}

	public int getLogCountInSingleFile() {
		return logCountInSingleFile;
	}

	public void setLogCountInSingleFile(int logCountInSingleFile) {
		this.logCountInSingleFile = logCountInSingleFile;
	}


}
