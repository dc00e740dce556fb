package com.veltebex.topkeeper.activity.device_manager;

import android.content.Intent;
import android.os.Bundle;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.activity.Act_Device_Details;
import com.veltebex.topkeeper.bean.DevKeyBean;
import com.veltebex.topkeeper.database.CallManager;
import com.veltebex.topkeeper.utils.PreferenceUtils;

/**
 * 可视对讲设备详情：extras "devSn"、"devType" 换成设备详情页的字段，名称从本地设备表查
 */
public class Act_Device_Info extends Act_Device_Details {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		String devSn = intent.getStringExtra("devSn");
		int devType = intent.getIntExtra("devType", 0);
		// 类型码 30~35 对应下标 0~5，40、41 对应 6、7
		int index = devType >= 40 ? devType - 34 : devType > 35 ? -1 : devType - 30;
		String[] typeNames = getResources().getStringArray(R.array.device_type_string);
		intent.putExtra("type", index >= 0 && index < typeNames.length ? typeNames[index] : getString(R.string.visual_interphone));
		intent.putExtra("serial", devSn);
		for (DevKeyBean devKey : new CallManager(this).getDevKeys(PreferenceUtils.getStringPreference("username"))) {
			if (devKey.getDev_sn().equals(devSn)) {
				intent.putExtra("name", devKey.getDev_name());
			}
		}
		super.onCreate(savedInstanceState);
	}
}
