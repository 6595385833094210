/*
 * Debug screen whose text box is handed to a DebugReceiver. The receiver is registered at the end
 * of onCreate for the jlc.broadcast.receiver.debug action and unregistered in onDestroy. The clear
 * button empties the text box.
 */
package com.mivato.jlc.ui;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.ui.receiver.DebugReceiver;

/**
 * 调试页
 */
public class DebugActivity extends BaseActivity {

	private Button sendButton; // 发送按钮
	private Button clearButton; // 清空按钮
	private EditText contentInput; // 内容输入框

	/**
	 * Kept so that onDestroy can unregister the same instance that onCreate registered.
	 */
	private DebugReceiver debugReceiver; // 接收器

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.debug);

		this.contentInput = (EditText) super.findViewById(R.id.txt_content);
		this.sendButton = (Button) super.findViewById(R.id.btn_send);
		this.clearButton = (Button) super.findViewById(R.id.btn_clear);

		// 发送按钮点击事件(无操作)
		this.sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		// 清空事件逻辑
		this.clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				contentInput.setText("");
			}
		});
		// 注册调试广播
		this.debugReceiver = new DebugReceiver(contentInput);
		// Only broadcasts with exactly this action reach the receiver, which was built around
		// contentInput.
		IntentFilter filter = new IntentFilter("jlc.broadcast.receiver.debug");
		super.registerReceiver(this.debugReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 解注册调试广播
		if (this.debugReceiver != null) {
			// The null check covers the case where onCreate stopped before the receiver was
			// created; unregistering a receiver that was never registered throws
			// IllegalArgumentException.
			super.unregisterReceiver(this.debugReceiver);
		}
	}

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
