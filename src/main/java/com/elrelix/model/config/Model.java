package com.elrelix.model.config;

/**
 * <p>埋点模式描述</p> 
 */
public class Model {
	// 是否使用PV模式进行埋点
	private boolean isTrackPV = false;
	// 是否使用点击事件进行埋点
	private boolean isTarckClick = false;
	// 是否使用Dom树进行埋点
	private boolean isTrackDom = false;
	// 是否上传Error Log 
	private boolean isTrackErrorLog = false;
	

	/**
	 * @return the isTrackPV
	 */
	public boolean isTrackPV() {
		// Every mode defaults to false, so a config without a model turns all tracking off.
		return isTrackPV;
	}

	/**
	 * @param isTrackPV
	 *            the isTrackPV to set
	 */
	public void setTrackPV(boolean isTrackPV) {
		this.isTrackPV = isTrackPV;
	}

	/**
	 * @return the isTarckClick
	 */
	public boolean isTarckClick() {
		// The spelling "Tarck" matches the JSON key read in parseModel.
		return isTarckClick;
	}

	/**
	 * @param isTarckClick
	 *            the isTarckClick to set
	 */
	public void setTarckClick(boolean isTarckClick) {
		this.isTarckClick = isTarckClick;
	}

	/**
	 * @return the isTrackDom
	 */
	public boolean isTrackDom() {
		return isTrackDom;
	}

	/**
	 * @param isTrackDom
	 *            the isTrackDom to set
	 */
	public void setTrackDom(boolean isTrackDom) {
		this.isTrackDom = isTrackDom;
	}

	/**
	 * @return the isTrackErrorLog
	 */
	public boolean isTrackErrorLog() {
		return isTrackErrorLog;
	}

	/**
	 * @param isTrackErrorLog the isTrackErrorLog to set
	 */
	public void setTrackErrorLog(boolean isTrackErrorLog) {
		this.isTrackErrorLog = isTrackErrorLog;
	}

}
