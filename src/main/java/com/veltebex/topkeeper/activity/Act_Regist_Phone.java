/*
 * Collects a verification code, nickname, sex, birth date and a repeated password for the phone
 * number passed in the launching intent, and registers them through HttpUtils. onCreate builds the
 * views, wires the listeners and starts a 60-second VerifyCodeTimer that keeps the get-code button
 * disabled until it ends; tapping get-code restarts the timer and requests a new code. Submitting
 * from the title bar's right button or from bt_login checks the fields in order and, when all
 * pass, posts them while a progress dialog shows. A ret of 0 opens LoginActivity with the phone
 * and password as extras and closes this screen; other codes show a matching message and keep the
 * form open.
 */
package com.veltebex.topkeeper.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.utils.HttpUtils;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.utils.ToastUtils;
import com.veltebex.topkeeper.view.TitleBar;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Calendar;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 类说明：应用手机注册页面
 */
public class Act_Regist_Phone extends BaseActivity implements View.OnClickListener {
    /**
     * Tag for the log lines written by the two HTTP callbacks below.
     */
    private static String TAG = Act_Regist_Phone.class.getSimpleName();

    private TitleBar titleBar;
    /**
     * Read from the "phone" intent extra in setupListeners and sent with both the code request and
     * the registration; getStringExtra gives null when the extra is absent.
     */
    private String phone;
    private EditText verifyCodeEdit;
    private EditText nickEdit;
    private RadioGroup sexGroup;
    private EditText birthdateEdit;
    private EditText passwordEdit;
    private EditText confirmPasswordEdit;
    private TextView getCodeButton;
    private ProgressDialog progressDialog;


    /**
     * 验证码
     */
    private String verifyCode;
    /**
     * 用户呢称
     */
    private String nickname;
    /**
     * 密码
     */
    private String password;
    /**
     * 重复密码
     */
    private String confirmPassword;
    /**
     * 性别
     */
    private String sex;
    /**
     * 出生日期
     */
    private String birthDate;
    /**
     * 该日期控件的当前实时日期
     */
    private Calendar calendar;
    /**
     * Created in initViews and started in onCreate, so initViews must run before that start call;
     * restarted by startCountDown and cancelled in onDestroy.
     */
    private VerifyCodeTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist_phone);
        initViews();
        setupListeners();
        // The get-code button is therefore disabled for the first minute the screen is shown,
        // before any tap.
        countDownTimer.start();
    }

    @Override
    protected void onDestroy() {
        // Stops further ticks so onTick and onFinish do not touch the button of a destroyed
        // activity.
        countDownTimer.cancel();
        super.onDestroy();
    }

    private void initViews() {
        titleBar = (TitleBar) findViewById(R.id.reg_title_bar);
        verifyCodeEdit = (EditText) findViewById(R.id.et_regist_code);
        nickEdit = (EditText) findViewById(R.id.et_nick);
        sexGroup = (RadioGroup) findViewById(R.id.rg_sex);
        birthdateEdit = (EditText) findViewById(R.id.et_birthdate);
        passwordEdit = (EditText) findViewById(R.id.et_password);
        confirmPasswordEdit = (EditText) findViewById(R.id.et_password2);
        getCodeButton = (TextView) findViewById(R.id.tv_getcede);
        // 60000 ms in 1000 ms steps gives one tick per second for one minute.
        countDownTimer = new VerifyCodeTimer(60000, 1000);

    }

    private void setupListeners() {
        progressDialog = new ProgressDialog(this);
        titleBar.setLeftImageResource(R.drawable.yoho_close);
        titleBar.setLeftLayoutClickListener(this);
        titleBar.setRightImageResource(R.drawable.yoho_ensure);
        titleBar.setRightLayoutClickListener(this);
        titleBar.setTitle(getString(R.string.phone_number_registration));
        phone = getIntent().getStringExtra("phone");

        // Starts at the current date; onDateSet moves it to the picked date so the picker reopens
        // on that date.
        calendar = Calendar.getInstance();
        birthdateEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming ACTION_DOWN keeps the touch from reaching the EditText, so a touch
                // opens the picker instead of starting text entry.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showDatePicker();
                    return true;
                }
                return false;
            }
        });
        birthdateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Covers focus that arrives without a touch, such as birthdateEdit.requestFocus()
                // in submitRegister when the birth date is empty, which opens the picker again.
                if (hasFocus) {
                    showDatePicker();
                }
            }
        });
        findViewById(R.id.bt_login).setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
    }

    /**
     * 显示日期选择控件
     */
    protected void showDatePicker() {
        new DatePickerDialog(Act_Regist_Phone.this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months are zero-based, hence the +1; nothing is zero-padded, so 5
                // March 2000 becomes "2000-3-5".
                birthdateEdit.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
                calendar.set(year, monthOfYear, dayOfMonth);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
        // Hides any soft keyboard that focus on the birth-date field may have raised.
        hideKeyboard();

    }

    /**
     * 日期选择控件弹出后隐藏软键盘
     */
    private void hideKeyboard() {
        // 隐藏软键盘
        InputMethodManager imm = ((InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE));
        // Both checks are needed: without a focused view there is no window token to pass.
        if (imm != null && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View v) {
        // left_layout and right_layout are the title bar click areas registered in setupListeners.
        int id = v.getId();
        if (id == R.id.left_layout) {
            finish();
        } else if (id == R.id.right_layout || id == R.id.bt_login) {
            submitRegister();
        } else if (id == R.id.tv_getcede) {
            startCountDown();
        }
    }

    /**
     * 倒计时获取验证码
     */
    public void startCountDown() {
        // The timer restarts before the request is sent, so the button stays disabled for a minute
        // whatever the request's outcome.
        countDownTimer.start();
        HttpUtils.sendLoginCode(phone, new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                ToastUtils.showToastResource(Act_Regist_Phone.this, R.string.verification_code_obtain_failed);
            }

            @Override
            public void onResponse(String response) {
                // Stays -1 when the body is not JSON or has no integer ret, which shows the
                // failure message; only ret 0 counts as sent.
                int ret = -1;
                try {
                    ret = new JSONObject(response).getInt("ret");
                } catch (Exception e) {
                    LogUtils.logErrorTag(TAG, "重发验证码返回：" + response);
                }
                ToastUtils.showToastResource(Act_Regist_Phone.this,
                        ret == 0 ? R.string.verification_sent : R.string.failed_to_send_verify);
            }
        });
    }

    /**
     * 提交注册
     */
    private void submitRegister() {
        verifyCode = verifyCodeEdit.getText().toString().trim();
        nickname = nickEdit.getText().toString().trim();
        // If no radio button is checked, sex keeps its earlier value (null on the first submit)
        // and is sent like that.
        int sexID = sexGroup.getCheckedRadioButtonId();
        if (sexID == R.id.radioMale) {
            sex = getString(R.string.male);
        } else if (sexID == R.id.radioFemale) {
            sex = getString(R.string.female);
        }
        birthDate = birthdateEdit.getText().toString().trim();
        password = passwordEdit.getText().toString().trim();
        confirmPassword = confirmPasswordEdit.getText().toString().trim();

        // Checks stop at the first empty or mismatched field, show its message and move focus
        // there; sex is never checked.
        if (TextUtils.isEmpty(verifyCode)) {
            Toast.makeText(this, getString(R.string.enter_verification_code), Toast.LENGTH_SHORT).show();
            verifyCodeEdit.requestFocus();
        } else if (TextUtils.isEmpty(nickname)) {
            Toast.makeText(this, getString(R.string.enter_nickname), Toast.LENGTH_SHORT).show();
            nickEdit.requestFocus();
        } else if (TextUtils.isEmpty(birthDate)) {
            Toast.makeText(this, getString(R.string.enter_birth_date), Toast.LENGTH_SHORT).show();
            birthdateEdit.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.msg_write_pwd, Toast.LENGTH_SHORT).show();
            passwordEdit.requestFocus();
        } else if (TextUtils.isEmpty(confirmPassword)) {
            Toast.makeText(this, R.string.msg_ensure_pwd, Toast.LENGTH_SHORT).show();
            confirmPasswordEdit.requestFocus();
        } else if (!password.equals(confirmPassword)) {
            Toast.makeText(this, R.string.macth_pwd, Toast.LENGTH_SHORT).show();
            passwordEdit.requestFocus();
        } else {
            //请求手机注册接口
            progressDialog.setMessage(getResources().getString(R.string.is_the_registered));
            progressDialog.show();
            // All fields go out as trimmed strings; birthDate keeps the unpadded year-month-day
            // text written by the picker.
            HttpUtils.registerUser(phone, password, nickname, verifyCode, sex, birthDate, new StringCallback() {
                @Override
                public void onError(Call call, Exception e) {
                    Toast.makeText(Act_Regist_Phone.this,
                            getString(R.string.server_error) + ":" + e.toString(), Toast.LENGTH_LONG).show();
                    // The dialog is dismissed on this failure path and on every response path
                    // below.
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                }

                @Override
                public void onResponse(String response) {
                    LogUtils.logDebugTag(TAG, "注册返回：" + response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int ret = jsonObject.optInt("ret");
                        // On success the phone and the plain password go to LoginActivity as the
                        // "phone" and "psw" extras, and this screen finishes.
                        if (ret == 0) {
                            /** 注册成功的提示信息，进行登录操作**/
                            Toast.makeText(instance, R.string.register_succeed, Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(instance, LoginActivity.class);
                            intent.putExtra("phone", phone);
                            intent.putExtra("psw", password);
                            startActivity(intent);
                            finish();
                        } else if (ret == 1022) {
                            Toast.makeText(getApplicationContext(), R.string.verify_num_wrong, Toast.LENGTH_LONG)
                                    .show();
                        } else if (ret == 1023) {
                            Toast.makeText(getApplicationContext(), R.string.verify_num_ex_valid, Toast.LENGTH_LONG)
                                    .show();
                        } else if (ret == 1024) {
                            Toast.makeText(getApplicationContext(), R.string.account_had_registed, Toast.LENGTH_SHORT)
                                    .show();
                        } else if (ret == 1025) {
                            Toast.makeText(getApplicationContext(), R.string.failed_create_account, Toast.LENGTH_SHORT)
                                    .show();
                        } else if (ret == -1) {
                            Toast.makeText(getApplicationContext(), R.string.check_network, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.registration_failure, Toast.LENGTH_LONG)
                                    .show();
                        }
                        // Runs after every ret branch, including the success branch that has
                        // already called finish().
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                    } catch (Exception e) {
                        // Reached when the body is not valid JSON; the exception text is appended
                        // to the server-error message.
                        Toast.makeText(Act_Regist_Phone.this,
                                getString(R.string.server_error) + ":" + e.toString(), Toast.LENGTH_LONG).show();
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                    }

                }
            });
        }
    }

    /**
     * Inner class so it can reach getCodeButton and getString of the enclosing activity.
     */
    public class VerifyCodeTimer extends CountDownTimer {
        /**
         * @param millisInFuture    countdown length in milliseconds
         * @param countDownInterval interval between ticks in milliseconds
         */
        VerifyCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            getCodeButton.setEnabled(false);
            getCodeButton.setTextColor(Color.parseColor("#808080"));
            // Whole seconds by integer division, e.g. 58999 ms left shows 58 after the retry text.
            getCodeButton.setText(getString(R.string.obtain_again) + "(" + millisUntilFinished / 1000 + ")");

        }

        @Override
        public void onFinish() {
            // Restores the send text, black color and clickability once the minute has run out.
            getCodeButton.setText(getString(R.string.send_verifynum));
            getCodeButton.setTextColor(Color.parseColor("#000000"));
            getCodeButton.setEnabled(true);
        }
    }
}
