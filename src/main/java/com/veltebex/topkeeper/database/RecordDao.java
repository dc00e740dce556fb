/*
 * Keeps records in the record table and tracks whether each one has been uploaded. saveRecord
 * always inserts a new row. getPendingRecords reads the current user's rows whose upload_state
 * equals RecordBean.UPLOAD_FAILED, and markUploaded later sets those rows to UPLOAD_SUCCESS by id.
 * Records must therefore come from the table through cursorToRecord, which fills in the id, before
 * they can be marked. getRecordsByUser lists one operator's rows, newest event_time first. Both
 * readers share cursorToRecord and return null, not an empty list, when nothing matches.
 */
package com.veltebex.topkeeper.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.veltebex.topkeeper.bean.RecordBean;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

public class RecordDao {

	/**
	 * Public and static: every constructor call replaces the helper that all instances share, and
	 * other code can reach it directly.
	 */
	public static DatabaseHelper dbHelper;

	public RecordDao(Context context) {
		dbHelper = DatabaseHelper.getInstance(context);
	}

	/**
	 * There is no duplicate check, so saving the same bean twice gives two rows. The id is not put
	 * here, so its value comes from the table itself.
	 */
	public void saveRecord(RecordBean recordBean) {
		LogUtils.logInfo("save record :" + recordBean.toString());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			ContentValues contentValues = new ContentValues();
			contentValues.put("dev_mac", recordBean.getDevMac());
			contentValues.put("dev_name", recordBean.getDevName());
			contentValues.put("dev_sn", recordBean.getDevSn());
			contentValues.put("upload_state",
					recordBean.getUpload());
			contentValues.put("event_time",
					recordBean.getEventTime());
			contentValues.put("action_time",
					recordBean.getActionTime());
			contentValues.put("op_time", recordBean.getOptime());
			contentValues.put("op_ret", recordBean.getOpRet());
			contentValues.put("op_user", recordBean.getOpUser());

			long ret = db.insert("record", null, contentValues);
			LogUtils.logInfo("开始保存开门记录:是否成功？ ret = " + ret + " 保存的设备是："
					+ recordBean.toString());
		}
	}

	// Records of the current user that are still waiting to be uploaded
	public ArrayList<RecordBean> getPendingRecords() {

		// Stays null when no row matches, so callers must check for null before iterating.
		ArrayList<RecordBean> records = null;
		// The user filter comes from the stored username preference, not from a parameter, so it
		// follows whoever is logged in.
		String username = PreferenceUtils
				.getStringPreference("username");

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "select * from record where op_user=? and upload_state=?";

		// rawQuery binds only strings, so the state constant is passed as its decimal text.
		Cursor cursor = db.rawQuery(sql,
				new String[] { username, Integer.toString(RecordBean.UPLOAD_FAILED) });
		if (cursor.getCount() == 0) {
			cursor.close();
			return records;
		}
		if (cursor.moveToFirst()) {
			records = new ArrayList<RecordBean>();
			while (!cursor.isAfterLast()) {
				RecordBean recordBean = cursorToRecord(cursor);
				records.add(recordBean);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return records;
	}

	/**
	 * Reads each field by column name, so column order in select * does not matter. event_time is
	 * read as text, while action_time, op_time and op_ret are read as ints.
	 */
	private RecordBean cursorToRecord(Cursor cursor) {
		RecordBean recordBean = new RecordBean();
		recordBean.setId(cursor.getInt(cursor.getColumnIndex("id")));
		recordBean.setOpUser(cursor.getString(cursor
				.getColumnIndex("op_user")));
		recordBean.setDevName(cursor.getString(cursor
				.getColumnIndex("dev_name")));
		recordBean.setDevMac(cursor.getString(cursor
				.getColumnIndex("dev_mac")));
		recordBean.setDevSn(cursor.getString(cursor
				.getColumnIndex("dev_sn")));
		recordBean.setUpload(cursor.getInt(cursor
				.getColumnIndex("upload_state")));
		recordBean.setEventTime(cursor.getString(cursor
				.getColumnIndex("event_time")));
		recordBean.setActionTime(cursor.getInt(cursor
				.getColumnIndex("action_time")));
		recordBean.setOptime(cursor.getInt(cursor
				.getColumnIndex("op_time")));
		recordBean.setOpRet(cursor.getInt(cursor
				.getColumnIndex("op_ret")));
		return recordBean;
	}

	/**
	 * Rows are matched by id, so only the records that were sent and accepted are marked.
	 */
	public void markUploaded(ArrayList<RecordBean> records) {
		// A null or empty list returns before the database is opened.
		if (records == null || records.size() <= 0)
			return;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			for (RecordBean recordBean : records) {

				ContentValues contentValues = new ContentValues();
				contentValues.put("upload_state", RecordBean.UPLOAD_SUCCESS);
				// Each record is its own update. A record whose id matches no row changes nothing.
				db.update("record", contentValues,
						"id=?", new String[] {
								String.valueOf(recordBean.getId()) });
			}
		}

	}

	public List<RecordBean> getRecordsByUser(String operator) {

		List<RecordBean> records = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "select * from record where op_user=? order by event_time DESC ";
		Cursor cursor = db.rawQuery(sql, new String[] { operator });
		// Returns null rather than an empty list when the operator has no rows.
		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		}
		if (cursor.moveToFirst()) {
			records = new ArrayList<RecordBean>();
			while (!cursor.isAfterLast()) {
				RecordBean recordBean = cursorToRecord(cursor);
				records.add(recordBean);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return records;
	}

}
