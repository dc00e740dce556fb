// Stand-in for czy1121/update's UpdateManager (ezy.boost.update 1.1.1, jitpack only): fetches the
// update URL with OkHttp, has the parser read it and, when there is an update, asks the user and
// opens the package's URL (the browser or a store downloads it).
package ezy.boost.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UpdateManager {

    private static final String TAG = "UpdateManager";

    public static Builder create(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private String url;
        private boolean manual;
        private boolean wifiOnly = true;
        private IUpdateParser parser;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        /** A check the user asked for: says so when there is no update or the check fails. */
        public Builder setManual(boolean manual) {
            this.manual = manual;
            return this;
        }

        /** Kept for the download notification, which the browser shows here. */
        public Builder setNotifyId(int notifyId) {
            return this;
        }

        public Builder setWifiOnly(boolean wifiOnly) {
            this.wifiOnly = wifiOnly;
            return this;
        }

        public Builder setParser(IUpdateParser parser) {
            this.parser = parser;
            return this;
        }

        public void check() {
            if (wifiOnly && !onWifi()) return;
            final Handler main = new Handler(Looper.getMainLooper());
            new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    failed(main, e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        final UpdateInfo info = parser.parse(response.body().string());
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                if (info != null && info.hasUpdate) {
                                    prompt(info);
                                } else if (manual) {
                                    Toast.makeText(context, info == null ? "检查更新失败" : "已经是最新版本", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } catch (Exception e) {
                        failed(main, e);
                    } finally {
                        response.close();
                    }
                }
            });
        }

        private boolean onWifi() {
            NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return network != null && network.getType() == ConnectivityManager.TYPE_WIFI;
        }

        private void failed(Handler main, Exception e) {
            Log.w(TAG, "update check failed: " + url, e);
            if (!manual) return;
            main.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "检查更新失败", Toast.LENGTH_SHORT).show();
                }
            });
        }

        private void prompt(final UpdateInfo info) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                    .setTitle("发现新版本")
                    .setMessage("新版本 " + info.versionName + "，是否更新？")
                    .setCancelable(!info.isForce)
                    .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            // Unlike the library, which downloads and installs the package itself,
                            // this stub hands the URL to whatever app opens it, and it never reads
                            // the info's md5, isSilent or isIgnorable.
                            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(info.url));
                            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(view);
                        }
                    });
            if (!info.isForce) dialog.setNegativeButton("以后再说", null);
            dialog.show();
        }
    }
}
