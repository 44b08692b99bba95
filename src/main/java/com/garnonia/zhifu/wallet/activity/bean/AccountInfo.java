package com.garnonia.zhifu.wallet.activity.bean;

import com.garnonia.zhifu.wallet.activity.request.PropertyNotifier;

import java.io.Serializable;

/**
 * Base of the account beans that screens bind to: a setter calls resetCachedValue with the name of
 * each getter whose value it changed, and every PropertyListener on getNotifier() hears of it.
 */
public class AccountInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	// Listeners are screens, so the notifier is not serialized with the bean.
	private transient PropertyNotifier notifier;

	public synchronized PropertyNotifier getNotifier() {
		if (notifier == null) {
			notifier = new PropertyNotifier(this);
		}
		return notifier;
	}

	protected void resetCachedValue(Object sender, String getterName) {
		try {
			getNotifier().firePropertyChanged(sender, getterName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
