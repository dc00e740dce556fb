/*
 * Fetches the community notices for the stored client_id and lists each one's name and content.
 * Tapping a row opens Act_NoticeDetail with that notice's name, content and start_date. The raw
 * JSONObjects from the reply are kept as list items and read with optString, so a missing field
 * shows as an empty string.
 */
package com.veltebex.topkeeper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.adapter.BaseListAdapter;
import com.veltebex.topkeeper.adapter.CommonViewHolder;
import com.veltebex.topkeeper.utils.HttpUtils;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.veltebex.topkeeper.utils.ToastUtils;
import com.veltebex.topkeeper.view.TitleBar;
import com.zhy.http.okhttp.callback.StringCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

/**
 * 社区公告列表，点击一条打开公告详情
 */
public class Act_Notice extends BaseActivity {
	private static String TAG = "Act_Notice";

	/**
	 * Shared with the adapter, so rows only appear once the reply handler fills this list and
	 * notifies the adapter.
	 */
	private List<JSONObject> notices = new ArrayList<>();
	private BaseListAdapter<JSONObject> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_notice);
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ListView noticeList = (ListView) findViewById(R.id.lv_notice);
		adapter = new BaseListAdapter<JSONObject>(this, notices, R.layout.item_notice) {
			@Override
			public void bindViewHolder(CommonViewHolder holder, JSONObject item, int position) {
				holder.setText(R.id.tv_notice_name, item.optString("name"));
				holder.setText(R.id.tv_notice_content, item.optString("content"));
			}
		};
		noticeList.setAdapter(adapter);
		noticeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes notices directly, because the adapter renders exactly this list
				// in order.
				JSONObject notice = notices.get(position);
				Intent intent = new Intent(Act_Notice.this, Act_NoticeDetail.class);
				intent.putExtra("name", notice.optString("name"));
				intent.putExtra("content", notice.optString("content"));
				intent.putExtra("start_date", notice.optString("start_date"));
				startActivity(intent);
			}
		});
		loadNotices();
	}

	/**
	 * Called once from onCreate. The progress dialog is dismissed on both the error and the
	 * response path.
	 */
	private void loadNotices() {
		showProgress();
		HttpUtils.fetchRealtimeData(new StringCallback() {
			@Override
			public void onError(Call call, Exception e) {
				dismissProgress();
				ToastUtils.showToastResource(Act_Notice.this, R.string.check_network);
			}

			@Override
			public void onResponse(String response) {
				dismissProgress();
				try {
					JSONObject json = new JSONObject(response);
					JSONArray data = json.optJSONArray("data");
					// A missing "ret" defaults to -1. So a reply without ret 0 or without a "data"
					// array is treated as a server error and adds nothing.
					if (json.optInt("ret", -1) != 0 || data == null) {
						ToastUtils.showToastResource(Act_Notice.this, R.string.server_error);
						return;
					}
					// Rows are appended without clearing, so this relies on the list being empty
					// when the call is made.
					for (int i = 0; i < data.length(); i++) {
						notices.add(data.getJSONObject(i));
					}
					adapter.notifyDataSetChanged();
					if (notices.isEmpty()) {
						ToastUtils.showToastResource(Act_Notice.this, R.string.no_notice);
					}
				} catch (JSONException e) {
					LogUtils.logErrorTag(TAG, "reply error " + e);
				}
			}
		}, PreferenceUtils.getStringPreference("client_id"));
	}
}
