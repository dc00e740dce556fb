/*
 * Shows a screen whose single button logs the user out: it exits the phone module, ends the
 * message timer, turns off auto-login, finishes the host activity and every activity on the stack,
 * and then opens the login screen.
 */
package com.veltebex.topkeeper.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.activity.LoginActivity;
import com.veltebex.topkeeper.receiver.TimerMsgReceiver;
import com.veltebex.topkeeper.utils.ActivityStack;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.veltebex.vphone.inter.DMVPhoneModel;

public class IntelligentFragment extends BaseFragment {

    private Button exitButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_intelligent, container,false);
        exitButton = (Button)rootView.findViewById(R.id.bt_exit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DMVPhoneModel.exit();
                TimerMsgReceiver.endTimer(getActivity(), TimerMsgReceiver.END);

                // 清理登录页面自动登录信息
                PreferenceUtils.putPreferenceInContext("is_autologin", false, getActivity());

                getActivity().finish();

                // Beyond the host activity, every activity tracked by ActivityStack is finished
                // too, so no screen from the session stays open beneath login.
                ActivityStack.getInstance().finishAll();

                openActivity(LoginActivity.class);
            }
        });
        return rootView;
    }

}
