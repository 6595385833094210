/*
 * Holds a service and one order for it as a bean. The fields that describe the service, provider
 * and states are read-only, while the values a buyer fills in (amount, money, contact, remark,
 * refund reason and money, rating) have setters. The four can* methods return the stored flags and
 * compute nothing. Each is a primitive that defaults to false, so a flag that was never given
 * reads as false.
 */
package com.mivato.jlc.entity;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A third-party service offered to customers and the orders placed for it: the service and
 * its provider (facilitator), the buyer, the amount, and the pay, refund, deposit and evaluation
 * states.
 */
public class ServiceOrder implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Id of the service. */
	private String id;

	/**
	 * id is text, while orderId and the money fields are typed. The service and the order each
	 * have their own id.
	 */
	private Integer orderId;

	private String orderCode;

	/**
	 * Kept as text rather than a Date, so it is shown as given and never parsed.
	 */
	private String orderDate;

	private String type;

	private String serviceType;

	private String serviceCategory;

	private String serviceName;

	private String content;

	private String serviceContent;

	private String location;

	/** Page describing the service. */
	private String url;

	private String facilitator;

	private String facilitatorName;

	private String facilitatorPhone;

	private String facilitatorQq;

	/**
	 * price and servicePrice are separate values, and the class computes no total from either of
	 * them and the amount.
	 */
	private BigDecimal price;

	private BigDecimal servicePrice;

	/** Quantity being bought. */
	private Integer amount;

	/**
	 * buyAmount is a separate field from amount: setAmount never changes what getBuyAmount
	 * returns.
	 */
	private Integer buyAmount;

	/**
	 * Likewise, money has a setter only and totalMoney a getter only; neither is computed from
	 * price and amount.
	 */
	private BigDecimal money;

	private BigDecimal totalMoney;

	/** Contact of the customer who buys. */
	private ContactInfo customer;

	/**
	 * A read-only contact; setContact writes customer, never buyer.
	 */
	private ContactInfo buyer;

	private String remark;

	/** Pay state as HTML text. */
	private String payState;

	private String payDate;

	/**
	 * The deposit and refund states are text with getters only. The class does not link them to
	 * canDeposit or canRefund.
	 */
	private String depositState;

	private String depositAuditState;

	private String refundState;

	private String refundAuditRemark;

	private String refundReason;

	/**
	 * Set together with setRefundReason through its own setter. Neither has a getter here, and
	 * both are independent of the refund state text.
	 */
	private BigDecimal refundMoney;

	/** Rating from 1 to 5; 0 when not rated. */
	private int evaluateScore;

	private String evaluateContent;

	private boolean canPay;

	private boolean canRefund;

	private boolean canEvaluate;

	/** Sales record: whether the seller can ask for settlement of it. */
	private boolean canDeposit;

	public String getId() {
		return id;
	}

	public Integer getOrderId() {
		return orderId;
	}

	public String getOrderCode() {
		return orderCode;
	}

	public String getOrderDate() {
		return orderDate;
	}

	public String getType() {
		return type;
	}

	public String getServiceType() {
		return serviceType;
	}

	public String getServiceCategory() {
		return serviceCategory;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getContent() {
		return content;
	}

	public String getServiceContent() {
		return serviceContent;
	}

	public String getLocation() {
		return location;
	}

	public String getUrl() {
		return url;
	}

	public String getFacilitator() {
		return facilitator;
	}

	public String getFacilitatorName() {
		return facilitatorName;
	}

	public String getFacilitatorPhone() {
		return facilitatorPhone;
	}

	public String getFacilitatorQq() {
		return facilitatorQq;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public BigDecimal getServicePrice() {
		return servicePrice;
	}

	public void setAmount(Integer amount) {
		this.amount = amount;
	}

	public Integer getBuyAmount() {
		return buyAmount;
	}

	public void setMoney(BigDecimal money) {
		this.money = money;
	}

	public BigDecimal getTotalMoney() {
		return totalMoney;
	}

	public ContactInfo getCustomer() {
		return customer;
	}

	/** Sets {@code customer}. */
	public void setContact(ContactInfo customer) {
		// Named setContact, but it writes customer, and getCustomer reads the same field back.
		this.customer = customer;
	}

	public ContactInfo getBuyer() {
		return buyer;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getPayState() {
		return payState;
	}

	public String getPayDate() {
		return payDate;
	}

	public String getDepositState() {
		return depositState;
	}

	public String getDepositAuditState() {
		return depositAuditState;
	}

	public String getRefundState() {
		return refundState;
	}

	public String getRefundAuditRemark() {
		return refundAuditRemark;
	}

	public void setRefundReason(String refundReason) {
		this.refundReason = refundReason;
	}

	public void setRefundMoney(BigDecimal refundMoney) {
		this.refundMoney = refundMoney;
	}

	public int getEvaluateScore() {
		return evaluateScore;
	}

	/**
	 * Stores the value as given; keeping it within 0 to 5 is left to the caller.
	 */
	public void setEvaluateScore(int evaluateScore) {
		this.evaluateScore = evaluateScore;
	}

	public String getEvaluateContent() {
		return evaluateContent;
	}

	public void setEvaluateContent(String evaluateContent) {
		this.evaluateContent = evaluateContent;
	}

	/** Whether the order can still be paid. */
	public boolean canPay() {
		// Named after the field rather than with a get or is prefix, so JavaBeans introspection
		// does not treat it as a property getter.
		return canPay;
	}

	/** Whether a refund can be asked for. */
	public boolean canRefund() {
		return canRefund;
	}

	/** Whether the buyer can rate the service. */
	public boolean canEvaluate() {
		return canEvaluate;
	}

	/** Whether settlement can be asked for (sales records). */
	public boolean canDeposit() {
		return canDeposit;
	}
}
