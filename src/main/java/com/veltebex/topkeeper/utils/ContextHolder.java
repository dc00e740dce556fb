/*
 * Keeps the attached context only weakly, so it can still be collected, and falls back to the
 * application context when none is held or it is gone.
 */
package com.veltebex.topkeeper.utils;

import android.content.Context;

import com.veltebex.topkeeper.activity.BaseApplication;

import java.lang.ref.WeakReference;

/**
 * Holds the current Flutter activity weakly; without one, the application context stands in.
 */
public class ContextHolder {

    private static WeakReference<Context> held = new WeakReference<>(null);

    public static void attach(Context context) {
        held = new WeakReference<>(context);
    }

    public static void detach(Context context) {
        // Only the context now held can clear it, so a late detach from an older activity leaves a
        // newer attach in place.
        if (held.get() == context) {
            held = new WeakReference<>(null);
        }
    }

    public static Context getContext() {
        Context context = held.get();
        return context != null ? context : BaseApplication.getAppContext();
    }
}
