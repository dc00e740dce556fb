/*
 * Keeps one user_info row per username and merges partial updates into it. findUser builds a
 * UserBean from the row and records it in storedBeans. saveUser uses that set to choose between
 * writing every column and writing only the non-empty text fields. The set holds its beans weakly,
 * so a bean loses its mark once nothing references it. The same row also holds network and
 * device-server settings, which are updated and read back as maps by separate methods.
 */
package com.veltebex.topkeeper.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.veltebex.topkeeper.bean.UserBean;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * DAO for user_info, one row per username.
 */
public class UserDao {

	/**
	 * Beans read from the table. Saving one of them writes every column; a bean built elsewhere
	 * (the login's) only brings what the server sent, so its empty fields, face and switches
	 * leave the stored ones as they are.
	 */
	private static final Set<UserBean> storedBeans = Collections.newSetFromMap(new WeakHashMap<UserBean, Boolean>());

	private DatabaseHelper dbHelper;

	public UserDao(Context context) {
		dbHelper = DatabaseHelper.getInstance(context);
	}

	/**
	 * synchronized keeps the existence check and the write together for saves made through this
	 * UserDao instance.
	 */
	public synchronized void saveUser(UserBean user) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		// A null username makes findUser return null, so such a bean is treated as new and
		// inserted whole.
		boolean exists = findUser(user.getUserName()) != null;
		// New users and beans that came from findUser write every column. A bean built elsewhere
		// for an existing user only overwrites text columns it has a non-empty value for.
		boolean whole = !exists || storedBeans.contains(user);
		putText(values, "username", user.getUserName(), whole);
		putText(values, "client_id", user.getClientID(), whole);
		putText(values, "nickname", user.getNickName(), whole);
		putText(values, "password", user.getPassWord(), whole);
		putText(values, "identity", user.getIdentity(), whole);
		putText(values, "token_pwd", user.getToken_pwd(), whole);
		putText(values, "pin", user.getPin(), whole);
		putText(values, "cardno", user.getCardno(), whole);
		putText(values, "auto_upload_event", user.getAuto_upload_event(), whole);
		putText(values, "image_path", user.getImagePath(), whole);
		putText(values, "full_name", user.getFullName(), whole);
		putText(values, "gender", user.getGender(), whole);
		putText(values, "birthday", user.getBirthday(), whole);
		putText(values, "create_date", user.getCreateDate(), whole);
		putText(values, "identity_no", user.getIdCard(), whole);
		// Face and the switch settings are written only in whole mode, so a partial save never
		// changes them.
		if (whole) {
			values.put("face", user.getFace());
			values.put("shake_open", user.getShake_open());
			values.put("shake_open_progress", user.getShake_open_progress());
			values.put("auto_open", user.getAuto_open());
			values.put("auto_open_progress", user.getAuto_open_progress());
			values.put("enable_auto_open_space", user.getEnable_auto_open_space());
			values.put("auto_open_space_time", user.getAuto_open_space_time());
		}
		if (exists) {
			// The update touches only the columns put above; the ones left out keep their stored
			// values.
			db.update("user_info", values, "username=?", new String[]{user.getUserName()});
		} else {
			db.insert("user_info", null, values);
		}
	}

	private void putText(ContentValues values, String column, String value, boolean whole) {
		// In whole mode even null and "" are written. Otherwise, with nickname "" and pin "1234",
		// only pin (and the username) reach the update.
		if (whole || (value != null && value.length() > 0)) {
			values.put(column, value);
		}
	}

	public UserBean findUser(String username) {
		// Returning early avoids binding a null argument into the query, which SQLite's binding
		// rejects.
		if (username == null) {
			return null;
		}
		Cursor cursor = dbHelper.getReadableDatabase().rawQuery("select * from user_info where username=?", new String[]{username});
		UserBean user = null;
		if (cursor.moveToFirst()) {
			user = new UserBean();
			user.setUserName(text(cursor, "username"));
			user.setClientID(text(cursor, "client_id"));
			user.setNickName(text(cursor, "nickname"));
			user.setPassWord(text(cursor, "password"));
			user.setIdentity(text(cursor, "identity"));
			user.setToken_pwd(text(cursor, "token_pwd"));
			user.setPin(text(cursor, "pin"));
			user.setCardno(text(cursor, "cardno"));
			user.setAuto_upload_event(text(cursor, "auto_upload_event"));
			user.setImagePath(text(cursor, "image_path"));
			user.setFullName(text(cursor, "full_name"));
			user.setGender(text(cursor, "gender"));
			user.setBirthday(text(cursor, "birthday"));
			user.setCreateDate(text(cursor, "create_date"));
			user.setIdCard(text(cursor, "identity_no"));
			user.setFace(text(cursor, "face"));
			user.setShake_open(cursor.getInt(cursor.getColumnIndex("shake_open")));
			user.setShake_open_progress(cursor.getInt(cursor.getColumnIndex("shake_open_progress")));
			user.setAuto_open(cursor.getInt(cursor.getColumnIndex("auto_open")));
			user.setAuto_open_progress(cursor.getInt(cursor.getColumnIndex("auto_open_progress")));
			user.setEnable_auto_open_space(cursor.getInt(cursor.getColumnIndex("enable_auto_open_space")));
			user.setAuto_open_space_time(cursor.getInt(cursor.getColumnIndex("auto_open_space_time")));
			// Marks this bean so that passing it back to saveUser writes the whole row.
			storedBeans.add(user);
		}
		cursor.close();
		return user;
	}

	private String text(Cursor cursor, String column) {
		return cursor.getString(cursor.getColumnIndex(column));
	}

	public UserBean findUserByName(String username) {
		return findUser(username);
	}

	public UserBean getUser(String username) {
		return findUser(username);
	}

	/**
	 * The shake-to-open distance setting (shake_open_progress).
	 */
	public int getShakeDistance(String username) {
		UserBean user = findUser(username);
		// With no row, the value comes from a fresh UserBean, so the caller gets that class's
		// default.
		return user == null ? new UserBean().getShake_open_progress() : user.getShake_open_progress();
	}

	/**
	 * Seconds between two opens when near (auto_open_space_time).
	 */
	public int getOpenInterval(String username) {
		UserBean user = findUser(username);
		// Stored in seconds; AutoOpenAsyncTask multiplies it by 1000 to wait between rounds.
		return user == null ? new UserBean().getAuto_open_space_time() : user.getAuto_open_space_time();
	}

	public void saveIpConfig(String username, String ip, String mask, String gateway, String dns) {
		ContentValues values = new ContentValues();
		values.put("static_ip", ip);
		values.put("subnet_mask", mask);
		values.put("gateway", gateway);
		values.put("dns", dns);
		// Only updates an existing row; for a username with no row nothing is written and no error
		// is raised.
		dbHelper.getWritableDatabase().update("user_info", values, "username=?", new String[]{username});
	}

	public void saveServerConfig(String username, String ip, String port) {
		ContentValues values = new ContentValues();
		values.put("device_server_ip", ip);
		values.put("device_server_port", port);
		// Like saveIpConfig, this writes nothing when the user has no row.
		dbHelper.getWritableDatabase().update("user_info", values, "username=?", new String[]{username});
	}

	public Map<String, String> getIpConfig(String username) {
		return readColumns(username, "static_ip", "subnet_mask", "gateway", "dns");
	}

	public Map<String, String> getServerConfig(String username) {
		return readColumns(username, "device_server_ip", "device_server_port");
	}

	/**
	 * The columns of the user's row, stored nulls as ""; null when the user has no row.
	 */
	private Map<String, String> readColumns(String username, String... columns) {
		// The projection is exactly the requested columns, so cursor index i below matches
		// columns[i].
		Cursor cursor = dbHelper.getReadableDatabase().query("user_info", columns, "username=?", new String[]{username}, null, null, null);
		Map<String, String> map = null;
		if (cursor.moveToFirst()) {
			map = new HashMap<String, String>();
			for (int i = 0; i < columns.length; i++) {
				// For example, a user with only static_ip set gets {static_ip=..., subnet_mask="",
				// gateway="", dns=""} from getIpConfig.
				map.put(columns[i], cursor.isNull(i) ? "" : cursor.getString(i));
			}
		}
		cursor.close();
		return map;
	}
}
