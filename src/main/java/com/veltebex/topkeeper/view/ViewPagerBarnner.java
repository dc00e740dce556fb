/*
 * A ViewPager with its own adapter that shows each item of one list as a center-cropped ImageView:
 * Bitmap items are set directly and any other item is loaded by Glide as a URL string with full
 * disk caching. setBitmaps and setImageUrls both replace the list through show, which refreshes
 * the adapter and returns to the first page.
 */
package com.veltebex.topkeeper.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片轮播：本地图片(Bitmap)或网络图片(URL，Glide 加载)，可左右滑动
 */
public class ViewPagerBarnner extends ViewPager {
    /**
     * Holds Bitmaps or URL strings; any non-Bitmap item is cast to String when its page is built.
     */
    private final List<Object> images = new ArrayList<Object>();

    public ViewPagerBarnner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its ImageView itself.
                return view == object;
            }

            @Override
            public int getItemPosition(Object object) {
                // Every page is reported as changed, so after a new list all pages are rebuilt
                // instead of old images being kept.
                return POSITION_NONE;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView view = new ImageView(container.getContext());
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Object image = images.get(position);
                if (image instanceof Bitmap) {
                    view.setImageBitmap((Bitmap) image);
                } else {
                    Glide.with(container.getContext()).load((String) image)
                            .diskCacheStrategy(DiskCacheStrategy.ALL).into(view);
                }
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The key object is the page view, so it can be removed directly.
                container.removeView((View) object);
            }
        });
    }

    public void setBitmaps(List<Bitmap> bitmaps) {
        show(bitmaps);
    }

    public void setImageUrls(List<String> urls) {
        show(urls);
    }

    private void show(List<?> list) {
        images.clear();
        // A null list clears the pager.
        if (list != null) {
            images.addAll(list);
        }
        // The adapter must be told after the list changes; ViewPager objects to a count that
        // changes without notification.
        getAdapter().notifyDataSetChanged();
        // Each new list starts again at its first page.
        setCurrentItem(0);
    }
}
