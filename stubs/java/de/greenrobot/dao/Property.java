/*
 * Builds conditions on one column: each operator hands WhereCondition its SQL fragment and values,
 * and in or notIn emit one placeholder per value.
 */
package de.greenrobot.dao;

import java.util.Collection;

import de.greenrobot.dao.query.WhereCondition;

/** Stands in for the modified greenDAO fork: one column of a DAO's table and the conditions on it. */
public class Property {
    public final int ordinal;
    public final Class<?> type;
    public final String name;
    public final boolean primaryKey;
    public final String columnName;

    public Property(int ordinal, Class<?> type, String name, boolean primaryKey, String columnName) {
        this.ordinal = ordinal;
        this.type = type;
        this.name = name;
        this.primaryKey = primaryKey;
        this.columnName = columnName;
    }

    public WhereCondition eq(Object value) {
        return new WhereCondition(this, "=?", value);
    }

    public WhereCondition notEq(Object value) {
        return new WhereCondition(this, "<>?", value);
    }

    public WhereCondition ge(Object value) {
        return new WhereCondition(this, ">=?", value);
    }

    public WhereCondition le(Object value) {
        return new WhereCondition(this, "<=?", value);
    }

    public WhereCondition in(Object... values) {
        return new WhereCondition(this, " IN (" + marks(values.length) + ")", values);
    }

    public WhereCondition notIn(Collection<?> values) {
        return new WhereCondition(this, " NOT IN (" + marks(values.size()) + ")", values.toArray());
    }

    private static String marks(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }
}
