/*
 * Base screen for the app's activities. Each onCreate registers the activity with ActivityStack,
 * stores it in the static instance field and makes a Handler, and finish or onDestroy removes it
 * again. It also has helpers to start other activities with optional extras and to show or dismiss
 * a loading dialog; both dialog helpers act only on the main thread.
 */
package com.veltebex.topkeeper.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import butterknife.ButterKnife;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.utils.ActivityStack;

public class BaseActivity extends FragmentActivity{
	/**
	 * Overwritten in every onCreate with the simple name of the class being created.
	 */
	private static String tag = "BaseActivity";
	
	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {  
		
		super.onCreate(savedInstanceState);
		instance = this;
		tag = this.getClass().getSimpleName();
		
		// Built during onCreate on the main thread, so it posts to the main looper.
		mainHandler = new Handler();
		
		//add activity
		ActivityStack.getInstance().addActivity(this);
		
		ButterKnife.bind(this);
	}


	/**
	 * @Description 返回键
	 */
	public void back(View view) {
		// Goes through the overridden finish, so the activity also leaves ActivityStack.
		BaseActivity.this.finish();
	}
	
	@Override
	protected void onDestroy() {
		// A screen destroyed without finish() (a rotation, the system) leaves ActivityStack here.
		ActivityStack.getInstance().removeActivity(this);
		super.onDestroy();
	}
	
	@Override
	public void finish() {
		// Activities leave ActivityStack through finish() or else onDestroy.
		ActivityStack.getInstance().removeActivity(this);
		super.finish();
	}
	
	public void openActivity(Class<?> cls) {
		openActivityWithExtras(cls, null);
	}

	protected void openActivityWithExtras(Class<?> cls, Bundle bundle) {
		// A new Intent for each call, so no extras from an earlier call stay on it.
		intent = new Intent();
		if (bundle != null)
			intent.putExtras(bundle);
		intent.setClass(this, cls);
		startActivity(intent);
	}
	
	
	protected void startIntent(Intent intent) {
		startActivity(intent);
	}
	/**
	 * @Description (取消正在加载窗口)
	 */
	public void dismissProgress() {
		// A call from another thread does nothing. Clearing the field lets the next showProgress
		// start fresh.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {// 在主线程里操作
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}

	private ProgressDialog progressDialog;
	private Intent intent;

	/**
	 * @Description (设置进度条)
	 */
	public void showProgress() {
		// Off the main thread nothing is shown. Each call builds a new dialog and overwrites the
		// field, so dismissProgress reaches only the latest one.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {// 在主线程里操作
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getResources().getString(R.string.loading));
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
	}

	/**
	 * Both fields are static, and every onCreate overwrites them, so they hold the values of the
	 * most recently created activity of any subclass.
	 */
	public static Handler mainHandler;
	public static BaseActivity instance;

}
