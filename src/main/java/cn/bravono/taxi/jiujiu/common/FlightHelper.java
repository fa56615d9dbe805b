/*
 * Opens the flight database file "flight.so" at version 1 through the one-argument constructor. On
 * first open it creates the flight_number table with an integer id column and a varchar number
 * column.
 */
package cn.bravono.taxi.jiujiu.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 创建航班的数据库
 */
public class FlightHelper extends SQLiteOpenHelper {

	public static final String _TABLE_NAME = "flight_number";
	public static final String _FLIGHT_ID = "flight_id";
	public static final String _FLIGHT_NUM = "flight_num";

	private static final String _FILE_NAME = "flight.so";

	public FlightHelper(Context context, String name, CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	public FlightHelper(Context context, String name, CursorFactory factory) {
		// Without an explicit version, the schema version is 1.
		this(context, name, factory, 1);
	}

	public FlightHelper(Context context) {
		this(context, _FILE_NAME, null);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Because of "if not exists", running this against an existing table leaves the table and
		// its rows as they are.
		db.execSQL("create table if not exists " + _TABLE_NAME + "("
				+ _FLIGHT_ID + " integer, " + _FLIGHT_NUM + " varchar)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
