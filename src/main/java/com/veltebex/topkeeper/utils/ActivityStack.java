/*
 * Keeps a process-wide list of activities that callers push and pop as they start and end, so
 * finishAll can close every one still registered.
 */
package com.veltebex.topkeeper.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 用栈来收集所有的Activity
 */

public class ActivityStack {
    /**
     * Holds strong references until removeActivity is called for each one.
     */
    private List<Activity> activities = new ArrayList<>();
    private static ActivityStack instance;

    private ActivityStack() {
    }

    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    public void addActivity(Activity activity) {//入栈
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {//出栈
        activities.remove(activity);
    }

    public void finishAll() {
        // Loops over a copy, so the list can change during finishing without a
        // ConcurrentModificationException; activities already finishing are skipped.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
