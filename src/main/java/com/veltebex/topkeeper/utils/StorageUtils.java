/*
 * Reports whether shared external storage is currently mounted for reading and writing.
 */
package com.veltebex.topkeeper.utils;

import android.os.Environment;

/**
 * 外部存储工具类
 */
public class StorageUtils {
    /**
     * 是否挂载外部存储
     */
    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

}
