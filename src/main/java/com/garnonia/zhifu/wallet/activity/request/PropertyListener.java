/*
 * Listener contract for property changes; implementations receive the sender and property name and
 * may throw reflection exceptions.
 */
package com.garnonia.zhifu.wallet.activity.request;

import java.lang.reflect.InvocationTargetException;
import java.util.EventListener;

public interface PropertyListener extends EventListener {
	public void onPropertyChanged(Object sender, String propertyName)
			throws NoSuchMethodException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException,
			NoSuchFieldException;
}
