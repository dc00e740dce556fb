/*
 * Stores records of keys sent from a sender to a receiver for a device in sendkey_record, keyed by
 * the sender, receiver and dev_mac triple. saveSendKeyRecord inserts or updates on that triple
 * with buildValues, and deleteSendKeyRecord removes one triple. deleteBySenderAndDevMac removes
 * the rows for every receiver of a sender and device, and getSendKeyRecords lists those same rows
 * through cursorToBean. buildValues and cursorToBean map the same six columns, so a column added
 * to one must also be added to the other.
 */
package com.veltebex.topkeeper.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.veltebex.topkeeper.bean.SendKeyRecordBean;
import com.veltebex.topkeeper.utils.LogUtils;

import java.util.ArrayList;

public class SendKeyRecordDao {

	/**
	 * Static, so each constructor call replaces the helper that every instance uses.
	 */
	private static DatabaseHelper dbHelper;

	/**
	 * Private, so instances can only be made through the Context constructor.
	 */
	private SendKeyRecordDao() {

	}

	public SendKeyRecordDao(Context context) {
		dbHelper = DatabaseHelper.getInstance(context);
	}

	public void saveSendKeyRecord(SendKeyRecordBean sendkeyRecordBean) {

		// A bean with any null key field is dropped without a message, because the lookup and the
		// update bind all three fields as arguments.
		if (sendkeyRecordBean.getSender() == null
				|| sendkeyRecordBean.getDevMac() == null
				|| sendkeyRecordBean.getReceiver() == null) {
			return;
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select * from sendkey_record where sender=? and receiver=? and dev_mac=?",
				new String[] { sendkeyRecordBean.getSender(),
						sendkeyRecordBean.getReceiver(),
						sendkeyRecordBean.getDevMac() });

		if (db.isOpen()) {
			ContentValues contentValues = buildValues(sendkeyRecordBean);
			// A zero count means the triple is new, so a row is inserted. Otherwise all six
			// columns of the matching rows are overwritten, with the key columns written back to
			// the same values.
			if (cursor.getCount() == 0) {
				db.insert("sendkey_record", null,
						contentValues);
			} else {
				db.update("sendkey_record",
						contentValues, "sender=? and receiver=? and dev_mac=?",
						new String[] { sendkeyRecordBean.getSender(),
								sendkeyRecordBean.getReceiver(),
								sendkeyRecordBean.getDevMac() });

			}
		}

		cursor.close();
	}

	/**
	 * Matches on the full triple, so only the row for this receiver is removed.
	 */
	public void deleteSendKeyRecord(SendKeyRecordBean sendkeyRecordBean) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			db.delete("sendkey_record",
					"sender=? and receiver=? and dev_mac=?",
					new String[] { sendkeyRecordBean.getSender(),
							sendkeyRecordBean.getReceiver(),
							sendkeyRecordBean.getDevMac() });
		}
	}

	public ArrayList<SendKeyRecordBean> getSendKeyRecords(String sender,String devMac) {

		// Stays null when nothing matches or the database is not open.
		ArrayList<SendKeyRecordBean> sendKeyRecords = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {

			Cursor cursor = db.rawQuery(
					"select * from sendkey_record where sender=? and dev_mac=?",
							new String[]{sender,devMac});

			if (cursor.getCount() == 0) {
				LogUtils.logInfo("null");
				cursor.close();
				return sendKeyRecords;
			}
			if (cursor.moveToFirst()) {
				sendKeyRecords = new ArrayList<SendKeyRecordBean>();
				while (!cursor.isAfterLast()) {
					SendKeyRecordBean record = cursorToBean(cursor);
					sendKeyRecords.add(record);
					cursor.moveToNext();
				}

			}
			cursor.close();
		}
		LogUtils.logInfo(sendKeyRecords.toString());
		return sendKeyRecords;
	}

	/**
	 * The description is read from the column desription, the same name that buildValues writes
	 * to.
	 */
	private SendKeyRecordBean cursorToBean(Cursor cursor) {
		SendKeyRecordBean sendkeyrecordBean = new SendKeyRecordBean();
		sendkeyrecordBean.setDevMac(cursor.getString(cursor
				.getColumnIndex("dev_mac")));
		sendkeyrecordBean.setLimitTime(cursor.getString(cursor
				.getColumnIndex("limit_time")));
		sendkeyrecordBean.setSender(cursor.getString(cursor
				.getColumnIndex("sender")));
		sendkeyrecordBean.setSendTime(cursor.getString(cursor
				.getColumnIndex("send_time")));
		sendkeyrecordBean.setReceiver(cursor.getString(cursor
				.getColumnIndex("receiver")));
		sendkeyrecordBean.setDescription(cursor.getString(cursor
				.getColumnIndex("desription")));
		return sendkeyrecordBean;
	}

	private ContentValues buildValues(SendKeyRecordBean sendkeyRecordBean) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("sender",
				sendkeyRecordBean.getSender());
		contentValues.put("receiver",
				sendkeyRecordBean.getReceiver());
		contentValues.put("dev_mac",
				sendkeyRecordBean.getDevMac());
		contentValues.put("limit_time",
				sendkeyRecordBean.getLimitTime());
		contentValues.put("send_time",
				sendkeyRecordBean.getSendTime());
		contentValues.put("desription",
				sendkeyRecordBean.getDescription());
		return contentValues;
	}

	/**
	 * Nothing is deleted when either argument is null. Otherwise every row for that sender and
	 * device goes, whatever its receiver.
	 */
	public void deleteBySenderAndDevMac(String sender, String devMac){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if(sender != null && devMac != null)
		{
			db.delete("sendkey_record", "sender=? and dev_mac=?", new String[]{sender,devMac});
		}
	}
}
