/*
 * A base for fragments that gives them openActivity, which starts an activity by class with the
 * host activity as the context.
 */
package com.veltebex.topkeeper.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * 首页各标签页的基类
 */
public class BaseFragment extends Fragment {
    protected View rootView;

    public void openActivity(Class<?> cls) {
        startActivity(new Intent(getActivity(), cls));
    }
}
