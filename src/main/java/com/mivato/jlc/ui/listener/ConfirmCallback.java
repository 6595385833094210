/*
 * Both handlers receive a Context when they are called, so an implementation need not hold one
 * itself.
 */
package com.mivato.jlc.ui.listener;

import android.content.Context;

/**
 * Answer of a confirm dialog. onConfirm runs on the positive button, onCancel on the negative
 * one and does nothing unless overridden.
 */
public abstract class ConfirmCallback {

	public abstract void onConfirm(Context context);

	public void onCancel(Context context) {
	}
}
