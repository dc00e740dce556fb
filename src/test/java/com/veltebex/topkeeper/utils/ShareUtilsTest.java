/*
 * Checks the two sharing paths of ShareUtils under Robolectric. A visitor password goes out as an
 * ACTION_SEND whose text carries both the password and the place name. A file goes out as a
 * content URI under the app's FileProvider authority, not as a file path. Started intents are read
 * back from the shadows rather than launched.
 */
package com.veltebex.topkeeper.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShareUtilsTest {

    @Test
    public void visitorPasswordGoesOutAsSendIntent() {
        ShareUtils.shareVisitorPasswordQq("前门", "835127", "http://127.0.0.1/qr");

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The send may come wrapped in a chooser or go straight to a package. Unwrapping
        // EXTRA_INTENT lets both cases reach the same checks.
        if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
            started = started.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, started.getAction());
        String text = started.getStringExtra(Intent.EXTRA_TEXT);
        // Passing the text as the message puts the whole shared text into the failure report.
        assertTrue(text, text.contains("835127") && text.contains("前门"));
    }

    @Test
    public void recordFileGoesOutThroughFileProvider() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The test never writes this file; only the URI built for its path is checked.
        File record = new File(Environment.getExternalStorageDirectory(), "VelteBexOpenRecordData/record.txt");

        ShareUtils.shareFile(activity, record);

        // The intent is looked for on the activity passed to shareFile, not on the application.
        Intent started = shadowOf(activity).getNextStartedActivity();
        Uri stream = started.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.veltebex.topkeeper.fileprovider", stream.getAuthority());
    }
}
