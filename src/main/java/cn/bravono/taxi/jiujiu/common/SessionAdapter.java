/*
 * Reads and writes string values by key in a single SQLite table created by the nested
 * SessionHelper. The key column is the primary key, so set replaces any existing row and get finds
 * at most one match.
 */
package cn.bravono.taxi.jiujiu.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 保存登录信息等键值的数据库操作。
 * 每次操作都重新取得数据库，所以close()之后仍可继续使用；所有实例共用一把锁，可在多个线程中使用。
 */
public class SessionAdapter {
	private static final Object LOCK = new Object();

	private SessionHelper helper;

	public SessionAdapter(Context context) {
		helper = new SessionHelper(new DatabaseContext(context));
	}

	/**
	 * 没有保存过的键返回null
	 */
	public String get(String key) {
		synchronized (LOCK) {
			Cursor c = null;
			try {
				// The database is opened writable even for reads; the helper creates the file and
				// runs onCreate on first use.
				SQLiteDatabase db = helper.getWritableDatabase();
				c = db.query(SessionHelper._TABLE_NAME, new String[] { SessionHelper._VALUE },
						SessionHelper._KEY + " = ?", new String[] { key }, null, null, null);
				// A missing key returns null, and a stored null value also returns null, so the
				// two cases look the same to callers.
				if (c.moveToFirst()) {
					return c.getString(0);
				}
			} finally {
				// Runs in finally, so the cursor is closed even when the value is returned from
				// inside the try block.
				if (c != null)
					c.close();
			}
			return null;
		}
	}

	/**
	 * 已有的键覆盖原值
	 */
	public void set(String key, String value) {
		synchronized (LOCK) {
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(SessionHelper._KEY, key);
			cv.put(SessionHelper._VALUE, value);
			// CONFLICT_REPLACE removes the existing row with the same key and inserts the new one.
			db.insertWithOnConflict(SessionHelper._TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	public void close() {
		synchronized (LOCK) {
			helper.close();
		}
	}

	/**
	 * 创建键值表
	 */
	static class SessionHelper extends SQLiteOpenHelper {
		static final String _TABLE_NAME = "session";
		static final String _KEY = "session_key";
		static final String _VALUE = "session_value";

		private static final String _FILE_NAME = "session.so";

		SessionHelper(Context context) {
			// Schema version 1; onUpgrade does nothing.
			super(context, _FILE_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The primary key on the key column is what makes set behave as an upsert.
			db.execSQL("create table if not exists " + _TABLE_NAME + "(" + _KEY + " varchar primary key, "
					+ _VALUE + " varchar)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
