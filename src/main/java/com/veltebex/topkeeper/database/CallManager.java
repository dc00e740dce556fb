/*
 * Reads and replaces the dev_list rows of one user through the DatabaseHelper instance returned by
 * getInstance. getDevKeys turns each row into a DevKeyBean, ordered by order_num. saveDevKeys
 * swaps the whole set inside one transaction, so a failure part way leaves the old rows in place.
 * findByUsername and findDevKeys return exactly what getDevKeys returns.
 */
package com.veltebex.topkeeper.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.veltebex.topkeeper.bean.DevKeyBean;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for dev_list, the video door stations a user can call.
 */
public class CallManager {

	private DatabaseHelper dbHelper;

	public CallManager(Context context) {
		dbHelper = DatabaseHelper.getInstance(context);
	}

	/**
	 * The user's stations in their order_num order.
	 */
	public ArrayList<DevKeyBean> getDevKeys(String username) {
		ArrayList<DevKeyBean> devKeys = new ArrayList<DevKeyBean>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Columns are looked up by name, so the table's column order does not matter to the
		// mapping below.
		Cursor cursor = db.rawQuery("select * from dev_list where username=? order by order_num", new String[]{username});
		while (cursor.moveToNext()) {
			DevKeyBean bean = new DevKeyBean();
			bean.setUsername(cursor.getString(cursor.getColumnIndex("username")));
			bean.setCommunity_code(cursor.getString(cursor.getColumnIndex("community_code")));
			bean.setDev_name(cursor.getString(cursor.getColumnIndex("dev_name")));
			bean.setDev_sn(cursor.getString(cursor.getColumnIndex("dev_sn")));
			bean.setDev_voip_account(cursor.getString(cursor.getColumnIndex("dev_voip_account")));
			bean.setDev_type(cursor.getInt(cursor.getColumnIndex("dev_type")));
			bean.setOrderNum(cursor.getInt(cursor.getColumnIndex("order_num")));
			devKeys.add(bean);
		}
		cursor.close();
		return devKeys;
	}

	/**
	 * Replaces the user's stations with the given ones. Runs on the calling thread.
	 */
	public void saveDevKeys(String username, List<DevKeyBean> devKeys) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// The old rows go first, so the stored set is exactly the given list; an empty list
			// leaves the user with no stations.
			db.delete("dev_list", "username=?", new String[]{username});
			for (DevKeyBean bean : devKeys) {
				ContentValues values = new ContentValues();
				// The username comes from the parameter, not from the bean, so every inserted row
				// belongs to this user whatever the bean holds.
				values.put("username", username);
				values.put("community_code", bean.getCommunity_code());
				values.put("dev_name", bean.getDev_name());
				values.put("dev_sn", bean.getDev_sn());
				values.put("dev_voip_account", bean.getDev_voip_account());
				values.put("dev_type", bean.getDev_type());
				values.put("order_num", bean.getOrderNum());
				db.insert("dev_list", null, values);
			}
			// Without this mark endTransaction rolls back, so an exception from the delete or from
			// any insert undoes the whole replacement.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public ArrayList<DevKeyBean> findByUsername(String username) {
		return getDevKeys(username);
	}

	public ArrayList<DevKeyBean> findDevKeys(String username) {
		return getDevKeys(username);
	}
}
