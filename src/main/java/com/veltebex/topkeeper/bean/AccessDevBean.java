/*
 * Holds one access device row for a user, as read from and written to the local device table, with
 * plain getters and setters for each column. Screens look a row up by username and serial, then
 * pass it to AccessDevConverter.toSdkDevice to build device commands. getDevFuncMap parses the
 * comma-separated function column into a set-like map, and toString prints every field.
 */
package com.veltebex.topkeeper.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * 门禁设备 (a door controller the user holds a key for), table access_dev_table.
 */
public class AccessDevBean {

	/**
	 * The owning account. Together with devSn it identifies a row when screens call findDevice.
	 */
	private String username;
	private String devSn;
	/**
	 * Together with username, this is the key for the saved system-info record.
	 */
	private String devMac;
	/**
	 * When empty or null, device lists show the serial in the name slot instead.
	 */
	private String devName;
	private String startDate;
	private String endDate;
	private String eKey;
	private int devType;
	private int encrytion;
	private int netWorkSupport;
	private int openType;
	private int privilege;
	private int verified;
	private int useCount;
	private int orderNum;
	/**
	 * A raw comma-separated command list. Read it through getDevFuncMap instead of splitting by
	 * hand.
	 */
	private String function;
	private int enable;
	private String devManagerPassword;
	private String dbname_company;
	private int door_no;
	private String cardno;
	/**
	 * 1 means the device is picked for shake-to-open, and any other value means not picked.
	 */
	private int shakeOpen;
	private int autoOpen;
	private String section;
	private String sectionkey;
	private String devResPhone;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDevSn() {
		return devSn;
	}

	public void setDevSn(String devSn) {
		this.devSn = devSn;
	}

	public String getDevMac() {
		return devMac;
	}

	public void setDevMac(String devMac) {
		this.devMac = devMac;
	}

	public String getDevName() {
		return devName;
	}

	public void setDevName(String devName) {
		this.devName = devName;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String geteKey() {
		return eKey;
	}

	public void seteKey(String eKey) {
		this.eKey = eKey;
	}

	public int getDevType() {
		return devType;
	}

	public void setDevType(int devType) {
		this.devType = devType;
	}

	public int getEncrytion() {
		return encrytion;
	}

	public void setEncrytion(int encrytion) {
		this.encrytion = encrytion;
	}

	public int getNetWorkSupport() {
		return netWorkSupport;
	}

	public void setNetWorkSupport(int netWorkSupport) {
		this.netWorkSupport = netWorkSupport;
	}

	public int getOpenType() {
		return openType;
	}

	public void setOpenType(int openType) {
		this.openType = openType;
	}

	public int getPrivilege() {
		return privilege;
	}

	public void setPrivilege(int privilege) {
		this.privilege = privilege;
	}

	public int getVerified() {
		return verified;
	}

	public void setVerified(int verified) {
		this.verified = verified;
	}

	public int getUseCount() {
		return useCount;
	}

	public void setUseCount(int useCount) {
		this.useCount = useCount;
	}

	public int getOrderNum() {
		return orderNum;
	}

	public void setOrderNum(int orderNum) {
		this.orderNum = orderNum;
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public int getEnable() {
		return enable;
	}

	public void setEnable(int enable) {
		this.enable = enable;
	}

	public String getDevManagerPassword() {
		return devManagerPassword;
	}

	public void setDevManagerPassword(String devManagerPassword) {
		this.devManagerPassword = devManagerPassword;
	}

	public String getDbname_company() {
		return dbname_company;
	}

	public void setDbname_company(String dbname_company) {
		this.dbname_company = dbname_company;
	}

	public int getDoor_no() {
		return door_no;
	}

	public void setDoor_no(int door_no) {
		this.door_no = door_no;
	}

	public String getCardno() {
		return cardno;
	}

	public void setCardno(String cardno) {
		this.cardno = cardno;
	}

	public int getShakeOpen() {
		return shakeOpen;
	}

	public void setShakeOpen(int shakeOpen) {
		this.shakeOpen = shakeOpen;
	}

	public int getAutoOpen() {
		return autoOpen;
	}

	public void setAutoOpen(int autoOpen) {
		this.autoOpen = autoOpen;
	}

	public String getSection() {
		return section;
	}

	public void setSection(String section) {
		this.section = section;
	}

	public String getSectionkey() {
		return sectionkey;
	}

	public void setSectionkey(String sectionkey) {
		this.sectionkey = sectionkey;
	}

	/**
	 * devResPhone has a getter but no setter in this class, so only code that writes the field
	 * directly can change it.
	 */
	public String getDevResPhone() {
		return devResPhone;
	}

	/**
	 * The device's command set: the function column holds the command names of api.CommandNames
	 * separated by commas, e.g. "temp_pwd,modify_pwd". Never null.
	 */
	public static Map<String, String> getDevFuncMap(String function) {
		// Keys and values are the same trimmed name, so the map acts as a set, and containsKey
		// answers whether a command is supported.
		Map<String, String> map = new HashMap<String, String>();
		if (function != null) {
			// Blank parts are skipped and repeats collapse. For example, " a, ,b,a" yields {a=a,
			// b=b}, and null yields an empty map.
			for (String name : function.split(",")) {
				if (name.trim().length() > 0) {
					map.put(name.trim(), name.trim());
				}
			}
		}
		return map;
	}

	@Override
	public String toString() {
		// All 26 fields are concatenated in declaration order, with null fields printed as "null".
		return "AccessDevBean{" +
				"username=" + username +
				", devSn=" + devSn +
				", devMac=" + devMac +
				", devName=" + devName +
				", startDate=" + startDate +
				", endDate=" + endDate +
				", eKey=" + eKey +
				", devType=" + devType +
				", encrytion=" + encrytion +
				", netWorkSupport=" + netWorkSupport +
				", openType=" + openType +
				", privilege=" + privilege +
				", verified=" + verified +
				", useCount=" + useCount +
				", orderNum=" + orderNum +
				", function=" + function +
				", enable=" + enable +
				", devManagerPassword=" + devManagerPassword +
				", dbname_company=" + dbname_company +
				", door_no=" + door_no +
				", cardno=" + cardno +
				", shakeOpen=" + shakeOpen +
				", autoOpen=" + autoOpen +
				", section=" + section +
				", sectionkey=" + sectionkey +
				", devResPhone=" + devResPhone +
				'}';
	}

}
