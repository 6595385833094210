/*
 * Holds one choice item whose name and value are fixed by the constructor and can be changed
 * later, and whose label can be set. The other columns (code, detail, remark, flag, refundFlag)
 * have getters but no setters, and the class has no logic of its own.
 */
package com.mivato.jlc.entity;

import java.io.Serializable;

/**
 * A choice item: a name shown to the user and the value sent to the server, with the extra
 * columns that some choice lists carry (code, label, detail, flags, remark). Invoice types,
 * express products, provinces, layers and settle types all come as such items.
 */
public class InvoiceType implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private String value;

	private String code;

	private String label;

	/** For invoice types "name|travel|tax|unit". */
	private String detail;

	private String remark;

	private String flag;

	private String refundFlag;

	/**
	 * This is the only constructor, so every item starts from a name and a value. Neither is
	 * checked, so either may still be null.
	 */
	public InvoiceType(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getCode() {
		return code;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDetail() {
		return detail;
	}

	public String getRemark() {
		return remark;
	}

	public String getFlag() {
		return flag;
	}

	public String getRefundFlag() {
		return refundFlag;
	}
}
