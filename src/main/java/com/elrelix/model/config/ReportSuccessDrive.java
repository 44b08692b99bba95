package com.elrelix.model.config;

/**
 * <p>
 * 数据上传成功后再数据上传的配置
 * </p>
 */
public class ReportSuccessDrive {
	/**
	 * 在wifi情况下的延迟阈值
	 */
	private int wifiThreshold;
	/**
	 * 在wwan情况下的延时阈值
	 */
	private int wwanThreshold;

	/**
	 * @return the wifiThreshold
	 */
	public int getWifiThreshold() {
		// With no initializers, both thresholds are 0 when reportSuccessDrive omits them, unlike
		// FlockDrive.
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
}
