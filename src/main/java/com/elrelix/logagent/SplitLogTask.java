/*
 * Builds one log record when run and passes it to LogAgent. run merges the page ids, the extra
 * fields, BaseInfo's map, a timestamp and the network state into one map, then formats it as a
 * pipe-separated line. It uses the counters and thresholds in TrackInfoCache to pick the target
 * file name and to decide on immediate upload. The line is Base64-encoded and given a trailing
 * newline, so each line of a log file holds exactly one record.
 */
package com.elrelix.logagent;

import android.content.Context;
import android.text.TextUtils;

import com.elrelix.common.AutoTrackUtil;
import com.elrelix.constant.Constants;
import com.elrelix.constant.Constants.LogType;
import com.elrelix.model.BaseInfo;
import com.elrelix.model.DeviceInfo;
import com.elrelix.model.TrackInfoCache;
import com.elrelix.model.config.Config;
import com.elrelix.util.DateUtil;
import com.elrelix.util.TrackerLog;
import com.elrelix.util.base64.Base64;

import java.io.File;
import java.util.HashMap;

/**
 * @desp 将数据构造成日志
 */
public class SplitLogTask implements Runnable{
	
	/**
	 * The array order fixes the column order of the type-specific section, so reordering changes
	 * the record layout.
	 */
	private String[] clickFormates = {
			Constants.PAGE_ID,
			"title",
			Constants.PRE_PAGE_ID,
			Constants.TOUCH_POSITION_X,
			Constants.TOUCH_POSITION_Y,
			Constants.X_PATH,
			Constants.LOG_TIME
	};

	private String[] pvFormates = {
			Constants.PAGE_ID,
			"title",
			Constants.PRE_PAGE_ID,
			Constants.WILL_OPEN_TIME,
			Constants.OPEN_TIME,
			Constants.LEAVE_TIME,
			Constants.LOG_TIME
	};

	private String[] eventFormates = {
			Constants.PAGE_ID,
			"title",
			Constants.BUSSINESS_KEY,
			Constants.BUSSINESS_SUBKEY,
			Constants.BUSSINESS_VALUE,
			Constants.LOG_TIME
	};
	
	/**
	 * Columns written for every log type, in this order, before the user id.
	 */
	private String[] baseInfoFormate = {
			Constants.DEVICE_ID,
			Constants.DEVICE_MODEL,
			Constants.SCREEN_W,
			Constants.SCREEN_H,
			Constants.OS_NAME,
			Constants.OS_VERSION,
			Constants.SDK_VER,
			Constants.UBA_ID,
			Constants.CHANNEL_ID,
			Constants.APP_ID,
			Constants.APP_VERSION,
			Constants.CONFIG_VER,
			Constants.LOCATION_ENABLE,
			Constants.LATITUDE,
			Constants.LONGITUDE,
			Constants.DEVICE_ORIENTATION,
			Constants.UI_ORIENTATION,
			Constants.SESSION_ID,
			Constants.NET_WORK_STATE,
			Constants.DEVICE_NAME,
			Constants.MAC_ADD,
			Constants.PHONE_NUMBER,
			Constants.IDFA,
			Constants.DEV_DEVICE_ID
	};

	private HashMap<String,String> mExMaps;
	private LogType mLogType;
	private boolean isImmediate;
	private Context mContext;
	private String mPageId,mPreId;
	
	/**
	 * pageId, preId and exMaps may be null; null values are skipped when the map is built.
	 */
	public SplitLogTask(Context context,LogType type,String pageId,String preId,HashMap<String,String> exMaps,boolean isImmediate){
		mContext = context;
		mPageId = pageId;
		mPreId = preId;
		mExMaps = exMaps;
		mLogType = type;
		this.isImmediate = isImmediate;
	}
	
	@Override
	public void run() {
		TrackerLog.e("into--[SplitLogTask]");
		StringBuffer logBuffer = new StringBuffer();
		HashMap<String,String> valueMap = new HashMap<String,String>();
		valueMap.put(Constants.LOG_TYPE,mLogType.getDes());
		if(mPageId!=null){
			valueMap.put(Constants.PAGE_ID,mPageId);
		}
		if(mPreId != null){
			valueMap.put(Constants.PRE_PAGE_ID, mPreId);
		}

		if(mExMaps != null ){
			// Later puts override earlier ones. BaseInfo entries replace extra fields with the
			// same key, and the timestamp and network state replace both.
			valueMap.putAll(mExMaps);
		}
		valueMap.putAll(BaseInfo.getInstance().getBaseInfoMap());
		valueMap.put(Constants.LOG_TIME,String.valueOf(DateUtil.getCurrentTimeMillis()));
		String networkState = TrackInfoCache.getInstance().getNetWorkType();
		valueMap.put(Constants.NET_WORK_STATE, networkState);
		TrackerLog.e("ConfigerVer",valueMap.get(Constants.CONFIG_VER));
		logBuffer = formateLog(valueMap,mLogType);
		boolean isSend = isImmediate;
		// A non-click record built while the app is in the background forces upload, marks the
		// background state and starts a new session id.
		if(!LogType.CLICK.equals(mLogType) && AutoTrackUtil.getInstance().isBackground(mContext)){
			isSend = true;
			TrackInfoCache.getInstance().setInBackgroud(true);
			TrackInfoCache.getInstance().setCheckConfig(false);
			//新Session，已从前台切换到后台需要清空session
			BaseInfo.getInstance().resetSessionId();
		}
		String logFileName = null;
		int logCountLimit = TrackInfoCache.getInstance().getConfig().getThreshold().getFlockDrive().getLogCountInSingleFile();
		// Once the count reaches the limit, a new file named by the current millis is started and
		// the count is cleared. The record that opens the new file is not counted; each record
		// appended to the existing file increments the count.
		if(TrackInfoCache.getInstance().getLogCount()>=logCountLimit){
			//清空计数
			logFileName = String.valueOf(System.currentTimeMillis());
			TrackInfoCache.getInstance().setLogFileName(logFileName);
			TrackInfoCache.getInstance().clearLogCount();
		}else {
			logFileName = TrackInfoCache.getInstance().getLogFileName();
			// An empty name means no file has been started yet, so one is created here.
			if(logFileName.equals("")){
				logFileName = String.valueOf(System.currentTimeMillis());
				TrackInfoCache.getInstance().setLogFileName(logFileName);
			}
			TrackInfoCache.getInstance().incrementLogCount();
		}
		
		//日志文件个数达到当前网络下的阈值时立即上报
		String path = mContext.getFilesDir().getAbsolutePath()+Constants.LOGFILE_PATH;
		File dir = new File(path);
		if(dir.exists()){
			File[] files = dir.listFiles();
			// The default 3 is always replaced, by the Wi-Fi threshold or the mobile-network
			// threshold.
			int fileCount = 3;
			TrackerLog.e("fileCount:"+files.length);
			if(networkState.equalsIgnoreCase("WIFI"))

			{
				fileCount = TrackInfoCache.getInstance().getConfig().getThreshold().getFlockDrive().getWifiThreshold();
			}else {
				fileCount = TrackInfoCache.getInstance().getConfig().getThreshold().getFlockDrive().getWwanThreshold();
			}

			// Both conditions must hold. For example, with a threshold of 3, three files and a
			// count of 10, the record is uploaded at once; with a count of 9 it is not.
			if(files.length >= fileCount&&TrackInfoCache.getInstance().getLogCount()>9){//当前文件的日志需超过9条
				isSend = true;
			}
		}

		Config config = TrackInfoCache.getInstance().getConfig();
		// The tracking switches are checked only after the counter and file name have been
		// updated, so a PV or click record that is dropped here still advanced the count.
		if((mLogType.equals(LogType.PV))&&!config.getModel().isTrackPV()||
			(mLogType.equals(LogType.CLICK))&& !config.getModel().isTarckClick()){
			return;
		}

		TrackerLog.e("MSG",logBuffer.toString());
		String msg = Base64.encode(logBuffer.toString());
		// The newline separates records, because the Base64 text contains no newlines.
		msg += "\n";
		LogAgent.writeLog(mContext, logFileName, isSend, msg);
		TrackerLog.e("out--[SplitLogTask]");
	}
	/**
	 * Builds "2," then the type tag and "|", then the 24 base columns each followed by a comma,
	 * then the Base64 user id and "|", then the type-specific columns joined by commas. Empty
	 * values become "-". For example, a click with only pageID "home" ends "|home,-,-,-,-,-,"
	 * followed by the log time.
	 */
	private StringBuffer formateLog(HashMap<String,String> valueMap,LogType logType){
		StringBuffer logBuffer = new StringBuffer();
		logBuffer.append("2,");//日志格式版本
		logBuffer.append(logType.getDes());
		logBuffer.append("|");
		String val = null;
		for(int baseI=0;baseI<baseInfoFormate.length;baseI++){
			val = valueMap.get(baseInfoFormate[baseI]);
			if(TextUtils.isEmpty(val)){
				val = "-";
			}
			logBuffer.append(val);
			logBuffer.append(",");
		}


		String userID = DeviceInfo.getInstance().getUserID();
		// A missing id is Base64-encoded as "-", so this column never holds a literal "-".
		if(TextUtils.isEmpty(userID)){
			userID = "-";
		}
		logBuffer.append(Base64.encode(userID));
		logBuffer.append("|");

		String[] formate = null;
		switch (logType){
		case PV:
			formate = pvFormates;
			break;
		case CLICK:
			formate = clickFormates;
			break;
		case BUSSINSESS:
			formate = eventFormates;
			break;
		default:
			break;
		}
		for(int k=0;k<formate.length;k++){
			val = valueMap.get(formate[k]);
			if(TextUtils.isEmpty(val)){
				val = "-";
			}
			logBuffer.append(val);
			logBuffer.append(",");
		}
		// Removes the comma left after the last type-specific column.
		logBuffer.deleteCharAt(logBuffer.lastIndexOf(","));
		return logBuffer;
	}
	

}
