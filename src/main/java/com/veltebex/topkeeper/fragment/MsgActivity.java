/*
 * Shows the stored message history between the logged-in user and the sender named in the
 * launching intent. onCreate reads the sender extra, loads the messages from MessageDao for the
 * current username and that sender, shows them through MessageAdapter and puts the sender's name
 * in the title bar. With no sender it only logs, leaving the list empty and the title bar
 * untouched.
 */
package com.veltebex.topkeeper.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.activity.BaseActivity;
import com.veltebex.topkeeper.activity.BaseApplication;
import com.veltebex.topkeeper.adapter.MessageAdapter;
import com.veltebex.topkeeper.bean.MessageBean;
import com.veltebex.topkeeper.database.MessageDao;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.veltebex.topkeeper.view.TitleBar;

import java.util.ArrayList;
import java.util.List;

public class MsgActivity extends BaseActivity {

    private ListView messageList;

    /**
     * Static, so the list outlives this instance; it is replaced each time the screen opens with a
     * sender.
     */
    private static List<MessageBean> messages;

    public TitleBar titleBar;

    /**
     * Static like messages and replaced together with it whenever a sender is given.
     */
    static MessageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_msglist);

        String sender = getIntent().getStringExtra("sender");

        messageList = (ListView) findViewById(R.id.msg_list);
        titleBar = (TitleBar) findViewById(R.id.title_bar);

        // Without a sender no query runs, no adapter is attached and the title bar's left button
        // gets no handler.
        if (sender == null) {
            LogUtils.logInfo("no msg");
        } else {
            messages = new ArrayList<MessageBean>();

            MessageDao dao = new MessageDao(BaseApplication.getContext());
            messages.addAll(dao.getMessages(PreferenceUtils.getStringPreference("username"), sender));

            adapter = new MessageAdapter(this, messages);
            messageList.setAdapter(adapter);

            titleBar.setTitle(sender);
            titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

    }

}
