/*
 * Lets a user who forgot the password choose recovery by phone or by email, each on its own
 * screen, or go back.
 */
package com.veltebex.topkeeper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.veltebex.topkeeper.R;

public class Act_Forget_Password extends BaseActivity {

	private Button phoneButton;
	private Button mailButton;
	private ImageView backButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);
		backButton = (ImageView) findViewById(R.id.forget_pswd_back);
		phoneButton = (Button) findViewById(R.id.phone_user);
		mailButton = (Button) findViewById(R.id.mail_user);
	}

	/**
	 * Handles the back image and both choice buttons; the recovery screens are started on top, so
	 * Back returns to this choice.
	 */
	public void click(View view) {
		switch (view.getId()) {
		case R.id.forget_pswd_back:
			finish();
			break;
		case R.id.phone_user:
			startActivity(new Intent(this, Act_Forget_Phone_Pwd.class));
			break;
		case R.id.mail_user:
			startActivity(new Intent(this, Act_Forgive_Email_Pwd.class));
			break;

		default:
			break;
		}
	}
}
