/*
 * Plain holder for one row of the message table. TimerMsgReceiver fills it from a server JSON item
 * and MessageDao writes it, and MessageDao also rebuilds it from a cursor column by column.
 */
package com.veltebex.topkeeper.bean;

/**
 * 消息, table message (the send time is column sender_time).
 */
public class MessageBean {

	/**
	 * The local account that owns the message; MessageDao stores it in column USERNAME and filters
	 * per-user queries on it.
	 */
	private String username;
	/**
	 * Server-side id; TimerMsgReceiver collects the saved ids and sends them back to the server.
	 */
	private int id;
	private String sender;
	private String sendTime;
	private int msgImageType;
	private String msgImageContent;
	private String content;
	private String doorNo;
	/**
	 * 0 or 1 as MessageDao uses it; an int field starts at 0, so a bean whose read is never set is
	 * stored as unread.
	 */
	private int read;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	public int getMsgImageType() {
		return msgImageType;
	}

	public void setMsgImageType(int msgImageType) {
		this.msgImageType = msgImageType;
	}

	public String getMsgImageContent() {
		return msgImageContent;
	}

	public void setMsgImageContent(String msgImageContent) {
		this.msgImageContent = msgImageContent;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDoorNo() {
		return doorNo;
	}

	public void setDoorNo(String doorNo) {
		this.doorNo = doorNo;
	}

	public int getRead() {
		return read;
	}

	public void setRead(int read) {
		this.read = read;
	}

}
