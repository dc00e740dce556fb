/*
 * Keeps settings per user and per device in device_system_info, one row per username and dev_mac
 * pair. saveSystemInfo hands an insert-or-update on that pair to a BackgroundTask and returns
 * nothing, so callers get no result from the write. getSystemInfo and deleteSystemInfo run
 * directly in the calling method. buildValues and cursorToBean map the same nine columns, so the
 * two must change together.
 */
package com.veltebex.topkeeper.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.veltebex.topkeeper.bean.SystemInfoBean;

public class SystemInfoDao {

	/**
	 * Static, so each new SystemInfoDao replaces the helper that all instances use.
	 */
	private static DatabaseHelper dbHelper;

	public SystemInfoDao(Context context) {
		dbHelper = DatabaseHelper.getInstance(context);
	}

	// Inserts or updates the row off the calling thread
	public void saveSystemInfo(final SystemInfoBean deviceSystemInfo) {
		// The bean is declared final so that the anonymous task can capture it. The database work
		// happens inside doInBackground once execute is called.
		new BackgroundTask<Void>() {

			@Override
			protected Void doInBackground() {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				if (db.isOpen()) {
					Cursor cursor = db.rawQuery("select * from device_system_info where username=? and dev_mac=?",
							new String[] {
							deviceSystemInfo.getUsername(),
							deviceSystemInfo.getDevMac() });

					ContentValues contentValues = buildValues(deviceSystemInfo);
					// A zero count means the pair is new, so a row is inserted. Otherwise the
					// matching rows are overwritten with all nine columns.
					if (cursor.getCount() == 0) {
						db.insert("device_system_info", null,
								contentValues);
					} else {
						db.update("device_system_info",
								contentValues, "username=? and dev_mac=?",
								new String[] {
										deviceSystemInfo.getUsername(),
										deviceSystemInfo.getDevMac() });
					}

					cursor.close();

				}
				// The task's type is Void, so null is the only value it can return.
				return null;
			}
		}.execute();
	}

	/**
	 * Unlike saving, the delete runs directly in this method rather than through a BackgroundTask.
	 */
	public void deleteSystemInfo(SystemInfoBean systemInfoBean) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			db.delete("device_system_info", "username=? and dev_mac=?", new String[] {
					systemInfoBean.getUsername(), systemInfoBean.getDevMac() });
		}
	}

	public SystemInfoBean getSystemInfo(String username, String devMac) {
		SystemInfoBean systemInfo = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			Cursor cursor = db.rawQuery("select * from device_system_info where username=? and dev_mac=?",
					new String[] {
							username, devMac });
			// Returns null when no row matches the pair.
			if(cursor.getCount()==0){
				cursor.close();
				return null;
			}
			if (cursor.moveToFirst()) {
				// If several rows match, each one replaces the last, so the bean from the final
				// row read is returned.
				while (!cursor.isAfterLast()) {

					systemInfo = cursorToBean(cursor);
					cursor.moveToNext();
				}

			}
			cursor.close();
		}
		return systemInfo;
	}

	/**
	 * Every setting except username and dev_mac is read as an int, matching the values that
	 * buildValues puts.
	 */
	private SystemInfoBean cursorToBean(Cursor cursor) {
		SystemInfoBean deviceSystemInfo = new SystemInfoBean();
		deviceSystemInfo.setUsername(cursor.getString(cursor
				.getColumnIndex("username")));
		deviceSystemInfo.setDevMac(cursor.getString(cursor
				.getColumnIndex("dev_mac")));
		deviceSystemInfo.setWiegand(cursor.getInt(cursor
				.getColumnIndex("wiegand")));
		deviceSystemInfo.setRegCardNum(cursor.getInt(cursor
				.getColumnIndex("reg_card_num")));
		deviceSystemInfo.setOpenDelay(cursor.getInt(cursor
				.getColumnIndex("open_delay")));
		deviceSystemInfo.setRegPhoneNum(cursor.getInt(cursor
				.getColumnIndex("reg_phone_num")));
		deviceSystemInfo.setVersion(cursor.getInt(cursor
				.getColumnIndex("version")));
		deviceSystemInfo.setControlWay(cursor.getInt(cursor
				.getColumnIndex("control_way")));
		deviceSystemInfo.setMaxContainer(cursor.getInt(cursor
				.getColumnIndex("max_container")));
		return deviceSystemInfo;
	}

	private ContentValues buildValues(SystemInfoBean deviceSystemInfo) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("username",
				deviceSystemInfo.getUsername());
		contentValues.put("dev_mac",
				deviceSystemInfo.getDevMac());
		contentValues.put("wiegand",
				deviceSystemInfo.getWiegand());
		contentValues.put("open_delay",
				deviceSystemInfo.getOpenDelay());
		contentValues.put("reg_card_num",
				deviceSystemInfo.getRegCardNum());
		contentValues.put("reg_phone_num",
				deviceSystemInfo.getRegPhoneNum());
		contentValues.put("version",
				deviceSystemInfo.getVersion());
		contentValues.put("control_way",
				deviceSystemInfo.getControlWay());
		contentValues.put("max_container",
				deviceSystemInfo.getMaxContainer());
		return contentValues;
	}
}
