/*
 * Static wrappers for the app's server calls. Each method puts its arguments into a parameter map,
 * takes the endpoint URL from the ServerUrls singleton and logs it. It then sends a POST with a
 * 10000 timeout through EasyHttpClient. A Gson TypeToken tells the client which response type to
 * parse, and the outcome reaches the caller only through the supplied listener.
 */
package com.veltebex.vphone.util;

import com.veltebex.vphone.entity.network.RemoteEntity;
import com.veltebex.vphone.entity.network.Response;
import com.veltebex.vphone.entity.network.VoipEntity;
import com.veltebex.vphone.entity.network.WhiteUserEntity;
import com.veltebex.vphone.inter.ServerUrls;
import com.google.gson.reflect.TypeToken;
import com.ixnotia.httplib.EasyHttpClient;
import com.ixnotia.httplib.IHttpListener;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class HttpHelper {

    /*
    * 检查用户是否在白名单
    * @param account
    * @param password
    * @param account_type
    * */
    public static void fetchWhiteUser(String account, String password, int account_type, IHttpListener<Response<WhiteUserEntity>> listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("account", account);
        params.put("password", password);
        params.put("account_type", account_type);

        final String url = ServerUrls.getInstance().getWhiteUserUrl();
        Logger.log("DMHttpHelper", "url:" + url);
        // The anonymous TypeToken subclass keeps the full generic type Response<WhiteUserEntity>,
        // which a plain class literal would lose.
        Type type = new TypeToken<Response<WhiteUserEntity>>() {
        }.getType();
        new EasyHttpClient.RequestBuilder<>(url, type, listener)
                .setParams(params)
                .setRequestMethod("POST")
                .setTimeOut(10000)
                .request();
    }

    /*
   * 向服务器注册用户的推送 token
   * @param account
   * @param token
   * @param brand
   * */
    public static void registerPushToken(String account, String brand, String token, IHttpListener<Response> listener) {
        // Parameter order is account, brand, token, so callers must pass the brand second even
        // though the notes above list token first.
        Map<String, Object> params = new HashMap<>();
        params.put("account", account);
        params.put("token", token);
        // The server key is "brands", and "phone" is always sent as "android".
        params.put("brands", brand);
        params.put("phone", "android");
        final String url = ServerUrls.getInstance().getRegisterPushUrl();
        Logger.log("DMHttpHelper", "url:" + url);
        // Raw Response, so no payload type is given for parsing.
        Type type = new TypeToken<Response>() {
        }.getType();
        new EasyHttpClient.RequestBuilder<>(url, type, listener)
                .setParams(params)
                .setRequestMethod("POST")
                .setTimeOut(10000)
                .request();

    }

    /*
   * 发送设备的开关门事件，room_id 无法解析时按 0 发送
   * @param account
   * @param dev_sn
   * @param room_id
   * @param event_type 开门类型
   * */
    public static void sendDeviceEvent(String account, String dev_sn, String room_id, int event_type, IHttpListener<RemoteEntity> listener) {
        Map<String, Object> params = new HashMap<>();
        // A null serial or account is sent as an empty string rather than left null.
        params.put("dev_sn", dev_sn == null ? "" : dev_sn);
        params.put("app_account", account == null ? "" : account);
        try {
            // For example, "12" is sent as 12, while "A3" or null throws NumberFormatException and
            // 0 is sent instead.
            params.put("room_id", Integer.parseInt(room_id));
        } catch (NumberFormatException e) {
            params.put("room_id", 0);
        }

        params.put("event_type", event_type);
        final String url = ServerUrls.getInstance().getDeviceEventUrl();
        Logger.log("DMHttpHelper", "url:" + url);
        Type type = new TypeToken<RemoteEntity>() {
        }.getType();
        // Parsed as a bare RemoteEntity, without the Response wrapper used by the first two calls.
        new EasyHttpClient.RequestBuilder<>(url, type, listener)
                .setParams(params)
                .setRequestMethod("POST")
                .setTimeOut(10000)
                .request();

    }

    /*
   * 远程开门
   * @param dev_sn
   * @param delay 开门延迟时间
   * */
    public static void openDoor(String dev_sn, int delay, IHttpListener<RemoteEntity> listener) {

        Map<String, Object> params = new HashMap<>();
        // dev_sn goes in as given with no null check, unlike sendDeviceEvent; delay comes from the
        // caller, and DMPreviewActivity passes 5.
        params.put("dev_sn", dev_sn);
        params.put("delay", delay);
        final String url = ServerUrls.getInstance().getOpenDoorUrl();
        Logger.log("DMHttpHelper", "url:" + url);
        Type type = new TypeToken<RemoteEntity>() {
        }.getType();
        new EasyHttpClient.RequestBuilder<>(url, type, listener)
                .setParams(params)
                .setRequestMethod("POST")
                .setTimeOut(10000)
                .request();

    }

    /*
   * 通过account和account_type获取此account的sip voip账号信息
   * @param account
   * @param account_type
   * */
    public static void getVoipByAccount(String account, int account_type, IHttpListener<VoipEntity> listener) {
        Map<String, Object> params = new HashMap<>();
        // Unlike loginVoip, this lookup sends no password, only the account and its type.
        params.put("account", account);
        params.put("account_type", account_type);

        final String url = ServerUrls.getInstance().getVoipByAccountUrl();
        Logger.log("DMHttpHelper", "url:" + url);
        Type type = new TypeToken<VoipEntity>() {
        }.getType();
        new EasyHttpClient.RequestBuilder<>(url, type, listener)
                .setParams(params)
                .setRequestMethod("POST")
                .setTimeOut(10000)
                .request();
    }

    /*
    * Voip账号登录，参数为账号、密码以及对应的账号类型
    * @param account
    * @param password
    * @param account_type
    * */
    public static void loginVoip(String account, String password, int account_type, IHttpListener<VoipEntity> listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("account", account);
        // Same three fields as fetchWhiteUser, but the reply is parsed as VoipEntity rather than
        // Response<WhiteUserEntity>.
        params.put("password", password);
        params.put("account_type", account_type);
        final String url = ServerUrls.getInstance().getLoginVoipUrl();

        Logger.log("DMHttpHelper", "url:" + url);
        Type type = new TypeToken<VoipEntity>() {
        }.getType();
        new EasyHttpClient.RequestBuilder<>(url, type, listener)
                .setParams(params)
                .setRequestMethod("POST")
                .setTimeOut(10000)
                .request();
    }
}
