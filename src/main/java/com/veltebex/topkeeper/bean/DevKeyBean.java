/*
 * Holds one device entry for a user: community code, name, serial number, call account, numeric
 * type, a sort number and the owning username, with plain getters and setters. The only logic is
 * getDevTypeDescribe, which turns the stored type code into an Android string resource id for
 * display, falling back to an unknown-type string for any code without a case.
 */
package com.veltebex.topkeeper.bean;

import com.veltebex.topkeeper.R;

/** 
 * 设备信息
 * sn 等
 */

public class DevKeyBean {

	/**
	 * These are the type codes that getDevTypeDescribe understands. Codes 30 to 35 and 40 to 41
	 * each get their own label, and codes in between, such as 36, fall through to the unknown
	 * label.
	 */
	public static final int DEV_TYPE_VIDEO_V610 = 30;
	public static final int DEV_TYPE_VIDEO_V620 = 31;
	public static final int DEV_TYPE_VIDEO_V500 = 32;
	public static final int DEV_TYPE_VIDEO_H600 = 33;
	public static final int DEV_TYPE_VIDEO_V621 = 34;
	public static final int DEV_TYPE_VIDEO_V635 = 35;
	public static final int DEV_TYPE_VIDEO_G600 = 40;
	public static final int DEV_TYPE_M500 = 41;

	private String community_code;
	private String dev_name;
	private String dev_sn; // 设备SN号
	private String dev_voip_account; //cloudPbx呼叫号码
	/**
	 * Defaults to 2, which matches no DEV_TYPE constant, so a bean whose type was never set
	 * describes itself as unknown.
	 */
	private int dev_type = 2;
	/**
	 * Defaults to 1100 until setOrderNum changes it.
	 */
	private int orderNum =1100;
	private String username;  //用户名，手机号，邮箱

	public int getOrderNum() {
		return orderNum;
	}

	public void setOrderNum(int orderNum) {
		this.orderNum = orderNum;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getCommunity_code() {
		return community_code;
	}

	public void setCommunity_code(String community_code) {
		this.community_code = community_code;
	}

	public String getDev_name() {
		return dev_name;
	}

	public void setDev_name(String dev_name) {
		this.dev_name = dev_name;
	}

	public String getDev_sn() {
		return dev_sn;
	}

	public void setDev_sn(String dev_sn) {
		this.dev_sn = dev_sn;
	}

	public String getDev_voip_account() {
		return dev_voip_account;
	}

	public void setDev_voip_account(String dev_voip_account) {
		this.dev_voip_account = dev_voip_account;
	}

	public int getDev_type() {
		return dev_type;
	}

	public void setDev_type(int dev_type) {
		this.dev_type = dev_type;
	}

	@Override
	public String toString() {
		return "DevKeyBean{" +
				"community_code='" + community_code + '\'' +
				", dev_name='" + dev_name + '\'' +
				", dev_sn='" + dev_sn + '\'' +
				", dev_voip_account='" + dev_voip_account + '\'' +
				", dev_type=" + dev_type +
				", orderNum=" + orderNum +
				", username='" + username + '\'' +
				'}';
	}

	/**
	 * The result is an R.string id rather than text and must be resolved through Android
	 * resources. Example: dev_type 31 gives device_type_V620, while the default 2 keeps
	 * device_type_unknow.
	 */
	public int getDevTypeDescribe() {

		int describeId = R.string.device_type_unknow;
		switch (dev_type) {
			case DevKeyBean.DEV_TYPE_VIDEO_H600:
				describeId = R.string.device_type_H600;
				break;
			case DevKeyBean.DEV_TYPE_VIDEO_V610:
				describeId = R.string.device_type_V610;
				break;
			case DevKeyBean.DEV_TYPE_VIDEO_V620:
				describeId = R.string.device_type_V620;
				break;
			case DevKeyBean.DEV_TYPE_VIDEO_V621:
				describeId = R.string.device_type_V621;
				break;
			case DevKeyBean.DEV_TYPE_VIDEO_V500:
				describeId = R.string.device_type_V500;
				break;
			case DevKeyBean.DEV_TYPE_VIDEO_G600:
				describeId = R.string.device_type_G600;
				break;
			case DEV_TYPE_VIDEO_V635:
				describeId = R.string.device_type_V635;
				break;
			case DEV_TYPE_M500:
				describeId = R.string.device_type_M500;
				break;
		}
		return describeId;

	}

}
