/*
 * Holds one notice kind with read-only type, title, memo and allowed flag. allowed is a primitive,
 * so it reads false when it was never given.
 */
package com.mivato.jlc.entity;

import java.io.Serializable;

/**
 * A kind of notice (or SMS) that the customer can allow or refuse.
 */
public class NoticeCustom implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer type;

	private String title;

	private String memo;

	private boolean allowed;

	public Integer getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getMemo() {
		return memo;
	}

	public boolean isAllowed() {
		return allowed;
	}
}
