/*
 * Answers a Flutter method-channel call with every stored room: a background task reads all rooms
 * through RoomDao, packs them as one JSON string inside a map, and the completion step hands that
 * map to the channel's result.
 */
package com.veltebex.topkeeper.flutter.plugins.impl;

import com.veltebex.topkeeper.activity.BaseApplication;
import com.veltebex.topkeeper.database.BackgroundTask;
import com.veltebex.topkeeper.database.RoomDao;
import com.veltebex.topkeeper.bean.RoomBean;
import com.veltebex.topkeeper.utils.LogUtils;
import com.google.gson.Gson;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RoomUtil {

    /**
     * 获取房间列表
     */
    public static void getRoomList(final MethodChannel.Result result) {
        // 获取房间
        new BackgroundTask<Map<String, Object>>() {
            @Override
            protected Map<String, Object> doInBackground() {
                ArrayList<RoomBean> roomList = RoomDao.getInstance(BaseApplication.getContext()).findAll();

                Map<String, Object> roomListMap = new HashMap<>();
                // The whole list becomes a single JSON string under the key room, so the Flutter
                // side gets one string to decode rather than structured objects; an empty list is
                // sent as the string [].
                roomListMap.put("room", new Gson().toJson(roomList));

                LogUtils.logInfo("原生返回房间列表："+roomListMap);

                return roomListMap;
            }

            @Override
            protected void onPostExecute(Map<String, Object> roomListMap) {
                // 执行回调（在主线程）
                result.success(roomListMap);
            }
        }.execute();
    }

}
