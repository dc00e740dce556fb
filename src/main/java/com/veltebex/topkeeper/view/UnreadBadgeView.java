/*
 * A TextView badge that attaches itself in the constructor: to the target when it is a ViewGroup,
 * otherwise to the target's parent, at the top-end corner, 20dp high and hidden at first. show and
 * hide toggle it, and setBadgeMargin offsets it from the corner. Sizes are converted from dp by
 * dp().
 */
package com.veltebex.topkeeper.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.veltebex.topkeeper.R;

/**
 * 未读数角标：红底白字，挂在目标视图上（目标是容器时放在其内，否则放在其父容器内）
 */
public class UnreadBadgeView extends TextView {

    public UnreadBadgeView(Context context, View target) {
        super(context);
        setTextColor(ContextCompat.getColor(context, android.R.color.white));
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setGravity(Gravity.CENTER);
        setMinWidth(dp(20));
        setPadding(dp(5), 0, dp(5), 0);
        setBackgroundResource(R.drawable.badge_bg);
        setVisibility(View.GONE);
        // A target that is not a ViewGroup must already have a parent, or the later calls on group
        // fail.
        ViewGroup group = target instanceof ViewGroup ? (ViewGroup) target : (ViewGroup) target.getParent();
        // 同一目标重复绑定时只留最新的角标
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            // Walking from the end keeps the indexes still to be visited valid after a removal;
            // any badge in the group is removed, including one bound to a sibling.
            if (group.getChildAt(i) instanceof UnreadBadgeView) {
                group.removeViewAt(i);
            }
        }
        // The gravity in these params positions the badge only when the group lays children out as
        // a FrameLayout does.
        group.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(20),
                Gravity.TOP | Gravity.END));
    }

    public void setBadgeMargin(int dip) {
        // The cast holds while the badge keeps margin-capable params such as the ones it was added
        // with.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
        // The top margin is a third of the sides; example: 9dp at density 2 gives 18px sides and
        // 6px top.
        lp.setMargins(dp(dip), dp(dip) / 3, dp(dip), 0);
        setLayoutParams(lp);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: 5dp at density 1.5 is 7.5 + 0.5, giving 8px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
