/*
 * Checks that AppConfig builds its base URL and token from the server that the Flutter switch
 * stored in preferences, and that its host and port parsing copes with URLs without a port and
 * with empty ones.
 */
package com.veltebex.topkeeper.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    @Test
    public void serverSwitchedByFlutterIsTheBaseUrlAndToken() {
        Context context = RuntimeEnvironment.getApplication();
        // As MethodPlugin's switchServer stores them.
        PreferenceUtils.putPreferenceInContext("switchServerUrl", AppConfig.formatUrl("127.0.0.1:8099/"), context);
        PreferenceUtils.putPreferenceInContext("switchServerToken", "tok-1", context);

        assertEquals("http://127.0.0.1:8099", AppConfig.getBaseUrl());
        assertEquals("tok-1", AppConfig.getAccessToken());
        assertEquals("127.0.0.1", AppConfig.getIp(AppConfig.getBaseUrl()));
        assertEquals(8099, AppConfig.getPort(AppConfig.getBaseUrl()));
    }

    @Test
    public void urlWithoutPortOrEmptyIsParsedWithoutThrowing() {
        assertEquals("127.0.0.1", AppConfig.getIp("http://127.0.0.1"));
        // No port means 80; an empty URL gives an empty host and port -1.
        assertEquals(80, AppConfig.getPort("http://127.0.0.1"));
        assertEquals("", AppConfig.getIp(""));
        assertEquals(-1, AppConfig.getPort(""));
        assertEquals("", AppConfig.formatUrl(null));
    }
}
