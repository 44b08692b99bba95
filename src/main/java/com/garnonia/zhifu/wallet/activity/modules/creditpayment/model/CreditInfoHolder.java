/*
 * Keeps a single process-wide holder for the most recently set CreditInfo, which stays null until
 * setCreditInfo is called.
 */
package com.garnonia.zhifu.wallet.activity.modules.creditpayment.model;

/**
 * 存储最新的信用支付信息
 * 
 */
public class CreditInfoHolder {

	private static CreditInfoHolder instance = null;
	
	private CreditInfo creditInfo;
	
	private CreditInfoHolder() {
		
	}

	public CreditInfo getCreditInfo() {
		return creditInfo;
	}

	public void setCreditInfo(CreditInfo creditInfo) {
		this.creditInfo = creditInfo;
	}
	
	public static CreditInfoHolder getInstance() {
		// Only the lazy creation takes the class lock; reading and setting creditInfo take no
		// lock.
		synchronized(CreditInfoHolder.class) {
			if (instance == null) {
				instance = new CreditInfoHolder();
			}
		}
		return instance;
	}
	
}
