/*
 * Serializes objects to JSON with Gson, creating a Gson from one shared builder on each call and
 * returning null if serialization throws.
 */
package com.veltebex.topkeeper.utils;

import com.google.gson.GsonBuilder;

public class JsonUtils {
    private static GsonBuilder gson = new GsonBuilder();

    /**
     * to json string
     */
    public static String toJson(Object object) {
        String result = null;
        try {
            result = gson.create().toJson(object);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
