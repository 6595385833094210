package com.mivato.jlc.ui;

/**
 * 网页通知画面的回调
 */
public interface ViewCallback {

	/**
	 * 网页已加载完成
	 */
	void onLoadFinished();
}
