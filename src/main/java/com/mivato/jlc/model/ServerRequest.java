/*
 * Carries one request from a screen to RequestDispatcher. The code becomes the "/app/<code>" path
 * and render's first element, the session type decides whether render gets a status slot, and the
 * params become form fields.
 */
package com.mivato.jlc.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One request to the server: its request code, whether it needs a session, and its params.
 * RequestDispatcher sends it and hands the reply to the screen's render, whose [0] is the
 * request code.
 */
public class ServerRequest {

	/** Session type of requests sent without a session (version check, log-in ...). */
	public static final int NO_SESSION = 1001;
	/** Session type of requests that need the logged-in session. */
	public static final int SESSION = 1002;

	private final int requestCode;
	private final int sessionType;
	/**
	 * A HashMap, so put replaces an earlier value under the same key; toFields leaves out null
	 * values and sends a Page as pageIndex and pageSize.
	 */
	private final Map<String, Object> params = new HashMap<String, Object>();

	/**
	 * @param requestCode the request code, echoed back as render's [0]
	 * @param sessionType {@link #NO_SESSION} or {@link #SESSION}
	 */
	public ServerRequest(int requestCode, int sessionType) {
		this.requestCode = requestCode;
		this.sessionType = sessionType;
	}

	/**
	 * Sets one param; a list screen puts its adapter's {@link Page} as "page".
	 */
	public void put(String key, Object value) {
		this.params.put(key, value);
	}

	public int getRequestCode() {
		return requestCode;
	}

	public int getSessionType() {
		return sessionType;
	}

	/**
	 * The params as put, in no particular order.
	 */
	public Map<String, Object> getParams() {
		return params;
	}
}
