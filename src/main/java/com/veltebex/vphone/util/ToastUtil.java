/*
 * Passes a text to the app's ToastUtils to show as a toast.
 */
package com.veltebex.vphone.util;

import android.content.Context;

import com.veltebex.topkeeper.utils.ToastUtils;

public class ToastUtil {

    public static void show(Context context, String text) {
        ToastUtils.showToastMessage(context, text);
    }
}
