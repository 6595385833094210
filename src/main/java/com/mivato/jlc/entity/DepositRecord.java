/*
 * Serializable bean used for two lists. Recharge records (id, amount, type, approval, arrival,
 * banks in and out) have getters only. Balance journal entries (change type, amount, time and
 * resulting balance) have setters as well.
 */
package com.mivato.jlc.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Recharge (deposit) record of the imprest account.
 */
public class DepositRecord implements Serializable {

	/**
	 * Held at 1 so that instances serialized before a compatible field change can still be read
	 * back.
	 */
	private static final long serialVersionUID = 1L;

	private String rechargeId;

	private BigDecimal rechargeMoney;

	/**
	 * How the money was paid in, as text.
	 */
	private String rechargeType;

	/**
	 * Approval state as the server words it.
	 */
	private String approveStatus;

	/** Whether the money has arrived. */
	private Boolean arrive;

	/**
	 * When the recharge was written down.
	 */
	private Date writeDate;

	/**
	 * Fee charged on the recharge, in yuan.
	 */
	private BigDecimal handlingCharge;

	private BigDecimal needMoney;

	private String dealPerson;

	/** Bank the money went into. */
	private String intoBankName;

	/**
	 * Account the money went into, with intoBankName.
	 */
	private String intoAccountNumber;

	/** Bank the money came from. */
	private String routBankName;

	/**
	 * Account the money came from, with routBankName.
	 */
	private String routAccountNumber;

	/** Journal entry: what changed the balance (recharge, payment, refund ...). */
	private String changeType;

	/** Journal entry: amount of the change, negative when money went out. */
	private BigDecimal changeMoney;

	private Date changeTime;

	/** Journal entry: balance after the change. */
	private BigDecimal balance;

	public String getRechargeId() {
		return rechargeId;
	}

	public BigDecimal getRechargeMoney() {
		return rechargeMoney;
	}

	public String getRechargeType() {
		return rechargeType;
	}

	public String getApproveStatus() {
		return approveStatus;
	}

	/**
	 * Boxed Boolean behind an is-prefix getter: it returns null when the arrival is unknown, so
	 * unboxing it directly throws a NullPointerException.
	 */
	public Boolean isArrive() {
		return arrive;
	}

	public Date getWriteDate() {
		return writeDate;
	}

	public BigDecimal getHandlingCharge() {
		return handlingCharge;
	}

	public BigDecimal getNeedMoney() {
		return needMoney;
	}

	public String getDealPerson() {
		return dealPerson;
	}

	public String getIntoBankName() {
		return intoBankName;
	}

	public String getIntoAccountNumber() {
		return intoAccountNumber;
	}

	public String getRoutBankName() {
		return routBankName;
	}

	public String getRoutAccountNumber() {
		return routAccountNumber;
	}

	public String getChangeType() {
		return changeType;
	}

	public void setChangeType(String changeType) {
		this.changeType = changeType;
	}

	public BigDecimal getChangeMoney() {
		return changeMoney;
	}

	public void setChangeMoney(BigDecimal changeMoney) {
		this.changeMoney = changeMoney;
	}

	public Date getChangeTime() {
		return changeTime;
	}

	public void setChangeTime(Date changeTime) {
		this.changeTime = changeTime;
	}

	public BigDecimal getBalance() {
		return balance;
	}

	public void setBalance(BigDecimal balance) {
		this.balance = balance;
	}
}
