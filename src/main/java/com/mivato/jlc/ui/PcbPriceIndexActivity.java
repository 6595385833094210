/*
 * Collects the first step of a PCB quote (layer, width, length and panel count) and passes them on
 * as a new PcbOrder to PcbPriceNextActivity. init requests the layer options, and render fills the
 * layer combo box only when the reply reports "session_valid". The count cannot be typed:
 * releasing a touch on it opens ScountActivity for a result, and that field and the next button
 * are disabled meanwhile. onActivityResult writes the chosen count back and re-enables both
 * controls.
 */
package com.mivato.jlc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.PcbOrder;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.NumberUtils;
import com.mivato.jlc.util.utils.StringUtils;

public class PcbPriceIndexActivity extends BaseActivity {

	private ComboBox stencilLayerBox;
	private TextView stencilWidthText;
	private TextView stencilLengthText;
	private TextView stencilCountText;
	private Button nextButton;
	private Button cancelButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.pcb_price_index);
		
		// 初始化控件
		stencilLayerBox = (ComboBox)super.findViewById(R.id.cb_stencil_layer);
		stencilWidthText = (TextView)super.findViewById(R.id.txt_stencil_width);
		stencilLengthText = (TextView)super.findViewById(R.id.txt_stencil_length);
		stencilCountText = (TextView)super.findViewById(R.id.txt_stencil_count);
		
		// 初始化事件
		stencilCountText.setKeyListener(null);
		stencilCountText.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Acts only when the finger is released; returning false leaves the rest of the
				// touch handling to the view.
				if(event.getAction() == MotionEvent.ACTION_UP) {
					PcbPriceIndexActivity.this.openScountPicker();
				}
				return false;
			}
		});
		stencilCountText.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View view) {
				// Returning true consumes the long press, so the field's default long-press
				// handling does not run.
				return true;
			}
		});
		
		nextButton = (Button)super.findViewById(R.id.btn_next);
		nextButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				PcbPriceIndexActivity.this.submitForm();
			}
		});
		
		cancelButton = (Button)super.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				PcbPriceIndexActivity.this.finish();
			}
		});
		
		// 初始化
		this.init();
	}
	
	/**
	 * 页面返回事件
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result 1001 for request 1001 writes the count. Any other result leaves the text as
		// it was, yet the button and the field are re-enabled in every case, so the form is never
		// left locked.
		if(requestCode == 1001){
			switch(resultCode) {
			case 1001:
				stencilCountText.setText(data.getStringExtra("scount"));
				break;
			}
		}
		
		this.nextButton.setEnabled(true);
		this.stencilCountText.setEnabled(true);
	}
	
	/**
	 * 初始化
	 */
	@Override
	public void init() {
		// 取消导航标题
		TitleHeader.setNavigationEnabled(this, null, false);
		// 显示加载
		DialogUtils.showLoading(this);
		// 异步加载下拉项
		RequestDispatcher.dispatch(this, new ServerRequest(9001, 1002));
	}
	
	/**
	 * 加载下拉项
	 */
	@Override
	public void render(Object[] singleValues) {
		String returnCode = (String)singleValues[1];
		
		if(returnCode.equals("session_valid")) {
			// The layer box is filled only after a successful reply; on an error it stays empty
			// and a toast explains why.
			this.stencilLayerBox.loadItems(10, 10);
		}else if(returnCode.equals("communicate_error")) {
			Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
		}else {
			Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
		}
		
		// 恢复导航标题
		TitleHeader.setNavigationEnabled(this, null, true);
		// 隐藏加载
		DialogUtils.hideLoading(this);
	}
	
	/**
	 * 刷新页面
	 */
	@Override
	public void refresh() {
		// Clears the inputs before reloading so that a refresh starts from an empty form.
		this.clearForm();
		this.init();
	}
	
	/**
	 * 打开拼板数目选择页面
	 */
	private void openScountPicker() {
		// 禁用拼板选择框
		this.stencilCountText.setEnabled(false);
		
		Intent intent = new Intent(this, ScountActivity.class);
		// The current count goes out as "checked"; it is an empty string the first time the picker
		// opens.
		intent.putExtra("checked", stencilCountText.getText().toString());
		super.startActivityForResult(intent, 1001);
	}
	
	/**
	 * 清空表单
	 */
	private void clearForm() {
		this.stencilLayerBox.resetValue();
		this.stencilWidthText.setText("");
		this.stencilLengthText.setText("");
		this.stencilCountText.setText("");
	}
	
	/**
	 * 提交表单
	 */
	private void submitForm() {
		DialogUtils.hideKeyboard(this);
		
		String layer = this.stencilLayerBox.getValue();
		String width = this.stencilWidthText.getText().toString();
		String length = this.stencilLengthText.getText().toString();
		String count = this.stencilCountText.getText().toString();
		
		// 验证表单
		if(StringUtils.isEmpty(layer)) {
			Toast.makeText(this, R.string.prompt_stencil_layer, Toast.LENGTH_SHORT).show();
			this.stencilLayerBox.requestFocus();
		}else if(StringUtils.isEmpty(width)) {
			Toast.makeText(this, R.string.prompt_stencil_width, Toast.LENGTH_SHORT).show();
			this.stencilWidthText.requestFocus();
		}else if(StringUtils.isEmpty(length)) {
			Toast.makeText(this, R.string.prompt_stencil_length, Toast.LENGTH_SHORT).show();
			this.stencilLengthText.requestFocus();
		}else if(StringUtils.isEmpty(count)) {
			Toast.makeText(this, R.string.prompt_stencil_count, Toast.LENGTH_SHORT).show();
			this.stencilCountText.requestFocus();
			// A missing count disables next and opens the picker directly; onActivityResult
			// re-enables the button when the picker returns.
			this.nextButton.setEnabled(false);
			this.openScountPicker();
		}else {
			PcbOrder pcb = new PcbOrder();
			// Integer.parseInt throws on anything that is not a whole number. Width and length are
			// typed text, so they go through NumberUtils.parseNumber instead.
			pcb.setLayer(Integer.parseInt(layer));
			pcb.setWidth(NumberUtils.parseNumber(width));
			pcb.setLength(NumberUtils.parseNumber(length));
			pcb.setCount(Integer.parseInt(count));
			// The next screen reads the order back under the same "pcb" key.
			super.startActivity(new Intent(this, PcbPriceNextActivity.class).putExtra("pcb", pcb));
		}
	}

}
