/*
 * Lists the user's devices that can issue visitor passes and returns the serial of the one the
 * user taps. loadDevices reads both device kinds for the stored username once. It keeps every
 * device key and only those access devices that offer a temporary password or QR code and do not
 * repeat a device key's serial. refreshList rebuilds the shared items list from those two lists,
 * filtered by the current search keyword, and OnSearchClick repeats that and refreshes the
 * adapter. A tap puts "dev_sn" into the launching intent, sets RESULT_OK and finishes. The explain
 * action opens a details screen instead.
 */
package com.veltebex.topkeeper.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.adapter.DeviceRecyclerAdapter;
import com.veltebex.topkeeper.api.CommandNames;
import com.veltebex.topkeeper.bean.AccessDevBean;
import com.veltebex.topkeeper.bean.DevKeyBean;
import com.veltebex.topkeeper.database.AccessDevDao;
import com.veltebex.topkeeper.database.CallManager;
import com.veltebex.topkeeper.utils.LogUtils;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.veltebex.topkeeper.utils.TextMatcher;
import com.veltebex.topkeeper.utils.ToastUtils;
import com.veltebex.topkeeper.view.ListDividerDecoration;
import com.veltebex.topkeeper.view.TitleBar;
import com.wyt.searchbox.SearchFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Act_VisitorPassDevice extends BaseActivity implements View.OnClickListener, com.wyt.searchbox.custom.IOnSearchClickListener {
	private static String TAG = "Act_VisitorPassDevice";

	public TitleBar titleBar;
	public RecyclerView recyclerView;

	/**
	 * devKeys and accessDevs hold the full loaded sets; items is the filtered view that the
	 * adapter displays.
	 */
	private List<DevKeyBean> devKeys;
	private List<AccessDevBean> accessDevs;
	private List<Object> items;
	private SearchFragment searchBox;
	private DeviceRecyclerAdapter adapter;
	/**
	 * An empty keyword means no filtering, so the first list shows every loaded device.
	 */
	private String keyword = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_visitor_pass_device);
		initFields();
		loadDevices();
		refreshList();
		setupRecycler();
	}


	private void initFields() {
		devKeys = new ArrayList<>();
		accessDevs = new ArrayList<>();
		items = new ArrayList<>();
		searchBox = SearchFragment.newInstance(); 
		searchBox.setOnSearchClickListener(this);
		titleBar = (TitleBar) findViewById(R.id.title_bar);
		recyclerView = (RecyclerView) findViewById(R.id.recyList);
	}


	private void loadDevices() {

		AccessDevDao accessDevDao = new AccessDevDao(getApplication());
		CallManager devKeyDao = new CallManager(getApplication());
		String userName = PreferenceUtils.getStringPreference("username");

		// accessDevBeans is used without a null check below, while devKeyBeans is checked for null
		// and size.
		ArrayList<AccessDevBean> accessDevBeans = accessDevDao.findByUsername(userName);
		ArrayList<DevKeyBean> devKeyBeans = devKeyDao.findDevKeys(userName);

		Map<String, String> visual = new HashMap<>();
		if (devKeyBeans != null && devKeyBeans.size() > 0) {
			for (DevKeyBean devKeyBean : devKeyBeans) {
				devKeys.add(devKeyBean);
				String dev_sn = devKeyBean.getDev_sn();
				String sn;
				// Only the last ten characters of a device key serial are recorded, e.g.
				// "AB1234567890" is stored as "1234567890"; shorter serials are stored whole.
				if (dev_sn.length() >= 10) {
					sn = dev_sn.substring(dev_sn.length() - 10, dev_sn.length());
					visual.put(sn, sn);
				} else {
					visual.put(dev_sn, dev_sn);
				}
			}
		}

		for (int i = 0; i < accessDevBeans.size(); i++) {
			LogUtils.logInfo("遍历 fun  " + accessDevBeans.get(i).getFunction() + "  sn " + accessDevBeans.get(i).getDevSn());
			Map<String, String> accessDevMap = AccessDevBean.getDevFuncMap(accessDevBeans.get(i).getFunction());
			// Access devices are kept only when their function map has a temporary password or
			// temporary QR code entry.
			if (accessDevMap != null && (accessDevMap.containsKey(CommandNames.tempPassword) || accessDevMap.containsKey(CommandNames.tempQrcode))) {
				// An access device whose serial equals a recorded device key serial is skipped, so
				// that device appears once, as a device key.
				if (!visual.containsKey(accessDevBeans.get(i).getDevSn())) {
					LogUtils.logInfo("添加的 fun  " + accessDevBeans.get(i).getFunction() + "  sn " + accessDevBeans.get(i).getDevSn());
					accessDevs.add(accessDevBeans.get(i));
				} else {
					LogUtils.logInfo("sn " +accessDevBeans.get(i).getDevSn()+  "已经添加过");
				}
			}
		}

	}

	/**
	 * Items is only ever cleared and refilled, never replaced, so the list given to
	 * DeviceRecyclerAdapter reflects every search.
	 */
	private void refreshList() {
		//清空记录,重新加载
		if (items != null && items.size() > 0) {
			items.clear();
		}
		// Device keys are added before access devices, so device keys always come first in the
		// list.
		addDevKeys();
		addAccessDevs();
		if (items != null && items.size() == 0) {
			// The no-permission toast also fires when a search simply matches nothing.
			ToastUtils.showToastResource(this, R.string.no_permission);
		}
	}

	private void addDevKeys() {
		//添加
		if (devKeys != null && devKeys.size() > 0) {
			for (DevKeyBean devKey : devKeys) {
				// With a keyword, a device is added when its name or serial matches; failing that,
				// it is added when its type's display name contains the keyword. Each device is
				// added at most once.
				if (!"".equals(keyword) && keyword != null) {
					if (TextMatcher.containsIgnoreCase(devKey.getDev_name(), keyword)
					|| TextMatcher.containsIgnoreCase(devKey.getDev_sn(), keyword)) {
						items.add(devKey);
					} else if (matchesDevKeyType(devKey.getDev_type())) {
						items.add(devKey);
					}
				} else {
					items.add(devKey);
				}
			}
		}
	}

	private void addAccessDevs() {
		//添加
		if (accessDevs != null && accessDevs.size() > 0) {
			for (AccessDevBean accessDev : accessDevs) {
				if (!"".equals(keyword) && keyword != null) {
					if (TextMatcher.containsIgnoreCase(accessDev.getDevName(), keyword)
							|| TextMatcher.containsIgnoreCase(accessDev.getDevSn(), keyword)) {
						items.add(accessDev);
					} else if (matchesBleType(accessDev.getDevType())) {
						items.add(accessDev);
					}
				} else {
					items.add(accessDev);
				}
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The array order is icon, name text, tips text, as packed in onItemClick.
			Object[] views = (Object[]) msg.obj;
			((TextView)views[1]).setTextColor(getResources().getColor(R.color.yoho_grey));
			((TextView)views[2]).setTextColor(getResources().getColor(R.color.yoho_grey));

			switch (msg.what) {
				case 0:
					((ImageView)views[0]).setImageResource(R.drawable.yoho_device_grey);
					break;

				case 1:
					((ImageView)views[0]).setImageResource(R.drawable.yoho_device2_grey);
					break;

				default:
					break;
			}
		}
	};

	private void setupRecycler() {
		titleBar.setLeftLayoutClickListener(this);
		titleBar.setRightLayoutClickListener(this);

		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
		ListDividerDecoration itemDecoration = new ListDividerDecoration(this, LinearLayoutManager.VERTICAL);
		itemDecoration.setDrawableRes(R.drawable.divider);
		recyclerView.addItemDecoration(itemDecoration);

		if (items != null) {
			adapter = new DeviceRecyclerAdapter(this, items);
			adapter.setOnItemClickListener(new DeviceRecyclerAdapter.DeviceItemListener() {
				@Override
				public void onItemClick(View view, Object data, ImageView img, TextView tvName, TextView tvTips) {
					// The tapped row turns orange at once, and the delayed message turns it back
					// to grey 300 ms later.
					tvName.setTextColor(getResources().getColor(R.color.yoho_orange));
					tvTips.setTextColor(getResources().getColor(R.color.yoho_orange));
					Message msg = new Message();
					// 0 resets a device key's icon, 1 a door controller's.
					msg.what = data instanceof DevKeyBean ? 0 : 1;
					msg.obj = new Object[]{img, tvName, tvTips};
					handler.sendMessageDelayed(msg, 300);
					LogUtils.logSequence(TAG, "data=" + data);
					if (data instanceof AccessDevBean) {
						AccessDevBean accessDevBean = (AccessDevBean) data;
						//将选中的SN返回给上个页面
						Intent intent = getIntent();
						intent.putExtra("dev_sn", accessDevBean.getDevSn());
						setResult(RESULT_OK,intent);
						img.setImageResource(R.drawable.yoho_device2_orange);
					} else if (data instanceof DevKeyBean) {
						DevKeyBean devKeyBean = (DevKeyBean) data;
						Intent intent = getIntent();
						intent.putExtra("dev_sn", devKeyBean.getDev_sn());
						setResult(RESULT_OK,intent);
						img.setImageResource(R.drawable.yoho_device_orange);
					}
					finish();
				}

				@Override
				public void onExplainClick(Object data) {
					LogUtils.logSequence(TAG, "进入详情页：" + data);
					// Entries are type label, serial, name and effective date; device keys have no
					// end date, so the date is passed empty.
					String[] texts = new String[4];
					if (data instanceof AccessDevBean) {
						AccessDevBean accessModel = (AccessDevBean) data;
						texts[0] = getString(R.string.entrance_guard_machine);
						texts[1] = accessModel.getDevSn();
						texts[2] = accessModel.getDevName();
						texts[3] = accessModel.getEndDate();
					} else if (data instanceof DevKeyBean) {
						DevKeyBean visit = (DevKeyBean) data;
						texts[0] = getString(R.string.visual_interphone);
						texts[1] = visit.getDev_sn();
						texts[2] = visit.getDev_name();
						texts[3] = "";
					}
					Intent intent = new Intent(instance, Act_Device_Details.class);
					intent.putExtra("type", texts[0]);
					intent.putExtra("serial", texts[1]);
					intent.putExtra("name", texts[2]);
					intent.putExtra("effective_date", texts[3]);
					startActivity(intent);
				}
			});
			recyclerView.setAdapter(adapter);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.left_layout:
				finish();
				break;
			case R.id.right_layout:
				// The search box reports its keyword back through OnSearchClick.
				searchBox.showFragment(getSupportFragmentManager(), getResources().getString(R.string.search));
				break;

			default:
				break;
		}
	}

	@Override
	public void OnSearchClick(String keyword) {
		this.keyword = keyword;
		LogUtils.logSequence(TAG, "keyword");
		refreshList();
		// refreshList refills the same list object the adapter holds, so notifying is enough to
		// show the new results.
		adapter.notifyDataSetChanged();
	}

	private boolean matchesDevKeyType(int type) {
		String name = getDeviceTypeName(type);
		// Unlike the name and serial checks, this uses String.contains, so letter case must match.
		return !"".equals(name) && name.contains(keyword);
	}


	private boolean matchesBleType(int type) {
		String name = getBleTypeName(type);
		return !"".equals(name) && name.contains(keyword);
	}

	private String getBleTypeName(int type) {
		String[] typeNames = getResources().getStringArray(R.array.ble_device_type_string);
		String name = "";
		LogUtils.logSequence(TAG, "types=" + Arrays.toString(typeNames));
		// Valid types run from 1 to the array length and map to index type - 1, e.g. with 5 names
		// type 5 gives index 4, while 0 or 6 gives an empty string.
		if (type <= 0 || type >= typeNames.length + 1) {
			LogUtils.logErrorTag(TAG,  "Wrong Type：types=" + Arrays.toString(typeNames));
		} else {
			name = typeNames[type - 1];
		}
		return name;
	}

	private String getDeviceTypeName(int type) {
		String[] typeNames = getResources().getStringArray(R.array.device_type_string);
		LogUtils.logSequence(TAG, "types=" + Arrays.toString(typeNames));
		String name;
		// Type codes 30 to 35 map to entries 0 to 5, and 40 and 41 to entries 6 and 7; any other
		// code gives an empty name, which never matches a search.
		if (type == 30) {
			name = typeNames[0];
		} else if (type == 31) {
			name = typeNames[1];
		} else if (type == 32) {
			name = typeNames[2];
		} else if (type == 33) {
			name = typeNames[3];
		} else if (type == 34) {
			name = typeNames[4];
		}else if (type == 35) {
			name = typeNames[5];
		} else if (type == 40) {
			name = typeNames[6];
		} else if (type == 41) {
			name = typeNames[7];
		} else {
			name = "";
		}
		return name;
	}
}
