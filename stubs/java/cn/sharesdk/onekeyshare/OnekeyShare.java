// Stand-in for ShareSDK's OnekeyShare (cn.sharesdk.onekeyshare, Mob; served only from Mob's own
// repository): hands the share to Android, an ACTION_SEND of the text (and link) or a local image
// through the app's FileProvider, or an SMS for ShortMessage; the chosen platform's app takes it
// directly when installed, otherwise the share sheet asks.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.whatsapp.WhatsApp;

public class OnekeyShare {

    private final Platform.ShareParams params = new Platform.ShareParams();
    private String platform;
    private ShareContentCustomizeCallback customizeCallback;

    /** No sign-in happens here: there is no SSO to turn off. */
    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        params.setTitle(title);
    }

    public void setText(String text) {
        params.setText(text);
    }

    public void setImagePath(String imagePath) {
        params.setImagePath(imagePath);
    }

    public void setUrl(String url) {
        params.setUrl(url);
    }

    public void setTitleUrl(String titleUrl) {
        params.setTitleUrl(titleUrl);
    }

    public void setImageUrl(String imageUrl) {
        params.setImageUrl(imageUrl);
    }

    /** Comment and site are for QZone, which Android's share sheet doesn't reach. */
    public void setComment(String comment) {
    }

    public void setSite(String site) {
    }

    public void setSiteUrl(String siteUrl) {
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        customizeCallback = callback;
    }

    public void show(Context context) {
        if (platform != null && customizeCallback != null) {
            customizeCallback.onShare(new Platform(platform), params);
        }
        String body = params.getText();
        if (params.getUrl() != null && (body == null || !body.contains(params.getUrl()))) {
            body = TextUtils.isEmpty(body) ? params.getUrl() : body + "\n" + params.getUrl();
        }
        Intent share;
        if (ShortMessage.NAME.equals(platform)) {
            share = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
            share.putExtra("sms_body", body);
        } else {
            share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            if (params.getImagePath() != null) {
                share.setType("image/*");
                share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context,
                        context.getPackageName() + ".fileprovider", new File(params.getImagePath())));
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            if (body != null) share.putExtra(Intent.EXTRA_TEXT, body);
            if (!TextUtils.isEmpty(params.getTitle())) share.putExtra(Intent.EXTRA_SUBJECT, params.getTitle());
            String app = appPackage(platform);
            if (app != null && context.getPackageManager().getLaunchIntentForPackage(app) != null) share.setPackage(app);
        }
        if (share.getPackage() == null) share = Intent.createChooser(share, null);
        share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(share);
    }

    private static String appPackage(String platform) {
        if (QQ.NAME.equals(platform)) return "com.tencent.mobileqq";
        if (Wechat.NAME.equals(platform)) return "com.tencent.mm";
        if (WhatsApp.NAME.equals(platform)) return "com.whatsapp";
        return null;
    }
}
