/*
 * Shows the settings screen for one access-control device, identified by the serial number and MAC
 * address passed in the launching intent. onCreate reads those extras and loads the stored device
 * record for the saved username before building the views, because initViews needs that record to
 * decide which rows to show. Optional rows appear only when the device's function string lists the
 * matching command, and admin-only rows also need privilege 1. Clicking a row opens another screen
 * that carries the same serial and MAC extras, and a confirmed delete-all result closes this
 * screen as well.
 */
package com.veltebex.topkeeper.activity.device_manager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.activity.BaseActivity;
import com.veltebex.topkeeper.api.CommandNames;
import com.veltebex.topkeeper.bean.AccessDevBean;
import com.veltebex.topkeeper.database.AccessDevDao;
import com.veltebex.topkeeper.utils.PreferenceUtils;

import java.util.Map;

public class Act_DeviceSetting extends BaseActivity implements
		OnClickListener {

	private TextView titleText;
	private ImageButton scanAddButton;
	private ImageButton backButton;
	
	private LinearLayout modifyDevicePwdLayout;
	private LinearLayout modifyAdminPwdLayout;
	private LinearLayout setDevLayout;
	private LinearLayout systemInfoLayout;
	private LinearLayout deleteAllLayout;
	private LinearLayout resetLayout;

	/** 门禁设备编号 */
	private String deviceSn;
	/** 门禁设备MAC地址 */
	private String deviceMac;
	
	private AccessDevBean accessDev;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_setting);
		
		Intent intent = getIntent();
		deviceSn = intent.getStringExtra("com.intelligoo.app.domain.DeviceDom.DEVICE_SN");
		deviceMac = intent.getStringExtra("com.intelligoo.app.domain.DeviceDom.DEVICE_MAC");
		// initViews calls getFunction on this record without a null check, so a record must exist
		// for the saved username and this serial.
		accessDev = new AccessDevDao(getApplicationContext()).findDevice(PreferenceUtils.getStringPreference("username"), deviceSn);
		initViews();
		bindListeners();

	}

	private void initViews() {
		titleText = (TextView) findViewById(R.id.ib_frag_title);
		backButton = (ImageButton) findViewById(R.id.ib_frag_back_img);
        scanAddButton = (ImageButton) findViewById(R.id.ib_activity_scan_add);
    
		modifyDevicePwdLayout = (LinearLayout)this.findViewById(R.id.ly_modify_device_password);
		modifyAdminPwdLayout = (LinearLayout)this.findViewById(R.id.ly_device_modify_admin_password);
		setDevLayout = (LinearLayout)this.findViewById(R.id.ly_device_set_dev);
		deleteAllLayout = (LinearLayout)this.findViewById(R.id.ly_device_delete_all);
		systemInfoLayout = (LinearLayout)this.findViewById(R.id.ly_device_get_system_info);
		resetLayout = (LinearLayout)this.findViewById(R.id.ly_device_reset);

		titleText.setText(R.string.activity_device_setting);
		backButton.setVisibility(View.VISIBLE);
		scanAddButton.setVisibility(View.INVISIBLE);
		
		/*
		 * 依据当前门禁设备的指令集来动态设置具体Layout是否可见
		 */
		if(accessDev.getFunction() != null && !"".equals(accessDev.getFunction())){
			// Lookups below test only whether a command name is present as a key; the mapped
			// values are not read.
			Map<String, String> commands = AccessDevBean.getDevFuncMap(accessDev.getFunction());
			if(commands.containsKey(CommandNames.modifyPassword)){
				modifyDevicePwdLayout.setVisibility(View.VISIBLE);
			}
			// 1 表示管理员权限
			if(accessDev.getPrivilege() == 1){
				// The reset row depends on privilege alone, while delete-all and lock settings
				// also need their command in the device's set.
				resetLayout.setVisibility(View.VISIBLE);
				if(commands.containsKey(CommandNames.clearData)){
					deleteAllLayout.setVisibility(View.VISIBLE);
				}
				if(commands.containsKey(CommandNames.lockSetting)){
					setDevLayout.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private void bindListeners() {
		modifyAdminPwdLayout.setOnClickListener(this);
		backButton.setOnClickListener(this);
		systemInfoLayout.setOnClickListener(this);
		resetLayout.setOnClickListener(this);
		setDevLayout.setOnClickListener(this);
		// Delete-all has its own listener instead of the shared onClick because it must be started
		// for a result.
		deleteAllLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Act_DeviceSetting.this,
						DeviceAlertDialog.class);
				intent.putExtra("com.intelligoo.app.domain.DeviceDom.DEVICE_SN", deviceSn);
				intent.putExtra("com.intelligoo.app.domain.DeviceDom.DEVICE_MAC", deviceMac);
				intent.putExtra("com.intelligoo.app.task.DeviceAlertDialog.INTENT_ID",
						"com.intelligoo.app.task.DeviceAlertDialog.INTENT_ID_DELET");
				// Request code 2 is the one case that onActivityResult handles.
				startActivityForResult(intent, 2);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// The back button leaves intent null, so only finish runs. A click on an unlisted id does
		// nothing.
		Intent intent = null;
		int id = v.getId();
		if (id == R.id.ly_device_modify_admin_password) {// 修改管理员密码
			intent = new Intent(this, Act_ModifyDevicePwd.class);
		} else if (id == R.id.ly_device_set_dev) {// 设置设备
			intent = new Intent(this, Act_SetDevice.class);
		} else if (id == R.id.ly_device_get_system_info) {// 获取系统信息
			intent = new Intent(this, Act_GetDeviceSystemInfo.class);
		} else if (id == R.id.ly_device_reset) {// 设备重置
			intent = new Intent(this, DeviceAlertDialog.class);
			intent.putExtra("com.intelligoo.app.task.DeviceAlertDialog.INTENT_ID",
					"com.intelligoo.app.task.DeviceAlertDialog.INTENT_ID_RESET");
		} else if (id == R.id.ib_frag_back_img) {// 返回
			finish();
		}
		if(intent != null){
			intent.putExtra("com.intelligoo.app.domain.DeviceDom.DEVICE_SN", deviceSn);
			intent.putExtra("com.intelligoo.app.domain.DeviceDom.DEVICE_MAC", deviceMac);
			// These screens are started without a result, so their outcome never reaches
			// onActivityResult.
			startActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only request 2 answered with result 3 is acted on. For example, the delete dialog
		// returning 3 makes this screen return 2 to its own caller and close, while any other
		// result code leaves it open.
		switch (requestCode) {
		case 2:
			switch (resultCode) {
			case 3:
				this.setResult(2);
				this.finish();
				break;
			}
			break;
		}
	}

}
