/*
 * A thin wrapper that writes an error-level entry, including the throwable's stack trace, through
 * android.util.Log.
 */
package com.mivato.jlc.util.log;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtil {

	/**
	 * 输出错误日志及异常堆栈
	 */
	public static void error(String tag, String message, Throwable throwable) {
		Log.e(tag, message, throwable);
	}
}
