/*
 * Pairs a trace time and message with a map of view layout values. putAttribute creates the map
 * lazily on first use, and getAttribute tolerates its absence, so callers never create the map
 * themselves.
 */
package com.mivato.jlc.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One point of a parcel's trace: when and what happened. The logistic screen keeps the layout
 * position of each point's view in the attributes, which are not part of the data.
 */
public class LogisticTrace implements Serializable {

	private static final long serialVersionUID = 1L;

	private Date time;

	private String message;

	/** Layout values of the view; null until the first is stored. */
	private transient Map<String, Object> attributes;

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Returns the map itself, so changes made through it show up in getAttribute. Because the map
	 * is transient, it comes back null after Java deserialization, and putAttribute then rebuilds
	 * it.
	 */
	public Map<String, Object> getAttributes() {
		return attributes;
	}

	/** Stores a layout value of the point's view (e.g. "top"). */
	public void putAttribute(String key, Object value) {
		if (attributes == null) {
			attributes = new HashMap<String, Object>();
		}
		attributes.put(key, value);
	}

	/** Returns a stored layout value, or null. */
	public Object getAttribute(String key) {
		return attributes == null ? null : attributes.get(key);
	}
}
