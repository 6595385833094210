package com.mivato.jlc.entity;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

/**
 * Receiving address of the customer: receiver, phone, province, city and the street details.
 */
public class ReceiverInfo implements Serializable {

	private static final long serialVersionUID = 1L;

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

	/** Another name for {@link #getReceiverName()}. */
	public String getName() {
		return receiverName;
	}

	/** Another name for {@link #setReceiverName(String)}. */
	public void setName(String receiverName) {
		this.receiverName = receiverName;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/** Another name for {@link #getPhone()}. */
	public String getLinkPhone() {
		return phone;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	/** Another name for {@link #getProvince()}. */
	public String getAddressProvince() {
		return province;
	}

	/** Another name for {@link #getProvince()}. */
	public String getRegion() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	/** Another name for {@link #getCity()}. */
	public String getAddressCity() {
		return city;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	/** Another name for {@link #getDetails()}. */
	public String getDetail() {
		return details;
	}

	/** Another name for {@link #getDetails()}. */
	public String getAddressDetail() {
		return details;
	}

	/** Another name for {@link #getDetails()}. */
	public String getAddressDetails() {
		return details;
	}

	/** Another name for {@link #setDetails(String)}. */
	public void setAddressDetails(String details) {
		this.details = details;
	}

	/** Another name for {@link #getDetails()}. */
	public String getAddress() {
		return details;
	}

	/** Another name for {@link #setDetails(String)}. */
	public void setAddress(String details) {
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
