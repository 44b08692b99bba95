package com.elrelix.model.config;

/**
 * <p>
 * 阈值延迟配置
 * </p>
 */
public class FlockDrive {
	/**
	 * 在wifi情况下的延迟阈值
	 */
	private int wifiThreshold = 3;
	/**
	 * 在wwan情况下的延时阈值
	 */
	private int wwanThreshold = 5;
	/**
	 * 单个日志文件中包含多少条日志
	 */
	private int logCountInSingleFile = 10;

	/**
	 * @return the wifiThreshold
	 */
	public int getWifiThreshold() {
		// 3 for wifi, 5 for wwan and 10 per file apply whenever flockDrive omits a field.
		return wifiThreshold;
	}

	/**
	 * @param wifiThreshold
	 *            the wifiThreshold to set
	 */
	public void setWifiThreshold(int wifiThreshold) {
		this.wifiThreshold = wifiThreshold;
	}

	/**
	 * @return the wwanThreshold
	 */
	public int getWwanThreshold() {
		return wwanThreshold;
	}

	/**
	 * @param wwanThreshold
	 *            the wwanThreshold to set
	 */
	public void setWwanThreshold(int wwanThreshold) {
		this.wwanThreshold = wwanThreshold;
	}

	/**
	 * @return the logCountInSingleFile
	 */
	public int getLogCountInSingleFile() {
		// A negative or zero count from the server is stored as given.
		return logCountInSingleFile;
	}

	/**
	 * @param logCountInSingleFile
	 *            the logCountInSingleFile to set
	 */
	public void setLogCountInSingleFile(int logCountInSingleFile) {
		this.logCountInSingleFile = logCountInSingleFile;
	}

}
