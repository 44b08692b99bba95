package de.greenrobot.dao.query;

import java.util.Arrays;
import java.util.List;

import de.greenrobot.dao.Property;

/** Stands in for the modified greenDAO fork: an SQL condition on table alias T with its values. */
public class WhereCondition {
    final String sql;
    final List<Object> values;

    public WhereCondition(Property property, String op, Object... values) {
        this("T.\"" + property.columnName + "\"" + op, Arrays.asList(values));
    }

    WhereCondition(String sql, List<Object> values) {
        this.sql = sql;
        this.values = values;
    }
}
