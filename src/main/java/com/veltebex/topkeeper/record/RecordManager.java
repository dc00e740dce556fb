/*
 * Builds and stores device operation records. createRecord fills a RecordBean from the device
 * info, the saved username and the current time, and keeps it in a static field as the current
 * record. saveAndUpload then completes that same record with its outcome and action time, saves it
 * locally as not yet uploaded, and starts RecordUploader. The calls must come in that order,
 * because saveAndUpload works on the record left by the last createRecord.
 */
package com.veltebex.topkeeper.record;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.veltebex.topkeeper.activity.BaseApplication;
import com.veltebex.topkeeper.database.RecordDao;
import com.veltebex.topkeeper.bean.AccessDevBean;
import com.veltebex.topkeeper.bean.RecordBean;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.intelligoo.sdk.BluetoothLeService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RecordManager {
    private static BluetoothLeService s_bluetoothLeService = null;                              //蓝牙通信服务

    private static LocalBroadcastManager s_localBroadcastManager = null;
    private static BluetoothGattCharacteristic s_writeCharacteristic = null;
    private static BluetoothGattCharacteristic s_notifyCharacteristic = null;

    private static boolean s_isWorking = false;
    private static int s_failCount = 0;
    private static Bundle s_bundle = null;
    private static Token s_token = null;
    private static int s_dataSendIndex = 0;
    private static int s_dataSendFailReSetTotal = 0;
    private static long s_triggerTime = 0;

    /**
     * Only one record is current at a time, and each createRecord call replaces it.
     */
    private static RecordBean s_recordBean = null;                                     //当前记录
    private static int s_opRet = 1;

    private static int s_dataMaxSum = 0;
    private static int s_dataSendSum = 0;

    private static boolean isSingleCommand = false;


    /**
     * 保存并上传记录
     */
    public static void saveAndUpload(boolean success) {
        // Only success sets opRet to 0; on failure the bean keeps whatever opRet it already had.
        if (success == true) {
            s_recordBean.setOpRet(0);
        }

        //操作时间-ActionTime
        int actionTime = (int) (System.currentTimeMillis() / 1000);
        // The action time is in seconds since the epoch, cut to an int. For example, 5,999 ms
        // becomes 5.
        s_recordBean.setActionTime(actionTime);

        RecordDao recordDao = new RecordDao(BaseApplication.getInstance());
        // The record is saved as UPLOAD_FAILED before any attempt, so it counts as not uploaded
        // until a server reply marks it.
        s_recordBean.setUpload(RecordBean.UPLOAD_FAILED);
        recordDao.saveRecord(s_recordBean);

        // Sends all pending records from the database, not just this one.
        RecordUploader.uploadRecords();
    }

    /**
     * 依据设备信息，创建一条记录用于填写
     */
    public static RecordBean createRecord(AccessDevBean deviceInfo) {
        String user = PreferenceUtils.getStringPreference("username");

        RecordBean record = new RecordBean();
        // Falls back to the serial number only when the name is null; an empty name is kept as it
        // is.
        String devname = (deviceInfo.getDevName() != null ?
                deviceInfo.getDevName() : deviceInfo.getDevSn());
        record.setDevName(devname);
        record.setDevMac(deviceInfo.getDevMac());
        record.setDevSn(deviceInfo.getDevSn());
        //事件时间
        String eventTime = formatNowTime();
        // The event time marks when the record was created, while saveAndUpload later sets the
        // action time when it is finished.
        record.setEventTime(eventTime);
        //操作人员
        record.setOpUser(user);

        s_recordBean = record;
        return record;
    }

    /**
     * 当前时间
     *
     * @return String
     */
    private static String formatNowTime() {
        // The output is a 14-digit string giving year, month, day, hour, minute and second in the
        // default time zone.
        Calendar cal = Calendar.getInstance(Locale.CHINA);
        Date now = cal.getTime();

        SimpleDateFormat sft = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        return sft.format(now);
    }

    /**
     * An empty marker type, used as the type of s_token.
     */
    public interface Token {}

}
