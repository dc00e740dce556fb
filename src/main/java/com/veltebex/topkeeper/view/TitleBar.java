/*
 * Inflates view_title_bar into itself and exposes setters for the title, the two side images and
 * their click areas. The titleText and rightImage XML attributes set the initial title and right
 * icon, and setting a right image makes the right area visible. Background colors go through the
 * overridden setBackgroundColor, which also picks a title color that stays readable.
 */
package com.veltebex.topkeeper.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltebex.topkeeper.R;

/**
 * 标题栏：左侧返回区(left_layout)、居中标题、右侧按钮区(right_layout)
 */
public class TitleBar extends RelativeLayout {
    private View leftLayout, rightLayout;
    private ImageView leftImage, rightImage;
    private TextView titleView;

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_title_bar, this);
        leftLayout = findViewById(R.id.left_layout);
        rightLayout = findViewById(R.id.right_layout);
        leftImage = (ImageView) findViewById(R.id.left_image);
        rightImage = (ImageView) findViewById(R.id.right_image);
        titleView = (TextView) findViewById(R.id.title_text);
        // The default color is applied only when XML gave no background; it runs the override
        // below, which needs titleView already found.
        if (getBackground() == null) {
            setBackgroundColor(ContextCompat.getColor(context, R.color.title_bar_bg));
        }
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleBar);
        // Without titleText, getString gives null and the title stays empty.
        titleView.setText(a.getString(R.styleable.TitleBar_titleText));
        // 0 means the attribute is absent; the right area's visibility is then left as the layout
        // defines it.
        int right = a.getResourceId(R.styleable.TitleBar_rightImage, 0);
        if (right != 0) {
            setRightImageResource(right);
        }
        // The TypedArray must be recycled after use and not read afterwards.
        a.recycle();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setLeftImageResource(int resId) {
        leftImage.setImageResource(resId);
    }

    public void setRightImageResource(int resId) {
        rightImage.setImageResource(resId);
        // Showing the right area only depends on this call; nothing here hides it again.
        rightLayout.setVisibility(View.VISIBLE);
    }

    public void setLeftLayoutClickListener(View.OnClickListener listener) {
        leftLayout.setOnClickListener(listener);
    }

    public void setRightLayoutClickListener(View.OnClickListener listener) {
        rightLayout.setOnClickListener(listener);
    }

    /** 浅色或透明背景上标题改用深色字，保证可读 */
    @Override
    public void setBackgroundColor(int color) {
        // Colors set as drawables or resources bypass this, so the title color changes only for
        // color values.
        super.setBackgroundColor(color);
        // Light means mostly transparent (alpha below 128) or weighted brightness 299R+587G+114B
        // above 160000. Example: white gives 255000 and gets dark text; pure blue gives 29070 and
        // keeps the normal title color.
        boolean light = Color.alpha(color) < 128
                || Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 > 160000;
        titleView.setTextColor(ContextCompat.getColor(getContext(),
                light ? R.color.title_bar_text_dark : R.color.title_bar_text));
    }
}
