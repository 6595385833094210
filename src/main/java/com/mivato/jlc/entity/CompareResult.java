/*
 * Read-only Serializable row of the component comparison. Every field has only a getter, so rows
 * are filled when built and not edited afterwards.
 */
package com.mivato.jlc.entity;

import java.io.Serializable;

/**
 * One line of an SMT order's comparison of its component list with the parts library.
 */
public class CompareResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The outcome of the line, e.g. matched or not found; lines of one outcome form a section. */
	private String result;

	/** Designators of the line, e.g. "R1,R2". */
	private String designator;

	/** Value or comment of the line. */
	private String comment;

	/**
	 * Footprint as listed on the line.
	 */
	private String footprint;

	/** Code of the library component matched; null when none. */
	private String componentCode;

	/**
	 * Name that goes with componentCode.
	 */
	private String componentName;

	public String getResult() {
		return result;
	}

	public String getDesignator() {
		return designator;
	}

	public String getComment() {
		return comment;
	}

	public String getFootprint() {
		return footprint;
	}

	public String getComponentCode() {
		return componentCode;
	}

	public String getComponentName() {
		return componentName;
	}
}
