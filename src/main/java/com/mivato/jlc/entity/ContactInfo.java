/*
 * Serializable bean for two shapes of contact data. The first is the customer's company contacts,
 * editable through setters, with the level and points that have getters only. The second is the
 * name, phone and qq of a buyer on a service order. Nothing is derived; each getter returns the
 * field as stored, null when absent.
 */
package com.mivato.jlc.entity;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Contact details of a customer: the company's linker, phones, fax, e-mail and QQ, with the
 * customer level and points; also the buyer's name, phone and QQ on a service order.
 */
public class ContactInfo implements Serializable {

	/**
	 * Held at 1 so that instances serialized before a compatible field change can still be read
	 * back.
	 */
	private static final long serialVersionUID = 1L;

	private String companyName;

	private String linkerName;

	private String linkPhone;

	/**
	 * Getter only, so unlike linkPhone it cannot be changed through this class.
	 */
	private String linkMobile;

	private String linkFax;

	private String linkEmail;

	private String linkQq;

	/**
	 * Level as text, read-only like the points fields below.
	 */
	private String customerLevel;

	/**
	 * Boxed, so a missing count stays null rather than 0; unboxing a null count throws a
	 * NullPointerException.
	 */
	private Integer basicPoints;

	/**
	 * Boxed like basicPoints and read-only.
	 */
	private Integer consumePoints;

	/** Value of the points in yuan. */
	private BigDecimal pointsRmb;

	/**
	 * Buyer fields of a service order, kept apart from the company contact fields above.
	 */
	private String name;

	private String phone;

	private String qq;

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getLinkerName() {
		return linkerName;
	}

	public void setLinkerName(String linkerName) {
		this.linkerName = linkerName;
	}

	public String getLinkPhone() {
		return linkPhone;
	}

	public void setLinkPhone(String linkPhone) {
		this.linkPhone = linkPhone;
	}

	public String getLinkMobile() {
		return linkMobile;
	}

	public String getLinkFax() {
		return linkFax;
	}

	public void setLinkFax(String linkFax) {
		this.linkFax = linkFax;
	}

	public String getLinkEmail() {
		return linkEmail;
	}

	public void setLinkEmail(String linkEmail) {
		this.linkEmail = linkEmail;
	}

	public String getLinkQq() {
		return linkQq;
	}

	public void setLinkQq(String linkQq) {
		this.linkQq = linkQq;
	}

	public String getCustomerLevel() {
		return customerLevel;
	}

	public Integer getBasicPoints() {
		return basicPoints;
	}

	public Integer getConsumePoints() {
		return consumePoints;
	}

	public BigDecimal getPointsRmb() {
		return pointsRmb;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}
}
