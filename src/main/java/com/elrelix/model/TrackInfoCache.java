/*
 * Keeps one process-wide cache of page-view timing, session flags, the active Config and buffered
 * log lines for the tracker. The Activity callbacks are expected in the order onCreate, onResume,
 * onLanceFinish, onPause. They fill three timestamp maps keyed by the Activity class name.
 * getPvMap, getPvInfo and getRenderingInfos later read those maps back into parameter maps or a
 * query-like string. onPause also writes the page-view log and moves the previous-page pointer
 * forward, so each log names the page paused before it. Most setters and getters are synchronized
 * on the single instance, because loader and log tasks run on AutoTrackerThreadPool threads.
 */
package com.elrelix.model;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;

import com.elrelix.constant.Constants;
import com.elrelix.logagent.SplitLogTask;
import com.elrelix.model.config.Config;
import com.elrelix.model.config.ConfigLoaderTask;
import com.elrelix.util.DateUtil;
import com.elrelix.util.TrackerAgent;
import com.elrelix.util.TrackerLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * <p>此类为缓存类，其中保存了以下内容:</p>
 * 1. 程序得到的数据日志文件<br />
 * 2. 行为数据<br />
 * 3. 页面PV的时间<br />
 */
public class TrackInfoCache {
	// 整个APP的单例
	private static TrackInfoCache instance = new TrackInfoCache();
	// 获取单例
	public static TrackInfoCache getInstance() {
		// The instance is created eagerly when the class loads, so every caller gets the same
		// object and no lazy-init race is possible.
		return instance;
	}
	
	/**
	 * 记录的前一个PV的ID
	 */
	private String mPrePv = "-";
	/**
	 *  是否检查Config 
	 */
	private boolean isCheckConfig = false;
	/**
	 *  记录记录的条数 
	 */
	private int mLogCount = 0;
	/**
	 *  记录记录的文件名 
	 */
	private String mLogFileName = "";
	/**
	 *  记录该应用时候处在后台 
	 */
	private boolean isInBackgroud = false;
	/**
	 * 服务器返回的Config信息
	 */
	private Config mConfig = new Config(); 
	/**
	 * 当前手指按下的位置
	 */
	private int[] mLocation;
	/**
	 * 当前网络类型
	 * 4g, wifi, 
	 */
	private String mNetWorkType = "NotReachable";
	
	// 预先打开的时间集合
	private HashMap<String , Long> mWillOpenTime = new HashMap<String, Long>();
	// 实际打开的时间集合
	private HashMap<String , Long> mOpenTime = new HashMap<String, Long>();
	// 实际离开的时间集合
	private HashMap<String , Long> mLeaveTime = new HashMap<String, Long>();
	// 记录是否需要获取截屏 
	private HashMap<String , Boolean> mScreenShot = new HashMap<String, Boolean>();
	// 当前页面		key:className   value:pageId
	private HashMap<String, String> mCurrentPage = new HashMap<String,String>(1);
	// 日志集合
	private List<String> mLogList = new ArrayList<String>();
	
	/**
	 * 实例化
	 */
	private TrackInfoCache() {
	}
	
	/**
	 * 当Activity实例化后执行
	 * @param activity
	 */
	public void onCreate(DeviceInfo deviceInfo, AppInfo appInfo, Activity activity) {
		//记录打开的时间
		long start = DateUtil.getCurrentTimeMillis();
		// Entries are keyed by class name, so two live instances of one Activity class share and
		// overwrite each other's timestamps.
		String pv = activity.getClass().getName();
		// This always overwrites, while onResume only fills a missing key, so the create time wins
		// over later resume times.
		mWillOpenTime.put(pv, start);
		// init base
		TrackerAgent.initBaseInfos(deviceInfo, appInfo, activity);
	}
	
	/**
	 * 在OnResume方法执行时执行
	 * @param activity
	 */
	public void onResume(Activity activity) {
		String pv = activity.getClass().getName();
		// This covers an Activity that reaches onResume without onCreate having recorded a time.
		if (!mWillOpenTime.containsKey(pv)) {
			// 保存预先打开的时间
			mWillOpenTime.put(pv, DateUtil.getCurrentTimeMillis());
		}
		// 确保仅执行一次
		if (!getInstance().isCheckConfig()) {
			// isCheckConfig only becomes true at the end of ConfigLoaderTask.run, and after that
			// later resumes no longer submit a loader.
			TrackerLog.e("", "into--[checkConfig]");
			// 获取最新的Config 配置信息
			AutoTrackerThreadPool.execute(new ConfigLoaderTask(activity));
		}
	}
	
	/**
	 * 当Activity初始化完成时
	 * @param activity
	 */
	public void onLanceFinish(Activity activity) {
		//初始完成时间
		String pageId = activity.getClass().getName();
		mOpenTime.put(pageId,  DateUtil.getCurrentTimeMillis());
	}
	
	/**
	 * 切出时执行，表示离开Activity
	 * @param activity
	 */
	public void onPause(Activity activity) {
		//记录离开时间
		String pageId = activity.getClass().getName();
		// The log is written before mPrePv moves on, so it carries the page paused before this
		// one. For example, pausing A and then B logs A with "-" and B with A.
		mLeaveTime.put(pageId, DateUtil.getCurrentTimeMillis());
		//写pv的日志
		TrackerAgent.writePvLog(activity, pageId, mPrePv);
		//页面结束将之前的页面ID改为当前Activity的名字
		mPrePv = pageId;	
	}
	
	/**
	 * 当销毁时调用
	 * @param activity
	 */
	public void onDestroy(Activity activity) {
	}
	
	/**
	 * 返回之前打开的Activity名
	 * @param activity
	 * @return
	 */
	public String getPrePv(Activity activity) {
		// Delegates with the class name, which the String overload does not use.
		return getPrePv(activity.getClass().getName());
	}
	
	/**
	 * 返回之前的页面的Id
	 * @param pageId
	 * @return
	 */
	public String getPrePv(String pageId) {
		// Returns the single last-paused page whatever id is passed, or "-" before any pause.
		return mPrePv;
	}
	
	/**
	 * 得到PV相关的时间
	 * @param pageId
	 * @return
	 */
	public HashMap<String, String> getPvMap(String pageId) {
		// A missing entry turns into the text "null" through String.valueOf, not into an absent
		// key.
		HashMap<String, String> paramMap = new HashMap<String, String>();
		//加入预先打开的时间
		paramMap.put("willOpenTime", String.valueOf(mWillOpenTime.get(pageId)));
		//加入开始加载完毕的时间
		Long openTime = mOpenTime.get(pageId);
		if (openTime == null) {
			// If onLanceFinish never ran for this page, openTime reports the will-open time
			// instead.
			openTime = mWillOpenTime.get(pageId);
		}
		paramMap.put("openTime", String.valueOf(openTime));
		//加入关闭时间
		paramMap.put("leaveTime", String.valueOf(mLeaveTime.get(pageId)));
		return paramMap;
	}
	
	/**
	 * Builds "k=v&k=v&k=v" from referId, pageID and loadTime. loadTime is leave time minus
	 * will-open time, so 1000 and 3500 give 2500. A missing timestamp counts as 0, so a page not
	 * yet paused yields a negative value.
	 */
	public String getPvInfo(Activity activity) {
		//--获取前一个PV的页面Id
		String prePv = getPrePv(activity);
		//-- 获取当前需要加载的页面的PV
		String pv = activity.getClass().getName();
		//加载时间
		long startTime = mWillOpenTime.get(pv) == null ? 0 : mWillOpenTime.get(pv);
		//离开时间
		long endTime = mLeaveTime.get(pv) == null ? 0 : mLeaveTime.get(pv);
		// 加载耗时
		long consume = endTime-startTime;
		//--拼串
		HashMap<String, String> paramMap = new HashMap<String, String>();
		//前一个页面的Id
		paramMap.put("referId", prePv);
		//Pv页面的Id
		paramMap.put("pageID", pv);
		//记录加载耗时
		paramMap.put("loadTime", String.valueOf(consume));
		//--  拼串
		ArrayList<String> paramList = new ArrayList<String>();
		//参数集合
		Set<String> set= paramMap.keySet();
		// 遍历参数
		for (String key : set) {
			//填充参数Key
			paramList.add(key);
			// The list alternates key, value, and this fills exactly the six %s slots. The pair
			// order follows HashMap iteration, not insertion order.
			paramList.add(paramMap.get(key));
		}
		//日志格式
		//格式串
		return  String.format("%s=%s&%s=%s&%s=%s",  paramList.toArray());
	}
	
	/**
	 * 得到页面渲染耗时等信息
	 */
	public HashMap<String, String> getRenderingInfos(String pageId) {
		//--获取前一个PV的页面Id
		String prePv = getPrePv(pageId);
		//加载时间
		long startTime = mWillOpenTime.get(pageId) == null ? 0 : mWillOpenTime.get(pageId);
		//离开时间
		long endTime = mLeaveTime.get(pageId) == null ? 0 :  mLeaveTime.get(pageId);
		// 加载耗时
		long consume = endTime-startTime;
		//--拼串
		BaseInfo info = BaseInfo.getInstance();
		// Uses the same loadTime rule as getPvInfo. The device fields are read from BaseInfo at
		// call time.
		HashMap<String, String> params = new HashMap<String, String>();
		// 页面的分类
		params.put("pageID", pageId);
		// 操作系统的名称
		params.put("osName", "Android");
		// 应用的版本信息
		params.put("appVer", info.getValue("appVer"));
		// 操作系统的版本信息 
		params.put("osVer", info.getValue("osVer"));
		// 关联 
		params.put("referId", prePv);
		// 加载耗时
		params.put("loadTime", String.valueOf(consume));
		// 运营商
		params.put("oprator", info.getValue("oprator"));
		return params;
	}
	
	/**
	 * 抓取到的无埋点的信息放在这里
	 * @param context
	 * @param logType
	 * @param pageId
	 * @param prePageId
	 * @param params
	 * @param isImmediate
	 */
	public void writeAutoMessage(Context context , Constants.LogType logType , String pageId , String prePageId , HashMap<String , String> params ,  boolean isImmediate) {
		// Returns immediately. Splitting and writing the log happen on a pool thread.
		AutoTrackerThreadPool.execute(new SplitLogTask(context,  logType, pageId, prePageId, params, isImmediate));

	}
	
	/**
	 * 组合zip日志的操作系统信息
	 * @param pageId
	 */
	public HashMap<String, String> getZipInfo(String pageId) {
		// Uses the same device fields as getRenderingInfos, plus osName from BaseInfo.
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("pageID", pageId);
		BaseInfo info = BaseInfo.getInstance();
		paramMap.put("osVer", info.getValue("osVer"));
		paramMap.put("osName", info.getValue("osName"));
		paramMap.put("appVer", info.getValue("appVer"));
		paramMap.put("oprator", info.getValue("oprator"));
		return paramMap;
	}
	
	/**
	 * 是否需要截屏
	 */
	public synchronized void setScreenShot(String pageId , boolean isCut) {
		mScreenShot.put(pageId, isCut);
	}
	
	/**
	 * 是否需要截屏，未设置时默认需要
	 */
	public synchronized boolean isNeedCut(String pageId) {
		// A page never passed to setScreenShot counts as needing a screenshot.
		return mScreenShot.containsKey(pageId) ? mScreenShot.get(pageId) : true;
	}
	
	/**
	 * 记录手指按下的位置
	 */
	public synchronized void setFingerPointer(MotionEvent ev) {
		// Only a down event replaces the stored point, so moves and ups keep the last touch-down
		// position.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mLocation = new int[2];
			mLocation[0] = (int) ev.getX();
			mLocation[1] = (int) ev.getY();
		}
	}
	
	/**
	 * 获取当前Activity绑定的pageId
	 */
	public synchronized String  getCurrentPage(String className){
		// Returns an empty string, not null, for an unregistered class name.
		return mCurrentPage.containsKey(className)?mCurrentPage.get(className):"";
	}
	
	/**
	 * 记录当前Activity绑定的pageId
	 * @param key 	Activity类名
	 * @param value pageId
	 */
	public void setCurrentPage(String key,String value){
		mCurrentPage.put(key, value);
	}
	
	/**
	 * 得到手指按下的位置
	 */
	public int[] getFingerPointer() {
		// This is null until the first ACTION_DOWN has been recorded.
		return mLocation;
	}
	
	/**
	 * 程序是否检查Config
	 * @return
	 */
	public synchronized boolean isCheckConfig() {
		return isCheckConfig;
	}
	
	/**
	 * 设置Config标记
	 * @param isCheckConfig
	 */
	public synchronized void setCheckConfig(boolean isCheckConfig) {
		this.isCheckConfig = isCheckConfig;
	}
	
	/**
	 * 添加记录
	 */
	public synchronized void addLog(String log) {
		mLogList.add(log);
	}
	
	/**
	 * 获取缓存集合的长度
	 * @return
	 */
	public synchronized int getLogSize() {
		return mLogList.size();
	}
	
	/**
	 * 获取行为事件的记录集合
	 * @return
	 */
	public synchronized String getLogs() {
		// Each entry gets a trailing newline, including the last one. An empty list gives "".
		StringBuffer buffer = new StringBuffer();
		for(String string : mLogList){
			buffer.append(string + "\n");
		}
		return buffer.toString();
	}
	
	/**
	 *记录日志数量
	 */
	public synchronized void incrementLogCount() {
		// This counter is separate from mLogList and is only changed through the increment and
		// clear methods.
		this.mLogCount++;
	}
	
	/**
	 *清空日志数量
	 */
	public synchronized void clearLogCount() {
		this.mLogCount = 0;
	}
	
	/**
	 * 获取Log的数量
	 * @return
	 */
	public synchronized int getLogCount() {
		return this.mLogCount;
	}
	
	/**
	 *返回当前使用的日志文件的文件名
	 */
	public synchronized String getLogFileName() {
		return mLogFileName;
	}
	
	/**
	 * 设置当前使用的日志文件的文件名
	 */
	public synchronized void setLogFileName(String mLogFileName) {
		this.mLogFileName = mLogFileName;
	}
	
	/**
	 * 返回该应用是否在后台 
	 */
	public synchronized boolean isInBackgroud() {
		return this.isInBackgroud;
	}
	
	/**
	 * 设置该应用是否在后台 
	 */
	public synchronized void setInBackgroud(boolean isInBackgroud) {
		this.isInBackgroud = isInBackgroud;
	}
	
	/**
	 * 设置服务器返回的Config信息
	 * @param config
	 */
	public synchronized void setConfig(Config config) {
		this.mConfig = config;
	}
	
	/**
	 *  获得服务器返回的Config信息
	 */
	public synchronized Config getConfig(){
		return this.mConfig;
	}
	/**
	 * 获得应用程序的网络类型
	 */
	public String getNetWorkType() {
		return mNetWorkType;
	}
	
	/**
	 * 设置应用程序的NetWork类型
	 */
	public void setNetWorkType(String netWorkType) {
		this.mNetWorkType = netWorkType;
	}
}
