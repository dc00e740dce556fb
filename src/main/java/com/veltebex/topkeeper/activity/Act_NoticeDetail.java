/*
 * Shows one notice whose title, body and start time arrive as Intent extras "name", "content" and
 * "start_date". The start time is parsed from a compact yyyyMMddHHmmss string and redisplayed as a
 * date and a time. The title goes to the title bar, and the bar's left button closes the screen.
 * onCreate needs views before data: initViews builds the formatters and finds the views that
 * bindData then fills.
 */
package com.veltebex.topkeeper.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.view.TitleBar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Act_NoticeDetail extends BaseActivity implements OnClickListener {

	private static String TAG = "Act_AnnounceDetail";
	/**
	 * dateTimeFormat only parses the incoming timestamp; dateFormat and timeFormat format the
	 * parsed Date into the two halves shown on screen.
	 */
	private SimpleDateFormat dateTimeFormat;
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat timeFormat;
	private TextView titleText;
	private TextView startDateText;
	private Date startDate;
	private TextView contentText;
	private TitleBar titleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_notice_detail);
		initViews();
		bindData();
	}

	private void initViews() {
		titleBar = (TitleBar) findViewById(R.id.title_bar);
		contentText = (TextView) findViewById(R.id.tv_content);
		titleText = (TextView) findViewById(R.id.tv_title);
		startDateText = (TextView) findViewById(R.id.tv_start_date);
		dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss",Locale.getDefault());
		dateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
		timeFormat = new SimpleDateFormat("HH:mm:ss",Locale.getDefault());
	}

	private void bindData() {
		Intent intent = this.getIntent();

		String title = intent.getStringExtra("name");
		String content = intent.getStringExtra("content");
		String startDate = intent.getStringExtra("start_date");

		titleBar.setTitle(title);
		titleBar.setLeftImageResource(R.drawable.yoho_close);
		titleBar.setLeftLayoutClickListener(this);
		// Fully transparent ARGB value, so the layout behind the title bar shows through.
		titleBar.setBackgroundColor(Color.parseColor("#00000000"));
		// date time
		String date;
		String time;
		try {
			// On a parse failure the raw extra is shown as the date and time is left empty, so the
			// label ends in a single trailing space.
			this.startDate = dateTimeFormat.parse(startDate);
			date = dateFormat.format(this.startDate); // yyyy-MM-dd
			time = timeFormat.format(this.startDate); // HH:mm:ss
		} catch (ParseException e) {
			LogUtils.logWarnTag(TAG, "Server date format not available");
			date = startDate;
			time = "";
			e.printStackTrace();
		}
		contentText.setText(content);
		startDateText.setText(date + " " + time);
		titleText.setText(title);
		// The title is already shown in the title bar, so this TextView is filled but kept hidden.
		titleText.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the title bar's left layout registers this listener, so it is the one id handled.
		case R.id.left_layout:
			LogUtils.logSequence(TAG, "点击标题左边按钮");
			finish();
			break;
		}
	}
}
