/*
 * Signs a user in with credentials typed in, restored from preferences or passed as launch extras,
 * and sends them through HttpUtils.login. When the reply's msg is "ok", the user data goes to
 * UserDao, preferences and UsersCardDao, a login event is posted, a timer is started and a second
 * login to the VPhone server runs with the returned token. That second login reports through
 * loginCallback, which opens HomeActivity and finishes this screen. The loading dialog is shown
 * before the HTTP request and dismissed once the reply or error has been handled.
 */
package com.veltebex.topkeeper.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.api.ApiUrls;
import com.veltebex.topkeeper.bean.UserBean;
import com.veltebex.topkeeper.bean.UsersCardDom;
import com.veltebex.topkeeper.database.AccessDevDao;
import com.veltebex.topkeeper.database.RoomDao;
import com.veltebex.topkeeper.database.UserDao;
import com.veltebex.topkeeper.database.UsersCardDao;
import com.veltebex.topkeeper.receiver.TimerMsgReceiver;
import com.veltebex.topkeeper.utils.AppConfig;
import com.veltebex.topkeeper.utils.DialogUtils;
import com.veltebex.topkeeper.utils.HttpUtils;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.utils.PermissionUtils;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.veltebex.vphone.exception.DMException;
import com.veltebex.vphone.inter.DMModelCallBack;
import com.veltebex.vphone.inter.DMVPhoneModel;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Arrays;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录页面
 *
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
	
	private EditText usernameEdit,passwordEdit;
	private Button loginButton;
	private TextView resetPasswordText,registerText;
	private Dialog loadingDialog;
	/**
	 * The last username taken from the field, the preferences or the "phone" extra.
	 * saveCardSections stamps this field, not login's parameter, onto each saved card row.
	 */
	private String username;
	private RelativeLayout loginLayout;
	private RoomDao roomDao;
	private AccessDevDao accessDevDao;

	/**
	 * Receives the VPhone server login result. It is built in initViews and handed to
	 * loginVPhoneServer only after the HTTP login succeeds.
	 */
	private DMModelCallBack.DMCallback loginCallback;
	private String serverIp,serverPort;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_login);
		// initViews must run first, because initData and fillFromIntent use the views, and
		// fillFromIntent may call login, which needs loadingDialog and loginCallback.
		initViews();
		initData();
		// Runs after initData so that "phone" and "psw" extras replace the values restored from
		// preferences.
		fillFromIntent();
	}

	private void initViews() {
		accessDevDao = new AccessDevDao(getApplicationContext());
		// Created once here. login shows it, and the HTTP reply handlers, loginCallback and
		// onDestroy each dismiss it if it is still showing.
		loadingDialog = DialogUtils.createLoadingDialog(this,getResources().getString(R.string.logining));
		roomDao = RoomDao.getInstance(getApplicationContext());
		usernameEdit =(EditText) findViewById(R.id.et_login_username);
		passwordEdit=(EditText) findViewById(R.id.et_login_psw);
		Typeface fontFace = Typeface.SANS_SERIF;
		passwordEdit.setTypeface(fontFace);
		loginButton = (Button)findViewById(R.id.bt_login);
		resetPasswordText = (TextView)findViewById(R.id.tv_reset_psw);
		registerText = (TextView)findViewById(R.id.tv_regist);
		loginLayout = (RelativeLayout) findViewById(R.id.layout_login);
		loginLayout.setBackgroundResource(AppConfig.getBackgroundRes());
		serverIp = ApiUrls.serverIp;
		serverPort = ApiUrls.serverPort;
		// Both outcomes show a toast, open HomeActivity and finish this screen; only the toast
		// text differs.
		loginCallback = new DMModelCallBack.DMCallback() {
			@Override
			public void setResult(int errorCode, DMException ex) {
				if (ex == null) {
					LogUtils.logSequence("Act_Login", "登录成功");
					Toast.makeText(getApplicationContext(), R.string.login_success, Toast.LENGTH_SHORT).show();
					openActivity(HomeActivity.class);
					finish();
					// The HTTP reply handler may already have dismissed the dialog after starting
					// the VPhone login, so the isShowing check avoids a second dismiss.
					if(loadingDialog != null&&loadingDialog.isShowing()){
						loadingDialog.dismiss();
					}
				}else {
					LogUtils.logSequence("Act_Login", "登录失败，e=" + ex);
					Toast.makeText(LoginActivity.this, R.string.login_failure, Toast.LENGTH_SHORT).show();
					openActivity(HomeActivity.class);
					finish();
					if(loadingDialog != null&&loadingDialog.isShowing()){
						loadingDialog.dismiss();
					}
				}
			}
		};
	}

	private void initData() {
		checkPermissions();
		loginButton.setOnClickListener(this);
		registerText.setOnClickListener(this);
		resetPasswordText.setOnClickListener(this);
		// Restores the saved username and whatever is stored under "psw". A successful login
		// overwrites "psw" with null.
		username = PreferenceUtils.getStringPreferenceInContext("username", this);
		usernameEdit.setText(username);
		String password = PreferenceUtils.getStringPreferenceInContext("psw", this);
		passwordEdit.setText(password);
		// Any edit to the username clears the password. The watcher is added after the restore
		// above, so that restore keeps the password. fillFromIntent sets the "phone" extra first,
		// which clears the field, and then sets the "psw" extra, so the new password survives.
		usernameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				passwordEdit.setText(null);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) { }
		});
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.bt_login) {
            // Updates the field so that cards saved after this login carry the trimmed name.
            username = usernameEdit.getText().toString().trim();
            String psw = passwordEdit.getText().toString().trim();
            login(username, psw);

        } else if (id == R.id.tv_regist) {
            openActivity(Act_Regist.class);

        } else if (id == R.id.tv_reset_psw) {
            // Passes the current username to the reset screen under the "username" extra.
            Intent intent = new Intent(LoginActivity.this, Act_Forget_Password.class);
            username = usernameEdit.getText().toString().trim();
            intent.putExtra("username", username);
            startIntent(intent);
        }
	}

	private void login(final String username, final String psw) {
		// Both fields must hold text; otherwise only the empty-account toast is shown and no
		// request is sent.
		if (usernameEdit.getText().length() > 0 && passwordEdit.getText().length() > 0) {
			// The dialog is skipped when the activity is finishing, so no window is shown for a
			// screen that is going away.
			if (!isFinishing())
				loadingDialog.show();
			HttpUtils.login(username, psw, new StringCallback() {
				@Override
				public void onError(Call call, Exception e) {
					e.printStackTrace();
					LogUtils.logError("登录出错了："+e.toString());
					if(loadingDialog.isShowing()){
						loadingDialog.dismiss();
					}
					Toast.makeText(LoginActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
				}
				@Override
				public void onResponse(String response) {
					LogUtils.logErrorTag("Act_Login","得到登录回复");
					try {
						JSONObject loginResult = new JSONObject(response);
						// optInt returns 0 for a missing "ret". Unless msg is "ok", such a reply
						// falls through to the generic failure toast.
						int retcode = loginResult.optInt("ret");
						String msg = loginResult.optString("msg");
						//登录成功,返回昵称
						if (loginResult.optString("msg").equals("ok")) {
                            LogUtils.logErrorTag("Act_Login","得到登录回复2:"+msg);
							// getJSONObject throws when "data" is missing, which lands in the
							// catch below before anything is saved.
							JSONObject data = loginResult.getJSONObject("data");
							// optString gives "" for missing keys, so the saved user gets empty
							// strings rather than nulls.
							String nickname = data.optString("nickname");
							String identity = data.optString("identity");
							String cardno = data.optString("cardno");
							String token_pwd = data.optString("token_pwd");
							String pin = data.optString("pin");
							String clientId = data.optString("client_id");
							String image_path = data.optString("image_path");
							String auto_upload_event = data.optString("auto_upload_event");

							UserBean users = new UserBean();
							users.setUserName(username);
							users.setPin(pin);
							users.setCardno(cardno);
							users.setToken_pwd(token_pwd);
							users.setClientID(clientId);
							users.setNickName(nickname);
							users.setIdentity(identity);
							users.setAuto_upload_event(auto_upload_event);
							users.setImagePath(image_path);
							UserDao userDao = new UserDao(getApplicationContext());

							userDao.saveUser(users);

							//保存 用户登录名到本地，密码不留在本地
							PreferenceUtils.putPreferenceInContext("username", username, LoginActivity.this);
							// The password is dropped from preferences; token_pwd, kept below, is
							// what the VPhone login uses.
							PreferenceUtils.putPreferenceInContext("psw", null, LoginActivity.this);
							PreferenceUtils.putPreferenceInContext("token_pwd", token_pwd, LoginActivity.this);
							PreferenceUtils.putPreferenceInContext("pin",pin, LoginActivity.this);
							PreferenceUtils.putPreferenceInContext("nickname",nickname, LoginActivity.this);
							PreferenceUtils.putPreferenceInContext("is_autologin", true, LoginActivity.this);
							//保存用户默认卡
							PreferenceUtils.putPreferenceInContext("cardno", cardno, LoginActivity.this);
							PreferenceUtils.putPreferenceInContext("client_id", clientId, LoginActivity.this);
							LogUtils.logErrorTag("Act_Login","nickname:"+nickname+",identity:"+identity+",CARDNO="+cardno);
							// isNull is true both for a missing key and for a JSON null, so card
							// rows are written only when a list is present.
							if(!data.isNull("card_sectionkey_list")) {
								JSONArray sectionKeyList = data.getJSONArray("card_sectionkey_list");
								saveCardSections(sectionKeyList);
							}

							// The request runs asynchronously, and its outcome does not affect
							// this login.
							reportLoginEvent(ApiUrls.getCommandsUrl(), clientId);
							TimerMsgReceiver.startTimer(LoginActivity.this);

							// Logs into the VPhone server with the same username and the returned
							// token_pwd. Navigation away from this screen happens in
							// loginCallback, not here.
							DMVPhoneModel.loginVPhoneServer(username, token_pwd, 1, LoginActivity.this, loginCallback);
						} else if (retcode == 1500) {
							Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
						}
						else if (retcode == 1020) {
							Toast.makeText(getApplicationContext(), R.string.account_password_failed, Toast.LENGTH_SHORT).show();
						}
						else if(retcode == -1){
							Toast.makeText(getApplicationContext(), R.string.check_network, Toast.LENGTH_SHORT).show();
						}
						else {
							Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_failure_result), Toast.LENGTH_SHORT).show();
						}
						// Runs on every branch, including success, where it closes the dialog
						// before the VPhone callback arrives.
						if(loadingDialog.isShowing()){
							loadingDialog.dismiss();
						}
					} catch (JSONException e) {
						LogUtils.logError("登录出错了："+e.toString());
						if(loadingDialog.isShowing()){
							loadingDialog.dismiss();
						}
						Toast.makeText(LoginActivity.this, R.string.login_failure_result, Toast.LENGTH_SHORT).show();
					}
				}
			});
		} else {
			Toast.makeText(this, R.string.account_pwd_empty, Toast.LENGTH_SHORT).show();
		}
	}

	//保存卡扇区信息
	private void saveCardSections(JSONArray array) {
        // Each element becomes one UsersCardDom saved through a new UsersCardDao. Keys that are
        // missing or null stay unset. A JSONException, for example from an element that is not an
        // object, stops the loop, but rows already saved are kept.
        if (array.length() > 0) {
            try {
                for (int i = 0; i < array.length(); i++) {
                    UsersCardDom usersCard = new UsersCardDom();
                    JSONObject jso = array.getJSONObject(i);
                    if(!jso.isNull("dbname_company")){
                        usersCard.setDbname_company(jso.getString("dbname_company"));
                    }
                    if(!jso.isNull("cardno")){
                        usersCard.setCardno(jso.getString("cardno"));
                    }
                    if(!jso.isNull("section_key")){
                        usersCard.setSection_key(jso.getString("section_key"));
                    }
                    if(!jso.isNull("section")){
                        usersCard.setSection(jso.getInt("section"));
                    }
                    usersCard.setUsername(username);
                    new UsersCardDao(getApplicationContext()).saveUsersCard(usersCard);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
	//登录上报信息
	private void reportLoginEvent(String commandsUrl,String clientId) {
		// Posts {client_id, resource: "login_event", operation: "POST", data: {mobile_dev,
		// system_version, app_version}} as raw JSON; the reply is only logged.
		String mobile_dev = null;
		int system_version = 0;
		String app_version = null;
		try {
			mobile_dev = Build.MODEL;
			system_version = android.os.Build.VERSION.SDK_INT;
			// Looking up this app's own package info can throw NameNotFoundException. If it does,
			// the catch below runs and nothing is posted.
			PackageInfo info = this.getPackageManager().
					getPackageInfo(this.getPackageName(), 0);
			app_version = info.versionName;
			JSONObject commandsJO = new JSONObject();
			JSONObject user_data = new JSONObject();
			user_data.put("mobile_dev",mobile_dev);
			user_data.put("system_version", system_version);
			user_data.put("app_version",app_version);
			commandsJO.put("client_id", clientId);
			commandsJO.put("resource", "login_event");
			commandsJO.put("operation", "POST");
			commandsJO.put("data", user_data);
			LogUtils.logInfo("login_event: " + commandsJO.toString());
			HttpUtils.postRawContent(commandsUrl, commandsJO.toString(), new StringCallback() {
				@Override
				public void onError(Call call, Exception e) {
					LogUtils.logDebug(e.toString());
				}
				@Override
				public void onResponse(String response) {
					try {
						JSONObject commandsreply = new JSONObject(response);
						// A reply is logged only when it has a non-null "ret".
						if(!commandsreply.isNull("ret")){
							LogUtils.logInfo(commandsreply.toString());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (PackageManager.NameNotFoundException | JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 重新设置Intent，必须要有。否则 getIntent得到的还是以前启动自己的那个 Intent
        setIntent(intent);
        // Re-reads the extras, so a new intent carrying "psw" starts another login.
        fillFromIntent();
        LogUtils.logSequence("Act_Login", "onNewIntent"+intent);
    }

	private void fillFromIntent() {
        Intent intent = getIntent();
        // With no "phone" extra, username keeps the value restored from preferences.
        if(intent.getStringExtra("phone")!= null){
            username = intent.getStringExtra("phone");
            usernameEdit.setText(username);
        }
        // A "psw" extra triggers an immediate login, using the username field as it stands at this
        // point.
        if(intent.getStringExtra("psw")!= null){
            String password = getIntent().getStringExtra("psw");
            passwordEdit.setText(password);
            login(username,password);
        }

    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Requests what remains after PermissionUtils.filterGranted, and only when something remains
	 * and the device runs API 23 or later. Code 999 is matched in onRequestPermissionsResult.
	 */
	public void checkPermissions() {
		String[] permissions = new String[]{
				Manifest.permission.RECORD_AUDIO,
				Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_COARSE_LOCATION};

		permissions = PermissionUtils.filterGranted(this, permissions);
		if (permissions.length > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			requestPermissions(permissions, 999);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 999:
				// grantResults is only logged. Each of the three permissions is checked again
				// through PermissionUtils, and a toast is shown for each one found granted.
				LogUtils.logInfo("grantResults="+ Arrays.toString(grantResults));
				if(!PermissionUtils.isNotGranted(this, Manifest.permission.RECORD_AUDIO)) {
					Toast.makeText(this, "申请权限成功:" + Manifest.permission.RECORD_AUDIO, Toast.LENGTH_LONG).show();
				}
				if(!PermissionUtils.isNotGranted(this, Manifest.permission.CAMERA)) {
					Toast.makeText(this, "申请权限成功:" + Manifest.permission.CAMERA, Toast.LENGTH_LONG).show();
				}
				if(!PermissionUtils.isNotGranted(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					Toast.makeText(this, "申请权限成功:" + Manifest.permission.ACCESS_COARSE_LOCATION, Toast.LENGTH_LONG).show();
				}
				break;
        }
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Dismissing here keeps a showing dialog from outliving its activity window.
        if(loadingDialog.isShowing()){
	        loadingDialog.dismiss();
        }
	}
}
