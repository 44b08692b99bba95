/*
 * Gives one statement interface over either an Android SQLiteStatement or a native sqlite3sec
 * statement handle together with its database handle. Each method forwards to whichever is set.
 * When neither is set, calls do nothing and insert returns -1.
 */
package com.garnonia.zhifu.wallet.activity.db;

import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

/**
 * 统一接口：封装 SQLiteStatement 或 sqlite3sec 的语句句柄
 * 
 */
public class SqlStatement
{
  private SQLiteStatement statement = null;
  /**
   * A value of 0 means there is no native statement; the native path runs only when this is
   * nonzero.
   */
  private int stmtHandle = 0;
  /**
   * Used only for error codes, change counts and the last row id; it is not owned or closed here.
   */
  private int dbHandle = 0;

  public SqlStatement(SQLiteStatement sqliteStatement) {
    statement = sqliteStatement;
    stmtHandle = 0;
    dbHandle = 0;
  }

  public SqlStatement(int handle, int stmt) {
    statement = null;
    stmtHandle = stmt;
    dbHandle = handle;
  }

  public void execute() {
    if (statement != null) {
      statement.execute();
    } else if (stmtHandle != 0) {
      // Reset before step lets the same statement run again with its current bindings. A step
      // that does not finish throws, as SQLiteStatement.execute does.
      sqlite3sec.sqlite3_reset(stmtHandle);
      if (sqlite3sec.sqlite3_step(stmtHandle) != sqlite3sec.SQLITE_DONE)
        throw new SQLException("error code " + sqlite3sec.sqlite3_errcode(dbHandle));
    }
  }

  public long insert() {
    long lret = -1;
    if (statement != null) {
      lret = statement.executeInsert();
    } else if (stmtHandle != 0) {
      sqlite3sec.sqlite3_reset(stmtHandle);
      sqlite3sec.sqlite3_step(stmtHandle);

      lret = -1;
      // Native failures are not thrown here. The result is -1 unless the step changed at least one
      // row, and in that case it is the last inserted row id.
      if (sqlite3sec.sqlite3_changes(dbHandle) > 0) {
        lret = sqlite3sec.sqlite3_last_insert_rowid(dbHandle);
      }
      sqlite3sec.sqlite3_errcode(dbHandle);
    }

    return lret;
  }

  public void bindLong(int index, long value) {
    if (statement != null) {
      statement.bindLong(index, value);
    } else if (stmtHandle != 0) {
      sqlite3sec.sqlite3_bind_int64(stmtHandle, index, value);
      sqlite3sec.sqlite3_errcode(dbHandle);
    }
  }

  public void bindString(int index, String value) {
    if (statement != null) {
      statement.bindString(index, value);
    } else if (stmtHandle != 0) {
      sqlite3sec.sqlite3_bind_text(stmtHandle, index, value, sqlite3sec.SQLITE_TRANSIENT);
      sqlite3sec.sqlite3_errcode(dbHandle);
    }
  }

  public void bindNull(int index) {
    if (statement != null) {
      statement.bindNull(index);
    } else if (stmtHandle != 0) {
      sqlite3sec.sqlite3_bind_null(stmtHandle, index);
      sqlite3sec.sqlite3_errcode(dbHandle);
    }
  }

  public void bindDouble(int index, double value) {
    if (statement != null) {
      statement.bindDouble(index, value);
    } else if (stmtHandle != 0) {
      sqlite3sec.sqlite3_bind_double(stmtHandle, index, value);
      sqlite3sec.sqlite3_errcode(dbHandle);
    }
  }

  public void clearBindings() {
    if (statement != null) {
      statement.clearBindings();
    } else if (stmtHandle != 0) {
      sqlite3sec.sqlite3_clear_bindings(stmtHandle);
      // The native path also resets the statement, so the next execute or insert starts from the
      // beginning.
      sqlite3sec.sqlite3_reset(stmtHandle);
      sqlite3sec.sqlite3_errcode(dbHandle);
    }

  }

  @Override
  protected void finalize() {
    // Frees the native statement when the object is collected. Zeroing both handles makes any
    // later call skip the native path.
    if (stmtHandle != 0) {
      if (stmtHandle != 0) {
        sqlite3sec.sqlite3_finalize(stmtHandle);
      }
      stmtHandle = 0;
      sqlite3sec.sqlite3_errcode(dbHandle);
      dbHandle = 0;
    }
  }
}
