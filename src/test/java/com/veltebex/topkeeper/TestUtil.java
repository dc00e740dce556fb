package com.veltebex.topkeeper;

import static org.junit.Assert.fail;

import android.os.Looper;

import org.robolectric.Shadows;

import java.util.concurrent.Callable;

/**
 * Waits for work that the app hands to other threads (HTTP, AsyncTask) while running the main
 * looper, where the app's callbacks arrive.
 */
public final class TestUtil {

    public static void waitFor(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 500; i++) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not met in 10 s");
    }
}
