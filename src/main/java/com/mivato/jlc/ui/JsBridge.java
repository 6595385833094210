/*
 * Lets page JavaScript call loadFinished, annotated with @JavascriptInterface, which simply
 * forwards to the ViewCallback given to the constructor.
 */
package com.mivato.jlc.ui;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * 网页中的 JS 调用的接口(绑定名 phoneClient)
 */
public class JsBridge {

	private final ViewCallback callback;

	public JsBridge(Context context, ViewCallback callback) {
		this.callback = callback;
	}

	/**
	 * 页面加载完成时由页面调用
	 */
	@JavascriptInterface
	public void loadFinished() {
		callback.onLoadFinished();
	}
}
