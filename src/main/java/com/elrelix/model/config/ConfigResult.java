package com.elrelix.model.config;

/**
 * <p>用于描述ConfigResult</p>
 */
public class ConfigResult {
	/**
	 * 服务器时间戳
	 */
	private long baseTime;
	/**
	 * 上传日志的地址
	 */
	private String logUrl;
	/**
	 * 下载配置文件的地址
	 */
	private String configUrl;
	/**
	 * Dom树上传的地址
	 */
	private String domUrl;
	/**
	 * 指定的优化策略
	 */
	private Strategy specifyStrategy;
	/**
	 * 指定的埋点模式
	 */
	private Model specifyModel;
	/**
	 * @return the baseTime
	 */
	public long getBaseTime() {
		// Unlike Config, nothing here has an initializer, so strings start null and baseTime
		// starts at 0.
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
	 * @return the specifyStrategy
	 */
	public Strategy getSpecifyStrategy() {
		// Corresponds to the top-level specifyStrategy key, which parseHttpConfig prefers over the
		// nested defaultStrategy.
		return specifyStrategy;
	}
	/**
	 * @param specifyStrategy the specifyStrategy to set
	 */
	public void setSpecifyStrategy(Strategy specifyStrategy) {
		this.specifyStrategy = specifyStrategy;
	}
	/**
	 * @return the specifyModel
	 */
	public Model getSpecifyModel() {
		// Corresponds to the top-level specifyModel key, which takes precedence over the nested
		// defaultModel.
		return specifyModel;
	}
	/**
	 * @param specifyModel the specifyModel to set
	 */
	public void setSpecifyModel(Model specifyModel) {
		this.specifyModel = specifyModel;
	}
}
