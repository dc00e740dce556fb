/*
 * Loads a face item's image path into a view with Glide, using the item's placeholder.
 */
package com.veltebex.topkeeper.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.veltebex.topkeeper.bean.FaceBean;

/**
 * Loads face images with Glide.
 */
public class FaceImageLoader {

    public static void loadFaceImage(Context context, FaceBean item, ImageView imageView) {
        // Disables the fade-in and caches only the source image on disk.
        Glide.with(context)
                .load(item.imagePath)
                .placeholder(item.placeHolder).dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)  //原图存储
                .into(imageView);
    }
}
