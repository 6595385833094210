/*
 * Serializable bean for one saved order contact, keyed by id. It pairs the ordering contact with
 * the technical contact, each with a phone. The setters use shorter names than the fields, e.g.
 * setOrderName for orderLinkName and setTechnicPhone for technicLinkPhone, so look up writes by
 * the setter name.
 */
package com.mivato.jlc.entity;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

/**
 * Order contacts: the person who places orders and the technical contact, each with a phone.
 * One of the customer's saved contacts can be the default.
 */
public class ContactInfo2 implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Boxed, so a contact not yet saved can carry null.
	 */
	private Integer id;

	/** Name of the ordering contact. */
	private String orderLinkName;

	private String orderLinkPhone;

	/** Name of the technical contact. */
	private String technicLinkName;

	private String technicLinkPhone;

	/** Whether this is the default contact. */
	@SerializedName("default")
	private boolean defaulted;

	/**
	 * Null for a contact with no stored id.
	 */
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getOrderLinkName() {
		return orderLinkName;
	}

	/** Sets {@code orderLinkName}. */
	public void setOrderName(String orderLinkName) {
		this.orderLinkName = orderLinkName;
	}

	public String getOrderLinkPhone() {
		return orderLinkPhone;
	}

	/** Sets {@code orderLinkPhone}. */
	public void setOrderPhone(String orderLinkPhone) {
		this.orderLinkPhone = orderLinkPhone;
	}

	public String getTechnicLinkName() {
		return technicLinkName;
	}

	/** Sets {@code technicLinkName}. */
	public void setTechnicName(String technicLinkName) {
		this.technicLinkName = technicLinkName;
	}

	public String getTechnicLinkPhone() {
		return technicLinkPhone;
	}

	/** Sets {@code technicLinkPhone}. */
	public void setTechnicPhone(String technicLinkPhone) {
		this.technicLinkPhone = technicLinkPhone;
	}

	/** Returns {@code defaulted}. */
	public boolean getDefault() {
		// The JSON key is "default", a Java keyword, so @SerializedName maps it onto the field
		// defaulted; a missing key leaves it false.
		return defaulted;
	}

	/** Sets {@code defaulted}. */
	public void setDefault(boolean defaulted) {
		// Changes only this bean; the flags on the customer's other contacts stay as they are.
		this.defaulted = defaulted;
	}
}
