/*
 * Loads the Java2C native library when the class initializes, and declares getCryptKey as native
 * code.
 */
package com.mivato.jlc.util.sec;

/**
 * JNI 操作
 * */
public class JNIUtils {

	static {
		System.loadLibrary("Java2C");
	}

	/**
	 * 动态获取秘钥
	 * */
	public native String getCryptKey();
}
