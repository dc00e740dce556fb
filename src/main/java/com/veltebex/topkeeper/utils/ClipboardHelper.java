/*
 * Wraps the system clipboard as a single shared instance. It can read plain-text items, copy text,
 * and clear the clip. Change events are debounced through a Handler before a notifier passes the
 * clipboard manager to each registered listener.
 */
package com.veltebex.topkeeper.utils;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class ClipboardHelper {
    public static final String className = ClipboardHelper.class.getSimpleName();
    private static ClipboardHelper instance = null;

    private Context context;
    private ClipboardManager clipboard;
    /**
     * Created on the thread that builds the instance, so that thread needs a Looper, and
     * notifications run on it.
     */
    private Handler handler = new Handler();
    /**
     * Each change cancels any pending notification and reposts it 100 ms later, so a burst of
     * changes yields one callback.
     */
    private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            handler.removeCallbacks(notifier);
            handler.postDelayed(notifier, 100L);
        }
    };

    private ClipNotifier notifier = new ClipNotifier();
    private List<OnClipChangedListener> listeners = new ArrayList<OnClipChangedListener>();

    private ClipboardHelper(Context context) {
        this.context = context;
        clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Registered once here and kept for the life of the instance.
        clipboard.addPrimaryClipChangedListener(clipChangedListener);
    }

    /**
     * Only the first call's context is kept; contexts passed later are ignored.
     */
    public static ClipboardHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ClipboardHelper(context);
        }
        return instance;
    }

    public static ClipboardHelper getInstance() {
        // Returns null until the context overload has been called.
        return instance;
    }

    /**
     * 判断剪贴板是否有内容
     *
     * @return true有，false没有
     */
    public boolean hasClip() {
        return clipboard.hasPrimaryClip();
    }

    /**
     * 获取剪贴板的文本内容集合
     *
     * @return 文本集合，没有纯文本内容时为null
     */
    public List<String> getClipTexts() {
        // Stays null when there is no clip or the clip isn't plain text; otherwise each item's
        // text is trimmed.
        List<String> texts = null;
        if (hasClip()) {
            List<String> clipTexts = new ArrayList<String>();
            ClipData clipData = clipboard.getPrimaryClip();
            if (clipData != null && clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    clipTexts.add(clipData.getItemAt(i).getText().toString().trim());
                }
                texts = clipTexts;
            }
        }
        return texts;
    }

    /**
     * 复制文本到粘贴板
     *
     * @param text 文本
     */
    public void copyText(String label, String text) {
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * 清空粘贴板上的内容
     */
    public void clearClip() {
        // Replaces the clip with an empty plain-text clip rather than removing it.
        ClipData clip = ClipData.newPlainText("", "");
        clipboard.setPrimaryClip(clip);
    }

    public interface OnClipChangedListener {
        /**
         * @param clipboard 系统粘贴板实例
         */
        void onClipChanged(ClipboardManager clipboard);
    }

    private class ClipNotifier implements Runnable {
        @Override
        public void run() {
            for (OnClipChangedListener listener : listeners) {
                listener.onClipChanged(clipboard);
            }
        }
    }

}
