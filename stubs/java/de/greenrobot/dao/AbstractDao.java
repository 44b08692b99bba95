package de.greenrobot.dao;

import android.database.Cursor;

import com.garnonia.zhifu.wallet.activity.db.SqlStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.QueryBuilder;

/**
 * Stands in for the modified greenDAO fork: CRUD for one entity type over DaoConfig's database.
 * Statements bind all columns in Properties order (bindValues), an update binds the key after them,
 * and rows are read with readEntity from the selected columns in the same order. With an identity
 * scope, one object stands for each key: loads answer the object already held.
 */
public abstract class AbstractDao<T, K> {
    protected final DaoConfig config;
    private final Map<String, SqlStatement> statements = new HashMap<String, SqlStatement>();
    private final String insertSql;
    private final String updateSql;
    private final String deleteSql;
    private final String byKey;
    private final String selectSql;

    public AbstractDao(DaoConfig config, AbstractDaoSession daoSession) {
        this.config = config;
        StringBuilder cols = new StringBuilder(), marks = new StringBuilder(), set = new StringBuilder(),
                select = new StringBuilder();
        for (String c : config.allColumns) {
            String sep = cols.length() > 0 ? "," : "";
            cols.append(sep).append('"').append(c).append('"');
            marks.append(sep).append('?');
            set.append(sep).append('"').append(c).append("\"=?");
            select.append(sep).append("T.\"").append(c).append('"');
        }
        String table = "\"" + config.tablename + "\"";
        byKey = " WHERE \"" + config.pkProperty.columnName + "\"=?";
        insertSql = " INTO " + table + " (" + cols + ") VALUES (" + marks + ")";
        updateSql = "UPDATE " + table + " SET " + set + byKey;
        deleteSql = "DELETE FROM " + table;
        selectSql = "SELECT " + select + " FROM " + table + " T ";
    }

    protected abstract T readEntity(Cursor cursor, int offset);

    protected abstract K readKey(Cursor cursor, int offset);

    protected abstract void readEntity(Cursor cursor, T entity, int offset);

    protected abstract void bindValues(SqlStatement stmt, T entity);

    protected abstract K updateKeyAfterInsert(T entity, long rowId);

    protected abstract K getKey(T entity);

    protected abstract boolean isEntityUpdateable();

    public String[] getAllColumns() {
        return config.allColumns;
    }

    public long insert(T entity) {
        return insert(entity, "INSERT");
    }

    public long insertOrReplace(T entity) {
        return insert(entity, "INSERT OR REPLACE");
    }

    public void insertInTx(Iterable<T> entities) {
        insertInTx(entities, "INSERT");
    }

    public void insertOrReplaceInTx(Iterable<T> entities) {
        insertInTx(entities, "INSERT OR REPLACE");
    }

    public void update(T entity) {
        SqlStatement stmt = statement(updateSql);
        synchronized (stmt) {
            bindValues(stmt, entity);
            bindKey(stmt, config.allColumns.length + 1, getKey(entity));
            stmt.execute();
        }
        attach(getKey(entity), entity);
    }

    public T load(K key) {
        Map<Object, Object> scope = config.getIdentityScope();
        @SuppressWarnings("unchecked")
        T held = scope == null || key == null ? null : (T) scope.get(key);
        if (held != null || key == null) {
            return held;
        }
        List<T> list = queryRaw(byKey, key.toString());
        return list.isEmpty() ? null : list.get(0);
    }

    public List<T> loadAll() {
        return queryRaw("");
    }

    public List<T> queryRaw(String where, String... selectionArg) {
        return loadAllAndCloseCursor(config.rawQuery(selectSql + where, selectionArg));
    }

    public QueryBuilder<T> queryBuilder() {
        return new QueryBuilder<T>(this);
    }

    public void delete(T entity) {
        deleteByKey(getKey(entity));
    }

    public void deleteByKey(K key) {
        SqlStatement stmt = statement(deleteSql + byKey);
        synchronized (stmt) {
            stmt.clearBindings();
            bindKey(stmt, 1, key);
            stmt.execute();
        }
        if (config.getIdentityScope() != null && key != null) {
            config.getIdentityScope().remove(key);
        }
    }

    public void deleteAll() {
        SqlStatement stmt = statement(deleteSql);
        synchronized (stmt) {
            stmt.execute();
        }
        if (config.getIdentityScope() != null) {
            config.getIdentityScope().clear();
        }
    }

    public void deleteInTx(Iterable<T> entities) {
        config.beginTransaction();
        boolean ok = false;
        try {
            for (T entity : entities) {
                delete(entity);
            }
            ok = true;
        } finally {
            config.endTransaction(ok);
        }
    }

    protected List<T> loadAllAndCloseCursor(Cursor cursor) {
        List<T> list = new ArrayList<T>();
        try {
            while (cursor.moveToNext()) {
                list.add(loadCurrent(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private T loadCurrent(Cursor cursor) {
        Map<Object, Object> scope = config.getIdentityScope();
        K key = scope == null ? null : readKey(cursor, 0);
        @SuppressWarnings("unchecked")
        T held = key == null ? null : (T) scope.get(key);
        if (held != null) {
            return held;
        }
        T entity = readEntity(cursor, 0);
        attach(key, entity);
        return entity;
    }

    private long insert(T entity, String verb) {
        SqlStatement stmt = statement(verb + insertSql);
        long rowId;
        synchronized (stmt) {
            bindValues(stmt, entity);
            rowId = stmt.insert();
        }
        attach(updateKeyAfterInsert(entity, rowId), entity);
        return rowId;
    }

    private void insertInTx(Iterable<T> entities, String verb) {
        config.beginTransaction();
        boolean ok = false;
        try {
            for (T entity : entities) {
                insert(entity, verb);
            }
            ok = true;
        } finally {
            config.endTransaction(ok);
        }
    }

    private void attach(Object key, T entity) {
        if (config.getIdentityScope() != null && key != null) {
            config.getIdentityScope().put(key, entity);
        }
    }

    /**
     * A null key binds NULL here, so an update or delete by a null key matches no row and fails
     * silently; greenDAO's AbstractDao throws a DaoException for a null key in both cases.
     */
    private static void bindKey(SqlStatement stmt, int index, Object key) {
        if (key instanceof Long) {
            stmt.bindLong(index, (Long) key);
        } else if (key != null) {
            stmt.bindString(index, key.toString());
        } else {
            stmt.bindNull(index);
        }
    }

    private synchronized SqlStatement statement(String sql) {
        SqlStatement stmt = statements.get(sql);
        if (stmt == null) {
            stmt = config.compileStatement(sql);
            statements.put(sql, stmt);
        }
        return stmt;
    }
}
