/*
 * Shows details for a video-intercom station by turning the "devSn" and "devType" extras into the
 * "type", "serial" and "name" extras the inherited details screen uses. The intent is rewritten
 * before super.onCreate, so the values are already present when the inherited onCreate runs.
 */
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
		// A missing "devType" extra defaults to 0.
		int devType = intent.getIntExtra("devType", 0);
		DevKeyBean station = new DevKeyBean();
		station.setDev_type(devType);
		// A throwaway DevKeyBean is used only to map the type code to a string resource, and an
		// unknown type is shown as visual intercom instead.
		int typeName = station.getDevTypeDescribe();
		intent.putExtra("type", getString(typeName == R.string.device_type_unknow ? R.string.visual_interphone : typeName));
		intent.putExtra("serial", devSn);
		// Every key for the current user is scanned, so if the serial appears more than once the
		// last match sets the name, and with no match "name" is left unset.
		for (DevKeyBean devKey : new CallManager(this).getDevKeys(PreferenceUtils.getStringPreference("username"))) {
			if (devKey.getDev_sn().equals(devSn)) {
				intent.putExtra("name", devKey.getDev_name());
			}
		}
		super.onCreate(savedInstanceState);
	}
}
