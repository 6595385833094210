/*
 * Holds dialog helpers. AlertDialogBuilder changes AlertDialog.Builder so that create() itself
 * shows the dialog before returning it.
 */
package com.mivato.jlc.ui.module;

import android.app.AlertDialog;
import android.content.Context;

/**
 * 对话框辅助类
 */
public final class DialogHelper {

	private DialogHelper() {
	}

	/**
	 * 提示框构造器：create() 建好对话框后立即显示，调用者只需保留返回的对话框（用于之后关闭）。
	 */
	public static class AlertDialogBuilder extends AlertDialog.Builder {

		public AlertDialogBuilder(Context context) {
			super(context);
		}

		/**
		 * 创建并显示对话框
		 */
		@Override
		public AlertDialog create() {
			AlertDialog dialog = super.create();
			dialog.show();
			return dialog;
		}

		/**
		 * 与 create() 相同：创建并显示对话框（只显示一次）
		 */
		@Override
		public AlertDialog show() {
			// Routing through the overridden create() means the dialog is shown once. Every call
			// to create() or show() builds and shows a new dialog.
			return this.create();
		}
	}
}
