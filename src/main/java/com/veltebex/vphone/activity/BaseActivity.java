/*
 * Base activity for the app's screens; back(View) finishes it, and onCreate fills two shared
 * static fields.
 */
package com.veltebex.vphone.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;

public class BaseActivity extends FragmentActivity {
    public static String activityName;
    public static Handler mainHandler;//主线程Handler

    public void back(View view) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static, so it holds the name of the most recently created activity; DMPreviewActivity
        // uses it as its log tag.
        activityName = this.getClass().getSimpleName();
        mainHandler = new Handler();
    }
}
