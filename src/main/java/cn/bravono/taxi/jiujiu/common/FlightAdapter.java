/*
 * Works on the flight-number table defined by FlightHelper through one writable database opened in
 * the constructor and kept for all calls. Each method runs inside its own transaction. Single
 * inserts and single statements print and drop their errors, putList passes the error on, and the
 * search returns every stored number containing the text given.
 */
package cn.bravono.taxi.jiujiu.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**包含所有航班号的数据库操作*/
public class FlightAdapter {
	private FlightHelper fh ;
	protected SQLiteDatabase mSQLiteDatabase;
	
	public FlightAdapter(Context mContext) {
		fh = new FlightHelper( mContext);
		// Opening the database here runs FlightHelper.onCreate on first use, so the table exists
		// before any method is called.
		mSQLiteDatabase = fh.getWritableDatabase();
	}
	
	public void close(){
		if(fh != null)
			fh.close();
	}
	
	/**
	 * Only flight_num is written; flight_id is left null. On failure the transaction ends without
	 * being marked successful, so the insert is rolled back.
	 */
	public void putValue(String num){
		try {
			mSQLiteDatabase.beginTransaction();
			ContentValues cv = new ContentValues();
			cv.put(FlightHelper._FLIGHT_NUM, num);
			mSQLiteDatabase.insert(FlightHelper._TABLE_NAME, null, cv);
			mSQLiteDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			mSQLiteDatabase.endTransaction();
		}
	}
	
	/**
	 * Runs one statement as given; a failure is printed and rolled back, and the caller is not
	 * told.
	 */
	public void putSql(String sql){
		try {
			mSQLiteDatabase.beginTransaction();
			mSQLiteDatabase.execSQL(sql);
			mSQLiteDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			mSQLiteDatabase.endTransaction();
		}
	}
	
	/**
	 * All statements share one transaction: if any of them fails, none are committed, and the
	 * failure reaches the caller.
	 */
	public void putList(ArrayList<String> list){
		try {
			mSQLiteDatabase.beginTransaction();
			for (int i = 0;i<list.size();i++){
				mSQLiteDatabase.execSQL(list.get(i));
			}
			mSQLiteDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			// Only unchecked exceptions can reach this point, so rethrowing needs no throws clause
			// on the method.
			throw e;
		}finally{
			mSQLiteDatabase.endTransaction();
		}
	}
	
	public ArrayList<String> findFlightListByNum(String num){
		ArrayList<String> list = new ArrayList<String>();
		Cursor c = null;
		try {
			mSQLiteDatabase.beginTransaction();
			String sql = "SELECT "+FlightHelper._FLIGHT_NUM +" FROM "+ FlightHelper._TABLE_NAME +" WHERE "+
			FlightHelper._FLIGHT_NUM+" LIKE ?";
			// The text is bound as a parameter and wrapped in %, so it matches anywhere in the
			// number: "CA1" finds "CA1813". A % or _ inside num still acts as a wildcard.
			c = mSQLiteDatabase.rawQuery(sql, new String[] { "%" + num + "%" });
			while (c.moveToNext()){
				String number = c.getString(c.getColumnIndex(FlightHelper._FLIGHT_NUM));
				list.add(number);
			}
			mSQLiteDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			// Any failure returns an empty list rather than partial results. The finally block
			// still ends the transaction and closes the cursor.
			return new ArrayList<String>();
		}finally{
			mSQLiteDatabase.endTransaction();
			if(c!=null)
			c.close();
		}
		return list;
	}
}
