/*
 * Wraps each server call the app makes as a static method that builds a request with OkHttpUtils
 * and passes the caller's Callback to execute, so results arrive asynchronously through that
 * callback and nothing is returned. Endpoints come from ApiUrls or are built from AppConfig's base
 * URL, and several requests carry AppConfig's access token. POST bodies are either HashMaps
 * serialized by JsonUtils or strings sent as given, while PUT and DELETE bodies are org.json
 * JSONObjects turned into text. GET parameters go either through a params map or, for the
 * verification-code calls, into a query string built by hand.
 */
package com.veltebex.topkeeper.utils;

import android.net.Uri;

import com.veltebex.topkeeper.api.ApiUrls;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;
import com.zhy.http.okhttp.request.RequestCall;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {

    /**
     * 发送验证码到手机
     */
    public static void sendLoginCode(String phone, Callback<?> callback) {
        // Only the phone number goes through Uri.encode, so "+86 138" is sent as %2B86%20138,
        // while the token is appended as it is; apart from reading the URL from a field instead of
        // getVerifyNumsUrl(), this differs from sendForgotCode only in type=1 versus type=2.
        String url = ApiUrls.verifyNumsUrl + "?access_token=" + AppConfig.getAccessToken() + "&phone="
                + Uri.encode(phone) + "&type=1";
        OkHttpUtils.get().url(url).build().execute(callback);
    }

    /**
     * 使用手机注册账户
     */
    public static void registerUser(String phone, String password, String nickName,
                                    String verifyNum, String gender, String birthday, Callback<?> callback) {
        // The map becomes one JSON object through JsonUtils.toJson and is sent as the raw POST
        // body, not as form fields, so these keys, such as verifynum, are the names the server
        // receives.
        Map<String, String> params = new HashMap<>();
        params.put("access_token", AppConfig.getAccessToken());
        params.put("phone", phone);
        params.put("password", password);
        params.put("nickname", nickName);
        params.put("verifynum", verifyNum);
        params.put("gender", gender);
        params.put("birthday", birthday);

        OkHttpUtils.postString().url(ApiUrls.usersPhoneUrl).content(JsonUtils.toJson(params))
                .build().execute(callback);
    }

    /**
     * 更新用户信息
     */
    public static void updateUserInfo(String accessToken, String nickName, String email, String password, String language,
                                      String gender, String birthday, Callback<?> callback) {
        // Unlike most calls here, the token comes from the caller rather than AppConfig; the body
        // is built the same way as in registerUser and posted to usersEmailUrl.
        Map<String, String> params = new HashMap<>();
        params.put("access_token", accessToken);
        params.put("nickname", nickName);
        params.put("email", email);
        params.put("password", password);
        params.put("language", language);
        params.put("gender", gender);
        params.put("birthday", birthday);

        OkHttpUtils.postString().url(ApiUrls.usersEmailUrl).content(JsonUtils.toJson(params))
                .build().execute(callback);
    }

    /**
     * 登录
     */
    public static void login(String account, String password, Callback<?> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", AppConfig.getAccessToken());
        params.put("username", account);
        params.put("password", password);

        // The base URL is logged first so the server a login went to shows in the log; the request
        // itself goes to ApiUrls.getConnectionUrl().
        LogUtils.logInfo("login URL_BASE : " + AppConfig.getBaseUrl());
        OkHttpUtils.postString().url(ApiUrls.getConnectionUrl()).content(JsonUtils.toJson(params))
                .build().execute(callback);
    }

    /**
     * OkHttpUtils appends the params map to the URL as a query string, giving a GET like
     * ...?client_id=<id>; fetchDeviceInfo, fetchPlayInfo and fetchRealtimeData follow the same
     * pattern against other endpoints.
     */
    public static void fetchClientInfo(Callback<?> callback, String clientId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("client_id", clientId);
        OkHttpUtils.get().url(ApiUrls.getUserRidUrl()).params(params).build()
                .execute(callback);
    }


    public static void fetchDeviceInfo(Callback<?> callback, String clientId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("client_id", clientId);
        OkHttpUtils.get().url(ApiUrls.getCommunityPermissionUrl()).params(params).build()
                .execute(callback);
    }

    /**
     * Post JSON
     */
    public static void postBody(String json, Callback<?> callback) {
        // The json string is posted exactly as given, so its format is entirely up to the caller.
        OkHttpUtils.postString().url(ApiUrls.getAccessControlUrl()).content(json).build()
                .execute(callback);
    }

    public static void fetchPlayInfo(Callback<?> callback, String clientId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("client_id", clientId);
        OkHttpUtils.get().url(ApiUrls.getAdvertisementUrl()).params(params).build()
                .execute(callback);
    }

    public static void fetchRealtimeData(Callback<?> callback, String clientId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("client_id", clientId);
        String url = ApiUrls.getAnnouncementUrl();
        // The call is built before it is executed so that the URL can be logged under the
        // OkhttpHelper tag first; otherwise this behaves like fetchClientInfo.
        RequestCall request = OkHttpUtils.get().url(url).params(params).build();

        LogUtils.logSequence("OkhttpHelper",url);
        request.execute(callback);
    }

    /**
     * 发送验证码到手机 (type=2)
     */
    public static void sendForgotCode(String phone, Callback<?> callback) {
        String url = ApiUrls.getVerifyNumsUrl() + "?access_token=" + AppConfig.getAccessToken() +
                "&phone=" + Uri.encode(phone) + "&type=2";
        OkHttpUtils.get().url(url).build().execute(callback);
    }

    /**
     * reset pwd
     */
    public static void resetPassword(String phone, String verifyNum, String newPwd, Callback<?> callback) {
        // If any put throws, the method returns before a request is made, so the callback is never
        // invoked; resetPasswordByEmail and changePassword share this rule.
        JSONObject params = new JSONObject();
        try {
            params.put("access_token", AppConfig.getAccessToken());
            params.put("phone", phone);
            params.put("verifynum", verifyNum);
            params.put("new_pwd", newPwd);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // This URL and its method=forgot query are the same ones resetPasswordByEmail uses; here
        // the body carries a phone and verification code instead of an email.
        String url = AppConfig.getBaseUrl() + "/veltebex/app/users/userinfo/password?method=forgot";

        // String.valueOf on the JSONObject yields its JSON text, which becomes the body of a PUT.
        OkHttpUtils.put().url(url).requestBody(String.valueOf(params)).build()
                .execute(callback);
    }

    /**
     * 修改密码
     */
    public static void changePassword(String clientId, String old_pwd,
                                      String new_pwd, Callback<?> callback) {
        // The account is identified by client_id and the old password rather than by phone and
        // code, and the body is PUT to passwordModifyUrl.
        JSONObject params = new JSONObject();
        try {
            params.put("access_token", AppConfig.getAccessToken());
            params.put("client_id", clientId);
            params.put("old_pwd", old_pwd);
            params.put("new_pwd", new_pwd);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        OkHttpUtils.put().url(ApiUrls.passwordModifyUrl)
                .requestBody(String.valueOf(params)).build()
                .execute(callback);
    }

    /**
     * 邮箱重置密码
     */
    public static void resetPasswordByEmail(String email, Callback<?> callback) {
        //PUT /veltebex/app/users/userinfo/password?method=forgot
        JSONObject params = new JSONObject();
        try {
            params.put("access_token", AppConfig.getAccessToken());
            params.put("email", email);
            // The language is the fixed literal en here, whereas deleteItem fixes zh_CN.
            params.put("language", "en");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        String url = AppConfig.getBaseUrl() + "/veltebex/app/users/userinfo/password?method=forgot";

        OkHttpUtils.put().url(url).requestBody(String.valueOf(params)).build()
                .execute(callback);
    }

    /**
     * Reads from <base>/veltebex/app/rtdatas with client_id and language as query parameters;
     * submitRtResult PUTs the caller's JSONObject to the result path beneath it.
     */
    public static void fetchRtDatas(String language, String clientId, Callback<?> callback) {
        String url = AppConfig.getBaseUrl() + "/veltebex/app/rtdatas";
        Map<String, String> params = new HashMap<>();
        params.put("client_id", clientId);
        params.put("language", language);
        OkHttpUtils.get().url(url).params(params).build().execute(callback);
    }

    public static void submitRtResult(JSONObject json, Callback<?> callback) {
        String url = AppConfig.getBaseUrl() + "/veltebex/app/rtdatas/result";
        OkHttpUtils.put().url(url).requestBody(String.valueOf(json)).build().execute(callback);
    }

    /**
     * Posts content to whatever URL the caller supplies; postRawContent below does exactly the
     * same.
     */
    public static void postRaw(final String url, final String content, Callback<?> callback) {
        OkHttpUtils.postString().url(url).content(content).build().execute(callback);
    }

    public static void postRawContent(final String url, final String content, Callback<?> callback) {
        OkHttpUtils.postString().url(url).content(content).build().execute(callback);
    }

    /**
     * 上传图片
     *
     * @param client_id   会员id
     * @param app_account app账号
     * @param image       图片转换后的base64
     * @param callback    回调
     */
    public static void uploadImage(final String client_id, final String app_account,
                                   final String image, Callback callback) {
        try {
            JSONObject json = new JSONObject();
            json.put("client_id", client_id);
            json.put("app_account", app_account);
            json.put("image", image);
            // The request is sent inside the try block, so a JSONException while building the body
            // skips the upload and the callback is never called.
            OkHttpUtils.put().url(ApiUrls.getFaceImageUrl())
                    .requestBody(json.toString())
                    .build().execute(callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void fetchWithSuffix(final String suffix, final Callback callback) {
        // The suffix is appended with no separator or encoding, so any slash, query mark or
        // escaping must already be part of it.
        String url = ApiUrls.getUserDetailsUrl() + suffix;
        OkHttpUtils.get().url(url).build().execute(callback);
    }

    /**
     * index 必须从 1 开始
     * index 选择的 index 的 + 1
     */
    public static void deleteItem(final String clientId, final int selectIndex,
                                  final Callback callback) {
        try {
            JSONObject json = new JSONObject();
            json.put("client_id", clientId);
            // Worked example: a selected position of 0 is sent as index 1, and 2 is sent as 3. The
            // body goes in a DELETE to the same face-image URL that uploadImage PUTs to, and any
            // exception while building it is only printed, leaving the callback uncalled.
            json.put("index", (selectIndex + 1));
            json.put("language", "zh_CN");
            OkHttpUtils.delete().url(ApiUrls.getFaceImageUrl())
                    .requestBody(json.toString()).build().execute(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
