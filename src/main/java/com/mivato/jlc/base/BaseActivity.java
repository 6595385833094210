/*
 * Base screen for the app's activities: each instance registers itself with ActivityStack when
 * created and removes itself when destroyed, and it finishes itself on resume when
 * DialogUtils.isActive reports false. The back key goes through back(), which closes any
 * TitleHeader popup before finishing, and subclasses supply init, render and refresh.
 */
package com.mivato.jlc.base;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;

public abstract class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActivityStack.getInstance().add(this);
		Log.e("activity", this.getClass().getSimpleName());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This check runs on every resume, not only the first, so the screen can close itself when
		// the user returns to it.
		if (!DialogUtils.isActive(this)) {
			super.finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.getInstance().remove(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The base back() always returns true, so the super call below runs only if a subclass
			// override returns false.
			if (back()) {
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	public void filter() {
	}

	public boolean back() {
		TitleHeader.dismissActivePopup();
		super.finish();
		return true;
	}

	/**
	 * 初始化方法
	 */
	public abstract void init();

	/**
	 * 接收远程调用方法
	 * 
	 * @param params
	 *            消息参数列表
	 */
	public abstract void render(Object[] params);

	/**
	 * 刷新(清空表单、重新初始化)
	 */
	public abstract void refresh();

}
