package com.elrelix.constant;

/**
 * Action strings for the local broadcasts between AutoTrackUtil and its receivers, plus the system
 * connectivity action that register subscribes to.
 */
public interface MsgCodeConstants{
	/**
	 * 框架
	 */
	String FRAMEWORK_ACTIVITY_CREATE="com.ubcenter.mobile.framework.ACTIVITY_CREATE"; 
	String FRAMEWORK_ACTIVITY_PAUSE="com.ubcenter.mobile.framework.ACTIVITY_PAUSE"; 
	String FRAMEWORK_ACTIVITY_RESUME="com.ubcenter.mobile.framework.ACTIVITY_RESUME"; 
	/**
	 * Neither this action nor INITED is in AutoTrackUtil's actions array, so register does not
	 * subscribe receivers to them.
	 */
	String FRAMEWORK_ACTIVITY_USERLEAVEHINT="com.ubcenter.mobile.framework.USERLEAVEHINT"; 
    String FRAMEWORK_VIEW_CLICK="com.ubcenter.mobile.framework.VIEW_CLICK";
    String FRAMEWORK_WINDOW_FOCUS_CHANGED="com.ubcenter.mobile.framework.WINDOW_FOCUS_CHANGED";
    String FRAMEWORK_INITED="com.ubcenter.mobile.framework.INITED";
	/**
     * 应用退到后台，传递类型
     */
    String APPLICATION_BACKGROUD = "application_backgroud";
	/**
	 * 网络状态广播
	 */
	String NETWORK_STATE = "android.net.conn.CONNECTIVITY_CHANGE";
	/**
	 * 接入方业务埋点日志接收
	 */
	String BUSSINESS_LOG="com.ubcenter.mobile.bussiness";

	/**
	 * 接入方立即上传埋点日志接收
	 */
	String IMMEDIATE_LOG="com.ubcenter.mobile.immediate";
}
