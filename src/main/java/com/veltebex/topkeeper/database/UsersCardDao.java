/*
 * Reads and writes card records in the SQLite table res_users_card, where each row is keyed by the
 * pair username and dbname_company. Each public method gets a writable database from the shared
 * helper and does nothing if it is not open. Saving first queries for the key pair, then inserts
 * or updates; reading maps the matching row through cursorToUsersCard; deleting removes rows by
 * the same pair. An instance must be built with a Context first so that the helper is set.
 */
package com.veltebex.topkeeper.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.veltebex.topkeeper.bean.UsersCardDom;
import com.veltebex.topkeeper.utils.LogUtils;

public class UsersCardDao {

    /**
     * Static, so every constructor call replaces the helper that all instances share.
     */
    public static DatabaseHelper dbHelper;

    public UsersCardDao(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * 保存或更新 用户卡数据
     *
     * @param usersForm
     * @return 1 成功, -1 参数无效或数据库未打开
     */
    public synchronized Integer saveUsersCard(UsersCardDom usersForm) {

        // Both key fields are needed for the lookup and for the update's where clause; without
        // either, nothing touches the database.
        if (null == usersForm ||
                null == usersForm.getUsername() ||
                null == usersForm.getDbname_company()) {
            return -1;
        }

        LogUtils.logInfo("msg :" + usersForm.toString());

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        Integer result = -1;

        if (database.isOpen()) {
            // Set to 1 before the write, and the return values of insert and update are not
            // checked, so 1 only means the database was open.
            result = 1;

            String sql = "select * from res_users_card where username=? and dbname_company=?";
            Cursor c = database.rawQuery(sql, new String[]{usersForm.getUsername(), usersForm.getDbname_company()});

            ContentValues cv = new ContentValues();
            // Empty or null fields are left out of the values, so an insert leaves those columns
            // at their defaults and an update keeps what is stored.
            if (null != usersForm.getUsername() && usersForm.getUsername().length() > 0) {
                cv.put("username", usersForm.getUsername());
            }
            if (null != usersForm.getDbname_company() && usersForm.getDbname_company().length() > 0) {
                cv.put("dbname_company", usersForm.getDbname_company());
            }

            if (null != usersForm.getCardno() && usersForm.getCardno().length() > 0) {
                cv.put("cardno", usersForm.getCardno());
            }

            // -1 marks a section that was not given; for example, saving with section -1 over a
            // row holding 3 leaves 3 in place.
            if (-1 != usersForm.getSection()) {
                cv.put("section", usersForm.getSection());
            }
            if (null != usersForm.getSection_key() && usersForm.getSection_key().length() > 0) {
                cv.put("section_key", usersForm.getSection_key());
            }
            // 插入或更新
            if (c.getCount() == 0) {
                database.insert("res_users_card", null, cv);
            } else {
                database.update("res_users_card", cv, "username=? and dbname_company=?",
                        new String[]{usersForm.getUsername(), usersForm.getDbname_company()});
            }

            c.close();
        }

        return result;
    }

    /**
     * 获取用户卡数据
     *
     * @param username
     * @param dbname_company
     * @return UsersCardDom, 无记录时为 null
     */
    public UsersCardDom getUsersCard(String username, String dbname_company) {
        UsersCardDom usersForm = null;
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        if (database.isOpen()) {
            // An empty company name returns null without querying; a null one throws
            // NullPointerException here.
            if (!dbname_company.equals("")) {
                String sql = "select * from res_users_card where username=? and dbname_company=?";
                Cursor cursor = database.rawQuery(sql, new String[]{username, dbname_company});
                if (cursor.getCount() == 0) {
                    cursor.close();
                } else {
                    if (cursor.moveToFirst()) {
                        // If several rows share the key pair, each overwrites the last, so the
                        // final row is returned.
                        while (!cursor.isAfterLast()) {
                            usersForm = cursorToUsersCard(cursor);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
            }
        }
        return usersForm;
    }

    /**
     * 把cursor转换成UsersCardDom
     *
     * @param cursor
     * @return UsersCardDom
     */
    private UsersCardDom cursorToUsersCard(Cursor cursor) {
        UsersCardDom usersForm = new UsersCardDom();
        usersForm.setCardno(cursor.getString(cursor.getColumnIndex("cardno")));
        usersForm.setDbname_company(cursor.getString(cursor.getColumnIndex("dbname_company")));
        usersForm.setSection(cursor.getInt(cursor.getColumnIndex("section")));
        usersForm.setSection_key(cursor.getString(cursor.getColumnIndex("section_key")));
        usersForm.setUsername(cursor.getString(cursor.getColumnIndex("username")));

        return usersForm;
    }

    /**
     * 删除指定用户和公司的用户卡数据
     */
    public synchronized void deleteUsersCard(String username, String dbname_company) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        if (database.isOpen()) {
            // Removes every row with the pair; if none match, nothing changes.
            database.delete("res_users_card",
                    "username=? and dbname_company=?", new String[]{username, dbname_company});
        }
    }

    private UsersCardDao() {
    }


}
