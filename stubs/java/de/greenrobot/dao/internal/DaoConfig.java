package de.greenrobot.dao.internal;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garnonia.zhifu.wallet.activity.db.SqlStatement;
import com.garnonia.zhifu.wallet.activity.db.sqlite3sec;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Stands in for the modified greenDAO fork: a DAO's table, its columns read from the DAO's nested
 * Properties class (by ordinal), its identity scope, and the database it runs on, which is either
 * an SQLiteDatabase or an encrypted db.sqlite3sec.
 */
public class DaoConfig implements Cloneable {
    public final Object db;
    public final String tablename;
    public final Property[] properties;
    public final String[] allColumns;
    public final Property pkProperty;
    private Map<Object, Object> identityScope;

    public DaoConfig(Object db, Class<?> daoClass) {
        this.db = db;
        try {
            tablename = (String) daoClass.getField("TABLENAME").get(null);
            List<Property> list = new ArrayList<Property>();
            for (Field f : Class.forName(daoClass.getName() + "$Properties").getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == Property.class) {
                    list.add((Property) f.get(null));
                }
            }
            properties = new Property[list.size()];
            for (Property p : list) {
                properties[p.ordinal] = p;
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not read the properties of " + daoClass, e);
        }
        allColumns = new String[properties.length];
        Property pk = null;
        for (int i = 0; i < properties.length; i++) {
            allColumns[i] = properties[i].columnName;
            // With more than one primary-key property the last one wins here; greenDAO sets
            // pkProperty to null unless exactly one property is a primary key.
            pk = properties[i].primaryKey ? properties[i] : pk;
        }
        pkProperty = pk;
    }

    private DaoConfig(DaoConfig source) {
        db = source.db;
        tablename = source.tablename;
        properties = source.properties;
        allColumns = source.allColumns;
        pkProperty = source.pkProperty;
    }

    @Override
    public DaoConfig clone() {
        return new DaoConfig(this);
    }

    public void initIdentityScope(IdentityScopeType type) {
        // This stub uses a plain synchronized map that holds its entities strongly, whereas
        // greenDAO's Session scope is an IdentityScopeLong or IdentityScopeObject that keeps weak
        // references.
        identityScope = type == IdentityScopeType.None ? null : Collections.synchronizedMap(new HashMap<Object, Object>());
    }

    public Map<Object, Object> getIdentityScope() {
        return identityScope;
    }

    public Cursor rawQuery(String sql, String[] args) {
        return db instanceof sqlite3sec ? ((sqlite3sec) db).rawQuery(sql, args) : ((SQLiteDatabase) db).rawQuery(sql, args);
    }

    public SqlStatement compileStatement(String sql) {
        if (db instanceof sqlite3sec) {
            sqlite3sec sec = (sqlite3sec) db;
            return new SqlStatement(sec.dbHandle, sec.prepareStatement(sql));
        }
        return new SqlStatement(((SQLiteDatabase) db).compileStatement(sql));
    }

    public void beginTransaction() {
        if (db instanceof sqlite3sec) {
            ((sqlite3sec) db).beginTransaction();
        } else {
            ((SQLiteDatabase) db).beginTransaction();
        }
    }

    public void endTransaction(boolean successful) {
        if (db instanceof sqlite3sec) {
            if (successful) {
                ((sqlite3sec) db).commitTransaction();
            } else {
                ((sqlite3sec) db).rollbackTransaction();
            }
        } else {
            if (successful) {
                ((SQLiteDatabase) db).setTransactionSuccessful();
            }
            ((SQLiteDatabase) db).endTransaction();
        }
    }
}
