/*
 * Read-only Serializable record of a supplementary payment owed on an order. It carries the
 * order's identity, the amounts, and the verify and pay states as text codes. orderType tells
 * which kind of order orderId points to.
 */
package com.mivato.jlc.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Supplementary payment (debt) record of an order: what is owed and why, and whether it is
 * verified and paid.
 */
public class DebtOrder implements Serializable {

	/**
	 * Held at 1 so that instances serialized before a compatible field change can still be read
	 * back.
	 */
	private static final long serialVersionUID = 1L;

	/** Id of the supplementary payment record. */
	private String supplyId;

	/** Id of the order that owes the money. */
	private String orderId;

	/** "0" or "1" for PCB orders, "2" for stencil orders. */
	private String orderType;

	private String fileName;

	private Date orderDate;

	/**
	 * Amount of the whole order; debtMoney is the amount this record asks for.
	 */
	private BigDecimal orderMoney;

	private BigDecimal debtMoney;

	/**
	 * Kind of debt as text, with debtReason giving the reason.
	 */
	private String debtType;

	private String debtReason;

	/** "wait", "pass" or "no". */
	private String verifyState;

	/** "wait" or "done". */
	private String payState;

	public String getSupplyId() {
		return supplyId;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getOrderType() {
		return orderType;
	}

	public String getFileName() {
		return fileName;
	}

	public Date getOrderDate() {
		return orderDate;
	}

	public BigDecimal getOrderMoney() {
		return orderMoney;
	}

	public BigDecimal getDebtMoney() {
		return debtMoney;
	}

	public String getDebtType() {
		return debtType;
	}

	public String getDebtReason() {
		return debtReason;
	}

	/**
	 * One of the codes named on the field; compare with equals, since other text may arrive.
	 */
	public String getVerifyState() {
		return verifyState;
	}

	public String getPayState() {
		return payState;
	}
}
