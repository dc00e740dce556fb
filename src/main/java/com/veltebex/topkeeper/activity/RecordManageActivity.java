/*
 * Lists the files in a fixed records folder on external storage, shares a file when its row is
 * tapped and filters the rows by a search keyword. The initial load and each search both rescan
 * the folder on a BackgroundTask, showing progress before the scan and dismissing it after.
 * dataList backs the adapter, and it is changed only in the UI callbacks, each followed by
 * notifyDataSetChanged. The title bar's left side closes the screen, and its right side opens the
 * search box.
 */
package com.veltebex.topkeeper.activity;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.database.BackgroundTask;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.utils.ShareUtils;
import com.veltebex.topkeeper.utils.ToastUtils;
import com.veltebex.topkeeper.view.TitleBar;
import com.wyt.searchbox.SearchFragment;
import com.wyt.searchbox.custom.IOnSearchClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecordManageActivity extends BaseActivity implements View.OnClickListener,IOnSearchClickListener{

    public TitleBar titleBar;
    ListView listView;
    private ArrayAdapter<String> adapter;
    private SearchFragment searchBox;
    /**
     * The adapter's own backing list; row positions map directly to file names in it.
     */
    private List<String> dataList = new ArrayList<String>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_manage);
        initViews();
        setListeners();
        loadRecords();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses progress in case a scan is still running when the screen closes.
        dismissProgress();
    }

    private void setListeners() {
        searchBox.setOnSearchClickListener(this);
        titleBar.setLeftLayoutClickListener(this);
        titleBar.setRightLayoutClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //分享记录文件
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VelteBexOpenRecordData/" + dataList.get(position);
                File file = new File(path);
                if (file.exists()) {
                    ShareUtils.shareFile(RecordManageActivity.this, file);
                }
            }
        });
    }

    private void initViews() {
        searchBox = SearchFragment.newInstance();
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        listView = (ListView) findViewById(R.id.lv_record_manage);
    }

    private void loadRecords() {
        // The adapter wraps dataList itself, so refilling that list and notifying updates the
        // rows.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, dataList);
        new BackgroundTask<List<String>>() {
            @Override
            protected void onPreExecute() {
                showProgress();
            }

            @Override
            protected List<String> doInBackground() {
                return listRecordFiles();
            }

            @Override
            protected void onPostExecute(List<String> list) {
                dismissProgress();
                // null means the folder is missing, in which case the rows already shown are kept.
                if (list != null){
                    dataList.clear();
                    dataList.addAll(list);
                    adapter.notifyDataSetChanged();
                }
            }
        }.execute();
        // Attached at once, the adapter starts empty and fills when onPostExecute adds the scanned
        // names.
        listView.setAdapter(adapter);
    }

    /**
     * Returns null when the folder is missing, an empty list when it cannot be listed, and
     * otherwise the names of its plain files, skipping subfolders.
     */
    private List<String> listRecordFiles() {
        File extFolder = Environment.getExternalStorageDirectory();
        File file = new File(extFolder, "VelteBexOpenRecordData");
        List<String> list = null;
        if (!file.exists()) {
            LogUtils.logSequence("RecordManageActivity", "文件夹不存在");
        } else {
            list = new ArrayList<>();
            File[] files = file.listFiles();
            // null when the folder can't be listed (e.g. not readable): nothing is listed.
            if (files == null) return list;
            for (File subFile : files) {
                if (subFile.isFile()) {
                    String fileName = subFile.getName();
                    list.add(fileName);
                    LogUtils.logSequence("RecordManageActivity", "文件名：" + fileName);
                }
            }
        }
        return list;
    }

    @Override
    public void OnSearchClick(String keyword) {
        searchRecords(keyword);
    }

    /**
     * Clears the rows first, then rescans the folder and keeps the names that contain keyword. The
     * match is case-sensitive: "log" matches "open_log.txt" but not "LOG.txt".
     */
    private void searchRecords(final String keyword) {
        new BackgroundTask<List<String>>(){
            @Override
            protected void onPreExecute() {
                if (dataList.size() > 0){
                    dataList.clear();
                    adapter.notifyDataSetChanged();
                }
                showProgress();
            }

            @Override
            protected List<String> doInBackground() {

                return listRecordFiles();
            }

            @Override
            protected void onPostExecute(List<String> list) {
                dismissProgress();
                // If the folder is missing, the rows stay empty and no not-found toast is shown.
                if (list != null){
                    if (list.size() > 0){
                        for (String fileName : list) {
                            if (fileName.contains(keyword)){
                                dataList.add(fileName);
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                    LogUtils.logSequence("RecordManageActivity", "搜索后 dataList 大小：" + dataList.size());
                    // The toast appears only when the scan succeeded but nothing matched.
                    if (dataList.size() == 0) {
                        ToastUtils.showToastResource(RecordManageActivity.this, R.string.not_found);
                    }
                }
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.left_layout){
            finish();
        }else if (id == R.id.right_layout){
            searchBox.showFragment(getSupportFragmentManager(),getResources().getString(R.string.search));
        }

    }
}
