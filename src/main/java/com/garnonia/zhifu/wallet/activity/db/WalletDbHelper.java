/*
 * Creates the USER table when the database file is first made. On a version change it drops and
 * recreates the table, which discards all stored users.
 */
package com.garnonia.zhifu.wallet.activity.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WalletDbHelper extends SQLiteOpenHelper {

	public WalletDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db, false);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		dropTables(db, true);
		createTables(db, false);
	}


	public static void createTables(SQLiteDatabase db, boolean ifNotExists){
		UserDao.createTable(db, ifNotExists);
	}

	public static void dropTables(SQLiteDatabase db, boolean ifExists) {
		
		UserDao.dropTable(db, ifExists);
	}
}
