/*
 * Loads the tracker's Config on a worker thread, first from a JSON file in app storage and then
 * from the config server. A locally parsed config is placed into TrackInfoCache and BaseInfo right
 * away. The HTTP callback then replaces it with the parsed server answer, falling back to the
 * local file on a null result, parse failure or error. When the server answer holds a nested
 * "config" object, parseHttpConfig writes it back to the same local file, so the next local read
 * reproduces it. The parse helpers start from default objects and overwrite only the keys that are
 * present.
 */
package com.elrelix.model.config;

import android.content.Context;
import android.text.TextUtils;

import com.elrelix.model.BaseInfo;
import com.elrelix.model.OnHttpListener;
import com.elrelix.model.TrackInfoCache;
import com.elrelix.util.DateUtil;
import com.elrelix.util.HttpHelper;
import com.elrelix.util.TrackerHelper;
import com.elrelix.util.TrackerLog;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Config文件组装
 * <p>用于从本地和从网上下载获得Config</p>
 */
public class ConfigLoaderTask implements Runnable {
	/**
	 * Used only to find the app files directory for reading and saving config.json.
	 */
	private Context mContext;
	
	public ConfigLoaderTask(Context context) {
		this.mContext = context;
	}
	
	@Override
	public void run() {
		//1. 从本地读取配置信息
		Config config = parseLocalConfig();
		// parseLocalConfig returns null when the file is absent or reading or parsing fails. In
		// that case the cached Config stays unchanged.
		if (config != null) {
			TrackInfoCache.getInstance().setConfig(config);
			BaseInfo.getInstance().setConfigVer(config.getConfigVer());
		}
		//2. 向服务器请求最新的配置信息
		String url = BaseInfo.getInstance().getPostInfos();
		// The query string comes from BaseInfo.getPostInfos and is appended after "?".
		url = HttpHelper.getConfigURL() + "?" + url;
		HttpHelper.requestServerByGetMethod(url, new OnHttpListener() {
			@Override
			public void onHttpStart() {
			}
			@Override
			public void onHttpFinish(Object result) {
				Config config = null;
				// Decision order: use the HTTP config; if it fails to parse, use the local file;
				// if both are missing, keep the cache as it is.
				if (result != null) {
					config = parseHttpConfig((JSONObject)result);
					if (config == null) {
						config = parseLocalConfig();
						if (config == null) {
							return;
						}
					}
				}else{
					config = parseLocalConfig();
					if (config == null) {
						return;
					}
				}
				TrackInfoCache.getInstance().setConfig(config);
				BaseInfo.getInstance().setConfigVer(config.getConfigVer());
			}
			@Override
			public void onHttpError() {
				Config config;
				config = parseLocalConfig();
				if (config != null) {
					TrackInfoCache.getInstance().setConfig(config);
					BaseInfo.getInstance().setConfigVer(config.getConfigVer());
				}
			}
		});
		// Logs whatever config version the cache holds at this point.
		TrackerLog.e("ConfigerVer",TrackInfoCache.getInstance().getConfig().getConfigVer());
		//注明配置信息已经检查过了
		TrackInfoCache.getInstance().setCheckConfig(true);
	}
	
	/**
	 * 从本地获取最新的配置信息
	 * @return
	 */
	protected Config parseLocalConfig() {
		try {
			// 获得磁盘中config.json
			String path = mContext.getFilesDir().getAbsolutePath() + File.separator + "elrelix" + File.separator + "config.json";
			File file = new File(path);
			if (file.exists()) {
				FileInputStream inputStream = new FileInputStream(file);
				String configStr = TrackerHelper.readContent(inputStream);
				// 转JsonObject
				JSONObject jsonObject = new JSONObject(configStr);
				// 解析配置信息
				return parseConfig(jsonObject);
			}			
		} catch (Exception e) {
			// Any I/O or JSON failure is swallowed here, so callers only see null.
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 解析网络返回的数据
	 * @param jsonObject
	 * @return
	 */
	private Config parseHttpConfig(JSONObject jsonObject) {
		TrackerLog.e("into--[parseHttpConig]");
		Config config = null;
		try {
			config = new Config();
			//服务器返回时间戳
			if (jsonObject.has("baseTime")) {
				long baseTime = jsonObject.getLong("baseTime");
				// The server value is in seconds and is stored in milliseconds, so 1500000000
				// becomes 1500000000000.
				config.setBaseTime(baseTime*1000);
				DateUtil.calTime(baseTime*1000);//计算时差
			}
			// 获取logUrl的地址
			if (jsonObject.has("logUrl")) {		
				config.setLogUrl(jsonObject.getString("logUrl"));
			}
			// 获取configUrl的地址
			if (jsonObject.has("configUrl")) {		
				config.setConfigUrl(jsonObject.getString("configUrl"));
			}
			// 获取domUrl的地址
			if (jsonObject.has("domUrl")) {		
				config.setDomUrl(jsonObject.getString("domUrl"));
			}
			// 获取specifyStrategy配置
			if(jsonObject.has("specifyStrategy")){
				// 获取StrategyJsonObject
				JSONObject strategyJsonObject = jsonObject.getJSONObject("specifyStrategy");
				config.setStrategy(parseStrategy(strategyJsonObject));
			}
			//获取specifyModel配置
			if(jsonObject.has("specifyModel")){
				//获取ModelJsonObject
				JSONObject modelJsonObject = jsonObject.getJSONObject("specifyModel");
				config.setModel(parseModel(modelJsonObject));
			}			
			//获取config配置
			if(jsonObject.has("config")){
				//获取configJsonObject
				JSONObject configJsonObject = jsonObject.getJSONObject("config");
				// The nested object is read with the default* keys, while the top-level specify*
				// keys take precedence over it.
				Config nestedConfig = parseConfig(configJsonObject);
				//如果specifyStrategy为空
				if(!jsonObject.has("specifyStrategy")){
					//通过config中的Strategy赋值
					config.setStrategy(nestedConfig.getStrategy());
				}
				//如果specifyModel为空
				if (!jsonObject.has("specifyModel")) {
					//通过config中的model赋值
					config.setModel(nestedConfig.getModel());
				}				
				//配置文件的版本
				config.setConfigVer(nestedConfig.getConfigVer());
				//获得阈值
				config.setThreshold(nestedConfig.getThreshold());
				//如果设置了logUrl，则写入configJsonObject
				if (!TextUtils.isEmpty(config.getLogUrl())) {
					// The top-level URLs are copied into the saved object so that parseConfig
					// restores them on a local read. logUrl has a non-empty default in Config, so
					// it is always written.
					configJsonObject.put("logUrl", config.getLogUrl());
				}
				//如果设置了configUrl，则写入configJsonObject
				if (!TextUtils.isEmpty(config.getConfigUrl())) {
					configJsonObject.put("configUrl", config.getConfigUrl());
				}
				//如果设置了domUrl，则写入configJsonObject
				if (!TextUtils.isEmpty(config.getDomUrl())) {
					configJsonObject.put("domUrl", config.getDomUrl());
				}
				//将configJsonObject存为本地文件
				String path = mContext.getFilesDir().getAbsolutePath();
				// Saving happens only when a "config" object was present, and it is the last step,
				// so a JSON failure above leaves the file untouched.
				TrackerHelper.saveFile(path, "elrelix", "config.json", configJsonObject.toString());
				
			}

		} catch (JSONException e) {
			// A null result makes onHttpFinish fall back to the local file.
			config = null;
		}
		return config;
	}
	
	/**
	 * 根据Json得到配置文件
	 * @param jsonObject
	 * @return
	 */
	private Config parseConfig(JSONObject jsonObject) throws JSONException{
		// Missing keys keep the Config field defaults. A present key of the wrong type throws
		// JSONException to the caller.
		Config config = new Config(); 				//----原始配置信息
		if (jsonObject.has("configVer")) {			// 配置文件的版本
			config.setConfigVer(jsonObject.getString("configVer"));
		}
		if (jsonObject.has("defaultStrategy")) {	// 获得延迟策略
			JSONObject strategyJsonObject = jsonObject.getJSONObject("defaultStrategy");
			config.setStrategy(parseStrategy(strategyJsonObject));
		}
		if (jsonObject.has("defaultModel")) {		// 获得埋点方式
			JSONObject modelJsonObject = jsonObject.getJSONObject("defaultModel");
			config.setModel(parseModel(modelJsonObject));
		}
		if(jsonObject.has("threshold")){			// 获得各种阈值
			JSONObject thresholdJsonObject = jsonObject.getJSONObject("threshold");
			config.setThreshold(parseThreshold(thresholdJsonObject));
		}
		// 获取logUrl的地址
		if (jsonObject.has("logUrl")) {		
			config.setLogUrl(jsonObject.getString("logUrl"));
		}
		// 获取configUrl的地址
		if (jsonObject.has("configUrl")) {		
			config.setConfigUrl(jsonObject.getString("configUrl"));
		}
		// 获取domUrl的地址
		if (jsonObject.has("domUrl")) {		
			config.setDomUrl(jsonObject.getString("domUrl"));
		}
		
		return config;
	}
	
	/**
	 * 根据Json得到不同模式的阈值的配置
	 * @param jsonObject
	 * @return
	 */
	private Threshold parseThreshold(JSONObject jsonObject) throws JSONException{
		// Each drive object is created only when its key exists, and any missing inner values keep
		// that drive's field defaults.
		Threshold threshold = new Threshold(); 	
		//基于时间来存储日志
		if(jsonObject.has("timeDrive")){
			JSONObject timeDriveJsonObject = jsonObject.getJSONObject("timeDrive");
			TimeDrive timeDrive = new TimeDrive();
			// 设置WifiThreshold
			if(timeDriveJsonObject.has("wifiThreshold")){
				timeDrive.setWifiThreshold(timeDriveJsonObject.getInt("wifiThreshold"));
			}
			// 设置WwanThreshold
			if(timeDriveJsonObject.has("wwanThreshold")){
				timeDrive.setWwanThreshold(timeDriveJsonObject.getInt("wwanThreshold"));
			}
			// 设置DurationThreshold
			if(timeDriveJsonObject.has("durationThreshold")){
				timeDrive.setDurationThreshold(timeDriveJsonObject.getInt("durationThreshold"));
			}
			//设置LogCountInSingleFile
			if(timeDriveJsonObject.has("logCountInSingleFile")){
				timeDrive.setLogCountInSingleFile(timeDriveJsonObject.getInt("logCountInSingleFile"));
			}
			//设置timeDrive
			threshold.setTimeDrive(timeDrive);
		}
		//基于阈值来存储日志
		if(jsonObject.has("flockDrive")){
			JSONObject flockDriveJsonObject = jsonObject.getJSONObject("flockDrive");
			// An empty "flockDrive" object still replaces the drive, with defaults 3, 5 and 10.
			FlockDrive flockDrive = new FlockDrive();
			// 设置wifiThreshold
			if(flockDriveJsonObject.has("wifiThreshold")){
				flockDrive.setWifiThreshold(flockDriveJsonObject.getInt("wifiThreshold"));
			}
			// 设置wwanThreshold
			if(flockDriveJsonObject.has("wwanThreshold")){
				flockDrive.setWwanThreshold(flockDriveJsonObject.getInt("wwanThreshold"));
			}
			// 设置LogCountInSingleFile
			if(flockDriveJsonObject.has("logCountInSingleFile")){
				flockDrive.setLogCountInSingleFile(flockDriveJsonObject.getInt("logCountInSingleFile"));
			}
			//设置flockDrive
			threshold.setFlockDrive(flockDrive);
		}
		//上传成功后再上传的配置
		if(jsonObject.has("reportSuccessDrive")){
			JSONObject reportSuccessDriveJsonObject = jsonObject.getJSONObject("reportSuccessDrive");
			// ReportSuccessDrive fields have no initializers, so missing values stay 0.
			ReportSuccessDrive reportSuccessDrive = new ReportSuccessDrive();
			// 设置WifiThreshold
			if(reportSuccessDriveJsonObject.has("wifiThreshold")){
				reportSuccessDrive.setWifiThreshold(reportSuccessDriveJsonObject.getInt("wifiThreshold"));
			}
			// 设置wwanThreshold
			if(reportSuccessDriveJsonObject.has("wwanThreshold")){
				reportSuccessDrive.setWwanThreshold(reportSuccessDriveJsonObject.getInt("wwanThreshold"));
			}
			//设置reportSuccessDrive
			threshold.setReportSuccessDrive(reportSuccessDrive);
		}
		return threshold;
	}
	
	/**
	 * 根据Json得到延迟的配置
	 * @param jsonObject
	 * @return
	 * @throws JSONException
	 */
	private Strategy parseStrategy(JSONObject jsonObject) throws JSONException  {
		// Switches and validLogDays left out of the JSON keep the Strategy defaults.
		Strategy strategy = new Strategy(); 
		//allSwitch	总开关
		if(jsonObject.has("allSwitch")){
			strategy.setAllSwitch(jsonObject.getBoolean("allSwitch"));
		}
		//dateSwitch	时间均摊开关
		if(jsonObject.has("dateSwitch")){
			strategy.setDateSwitch(jsonObject.getBoolean("dateSwitch"));
		}
		//flockSwitch	阈值延迟开关
		if(jsonObject.has("flockSwitch")){
			strategy.setFlockSwitch(jsonObject.getBoolean("flockSwitch"));
		}
		//validLogDays	有效的log天数
		if(jsonObject.has("validLogDays")){
			strategy.setValidLogDays(jsonObject.getInt("validLogDays"));
		}
		return strategy;
	}
	
	/**
	 * 根据Json得到埋点方式的配置
	 * @param jsonObject
	 * @return
	 */
	private Model parseModel(JSONObject jsonObject) throws JSONException {
		Model model = new Model();
		// 设置 isTrackPV
		if(jsonObject.has("isTrackPV")){
			model.setTrackPV(jsonObject.getBoolean("isTrackPV"));
		}
		// 设置 isTarckClick
		if (jsonObject.has("isTarckClick")) {
			// The JSON key is spelled isTarckClick, the same as the Model property, and must match
			// what the server sends.
			model.setTarckClick(jsonObject.getBoolean("isTarckClick"));
		}
		// 设置 isTrackDom
		if (jsonObject.has("isTrackDom")) {
			model.setTrackDom(jsonObject.getBoolean("isTrackDom"));
			TrackerLog.e("specialModel:isTrackDom:" + model.isTrackDom());
		}
		// 设置 isTrackErrorLog
		if (jsonObject.has("isTrackErrorLog")) {
			model.setTrackErrorLog(jsonObject.getBoolean("isTrackErrorLog"));
		}
		return model;
	}
}
