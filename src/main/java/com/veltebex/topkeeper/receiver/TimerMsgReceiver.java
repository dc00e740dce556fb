/*
 * Polls the server for new messages with a repeating alarm that broadcasts TIMER back to this
 * receiver. Each tick reads the stored username and client id and fetches pending messages. The
 * messages are saved on a worker thread, then on the main thread their ids are reported back and
 * MSG_REC_Extra is broadcast. startTimer and endTimer build the same PendingIntent, which is what
 * lets endTimer cancel the alarm that startTimer set.
 */
package com.veltebex.topkeeper.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.veltebex.topkeeper.bean.MessageBean;
import com.veltebex.topkeeper.callback.HttpCallback;
import com.veltebex.topkeeper.database.BackgroundTask;
import com.veltebex.topkeeper.database.MessageDao;
import com.veltebex.topkeeper.utils.HttpUtils;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

import okhttp3.Call;

/**
 * 登录后定时取新消息：存入本地消息表，回执服务器，再广播 MSG_REC_Extra
 */
public class TimerMsgReceiver extends BroadcastReceiver {
	public static final String TIMER = "com.intelligoo.activity.TimerMsgReceiver.TIMER";
	public static final String END = "com.intelligoo.activity.TimerMsgReceiver.END";
	public static final String MSG_REC_Extra = "com.intelligoo.activity.TimerMsgReceiver.MSG_REC_Extra";
	/**
	 * 30 seconds in milliseconds.
	 */
	private static final long INTERVAL = 30 * 1000;

	public static void startTimer(Context context) {
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME does not wake the device, and the first tick is due at once. Setting
		// the alarm again replaces the earlier one because the PendingIntent matches.
		alarm.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), INTERVAL, timerIntent(context));
	}

	public static void endTimer(Context context, String action) {
		LogUtils.logInfo("TimerMsgReceiver " + action);
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// cancel matches on the intent's component and action and on request code 0, so a freshly
		// built PendingIntent finds the alarm; action is only logged.
		alarm.cancel(timerIntent(context));
	}

	private static PendingIntent timerIntent(Context context) {
		Intent intent = new Intent(context, TimerMsgReceiver.class).setAction(TIMER);
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The application context is captured because the callbacks below run after onReceive has
		// returned.
		final Context app = context.getApplicationContext();
		final String username = PreferenceUtils.getStringPreferenceInContext("username", app);
		final String clientId = PreferenceUtils.getStringPreferenceInContext("client_id", app);
		// Without a client id no request is made, and the alarm keeps firing.
		if (TextUtils.isEmpty(clientId)) {
			return;
		}
		HttpUtils.fetchRtDatas(Locale.getDefault().getLanguage(), clientId, new StringCallback() {
			@Override
			public void onError(Call call, Exception e) {
				LogUtils.logError("rtdatas error " + e);
			}

			@Override
			public void onResponse(String response) {
				try {
					JSONArray data = new JSONObject(response).optJSONArray("data");
					// A missing or empty data array saves nothing, sends no receipt and broadcasts
					// nothing.
					if (data != null && data.length() > 0) {
						saveMessages(app, username, clientId, data);
					}
				} catch (JSONException e) {
					LogUtils.logError("rtdatas reply error " + e);
				}
			}
		});
	}

	private static void saveMessages(final Context context, final String username, final String clientId, final JSONArray data) {
		// The database inserts run off the main thread; onPostExecute then runs on the main thread
		// with the collected ids.
		new BackgroundTask<JSONArray>() {
			@Override
			protected JSONArray doInBackground() {
				MessageDao dao = new MessageDao(context);
				JSONArray ids = new JSONArray();
				for (int i = 0; i < data.length(); i++) {
					JSONObject message = data.optJSONObject(i);
					MessageBean bean = new MessageBean();
					bean.setUsername(username);
					// optInt and optString give 0 and "" for absent keys, and read is never set,
					// so each saved message starts as unread.
					bean.setId(message.optInt("id"));
					bean.setSender(message.optString("sender"));
					bean.setSendTime(message.optString("sender_time"));
					bean.setMsgImageType(message.optInt("msg_image_type"));
					bean.setMsgImageContent(message.optString("msg_image_content"));
					bean.setContent(message.optString("content"));
					bean.setDoorNo(message.optString("door_no"));
					dao.saveMessage(bean);
					// Ids are collected in array order; data with ids 5 and 7 yields the receipt
					// {"client_id": ..., "ids": [5, 7]}.
					ids.put(bean.getId());
				}
				return ids;
			}

			@Override
			protected void onPostExecute(JSONArray ids) {
				try {
					JSONObject result = new JSONObject();
					result.put("client_id", clientId);
					result.put("ids", ids);
					HttpUtils.submitRtResult(result, new HttpCallback());
				} catch (JSONException e) {
					LogUtils.logError("rtdatas result error " + e);
				}
				// Sent even if building the receipt failed, since it sits outside the try.
				context.sendBroadcast(new Intent(MSG_REC_Extra));
			}
		}.execute();
	}
}
