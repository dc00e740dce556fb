/*
 * Entry screen for registration, working in two stages in one layout: a chooser with email and
 * phone buttons, then an input stage with a label, a text field and a submit button. Email input
 * is checked locally and forwarded to Act_Regist_Email as the "email" extra. Phone input is
 * checked, then HttpUtils.sendLoginCode asks the server for a code; only a "ret" of 0 opens
 * Act_Regist_Phone with the "phone" extra. initialState records which stage is visible, and both
 * the back key and the title-bar close button use it to step back before finishing. The shared
 * progressDialog is shown before the request and closed on every callback path.
 */
package com.veltebex.topkeeper.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.utils.AppUtils;
import com.veltebex.topkeeper.utils.HttpUtils;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.view.TitleBar;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONObject;

public class Act_Regist extends BaseActivity implements OnClickListener {
	private static String TAG = "Act_Regist";
	private Button registButton;
	private EditText inputField;
	private TextView accountLabel;
	private Button emailButton;
	private Button phoneButton;
	/**
	 * Trimmed text taken on the last submit click; the callback reads it later to build the
	 * "phone" extra, so it holds whatever the most recent click stored.
	 */
	private String input;
	/**
	 * True while the chooser is visible; false once either chooser button opens the input stage.
	 */
	private boolean initialState=true;
	private TitleBar titleBar;
	/**
	 * Set by the last chooser button pressed; decides which checks the submit click runs.
	 */
	private boolean emailMode;

	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist_main);
		initViews();
	}

	private void initViews() {
		titleBar = (TitleBar) findViewById(R.id.reg_title_bar);
		accountLabel = (TextView) findViewById(R.id.tv_account);
		inputField = (EditText) findViewById(R.id.et_username);
		registButton = (Button) findViewById(R.id.bt_reg);
		emailButton = (Button) findViewById(R.id.bt_reg_email);
		phoneButton = (Button) findViewById(R.id.bt_reg_phone);
		registButton.setOnClickListener(this);
		emailButton.setOnClickListener(this);
		phoneButton.setOnClickListener(this);

		titleBar.setTitle(getString(R.string.register));
		titleBar.setLeftImageResource(R.drawable.yoho_close);
		titleBar.setLeftLayoutClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBack();
			}
		});
		// One dialog is created here and reused for every code request.
		progressDialog = new ProgressDialog(this); 
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_reg:
			// Trimming first means input made only of spaces counts as empty in the phone checks.
			input = inputField.getText().toString().trim();

			if (emailMode) {
				if (!AppUtils.isValidEmail(input)) {
					// Uses the instance context held by the base activity rather than this.
					Toast.makeText(instance,
							R.string.enter_right_email_address,Toast.LENGTH_SHORT).show();
				}else {
					// 提交进入下一步
					Intent intent = new Intent(this,
							Act_Regist_Email.class);
					 intent.putExtra("email", input);
					 startActivity(intent);
				}
			} else { // phone mode
				// Check phone number
				if (TextUtils.isEmpty(input)) {
					Toast.makeText(this, R.string.enter_phone_number,
							Toast.LENGTH_SHORT).show();
				} else if (!AppUtils.isValidPhone(input)) {
					Toast.makeText(this, R.string.enter_right_phone_number,
							Toast.LENGTH_SHORT).show();
				} else {
					// Shown before the request; onError, every ret branch and the parse-failure
					// catch each close it.
					progressDialog.show();
					HttpUtils.sendLoginCode(input, new StringCallback() {

						@Override
						public void onResponse(String response) {
							handleCodeResponse(response);
						}

						@Override
						public void onError(Call call, Exception e) {
							// Guarded so a dialog already closed is not dismissed again.
							if (progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							Toast.makeText(Act_Regist.this,
									R.string.verification_code_obtain_failed,
									Toast.LENGTH_LONG).show();
						}

						public void handleCodeResponse(String response) {
							LogUtils.logDebugTag(TAG, "获取注册码返回：" + response);
							try {
								JSONObject object = new JSONObject(response);
								// getInt throws when "ret" is missing or not numeric, which sends
								// control to the catch below.
								int ret = object.getInt("ret");
								// Dismissed before branching, so every ret outcome leaves the
								// dialog closed.
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								// Only ret 0 moves on; each listed code shows its own toast, and
								// any unlisted code falls to failed_to_send_verify at the end.
								if (ret == 0) { // success send verify code
									Toast.makeText(Act_Regist.this, R.string.verification_sent,Toast.LENGTH_LONG)
											.show();
									Intent intent = new Intent(Act_Regist.this, Act_Regist_Phone.class);
									intent.putExtra("phone", input);
									startActivity(intent);
								} else if (ret == 408) {
									Toast.makeText(getApplicationContext(),
											R.string.exceed_ten_one_min,Toast.LENGTH_SHORT).show();
								} else if (ret == 4082) {
									Toast.makeText(getApplicationContext(),
											R.string.exceed_five_one_day,Toast.LENGTH_SHORT).show();
								}else if (ret == 4085) {
									Toast.makeText(getApplicationContext(),
											R.string.exceed_five_request,Toast.LENGTH_SHORT).show();
								}else if (ret == 1024) {
									Toast.makeText(Act_Regist.this,
											R.string.phone_number_been_registered, Toast.LENGTH_LONG).show();
								} else if (ret == -1) {
									Toast.makeText(getApplicationContext(),
											R.string.check_network, Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(getApplicationContext(),
											R.string.failed_to_send_verify, Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								// A response that is not JSON or has no "ret" closes the dialog and
								// shows the generic failure.
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								Toast.makeText(getApplicationContext(),
										R.string.failed_to_send_verify, Toast.LENGTH_SHORT).show();
							}
						}
					});

				}
			}
			break;
		case R.id.bt_reg_email:
			// Opens the email input stage: hides the chooser buttons, shows the input controls,
			// clears earlier text and sets the email label and hint.
			emailButton.setVisibility(View.GONE);
			 phoneButton.setVisibility(View.GONE);
			 accountLabel.setVisibility(View.VISIBLE);
			 inputField.setVisibility(View.VISIBLE);
			 registButton.setVisibility(View.VISIBLE);
			 accountLabel.setText(getString(R.string.email));
			 inputField.setText("");
			 inputField.setHint(getString(R.string.enter_email));
			 // Clearing initialState makes back return to the chooser instead of finishing.
			 initialState = false;
			 emailMode=true;
			break;
		case R.id.bt_reg_phone:
			 // Same stage switch as the email case, with the phone label and hint and emailMode
			 // cleared.
			 emailButton.setVisibility(View.GONE);
			 phoneButton.setVisibility(View.GONE);
			 accountLabel.setVisibility(View.VISIBLE);
			 inputField.setVisibility(View.VISIBLE);
			 registButton.setVisibility(View.VISIBLE);
			 accountLabel.setText(getString(R.string.phone_number));
			inputField.setText("");
			 inputField.setHint(getString(R.string.enter_phone));
			 initialState = false;
			 emailMode=false;
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// The back key shares the title-bar close logic, so both step back the same way.
		handleBack();
	}

	private void handleBack() {
		// From the chooser, the screen finishes; from the input stage the chooser is restored.
		// emailMode and the field text are left as they are, and the next chooser click resets
		// both.
		if(initialState){
			finish();
		}else{
			 emailButton.setVisibility(View.VISIBLE);
			 phoneButton.setVisibility(View.VISIBLE);
			 accountLabel.setVisibility(View.GONE);
			 inputField.setVisibility(View.GONE);
			 registButton.setVisibility(View.GONE);
			 initialState = true;
		}
	}
}
