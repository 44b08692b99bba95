package com.garnonia.zhifu.wallet.activity.request;

import java.lang.reflect.InvocationTargetException;
import java.util.EventObject;
import java.util.Iterator;
import java.util.Vector;

public class PropertyNotifier extends EventObject {
	private static final long serialVersionUID = -8945628040296330426L;

	private Object origin;
	private Vector<PropertyListener> listeners = new Vector<PropertyListener>();

	public PropertyNotifier(Object source) {
		super(source);
		origin = source;
	}

	public void addListener(PropertyListener k) {
		if (!listeners.contains(k)) {
			listeners.addElement(k);
		}
	}

	public void removeListener(PropertyListener k) {
		listeners.removeElement(k);
	}

	public void firePropertyChanged(Object sender, String propertyName)
			throws NoSuchMethodException, NoSuchFieldException {
		Iterator<PropertyListener> iter = listeners.iterator();
		while (iter.hasNext()) {
			PropertyListener dl = iter.next();
			try {
				dl.onPropertyChanged(sender, propertyName);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}
}
