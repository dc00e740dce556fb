/*
 * A DividerItemDecoration that also accepts a drawable resource id, resolving it through the
 * context kept from the constructor.
 */
package com.veltebex.topkeeper.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;

/**
 * 列表分割线，可直接用资源 id 设置分割线图片
 */
public class ListDividerDecoration extends DividerItemDecoration {
    private final Context context;

    public ListDividerDecoration(Context context, int orientation) {
        super(context, orientation);
        this.context = context;
    }

    public void setDrawable(int resId) {
        // Resolved with ContextCompat, then handed to the inherited setDrawable(Drawable).
        setDrawable(ContextCompat.getDrawable(context, resId));
    }

    public void setDrawableRes(int resId) {
        setDrawable(resId);
    }
}
