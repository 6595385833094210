package com.mivato.jlc.ui;

import com.mivato.jlc.base.BaseActivity;

/**
 * PCB订单修改(画面由其业务一并完成)
 */
public class PcbOrderEditActivity extends BaseActivity {

	@Override
	public void init() {
	}

	@Override
	public void render(Object[] params) {
	}

	@Override
	public void refresh() {
	}
}
