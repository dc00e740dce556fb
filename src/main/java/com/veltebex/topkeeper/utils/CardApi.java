/*
 * Builds card-sync requests for the card_manage command resource and posts them as raw JSON to the
 * commands URL. backupDevEkey and fetchCards send a GET carrying the device serial and status, and
 * updateServerCards sends a PUT that also carries last_time. Each request is wrapped by send in an
 * envelope holding client_id, resource, operation and the data object. Results reach the caller
 * only through its StringCallback.
 */
package com.veltebex.topkeeper.utils;

import com.veltebex.topkeeper.api.ApiUrls;
import com.veltebex.topkeeper.api.CommandNames;
import com.zhy.http.okhttp.callback.StringCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 卡片同步接口：commands 上的 card_manage 资源
 */
public class CardApi {

    /** The device's cards of status cmd ("add"/"del") changed since its last sync. */
    public static void backupDevEkey(String devSn, String cmd, StringCallback callback) throws JSONException {
        fetchCards(devSn, cmd, callback);
    }

    /** Tells the server the device holds its cards of cmdStatus up to lastTime. */
    public static void updateServerCards(String devSn, String lastTime, String cmdStatus, StringCallback callback)
            throws JSONException {
        JSONObject data = new JSONObject();
        data.put("dev_sn", devSn);
        data.put("status", cmdStatus);
        data.put("last_time", lastTime);
        send("PUT", data, callback);
    }

    public static void fetchCards(String devSn, String status, StringCallback callback) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("dev_sn", devSn);
        data.put("status", status);
        send("GET", data, callback);
    }

    private static void send(String operation, JSONObject data, StringCallback callback) throws JSONException {
        JSONObject body = new JSONObject();
        // client_id is read from the "client_id" preference on every call, so a changed value
        // applies to the next request.
        body.put("client_id", PreferenceUtils.getStringPreference("client_id"));
        body.put("resource", CommandNames.cardManage);
        body.put("operation", operation);
        body.put("data", data);
        HttpUtils.postRawContent(ApiUrls.getCommandsUrl(), body.toString(), callback);
    }
}
