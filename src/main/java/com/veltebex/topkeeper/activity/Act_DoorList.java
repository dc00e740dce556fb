/*
 * Shows the account's devices as a grid of square cells, each with its name and a fixed icon.
 * Tapping a cell places a call to that device and, once the call starts, opens the outgoing call
 * screen. loadDoors fetches device keys on a background task and refills `doors`, which the
 * anonymous adapter reads directly; an empty result shows a toast and closes the screen. The title
 * bar's right button opens a popup menu whose buttons go through click() to refresh, the blacklist
 * screen or the video list. A device-changed broadcast, registered only while resumed, reloads the
 * grid and ends the pull spinner.
 */
package com.veltebex.topkeeper.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.adapter.ViewHolderUtils;
import com.veltebex.topkeeper.database.BackgroundTask;
import com.veltebex.topkeeper.database.CallManager;
import com.veltebex.topkeeper.database.UserDao;
import com.veltebex.topkeeper.bean.DevKeyBean;
import com.veltebex.topkeeper.bean.UserBean;
import com.veltebex.topkeeper.utils.DeviceManagerFacade;
import com.veltebex.topkeeper.utils.PopupMenuHelper;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.veltebex.topkeeper.utils.ToastUtils;
import com.veltebex.topkeeper.view.TitleBar;
import com.veltebex.vphone.inter.DMVPhoneModel;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.List;

public class Act_DoorList extends BaseActivity {
    private TitleBar titleBar;
    /**
     * Read directly by the adapter for its count and cell names, so it is cleared and refilled in
     * place.
     */
    private List<DevKeyBean> doors = new ArrayList<DevKeyBean>();
    String nickName;
    private PullToRefreshGridView refreshGrid;
    private GridView gridView;
    private BaseAdapter adapter;
    private IntentFilter filter = new IntentFilter("com.intelligoo.activity.TimerMsgReceiver.VIDEO_DEVICE_CHANGED_EXTRA");
    /**
     * The notify redraws the current contents straight away; the reloaded devices arrive with
     * loadDoors' own notify.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(
                    "com.intelligoo.activity.TimerMsgReceiver.VIDEO_DEVICE_CHANGED_EXTRA")) {
                loadDoors();
                adapter.notifyDataSetChanged();
                refreshGrid.onRefreshComplete();
            }
        }
    };
    /**
     * the index of the selected grid item
     */
    private int selectedIndex = -1;
    /**
     * the popup menu window
     */
    private PopupWindow menuPopup = null;
    /**
     * Re-registers the session with the application's client id; also run by the menu's refresh
     * button through click().
     */
    SwipeRefreshLayout.OnRefreshListener refreshHelper = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            DeviceManagerFacade.registerSession(Act_DoorList.this, BaseApplication.getClientId());
        }
    };


    /**
     * Caches the views of one grid_item cell in its tag so recycled cells skip the view lookups.
     */
    class GridItemHolder {
        TextView nameText;
        ImageView iconView;
        RelativeLayout itemLayout;
    }

    /**
     * Also sets nickName from the stored user, using the user name when the nickname is null.
     */
    private void loadDoors() {
        username = PreferenceUtils.getStringPreference("username");
        UserDao userDao = new UserDao(getApplicationContext());
        user = userDao.findUser(username);
        nickName = user.getNickName()!=null?user.getNickName():user.getUserName();


        final CallManager callManager = new CallManager(getApplicationContext());

        //耗时的操作需要放入异步中执行
        new BackgroundTask<List<DevKeyBean>>() {
            @Override
            protected List<DevKeyBean> doInBackground() {
                return loadDevKeys();
            }

            @Override
            protected void onPostExecute(List<DevKeyBean> result) {
                onDevKeysLoaded(result);
            }

            protected List<DevKeyBean> loadDevKeys() {
                return callManager.getDevKeys(username);
            }

            protected void onDevKeysLoaded(List<DevKeyBean> devKeyBeans) {
                // Cleared when the result arrives, so overlapping loads do not add their doors twice.
                if (doors != null)
                    doors.clear();
                // Every returned device is copied without filtering.
                if(devKeyBeans!=null&&devKeyBeans.size()>0){
                        for (DevKeyBean device : devKeyBeans) {
                                doors.add(device);
                        }
                }
                adapter.notifyDataSetChanged();
                // When the account has no devices, for example an empty or null result, a toast is
                // shown and the screen closes itself.
                if (doors==null||doors.size()==0) {
                    ToastUtils.showToastMessage(Act_DoorList.this, getString(R.string.current_account_has_no_device));
                    finish();
                }
            }
        }.execute();

    }

    private String username;
    UserBean user = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_doorlist);

        titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.call_list));
        titleBar.setLeftImageResource(R.drawable.left_ac);
        titleBar.setRightImageResource(R.drawable.menu);
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // menuPopup is created later in onCreate, but a click can only happen after
                // onCreate returns, so it is set by then.
                menuPopup.showAsDropDown(v, 0, 0);
            }
        });

        loadDoors();



        initGridView(getWindow().getDecorView());
        menuPopup = PopupMenuHelper.createPopupWindow(this);
        // Creates the popup menu whose buttons route to click().
        PopupMenuHelper.setButtonsEnabled(true);
        titleBar.setBackgroundColor(Color.parseColor("#FFFFFF"));

    }

    private void initGridView(View view) {
        refreshGrid = (PullToRefreshGridView) view.findViewById(R.id.gridview);

        this.gridView = refreshGrid.getRefreshableView();

        adapter = new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                GridItemHolder holder = null;

                if (convertView == null) {
                    convertView = LayoutInflater.from(Act_DoorList.this).inflate(R.layout.grid_item, parent, false);

                    // The size is fixed once, from the first parent width: half the width, square.
                    // For example, a 720px-wide grid gives 360x360 cells, reused for every later
                    // cell.
                    if (itemWidth == 0) {
                        itemWidth = parent.getWidth() / 2;
                        itemHeight = itemWidth;
                    }

                    convertView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));

                    holder = new GridItemHolder();
                    holder.nameText = (TextView) ViewHolderUtils.get(convertView, R.id.tv_item);
                    holder.iconView = (ImageView) ViewHolderUtils.get(convertView, R.id.iv_item);
                    holder.itemLayout = (RelativeLayout) ViewHolderUtils.get(convertView, R.id.rl_item);
                    holder.itemLayout.setVerticalGravity(Gravity.CENTER_VERTICAL);

                    convertView.setTag(holder);
                } else {
                    holder = (GridItemHolder) convertView.getTag();
                }

                Log.e("DoorGrid", doors.get(position).getDev_name() + "   width:" + parent.getWidth() + "   height:" + parent.getHeight());

                holder.iconView.setBackgroundResource(R.drawable.icon_a);
                holder.nameText.setText(doors.get(position).getDev_name());

                return convertView;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public int getCount() {
                return doors.size();
            }
        };

        gridView.setAdapter(adapter);

        // Calls with type 2 for every device; a return of 0 opens the outgoing call screen at
        // once, with no progress dialog or call-state listener as in Act_BlackList.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                DevKeyBean device = doors.get(position);
                String dev_sn = device.getDev_sn();


                if (DMVPhoneModel.callAccount(dev_sn, 2) == 0) {
                    startActivity(new Intent(Act_DoorList.this, DmCallOutgoingActivity.class).putExtra("display_name", device.getDev_name()));
                }

            }
        });

        // Only pulling down acts, by re-registering the session; pulling up does nothing.
        refreshGrid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                BaseApplication.getInstance();
                DeviceManagerFacade.registerSession(Act_DoorList.this,BaseApplication.getClientId());
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {

            }
        });
    }



    /**
     * Zero means the cell size has not been measured yet; getView sets it on the first inflated
     * cell.
     */
    int itemWidth = 0;
    int itemHeight = 0;

    /**
     * The menu is dismissed first for every button, including ids not handled below.
     */
    public void click(View view) {
        menuPopup.dismiss();
        switch (view.getId()) {
            case R.id.refresh_list://刷新
                refreshHelper.onRefresh();
                ToastUtils.showToastMessage(this, getResources().getString(R.string.loading));
                break;
            case R.id.blacklist:
                Intent intent = new Intent(this, Act_BlackList.class);
                startActivity(intent);
                break;
            case R.id.video_dev:
                startActivity(new Intent(Act_DoorList.this, Act_VideoList.class));
                break;
        }
    }

    /**
     * Registered here and unregistered in onPause, so list reloads from broadcasts happen only
     * while the grid is in the foreground.
     */
    @Override
    protected void onResume() {
        registerReceiver(receiver, filter);

        super.onResume();
    }


    @Override
    protected void onPause() {
        if (receiver != null){
            unregisterReceiver(receiver);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
