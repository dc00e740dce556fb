/*
 * Stores RoomBean records in the SQLite table room_list, where a room is identified by the pair
 * community_code and room_id. saveRoom looks for that pair and then inserts or overwrites every
 * column, and findAll reads all rows back into beans. Unlike AccessDevDao, each instance builds
 * its own DatabaseHelper, and every method runs its SQL directly inside the call. getInstance
 * hands out one shared instance, but the public constructor also allows extra ones.
 */
package com.veltebex.topkeeper.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.veltebex.topkeeper.bean.RoomBean;
import com.veltebex.topkeeper.utils.LogUtils;

import java.util.ArrayList;

@SuppressLint("UseSparseArrays")
public class RoomDao {
	
	/**
	 * Created on the first getInstance call, so the Context passed then is the one kept; Context
	 * arguments on later calls are ignored.
	 */
	private static RoomDao instance;
	private DatabaseHelper dbHelper;
	
	public RoomDao(Context context){
		// Each RoomDao makes its own DatabaseHelper, not a shared helper instance.
		dbHelper = new DatabaseHelper(context);
	}
	
	public static RoomDao getInstance(Context context){
		if(instance == null){
			instance = new RoomDao(context);
		}
		return instance;
	}
	
	public void saveRoom(RoomBean bean){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if(db.isOpen()){
			long ret = -1;
			// room_id is matched as a string through String.valueOf. A new pair is inserted and an
			// existing pair is overwritten.
			Cursor cursor = db.rawQuery("select * from room_list where community_code=? and room_id=?", new String[] {bean.getCommunity_code(), String.valueOf(bean.getRoom_id())});
			ContentValues values = toContentValues(bean);
			if(cursor.getCount() == 0){
				// ret holds the new row id here, or -1 on failure, and the number of rows changed
				// in the update branch; it is only logged.
				ret = db.insert("room_list", null, values);
				LogUtils.logInfo("开始保存门禁数据:是否成功？ ret = " + ret + " 保存的设备是：" + bean.toString());
			}else{
				ret = db.update("room_list", values, "community_code=? and room_id=?", 
						new String[] {bean.getCommunity_code(), String.valueOf(bean.getRoom_id())});
				LogUtils.logInfo("开始保存门禁数据:更新是否成功？ ret = " + ret + " 更新的设备是：" + bean.toString());
			}
			cursor.close();
		}
	}

	/**
	 * Every column is always written, so an update replaces all stored fields with the bean's
	 * current values, nulls included.
	 */
	private ContentValues toContentValues(RoomBean bean) {
		ContentValues values = new ContentValues();
		values.put("community_code", bean.getCommunity_code());
		values.put("community", bean.getCommunity());
		values.put("building", bean.getBuilding());
		values.put("room_code", bean.getRoom_code());
		values.put("room_name", bean.getRoom_name());
		values.put("room_id", bean.getRoom_id());
		values.put("start_datetime", bean.getStart_datetime());
		values.put("end_datetime", bean.getEnd_datetime());
		values.put("relationship", bean.getRelationship());
		values.put("room_qrcode", bean.getRoomQrcode());
		values.put("owner_name", bean.getOwnerName());
		values.put("owner_phone", bean.getOwnerPhone());
		values.put("room_size", bean.getRoomSize());
		values.put("use_status", bean.getUseStatus());
		values.put("orientation", bean.getOrientation());
		values.put("decor_grade", bean.getDecorGrade());
		return values;
	}
	
	/**
	 * Removes every room row, using the handle returned by getReadableDatabase.
	 */
	public void deleteAll(){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		db.delete("room_list", null, null);
	}
	
	public ArrayList<RoomBean> findAll(){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from room_list", null);
		ArrayList<RoomBean> beans = new ArrayList<RoomBean>();
		// An empty table returns null, not an empty list, so callers of findAll must check for
		// null.
		if(cursor.getCount()==0){
			beans = null;
			cursor.close();
		}else{
			if(cursor.moveToFirst()){
				while(!cursor.isAfterLast()){
					RoomBean bean = new RoomBean();
					bean.community_code = cursor.getString(cursor.getColumnIndex("community_code"));
					bean.community = cursor.getString(cursor.getColumnIndex("community"));
					bean.building = cursor.getString(cursor.getColumnIndex("building"));
					bean.room_code = cursor.getString(cursor.getColumnIndex("room_code"));
					bean.room_name = cursor.getString(cursor.getColumnIndex("room_name"));
					bean.room_id = cursor.getString(cursor.getColumnIndex("room_id"));
					bean.start_datetime = cursor.getString(cursor.getColumnIndex("start_datetime"));
					bean.end_datetime = cursor.getString(cursor.getColumnIndex("end_datetime"));
					bean.relationship = cursor.getInt(cursor.getColumnIndex("relationship"));
					bean.room_qrcode = cursor.getString(cursor.getColumnIndex("room_qrcode"));
					bean.owner_name = cursor.getString(cursor.getColumnIndex("owner_name"));
					// owner_phone alone uses getColumnIndexOrThrow, which throws
					// IllegalArgumentException if the column is absent; the other reads use
					// getColumnIndex, which returns -1 instead.
					bean.owner_phone = cursor.getString(cursor.getColumnIndexOrThrow("owner_phone"));
					bean.roomSize = cursor.getInt(cursor.getColumnIndex("room_size"));
					bean.useStatus = cursor.getInt(cursor.getColumnIndex("use_status"));
					bean.orientation = cursor.getInt(cursor.getColumnIndex("orientation"));
					bean.decorGrade = cursor.getInt(cursor.getColumnIndex("decor_grade"));
					beans.add(bean);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return beans;
	}
	
	
}
