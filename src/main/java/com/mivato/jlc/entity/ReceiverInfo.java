/*
 * Holds one receiving address as plain fields with getters and setters and no checks: any field
 * may be null except the default flag, which is false unless set. Gson's SerializedName binds the
 * JSON key "default" to the field defaulted, because default is a Java keyword and cannot name a
 * field. For the same reason, its accessors are getDefault and setDefault.
 */
package com.mivato.jlc.entity;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

/**
 * Receiving address of the customer: receiver, phone, province, city and the street details.
 */
public class ReceiverInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Boxed, so it is null when no id was given.
	 */
	private Integer id;

	private String receiverName;

	private String phone;

	private String province;

	private String city;

	/** Street and house, without province and city. */
	private String details;

	/** Whether this is the default address. */
	@SerializedName("default")
	private boolean defaulted;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getReceiverName() {
		return receiverName;
	}

	public void setReceiverName(String receiverName) {
		this.receiverName = receiverName;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	/** Returns {@code defaulted}. */
	public boolean getDefault() {
		return defaulted;
	}

	/** Sets {@code defaulted}. */
	public void setDefault(boolean defaulted) {
		this.defaulted = defaulted;
	}
}
