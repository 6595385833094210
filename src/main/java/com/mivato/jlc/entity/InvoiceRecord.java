/*
 * Serializable bean for one row of the invoice application list. applyRecordId and invoiceId have
 * getters only; the other fields have setters as well.
 */
package com.mivato.jlc.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Invoice application record; its file can be downloaded once the invoice is issued.
 */
public class InvoiceRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Id of the application itself, separate from invoiceId.
	 */
	private String applyRecordId;

	private String invoiceId;

	private Date applyTime;

	/** Name of the invoice type applied for. */
	private String invoiceType;

	/**
	 * Amount applied for, in yuan.
	 */
	private BigDecimal invoiceMoney;

	/** Progress of the application, as the server words it. */
	private String invoiceStatus;

	/** Whether the invoice is issued, so that its file can be downloaded. */
	private boolean issued;

	public String getApplyRecordId() {
		return applyRecordId;
	}

	public String getInvoiceId() {
		return invoiceId;
	}

	public Date getApplyTime() {
		return applyTime;
	}

	public void setApplyTime(Date applyTime) {
		this.applyTime = applyTime;
	}

	public String getInvoiceType() {
		return invoiceType;
	}

	public void setInvoiceType(String invoiceType) {
		this.invoiceType = invoiceType;
	}

	public BigDecimal getInvoiceMoney() {
		return invoiceMoney;
	}

	public void setInvoiceMoney(BigDecimal invoiceMoney) {
		this.invoiceMoney = invoiceMoney;
	}

	public String getInvoiceStatus() {
		return invoiceStatus;
	}

	public void setInvoiceStatus(String invoiceStatus) {
		this.invoiceStatus = invoiceStatus;
	}

	/**
	 * A primitive, so a record with no issued value reads as false.
	 */
	public boolean isIssued() {
		return issued;
	}

	public void setIssued(boolean issued) {
		this.issued = issued;
	}
}
