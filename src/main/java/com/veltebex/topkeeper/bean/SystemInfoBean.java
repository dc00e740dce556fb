/*
 * Value holder for one device's settings and counters, keyed by username and devMac. The numeric
 * fields are ints that start at 0, so a bean that was never filled cannot be told apart from one
 * that holds real zeros.
 */
package com.veltebex.topkeeper.bean;

/**
 * 门禁设备系统信息, table device_system_info.
 */
public class SystemInfoBean {

	private String username;
	private String devMac;
	private int wiegand;
	private int openDelay;
	private int regCardNum;
	private int regPhoneNum;
	private int version;
	private int controlWay;
	private int maxContainer;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDevMac() {
		return devMac;
	}

	public void setDevMac(String devMac) {
		this.devMac = devMac;
	}

	public int getWiegand() {
		return wiegand;
	}

	public void setWiegand(int wiegand) {
		this.wiegand = wiegand;
	}

	public int getOpenDelay() {
		return openDelay;
	}

	public void setOpenDelay(int openDelay) {
		this.openDelay = openDelay;
	}

	public int getRegCardNum() {
		return regCardNum;
	}

	public void setRegCardNum(int regCardNum) {
		this.regCardNum = regCardNum;
	}

	public int getRegPhoneNum() {
		return regPhoneNum;
	}

	public void setRegPhoneNum(int regPhoneNum) {
		this.regPhoneNum = regPhoneNum;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getControlWay() {
		return controlWay;
	}

	public void setControlWay(int controlWay) {
		this.controlWay = controlWay;
	}

	public int getMaxContainer() {
		return maxContainer;
	}

	public void setMaxContainer(int maxContainer) {
		this.maxContainer = maxContainer;
	}

}
