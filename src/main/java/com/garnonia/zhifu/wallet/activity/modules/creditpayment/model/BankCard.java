/*
 * Bank card that adds a display name to the inherited BankCardInfo fields. CardListAdapter shows
 * this name in each row.
 */
package com.garnonia.zhifu.wallet.activity.modules.creditpayment.model;

import com.garnonia.zhifu.wallet.activity.bean.BankCardInfo;

public class BankCard extends BankCardInfo {

	private static final long serialVersionUID = 1L;
	private String bankCardFullName;

	public String getBankCardFullName() {
		return bankCardFullName;
	}

	public void setBankCardFullName(String bankCardFullName) {
		this.bankCardFullName = bankCardFullName;
	}
}
