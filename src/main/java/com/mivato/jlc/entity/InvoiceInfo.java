/*
 * Serializable bean for the customer's invoice details, with parallel fields for the same facts
 * under different names (company and companyName, phone and phoneNumber, account, bankAccount and
 * bankNum). Only company, taxCode, address, phone, bank and account have setters. The invoice
 * type, the receiver and the PCB, stencil, SMT and total amounts are read-only.
 */
package com.mivato.jlc.entity;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Invoice details of the customer (title, tax code, address, phone, bank and account), with the
 * invoice type and the invoiceable amounts; also an invoice application's receiver.
 */
public class InvoiceInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private InvoiceType invoiceType;

	private String company;

	/**
	 * Read-only; setCompany writes company, not this field.
	 */
	private String companyName;

	private String taxCode;

	private String address;

	private String phone;

	/**
	 * Read-only; setPhone writes phone, not this field.
	 */
	private String phoneNumber;

	/** Bank where the account is held. */
	private String bank;

	/** Bank account number. */
	private String account;

	/**
	 * Read-only, like bankNum; the editable account number is account.
	 */
	private String bankAccount;

	private String bankNum;

	private String receiverName;

	private String receiverPhone;

	private String receiverAddress;

	private BigDecimal pcbMoney;

	private BigDecimal steelMoney;

	private BigDecimal smtMoney;

	/**
	 * Taken as received; it is not computed from pcbMoney, steelMoney and smtMoney here.
	 */
	private BigDecimal totalMoney;

	public InvoiceType getInvoiceType() {
		return invoiceType;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getTaxCode() {
		return taxCode;
	}

	public void setTaxCode(String taxCode) {
		this.taxCode = taxCode;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getBank() {
		return bank;
	}

	public void setBank(String bank) {
		this.bank = bank;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getBankAccount() {
		return bankAccount;
	}

	public String getBankNum() {
		return bankNum;
	}

	public String getReceiverName() {
		return receiverName;
	}

	public String getReceiverPhone() {
		return receiverPhone;
	}

	public String getReceiverAddress() {
		return receiverAddress;
	}

	public BigDecimal getPcbMoney() {
		return pcbMoney;
	}

	public BigDecimal getSteelMoney() {
		return steelMoney;
	}

	public BigDecimal getSmtMoney() {
		return smtMoney;
	}

	public BigDecimal getTotalMoney() {
		return totalMoney;
	}
}
