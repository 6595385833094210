/*
 * Shows the screen that follows a placed PCB order and sends the user on from there. One button
 * and the back action return to the order index, and the other button opens the order list. The
 * "isBackOrder" extra is read after the buttons are wired, and it changes the title only when it
 * is true.
 */
package com.mivato.jlc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.ui.module.TitleHeader;

public class PcbOrderSuccessActivity extends BaseActivity {

	private Button goOnButton;
	private Button viewButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.pcb_order_success);
		
		goOnButton = (Button)super.findViewById(R.id.btn_goon);
		viewButton = (Button)super.findViewById(R.id.btn_view);
		
		// 初始化事件
		goOnButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				PcbOrderSuccessActivity.this.openOrderIndex();
			}
		});
		viewButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				PcbOrderSuccessActivity.this.openOrderList();
			}
		});
		
		// 设置标题
		boolean isBackOrder = super.getIntent().getBooleanExtra("isBackOrder", false);
		// The extra defaults to false when it is absent, so the title from the layout is kept.
		if(isBackOrder) {
			TitleHeader.setTitleResource(this, R.string.title_pcb_back_order);
		}
	}
	
	@Override
	public void init() {}
	
	@Override
	public void render(Object[] singleValues) {}
	
	@Override
	public void refresh() {}
	
	@Override
	public boolean back() {
		// Back always leads to the order index rather than to the previous screen on the stack.
		this.openOrderIndex();
		return true;
	}
	
	private void openOrderIndex() {
		Intent intent = new Intent(this, PcbOrderIndexActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP brings an existing order index to the front and finishes every
		// activity above it, including this one, so this page does not stay on the back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		super.startActivity(intent);
	}
	
	private void openOrderList() {
		Intent intent = new Intent(this, PcbOrderListActivity.class);
		// Hands this class's name to the list screen under the "class" extra.
		intent.putExtra("class", PcbOrderSuccessActivity.class.getName());
		super.startActivity(intent);
	}

}
