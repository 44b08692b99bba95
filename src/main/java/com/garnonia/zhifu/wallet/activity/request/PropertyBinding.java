/*
 * Copies one property from an AccountInfo onto another object by reflection. The constructor
 * resolves a no-argument getter on the source and a one-argument setter on the target, then
 * applies the binding once. apply can be called again later to copy the current value, optionally
 * passed through a Format first.
 */
package com.garnonia.zhifu.wallet.activity.request;

import com.garnonia.zhifu.wallet.activity.bean.AccountInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.Format;

public class PropertyBinding {
	private Object target;
	private AccountInfo source;
	private String getterPath;
	private String setterName;
	private Format format;
	private Class<?> valueType;
	Method getter;
	Method setter;

	public PropertyBinding(AccountInfo source, String getterPath,
			Object target, String setterName, Class<?> valueType, Format format) {
		this.target = target;
		this.getterPath = getterPath;
		this.source = source;
		this.setterName = setterName;
		this.valueType = valueType;
		this.format = format;
		try {
			// Declared methods are tried first. On NoSuchMethodException the fallback searches
			// public methods: the getter on the source class, inherited ones included, and the
			// setter only on the target's superclass.
			getter = source.getClass().getDeclaredMethod(getterPath);
			setter = target.getClass().getDeclaredMethod(setterName, valueType);

		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			try {
				if (getter == null)
					getter = source.getClass().getMethod(getterPath);
				setter = target.getClass().getSuperclass()
						.getMethod(setterName, valueType);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		apply();
	}

	public AccountInfo getSource() {
		return source;
	}

	public String getGetterPath() {
		return getterPath;
	}

	public void apply() {
		try {
			Object value = getter.invoke(source);
			// Format.format returns a String, so when a format is given the setter's valueType
			// must accept a String.
			if (format != null)
				value = format.format(value);
			setter.invoke(target, value);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
}
