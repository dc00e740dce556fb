/*
 * Checks that ImageUtils.compressBitmap reports, through its callback, a non-empty .jpg file
 * placed directly in the application's external cache directory. The callback may come later, so
 * the test polls until a path is set.
 */
package com.veltebex.topkeeper.utils;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    @Test
    public void compressBitmapWritesJpegIntoExternalCache() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // A one-element array lets the anonymous callback hand the path back, since captured
        // locals must be effectively final.
        final String[] outfile = new String[1];
        ImageUtils.compressBitmap(bitmap, new ImageUtils.CompressCallback() {
            @Override
            public void onSuccess(String path) {
                outfile[0] = path;
            }
        });
        // Up to 250 rounds of 20 ms, about five seconds, before the null check fails. Idling the
        // main looper runs anything the compression posted there.
        for (int i = 0; i < 250 && outfile[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(outfile[0]);
        File file = new File(outfile[0]);
        assertTrue(file.getName().endsWith(".jpg"));
        assertTrue(file.length() > 0);
        assertTrue(file.getParentFile().equals(RuntimeEnvironment.getApplication().getExternalCacheDir()));
    }
}
