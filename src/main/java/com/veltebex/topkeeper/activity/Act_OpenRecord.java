/*
 * Lists the records for the user name kept in preferences, newest state read once when the screen
 * is created. loadRecords queries RecordDao synchronously and stores the list in a field, which
 * setupRecyclerView then hands to a RecordAdapter. That order matters: the adapter is built from
 * the list, so the query must run first. The title bar's left button closes the screen.
 */
package com.veltebex.topkeeper.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.adapter.RecordAdapter;
import com.veltebex.topkeeper.bean.RecordBean;
import com.veltebex.topkeeper.database.RecordDao;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.veltebex.topkeeper.view.ListDividerDecoration;
import com.veltebex.topkeeper.view.TitleBar;

import java.util.List;

public class Act_OpenRecord extends BaseActivity {

    /**
     * Field that loadRecords and setupRecyclerView both use; set in onCreate before either runs.
     */
    RecyclerView recyclerView;
    private List<RecordBean> recordList;
    private TitleBar titleBar;
    private String username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_openrecord);
        recyclerView = (RecyclerView) findViewById(R.id.recyList);
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.open_record));
        titleBar.setLeftImageResource(R.drawable.left_ac);
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Opaque white title bar, unlike the transparent bar on the notice screen.
        titleBar.setBackgroundColor(Color.parseColor("#FFFFFF"));
        loadRecords();
        setupRecyclerView();
    }

    private void loadRecords() {
        // The stored "username" preference is passed to the DAO unchanged, so the list holds only
        // that user's rows.
        username = PreferenceUtils.getStringPreference("username");
        RecordDao recordDao = new RecordDao(BaseApplication.getContext());
        recordList = recordDao.getRecordsByUser(username);
        LogUtils.logSequence("Act_OpenRecord","recordList=" + recordList);
    }

    private void setupRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        ListDividerDecoration divider = new ListDividerDecoration(this, LinearLayoutManager.VERTICAL);
        divider.setDrawable(R.drawable.divider);
        recyclerView.addItemDecoration(divider);
        // A null or empty result attaches no adapter, so the list shows no rows; the layout
        // manager and divider are still set.
        if (recordList != null && !recordList.isEmpty()) {
            RecordAdapter adapter = new RecordAdapter(this, recordList);
            recyclerView.setAdapter(adapter);
        }
    }
}
