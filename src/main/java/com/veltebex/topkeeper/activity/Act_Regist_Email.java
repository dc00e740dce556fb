/*
 * Collects the rest of an email registration: email (prefilled from the "email" extra), nickname,
 * gender, birth date and a password typed twice. The birth date field opens a DatePickerDialog
 * instead of the keyboard, and calendar keeps the last picked date to seed the next dialog.
 * Submitting from the title bar's right button or bt_login runs validateAndSubmit, which checks
 * the fields in a fixed order. It then shows a progress dialog and calls requestRegistration,
 * which posts the data through HttpUtils.updateUserInfo. A "ret" of 0 opens Act_Email_Activate and
 * closes this screen, while other codes show toasts.
 */
package com.veltebex.topkeeper.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.utils.AppConfig;
import com.veltebex.topkeeper.utils.AppUtils;
import com.veltebex.topkeeper.utils.HttpUtils;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.view.TitleBar;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Calendar;

import okhttp3.Call;

import org.json.JSONObject;

public class Act_Regist_Email extends BaseActivity implements OnClickListener{

	private static String TAG="Act_Regist_Email";
	private TitleBar titleBar;
	private EditText usernameField;
	private EditText nickField;
	private EditText passwordField;
	private EditText birthDateField;
	/**
	 * Starts at the current date; each picked date is written back so the next dialog opens on it.
	 */
	private Calendar calendar;
	private EditText confirmPasswordField;
	private RadioGroup genderGroup;
	private String nickname;
	private String password;
	private String confirmPassword;
	private String gender;
	private String email;
	private String birthDate;
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.activity_regist_email);
		 initViews();
		 setupViews();
	}
	
	private void initViews() {
	 titleBar = (TitleBar) findViewById(R.id.reg_title_bar);
	 
	 usernameField = (EditText) findViewById(R.id.et_username);
	 nickField = (EditText) findViewById(R.id.et_nick);
	 genderGroup = (RadioGroup) findViewById(R.id.rg_sex);
	 birthDateField = (EditText) findViewById(R.id.et_birthdate);
	 passwordField = (EditText) findViewById(R.id.et_password);
	 confirmPasswordField=(EditText) findViewById(R.id.et_password2);
	}
	
	/**
	 * set up views
	 */
	private void setupViews(){
	    titleBar.setLeftImageResource(R.drawable.yoho_close);
	    titleBar.setLeftLayoutClickListener(this);
	    titleBar.setRightImageResource(R.drawable.yoho_ensure);
	    titleBar.setRightLayoutClickListener(this);
	    
	    titleBar.setTitle(getString(R.string.mailbox_registration));
	    
	    // The passed email only prefills the field; validateAndSubmit reads the field again, so
	    // edits here are what gets sent.
	    email = getIntent().getStringExtra("email");
	    usernameField.setText(email);
	    
	    // select date
	 calendar=Calendar.getInstance();
	 // ACTION_DOWN is consumed by returning true, so that touch opens the picker rather than
	 // giving the field its normal touch handling; other actions return false.
	 birthDateField.setOnTouchListener(new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction()==MotionEvent.ACTION_DOWN){
				showDatePicker();
				return true;
			}
			return false;
		}
	});
	 // Covers focus that arrives without a touch, such as the requestFocus in validateAndSubmit
	 // when the birth date is empty, which reopens the picker.
	 birthDateField.setOnFocusChangeListener(new OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus){
				showDatePicker();
			}
			
		}
	});

		// registration on click event
		findViewById(R.id.bt_login).setOnClickListener(this);

	}
	 
	// show the datepicker
	protected void showDatePicker() {
		DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// monthOfYear is zero-based, hence the +1: month index 0 shows as 1. Parts are
				// unpadded, and this exact text is later sent as the birth date.
				birthDateField.setText(year + "/" + (monthOfYear + 1) + "/"+ dayOfMonth);
				// Keeps the chosen date so the next dialog starts from it.
				calendar.set(year, monthOfYear, dayOfMonth);
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));

		dialog.show();
		// Hides any soft keyboard that focus on the field may have raised.
		hideKeyboard();
	}
	/**
	 * hide the keyboard
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// With no focused view there is no window token to pass, so nothing is hidden.
		if (imm != null && getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}
	/** set the view(s) on click **/
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_layout:
			finish();
			break;
		// Falls through, so the right title-bar button and bt_login both submit.
		case R.id.right_layout:
		case R.id.bt_login:
			validateAndSubmit();
			break;
		}

	}

	private void validateAndSubmit() {
		email = usernameField.getText().toString().trim();
		nickname = nickField.getText().toString().trim();
		// If neither radio button is checked, gender keeps its earlier value, which is null on the
		// first submit.
		int id = genderGroup.getCheckedRadioButtonId();
		if (id == R.id.radioMale) {
			gender = getString(R.string.male);
		} else if (id == R.id.radioFemale) {
			gender = getString(R.string.female);
		}

		birthDate = birthDateField.getText().toString().trim();
		password = passwordField.getText().toString().trim();
		confirmPassword = confirmPasswordField.getText().toString().trim();

		// Checks run in order and stop at the first failure, which shows a toast and focuses the
		// matching field: birth date, password, confirmation, match, then email format. Nickname
		// is not checked.
		if (TextUtils.isEmpty(birthDate)) {
			Toast.makeText(this,getString(R.string.enter_birth_date), Toast.LENGTH_SHORT).show();
			birthDateField.requestFocus();
		} else if (TextUtils.isEmpty(password)) {
				Toast.makeText(this, R.string.msg_write_pwd,Toast.LENGTH_SHORT).show();
				passwordField.requestFocus();
		} else if (TextUtils.isEmpty(confirmPassword)) {
				Toast.makeText(this, R.string.msg_ensure_pwd,Toast.LENGTH_SHORT).show();
				confirmPasswordField.requestFocus();
		} else if (!password.equals(confirmPassword)) {
				Toast.makeText(this, R.string.macth_pwd,Toast.LENGTH_SHORT).show();
				passwordField.requestFocus();

		}else if (!AppUtils.isValidEmail(email)) {
				Toast.makeText(instance,
						R.string.enter_right_email_address,Toast.LENGTH_SHORT).show();

		} else {
			
			// A new dialog is made on each submit and kept in the field that the callbacks
			// dismiss.
			progressDialog=new ProgressDialog(this); 
			progressDialog.setMessage(getResources().getString(R.string.is_the_registered)); 
			progressDialog.show();

			requestRegistration();
		}
	}

	private void requestRegistration() {
		// Sends the client id, nickname, email, password, the fixed language "en", gender and birth date.
		HttpUtils.updateUserInfo(AppConfig.getClientId(), nickname, email, password, "en", gender, birthDate, new StringCallback() {
			@Override
			public void onError(Call call, Exception e) {
			   // Shows the exception text after the server_error string, then closes the dialog.
			   Toast.makeText(Act_Regist_Email.this, getString(R.string.server_error) + ":" + e.toString(),Toast.LENGTH_LONG).show();
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onResponse(String response) {
				handleRegisterResponse(response);
			}

			public void handleRegisterResponse(String response) {
				LogUtils.logDebugTag(TAG,"注册返回："+response);
				// Closed before parsing, so every outcome below leaves it dismissed.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				try {
					JSONObject object = new JSONObject(response);
					LogUtils.logInfo("register_ret" + object);
					// If "ret" is absent or JSON null, no branch runs: nothing is shown and the
					// form stays open.
					if (!object.isNull("ret")) {
						int ret = object.getInt("ret");
						LogUtils.logInfo(ret+"--");
						// Success finishes this screen, so back from the activation screen does
						// not return to the form.
						if (ret == 0) {
							Intent intent = new Intent(Act_Regist_Email.this,Act_Email_Activate.class);
							LogUtils.logInfo("register success");
							startActivity(intent);
							finish();
						} else if (ret == 1022) {
							Toast.makeText(getApplicationContext(), R.string.verify_num_wrong, Toast.LENGTH_SHORT).show();
						} else if (ret == 1025) {
							Toast.makeText(getApplicationContext(), R.string.failed_create_account, Toast.LENGTH_SHORT).show();
						} else if (ret == 1024) {
							Toast.makeText(getApplicationContext(), R.string.account_had_registed,Toast.LENGTH_SHORT).show();
						} else if (ret == -1) {
							Toast.makeText(getApplicationContext(), R.string.check_network, Toast.LENGTH_SHORT).show();
						} else {
							// Any code not listed above shows failed_register_unknow.
							Toast.makeText(getApplicationContext(), R.string.failed_register_unknow, Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception  e) {
					// Reached when the response is not valid JSON or "ret" is not numeric; the
					// dialog is normally already closed above, so the guard below skips a second
					// dismiss.
					Toast.makeText(Act_Regist_Email.this, getString(R.string.server_error) + ":" + e.toString(),Toast.LENGTH_LONG).show();
					if(progressDialog.isShowing()){
						progressDialog.dismiss();
					}
				}
			}
		});

	}
}
