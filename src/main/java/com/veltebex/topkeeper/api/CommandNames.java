/*
 * Defines the string names of device commands and gathers all ten into one ordered list.
 */
package com.veltebex.topkeeper.api;

import java.util.ArrayList;
import java.util.List;

public class CommandNames {

    public static String wiegandSetting = "wiegand_setting";
    public static String cardManage = "card_manage";
    public static String cardLoss = "card_loss";
    public static String syncTime = "sync_time";
    public static String tempPassword = "temp_pwd";
    public static String tempQrcode = "temp_qrcode";
    public static String modifyPassword = "modify_pwd";
    public static String clearData = "clear_data";
    public static String readSectionKey = "read_sectionkey";
    public static String lockSetting = "lock_setting";

    /**
     * Built by an anonymous ArrayList subclass whose initialiser reads the name fields at class
     * load, so reassigning a field afterwards leaves the list holding the old string.
     */
    public static List<String> commandList = new ArrayList<String>() {{
        add(wiegandSetting);
        add(cardManage);
        add(cardLoss);
        add(syncTime);
        add(tempPassword);
        add(tempQrcode);
        add(modifyPassword);
        add(clearData);
        add(readSectionKey);
        add(lockSetting);
    }};

}
