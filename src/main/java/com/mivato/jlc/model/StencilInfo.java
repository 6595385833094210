/*
 * Serializable holder of the stencil options picked for a PCB order. Its counts are wrapper types
 * and may be null, the sizes use BigDecimal, and the boolean flags start false.
 */
package com.mivato.jlc.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Stencil chosen for a PCB order on PcbOrderStencilActivity: its type and name, the panel
 * layout (rows along X and Y, technic border "yes"/"no", size in centimetres) and the count.
 */
public class StencilInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * stencilType and stencilName are set separately, so both need updating together when the
	 * choice changes.
	 */
	private String stencilType;
	private String stencilName;
	private Integer totalCount;
	/** Technic border, "yes" or "no". */
	private String border;
	/**
	 * Integer rather than int, so arithmetic with numberX or numberY must handle null first.
	 */
	private Integer numberX;
	private Integer numberY;
	/**
	 * BigDecimal keeps decimal sizes exact, so 10.5 stays 10.5 rather than a binary approximation.
	 * Compare with compareTo, since equals also checks scale and treats 10.5 and 10.50 as
	 * different.
	 */
	private BigDecimal length;
	private BigDecimal width;
	private boolean panel;
	private boolean setPanel;
	private boolean circaPanel;
	/**
	 * A primitive, so it reads false until setSingle(true) is called.
	 */
	private boolean single;
	private String remark;
	private String rank;
	private boolean merge;
	private boolean reload;

	public String getStencilType() {
		return stencilType;
	}

	public void setStencilType(String stencilType) {
		this.stencilType = stencilType;
	}

	public String getStencilName() {
		return stencilName;
	}

	public void setStencilName(String stencilName) {
		this.stencilName = stencilName;
	}

	public Integer getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(Integer totalCount) {
		this.totalCount = totalCount;
	}

	public String getBorder() {
		return border;
	}

	public void setBorder(String border) {
		this.border = border;
	}

	public Integer getNumberX() {
		return numberX;
	}

	public void setNumberX(Integer numberX) {
		this.numberX = numberX;
	}

	public Integer getNumberY() {
		return numberY;
	}

	public void setNumberY(Integer numberY) {
		this.numberY = numberY;
	}

	public BigDecimal getLength() {
		return length;
	}

	public void setLength(BigDecimal length) {
		this.length = length;
	}

	public BigDecimal getWidth() {
		return width;
	}

	public void setWidth(BigDecimal width) {
		this.width = width;
	}

	public void setPanel(boolean panel) {
		this.panel = panel;
	}

	public void setSetPanel(boolean setPanel) {
		this.setPanel = setPanel;
	}

	public void setCircaPanel(boolean circaPanel) {
		this.circaPanel = circaPanel;
	}

	public boolean isSingle() {
		return single;
	}

	public void setSingle(boolean single) {
		this.single = single;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getRank() {
		return rank;
	}

	public boolean isMerge() {
		return merge;
	}

	public boolean isReload() {
		return reload;
	}
}
