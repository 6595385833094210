/*
 * Carries the fields of two kinds of row in one bean: refund rows and after-sale remark rows, each
 * with plain getters and setters. toString is the only logic; it builds the display text of a
 * remark row from whichever of its fields are present.
 */
package com.mivato.jlc.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import com.mivato.jlc.util.utils.DateUtils;

/**
 * One remark of an after-sale or refund record.
 */
public class RemarkRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Refund: code of the order refunded. */
	private String orderCode;

	/** Refund: file name of the order. */
	private String fileName;

	/**
	 * toString does not use orderDate; only remarkDate is shown there.
	 */
	private Date orderDate;

	private BigDecimal refundMoney;

	/** Refund: where the money goes back to (imprest, original account ...). */
	private String refundType;

	private String refundStatus;

	/** After-sale remark: when it was written. */
	private Date remarkDate;

	/** After-sale remark: whether it has been dealt with, as shown (e.g. 已处理). */
	private String dealState;

	/** After-sale remark: what the customer wrote. */
	private String remark;

	public String getOrderCode() {
		return orderCode;
	}

	public void setOrderCode(String orderCode) {
		this.orderCode = orderCode;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Date getOrderDate() {
		return orderDate;
	}

	public void setOrderDate(Date orderDate) {
		this.orderDate = orderDate;
	}

	public BigDecimal getRefundMoney() {
		return refundMoney;
	}

	public void setRefundMoney(BigDecimal refundMoney) {
		this.refundMoney = refundMoney;
	}

	public String getRefundType() {
		return refundType;
	}

	public void setRefundType(String refundType) {
		this.refundType = refundType;
	}

	public String getRefundStatus() {
		return refundStatus;
	}

	public void setRefundStatus(String refundStatus) {
		this.refundStatus = refundStatus;
	}

	public Date getRemarkDate() {
		return remarkDate;
	}

	public void setRemarkDate(Date remarkDate) {
		this.remarkDate = remarkDate;
	}

	public String getDealState() {
		return dealState;
	}

	public void setDealState(String dealState) {
		this.dealState = dealState;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * Text of an after-sale remark row: order code, date and deal state on the first line, the
	 * remark below; parts that are missing are left out.
	 */
	@Override
	public String toString() {
		// A single builder holds the whole result, and the remark is appended to it as well, after
		// a newline.
		StringBuilder head = new StringBuilder();
		if (orderCode != null && orderCode.length() > 0) {
			head.append(orderCode);
		}
		if (remarkDate != null) {
			// A separator is added only when something precedes it, so the text never starts with
			// spaces or a newline.
			if (head.length() > 0) {
				head.append("  ");
			}
			// Minutes are the finest unit shown, so seconds are dropped.
			head.append(DateUtils.format(remarkDate, "yyyy-MM-dd HH:mm"));
		}
		if (dealState != null && dealState.length() > 0) {
			if (head.length() > 0) {
				head.append("  ");
			}
			head.append(dealState);
		}
		// Example: orderCode "A1", no date, dealState "done" and remark "late" give "A1  done"
		// followed by a newline and "late". With only the remark set, the result is "late"; with
		// nothing set, it is an empty string.
		if (remark != null && remark.length() > 0) {
			if (head.length() > 0) {
				head.append('\n');
			}
			head.append(remark);
		}
		return head.toString();
	}
}
