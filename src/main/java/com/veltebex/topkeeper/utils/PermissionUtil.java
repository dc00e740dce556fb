package com.veltebex.topkeeper.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class PermissionUtil {

    /**
     * The system page of this app's details, where its permissions are granted.
     */
    public static Intent getPermissionSettingIntent(Context context) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
    }
}
