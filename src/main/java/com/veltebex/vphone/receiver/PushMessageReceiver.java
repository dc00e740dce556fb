/*
 * The receiver handles a pushed door-open request. It parses the push, keeps only requests from
 * stations of the logged-in account, and loads the capture image with Glide. It then stores the
 * device in DeviceManager under a fresh connTime and opens DMPreviewActivity with that key.
 */
package com.veltebex.vphone.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.veltebex.vphone.activity.DMPreviewActivity;
import com.veltebex.vphone.entity.PushResponse;
import com.veltebex.vphone.entity.VideoDeviceEntity;
import com.veltebex.vphone.inter.DMVPhoneModel;
import com.veltebex.vphone.inter.DeviceManager;

import java.lang.reflect.Type;

import pushservice.PushService;

/**
 * A pushed door-open request of one of the account's stations: the station is kept under a new
 * connTime with its capture image, and DMPreviewActivity asks whether to open the door.
 */
public class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The bitmap is loaded from capture_image below; a push carries none.
        Gson gson = new GsonBuilder().registerTypeAdapter(Bitmap.class, new JsonDeserializer<Bitmap>() {
            @Override
            public Bitmap deserialize(JsonElement json, Type type, JsonDeserializationContext jsonContext) {
                // Any bitmap value in the JSON becomes null, leaving the field for the Glide
                // result.
                return null;
            }
        }).create();
        // The payload is the EXTRA_MESSAGE string of the push intent, read as
        // PushResponse<VideoDeviceEntity>.
        PushResponse<VideoDeviceEntity> push = gson.fromJson(intent.getStringExtra(PushService.EXTRA_MESSAGE),
                new TypeToken<PushResponse<VideoDeviceEntity>>() {
                }.getType());
        // Drops unparsable pushes, pushes without a serial, and pushes whose serial is not a
        // station of the logged-in account; when logged out, findStation rejects every push.
        if (push == null || push.data == null || push.data.dev_sn == null || DMVPhoneModel.findStation(push.data.dev_sn) == null) {
            return;
        }
        final VideoDeviceEntity device = push.data;
        // Loads asynchronously, and both outcomes show the request: a failed load just leaves
        // bitmap null.
        Glide.with(context).load(device.capture_image).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                device.bitmap = resource;
                showRequest(context, device);
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                showRequest(context, device);
            }
        });
    }

    private static void showRequest(Context context, VideoDeviceEntity device) {
        // The current milliseconds become the DeviceManager key, and the same value is passed to
        // DMPreviewActivity as the "connTime" extra so it can fetch the device.
        long connTime = System.currentTimeMillis();
        DeviceManager.getInstance().addDevice(connTime, device);
        Intent preview = new Intent(context, DMPreviewActivity.class);
        preview.putExtra("connTime", connTime);
        // Needed to start an activity from a receiver's context.
        preview.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(preview);
    }
}
