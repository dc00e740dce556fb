/*
 * Holds one user-card mapping row: username, company database name, card number, a section key and
 * a section index, each with a getter and setter and a bracketed toString.
 */
package com.veltebex.topkeeper.bean;

/**
 * 用户表中可能存在的几个标志用户的主键值 若这些值还不能够找出该用户的唯一标志用户的主键值，
 * 这个就是最后的一个标志用户的主键值，为匹配以往系统而添加的新表，这个表的字段也会跟着新的一些标志用户主键值的字段而变化。
 */

public class UsersCardDom {

	private String username = null;
	private String dbname_company = null;
	private String cardno = null;
	private String section_key = null;
	/**
	 * Starts at -1 rather than 0, so a bean whose section was never set differs from one set to
	 * section 0.
	 */
	private int section = -1;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDbname_company() {
		return dbname_company;
	}

	public void setDbname_company(String dbname_company) {
		this.dbname_company = dbname_company;
	}

	public String getCardno() {
		return cardno;
	}

	public void setCardno(String cardno) {
		this.cardno = cardno;
	}

	public String getSection_key() {
		return section_key;
	}

	public void setSection_key(String section_key) {
		this.section_key = section_key;
	}

	public int getSection() {
		return section;
	}

	public void setSection(int section) {
		this.section = section;
	}

	/**
	 * Prints section_key as stored, alongside the card number.
	 */
	@Override
	public String toString() {
		return "UsersCardDom [username=" + username + ", dbname_company="
				+ dbname_company + ", cardno=" + cardno + ", section_key="
				+ section_key + ", section=" + section + "]";
	}

}
