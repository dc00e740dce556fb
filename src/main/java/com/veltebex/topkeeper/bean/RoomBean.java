/*
 * Holds one room a user is linked to, with community, building, room identifiers, validity window,
 * QR code, owner contact and numeric attributes such as area, use status, orientation and
 * decoration grade. All fields are public and also reachable through getters and setters, so
 * either route changes the same value. The accessor names mix styles, so a property name taken
 * from an accessor differs from its field in some cases, for example ownerName and roomQrcode
 * against owner_name and room_qrcode.
 */
package com.veltebex.topkeeper.bean;

/**
 * 房间bean
 *
 */

public class RoomBean {

    /**
     * Every field is public, so writes can bypass the setters, and the setters add no checks.
     */
    public String community_code;
	public String community;
	/**
	 * Stored as a bare int; nothing in this class checks it against the four listed kinds.
	 */
	public int relationship;// 房间关联关系类型（1、产权人 2、租户 3、住户成员 4、志愿者）
	public String building;
	public String room_code;
	public String room_name;
	public String room_id;
	/**
	 * The validity window is kept as raw strings. Nothing here parses or compares them, so their
	 * format is whatever the source supplies.
	 */
	public String start_datetime;
	public String end_datetime;
	public String room_qrcode; //房间二维码
	public String owner_name;	//业主姓名
	public String owner_phone;  //业主手机号
	/**
	 * The numeric attributes default to 0 when never set, and 0 is not distinguished from a real
	 * value.
	 */
	public int roomSize;  //房间面积
	public int useStatus;  //房间使用状态
	public int orientation;  //房间朝向
	public int decorGrade;  //装修等级
	public int getRoomSize() {
		return roomSize;
	}
	public void setRoomSize(int roomSize) {
		this.roomSize = roomSize;
	}
	public int getUseStatus() {
		return useStatus;
	}
	public void setUseStatus(int useStatus) {
		this.useStatus = useStatus;
	}
	public int getOrientation() {
		return orientation;
	}
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}
	public int getDecorGrade() {
		return decorGrade;
	}
	public void setDecorGrade(int decorGrade) {
		this.decorGrade = decorGrade;
	}
	public String getOwnerName() {
		return owner_name;
	}
	public void setOwnerName(String owner_name) {
		this.owner_name = owner_name;
	}
	public String getOwnerPhone() {
		return owner_phone;
	}
	public void setOwnerPhone(String owner_phone) {
		this.owner_phone = owner_phone;
	}
	public String getCommunity_code() {
		return community_code;
	}
	public void setCommunity_code(String community_code) {
		this.community_code = community_code;
	}
	public String getCommunity() {
		return community;
	}
	public void setCommunity(String community) {
		this.community = community;
	}
	public String getBuilding() {
		return building;
	}
	public void setBuilding(String building) {
		this.building = building;
	}
	public String getRoom_code() {
		return room_code;
	}
	public void setRoom_code(String room_code) {
		this.room_code = room_code;
	}
	public String getRoom_name() {
		return room_name;
	}
	public void setRoom_name(String room_name) {
		this.room_name = room_name;
	}
	public String getRoom_id() {
		return room_id;
	}
	public void setRoom_id(String room_id) {
		this.room_id = room_id;
	}
	public String getStart_datetime() {
		return start_datetime;
	}
	public void setStart_datetime(String start_datetime) {
		this.start_datetime = start_datetime;
	}
	public String getEnd_datetime() {
		return end_datetime;
	}
	public void setEnd_datetime(String end_datetime) {
		this.end_datetime = end_datetime;
	}
	public void setRelationship(int relationship) {
		this.relationship = relationship;
	}
	public int getRelationship() {
		return relationship;
	}
	public String getRoomQrcode() {
		return room_qrcode;
	}
	public void setRoomQrcode(String room_qrcode) {
		this.room_qrcode = room_qrcode;
	}
	/**
	 * Lists every field in declaration order, including owner name and phone.
	 */
	@Override
	public String toString() {
		return "RoomBean{" +
				"community_code='" + community_code + '\'' +
				", community='" + community + '\'' +
				", relationship=" + relationship +
				", building='" + building + '\'' +
				", room_code='" + room_code + '\'' +
				", room_name='" + room_name + '\'' +
				", room_id='" + room_id + '\'' +
				", start_datetime='" + start_datetime + '\'' +
				", end_datetime='" + end_datetime + '\'' +
				", room_qrcode='" + room_qrcode + '\'' +
				", owner_name='" + owner_name + '\'' +
				", owner_phone='" + owner_phone + '\'' +
				", roomSize=" + roomSize +
				", useStatus=" + useStatus +
				", orientation=" + orientation +
				", decorGrade=" + decorGrade +
				'}';
	}
}
