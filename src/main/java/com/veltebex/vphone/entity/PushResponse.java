/*
 * Gson envelope pairing a push_type string with a data payload of type T.
 */
package com.veltebex.vphone.entity;

import com.google.gson.annotations.SerializedName;

public class PushResponse<T> {

    @SerializedName("push_type")
    public String push_type;

    @SerializedName("data")
    public T data;


}
