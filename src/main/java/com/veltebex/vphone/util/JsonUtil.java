/*
 * Serializes any object to JSON with Gson.
 */
package com.veltebex.vphone.util;

import com.google.gson.GsonBuilder;

public class JsonUtil {

    private static GsonBuilder gsonBuilder = new GsonBuilder();

    /*
    将传入的对象bean转换成json字符串
     */
    public static String toJson(Object bean) {
        String jsonStr = null;
        try {
            // A new Gson is built from the shared builder on every call; any exception is printed
            // and null is returned.
            jsonStr = gsonBuilder.create().toJson(bean);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonStr;
    }
}
