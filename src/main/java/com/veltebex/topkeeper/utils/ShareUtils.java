/*
 * Builds and launches ShareSDK one-click shares of visitor access details and a QR-code image to
 * QQ, WeChat, WhatsApp and SMS, and sends files through a system send intent. Each share method
 * creates a fresh OnekeyShare, turns off SSO authorization, fills in title, text and image, sets
 * the target platform from the static name fields, and calls show with the application instance
 * from BaseApplication. Visitor texts are built from string resources around the visitor name, the
 * device name and an optional end time, which formatDateTime turns from yyyyMMddHHmmss into
 * yyyy-MM-dd HH:mm through repeated insertSeparator calls. Every QR share reads one fixed PNG path
 * under external storage, so that file has to be written before sharing.
 */
package com.veltebex.topkeeper.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.whatsapp.WhatsApp;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.activity.BaseApplication;

import java.io.File;

/**
 * 分享工具类
 */
public class ShareUtils {

    //QQ分享
    public static String qqPlatformName = QQ.NAME;
    //微信分享
    public static String wechatPlatformName = Wechat.NAME;
    //WhatsApp分享
    public static String whatsAppPlatformName = WhatsApp.NAME;
    //短信分享
    public static String smsPlatformName = ShortMessage.NAME;

    //微信分享访客信息
    public static void shareVisitorInfoWechat(String visitorName, String devicename,String tempPwd,String endTime){
        // 分享
        final  OnekeyShare oks = new OnekeyShare();
        // Turns off SSO authorization for this share, as every OnekeyShare method in this class
        // does.
        oks.disableSSOWhenAuthorize();
        // title标题，微信、QQ和QQ空间等平台使用
        oks.setTitle("");
        // text是分享文本，所有平台都需要这个字段
        StringBuffer buffer = new StringBuffer();
        // The text is tips1 + visitor name + tips2, a space, device name + tips3, a space, the
        // formatted end time if given, a space, then tips4 and tips5. When endTime is null, the
        // two spaces end up side by side.
        buffer.append(BaseApplication.getInstance().getResources().getString(R.string.share_visitor_tips1));
        buffer.append(visitorName);
        buffer.append(BaseApplication.getInstance().getResources().getString(R.string.share_visitor_tips2));
        buffer.append(" ");
        buffer.append(devicename);
        buffer.append(BaseApplication.getInstance().getResources().getString(R.string.share_visitor_tips3));
        buffer.append(" ");
        // endTime must be a 14-digit yyyyMMddHHmmss string; for example, 20130122103100 becomes
        // 2013-01-22 10:31. A shorter string can make the substring calls in insertSeparator
        // throw.
        if (endTime != null) {
            //有到期时间 格式：20130122103100
            buffer.append(formatDateTime(endTime));
        }
        buffer.append(" ");
        buffer.append(BaseApplication.getInstance().getResources().getString(R.string.share_visitor_tips4));
        buffer.append(BaseApplication.getInstance().getResources().getString(R.string.share_visitor_tips5));
        oks.setText(buffer.toString());
        // Uses the WeChat platform name, so this share goes to WeChat.
        oks.setPlatform(wechatPlatformName);
        // 启动分享GUI
        oks.show(BaseApplication.getInstance());
    }


    //微信分享二维码的图片
    public static void shareQrCodeWechat() {
        // Title and text are null, so only the image at the fixed external-storage path is shared.
        final OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        //设置标题
        oks.setTitle(null);
        //设置文字内容
        oks.setText(null);
        //设置分享的图片；
        oks.setImagePath(Environment.getExternalStorageDirectory().getAbsoluteFile().toString() + "/veltebexQRPhoto/qrPhoto.png");
        //设置分享的平台为微信；
        oks.setPlatform(wechatPlatformName);
        // 启动分享GUI
        oks.show(BaseApplication.getInstance());


    }


    /*
    分享访客密码到QQ，附带网络图片
     * @param qrcode 标题链接
     */
    public static void shareVisitorPasswordQq(String devicename, String tempPwd, String qrcode) {
        // The text carries the device name and temporary password, the image is a remote logo URL,
        // and the qrcode argument is set as the title URL.
        final OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        oks.setTitle(BaseApplication.getInstance().getResources().getString(R.string.share_visitor_password));
        // Example: device name Gate and password 1234 give the device label, " Gate", a newline,
        // then the temporary-password label, ": 1234".
        oks.setText(BaseApplication.getInstance().getResources().getString(R.string.device) + " " + devicename + "\n" + BaseApplication.getInstance().getResources().getString(R.string.temporary_password) + ": " + tempPwd);
        oks.setImageUrl("http://cdn.example/images/share_logo.png");
        oks.setTitleUrl(qrcode);
        oks.setPlatform(qqPlatformName);
        // 启动分 享GUI
        oks.show(BaseApplication.getInstance());
    }




    /*
    分享二维码图片到QQ
     */
    public static void shareQrCodeQq() {

    // 分享文件到QQ
        final OnekeyShare oks = new OnekeyShare();
        // The title and text are set here, but the callback below clears them before each send.
        oks.disableSSOWhenAuthorize();
        oks.setTitle(BaseApplication.getInstance().getResources().getString(R.string.share_visitor_password));
        oks.setText(BaseApplication.getInstance().getResources().getString(R.string.share_Qr_code));
        oks.setImagePath(Environment.getExternalStorageDirectory().getAbsoluteFile().toString() + "/veltebexQRPhoto/qrPhoto.png"); // 设置分享文件
        //分享时清除文字、标题和链接，只分享图片
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
            @Override
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                // Runs right before the share is sent. Clearing text, title and title URL leaves
                // only the image, and the image path is set again so the QR file is still
                // attached.
                paramsToShare.setText(null);
                paramsToShare.setTitle(null);
                paramsToShare.setTitleUrl(null);
                // 设置分享图片
                paramsToShare.setImagePath(Environment.getExternalStorageDirectory().getAbsoluteFile().toString() + "/veltebexQRPhoto/qrPhoto.png");


            }
        });

        oks.setPlatform(qqPlatformName);
        // 启动分享GUI
        oks.show(BaseApplication.getInstance());

    }


    /*
     分享访客密码到QQ，附带本地二维码图片
      * @param qrcode 标题链接
      */
    public static void shareVisitorPasswordQqWithQrImage(String devicename, String tempPwd, String qrcode) {
        // Same text and title link as shareVisitorPasswordQq, but the image is the local QR file
        // instead of a remote logo, so that file must exist.
        final OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        oks.setTitle(BaseApplication.getInstance().getResources().getString(R.string.share_visitor_password));
        oks.setText(BaseApplication.getInstance().getResources().getString(R.string.device) + " " + devicename + "\n" + BaseApplication.getInstance().getResources().getString(R.string.temporary_password) + ": " + tempPwd);
        oks.setImagePath(Environment.getExternalStorageDirectory().getAbsoluteFile().toString() + "/veltebexQRPhoto/qrPhoto.png");
        oks.setTitleUrl(qrcode);
        oks.setPlatform(qqPlatformName);
        // 启动分 享GUI
        oks.show(BaseApplication.getInstance());
    }


    //短信分享访客信息
    public static void shareVisitorInfoSms(String visitorName,String devicename,String tempPwd,String endTime){
        // 分享
        final  OnekeyShare oks = new OnekeyShare();
        // The text layout is the same as the WeChat variant, but the share title is null, not empty.
        oks.disableSSOWhenAuthorize();
        // title标题，微信、QQ和QQ空间等平台使用
        oks.setTitle(null);
        // text是分享文本，所有平台都需要这个字段
        StringBuffer buffer = new StringBuffer();
        buffer.append(BaseApplication.getInstance().getResources().getString(R.string.share_visitor_tips1));
        buffer.append(visitorName);
        buffer.append(BaseApplication.getInstance().getResources().getString(R.string.share_visitor_tips2));
        buffer.append(" ");
        buffer.append(devicename);
        buffer.append(BaseApplication.getInstance().getResources().getString(R.string.share_visitor_tips3));
        buffer.append(" ");
        if (endTime != null) {
            //格式：20130122103100
            buffer.append(formatDateTime(endTime));
        }
        buffer.append(" ");
        buffer.append(BaseApplication.getInstance().getResources().getString(R.string.share_visitor_tips4));
        buffer.append(BaseApplication.getInstance().getResources().getString(R.string.share_visitor_tips5));
        oks.setText(buffer.toString());
        // The ShortMessage platform name sends this text as an SMS share.
        oks.setPlatform(smsPlatformName);
        // 启动分享GUI
        oks.show(BaseApplication.getInstance());
    }

    //WhatsApp分享访客信息
    public static void shareVisitorInfoWhatsApp(String visitorName,String devicename,String tempPwd,String endTime){
        // 分享
        final  OnekeyShare oks = new OnekeyShare();
        // Same text layout as the SMS variant. The endTime rules are the same too.
        oks.disableSSOWhenAuthorize();
        // title标题，微信、QQ和QQ空间等平台使用
        oks.setTitle("");
        // text是分享文本，所有平台都需要这个字段
        StringBuffer buffer = new StringBuffer();
        buffer.append(BaseApplication.getInstance().getResources().getString(R.string.share_visitor_tips1));
        buffer.append(visitorName);
        buffer.append(BaseApplication.getInstance().getResources().getString(R.string.share_visitor_tips2));
        buffer.append(" ");
        buffer.append(devicename);
        buffer.append(BaseApplication.getInstance().getResources().getString(R.string.share_visitor_tips3));
        buffer.append(" ");
        if (endTime != null) {
            //格式：20130122103100
            buffer.append(formatDateTime(endTime));
        }
        buffer.append(" ");
        buffer.append(BaseApplication.getInstance().getResources().getString(R.string.share_visitor_tips4));
        buffer.append(BaseApplication.getInstance().getResources().getString(R.string.share_visitor_tips5));
        oks.setText(buffer.toString());
        oks.setPlatform(whatsAppPlatformName);
        // 启动分享GUI
        oks.show(BaseApplication.getInstance());
    }


    /*
   WhatsApp分享二维码的图片
    */
    public static void shareQrCodeWhatsApp() {
        // Same image-only share as shareQrCodeWechat, sent to WhatsApp instead.
        final OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        //设置标题
        oks.setTitle(null);
        //设置文字内容
        oks.setText(null);
        //设置分享的图片；
        oks.setImagePath(Environment.getExternalStorageDirectory().getAbsoluteFile().toString() + "/veltebexQRPhoto/qrPhoto.png");
        //设置分享的平台为WhatsApp；
        oks.setPlatform(whatsAppPlatformName);
        // 启动分享GUI
        oks.show(BaseApplication.getInstance());

    }

    //WhatsApp分享文本
    public static void shareTextWhatsApp(String content) {
        // 分享
        final OnekeyShare oks = new OnekeyShare();
        // Only the text is set, with no title or image; the content is passed through unchanged.
        oks.disableSSOWhenAuthorize();
        oks.setText(content);
        oks.setPlatform(whatsAppPlatformName);
        oks.show(BaseApplication.getInstance());
    }


    /*将 yyyyMMddHHmmss 格式的时间转换成 yyyy-MM-dd HH:mm 格式
       *格式化之前时间的格式：  20130122103100
       *格式化之后时间的格式：  2013-01-22 10:31
       */

    private static String formatDateTime(String time) {
        // Each index counts the separators already inserted, so these calls must stay in this
        // order. Trace: 20130122103100 → 2013-0122103100 → 2013-01-22103100 → 2013-01-22 103100 →
        // 2013-01-22 10:3100. The return then drops the last two characters, the seconds, cutting
        // 18 characters to 16.
        String result = insertSeparator(time, "-", 4);//插入年月间隔符
        result = insertSeparator(result, "-", 7);//插入月日间隔符
        result = insertSeparator(result, " ", 10);//插入日期与小时间隔符
        result = insertSeparator(result, ":", 13);//插入小时与分钟间隔符
        LogUtils.logInfo(time);
        LogUtils.logInfo(result.substring(0, result.length() - 3));
        //去掉秒，只保留到分钟
        return result.substring(0, result.length() - 2);
    }

    /*
     * 插入分隔符：截取字符串，
     * 在需要加连接符的位置后面插入连接符
     * 然后返回连接后的带连接符的字符串
     * @param before 加入连接符之前的时间字符串
     * @param separator 需要加入的连接符
     * @param index  需要加入的位置
     * @return 加入连接符之后的时间字符串
     */
    private static String insertSeparator(String before, String separator, int index) {
        LogUtils.logInfo(before.substring(0, index) + "   " + before.substring(index + 1, before.length()));
        // Splits at index and puts the separator between the halves; for example, ("20130122",
        // "-", 4) gives "2013-0122". index must lie within the string, and the log line above also
        // needs index+1 to be within it.
        String after = before.substring(0, index) + separator + before.substring(index, before.length());
        return after;
    }


    //分享文件
    public static void shareFile(Activity activity, File file) {
        // Hands the file to the system ACTION_SEND intent with a wildcard MIME type, so any app
        // that accepts a stream can receive it.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);//设置活动
        intent.setType("*/*");//设置类型
        // getUriForFile needs a provider declared with the authority package name +
        // ".fileprovider" whose paths cover this file; otherwise it throws
        // IllegalArgumentException.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file));
        // Throws ActivityNotFoundException if no installed app handles the send intent.
        activity.startActivity(intent);

    }

}
