/*
 * Plain Serializable holder for an order's shipping choice. Each selection is kept as a value and
 * a label set by separate setters, so both must be updated together, and every field is null until
 * set.
 */
package com.mivato.jlc.model;

import java.io.Serializable;

/**
 * Shipping chosen for an order: the region ("in" or "out" of the province) and the express
 * company, each as value and label.
 */
public class ExpressInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** "in" or "out" of the province. */
	private String provinceValue;
	private String provinceLabel;
	private String companyValue;
	private String companyLabel;
	/**
	 * area is a free string, like the others null until setArea is called.
	 */
	private String area;

	public String getProvinceValue() {
		return provinceValue;
	}

	public void setProvinceValue(String provinceValue) {
		this.provinceValue = provinceValue;
	}

	public String getProvinceLabel() {
		return provinceLabel;
	}

	public void setProvinceLabel(String provinceLabel) {
		this.provinceLabel = provinceLabel;
	}

	public String getCompanyValue() {
		return companyValue;
	}

	public void setCompanyValue(String companyValue) {
		this.companyValue = companyValue;
	}

	public String getCompanyLabel() {
		return companyLabel;
	}

	public void setCompanyLabel(String companyLabel) {
		this.companyLabel = companyLabel;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}
}
