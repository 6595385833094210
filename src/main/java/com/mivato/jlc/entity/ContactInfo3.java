/*
 * Read-only Serializable bean for the maker's contacts, grouped by matter (PCB, stencil, parts,
 * staff) and by business or complaint. Each group has some of person, phone and QQ. All fields
 * have getters only, are shown as received and may be null.
 */
package com.mivato.jlc.entity;

import java.io.Serializable;

/**
 * The maker's contacts shown on the contact screen: business and complaint contacts for PCB,
 * stencil, parts and staff matters.
 */
public class ContactInfo3 implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * PCB business contact; there are no PCB complaint fields.
	 */
	private String pcbBusinessPerson;

	private String pcbBusinessPhone;

	private String pcbBusinessQq;

	/**
	 * Stencil business has person, phone and QQ; the stencil complaint fields below have person
	 * and phone only.
	 */
	private String steelBusinessPerson;

	private String steelBusinessPhone;

	private String steelBusinessQq;

	private String steelComplainPerson;

	private String steelComplainPhone;

	/**
	 * Parts business has a phone and QQ but no person field.
	 */
	private String partsBusinessPhone;

	private String partsBusinessQq;

	private String partsComplainPerson;

	private String partsComplainPhone;

	/**
	 * Staff complaints have a person and a phone only.
	 */
	private String staffComplainPerson;

	private String staffComplainPhone;

	public String getPcbBusinessPerson() {
		return pcbBusinessPerson;
	}

	public String getPcbBusinessPhone() {
		return pcbBusinessPhone;
	}

	public String getPcbBusinessQq() {
		return pcbBusinessQq;
	}

	public String getSteelBusinessPerson() {
		return steelBusinessPerson;
	}

	public String getSteelBusinessPhone() {
		return steelBusinessPhone;
	}

	public String getSteelBusinessQq() {
		return steelBusinessQq;
	}

	public String getSteelComplainPerson() {
		return steelComplainPerson;
	}

	public String getSteelComplainPhone() {
		return steelComplainPhone;
	}

	public String getPartsBusinessPhone() {
		return partsBusinessPhone;
	}

	public String getPartsBusinessQq() {
		return partsBusinessQq;
	}

	public String getPartsComplainPerson() {
		return partsComplainPerson;
	}

	public String getPartsComplainPhone() {
		return partsComplainPhone;
	}

	public String getStaffComplainPerson() {
		return staffComplainPerson;
	}

	public String getStaffComplainPhone() {
		return staffComplainPhone;
	}
}
