/*
 * Keeps property rows in the property_list table, one row per property name and username pair.
 * saveProperty queries for that pair and then inserts or updates with the column set from
 * buildValues, logging the result. deleteAll clears the table.
 */
package com.veltebex.topkeeper.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.veltebex.topkeeper.bean.PropertyBean;
import com.veltebex.topkeeper.utils.LogUtils;

public class PropertyDao {

	/**
	 * Static, so each new PropertyDao replaces the helper that every instance uses with the one
	 * from DatabaseHelper.getInstance.
	 */
	private static DatabaseHelper dbHelper;

	@SuppressWarnings("unused")
	private PropertyDao() {

	}

	public PropertyDao(Context context) {
		dbHelper = DatabaseHelper.getInstance(context);
	}

	public void saveProperty(PropertyBean propertyBean) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Nothing is saved and nothing is logged when the database is not open.
		if (db.isOpen()) {
			Cursor cursor = db.rawQuery("select * from property_list where property_name=? and username=?",
					new String[] {
					propertyBean.getPropertyName(), propertyBean.getUsername() });

			ContentValues contentValues = buildValues(propertyBean);

			// A zero count means the pair is new, so a row is inserted and ret is its row id, or
			// -1 on failure. Otherwise every matching row is overwritten and ret is the number of
			// rows changed.
			if (cursor.getCount() == 0) {
				long ret = db.insert("property_list", null,
						contentValues);
				LogUtils.logInfo("开始保存物业数据:是否成功？ ret = " + ret + " 保存的物业是："
						+ propertyBean.toString());
			} else {
				long ret = db.update("property_list",
						contentValues, "property_name=? and username=?",
						new String[] { propertyBean.getPropertyName(),
								propertyBean.getUsername() });
				LogUtils.logInfo("开始保存物业数据:更新是否成功？ ret = " + ret + " 更新的物业是："
						+ propertyBean.toString());
			}

			cursor.close();
		}
	}

	private ContentValues buildValues(PropertyBean propertyBean) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("property_name",
				propertyBean.getPropertyName());
		contentValues.put("contact_number",
				propertyBean.getContactNumber());
		contentValues.put("address", propertyBean.getAddress());
		contentValues.put("community_code",
				propertyBean.getCommunityCode());
		contentValues.put("community", propertyBean.getCommunity());
		contentValues.put("username", propertyBean.getUsername());
		return contentValues;
	}

	/**
	 * There is no where clause, so the rows of every user are removed, not only the current one.
	 */
	public void deleteAll() {

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		db.delete("property_list", null, null);
	}

}
