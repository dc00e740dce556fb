package com.veltebex.topkeeper.activity;

import android.app.Application;
import android.content.Context;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.veltebex.topkeeper.utils.ClipboardHelper;
import com.veltebex.topkeeper.utils.PreferenceUtils;

/**
 * The app's Application: the process-wide context for DAOs, toasts and preferences.
 */
public class BaseApplication extends Application {

	private static BaseApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		Logger.addLogAdapter(new AndroidLogAdapter());
		ClipboardHelper.getInstance(this);
	}

	public static BaseApplication getInstance() {
		return instance;
	}

	public static Context getContext() {
		return instance;
	}

	public static Context getAppContext() {
		return instance;
	}

	/**
	 * The logged-in user's client id, "" when nobody is logged in.
	 */
	public static String getClientId() {
		return PreferenceUtils.getStringPreferenceInContext("client_id", instance);
	}
}
