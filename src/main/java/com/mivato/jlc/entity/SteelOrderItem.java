/*
 * Describes one row in the list of stencil orders whose drawing awaits confirmation, as sent by
 * the server. Only confirmStatus has a setter, so a row's confirmation can be updated locally
 * while every other field stays as the server sent it.
 */
package com.mivato.jlc.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * A stencil order whose PDF drawing waits for the customer's confirmation.
 */
public class SteelOrderItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer orderId;

	private Integer attachType;

	private String settleType;

	/** "yes" once the drawing is confirmed. */
	private String confirmStatus;

	private String orderCode;

	private String steelFileName;

	private Date orderDate;

	public Integer getOrderId() {
		return orderId;
	}

	public Integer getAttachType() {
		return attachType;
	}

	public String getSettleType() {
		return settleType;
	}

	public String getConfirmStatus() {
		return confirmStatus;
	}

	public void setConfirmStatus(String confirmStatus) {
		this.confirmStatus = confirmStatus;
	}

	public String getOrderCode() {
		return orderCode;
	}

	public String getSteelFileName() {
		return steelFileName;
	}

	public Date getOrderDate() {
		return orderDate;
	}
}
