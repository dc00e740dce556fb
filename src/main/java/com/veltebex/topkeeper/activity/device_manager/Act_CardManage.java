/*
 * Card management screen for one access device, named by a serial extra in the starting intent.
 * onCreate looks the device up in AccessDevDao through a BackgroundTask and then binds the
 * buttons. Until that lookup fills devBean, swipeAdd, swipeDel, getCardList and inputCardnoView
 * return at once. The swipe buttons send KeyConfigRequest commands whose callbacks post messages 1
 * to 3 to the handler. That switches the layout between swipe mode and exit-swipe mode and sets
 * the static flag that exitSwipe reads. The serial buttons fetch a card list from the server on a
 * worker thread, and message 4 opens SerialCardManageActivity with it.
 */
package com.veltebex.topkeeper.activity.device_manager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.activity.BaseActivity;
import com.veltebex.topkeeper.activity.BaseApplication;
import com.veltebex.topkeeper.activity.InputManageCard;
import com.veltebex.topkeeper.bean.AccessDevBean;
import com.veltebex.topkeeper.database.AccessDevDao;
import com.veltebex.topkeeper.database.BackgroundTask;
import com.veltebex.topkeeper.utils.AccessDevConverter;
import com.veltebex.topkeeper.utils.CardApi;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.veltebex.topkeeper.utils.ToastUtils;
import com.intelligoo.sdk.DeviceCommander;
import com.intelligoo.sdk.KeyConfigRequest;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Act_CardManage extends BaseActivity implements Handler.Callback {

	private Button swipeAddButton = null;
	private Button swipeDelButton = null;
	private Button serialAddButton = null;
	private Button serialDelButton = null;
	private Button exitSwipeButton = null;
	private Button inputManageButton = null;
	
	private AccessDevBean devBean = null;
	/**
	 * Created with the activity on the main thread, so messages posted from SDK or network
	 * callbacks are handled there by handleMessage.
	 */
	private Handler handler = new Handler(this);
	private String username;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_manager);
		setTitleBar("卡片管理");
		Intent intent = getIntent();
		// Key under which the device serial arrives; inputCardnoView passes the serial on to
		// InputManageCard under the same key.
		final String devSn = intent.getStringExtra("com.intelligoo.app.domain.DeviceDom.DEVICE_SN");
		final AccessDevDao dao = new AccessDevDao(
				BaseApplication.getInstance());
		username = PreferenceUtils.getStringPreference("username");
		// With no stored username or no serial, the screen closes before any lookup; this finish
		// is BaseActivity's, which also removes it from ActivityStack.
		if (username == null || username.length() <= 0
				|| devSn == null || devSn.length() <= 0) {
			LogUtils.logError("devSn is none");
			this.finish();
			return;
		}
		new BackgroundTask<Void>() {

			@Override
			protected Void doInBackground() {
				// Null when no device matches username and serial; bindViews still runs, the
				// default labels stay and the device actions do nothing.
				devBean = dao.findDevice(username, devSn);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				onDeviceLoaded(result);
			}

			// The result is always null for a Void task; it only triggers bindViews.
			protected void onDeviceLoaded(Void result) {
				bindViews();
			}
		}.execute();
	}

	private void setTitleBar(String title) {
		ImageButton backButton = (ImageButton) findViewById(R.id.ib_frag_back_img);
		TextView titleView = (TextView) findViewById(R.id.ib_frag_title);
		ImageButton addButton = (ImageButton) findViewById(R.id.ib_activity_scan_add);
		titleView.setText(getResources().getString(R.string.activity_device_manage_card));
		backButton.setVisibility(View.VISIBLE);
		addButton.setVisibility(View.INVISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Act_CardManage.this.finish();
			}
		});
	}

	private void bindViews() {
		swipeAddButton = (Button) findViewById(R.id.bt_swipe_add);
		swipeDelButton = (Button) findViewById(R.id.bt_swipe_del);
		serialAddButton = (Button) findViewById(R.id.bt_serial_add);
		serialDelButton = (Button) findViewById(R.id.bt_serial_del);
		exitSwipeButton = (Button) findViewById(R.id.bt_exit_swipe);
		inputManageButton = (Button) findViewById(R.id.bt_input_manager);
		// Only device types 10 and 12 get the alternative labels, and the exit button keeps its
		// label in every case.
		if(devBean!=null && (devBean.getDevType()==10 || devBean.getDevType()==12)){
			swipeAddButton.setText(getResources().getString(R.string.card_manage_swipe_add_loss));
			swipeDelButton.setText(getResources().getString(R.string.card_manage_swipe_del_loss));
			serialAddButton.setText(getResources().getString(R.string.card_manage_batch_add_loss));
			serialDelButton.setText(getResources().getString(R.string.card_manage_batch_del_loss));
			inputManageButton.setText(getResources().getString(R.string.card_manage_input_manage_loss));
		}
	}

	/**
	 * Static, so it outlives this activity. It is true after a successful swipe-add and false
	 * after a swipe-delete, and exitSwipe sends EXIT_SWIPE_ADD or EXIT_SWIPE_DELETE based on it.
	 */
	private static boolean isSwipeAddEnabled = true;

	public void swipeAdd(View v) {
		if (devBean == null) {
			return;
		}
		DeviceCommander.CommandCallback callback = new DeviceCommander.CommandCallback() {
			@Override
			public void onResult(int code, Bundle data) {
				// Code 0 posts message 1 to the handler; any other code is shown as an error
				// toast.
				if (code == 0) {
					handler.sendEmptyMessage(1);
				} else {
					showErrorCode(code);
				}
			}
		};
		// The bean is converted to the SDK's device form on each request; the extra argument is
		// null for swipe commands.
		KeyConfigRequest.send(this, KeyConfigRequest.SWIPE_ADD, AccessDevConverter.toSdkDevice(devBean), null,
				callback);
	}

	public void swipeDel(View v) {
		if (devBean == null) {
			return;
		}
		DeviceCommander.CommandCallback callback = new DeviceCommander.CommandCallback() {
			@Override
			public void onResult(int code, Bundle data) {
				if (code == 0) {
					// Same flow as swipeAdd, but success posts message 2, so handleMessage clears
					// isSwipeAddEnabled.
					handler.sendEmptyMessage(2);
				} else {
					showErrorCode(code);
				}
			}
		};
		KeyConfigRequest.send(this, KeyConfigRequest.SWIPE_DELETE, AccessDevConverter.toSdkDevice(devBean), null,
				callback);
	}

	public void exitSwipe(View v) {
		DeviceCommander.CommandCallback callback = new DeviceCommander.CommandCallback() {
			@Override
			public void onResult(int code, Bundle data) {
				if (code == 0) {
					// Success posts 3, which restores swipe mode but leaves isSwipeAddEnabled as
					// it was.
					handler.sendEmptyMessage(3);
				} else {
					showErrorCode(code);
				}
			}
		};
		// Before any successful swipe command the flag is still true, so EXIT_SWIPE_ADD is sent.
		if (isSwipeAddEnabled) {
			KeyConfigRequest.send(this, KeyConfigRequest.EXIT_SWIPE_ADD, AccessDevConverter.toSdkDevice(devBean),
					null, callback);
		} else {
			KeyConfigRequest.send(this, KeyConfigRequest.EXIT_SWIPE_DELETE, AccessDevConverter.toSdkDevice(devBean),
					null, callback);
		}
	}

	public void serialAdd(View v) {
		// "add" or "del" goes to the server as the command and comes back in the bundle as
		// cmd_status.
		getCardList("add");
	}

	public void serialDel(View v) {
		getCardList("del");
	}

	/**
	 * Started on a worker thread. Any data with a card_list posts message 4 with the cards, and
	 * data without a card_list posts 5. A nonzero or missing ret or an empty body shows nothing, and
	 * a request error shows the network toast. Nothing is sent until the device has been found.
	 */
	public void getCardList(final String cmd) {
		if (devBean == null) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// backupDevEkey declares JSONException, caught below; the answer arrives later
					// through this callback.
					CardApi.backupDevEkey(devBean.getDevSn(),cmd, new StringCallback() {
						@Override
						public void onError(Call call, Exception e) {
							Toast.makeText(Act_CardManage.this, R.string.check_network, Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onResponse(String response) {
							try {
								JSONObject resultObj = new JSONObject(response);
								// An empty object {} is only logged.
								if (resultObj.length() > 0) {
									LogUtils.logInfo("method:backupDevEkey,Backup_ret:" + resultObj.toString());
									if (!resultObj.isNull("ret")) {
										int ret = resultObj.getInt("ret");
										if (ret == 0) {
											LogUtils.logInfo(resultObj.toString());
											// Both data and card_list must be present. A response
											// without last_time makes getString throw, and the
											// catch below leaves the screen unchanged.
											if (!resultObj.isNull("data") && !resultObj.getJSONObject("data").isNull("card_list")) {
												JSONObject dataJsonObject = resultObj.getJSONObject("data");
												String last_time = dataJsonObject.getString("last_time");
												JSONArray card_list_JsonArray = dataJsonObject.getJSONArray("card_list");
												ArrayList<String> card_list = new ArrayList<String>();
												// Each entry is read as a string, so ["0A1B","0C2D"]
												// gives a two-item list.
												for (int i = 0; i < card_list_JsonArray.length(); i++) {
													String cardNO = card_list_JsonArray.getString(i);
													card_list.add(cardNO);
												}
												
												// Everything goes into one Bundle, which
												// handleMessage forwards whole under the "data"
												// extra.
												Bundle bundle = new Bundle();
												bundle.putString("last_time", last_time);
												bundle.putString("cmd_status", cmd);
												bundle.putStringArrayList("cardData", card_list);
												bundle.putString("devSn", devBean.getDevSn());
												// Sent through the handler so that the next activity
												// is started on the main thread.
												Message msg = new Message();
												msg.what = 4;
												msg.setData(bundle);
												handler.sendMessage(msg);
											} else {
												handler.sendEmptyMessage(5);
											}
										}
									}
								}else {
									LogUtils.logInfo("getCardList no data");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}

					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	public void inputCardnoView(View v){
		if(devBean!=null){
			Intent intent = new Intent(this, InputManageCard.class);
			intent.putExtra("com.intelligoo.app.domain.DeviceDom.DEVICE_SN", devBean.getDevSn());
			intent.putExtra("com.intelligoo.app.domain.DeviceDom.DEVICE_MAC", devBean.getDevMac());
			startActivity(intent);
		}
		
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Messages 1 and 2 both enter exit-swipe mode and differ only in the flag they set; 3
		// returns to swipe mode; 4 starts SerialCardManageActivity with request code 15; 5 shows
		// the no-sync toast; other values are ignored.
		switch (msg.what) {
		case 1:
			Toast.makeText(this, R.string.operation_success, Toast.LENGTH_SHORT).show();
			showExitSwipeMode();
			isSwipeAddEnabled = true;
			break;
		case 2:
			Toast.makeText(this, R.string.operation_success, Toast.LENGTH_SHORT).show();
			showExitSwipeMode();
			isSwipeAddEnabled = false;
			break;
		case 3:
			Toast.makeText(this, R.string.operation_success, Toast.LENGTH_SHORT).show();
			showSwipeMode();
			break;
		case 4:
			Intent intent = new Intent(this, SerialCardManageActivity.class);
			intent.putExtra("data", msg.getData());
			startActivityForResult(intent, 15);
			break;
		case 5:
			Toast.makeText(this, R.string.activity_device_no_syncInfo, Toast.LENGTH_SHORT).show();
			break;
		}
		// Returning false lets Handler.handleMessage run too; the plain Handler built here does
		// nothing more there.
		return false;
	}

	private void showErrorCode(final int code) {
		// runOnUiThread runs the toast directly when already on the main thread and posts it there
		// from any other thread, so the SDK callback can call this wherever it runs.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ToastUtils.showErrorCodeToast(code);
			}
		});
	}

	/**
	 * Serial add/delete buttons are hidden here and showSwipeMode shows them again.
	 */
	private void showExitSwipeMode() {
		// Only the exit button stays visible, so the next action offered is exitSwipe.
		serialAddButton.setVisibility(View.GONE);
		serialDelButton.setVisibility(View.GONE);
		swipeAddButton.setVisibility(View.GONE);
		swipeDelButton.setVisibility(View.GONE);
		inputManageButton.setVisibility(View.GONE);
		exitSwipeButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Reverses showExitSwipeMode.
	 */
	private void showSwipeMode() {
		serialAddButton.setVisibility(View.VISIBLE);
		serialDelButton.setVisibility(View.VISIBLE);
		swipeAddButton.setVisibility(View.VISIBLE);
		swipeDelButton.setVisibility(View.VISIBLE);
		inputManageButton.setVisibility(View.VISIBLE);
		exitSwipeButton.setVisibility(View.GONE);
	}
	
}
