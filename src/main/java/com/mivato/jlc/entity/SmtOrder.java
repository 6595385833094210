/*
 * Holds one SMT assembly order as the server reports it: identity, dates, status and remarks, the
 * number of sets and the layer to assemble, the money with its fee items, the PCB order being
 * assembled and its schedule steps. Only the checked flag has a setter, so every other field is
 * filled by deserialization.
 */
package com.mivato.jlc.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * An SMT (assembly) order: its own state, fees and schedule, and the PCB order it assembles.
 */
public class SmtOrder implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;

	private String orderCode;

	private Date orderDate;

	private Date expectDate;

	private String status;

	private String orderRemark;

	private String verifyRemark;

	/** Number of sets to assemble. */
	private Integer pasteNum;

	private String pasteLayer;

	private BigDecimal money;

	/**
	 * Fee items are kept as the server sent them; nothing in this class totals them or checks them
	 * against money.
	 */
	private List<FeeItem> fees;

	private PcbOrder pcbOrder;

	private List<ScheduleNode> scheduleNodes;

	/** Selection in a list. */
	private boolean checked;

	public Integer getId() {
		return id;
	}

	public String getOrderCode() {
		return orderCode;
	}

	public Date getOrderDate() {
		return orderDate;
	}

	public Date getExpectDate() {
		return expectDate;
	}

	public String getStatus() {
		return status;
	}

	public String getOrderRemark() {
		return orderRemark;
	}

	public String getVerifyRemark() {
		return verifyRemark;
	}

	public Integer getPasteNum() {
		return pasteNum;
	}

	public String getPasteLayer() {
		return pasteLayer;
	}

	public BigDecimal getMoney() {
		return money;
	}

	public List<FeeItem> getFees() {
		return fees;
	}

	public PcbOrder getPcbOrder() {
		return pcbOrder;
	}

	public List<ScheduleNode> getScheduleNodes() {
		return scheduleNodes;
	}

	public boolean isChecked() {
		return checked;
	}

	/**
	 * Selection state for a list screen; the field is not transient, so it is serialized with the
	 * rest of the bean.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
