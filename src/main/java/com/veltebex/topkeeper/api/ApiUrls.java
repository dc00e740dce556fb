/*
 * Builds server endpoint addresses by appending fixed paths to the base URL that AppConfig
 * supplies. Each address comes in two forms. The static fields are evaluated once, when the class
 * first loads. The getter methods concatenate again on every call, so only the getters see a base
 * URL that AppConfig later returns differently. The class also holds a server address, a port and
 * a key string as plain mutable statics.
 */
package com.veltebex.topkeeper.api;

import com.veltebex.topkeeper.utils.AppConfig;

public class ApiUrls {
    /**
     * Captured once at class initialisation, and later values from AppConfig are not reflected
     * here. Every field is public and non-final, so any caller can reassign it.
     */
    public static String baseUrl = AppConfig.getBaseUrl();

    public static String verifyNumsUrl = AppConfig.getBaseUrl() + "/examplegate/app/verifynums_v1";
    public static String usersUrl = AppConfig.getBaseUrl() + "/examplegate/app/users";
    /**
     * The phone and email variants share the users path and differ only in the method query
     * parameter.
     */
    public static String usersPhoneUrl = AppConfig.getBaseUrl() + "/examplegate/app/users?method=phone";
    public static String usersEmailUrl = AppConfig.getBaseUrl() + "/examplegate/app/users?method=email";
    public static String connectionUrl = AppConfig.getBaseUrl() + "/examplegate/app/connection";
    public static String userRidUrl = AppConfig.getBaseUrl() + "/examplegate/app/users/userinfo/rid";
    public static String communityPermissionUrl = AppConfig.getBaseUrl() + "/examplegate/server/user_community_permiss";
    public static String advertisementUrl = AppConfig.getBaseUrl() + "/examplegate/app/advertisement";
    public static String announcementUrl = AppConfig.getBaseUrl() + "/examplegate/app/announcement";
    public static String commandsUrl = AppConfig.getBaseUrl() + "/examplegate/app/commands";
    public static String accessControlUrl = AppConfig.getBaseUrl() + "/examplegate/app/access/control";
    public static String serverTimeUrl = AppConfig.getBaseUrl() + "/examplegate/app/servertime";
    public static String faceImageUrl = AppConfig.getBaseUrl() + "/examplegate/app/users/userinfo/image?type=face";
    /**
     * Ends with an empty client_id parameter, so callers append the id directly, e.g.
     * "...details?client_id=" + "42".
     */
    public static String userDetailsUrl = AppConfig.getBaseUrl() + "/examplegate/app/users/userinfo/details?client_id=";
    public static String passwordModifyUrl = AppConfig.getBaseUrl() + "/examplegate/app/users/userinfo/password?method=modify";
    /**
     * Kept as separate strings, apart from baseUrl; nothing shown here combines them into a URL.
     */
    public static String serverIp = "203.0.113.10";
    public static String serverPort = "55060";
    public static boolean useTestServer = false;
    public static String sharedCompleteLoginKey = "shared_complete_login";

    /**
     * Each getter rebuilds the same string as its matching field at call time instead of returning
     * the field, so reassigning a field does not change what the getter returns.
     */
    public static String getVerifyNumsUrl() {
        return AppConfig.getBaseUrl() + "/examplegate/app/verifynums_v1";
    }

    public static String getConnectionUrl() {
        return AppConfig.getBaseUrl() + "/examplegate/app/connection";
    }

    public static String getUserRidUrl() {
        return AppConfig.getBaseUrl() + "/examplegate/app/users/userinfo/rid";
    }

    public static String getCommunityPermissionUrl() {
        return AppConfig.getBaseUrl() + "/examplegate/server/user_community_permiss";
    }

    public static String getAdvertisementUrl() {
        return AppConfig.getBaseUrl() + "/examplegate/app/advertisement";
    }

    public static String getAnnouncementUrl() {
        return AppConfig.getBaseUrl() + "/examplegate/app/announcement";
    }

    public static String getCommandsUrl() {
        return AppConfig.getBaseUrl() + "/examplegate/app/commands";
    }

    public static String getAccessControlUrl() {
        return AppConfig.getBaseUrl() + "/examplegate/app/access/control";
    }

    public static String getFaceImageUrl() {
        return AppConfig.getBaseUrl() + "/examplegate/app/users/userinfo/image?type=face";
    }

    /**
     * Like the field, this returns the URL with an empty client_id value for the caller to fill
     * in.
     */
    public static String getUserDetailsUrl() {
        return AppConfig.getBaseUrl() + "/examplegate/app/users/userinfo/details?client_id=";
    }
}
