/*
 * Gson-mapped description of a door device; DMPreviewActivity looks one up to fill its open-door
 * dialog.
 */
package com.veltebex.vphone.entity;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

public class VideoDeviceEntity {

    @SerializedName("dev_sn")
    public String dev_sn;

    @SerializedName("room_id")
    public String room_id;

    @SerializedName("room_code")
    public String room_code;

    @SerializedName("dev_name")
    public String dev_name;

    @SerializedName("capture_image")
    public String capture_image;

    /**
     * Read by DMPreviewActivity as the dialog image; it is left out of toString, unlike the string
     * fields.
     */
    @SerializedName("bitmap")
    public Bitmap bitmap;


    @Override
    public String toString() {
        return "VideoDevice{" +
                "dev_sn='" + dev_sn + '\'' +
                ", room_id='" + room_id + '\'' +
                ", room_code='" + room_code + '\'' +
                ", dev_name='" + dev_name + '\'' +
                ", capture_image='" + capture_image + '\'' +
                '}';
    }
}
