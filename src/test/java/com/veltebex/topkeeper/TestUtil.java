package com.veltebex.topkeeper;

import static org.junit.Assert.fail;

import android.os.Looper;

import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    /**
     * Runs request with System.out recorded (the app server prints SMS codes and mails there, as
     * the gateway's stand-in) until regex matches what was printed; gives the match's group 1.
     */
    public static String serverOutput(Runnable request, String regex) {
        final PrintStream out = System.out;
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        final Matcher matcher = Pattern.compile(regex).matcher("");
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                log.write(b);
            }
        }, true));
        try {
            request.run();
            waitFor(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return matcher.reset(log.toString("UTF-8")).find();
                }
            });
        } finally {
            System.setOut(out);
        }
        return matcher.group(1);
    }
}
