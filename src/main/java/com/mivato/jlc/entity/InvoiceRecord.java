package com.mivato.jlc.entity;

import java.io.Serializable;

/**
 * Invoice application record; its file can be downloaded once the invoice is issued.
 */
public class InvoiceRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	private String applyRecordId;

	private String invoiceId;

	public String getApplyRecordId() {
		return applyRecordId;
	}

	public String getInvoiceId() {
		return invoiceId;
	}
}
