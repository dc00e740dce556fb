/*
 * Sends every locally pending record to the server in one JSON POST and marks records as uploaded
 * according to the reply. It reads the client_id and the pending list, converts the list with
 * toJsonArray, and posts it through HttpUtils. In the asynchronous callback it marks either the
 * whole list or only the records whose ids are absent from the reply's comm_id list. The list
 * marked is the one read before the request, so records saved while the request is in flight are
 * not touched.
 */
package com.veltebex.topkeeper.record;

import com.veltebex.topkeeper.activity.BaseApplication;
import com.veltebex.topkeeper.api.ApiUrls;
import com.veltebex.topkeeper.database.RecordDao;
import com.veltebex.topkeeper.bean.RecordBean;
import com.veltebex.topkeeper.utils.HttpUtils;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开门记录上传
 */
public class RecordUploader {

    public static void uploadRecords() {
        String clientId = PreferenceUtils.getStringPreference("client_id");
        RecordDao recordDao = new RecordDao(BaseApplication.getInstance());
        ArrayList<RecordBean> pendingRecords = recordDao.getPendingRecords();
        // Stops early when there is no stored client_id or nothing is pending.
        if (clientId == null || pendingRecords == null || pendingRecords.size() <= 0) {
            return;
        }

        String url = ApiUrls.getCommandsUrl();
        //参数：resource：event；operation：POST；client_id由登录得到
        JSONObject params = new JSONObject();
        try {
            params.put("resource", "event");
            params.put("operation", "POST");
            params.put("client_id", clientId);
            JSONArray data = toJsonArray(pendingRecords);
            if (data == null || data.length() <= 0) {
                return;
            }
            params.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        String content = params.toString();
        // The post is asynchronous, so uploadRecords returns before any reply arrives.
        HttpUtils.postRawContent(url, content, new StringCallback() {
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            @Override
            public void onError(Call request, Exception ex) {

            }

            public void handleResponse(String response) {
                LogUtils.logErrorTag("UpLoadRecord", "得到发送临时密码回复:" + response);
                try {
                    JSONObject obj = new JSONObject(response);
                    // A reply without a numeric ret throws here and is caught below, leaving every
                    // record unmarked.
                    int ret = obj.getInt("ret");
                    LogUtils.logInfo("ret_upLoadOpenRecord:" + obj.toString());
                    if (ret == 0) {
                        //发送成功，标记全部记录为已上传
                        markUploaded(pendingRecords);
                    } else {
                        // A nonzero ret with no comm_id marks nothing.
                        if (!obj.isNull("comm_id")) {
                            String failIdsStr = obj.getString("comm_id");
                            // comm_id is a comma-separated list of failed ids compared as text
                            // with each record's id. For example, "3,7" against records 3, 5 and 7
                            // marks only record 5.
                            String[] ids = failIdsStr.split(",");
                            //只标记未出现在失败列表中的记录
                            ArrayList<RecordBean> result = new ArrayList<>();
                            for (RecordBean record : pendingRecords) {
                                boolean failed = false;
                                for (String id : ids) {
                                    if (id.equalsIgnoreCase(Integer.toString(record.getId()))) {
                                        failed = true;
                                        break;
                                    }
                                }
                                if (!failed) {
                                    result.add(record);
                                }
                            }
                            markUploaded(result);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    private static JSONArray toJsonArray(ArrayList<RecordBean> datas) throws JSONException {
        if (datas == null)
            return null;
        JSONArray array = new JSONArray();
        for (int i = 0; i < datas.size(); i++) {
            RecordBean bean = datas.get(i);
            JSONObject obj = new JSONObject();
            // Sends the local database id, so the failure ids in the reply can be matched back to
            // records.
            obj.put("comm_id", bean.getId());
            obj.put("dev_name", bean.getDevName());
            obj.put("dev_mac", bean.getDevMac());
            obj.put("dev_sn", bean.getDevSn());
            obj.put("event_time", bean.getEventTime());
            obj.put("action_time", bean.getActionTime());
            obj.put("op_time", bean.getOptime());
            obj.put("op_ret", bean.getOpRet());
            obj.put("op_user", bean.getOpUser());
            array.put(obj);
        }
        return array;

    }

    /**
     * 标记记录为已上传
     */
    private static void markUploaded(ArrayList<RecordBean> datas) {
        // A new RecordDao is created on each call, bound to the application context.
        RecordDao recordDao = new RecordDao(BaseApplication.getInstance());
        recordDao.markUploaded(datas);
    }

}
