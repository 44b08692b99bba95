/*
 * Keeps a list of PropertyListeners and calls each one, in the order added, when a property change
 * is fired.
 */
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

	public void addListener(PropertyListener listener) {
		// Duplicates, judged by equals, are skipped, so each listener is called once per firing.
		if (!listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	public void removeListener(PropertyListener listener) {
		listeners.removeElement(listener);
	}

	public void firePropertyChanged(Object sender, String propertyName)
			throws NoSuchMethodException, NoSuchFieldException {
		Iterator<PropertyListener> iter = listeners.iterator();
		while (iter.hasNext()) {
			PropertyListener listener = iter.next();
			// Argument, access and invocation errors are printed and the loop moves on, but
			// NoSuchMethodException and NoSuchFieldException propagate and skip the remaining
			// listeners.
			try {
				listener.onPropertyChanged(sender, propertyName);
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
