/*
 * Issues a temporary visitor password for one access device. The user picks a device through
 * Act_VisitorPassDevice and enters the visitor's name and a validity. sendKey posts a key-creation
 * command, valid from now for the chosen number of hours. On success, Act_Share opens with the
 * returned password, dates and link.
 */
package com.veltebex.topkeeper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.api.ApiUrls;
import com.veltebex.topkeeper.utils.HttpUtils;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.veltebex.topkeeper.utils.ToastUtils;
import com.veltebex.topkeeper.view.TitleBar;
import com.zhy.http.okhttp.callback.StringCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.Call;

/**
 * 授权访客：选门禁设备，填访客姓名和有效期，向服务器申请临时密码，再打开分享页
 */
public class Act_VisitorPass extends BaseActivity implements View.OnClickListener {
	private static String TAG = "Act_VisitorPass";
	private static final int REQUEST_DEVICE = 1;

	private TextView deviceText;
	private EditText nameEdit;
	private Spinner validitySpinner;
	/**
	 * Set only from the device picker's result. While it is empty, sendKey refuses to send.
	 */
	private String devSn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_visitor_pass);
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		deviceText = (TextView) findViewById(R.id.tv_select_device);
		nameEdit = (EditText) findViewById(R.id.et_visitor_name);
		validitySpinner = (Spinner) findViewById(R.id.sp_validity);
		titleBar.setLeftLayoutClickListener(this);
		deviceText.setOnClickListener(this);
		findViewById(R.id.btn_get_pwd).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.left_layout:
				finish();
				break;
			case R.id.tv_select_device:
				startActivityForResult(new Intent(this, Act_VisitorPassDevice.class), REQUEST_DEVICE);
				break;
			case R.id.btn_get_pwd:
				sendKey();
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The picker must answer RESULT_OK with data. Cancelling keeps the previously selected
		// device.
		if (requestCode == REQUEST_DEVICE && resultCode == RESULT_OK && data != null) {
			devSn = data.getStringExtra("dev_sn");
			deviceText.setText(devSn);
		}
	}

	private void sendKey() {
		final String name = nameEdit.getText().toString().trim();
		// The device is checked before the name, so with both missing only the device prompt
		// appears.
		if (TextUtils.isEmpty(devSn)) {
			ToastUtils.showToastResource(this, R.string.select_visitor_device);
			return;
		}
		if (TextUtils.isEmpty(name)) {
			ToastUtils.showToastResource(this, R.string.enter_visitor_name);
			return;
		}
		// Start and end dates use the compact yyyyMMddHHmmss form in the device's local time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
		Calendar calendar = Calendar.getInstance();
		String startDate = format.format(calendar.getTime());
		// The hours come from an integer array indexed by the spinner position, so it must match
		// the spinner entries in order. Example: if the selected entry maps to 2, end_date is
		// start_date plus two hours. The spinner's display text is sent separately as the remark.
		calendar.add(Calendar.HOUR_OF_DAY, getResources().getIntArray(R.array.visitor_validity_hours)[validitySpinner.getSelectedItemPosition()]);
		// The command envelope wraps the key fields under "data", beside client_id, resource "key"
		// and operation "POST".
		JSONObject postData = new JSONObject();
		try {
			JSONObject data = new JSONObject();
			data.put("dev_sn", devSn);
			data.put("receiver", name);
			data.put("remark", validitySpinner.getSelectedItem().toString());
			data.put("start_date", startDate);
			data.put("end_date", format.format(calendar.getTime()));
			postData.put("client_id", PreferenceUtils.getStringPreference("client_id"));
			postData.put("resource", "key");
			postData.put("operation", "POST");
			postData.put("data", data);
		} catch (JSONException e) {
			LogUtils.logErrorTag(TAG, "json error " + e);
			return;
		}
		showProgress();
		HttpUtils.postRawContent(ApiUrls.getCommandsUrl(), postData.toString(), new StringCallback() {
			@Override
			public void onError(Call call, Exception e) {
				dismissProgress();
				ToastUtils.showToastResource(Act_VisitorPass.this, R.string.check_network);
			}

			@Override
			public void onResponse(String response) {
				dismissProgress();
				try {
					JSONObject json = new JSONObject(response);
					// A missing ret counts as failure. The server's "msg" text is appended to the
					// failure message.
					if (json.optInt("ret", -1) != 0) {
						ToastUtils.showToastMessage(Act_VisitorPass.this, getString(R.string.visitor_pwd_failed) + json.optString("msg"));
						return;
					}
					// getJSONObject throws when "data" is missing, so such a reply is only logged
					// and no share screen opens.
					JSONObject key = json.getJSONObject("data");
					Intent intent = new Intent(Act_VisitorPass.this, Act_Share.class);
					intent.putExtra("pwd", key.optString("temp_pwd"));
					intent.putExtra("start_date", key.optString("start_date"));
					intent.putExtra("end_date", key.optString("end_date"));
					intent.putExtra("authName", name);
					intent.putExtra("link", key.optString("link"));
					startActivity(intent);
				} catch (JSONException e) {
					LogUtils.logErrorTag(TAG, "reply error " + e);
				}
			}
		});
	}
}
