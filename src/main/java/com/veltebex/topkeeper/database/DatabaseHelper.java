/*
 * Defines, creates and versions the app's local SQLite database edoormaster.db on top of Android's
 * SQLiteOpenHelper. Callers get one shared helper from getInstance, and the framework then calls
 * onCreate on a new file to build ten empty tables, or onUpgrade when the file's stored schema
 * version is below 21. The upgrade runs a loop over versions whose switch falls through from the
 * early cases into one rebuild step at 19. That step resets some saved preferences, drops the
 * known tables and recreates them, and a final step at 20 rebuilds user_info on its own. Both
 * onCreate and step 19 spell out the same table definitions, so a fresh install and an upgraded
 * install end with matching columns only while those copies agree.
 */
package com.veltebex.topkeeper.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.utils.PreferenceUtils;

/**
 * Keeps one process-wide helper in a static field; the version number passed to the superclass
 * decides whether onCreate or onUpgrade runs the first time a database handle is requested.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Null until the first getInstance call, then kept for the rest of the process.
     */
    private static DatabaseHelper instance;

    /**
     * Builds the helper on the first call from the application context, so the static field never
     * holds a shorter-lived Context such as an Activity; later calls ignore their context argument
     * and return the same object.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The constructor is public, so code that calls new directly gets a separate helper next to
     * the shared one.
     */
    public DatabaseHelper(Context context) {

        // Uses the default cursor factory and schema version 21. Raising this number makes the
        // framework call onUpgrade on devices with an older file, passing their stored version as
        // oldVersion and this value as newVersion.
        super(context, "edoormaster.db", null, 21);

    }

    /**
     * Runs only when the file has no stored version yet. SQLiteOpenHelper wraps it in a
     * transaction and records version 21 only after it returns, so an exception here leaves the
     * version unset and onCreate runs again on the next open.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creation only logs; nothing is inserted, so every table starts empty.
        LogUtils.logErrorTag("测试啊", "创建数据库");

        // dev_list, room_list and access_dev_table use an _id AUTOINCREMENT key, so SQLite hands
        // out increasing row ids and never reuses the ids of deleted rows.
        db.execSQL("create table if not exists dev_list(" +
                "_id integer primary key autoincrement, " +
                "username text, " +
                "community_code text, " +
                "dev_name text, " +
                "dev_sn text, " +
                "dev_voip_account text, " +
                "dev_type integer, " +
                "order_num integer" +
                ") ");

        // community_code here matches the column of the same name in dev_list and property_list by
        // name only. No foreign key links these tables, so keeping them consistent is left to the
        // code that writes them.
        db.execSQL("create table if not exists room_list(" +
                "_id integer primary key autoincrement, " +
                "community_code text, " +
                "community text, " +
                "building text, " +
                "room_code text, " +
                "room_name text, " +
                "room_id text, " +
                "start_datetime text, " +
                "relationship integer, " +
                "room_qrcode text, " +
                "owner_name text, " +
                "owner_phone text, " +
                "room_size integer, " +
                "use_status integer, " +
                "orientation integer, " +
                "decor_grade integer, " +
                "end_datetime integer" +
                ") ");


        // This definition must stay column-for-column identical to the copy in onUpgrade's step
        // 19, because both fresh and upgraded installs are read by the same code.
        db.execSQL("create table if not exists access_dev_table(" +
                "_id integer primary key autoincrement, " +
                "username text, " +
                "devSn text, " +
                "devMac text, " +
                "devName text, " +
                "devType integer, " +
                "privilege integer, " +
                "openType integer, " +
                "verified integer, " +
                "startDate text, " +
                "endData text, " +
                "useCount integer, " +
                "encryption integer, " +
                "eKey text, " +
                "networkSupport integer, " +
                "enable integer, " +
                "function text, " +
                "super_manager_pwd TEXT, " +
                "dbname_company TEXT, " +
                "door_no integer, " +
                "cardno TEXT, " +
                "shake_open integer, " +
                "auto_open integer, " +
                "section TEXT, " +
                "section_key TEXT, " +
                "ordernumber integer" +
                ") ");

        // id INTEGER PRIMARY KEY makes id an alias of SQLite's rowid, so an insert without an id
        // gets the largest rowid plus one. Without AUTOINCREMENT, deleting the newest row lets its
        // id be handed out again.
        db.execSQL("create table if not exists record(" +
                " id INTEGER PRIMARY KEY," +
                " dev_mac TEXT," +
                " dev_name TEXT," +
                " dev_sn TEXT," +
                " upload_state INTEGER," +
                " event_time TEXT," +
                " action_time INTEGER," +
                " op_time INETGER," +
                " op_ret INTEGER," +
                " op_user TEXT" +
                " );");

        //create teble message
        db.execSQL("create table if not exists message(" +
                " USERNAME TEXT," +
                " id INTEGER," +
                " sender TEXT," +
                " sender_time TEXT," +
                " msg_image_type INTEGER," +
                " msg_image_content TEXT," +
                " content TEXT," +
                " door_no TEXT," +
                " read INTEGER" +
                " );");


        //create table use_info
        db.execSQL("create table if not exists user_info(" +
                " client_id TEXT," +
                " username TEXT," +
                " nickname TEXT," +
                " password TEXT," +
                " identity TEXT," +
                " MD5 INTEGER," +
                " shake_open INTEGER," +
                " shake_open_progress INTEGER," +
                " auto_open INTEGER," +
                " auto_open_progress INTEGER," +
                " enable_auto_open_space INTEGER," +
                " auto_open_space_time INTEGER," +
                " server_ip TEXT," +
                " server_port TEXT," +
                " wifi_name TEXT," +
                " wifi_pswd TEXT," +
                " token_pwd TEXT," +
                " pin TEXT," +
                " auto_upload_event TEXT," +
                " image_path TEXT," +
                " full_name TEXT," +
                " gender TEXT," +
                " birthday TEXT," +
                " create_date TEXT," +
                " identity_no TEXT," +
                " face TEXT," +
                " static_ip TEXT," +
                " subnet_mask TEXT," +
                " gateway TEXT," +
                " dns TEXT," +
                " device_server_ip TEXT," +
                " device_server_port TEXT," +
                " cardno TEXT" +
                " );");

        // device_system_info has no primary key or unique constraint, and neither do message,
        // user_info, res_users_card, sendkey_record or property_list. Repeated inserts for the
        // same username and dev_mac therefore add duplicate rows instead of replacing one.
        db.execSQL("create table if not exists device_system_info(" +
                " username TEXT," +
                " dev_mac TEXT," +
                " wiegand INTEGER," +
                " open_delay INTEGER," +
                " reg_card_num INTEGER," +
                " reg_phone_num INTEGER," +
                " control_way INTEGER," +
                " max_container INTEGER," +
                " device_door_no INTEGER," +
                " device_mifare_section INTEGER," +
                " device_section_key TEXT," +
                " device_type INTEGER," +
                " version INTEGER" +
                " );");

        // section is INTEGER here but TEXT in access_dev_table. With SQLite type affinity, the
        // same numeric value comes back as a number from this table and as a string from that one.
        db.execSQL("create table if not exists res_users_card(" +
                " username TEXT," +
                " dbname_company TEXT," +
                " section_key TEXT," +
                " section INTEGER," +
                " cardno TEXT" +
                " );");

        //create table sendkey
        db.execSQL("create table if not exists sendkey_record(" +
                " sender TEXT," +
                " dev_mac TEXT," +
                " receiver TEXT," +
                " limit_time TEXT," +
                " desription TEXT," +
                " send_time TEXT" +
                " );");

        //create table property_list
        db.execSQL("create table if not exists property_list(" +
                " username TEXT," +
                " property_name TEXT," +
                " contact_number TEXT," +
                " address TEXT," +
                " community TEXT," +
                " community_code TEXT" +
                " );");


    }

    /**
     * Adds nothing to the superclass behaviour. Code placed here would run on every open, after
     * any onCreate or onUpgrade.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    /**
     * The framework calls this inside the same transaction it uses for onCreate when the stored
     * version is below 21. A failure rolls back every drop and create below and keeps the old
     * version number.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Applies one step per version from oldVersion up to newVersion - 1, where step n moves
        // the schema from n to n+1. For example, with oldVersion 20 and newVersion 21 the loop
        // body runs once, with version 20.
        for (int version = oldVersion; version < newVersion; version++) {
            // Cases 1 to 11 and 14 to 18 have empty blocks and no break, so any of them falls
            // straight through into case 19. Versions 12 and 13 have no case and go to default,
            // which makes no change in that pass.
            switch (version) {
                // Trace with oldVersion 5 and newVersion 21: version 5 enters here and falls
                // through to 19, which rebuilds everything once and forces version to 19. The loop
                // increments it to 20 for the user_info step, then stops at 21.
                case 1: {

                }
                case 2: {

                }
                case 3: {

                }
                case 4: {

                }
                case 5: {

                }
                case 6: {

                }
                case 7: {

                }
                case 8: {

                }
                case 9: {

                }
                case 10: {

                }
                case 11: {

                }
                // Trace with oldVersion 12: versions 12 and 13 each pass through default, then
                // version 14 enters here and falls through to the step 19 rebuild, which is
                // followed by step 20.
                case 14: {

                }
                case 15: {

                }
                case 16: {

                }
                case 17: {

                }
                case 18: {

                }
                // Rebuild step, reached directly at version 19 or by fall-through from any listed
                // earlier version. It discards all rows in the tables it drops instead of
                // migrating them.
                case 19: {
                    // Writes null to the client_id, psw and username preferences and false to
                    // is_autologin, through the context held by PreferenceUtils rather than any
                    // context given to this helper. Preferences sit outside the database
                    // transaction, so these writes stay even if a later statement fails and the
                    // table changes roll back.
                    PreferenceUtils.putPreferenceInContext("client_id", null, PreferenceUtils.getAppContext());
                    PreferenceUtils.putPreferenceInContext("is_autologin", false, PreferenceUtils.getAppContext());
                    PreferenceUtils.putPreferenceInContext("psw", null, PreferenceUtils.getAppContext());
                    PreferenceUtils.putPreferenceInContext("username", null, PreferenceUtils.getAppContext());
                    // SQLite reads a single-quoted name in this position as a table identifier. if
                    // exists lets each drop succeed whether or not the old file had that table.
                    db.execSQL("drop table if exists 'access_dev_table'");
                    db.execSQL("drop table if exists 'dev_list'");
                    db.execSQL("drop table if exists 'room_list'");
                    db.execSQL("drop table if exists 'record'");

                    db.execSQL("drop table if exists 'message'");

                    db.execSQL("drop table if exists 'user_info'");

                    db.execSQL("drop table if exists 'device_system_info'");

                    db.execSQL("drop table if exists 'res_users_card'");

                    db.execSQL("drop table if exists 'sendkey_record'");

                    // community, manage_community and room_user are dropped with the rest and
                    // recreated further down, although onCreate never creates them; if exists
                    // avoids an error on files that lack them.
                    db.execSQL("drop table if exists 'manage_community'");
                    db.execSQL("drop table if exists 'community'");
                    db.execSQL("drop table if exists 'room_user'");
                    db.execSQL("drop table if exists 'property_list'");

                    //create table dev_list
                    db.execSQL("create table if not exists dev_list(" +
                            "_id integer primary key autoincrement, " +
                            "username text, " +
                            "community_code text, " +
                            "dev_name text, " +
                            "dev_sn text, " +
                            "dev_voip_account text, " +
                            "dev_type integer, " +
                            "order_num integer" +
                            ") ");

                    //create table room_list
                    db.execSQL("create table if not exists room_list(" +
                            "_id integer primary key autoincrement, " +
                            "community_code text, " +
                            "community text, " +
                            "building text, " +
                            "room_code text, " +
                            "room_name text, " +
                            "room_id text, " +
                            "start_datetime text, " +
                            "relationship integer, " +
                            "room_qrcode text, " +
                            "owner_name text, " +
                            "owner_phone text, " +
                            "room_size integer, " +
                            "use_status integer, " +
                            "orientation integer, " +
                            "decor_grade integer, " +
                            "end_datetime integer" +
                            ") ");


                    //create table access_dev_table
                    db.execSQL("create table if not exists access_dev_table(" +
                            "_id integer primary key autoincrement, " +
                            "username text, " +
                            "devSn text, " +
                            "devMac text, " +
                            "devName text, " +
                            "devType integer, " +
                            "privilege integer, " +
                            "openType integer, " +
                            "verified integer, " +
                            "startDate text, " +
                            "endData text, " +
                            "useCount integer, " +
                            "encryption integer, " +
                            "eKey text, " +
                            "networkSupport integer, " +
                            "enable integer, " +
                            "function text, " +
                            "super_manager_pwd TEXT, " +
                            "dbname_company TEXT, " +
                            "door_no integer, " +
                            "cardno TEXT, " +
                            "shake_open integer, " +
                            "auto_open integer, " +
                            "section TEXT, " +
                            "section_key TEXT, " +
                            "ordernumber integer" +
                            ") ");

                    //create teble record
                    db.execSQL("create table if not exists record(" +
                            " id INTEGER PRIMARY KEY," +
                            " dev_mac TEXT," +
                            " dev_name TEXT," +
                            " dev_sn TEXT," +
                            " upload_state INTEGER," +
                            " event_time TEXT," +
                            " action_time INTEGER," +
                            " op_time INETGER," +
                            " op_ret INTEGER," +
                            " op_user TEXT" +
                            " );");

                    //create teble message
                    db.execSQL("create table if not exists message(" +
                            " USERNAME TEXT," +
                            " id INTEGER," +
                            " sender TEXT," +
                            " sender_time TEXT," +
                            " msg_image_type INTEGER," +
                            " msg_image_content TEXT," +
                            " content TEXT," +
                            " door_no TEXT," +
                            " read INTEGER" +
                            " );");


                    //create table use_info
                    db.execSQL("create table if not exists user_info(" +
                            " client_id TEXT," +
                            " username TEXT," +
                            " nickname TEXT," +
                            " password TEXT," +
                            " identity TEXT," +
                            " MD5 INTEGER," +
                            " shake_open INTEGER," +
                            " shake_open_progress INTEGER," +
                            " auto_open INTEGER," +
                            " auto_open_progress INTEGER," +
                            " enable_auto_open_space INTEGER," +
                            " auto_open_space_time INTEGER," +
                            " server_ip TEXT," +
                            " server_port TEXT," +
                            " wifi_name TEXT," +
                            " wifi_pswd TEXT," +
                            " token_pwd TEXT," +
                            " pin TEXT," +
                            " auto_upload_event TEXT," +
                            " image_path TEXT," +
                            " full_name TEXT," +
                            " gender TEXT," +
                            " birthday TEXT," +
                            " create_date TEXT," +
                            " identity_no TEXT," +
                            " face TEXT," +
                            " static_ip TEXT," +
                            " subnet_mask TEXT," +
                            " gateway TEXT," +
                            " dns TEXT," +
                            " device_server_ip TEXT," +
                            " device_server_port TEXT," +
                            " cardno TEXT" +
                            " );");

                    // Same columns as the onCreate definition of device_system_info. A column
                    // change must be made in both places, or fresh and upgraded installs will
                    // differ.
                    db.execSQL("create table if not exists device_system_info(" +
                            " username TEXT," +
                            " dev_mac TEXT," +
                            " wiegand INTEGER," +
                            " open_delay INTEGER," +
                            " reg_card_num INTEGER," +
                            " reg_phone_num INTEGER," +
                            " control_way INTEGER," +
                            " max_container INTEGER," +
                            " device_door_no INTEGER," +
                            " device_mifare_section INTEGER," +
                            " device_section_key TEXT," +
                            " device_type INTEGER," +
                            " version INTEGER" +
                            " );");

                    // Every table created in this step was dropped just above in the same
                    // transaction, so if not exists never finds an existing table here.
                    db.execSQL("create table if not exists res_users_card(" +
                            " username TEXT," +
                            " dbname_company TEXT," +
                            " section_key TEXT," +
                            " section INTEGER," +
                            " cardno TEXT" +
                            " );");

                    //create table sendkey
                    db.execSQL("create table if not exists sendkey_record(" +
                            " sender TEXT," +
                            " dev_mac TEXT," +
                            " receiver TEXT," +
                            " limit_time TEXT," +
                            " desription TEXT," +
                            " send_time TEXT" +
                            " );");

                    //create table property_list
                    db.execSQL("create table if not exists property_list(" +
                            " username TEXT," +
                            " property_name TEXT," +
                            " contact_number TEXT," +
                            " address TEXT," +
                            " community TEXT," +
                            " community_code TEXT" +
                            " );");

                    //create table community
                    db.execSQL("create table if not exists community(" +
                            " id INTEGER," +
                            " community_name TEXT," +
                            " username TEXT" +
                            " );");

                    // create table manage_community
                    db.execSQL("create table if not exists manage_community(" +
                            " community_id TEXT," +
                            " community_name TEXT," +
                            " building_id TEXT," +
                            " building_name TEXT," +
                            " room_id TEXT," +
                            " room_name TEXT," +
                            " username TEXT" +
                            " );");

                    //create table room_user
                    db.execSQL("create table if not exists room_user(" +
                            " room_id TEXT," +
                            " emp_id TEXT," +
                            " emp_name TEXT," +
                            " app_account TEXT," +
                            " start_date TEXT," +
                            " end_date TEXT," +
                            " status INTEGER," +
                            " finger_print_count INTEGER" +
                            " );");


                    // skip ahead so the loop continues with version 20
                    version = 19;
                    // Leaves the switch with version already set to 19 by the assignment above, so
                    // the loop increment yields 20. Without that assignment, a start at 5 would
                    // continue with 6 and fall into this rebuild again for every version up to 18,
                    // repeating the drops and preference writes each time.
                    break;
                }
                // Step from 20 to 21, reached after step 19 or directly when oldVersion is 20. A
                // database at version 20 loses only its user_info rows and keeps every other
                // table; after step 19 it drops a user_info that was just created empty.
                case 20:
                    db.execSQL("drop table if exists 'user_info'");

                    // Must match the user_info definitions in onCreate and step 19; all three
                    // copies describe the table the rest of the app reads.
                    db.execSQL("create table if not exists user_info(" +
                            " client_id TEXT," +
                            " username TEXT," +
                            " nickname TEXT," +
                            " password TEXT," +
                            " identity TEXT," +
                            " MD5 INTEGER," +
                            " shake_open INTEGER," +
                            " shake_open_progress INTEGER," +
                            " auto_open INTEGER," +
                            " auto_open_progress INTEGER," +
                            " enable_auto_open_space INTEGER," +
                            " auto_open_space_time INTEGER," +
                            " server_ip TEXT," +
                            " server_port TEXT," +
                            " wifi_name TEXT," +
                            " wifi_pswd TEXT," +
                            " token_pwd TEXT," +
                            " pin TEXT," +
                            " auto_upload_event TEXT," +
                            " image_path TEXT," +
                            " full_name TEXT," +
                            " gender TEXT," +
                            " birthday TEXT," +
                            " create_date TEXT," +
                            " identity_no TEXT," +
                            " face TEXT," +
                            " static_ip TEXT," +
                            " subnet_mask TEXT," +
                            " gateway TEXT," +
                            " dns TEXT," +
                            " device_server_ip TEXT," +
                            " device_server_port TEXT," +
                            " cardno TEXT" +
                            " );");
                    // Ends step 20; control would otherwise fall into default, which also just
                    // breaks, so the result would be the same.
                    break;
                // Reached by versions 12 and 13 and by any other version with no case; that pass
                // makes no schema change, and the loop moves on to the next version.
                default:
                    break;
            }
        }
    }

}
