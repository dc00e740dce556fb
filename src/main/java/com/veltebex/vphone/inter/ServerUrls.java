package com.veltebex.vphone.inter;

import com.veltebex.topkeeper.utils.AppConfig;

/**
 * The module's server paths on the app server that AppConfig names at the time of the call.
 */
public class ServerUrls {
    private static final ServerUrls instance = new ServerUrls();

    public static ServerUrls getInstance() {
        return instance;
    }

    private String url(String path) {
        return AppConfig.getBaseUrl() + "/veltebex/voip/" + path;
    }

    public String getLoginVoipUrl() {
        return url("login");
    }

    public String getVoipByAccountUrl() {
        return url("account");
    }

    public String getWhiteUserUrl() {
        return url("white_user");
    }

    public String getRegisterPushUrl() {
        return url("push_token");
    }

    public String getDeviceEventUrl() {
        return url("device_event");
    }

    public String getOpenDoorUrl() {
        return url("open_door");
    }
}
