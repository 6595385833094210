package com.mivato.jlc.ui;

import com.mivato.jlc.base.BaseActivity;

/**
 * 钢网PDF问题提交(画面由其业务一并完成)
 */
public class PdfProblemActivity extends BaseActivity {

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
