/*
 * Logs the account in for the Flutter side and then sets up the session. loginServer posts the
 * credentials through HttpUtils. When ret is 0 it saves the user to the database and preferences,
 * stores the card section keys, reports phone info, starts the timer, logs into the VPhone server,
 * registers the device session and fetches the full profile, then replies with ret 0 and the
 * client id. Bad responses and network errors reply with ret -1 and a message. getUserInfo reads
 * client_id and username from preferences, so it must run after those have been saved.
 */
package com.veltebex.topkeeper.flutter.plugins.impl;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.activity.BaseApplication;
import com.veltebex.topkeeper.api.ApiUrls;
import com.veltebex.topkeeper.callback.BaseCallback;
import com.veltebex.topkeeper.database.BackgroundTask;
import com.veltebex.topkeeper.database.UserDao;
import com.veltebex.topkeeper.database.UsersCardDao;
import com.veltebex.topkeeper.receiver.TimerMsgReceiver;
import com.veltebex.topkeeper.bean.UserBean;
import com.veltebex.topkeeper.bean.UsersCardDom;
import com.veltebex.topkeeper.utils.ContextHolder;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.utils.HttpUtils;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.veltebex.topkeeper.utils.DeviceManagerFacade;
import com.veltebex.vphone.exception.DMException;
import com.veltebex.vphone.inter.DMModelCallBack;
import com.veltebex.vphone.inter.DMVPhoneModel;
import com.zhy.http.okhttp.callback.StringCallback;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginServer {

    /**
     * Key in the login data object that holds the card section key array; when the value is null
     * or absent, nothing is saved.
     */
    private static final String CARD_SECTIONKEY_LIST = "card_sectionkey_list";
    /**
     * Captured once when the class loads, so BaseApplication must already hold its context by the
     * first use of LoginServer.
     */
    private static Context context = BaseApplication.getAppContext();
    /**
     * Shared by every login; it only shows a toast with success or with the failure code and
     * exception, and plays no part in the Flutter reply.
     */
    private static DMModelCallBack.DMCallback loginCallback = new DMModelCallBack.DMCallback() {
        @Override
        public void setResult(int responseCode, DMException e) {
            if (e == null) {
                Toast.makeText(ContextHolder.getContext(), context.getString(R.string.login_success), Toast.LENGTH_SHORT).show();
            } else {
                String error = context.getString(R.string.login_failure_result) + "，errorCode=" + responseCode + ",e=" + e.toString();
                Toast.makeText(ContextHolder.getContext(), error, Toast.LENGTH_SHORT).show();
            }

        }
    };


    public static void loginServer(final String username,final String pwd,Activity activity, MethodChannel.Result result) {
        // With no Activity it returns before sending any request, and no reply is sent.
        if (activity == null) {
            return;
        }

        HttpUtils.login(username, pwd, new StringCallback() {
            // A new reply map for each login call, shared by this callback's onResponse and
            // onError.
            Map<String,Object> reply = new HashMap<>();
            @Override
            public void onResponse(String response) {
                LogUtils.logError("得到登录回复");
                try {
                    JSONObject obj = new JSONObject(response);
                    // optInt gives 0 when ret is missing, so such a response takes the success
                    // branch. There, getJSONObject("data") throws if data is absent, which lands
                    // in the catch with ret -1.
                    int ret = obj.optInt("ret");
                    String message = obj.optString("msg");
                    //保存到数据库
                    if (ret == 0) {
                        LogUtils.logError("得到登录回复2:" + message);
                        //获取用户信息
                        JSONObject dataObj = obj.getJSONObject("data");
                        String nickname = dataObj.optString("nickname");
                        String identity = dataObj.optString("identity");
                        String cardno = dataObj.optString("cardno");
                        String tokenPwd = dataObj.optString("token_pwd");
                        String pin = dataObj.optString("pin");
                        String clientID = dataObj.optString("client_id");
                        String image_path = dataObj.optString("image_path");
                        String auto_upload_event = dataObj.optString("auto_upload_event");
                        /*保存用户信息到数据库*/
                        UserBean userBean = new UserBean();
                        userBean.setUserName(username);
                        userBean.setPin(pin);
                        userBean.setCardno(cardno);
                        userBean.setToken_pwd(tokenPwd);
                        userBean.setClientID(clientID);
                        userBean.setNickName(nickname);
                        userBean.setIdentity(identity);
                        userBean.setAuto_upload_event(auto_upload_event);
                        userBean.setImagePath(image_path);
                        new UserDao(BaseApplication.getAppContext()).saveUser(userBean);

                        /*保存用户信息到Preference*/

                        PreferenceUtils.putPreferenceInContext("username", username, context);
                        // Clears any stored password and sets is_autologin to true; the other keys
                        // copy the response fields, empty strings included.
                        PreferenceUtils.putPreferenceInContext("psw", null, context);
                        PreferenceUtils.putPreferenceInContext("token_pwd", tokenPwd, context);
                        PreferenceUtils.putPreferenceInContext("pin", pin, context);
                        PreferenceUtils.putPreferenceInContext("nickname", nickname, context);
                        PreferenceUtils.putPreferenceInContext("is_autologin", true, context);
                        PreferenceUtils.putPreferenceInContext("cardno", cardno, context);
                        PreferenceUtils.putPreferenceInContext("client_id", clientID, context);

                        /*保存卡号片区、密钥号列表*/
                        if (!dataObj.isNull(CARD_SECTIONKEY_LIST)) {
                            JSONArray cardSectionArr = dataObj.getJSONArray(CARD_SECTIONKEY_LIST);
                            saveCardSectionKeyList(cardSectionArr, username);
                        }

                        //发送手机信息
                        sendPhoneInfo(ApiUrls.getCommandsUrl(), clientID);
                        TimerMsgReceiver.startTimer(context);
                        LogUtils.logInfo("tokenpwd received");
                        // The returned code is only logged; the real login result arrives later in
                        // loginCallback.
                        int loginVPhoneServer = DMVPhoneModel.loginVPhoneServer(username, tokenPwd, 1, context, loginCallback);
                        LogUtils.logError("nickname:" + nickname + ",identity:" + identity
                                + ",CARDNO=" + cardno + " username:" + username
                                + "  ret:" + loginVPhoneServer);
                        DeviceManagerFacade.registerSession(context, PreferenceUtils.getStringPreference("client_id"));
                        getUserInfo();
                        reply.put("clientId",clientID);
                        reply.put("ret",0);
                        // Replies {clientId, ret: 0} right after starting the follow-up requests,
                        // without waiting for any of them.
                        result.success(reply);
                    }else {
                        reply.put("ret",-1);
                        reply.put("message",message);
                        result.success(reply);
                    }

                } catch (JSONException e) {
                    LogUtils.logError("登录出错了：" + e.toString());
                    reply.put("ret",-1);
                    reply.put("message", context.getString(R.string.login_failure_result));
                    result.success(reply);
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                e.printStackTrace();
                LogUtils.logError("登录出错了：" + e.toString());
                //显示请求不成功的错误显示
                Toast.makeText(context, R.string.check_network, Toast.LENGTH_SHORT).show();
                reply.put("ret",-1);
                reply.put("message", BaseApplication.getAppContext().getResources().getString(R.string.check_network));
                result.success(reply);
            }
        });
    }


    /**
     * 保存卡号片区、密钥号列表
     *
     * @param cardSectionArr 数组
     * @param username 用户名
     */
    private static void saveCardSectionKeyList(JSONArray cardSectionArr, String username) {
        // Each array element becomes one UsersCardDom tagged with the username, and fields that
        // are null or absent stay unset. A JSONException ends the loop, so earlier elements stay
        // saved and later ones are skipped. An empty array saves nothing.
        UsersCardDom cardDom;
        if (cardSectionArr.length() > 0) {
            JSONObject jtemp = null;
            try {
                for (int i = 0; i < cardSectionArr.length(); i++) {
                    cardDom = new UsersCardDom();
                    jtemp = cardSectionArr.getJSONObject(i);

                    if (!jtemp.isNull("dbname_company")) {
                        String company = jtemp.getString("dbname_company");
                        cardDom.setDbname_company(company);
                    }

                    if (!jtemp.isNull("cardno")) {
                        String cardno = jtemp.getString("cardno");
                        cardDom.setCardno(cardno);
                    }

                    if (!jtemp.isNull("section_key")) {
                        String section_key = jtemp.getString("section_key");
                        cardDom.setSection_key(section_key);
                    }

                    if (!jtemp.isNull("section")) {
                        int section = jtemp.getInt("section");
                        cardDom.setSection(section);
                    }

                    cardDom.setUsername(username);
                    /*保存智能卡号区域密钥号数据到数据库*/
                    new UsersCardDao(context).saveUsersCard(cardDom);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }

    private static void sendPhoneInfo(String url, String clientId) {
        try {
            // Builds {client_id, resource: "login_event", operation: "POST", data: {mobile_dev,
            // system_version, app_version}}, where system_version is the numeric SDK_INT and not a
            // release name.
            String m = Build.MODEL;
            int v = Build.VERSION.SDK_INT;
            String appVersion = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0).versionName;
            JSONObject object = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("mobile_dev", m);
            data.put("system_version", v);
            data.put("app_version", appVersion);
            object.put("client_id", clientId);
            object.put("resource", "login_event");
            object.put("operation", "POST");
            object.put("data", data);
            LogUtils.logInfo("login_event: " + object.toString());
            // The server's answer is only logged, and only when it has a ret field; failures here
            // are printed and never reach the login reply.
            HttpUtils.postRawContent(url, object.toString(), new StringCallback() {
                @Override
                public void onError(Call call, Exception e) {
                    LogUtils.logDebug(e.toString());
                }

                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject object = new JSONObject(response);
                        if (!object.isNull("ret")) {
                            LogUtils.logInfo(object.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the profile by client_id, merges nickname, full name, gender, birthday, ID number
     * and creation date into the stored UserBean, and saves it again.
     */
    private static void getUserInfo() {
        HttpUtils.fetchWithSuffix(PreferenceUtils.getStringPreferenceInContext("client_id", context), new BaseCallback() {
            @Override
            public void onError(Call call, Exception e) {
                super.onError(call, e);

            }

            @Override
            public void onResponse(String response) {
                super.onResponse(response);
                LogUtils.logInfo("getUserInfo response");

                LogUtils.logJson(response);
                try {
                    final JSONObject object = new JSONObject(response);
                    JSONObject data = object.getJSONObject("data");

                    String nickName = data.optString("nickname");
                    String fullName = data.optString("full_name");
                    String gender = data.optString("gender");
                    String birthday = data.optString("birthday");
                    String identity_no = data.optString("identity_no");
                    String create_date = data.optString("create_date");
                    //更新用户信息到数据库

                    final UserDao userData = new UserDao(context);
                    // Finds the row that the login saved, by username; user is used without a null
                    // check, so that row must exist.
                    final UserBean user = userData.findUserByName(PreferenceUtils.getStringPreference("username"));
                    user.setNickName(nickName);
                    user.setFullName(fullName);
                    user.setGender(gender);
                    user.setBirthday(birthday);
                    user.setIdCard(identity_no);
                    user.setCreateDate(create_date);
                    // Only the database write moves to a background task; the lookup above runs
                    // inside the HTTP callback.
                    new BackgroundTask<Void>() {
                        @Override
                        protected Void doInBackground() {
                            userData.saveUser(user);
                            return null;
                        }
                    }.execute();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
