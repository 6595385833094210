/*
 * Serializable bean for the imprest account. It has no logic. Account and bank details have
 * getters and setters. Balance, alert settings, times, status and the transfer reply have getters
 * only. The transfer-registration inputs (phone, recharge phone, money, verification code) have
 * setters only. Getters return null for any field left unset, except getWithdrawAllowed, which
 * reads false.
 */
package com.mivato.jlc.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Imprest (prepaid) cash account of the customer, with the bank account that refunds and
 * withdrawals go to. The same bean carries a transfer registration (phone, money, bank) and the
 * server's reply to it (recharge and outstanding amounts, payee account).
 */
public class CashAccount implements Serializable {

	/**
	 * Held at 1 so that instances serialized before a compatible field change can still be read
	 * back.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Holder name of the bank account that refunds and withdrawals go to; editable, like the bank
	 * fields below.
	 */
	private String accountName;

	/**
	 * Number of that bank account, kept as text so that leading zeros and long digit runs survive.
	 */
	private String accountNumber;

	/** Current balance in yuan. */
	private BigDecimal balance;

	private String bankName;

	private String bankBranch;

	private String province;

	private String city;

	/** Phone that withdrawal notices go to. */
	private String depositPhone;

	/**
	 * Getter only, like the alert and status fields after it, so it is filled only when the bean
	 * is built from data, e.g. by reflection.
	 */
	private String colligationPhone;

	/** Phone warned when the balance drops below tipMoney. */
	private String tipPhone;

	/**
	 * Threshold for the tipPhone warning, in yuan; BigDecimal keeps the amount exact.
	 */
	private BigDecimal tipMoney;

	/** Amount payable without a password. */
	private BigDecimal payAmount;

	/**
	 * Read-only, like recentlyTime and status.
	 */
	private Date openingTime;

	/** Time of the latest account movement. */
	private Date recentlyTime;

	private String status;

	/**
	 * A primitive, so a missing value reads as false.
	 */
	private boolean withdrawAllowed;

	/** "yes" when the account may be edited, otherwise the reason shown to the user. */
	private String modifyFlag;

	/** SMS verification code sent with an account change. */
	private String vertifyCode;

	/**
	 * Phone of a transfer registration. It is write-only here, like rechargePhone, money and
	 * vertifyCode, so it is only sent and never read back through this class.
	 */
	private String phone;

	private String rechargePhone;

	/** Amount of a registered transfer. */
	private BigDecimal money;

	/**
	 * Reply to a registration, read-only like needRechargeMoney and the payee fields below.
	 */
	private BigDecimal rechargeMoney;

	private BigDecimal needRechargeMoney;

	/** Payee account name for an online transfer. */
	private String userName;

	/**
	 * Payee account number for an online transfer, paired with userName.
	 */
	private String userAccount;

	private String createBank;

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	/**
	 * balance has no setter, so it can only arrive with the bean's data.
	 */
	public BigDecimal getBalance() {
		return balance;
	}

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public String getBankBranch() {
		return bankBranch;
	}

	public void setBankBranch(String bankBranch) {
		this.bankBranch = bankBranch;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDepositPhone() {
		return depositPhone;
	}

	public void setDepositPhone(String depositPhone) {
		this.depositPhone = depositPhone;
	}

	public String getColligationPhone() {
		return colligationPhone;
	}

	public String getTipPhone() {
		return tipPhone;
	}

	public BigDecimal getTipMoney() {
		return tipMoney;
	}

	public BigDecimal getPayAmount() {
		return payAmount;
	}

	public Date getOpeningTime() {
		return openingTime;
	}

	public Date getRecentlyTime() {
		return recentlyTime;
	}

	public String getStatus() {
		return status;
	}

	public boolean getWithdrawAllowed() {
		return withdrawAllowed;
	}

	public String getModifyFlag() {
		return modifyFlag;
	}

	public void setVertifyCode(String vertifyCode) {
		this.vertifyCode = vertifyCode;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setRechargePhone(String rechargePhone) {
		this.rechargePhone = rechargePhone;
	}

	public void setMoney(BigDecimal money) {
		this.money = money;
	}

	public BigDecimal getRechargeMoney() {
		return rechargeMoney;
	}

	public BigDecimal getNeedRechargeMoney() {
		return needRechargeMoney;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserAccount() {
		return userAccount;
	}

	public String getCreateBank() {
		return createBank;
	}
}
