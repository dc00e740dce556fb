/*
 * Holds a user's profile, credentials and door-opening preferences: login fields, identity, token,
 * PIN, card number, personal details, and the shake and auto-open settings with their sensitivity,
 * distance and quiet-period values. Every member is a plain getter or setter over a private field,
 * with no validation or derived state. The ON and OFF constants name the 0 and 1 values that
 * shake_open and auto_open hold, and toString prints every field.
 */
package com.veltebex.topkeeper.bean;

/**
 * 用户信息
 */

public class UserBean {

	public static final String USER_IDENTITY = "com.intelligoo.app.domain.UserDom.USER_IDENTITY";

	/**
	 * Only two values, 0 and 1, are defined here; no field in this class holds them, so the flag
	 * is stored wherever callers keep it.
	 */
	public static final  int MD5_NO = 0;// MD5加密密码
	public  static final int MD5_YES = 1;

	/**
	 * shake_open and auto_open default to 1, that is SHAKE_OFF and AUTO_OPEN_OFF, so both features
	 * start disabled until a setter changes them.
	 */
	public static final int AUTO_OPEN_ON = 0;//自动开门
	public static final int AUTO_OPEN_OFF = 1;

	public static final int SHAKE_ON = 0;//摇一摇开门
	public static final int SHAKE_OFF = 1;

	private String userName = null;
	private String passWord = null;
	private String nickName = null;
	private String clientID = null;
	/**
	 * This boolean is kept separately from the int shake_open flag. The two are not linked here,
	 * so setting one leaves the other unchanged.
	 */
	private boolean shake_button = false;// 摇一摇开关状态
	/**
	 * Kept as a String, so the numeric codes arrive and leave as text.
	 */
	private String identity = null;// 1:普通用户 ;3:长期启用用户; 5:中心用户; 7和9:所有开锁功能都不能用
	private String token_pwd = null;// "toke_"+宿舍授权秘钥+秘钥版本
	private String pin = null;
	private String cardno = null;
	/**
	 * A String rather than an int, so it cannot be compared directly with the int flag constants.
	 */
	private String auto_upload_event = null; // 判断 开门、开门回复是否自动上传
	
	
	private String imagePath;
	// 公司 全名
	private String fullName;
	private String gender;
	private String birthday; //生日
	private String createDate; //创建时间
	private String idCard; //公民身份证号码  身份证号
	private String face;
	

	// 开闸设置 从 user表中读取
	private int shake_open = 1;// 摇一摇开门 0是开，1是关
	/**
	 * Shake sensitivity, defaulting to 60; the setter enforces no range.
	 */
	private int shake_open_progress = 60;// 灵敏度
	private int auto_open = 1;// 自动开门 0是开，1是关
	/**
	 * Distance setting for auto open, defaulting to 30; like the other progress value it is taken
	 * as given.
	 */
	private int auto_open_progress = 30;// 距离
	/**
	 * Defaults to 1, off. auto_open_space_time holds the length of the quiet period this switch
	 * controls, defaulting to 30.
	 */
	private int enable_auto_open_space = 1;// 自动开门开启后，返回通信中心设备，不触发自动开门 0是开，1是关
	private int auto_open_space_time = 30;// 禁触发时间

	
	
	
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassWord() {
		return passWord;
	}

	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getClientID() {
		return clientID;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public boolean isShake_button() {
		return shake_button;
	}

	public void setShake_button(boolean shake_button) {
		this.shake_button = shake_button;
	}

	public String getToken_pwd() {
		return token_pwd;
	}

	public void setToken_pwd(String token_pwd) {
		this.token_pwd = token_pwd;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getCardno() {
		return cardno;
	}

	public void setCardno(String cardno) {
		this.cardno = cardno;
	}

	public String getAuto_upload_event() {
		return auto_upload_event;
	}

	public void setAuto_upload_event(String auto_upload_event) {
		this.auto_upload_event = auto_upload_event;
	}

	public int getShake_open() {
		return shake_open;
	}

	public void setShake_open(int shake_open) {
		this.shake_open = shake_open;
	}

	public int getShake_open_progress() {
		return shake_open_progress;
	}

	public void setShake_open_progress(int shake_open_progress) {
		this.shake_open_progress = shake_open_progress;
	}

	public int getAuto_open() {
		return auto_open;
	}

	public void setAuto_open(int auto_open) {
		this.auto_open = auto_open;
	}

	public int getAuto_open_progress() {
		return auto_open_progress;
	}

	public void setAuto_open_progress(int auto_open_progress) {
		this.auto_open_progress = auto_open_progress;
	}

	public int getEnable_auto_open_space() {
		return enable_auto_open_space;
	}

	public void setEnable_auto_open_space(int enable_auto_open_space) {
		this.enable_auto_open_space = enable_auto_open_space;
	}

	public int getAuto_open_space_time() {
		return auto_open_space_time;
	}

	public void setAuto_open_space_time(int auto_open_space_time) {
		this.auto_open_space_time = auto_open_space_time;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}


	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getIdCard() {
		return idCard;
	}

	public void setIdCard(String idCard) {
		this.idCard = idCard;
	}
	public String getFace() {
		return face;
	}
	public void setFace(String face) {
		this.face = face;
	}

	/**
	 * Prints every field, including passWord, pin, token_pwd and idCard, so the output carries
	 * those values as stored.
	 */
	@Override
	public String toString() {
		return "UserBean{" +
				"userName='" + userName + '\'' +
				", passWord='" + passWord + '\'' +
				", nickName='" + nickName + '\'' +
				", clientID='" + clientID + '\'' +
				", shake_button=" + shake_button +
				", identity='" + identity + '\'' +
				", token_pwd='" + token_pwd + '\'' +
				", pin='" + pin + '\'' +
				", cardno='" + cardno + '\'' +
				", auto_upload_event='" + auto_upload_event + '\'' +
				", imagePath='" + imagePath + '\'' +
				", fullName='" + fullName + '\'' +
				", gender='" + gender + '\'' +
				", birthday='" + birthday + '\'' +
				", createDate='" + createDate + '\'' +
				", idCard='" + idCard + '\'' +
				", face='" + face + '\'' +
				", shake_open=" + shake_open +
				", shake_open_progress=" + shake_open_progress +
				", auto_open=" + auto_open +
				", auto_open_progress=" + auto_open_progress +
				", enable_auto_open_space=" + enable_auto_open_space +
				", auto_open_space_time=" + auto_open_space_time +
				'}';
	}
}
