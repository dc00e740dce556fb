/*
 * Stores and reads rows of the message table. Rows arrive through saveMessage one at a time.
 * queryContacts reduces them to one entry per sender, and queryMessages returns one sender's
 * conversation. countUnread and markAsRead work on the read column, and deleteContact drops a
 * sender's rows for one user.
 */
package com.veltebex.topkeeper.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.veltebex.topkeeper.bean.MessageBean;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for message. read is 0 until the conversation is opened, then 1.
 */
public class MessageDao {

	private DatabaseHelper dbHelper;

	public MessageDao(Context context) {
		dbHelper = DatabaseHelper.getInstance(context);
	}

	public void saveMessage(MessageBean bean) {
		ContentValues values = new ContentValues();
		values.put("USERNAME", bean.getUsername());
		values.put("id", bean.getId());
		values.put("sender", bean.getSender());
		values.put("sender_time", bean.getSendTime());
		values.put("msg_image_type", bean.getMsgImageType());
		values.put("msg_image_content", bean.getMsgImageContent());
		values.put("content", bean.getContent());
		values.put("door_no", bean.getDoorNo());
		values.put("read", bean.getRead());
		// SQLiteDatabase.insert returns -1 instead of throwing when a row is rejected, and that
		// result is ignored here.
		dbHelper.getWritableDatabase().insert("message", null, values);
	}

	/**
	 * The distinct senders of the user's messages, the one with the newest message first.
	 */
	public List<String> queryContacts(String username) {
		List<String> contacts = new ArrayList<String>();
		// Grouping keeps one row per sender, ranked by its newest sender_time. For example, A with
		// "09:00" and "10:01" and B with "09:30" gives [A, B].
		Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
				"select sender from message where USERNAME=? group by sender order by max(sender_time) desc",
				new String[]{username});
		while (cursor.moveToNext()) {
			contacts.add(cursor.getString(0));
		}
		cursor.close();
		return contacts;
	}

	public int countUnread(String sender) {
		Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
				"select count(*) from message where sender=? and read=0", new String[]{sender});
		// count(*) always yields exactly one row, so moveToFirst succeeds and a sender with no
		// unread messages returns 0.
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	/**
	 * The conversation with one sender, newest first.
	 */
	public List<MessageBean> queryMessages(String username, String sender) {
		List<MessageBean> messages = new ArrayList<MessageBean>();
		// Ordering is by the stored sender_time values, the same key queryContacts ranks senders
		// by.
		Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
				"select * from message where USERNAME=? and sender=? order by sender_time desc",
				new String[]{username, sender});
		while (cursor.moveToNext()) {
			MessageBean bean = new MessageBean();
			bean.setUsername(cursor.getString(cursor.getColumnIndex("USERNAME")));
			bean.setId(cursor.getInt(cursor.getColumnIndex("id")));
			bean.setSender(cursor.getString(cursor.getColumnIndex("sender")));
			bean.setSendTime(cursor.getString(cursor.getColumnIndex("sender_time")));
			bean.setMsgImageType(cursor.getInt(cursor.getColumnIndex("msg_image_type")));
			bean.setMsgImageContent(cursor.getString(cursor.getColumnIndex("msg_image_content")));
			bean.setContent(cursor.getString(cursor.getColumnIndex("content")));
			bean.setDoorNo(cursor.getString(cursor.getColumnIndex("door_no")));
			bean.setRead(cursor.getInt(cursor.getColumnIndex("read")));
			messages.add(bean);
		}
		cursor.close();
		return messages;
	}

	/**
	 * Same result as queryMessages.
	 */
	public List<MessageBean> getMessages(String username, String sender) {
		return queryMessages(username, sender);
	}

	public void markAsRead(String sender) {
		ContentValues values = new ContentValues();
		values.put("read", 1);
		// Sets read to 1 on every row from this sender at once, which brings countUnread for that
		// sender to 0.
		dbHelper.getWritableDatabase().update("message", values, "sender=?", new String[]{sender});
	}

	public void deleteContact(String username, String sender) {
		// Removing all of the user's rows from this sender also removes the sender from
		// queryContacts.
		dbHelper.getWritableDatabase().delete("message", "USERNAME=? and sender=?", new String[]{username, sender});
	}
}
