/*
 * Prepares pictures for upload and storage. It compresses a file or Bitmap through the Tiny
 * library into the app's external cache directory and reports the result path through
 * CompressCallback. It also encodes a Bitmap as Base64 JPEG text, creates files on external
 * storage and locates the pictures directory. Both compress methods share buildCompressOptions, so
 * their output lands in the same place.
 */
package com.veltebex.topkeeper.utils;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import com.veltebex.topkeeper.activity.BaseApplication;
import com.zxy.tiny.Tiny;
import com.zxy.tiny.callback.FileCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class ImageUtils {
    // 图片压缩
    private static Tiny.FileCompressOptions buildCompressOptions() {
        // Options are rebuilt on every call, and getExternalCacheDir() is dereferenced directly,
        // so this needs the application instance to exist and the external cache directory to be
        // available.
        Tiny.FileCompressOptions options = new Tiny.FileCompressOptions();
        options.outfile = BaseApplication.getInstance().getExternalCacheDir().getAbsolutePath(); // 指定输出路径
        LogUtils.logInfo("指定的路径是：" + options.outfile);
        options.overrideSource = true;
        return options;
    }

    public static void compressFile(final String filePath, final CompressCallback callback) {
        Tiny.getInstance().source(filePath).asFile().withOptions(buildCompressOptions()).compress(
                new FileCallback() {
                    @Override
                    public void callback(boolean isSuccess, String outfile, Throwable t) {
                        // Success is judged only by a non-empty outfile, not by isSuccess; on
                        // failure the callback is not called at all, so callers receive no failure
                        // signal.
                        if (TextUtils.isEmpty(outfile)) { // 压缩失败
                            LogUtils.logError("压缩图片失败");
                            return;
                        }
                        if (callback != null)
                            callback.onSuccess(outfile);
                    }
                });
    }

    /**
     * Same flow as compressFile, with a Bitmap as the source instead of a path.
     */
    public static void compressBitmap(Bitmap bitmap, final CompressCallback callback) {
        Tiny.getInstance().source(bitmap).asFile().withOptions(buildCompressOptions()).compress(
                new FileCallback() {
                    @Override
                    public void callback(boolean isSuccess, String outfile, Throwable t) {
                        if (TextUtils.isEmpty(outfile)) { // 压缩失败
                            LogUtils.logError("压缩图片失败");
                            return;
                        }

                        if (callback != null)
                            callback.onSuccess(outfile);
                    }
                });
    }

    /**
     * bitmap转为base64
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 60 out of 100; with Base64.DEFAULT, Android's encoder inserts line
        // breaks into the output text.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * 创建文件
     *
     * @param pathName 文件路径
     * @return 外部存储未挂载时返回 null
     */
    public static File createFile(final String pathName) {
        File file = null;
        // When external storage is not mounted, no File is made and null is returned. An
        // IOException is only printed, so a non-null result does not prove the file exists on
        // disk. An existing file is left as it is.
        if (StorageUtils.isExternalStorageMounted()) {
            file = new File(pathName);
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file;
    }

    /**
     * 在外部存储中返回图片目录
     */
    public static File getPicturesDir() {
        return BaseApplication.getInstance().
                getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    /**
     * 压缩回调
     */
    public interface CompressCallback {
        /**
         * Called with the compressed file's path, and only when compression produced one.
         */
        void onSuccess(String outfile);
    }
}
