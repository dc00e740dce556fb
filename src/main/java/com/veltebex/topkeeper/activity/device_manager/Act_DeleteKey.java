/*
 * Shows the keys sent for one device. onCreate posts a key GET for the device serial to the
 * commands URL while a spinner dialog is up. parseRecords parses a usable answer, replaces the
 * cached SendKeyRecordDao rows for this user and device MAC, and returns the list for the adapter.
 * A network error, a missing or nonzero ret, or a device absent from AccessDevDao shows the cached
 * rows through loadLocalRecords instead. formatDate and the create_date step turn server
 * timestamps into yyyy/MM/dd HH:mm:ss text.
 */
package com.veltebex.topkeeper.activity.device_manager;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.activity.BaseActivity;
import com.veltebex.topkeeper.activity.BaseApplication;
import com.veltebex.topkeeper.adapter.SendKeyListAdapter;
import com.veltebex.topkeeper.api.ApiUrls;
import com.veltebex.topkeeper.bean.AccessDevBean;
import com.veltebex.topkeeper.bean.SendKeyRecordBean;
import com.veltebex.topkeeper.database.AccessDevDao;
import com.veltebex.topkeeper.database.SendKeyRecordDao;
import com.veltebex.topkeeper.utils.HttpUtils;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Act_DeleteKey extends BaseActivity {

	private ImageButton backButton;
	private TextView titleView;
	private ImageButton addButton;
	
	private ListView recordList;
	/**
	 * A field of its own, apart from BaseActivity's private dialog, so showProgress and
	 * dismissProgress never touch it.
	 */
	private ProgressDialog progressDialog;
	
	private String username;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sendkey_list);
		// Runs after setContentView, since it looks the views up in that layout.
		bindViews();
		username = PreferenceUtils.getStringPreference("username");
		// Dismissed in onResponse, after the body parses as JSON, and in onError.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.download_send_key_record));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
		Intent intent = getIntent();
		String serverUrl = ApiUrls.getCommandsUrl();
		JSONObject postData = new JSONObject();
		String clientId = BaseApplication.getInstance().getClientId();
		final String devSn = intent.getStringExtra("com.intelligoo.app.domain.DeviceDom.DEVICE_SN");
		// The MAC from the intent, not the one from device, keys the cached records, so
		// loadLocalRecords works even when device is null.
		final String devMac = intent.getStringExtra("com.intelligoo.app.domain.DeviceDom.DEVICE_MAC");
		AccessDevDao accessDevDao = new AccessDevDao(getApplicationContext());
		
		// Looked up on the calling thread before the request is sent; null when no row matches
		// username and serial.
		final AccessDevBean device = accessDevDao.findDevice(username, devSn);
		try {
			postData.put("client_id", clientId);
			postData.put("resource", "key");
			postData.put("operation", "GET");
			postData.put("dev_sn", devSn);
			HttpUtils.postRawContent(serverUrl, postData.toString(), new StringCallback() {

				@Override
				public void onError(Call call, Exception error) {
					progressDialog.dismiss();
					loadLocalRecords(devMac);
				}
				
				@Override
				public void onResponse(String response) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						progressDialog.dismiss();
						LogUtils.logInfo(jsonObject.toString());
						// With ret 0 and data, the server list replaces the local cache. With ret
						// missing or nonzero, or the device gone from the local store, the local
						// records are shown. With ret 0 and no data, nothing is shown.
						if (!jsonObject.isNull("ret")&&jsonObject.getInt("ret") == 0 && device != null) {
							if (!jsonObject.isNull("data")) {
								JSONArray data = jsonObject.getJSONArray("data");
								
								// A record lacking any key read there throws out of parseRecords
								// after the cached rows were deleted, and the catch below then
								// leaves the list without an adapter.
								final ArrayList<SendKeyRecordBean> list = parseRecords(data, device);
								// The adapter is set on the main thread.
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										SendKeyListAdapter adapter = new SendKeyListAdapter(Act_DeleteKey.this, list);
										recordList.setAdapter(adapter);
									}
								});
								
							}
									
						}
						else {
							LogUtils.logInfo("saveList  network"+devMac);
							loadLocalRecords(devMac);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (JSONException e) {
			LogUtils.logInfo("json error");
		}
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Act_DeleteKey.this.finish();
			}
		});
	}

	/**
	 * Runs the DAO query and sets the adapter on the main thread, keyed by the current username as
	 * sender and the device MAC.
	 */
	private void loadLocalRecords(final String devMac){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				SendKeyRecordDao dao= new SendKeyRecordDao(getApplicationContext());
				ArrayList<SendKeyRecordBean> list = dao.getSendKeyRecords(username, devMac);
				SendKeyListAdapter adapter = new SendKeyListAdapter(Act_DeleteKey.this, list);
				recordList.setAdapter(adapter);
			}
		});
	}
	
	private ArrayList<SendKeyRecordBean> parseRecords(JSONArray data,AccessDevBean dev) throws JSONException {
		ArrayList<SendKeyRecordBean> sendKeyRecordBeans= new ArrayList<>();
		SendKeyRecordDao dao = new SendKeyRecordDao(getApplicationContext());
		// Deleted before the loop, so afterwards the cache holds only the rows saved from this
		// response.
		dao.deleteBySenderAndDevMac(username,dev.getDevMac());
		for(int i=0; i< data.length(); i++){
			SendKeyRecordBean recordBean= new SendKeyRecordBean();
			JSONObject object = data.getJSONObject(i);
			String remark = object.getString("remark");
			String start = object.getString("start_date");
			String end = object.getString("end_date");
			String time = "";
			// Both dates are needed. With start "20170714104000" and end "20170814104000", time
			// becomes "2017/07/14 10:40:00-\n2017/08/14 10:40:00"; if either is empty, time stays
			// "".
			if (start!=null && !start.isEmpty()&& end!=null && !end.isEmpty()) {
				start = formatDate(start);
				end = formatDate(end);
				
				time = start+"-\n"+end;
			}
			String date = object.getString("create_date");
			if (date!=null && !date.isEmpty()) {
				// Unix seconds, shown in the phone's time zone: 1500000000 in UTC+8 is 2017/07/14 10:40:00.
				date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(new Date(Long.parseLong(date) * 1000));
			}
			String receiver = object.getString("receiver");
			
			recordBean.setDevMac(dev.getDevMac());
			recordBean.setLimitTime(time);
			recordBean.setReceiver(receiver);
			recordBean.setSendTime(date);
			recordBean.setDescription(remark);
			// The current user is stored as sender, the same key that deleteBySenderAndDevMac and
			// getSendKeyRecords use.
			recordBean.setSender(username);
			sendKeyRecordBeans.add(recordBean);
			dao.saveSendKeyRecord(recordBean);
		}
		return sendKeyRecordBeans;
	}
	
	
	/**
	 * Reads yyyyMMddHHmmss text such as "20170714104000", giving "2017/07/14 10:40:00". Text that
	 * fails to parse is logged and returned unchanged, so "n/a" stays "n/a".
	 */
	private String formatDate(String string){
		SimpleDateFormat output= new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",Locale.getDefault());
		SimpleDateFormat input = new SimpleDateFormat("yyyyMMddHHmmss",Locale.getDefault());
		Date date;
		try {
			date = input.parse(string);
			string = output.format(date);
		} catch (ParseException e) {
			LogUtils.logInfo("error date format");
		}
		return string;
	}
	
	
	private void bindViews() {
		backButton = (ImageButton) findViewById(R.id.ib_frag_back_img);
		titleView = (TextView) findViewById(R.id.ib_frag_title);
		addButton = (ImageButton) findViewById(R.id.ib_activity_scan_add);
		recordList = (ListView)findViewById(R.id.sendkey_list);
		
		// The back button's click listener is attached later, in onCreate.
		backButton.setVisibility(View.VISIBLE);
		titleView.setText(R.string.mn_ly_lock_delete_title);
		addButton.setVisibility(View.INVISIBLE);
	}
}
