/*
 * Activity whose init, render and refresh are all empty, so it loads and shows nothing of its own.
 */
package com.mivato.jlc.ui;

import com.mivato.jlc.base.BaseActivity;

public class SmtToolsActivity extends BaseActivity {

	@Override
	public void init() {}

	@Override
	public void render(Object[] data) {}

	@Override
	public void refresh() {}
}
