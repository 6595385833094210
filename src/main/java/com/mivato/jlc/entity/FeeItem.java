/*
 * Read-only Serializable line of a price breakdown. All three fields have getters only. value is a
 * BigDecimal, so summing lines stays exact, e.g. 0.1 plus 0.2 gives 0.3.
 */
package com.mivato.jlc.entity;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One line of a price breakdown: the fee's name, its amount in yuan and an optional note.
 */
public class FeeItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private BigDecimal value;

	private String desc;

	public String getName() {
		return name;
	}

	public BigDecimal getValue() {
		return value;
	}

	public String getDesc() {
		return desc;
	}
}
