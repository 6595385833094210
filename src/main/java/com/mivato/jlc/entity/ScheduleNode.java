/*
 * Holds one schedule step as read-only data plus a lazily created map of view layout values. put
 * creates the map on first use and get tolerates its absence, so callers never need to create it.
 * The map is transient: after Java deserialization it is null again and earlier layout values are
 * gone, which put and get already handle.
 */
package com.mivato.jlc.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One step of an order's production schedule: its name, its code and the time it was done
 * ("-" while it is not reached). The schedule screens keep the layout position of each step's
 * view in the attributes, which are not part of the data.
 */
public class ScheduleNode implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	/** Code of the step, e.g. "send_product". */
	private String code;

	private String time;

	/** Layout values of the view; null until the first is stored. */
	private transient Map<String, Object> attributes;

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public String getTime() {
		return time;
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	/**
	 * Replaces the whole map, and null is allowed; a later put then starts a new map.
	 */
	public void setAttributes(Map<String, Object> attributes) {
		this.attributes = attributes;
	}

	/** Stores a layout value of the node's view (e.g. "top", "width"). */
	public void put(String key, Object value) {
		if (attributes == null) {
			attributes = new HashMap<String, Object>();
		}
		attributes.put(key, value);
	}

	/** Returns a stored layout value, or null. */
	public Object get(String key) {
		return attributes == null ? null : attributes.get(key);
	}
}
