package com.elrelix.model.config;

/**
 * <p>用于描述服务器对UbaSDK的策略配置</p>
 * 从网络请求下来的配置信息或者从本地磁盘读取 <br />
 */
public class Config {
	/**
	 * 服务器时间戳
	 */
	private long baseTime = System.currentTimeMillis();
	/**
	 * 上传日志的地址
	 */
	private String logUrl = "http://c.analytics.example:3000/conf/";
	/**
	 * 下载配置文件的地址
	 */
	private String configUrl = "";
	/**
	 * Dom树上传的地址
	 */
	private String domUrl = "";
	/**
	 * 配置文件的版本
	 */
	private String configVer = "0.0.0";
	/**
	 * 优化策略
	 */
	private Strategy strategy = new Strategy();
	/**
	 * 埋点模式
	 */
	private Model model = new Model();
	/**
	 * 有关阈值的东西
	 */
	private Threshold threshold = new Threshold();
	
	
	
	/**
	 * @return the baseTime
	 */
	public long getBaseTime() {
		// Unless a server value replaces it, this is the device clock at construction, in
		// milliseconds.
		return baseTime;
	}
	/**
	 * @param baseTime the baseTime to set
	 */
	public void setBaseTime(long baseTime) {
		this.baseTime = baseTime;
	}
	/**
	 * @return the logUrl
	 */
	public String getLogUrl() {
		// This default is non-empty, so parseHttpConfig writes a logUrl into the saved config.json
		// even when the server sent none.
		return logUrl;
	}
	/**
	 * @param logUrl the logUrl to set
	 */
	public void setLogUrl(String logUrl) {
		this.logUrl = logUrl;
	}
	/**
	 * @return the configUrl
	 */
	public String getConfigUrl() {
		// Defaults to "", so it is left out of the saved file unless the server supplies one.
		return configUrl;
	}
	/**
	 * @param configUrl the configUrl to set
	 */
	public void setConfigUrl(String configUrl) {
		this.configUrl = configUrl;
	}
	/**
	 * @return the domUrl
	 */
	public String getDomUrl() {
		return domUrl;
	}
	/**
	 * @param domUrl the domUrl to set
	 */
	public void setDomUrl(String domUrl) {
		this.domUrl = domUrl;
	}
	/**
	 * @return the configVer
	 */
	public String getConfigVer() {
		// "0.0.0" is reported until a parsed config supplies its own version.
		return configVer;
	}
	/**
	 * @param configVer the configVer to set
	 */
	public void setConfigVer(String configVer) {
		this.configVer = configVer;
	}
	/**
	 * @return the strategy
	 */
	public Strategy getStrategy() {
		// Nested settings are created with defaults, so these getters return null only if a setter
		// was given null.
		return strategy;
	}
	/**
	 * @param strategy the strategy to set
	 */
	public void setStrategy(Strategy strategy) {
		this.strategy = strategy;
	}
	/**
	 * @return the model
	 */
	public Model getModel() {
		return model;
	}
	/**
	 * @param model the model to set
	 */
	public void setModel(Model model) {
		this.model = model;
	}
	/**
	 * @return the threshold
	 */
	public Threshold getThreshold() {
		return threshold;
	}
	/**
	 * @param threshold the threshold to set
	 */
	public void setThreshold(Threshold threshold) {
		this.threshold = threshold;
	}
	
	
}
