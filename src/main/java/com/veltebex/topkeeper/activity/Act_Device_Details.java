/*
 * Shows the device type, serial, name and validity passed as intent extras. A missing validity
 * date shows as unlimited, and a 14-digit timestamp is reformatted to minute precision.
 */
package com.veltebex.topkeeper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.view.TitleBar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 设备详情：类型、序列号、名称、有效期（extras "type"、"serial"、"name"、"effective_date"）
 */
public class Act_Device_Details extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_device_details);
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Intent intent = getIntent();
		((TextView) findViewById(R.id.tv_device_type)).setText(intent.getStringExtra("type"));
		((TextView) findViewById(R.id.tv_device_serial)).setText(intent.getStringExtra("serial"));
		((TextView) findViewById(R.id.tv_device_name)).setText(intent.getStringExtra("name"));
		String date = intent.getStringExtra("effective_date");
		// A null or empty effective_date means the device never expires.
		if (TextUtils.isEmpty(date)) {
			date = getString(R.string.device_limit_forever);
		} else {
			try {
				// Parses the compact yyyyMMddHHmmss form and re-renders it as yyyy-MM-dd HH:mm in
				// the default locale, dropping the seconds.
				date = getString(R.string.device_limit_limit) + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
						.format(new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse(date));
			} catch (ParseException e) {
				// Text that does not parse is still shown, as it came, after the limit prefix.
				date = getString(R.string.device_limit_limit) + date;
			}
		}
		((TextView) findViewById(R.id.tv_effective_date)).setText(date);
	}
}
