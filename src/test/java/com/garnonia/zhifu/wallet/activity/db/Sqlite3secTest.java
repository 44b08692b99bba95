package com.garnonia.zhifu.wallet.activity.db;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Sqlite3secTest {

    /** The encrypted file under SecureDbHelper and WalletDbManager opens only with its key and key type. */
    @Test
    public void fileOpensOnlyWithItsKeyAndKeyType() {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "wallet_sec_test");
        sqlite3sec db = new sqlite3sec(file.getPath(), 6, null, null, 0);
        assertEquals(sqlite3sec.SQLITE_OK, db.reopen("pass123".getBytes(), sqlite3sec.ET_PASSWORD));
        db.rawQuery("CREATE TABLE T (NAME TEXT, N INTEGER)");
        // Two parameter sets: the insert runs twice.
        assertEquals(sqlite3sec.SQLITE_OK, db.rawQueryArgs("INSERT INTO T VALUES (?, ?)", new Object[] { "甲", 1L, "乙", 2 }).getState());
        db.close();

        assertEquals(sqlite3sec.SQLITE_NOTADB, db.reopen("pass124".getBytes(), sqlite3sec.ET_PASSWORD));
        assertEquals(sqlite3sec.SQLITE_NO_OPEN, db.rawQuery("SELECT * FROM T").getState());
        assertEquals(sqlite3sec.SQLITE_NOTADB, db.reopen("pass123".getBytes(), sqlite3sec.ET_GESTURE));

        assertEquals(sqlite3sec.SQLITE_OK, db.reopen("pass123".getBytes(), sqlite3sec.ET_PASSWORD));
        assertEquals(sqlite3sec.SQLITE_OK, db.rekey("14789".getBytes(), sqlite3sec.ET_GESTURE));
        db.close();
        assertEquals(sqlite3sec.SQLITE_OK, db.reopen("14789".getBytes(), sqlite3sec.ET_GESTURE));
        Cursor cursor = db.query("T", new String[] { "NAME" }, "N >= ?", new String[] { "1" }, null, null, "N");
        assertEquals(2, cursor.getCount());
        cursor.moveToLast();
        assertEquals("乙", cursor.getString(0));
        db.close();
    }
}
