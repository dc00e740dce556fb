/*
 * Hosts the home screen's three tabs (door, community, intelligent) in one container and registers
 * a session with DeviceManagerFacade using the stored "client_id" preference. Each tab change
 * builds a new fragment and replaces whatever the container held.
 */
package com.veltebex.topkeeper.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.RadioGroup;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.fragment.CommunityFragment;
import com.veltebex.topkeeper.fragment.DoorFragment;
import com.veltebex.topkeeper.fragment.IntelligentFragment;
import com.veltebex.topkeeper.utils.DeviceManagerFacade;
import com.veltebex.topkeeper.utils.PreferenceUtils;

/**
 * 首页：开门、社区、智能三个标签页；进入时取本账号的社区设备
 */
public class HomeActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // The session is registered before any tab fragment is created, so it happens before the
        // first fragment is shown.
        DeviceManagerFacade.registerSession(this, PreferenceUtils.getStringPreferenceInContext("client_id", this));
        RadioGroup tabs = (RadioGroup) findViewById(R.id.rg_home_tabs);
        tabs.setOnCheckedChangeListener(this);
        // The listener is attached first, so this check fires onCheckedChanged and puts the door
        // tab into the container on first launch.
        tabs.check(R.id.rb_tab_door);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any id other than the community or intelligent button falls through to the door
        // fragment, and a fresh instance is built on every change.
        Fragment tab = checkedId == R.id.rb_tab_community ? new CommunityFragment()
                : checkedId == R.id.rb_tab_intelligent ? new IntelligentFragment() : new DoorFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.home_container, tab).commit();
    }
}
