package com.garnonia.zhifu.wallet.activity.db;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * A DAO's columns as its Properties, in ordinal order, and the SQL type that adds one of them to an
 * older table.
 */
public class DbSchemaUtil {

	public static Property[] getProperties(Class<?> daoClass) {
		return new DaoConfig(null, daoClass).properties;
	}

	public static String getColumnType(Property property) {
		if (property.type == Double.class || property.type == Float.class
				|| property.type == double.class || property.type == float.class) {
			return "DOUBLE";
		}
		return Number.class.isAssignableFrom(property.type) || property.type.isPrimitive() ? "INTEGER" : "TEXT";
	}
}
