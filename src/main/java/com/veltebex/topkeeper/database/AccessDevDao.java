/*
 * Keeps access-control device records for each user in the SQLite table access_dev_table, where
 * one row is identified by the pair devSn and username. saveDevice, updateShakeOpen,
 * updateAutoOpen, deleteDevice and deleteAll hand their work to a BackgroundTask through
 * execute(). The lookups, updateCardNo, deleteCompanyDevices and saveDevInfo run their SQL
 * directly inside the call. cursorToBean turns a row into an AccessDevBean, and toContentValues
 * and toUpdateValues turn a bean into a row. Both of those force enable to 0 when a date is
 * missing. All instances share the static dbHelper, and updateShakeOpen reports completion through
 * the listener, so setListener must be called before it.
 */
package com.veltebex.topkeeper.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.veltebex.topkeeper.activity.BaseApplication;
import com.veltebex.topkeeper.bean.AccessDevBean;
import com.veltebex.topkeeper.bean.SystemInfoBean;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Description：门禁设备数据库访问接口
 */
public class AccessDevDao {

	/**
	 * Read only by updateShakeOpen, which calls onUpdated on it without a null check once its
	 * updates finish; set it through setListener before that call.
	 */
	public AccessDevCallback listener;
	/**
	 * Static, so every AccessDevDao shares one helper; each call to the Context constructor
	 * reassigns it from DatabaseHelper.getInstance.
	 */
	private static DatabaseHelper dbHelper;

	private AccessDevDao() {
	}

	public AccessDevDao(Context context) {
		dbHelper = DatabaseHelper.getInstance(context);
	}

	/**
	 * 保存设备信息，严格约束，一个设备只允许同一个用户不能重复保存
	 * @param bean 一条设备信息
	 */
	public void saveDevice(final AccessDevBean bean) {

		// Only backgroundWork runs here and onPostExecute is not overridden, so the listener is
		// never notified and callers get no result; the outcome is only logged.
		new BackgroundTask() {
			@Override
			protected Object doInBackground() {
				return backgroundWork();
			}

			protected Void backgroundWork() {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				if (db.isOpen()) {
					long ret = -1;
					// This lookup decides between insert and update. For example, a devSn already
					// stored under user A but saved for user B finds no row, so B gets a separate
					// row.
					Cursor cursor = db.rawQuery("select * from access_dev_table where devSn=? and username=?", new String[] {bean.getDevSn(), bean.getUsername()});
					if(cursor.getCount() == 0){
						// SQLiteDatabase.insert returns the new row id, or -1 on failure.
						ret = db.insert("access_dev_table", null, toContentValues(bean));
						// Runs only when the devSn and username pair is new; updates to an
						// existing device do not touch the system info.
						saveSystemInfo(bean); //处理系统信息
						LogUtils.logInfo("开始保存门禁数据:是否成功？ ret = " + ret + " 保存的设备是：" + bean.toString());
					} else{
						// Uses toUpdateValues, which omits ordernumber, shake_open and auto_open,
						// so the stored order and both open switches survive a re-save. Here ret
						// is the number of rows changed, not a row id.
						ret = db.update("access_dev_table", toUpdateValues(bean), "devSn=? and username=?", 
								new String[] {bean.getDevSn(), bean.getUsername()});
						LogUtils.logInfo("开始保存门禁数据:更新是否成功？ ret = " + ret + " 更新的设备是：" + bean.toString());
					}
					// When db.isOpen() is false, no query runs and nothing is saved.
					cursor.close();
				}
				return null;
			}
		}.execute();
	}

	/**
	 * 设置将设备保存到数据库的结果事务监听接口
	 * @param listener 回调接口
	 */
	public void setListener(AccessDevCallback listener) {
		this.listener = listener;
	}

	/**
	 * 更新设备是否开启摇一摇开门条件
	 * @param beans 设备列表
	 */
	public void updateShakeOpen(final List<AccessDevBean> beans) {

		// Typed as Void so that onPostExecute can pass the always-null result to notifyListener,
		// which fires listener.onUpdated after every update.
		new BackgroundTask<Void>() {
			@Override
			protected Void doInBackground() {
				return backgroundWork();
			}

			@Override
			protected void onPostExecute(Void result) {
				notifyListener(result);
			}

			protected Void backgroundWork() {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				if (db.isOpen()) {
					long ret = -1;
					// Each bean is matched on devSn and username and only shake_open changes. A
					// bean with no matching row changes 0 rows and is not inserted, and ret is
					// overwritten on each pass and only logged.
					for (AccessDevBean bean : beans) {
						ContentValues values = new ContentValues();
						values.put("shake_open", bean.getShakeOpen());
						ret = db.update("access_dev_table", values, "devSn=? and username=?",
								new String[]{bean.getDevSn(), bean.getUsername()});
						LogUtils.logInfo("开启摇一摇开门是否成功？ ret = " + ret + " 更新的设备是：" + bean.getDevName());
					}
				}
				return null;
			}

			// Calls the listener with no null check and ignores result.
			protected void notifyListener(Void result) {
				listener.onUpdated();
			}
		}.execute();
	}

	/**
	 * 更新设备是否开启靠近开门条件
	 *
	 * @param bean 某台门禁设备实体
	 */
	public void updateAutoOpen(final AccessDevBean bean) {
		// TextUtils.isEmpty is true for both null and "", so either case returns before any task
		// is created.
		if (TextUtils.isEmpty(bean.getUsername())) {
			return;
		}

		new BackgroundTask() {
			@Override
			protected Object doInBackground() {
				return backgroundWork();
			}

			protected Void backgroundWork() {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				if (db.isOpen()) {
					long ret = -1;
					ContentValues values = new ContentValues();
					// Writes only auto_open; if no row matches devSn and username, nothing is
					// created.
					values.put("auto_open", bean.getAutoOpen());
					ret = db.update("access_dev_table", values, "devSn=? and username=?",
							new String[]{bean.getDevSn(), bean.getUsername()});
					LogUtils.logInfo("开启靠近开门是否成功？ ret = " + ret + " 更新的设备是：" + bean.getDevName());
				}
				return null;
			}
		}.execute();
	}

	/**
	 * 保存系统相关信息
	 *
	 * @param bean 门禁设备信息
	 */
	private void saveSystemInfo(AccessDevBean bean) {
		// The username comes from the stored "username" preference, not from bean.getUsername(),
		// so the record pairs the current preference user with the device MAC.
		SystemInfoBean infoBean = new SystemInfoBean();
		infoBean.setUsername(PreferenceUtils
				.getStringPreference("username"));
		infoBean.setDevMac(bean.getDevMac());
		SystemInfoDao infoDao = new SystemInfoDao(BaseApplication.getContext());
		infoDao.saveSystemInfo(infoBean);
	}

	/**
	 * 删除某条指定门禁设备
	 * @param username userName
	 * @param bean 门禁设备信息
	 */
	public void deleteDevice(final String username, final AccessDevBean bean) {
		
		// All three keys must be non-null because the delete below matches on all of them; bean
		// itself must not be null.
		if(username == null || bean.getDevSn() == null || bean.getDevMac() == null){
			return;
		}

		new BackgroundTask() {
			@Override
			protected Object doInBackground() {
				return backgroundWork();
			}

			protected Void backgroundWork() {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				if(db.isOpen()){
					db.delete("access_dev_table", "username=? and devSn=? and devMac=?", 
							new String[]{username, bean.getDevSn(), bean.getDevMac()});
				}
				return null;
			}
		}.execute();
	}
	
	/**
	 * 根据userName查询门禁设备
	 * @param userName 用户名
	 * @return 当前用户对应的设备列表
	 */
	public ArrayList<AccessDevBean> findByUsername(String userName){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from access_dev_table where username=? ", new String[] {userName});
		ArrayList<AccessDevBean> beans = new ArrayList<AccessDevBean>();
		// An empty result gives an empty list, never null, so callers can iterate without
		// checking.
		if(cursor.getCount()==0){
			beans = new ArrayList<AccessDevBean>();
			cursor.close();
		}else{
			if(cursor.moveToFirst()){
				while(!cursor.isAfterLast()){
					AccessDevBean bean = cursorToBean(cursor);
					beans.add(bean);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return beans;
	}

	/**
	 * 根据userName获取开启摇一摇开门的门禁设备列表
	 *
	 * @param userName 用户名
	 * @return 当前用户对应的设备列表
	 */
	public ArrayList<AccessDevBean> findShakeOpenDevices(String userName) {
		if (TextUtils.isEmpty(userName)) {
			return new ArrayList<AccessDevBean>();
		}
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Only rows whose shake_open equals "1" match, so rows with 0 or with no value stored are
		// left out.
		Cursor cursor = db.query("access_dev_table", null, "username=? and shake_open=?",
				new String[]{userName, "1"}, null, null, null);
		ArrayList<AccessDevBean> beans = new ArrayList<>();
		if (cursor.getCount() == 0) {
			cursor.close();
			beans = new ArrayList<>();
		} else {
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					AccessDevBean bean = cursorToBean(cursor);
					beans.add(bean);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return beans;
	}

	/**
	 * 根据userName获取开启靠近开门的门禁设备列表
	 *
	 * @param userName 用户名
	 * @return 当前用户对应的设备列表
	 */
	public ArrayList<AccessDevBean> findAutoOpenDevices(String userName) {
		if (TextUtils.isEmpty(userName)) {
			return new ArrayList<AccessDevBean>();
		}
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Matches auto_open = "1" in the same way as findShakeOpenDevices.
		Cursor cursor = db.query("access_dev_table", null, "username=? and auto_open=?",
				new String[]{userName, "1"}, null, null, null);
		ArrayList<AccessDevBean> beans = new ArrayList<>();
		if (cursor.getCount() == 0) {
			cursor.close();
			beans = new ArrayList<>();
		} else {
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					AccessDevBean bean = cursorToBean(cursor);
					beans.add(bean);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return beans;
	}
	
	/**
	 * 查询单台设备
	 * @param username 用户名
	 * @param devSn 设备序列号
	 * @return 找到的设备，没有则为null
	 */
	public AccessDevBean findDevice(String username, String devSn){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Only the first matching row is used. saveDevice and saveDevInfo both check for an
		// existing username and devSn row before inserting.
		Cursor cursor = db.rawQuery("select * from access_dev_table where username=? and devSn=?", new String[] {username, devSn});
		AccessDevBean bean = null;
		if(cursor.getCount()==0){
			cursor.close();
		}else{
			if(cursor.moveToFirst()){
				bean = cursorToBean(cursor);
			}
			cursor.close();
		}
		return bean;
	}
	
	
	/**
	 * 根据设备的mac地址查找当前账号对应的门禁设备
	 * @param userName 用户名
	 * @param devMac 设备mac地址
	 * @return 找到的最后一台设备，没有则为null
	 */
	public AccessDevBean findByMac(String userName, String devMac){
		// If either argument is null, the method returns null without querying.
		AccessDevBean bean = null;
		if(userName == null || devMac == null){
			return bean;
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select * from access_dev_table where username=? and devMac=?", new String[] {userName, devMac});
		
		if(cursor.getCount()==0){
			cursor.close();
		}else{
			if(cursor.moveToFirst()){
				// Walks every match and keeps the last one. For example, two rows with the same
				// MAC under different devSn return whichever row the cursor visits second.
				while(!cursor.isAfterLast()){
					bean = cursorToBean(cursor);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return bean;
	}

	/**
	 * 判断当前账号下的设备是否曾经出现过
	 * @param userName 用户名
	 * @param devMac 设备mac地址
	 * @return true表示存在当前用户的这台设备
	 */
	public boolean existsByMac(String userName, String devMac){
		boolean exists = false;
		if(userName == null || devMac == null){
			return exists;
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select * from access_dev_table where username=? and devMac=?", new String[] {userName, devMac});
		// Only the row count is needed, so the cursor is closed before the count is tested.
		int size = cursor.getCount();
		cursor.close();
		if(size > 0){
			exists = true;
		}
		return exists;
	}

	/**
	 * 删除所有的设备
	 */
	public void deleteAll() {
		new BackgroundTask() {
			@Override
			protected Object doInBackground() {
				return backgroundWork();
			}

			protected Void backgroundWork() {
				// Deletes every row for every user, not only for the current user.
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				db.delete("access_dev_table", null, null);
				return null;
			}
		}.execute();
	}

	/**
	 * Implemented by callers of updateShakeOpen; onUpdated carries no data, so callers re-query to
	 * see the new state.
	 */
	public interface AccessDevCallback{
		void onUpdated();
	}

	/**
	 * 更新指定用户的各个设备表的卡号
	 * @param username 用户名
	 * @param cardNo 卡号
	 */
	public void updateCardNo(String username, String cardNo) {
		// Runs directly in the call and sets cardno on every row of that user, whatever the
		// device.
		if(username == null || cardNo == null){
			return;
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if(db.isOpen()){
			ContentValues values = new ContentValues();
			values.put("cardno", cardNo);
			db.update("access_dev_table", values, "username=?", new String[] {username});
		}
	}

	/**
	 * 删除某个当前用户的公司的所有设备（用于切换公司时的设备列表更新）
	 * @param username 用户名
	 * @param dbname_company 公司
	 */
	public void deleteCompanyDevices(String username, String dbname_company) {
		// Removes only that user's rows for this company; rows for the user's other companies
		// stay.
		if(username == null || dbname_company == null){
			return;
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if(db.isOpen()){
			db.delete("access_dev_table", "username=? and dbname_company=?", new String[] {username, dbname_company});
		}
	}
	
	/**
	 * 保存单台设备额外信息，如设备名称，公司，门号
	 * @param dev_sn 设备序列号
	 * @param dev_name 设备名称
	 * @param dbname_company 公司
	 * @param door_no 门号
	 */
	public void saveDevInfo(String dev_sn, String dev_name, String dbname_company, int door_no){
		// The user is always the "username" preference, read separately for the query, the insert
		// and the update.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if(db.isOpen()){
			Cursor cursor = db.rawQuery("select * from access_dev_table where username=? and devSn=?", new String[] {PreferenceUtils.getStringPreference("username"), dev_sn});
			ContentValues values = new ContentValues();
			// A null or empty name or company is simply not written. On update the stored value is
			// kept; on insert the column is left unset.
			if(dev_name != null && dev_name.length() > 0){
				values.put("devName", dev_name);
			}
			if(dbname_company != null && dbname_company.length() > 0){
				values.put("dbname_company", dbname_company);
			}
			// Only door numbers from -1 to 255 are stored. For example, 256 or -2 leaves door_no
			// untouched on update and unset on insert.
			if(door_no >= -1 && door_no < 256){
				values.put("door_no", door_no);
			}
			// A new row gets only username, devSn and the accepted extras, with no devMac or
			// dates. A later saveDevice for the same pair updates this row instead of inserting
			// another.
			if(cursor.getCount() == 0){
				values.put("username", PreferenceUtils.getStringPreference("username"));
				values.put("devSn", dev_sn);
				db.insert("access_dev_table", null, values);
			}else{
				db.update("access_dev_table", values, "username=? and devSn=?", new String[] {PreferenceUtils.getStringPreference("username"), dev_sn});
			}
			cursor.close();
		}
	}
	
	/**
	 * Columns are looked up by name for each row. The end date is read from endData, the same
	 * column name the two value builders write.
	 */
	private AccessDevBean cursorToBean(Cursor cursor){
		AccessDevBean bean = new AccessDevBean();
		bean.setUsername(cursor.getString(cursor.getColumnIndex("username")));
		bean.setDevSn(cursor.getString(cursor.getColumnIndex("devSn")));
		bean.setDevMac(cursor.getString(cursor.getColumnIndex("devMac")));
		bean.setDevName(cursor.getString(cursor.getColumnIndex("devName")));
		bean.setStartDate(cursor.getString(cursor.getColumnIndex("startDate")));
		bean.setEndDate(cursor.getString(cursor.getColumnIndex("endData")));
		bean.seteKey(cursor.getString(cursor.getColumnIndex("eKey")));
		bean.setDevType(cursor.getInt(cursor.getColumnIndex("devType")));
		bean.setEncrytion(cursor.getInt(cursor.getColumnIndex("encryption")));
		bean.setNetWorkSupport(cursor.getInt(cursor.getColumnIndex("networkSupport")));
		bean.setOpenType(cursor.getInt(cursor.getColumnIndex("openType")));
		bean.setPrivilege(cursor.getInt(cursor.getColumnIndex("privilege")));
		bean.setVerified(cursor.getInt(cursor.getColumnIndex("verified")));
		bean.setUseCount(cursor.getInt(cursor.getColumnIndex("useCount")));
		bean.setOrderNum(cursor.getInt(cursor.getColumnIndex("ordernumber")));
		bean.setFunction(cursor.getString(cursor.getColumnIndex("function")));
		bean.setEnable(cursor.getInt(cursor.getColumnIndex("enable")));
		bean.setDevManagerPassword(cursor.getString(cursor.getColumnIndex("super_manager_pwd")));
		bean.setDbname_company(cursor.getString(cursor.getColumnIndex("dbname_company")));
		bean.setDoor_no(cursor.getInt(cursor.getColumnIndex("door_no")));
		bean.setCardno(cursor.getString(cursor.getColumnIndex("cardno")));
		bean.setShakeOpen(cursor.getInt(cursor.getColumnIndex("shake_open")));
		bean.setAutoOpen(cursor.getInt(cursor.getColumnIndex("auto_open")));
		bean.setSection(cursor.getString(cursor.getColumnIndex("section")));
		bean.setSectionkey(cursor.getString(cursor.getColumnIndex("section_key")));
		return bean;
	}
	/**
	 * 设备有效性根据日期判断
	 * @param bean 一条设备信息
	 */
	private ContentValues toContentValues(AccessDevBean bean) {
		ContentValues values = new ContentValues();
		values.put("devSn", bean.getDevSn());
		values.put("devMac", bean.getDevMac());
		values.put("devName", bean.getDevName());
		values.put("devType", bean.getDevType());
		values.put("privilege", bean.getPrivilege());
		values.put("openType", bean.getOpenType());
		values.put("verified", bean.getVerified());
		values.put("startDate", bean.getStartDate());
		values.put("endData", bean.getEndDate());
		values.put("useCount", bean.getUseCount());
		values.put("eKey", bean.geteKey());
		values.put("encryption", bean.getEncrytion());
		values.put("networkSupport", bean.getNetWorkSupport());
		values.put("ordernumber", bean.getOrderNum());
		values.put("username", bean.getUsername());
		values.put("function", bean.getFunction());
		values.put("super_manager_pwd", bean.getDevManagerPassword());
		values.put("dbname_company", bean.getDbname_company());
		values.put("door_no", bean.getDoor_no());
		values.put("cardno", bean.getCardno());
		values.put("section", bean.getSection());
		values.put("section_key", bean.getSectionkey());

		String startDate = bean.getStartDate();
		String endDate = bean.getEndDate();

		// For example, a bean with enable 1 but an empty endDate is stored with enable 0; enable
		// is copied only when both dates are non-empty.
		if (null ==startDate || null ==endDate || startDate.isEmpty() || endDate.isEmpty()){
			values.put("enable", 0);
		}else {
			values.put("enable", bean.getEnable());
		}

		return values;
	}

	/**
	 * Same mapping as toContentValues but without ordernumber, so updating an existing device
	 * keeps its stored order.
	 */
	private ContentValues toUpdateValues(AccessDevBean bean) {
		ContentValues values = new ContentValues();
		values.put("devSn", bean.getDevSn());
		values.put("devMac", bean.getDevMac());
		values.put("devName", bean.getDevName());
		values.put("devType", bean.getDevType());
		values.put("privilege", bean.getPrivilege());
		values.put("openType", bean.getOpenType());
		values.put("verified", bean.getVerified());
		values.put("startDate", bean.getStartDate());
		values.put("endData", bean.getEndDate());
		values.put("useCount", bean.getUseCount());
		values.put("eKey", bean.geteKey());
		values.put("encryption", bean.getEncrytion());
		values.put("networkSupport", bean.getNetWorkSupport());
		values.put("username", bean.getUsername());
		values.put("function", bean.getFunction());
		values.put("super_manager_pwd", bean.getDevManagerPassword());
		values.put("dbname_company", bean.getDbname_company());
		values.put("door_no", bean.getDoor_no());
		values.put("cardno", bean.getCardno());
		values.put("section", bean.getSection());
		values.put("section_key", bean.getSectionkey());

		String startDate = bean.getStartDate();
		String endDate = bean.getEndDate();

		// Applies the same date rule on every update, so clearing either date disables the stored
		// device.
		if (null ==startDate || null ==endDate || startDate.isEmpty() || endDate.isEmpty()){
			values.put("enable", 0);
		}else {
			values.put("enable", bean.getEnable());
		}
		return values;
	}

}
