/*
 * Caches the child views of one inflated list-item layout, so adapters can set text and
 * backgrounds by id without searching the view tree each time. get either inflates a fresh layout
 * and tags its root with a new holder, or takes the holder back from a recycled view's tag.
 * findView fills the SparseArray the first time each id is asked for, and both setters go through
 * it and return the holder so calls can be chained.
 */
package com.veltebex.topkeeper.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class CommonViewHolder {

    private final SparseArray<View> views; // 控件集合

    private View contentView; //普通控件

    private int position; //条目位置

    private CommonViewHolder(Context context, ViewGroup parent,
                             int layoutRes, int position) {
        this.position = position;
        views = new SparseArray<View>();
        contentView = LayoutInflater.from(context).inflate(
                layoutRes, parent, false);
        // The tag is what get casts back later, so a convertView handed to get must be a root
        // produced here.
        contentView.setTag(this);
    }

    public static CommonViewHolder get(Context context, View convertView,
                                       ViewGroup parent, int layoutRes, int position) {

        if (convertView == null) {            // 没有传入布局，直接 new
            return new CommonViewHolder(context, parent, layoutRes, position);
        }
        // On this path the position argument is ignored and the holder keeps the position it was
        // created with.
        return (CommonViewHolder) convertView.getTag();
    }

    public View getView() {
        return contentView;
    }

    public <T extends View> T findView(int viewId) {   //寻找控件

        View view = views.get(viewId);
        // A miss is resolved once with findViewById and stored, so repeated binds of the same row
        // skip the tree walk.
        if (view == null) {
            view = contentView.findViewById(viewId);
            views.put(viewId, view);
        }
        // Unchecked cast: the caller's target type decides, and a mismatch throws
        // ClassCastException at the caller's assignment.
        return (T) view;
    }

    // 调用 findView() 方法设置 图片
    public CommonViewHolder setBackgroundResource(int viewId, int resId) {
        ImageView view = findView(viewId);
        view.setBackgroundResource(resId);

        return this;
    }

    // 调用 findView() 方法设置 Text
    public CommonViewHolder setText(int viewId, String text) {
        TextView view = findView(viewId);
        view.setText(text);
        return this;
    }
}
