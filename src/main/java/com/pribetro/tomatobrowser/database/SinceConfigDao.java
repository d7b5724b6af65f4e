/*
 * Stores and reads CounterItem label and value pairs in the tomato_since_config table of a SQLite
 * database through one shared instance. getInstance builds it once, opening the database writable
 * or falling back to read-only. Each save or load reopens through the helper before running and
 * closes the helper afterwards, so the database field is reused across calls. Saves go through
 * DbOperator.insertOrUpdate keyed on the uid column, and loads run a raw query with an escaped
 * uid.
 */
package com.pribetro.tomatobrowser.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pribetro.tomatobrowser.model.item.CounterItem;

import java.util.ArrayList;

public class SinceConfigDao {
	private static SinceConfigDao instance;
	private final String dbName = "tomatosearchengine.db";
	private SQLiteDatabase database = null;

	private DatabaseHelper dbHelper;
	private final int dbVersion = 1;
	DbOperator dbOperator;
	Context context;

	private SinceConfigDao(Context context) {
		if (dbHelper == null) {
			dbHelper = new DatabaseHelper(context, dbName, dbVersion);
		}

		try {
			database = dbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			database = dbHelper.getReadableDatabase();
		}

		dbOperator = new DbOperator();
	}

	private void openDatabase() {
		if (dbHelper == null) {
			dbHelper = new DatabaseHelper(context, dbName, dbVersion);
		}

		try {
			database = dbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			database = dbHelper.getReadableDatabase();
		}

		if (dbOperator == null) {
			dbOperator = new DbOperator();
		}
	}

	/**
	 * Only the first call's context is used; later calls ignore their argument and return the
	 * instance already built.
	 */
	public static SinceConfigDao getInstance(Context context) {
		if (instance == null) {
			instance = new SinceConfigDao(context);
		}
		return instance;
	}


	// Reports true once the write went through.
	public boolean saveSinceConfig(CounterItem counterItem, String uid) {

		boolean isSuccess = false;
		if (counterItem == null || counterItem.getValue() == null) {
			return isSuccess;
		}else {
			// A writable handle left from earlier goes through openDatabase; a null or read-only
			// one is swapped for a writable one, and if that fails the save returns false.
			if(database!=null&&!database.isReadOnly()){
				openDatabase();
			}else{
				try {
					database = dbHelper.getWritableDatabase();
				} catch (SQLiteException ex) {
					return isSuccess;
				}
			}
			ContentValues counterItemValues = new ContentValues();
			// The uid column takes the item's label, while the uid argument is what insertOrUpdate
			// matches on.
			counterItemValues.put("uid", counterItem.getLabel());
			counterItemValues.put("sinced", counterItem.getValue());
			try {
				isSuccess = dbOperator.insertOrUpdate(database, "tomato_since_config", counterItemValues, "uid", uid) != -1;
			} catch (SQLiteException ex) {
				return isSuccess;
			} finally {
				// Closing the helper after each call means the next call must reopen the database.
				dbHelper.close();
			}
			return isSuccess;
		}

	}


	public ArrayList loadSinceConfigs(String word) {
		
		ArrayList counterItems = null;
		// A null word yields null rather than an empty list.
		if (word == null) {
			return counterItems;
		}else {
			if(database!=null&&!database.isReadOnly()){
				openDatabase();
			}else{
				try {
					database = dbHelper.getReadableDatabase();
				} catch (SQLiteException ex) {
					return counterItems;
				}
			}
			counterItems = new ArrayList<CounterItem>();
			CounterItem counterItem = new CounterItem();
			Cursor counterItemCursor = null;
			// sqlEscapeString wraps the word in quotes and doubles inner ones, so O'Hara becomes
			// 'O''Hara'.
			String sql = "SELECT  * FROM tomato_since_config where uid=" + DatabaseUtils.sqlEscapeString(word);
			try {
				counterItemCursor = dbOperator.rawQuery(database, sql);
				// No matching rows leaves the list empty rather than null.
				if (counterItemCursor != null && counterItemCursor.getCount() != 0) {
					while (counterItemCursor.moveToNext()) {					
						counterItem = new CounterItem();
						counterItem.setValue(counterItemCursor.getString(counterItemCursor.getColumnIndex("sinced")));
						counterItem.setLabel(counterItemCursor.getString(counterItemCursor.getColumnIndex("uid")));
						counterItems.add(counterItem);
					}
				}
			} catch (Exception e) {
				// Any failure while reading returns the rows collected before it.
				e.printStackTrace();
			} finally {
				if (counterItemCursor != null) {
					counterItemCursor.close();
				}
				dbHelper.close();
			}
			return counterItems;
		}

	}
}
