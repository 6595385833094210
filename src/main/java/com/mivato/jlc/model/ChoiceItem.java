/*
 * Pairs a shown label with a stored value for a choice list; the constructor fixes both, and
 * checked starts false with no setter in this class.
 */
package com.mivato.jlc.model;

import java.io.Serializable;

/**
 * One option of a choice list: the label shown, the value kept, and whether it is checked.
 */
public class ChoiceItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String label;
	private String value;
	private boolean checked;

	public ChoiceItem(String label, String value) {
		this.label = label;
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}

	public boolean isChecked() {
		return checked;
	}
}
