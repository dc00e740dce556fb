/*
 * Receives calls from the Flutter side on one MethodChannel and turns each method name into native
 * work. Most names just start an Activity. Others log in, open a door through a BLE scan, log out,
 * switch the server or channel, scan or list devices, or open a share sheet. registerWith builds
 * the static channel and a single handler bound to the registrar's Activity, so every call runs
 * against that Activity. Some cases reply directly, some hand the Result to a helper that replies
 * later, and the Activity-only cases send no reply; isOpening is the only state kept between
 * calls.
 */
package com.veltebex.topkeeper.flutter.plugins;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.activity.Act_AccessDevList;
import com.veltebex.topkeeper.activity.Act_BlackList;
import com.veltebex.topkeeper.activity.Act_OpenRecord;
import com.veltebex.topkeeper.activity.Act_Setting;
import com.veltebex.topkeeper.activity.Act_Share;
import com.veltebex.topkeeper.activity.Act_VisitorPass;
import com.veltebex.topkeeper.activity.FaceRegEditActivity;
import com.veltebex.topkeeper.activity.NewFaceRegisterActivity;
import com.veltebex.topkeeper.flutter.plugins.impl.ChannelUtil;
import com.veltebex.topkeeper.flutter.plugins.impl.DeviceUtil;
import com.veltebex.topkeeper.flutter.plugins.impl.LoginServer;
import com.veltebex.topkeeper.flutter.plugins.impl.RoomUtil;
import com.veltebex.topkeeper.receiver.TimerMsgReceiver;
import com.veltebex.topkeeper.service.UpdateService;
import com.veltebex.topkeeper.utils.OpenModel;
import com.veltebex.topkeeper.utils.AppUtils;
import com.veltebex.topkeeper.utils.AppConfig;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.utils.PermissionUtil;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.veltebex.topkeeper.utils.ToastUtils;
import com.veltebex.topkeeper.utils.DeviceManagerFacade;
import com.veltebex.vphone.exception.DMException;
import com.veltebex.vphone.inter.DMModelCallBack;
import com.veltebex.vphone.inter.DMVPhoneModel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

public class MethodPlugin implements MethodChannel.MethodCallHandler {

    /**
     * Static, so each registerWith call replaces the channel for the whole process; the handler
     * instance never reads it.
     */
    static MethodChannel channel;
    /**
     * Context for every Intent, dialog and toast the handler creates; set once from the registrar
     * and never replaced.
     */
    private Activity activity;

    public MethodPlugin(Activity activity) {
        this.activity = activity;
    }

    /**
     * Plugin registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {

        // The channel name must match the one the Dart side uses, or calls from Flutter never
        // reach this handler.
        channel =
                new MethodChannel(registrar.messenger(), "com.veltebex.topkeeper/method");
        MethodPlugin instance = new MethodPlugin(registrar.activity());
        // 监听方法
        channel.setMethodCallHandler(instance);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Each case reads its own arguments by key, and call.argument gives null for a missing
        // key; method names not listed fall to default, which answers notImplemented.
        switch (call.method) {
            case "loginServer":
            {
                String username = call.argument("username");
                String password = call.argument("password");
                LogUtils.logInfo("username: " + username);
                // LoginServer owns the reply: it calls result.success later, when the HTTP login
                // answers, so this case must not reply itself.
                LoginServer.loginServer(username, password, activity, result);
                // Runs right after the login request is issued, so the logged host and port come
                // from the URL saved by an earlier switchServer call, not from the login response.
                String switchServerUrl = PreferenceUtils.getStringPreference("switchServerUrl");
                String ip = AppConfig.getIp(switchServerUrl);
                int port = AppConfig.getPort(switchServerUrl);
                LogUtils.logInfo("ip : " + ip + ", port : " + port);

                break;
            }

            // Cases named after an Activity class only start that Activity and send nothing back
            // on the Result.
            case "Act_OpenRecord": {
                Intent intent = new Intent(activity, Act_OpenRecord.class);
                activity.startActivity(intent);
                break;
            }
            case "oneKeyOpen": {
                Log.d("koma===", "Android调用了一键开门");
                // While a scan is in flight, a repeat call only shows the operationing toast
                // instead of starting a second scan and dialog.
                if (!isOpening) {
                final ProgressDialog progressDialog = ProgressDialog.show(activity, null, "正在开门", false);
                progressDialog.show();
                    isOpening = true;
                    // The scan arguments are fixed values passed straight through; the callback
                    // clears isOpening and dismisses the dialog for any errcode, and errcode -112
                    // also shows the operatio_frequent toast.
                    DeviceManagerFacade.startScan(-120, 1000, OpenModel.NORMAL, new DMModelCallBack.DMCallback() {
                        @Override
                        public void setResult(int errcode, DMException e) {
                            isOpening = false;
                            progressDialog.dismiss();
                            if (errcode == -112) {
                                Toast.makeText(activity, R.string.operatio_frequent, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    ToastUtils.showToastResource(activity, R.string.operationing);
                }
                break;
            }
            case "Act_BlackList": {
                Intent intent = new Intent(activity, Act_BlackList.class);
                activity.startActivity(intent);
                break;
            }
            case "Act_AccessDevList": {
                Intent intent = new Intent(activity, Act_AccessDevList.class);
                activity.startActivity(intent);
                break;
            }
            case "Act_VisitorPass": {
                Intent intent = new Intent(activity, Act_VisitorPass.class);
                activity.startActivity(intent);
                break;
            }
            case "Act_Setting": {
                Intent intent = new Intent(activity, Act_Setting.class);
                activity.startActivity(intent);
                break;
            }
            case "FaceRegEditActivity": {
                Intent intent = new Intent(activity, FaceRegEditActivity.class);
                activity.startActivity(intent);
                break;
            }
            // Without braces, this case's intent variable is scoped to the whole switch, which is
            // why later cases use other names such as shareIntent and intentFace.
            case "configurePermission":
                Intent intent = PermissionUtil.getPermissionSettingIntent(activity);
                activity.startActivity(intent);
                break;

            // Passing true moves the whole task to the back even when this Activity is not its
            // root; no reply is sent.
            case "moveTaskToBack": {
                activity.moveTaskToBack(true);
                break;
            }
            case "logout":
                // Teardown runs in this order: pause and resume the scan, end the timer with END,
                // clear username and client_id, exit the VPhone SDK, then stop scanning. An
                // exception at any step skips the remaining steps and is only logged.
                try {
                    DeviceManagerFacade.pauseScan();
                    DeviceManagerFacade.resumeScan();
                    TimerMsgReceiver.endTimer(activity, TimerMsgReceiver.END);
                    PreferenceUtils.putPreferenceInContext("username", null, activity);
                    PreferenceUtils.putPreferenceInContext("client_id", null, activity);
                    DMVPhoneModel.exit();
                    DeviceManagerFacade.stopScan();
                } catch (Exception e) {
                    LogUtils.logError("退出异常 " + e.getMessage());
                } finally {
                    Map<String,Object> reply = new HashMap<>();
                    reply.put("ret", 0);
                    result.success(reply);
                }
                break;

            case "changeChannel": {
                // This local channel shadows the static field of the same name inside this block.
                String channel = call.argument("channel");

                // ChannelUtil sets AppConfig.channelId, reload re-reads the config, and the VPhone
                // SDK is initialised again with logging on; no reply is sent.
                ChannelUtil.changeChannel(channel);
                AppConfig.reload();
                LogUtils.logInfo("FlutterApplication onCreate");
                DMVPhoneModel.initDMVPhoneSDK(activity.getApplicationContext(), AppUtils.getAppName(), false, false, 1);
                DMVPhoneModel.setLogSwitch(true);
                break;
            }
            case "switchServer": {
                String url = call.argument("url");

                // A null or empty url is stored as "" instead of being formatted, and the same
                // applies to token; AppConfig.reload then applies both. Example: a call with no
                // url argument leaves switchServerUrl as "".
                PreferenceUtils.putPreference("switchServerUrl", TextUtils.isEmpty(url) ? "" : AppConfig.formatUrl(url));
                String token = call.argument("token");
                PreferenceUtils.putPreference("switchServerToken", TextUtils.isEmpty(token) ? "" : token);
                LogUtils.logInfo("switchServer" + " url " + PreferenceUtils.getStringPreference("switchServerUrl"));
                AppConfig.reload();
                break;
            }
            case "takePhoto": {
                // isFront is a boxed Boolean, so a missing argument is null and no extra is added
                // to the Intent.
                Boolean isFront = call.argument("isFront");
                Intent intentFace = new Intent(activity, NewFaceRegisterActivity.class);
                if (null != isFront) intentFace.putExtra("isFront", isFront);

                // NewFaceRegisterActivity holds the Result statically and replies later; it is
                // stored before startActivity so it is already there when the activity starts.
                NewFaceRegisterActivity.setFlutterResult(result);
                activity.startActivity(intentFace);
                break;
            }
            // DeviceUtil and RoomUtil take the Result and send the reply themselves.
            case "searchDevice":
                DeviceUtil.searchDevice(activity, result);
                break;
            case "getDeviceList":
                DeviceUtil.getDeviceList(result);
                break;
            case "getRoomList":
                RoomUtil.getRoomList(result);
                break;
            case "shareTempPwd": {
                String authName = call.argument("authName");
                String tempPwd = call.argument("tempPwd");
                String qrCode = call.argument("qrCode");
                String link = call.argument("link");
                String startDate = call.argument("startDate");
                String endDate = call.argument("endDate");
                // fromFlutter must be sent, because the value is unboxed to a primitive boolean
                // and a null would throw NullPointerException here.
                boolean fromFlutter = call.argument("fromFlutter");

                // Act_Share gets each field as a string extra plus the boolean flag; nothing is
                // replied.
                Intent shareIntent = new Intent(activity, Act_Share.class);
                shareIntent.putExtra("authName", authName);
                shareIntent.putExtra("tempPwd", tempPwd);
                shareIntent.putExtra("qrCode", qrCode);
                shareIntent.putExtra("link", link);
                shareIntent.putExtra("startDate", startDate);
                shareIntent.putExtra("endDate", endDate);
                shareIntent.putExtra("fromFlutter", fromFlutter);
                LogUtils.logInfo("authName " + authName + " tempPwd " + tempPwd + " qrCode " + qrCode + " link " + link + " startDate " + startDate + " endDate " + endDate);
                activity.startActivity(shareIntent);
                break;
            }
            case "checkUpdate":
                // Starts UpdateService and sends no reply.
                activity.startService(new Intent(activity, UpdateService.class));
                break;
            case "shareURL": {
                // The URL is passed to showShare unchanged; a null shareURL reaches every setter
                // there.
                String shareURL = call.argument("shareURL");
                showShare(shareURL);
                break;
            }
            default:
                result.notImplemented();
                break;

        }
    }

    /**
     * Set to true when a door-open scan starts and back to false in that scan's callback; only the
     * oneKeyOpen case reads it.
     */
    boolean isOpening = false;

    /**
     * Builds a OnekeyShare sheet in which the one URL serves as title link, image, page and site,
     * with fixed comment text attached.
     */
    public void showShare(final String shareUrl) {
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        oks.setTitleUrl(shareUrl);
        oks.setImageUrl(shareUrl);
        oks.setUrl(shareUrl);
        oks.setComment("我是测试评论文本");
        oks.setSite(shareUrl);
        oks.setSiteUrl(shareUrl);
        // 按平台定制微信和QQ的分享内容
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
            @Override
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                // WeChat gets a webpage share type with fixed title and text. QQ gets the same
                // title and text plus a title URL. Other platforms keep the values set above.
                if (Wechat.NAME.equals(platform.getName())) {
                    paramsToShare.setShareType(Platform.SHARE_WEBPAGE);
                    paramsToShare.setUrl(shareUrl);
                    paramsToShare.setText("广西同城服务，这里有广西大量的小区动态，欢迎关注");
                    paramsToShare.setImageUrl(shareUrl);
                    paramsToShare.setTitle("广西同城服务");

                }
                if (QQ.NAME.equals(platform.getName())) {
                    paramsToShare.setTitle("广西同城服务");
                    paramsToShare.setTitleUrl(shareUrl);
                    paramsToShare.setText("广西同城服务，这里有广西大量的小区动态，欢迎关注");
                    paramsToShare.setUrl(shareUrl);
                    paramsToShare.setImageUrl(shareUrl);

                }
            }
        });
        // Shows the sheet over the plugin's Activity; the share result is not reported back to
        // Flutter.
        oks.show(activity);
    }
}
