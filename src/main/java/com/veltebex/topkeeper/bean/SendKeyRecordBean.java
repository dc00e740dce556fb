/*
 * Value holder for one record of a key being sent from a sender to a receiver for a device. Every
 * field, including both times, is kept as an unparsed string.
 */
package com.veltebex.topkeeper.bean;

/**
 * 发送钥匙记录, table sendkey_record (the description is stored in column desription).
 */
public class SendKeyRecordBean {

	private String sender;
	private String devMac;
	private String receiver;
	private String limitTime;
	private String description;
	private String sendTime;

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getDevMac() {
		return devMac;
	}

	public void setDevMac(String devMac) {
		this.devMac = devMac;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public String getLimitTime() {
		return limitTime;
	}

	public void setLimitTime(String limitTime) {
		this.limitTime = limitTime;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	@Override
	public String toString() {
		// Concatenation writes null fields as null rather than skipping them, so every field
		// always appears in the output.
		return "SendKeyRecordBean{" +
				"sender=" + sender +
				", devMac=" + devMac +
				", receiver=" + receiver +
				", limitTime=" + limitTime +
				", description=" + description +
				", sendTime=" + sendTime +
				'}';
	}

}
