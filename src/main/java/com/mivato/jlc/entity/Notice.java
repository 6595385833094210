/*
 * Holds a received notice in fields that are read-only apart from title, content and time. getData
 * turns the notice's JSON text into an object on demand.
 */
package com.mivato.jlc.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notice pushed to the customer and kept on the device. Its type tells which screen it opens
 * (1002 stencil audit, 1003 PCB audit, 1005 stencil schedule, 1006 PCB schedule, 1007 shortage),
 * and its data names the order.
 */
public class Notice implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;

	private Integer type;

	/** Extra data as JSON text, e.g. {"order_id":"12"}. */
	private String data;

	private String title;

	private String content;

	/** When the notice came, as shown (e.g. 2024-05-06 10:20). */
	private String noticeTime;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getNoticeTime() {
		return noticeTime;
	}

	public void setNoticeTime(String noticeTime) {
		this.noticeTime = noticeTime;
	}

	public Integer getId() {
		return id;
	}

	public Integer getType() {
		return type;
	}

	/** Returns the extra data as a JSON object, or null when there is none or it is not valid. */
	public JSONObject getData() {
		// Null and empty text return null before any parsing is tried. Invalid text is caught and
		// also returns null, so a caller cannot tell missing data from malformed data.
		if (data == null || data.length() == 0) {
			return null;
		}
		try {
			// A new JSONObject is parsed on every call, so edits to the returned object never
			// change the stored data text.
			return new JSONObject(data);
		} catch (JSONException e) {
			return null;
		}
	}
}
