package de.greenrobot.dao.query;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;

/**
 * Stands in for the modified greenDAO fork: builds "WHERE ... ORDER BY ... LIMIT ? OFFSET ?" over
 * the DAO's table (alias T); where() and whereOr() add conditions that must all hold.
 */
public class QueryBuilder<T> {
    private final AbstractDao<T, ?> dao;
    private final List<WhereCondition> conditions = new ArrayList<WhereCondition>();
    private final StringBuilder order = new StringBuilder();
    private Integer limit;
    private Integer offset;

    public QueryBuilder(AbstractDao<T, ?> dao) {
        this.dao = dao;
    }

    public QueryBuilder<T> where(WhereCondition cond, WhereCondition... more) {
        conditions.add(cond);
        for (WhereCondition c : more) {
            conditions.add(c);
        }
        return this;
    }

    public QueryBuilder<T> whereOr(WhereCondition cond1, WhereCondition cond2, WhereCondition... more) {
        conditions.add(or(cond1, cond2, more));
        return this;
    }

    public WhereCondition and(WhereCondition cond1, WhereCondition cond2, WhereCondition... more) {
        return join(" AND ", cond1, cond2, more);
    }

    public WhereCondition or(WhereCondition cond1, WhereCondition cond2, WhereCondition... more) {
        return join(" OR ", cond1, cond2, more);
    }

    private WhereCondition join(String op, WhereCondition cond1, WhereCondition cond2, WhereCondition... more) {
        List<WhereCondition> all = new ArrayList<WhereCondition>();
        all.add(cond1);
        all.add(cond2);
        for (WhereCondition c : more) {
            all.add(c);
        }
        StringBuilder sql = new StringBuilder("(");
        List<Object> values = new ArrayList<Object>();
        for (WhereCondition c : all) {
            sql.append(sql.length() > 1 ? op : "").append('(').append(c.sql).append(')');
            values.addAll(c.values);
        }
        return new WhereCondition(sql.append(')').toString(), values);
    }

    public QueryBuilder<T> orderCustom(Property property, String customOrder) {
        order.append(order.length() > 0 ? "," : "").append("T.\"").append(property.columnName).append("\" ")
                .append(customOrder);
        return this;
    }

    public QueryBuilder<T> limit(int limit) {
        this.limit = limit;
        return this;
    }

    public QueryBuilder<T> offset(int offset) {
        this.offset = offset;
        return this;
    }

    public List<T> list() {
        StringBuilder sql = new StringBuilder();
        List<String> args = new ArrayList<String>();
        for (WhereCondition c : conditions) {
            sql.append(sql.length() == 0 ? "WHERE " : " AND ").append(c.sql);
            for (Object v : c.values) {
                // Booleans become 1 or 0, but a Date is sent as its toString() text here; greenDAO
                // binds a Date as its time in milliseconds.
                args.add(v == null ? null : v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v.toString());
            }
        }
        if (order.length() > 0) {
            sql.append(" ORDER BY ").append(order);
        }
        if (limit != null) {
            sql.append(" LIMIT ?");
            args.add(limit.toString());
        }
        // Added even when no limit is set; greenDAO's QueryBuilder throws IllegalStateException
        // for an offset without a limit.
        if (offset != null) {
            sql.append(" OFFSET ?");
            args.add(offset.toString());
        }
        return dao.queryRaw(sql.toString(), args.toArray(new String[args.size()]));
    }

    /** Null when no row matches; more than one row throws. */
    public T unique() {
        List<T> list = list();
        if (list.size() > 1) {
            // IllegalStateException in this stub; greenDAO throws DaoException for more than one
            // row.
            throw new IllegalStateException("Expected unique result, but count was " + list.size());
        }
        return list.isEmpty() ? null : list.get(0);
    }
}
