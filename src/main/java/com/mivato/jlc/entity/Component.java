/*
 * Read-only Serializable entry of the parts library. Its fields have getters only, and standard,
 * category and value are the fields the library's filters match on.
 */
package com.mivato.jlc.entity;

import java.io.Serializable;

/**
 * An electronic component of the SMT parts library.
 */
public class Component implements Serializable {

	private static final long serialVersionUID = 1L;

	private String componentCode;

	private String componentName;

	/** Library the component belongs to (the "standard" filter). */
	private String standard;

	/** Category (the "ic_category" filter). */
	private String category;

	/** Value, e.g. "10K" (the "ic_value" filter). */
	private String value;

	/**
	 * Package footprint. Unlike the three fields above, it is not marked as a filter.
	 */
	private String footprint;

	public String getComponentCode() {
		return componentCode;
	}

	public String getComponentName() {
		return componentName;
	}

	public String getStandard() {
		return standard;
	}

	public String getCategory() {
		return category;
	}

	public String getValue() {
		return value;
	}

	public String getFootprint() {
		return footprint;
	}
}
