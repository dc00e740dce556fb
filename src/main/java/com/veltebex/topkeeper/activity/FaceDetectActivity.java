/*
 * Shows a face-detection screen whose tip says the feature is not yet activated and offers
 * registration. The tip is partly coloured and clickable, and tapping it opens
 * FaceRegEditActivity; the title bar's left area closes the screen.
 */
package com.veltebex.topkeeper.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.view.TitleBar;

public class FaceDetectActivity extends BaseActivity implements
		View.OnClickListener {

	TitleBar titleBar;
	TextView tipView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_face_detect);
		bindViews();
		setListeners();
		showTip();
	}

	private void bindViews() {
		titleBar = (TitleBar) findViewById(R.id.title_bar);
		tipView = (TextView) findViewById(R.id.tv_tip);
	}

	private void setListeners() {
		titleBar.setLeftLayoutClickListener(this);
		tipView.setOnClickListener(this);
	}

	private void showTip() {
		tipView.setText("暂未激活，立刻登记");
		Spannable spannable = new SpannableString(tipView.getText());
		// The span from 7 to 9 (end exclusive) colours the last two of the tip's nine characters,
		// the part that reads as the link.
		spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#38B0DE")),
				7, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tipView.setText(spannable);
	}

	@Override
	public void onClick(View v) {
		// Both views share this listener, so it branches on the clicked view's id.
		int id = v.getId();
		if (id == R.id.left_layout) {
			finish();
		} else if (id == R.id.tv_tip) {
			openRegistration();
		}
	}

	private void openRegistration() {
		Intent intent = new Intent(FaceDetectActivity.this,
				FaceRegEditActivity.class);
		startActivity(intent);
	}
}
