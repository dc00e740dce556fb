/*
 * Value holder for one contact entry with six text fields and nothing else; toString lists every
 * field for logging.
 */
package com.veltebex.topkeeper.bean;

/**
 * 物业联系方式, table property_list.
 */
public class PropertyBean {

	private String propertyName;
	private String contactNumber;
	private String address;
	private String community;
	private String communityCode;
	private String username;

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getContactNumber() {
		return contactNumber;
	}

	public void setContactNumber(String contactNumber) {
		this.contactNumber = contactNumber;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCommunity() {
		return community;
	}

	public void setCommunity(String community) {
		this.community = community;
	}

	public String getCommunityCode() {
		return communityCode;
	}

	public void setCommunityCode(String communityCode) {
		this.communityCode = communityCode;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public String toString() {
		// String concatenation prints a null field as the word null, so a bean with only a name
		// set shows as "PropertyBean{propertyName=X, contactNumber=null, ...}".
		return "PropertyBean{" +
				"propertyName=" + propertyName +
				", contactNumber=" + contactNumber +
				", address=" + address +
				", community=" + community +
				", communityCode=" + communityCode +
				", username=" + username +
				'}';
	}

}
