/*
 * Serializable bean for one row of the points history. Every field has a getter and a setter, and
 * nothing is derived.
 */
package com.mivato.jlc.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * One record of the customer's points (integral): points consumed or changed into money.
 */
public class IntegralRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	/** What changed the points (order, exchange, cash back ...), as shown. */
	private String changeType;

	/** Points of the change, negative when points went out. */
	private Integer changePoints;

	/** Cash back: money the points were changed into. */
	private BigDecimal pointsRmb;

	/**
	 * When the change happened.
	 */
	private Date changeTime;

	/** What the change concerns, e.g. the order code. */
	private String remark;

	public String getChangeType() {
		return changeType;
	}

	public void setChangeType(String changeType) {
		this.changeType = changeType;
	}

	/**
	 * Boxed, so a row without points returns null rather than 0.
	 */
	public Integer getChangePoints() {
		return changePoints;
	}

	public void setChangePoints(Integer changePoints) {
		this.changePoints = changePoints;
	}

	/**
	 * Filled for a cash back; other rows can leave it null.
	 */
	public BigDecimal getPointsRmb() {
		return pointsRmb;
	}

	public void setPointsRmb(BigDecimal pointsRmb) {
		this.pointsRmb = pointsRmb;
	}

	public Date getChangeTime() {
		return changeTime;
	}

	public void setChangeTime(Date changeTime) {
		this.changeTime = changeTime;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
