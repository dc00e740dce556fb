package com.veltebex.topkeeper.utils;

import android.content.Context;

import com.veltebex.topkeeper.bean.AccessDevBean;
import com.veltebex.vphone.inter.DMModelCallBack;
import com.intelligoo.sdk.KeyConfigRequest;

/**
 * 门禁外观类 - 提供门禁相关操作的简化接口
 */
public class DeviceManagerFacade {

    /**
     * 初始化门禁资源
     * @param context 上下文
     */
    public static void init(Context context) {
        // Every method in this class forwards its arguments unchanged to the DoorKeyManager
        // singleton and keeps no state of its own. Behaviour, threading and errors all come from
        // DoorKeyManager.
        DoorKeyManager.getInstance().init(context);
    }

    /**
     * 开始扫描门禁设备
     * @param rssiThreshold 信号强度门限
     * @param scanTime 扫描时间
     * @param openModel 开门模式
     * @param callback 回调接口
     */
    public static void startScan(int rssiThreshold, int scanTime, OpenModel openModel, DMModelCallBack.DMCallback callback) {
        DoorKeyManager.getInstance().startScan(rssiThreshold, scanTime, openModel, callback);
    }

    /**
     * 停止扫描门禁设备
     */
    public static void stopScan() {
        DoorKeyManager.getInstance().stopScan();
    }

    /**
     * 获取门禁设备信息
     * @param bean 门禁设备信息
     * @return 门禁配置请求
     */
    public static KeyConfigRequest getDeviceInfo(AccessDevBean bean) {
        // Returns whatever DoorKeyManager gives for bean, with no check added here.
        return DoorKeyManager.getInstance().getDeviceInfo(bean);
    }

    /**
     * 执行门禁操作
     * @param bean 门禁设备信息
     * @param callback 回调接口
     */
    public static void executeCommand(AccessDevBean bean, DMModelCallBack.DMCallback callback) {
        DoorKeyManager.getInstance().executeCommand(bean, callback);
    }

    /**
     * 注册会话
     * @param context 上下文
     * @param clientId 会话信息
     */
    public static void registerSession(Context context, String clientId) {
        DoorKeyManager.getInstance().registerSession(context, clientId);
    }

    /**
     * 注销会话
     * @param context 上下文
     * @param clientId 会话信息
     */
    public static void unregisterSession(Context context,String clientId) {
        DoorKeyManager.getInstance().unregisterSession(context, clientId);
    }

    /**
     * 获取扫描状态
     * @return 扫描状态
     */
    public static int getScanState() {
        return DoorKeyManager.getInstance().getScanState();
    }

    /**
     * 设置设备回调
     * @param callback 状态回调
     */
    public static void setDeviceCallback(StatusCallback callback) {
        DoorKeyManager.getInstance().setDeviceCallback(callback);
    }

    /**
     * 设置重试模式
     * @param isAuto 是否自动重试
     * @param pauseTime 暂停时间
     */
    public static void setRetryMode(boolean isAuto, int pauseTime) {
        // isAuto and pauseTime are passed on without any range check.
        DoorKeyManager.getInstance().setRetryMode(isAuto, pauseTime);
    }

    /**
     * 暂停扫描
     */
    public static void pauseScan() {
        DoorKeyManager.getInstance().pauseScan();
    }

    /**
     * 恢复扫描
     */
    public static void resumeScan() {
        DoorKeyManager.getInstance().resumeScan();
    }
}
