/*
 * Edits one PCB order passed in as the serializable extra "pcb". init fills the board-count and
 * remark fields from it. save validates the count, writes both fields into the same order object,
 * asks for confirmation and sends request 2117 carrying the whole order. render handles the reply:
 * "success" shows a toast, sets result 1004 and finishes; any other text is shown as the error.
 * Navigation and the loading dialog are locked while the request runs and are released in every
 * branch of render.
 */
package com.mivato.jlc.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.PcbOrder;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.StringUtils;

/**
 * PCB订单修改：订单列表以 "pcb" 传入要修改的订单(2116 的回复)，可改板子数量和订单备注，
 * 保存(2117)成功后以 1004 返回，列表随之刷新。
 */
public class PcbOrderEditActivity extends BaseActivity {

	/** 保存成功的返回码 */
	public static final int RESULT_CODE_EDIT = 1004;

	private PcbOrder order;
	private EditText countText;
	private EditText remarkText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.pcb_order_edit);
		countText = (EditText) findViewById(R.id.txt_count);
		remarkText = (EditText) findViewById(R.id.txt_order_remark);
		findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		init();
	}

	@Override
	public void init() {
		order = (PcbOrder) getIntent().getSerializableExtra("pcb");
		((TextView) findViewById(R.id.tv_pcb_file)).setText(order.getFileName());
		((TextView) findViewById(R.id.tv_order_status)).setText(order.getOrderStatus());
		// A missing count shows an empty field rather than "null".
		countText.setText(order.getCount() == null ? "" : String.valueOf(order.getCount()));
		remarkText.setText(order.getOrderRemark());
	}

	/**
	 * 保存修改：板子数量必填
	 */
	private void save() {
		DialogUtils.hideKeyboard(this);
		String count = countText.getText().toString().trim();
		// The trimmed text is parsed, so "0" and negative numbers are rejected along with blank
		// input, and focus moves back to the count field.
		if (StringUtils.isEmpty(count) || Integer.parseInt(count) <= 0) {
			Toast.makeText(this, R.string.prompt_stencil_count, Toast.LENGTH_SHORT).show();
			countText.requestFocus();
			return;
		}
		// The order object is changed before the dialog, so it already holds the new values even
		// if the user declines; the next save sends whatever the fields hold then.
		order.setCount(Integer.valueOf(count));
		order.setOrderRemark(remarkText.getText().toString());
		DialogUtils.showConfirm(this, R.string.confirm_update, new ConfirmCallback() {
			@Override
			public void onConfirm(Context context) {
				// Navigation is disabled so the screen cannot be left while the save is pending;
				// render turns it back on.
				TitleHeader.setNavigationEnabled(PcbOrderEditActivity.this, null, false);
				DialogUtils.showLoading(PcbOrderEditActivity.this);
				ServerRequest request = new ServerRequest(2117, 1002);
				request.put("pcb", order);
				RequestDispatcher.dispatch(PcbOrderEditActivity.this, request);
			}
		});
	}

	@Override
	public void render(Object[] params) {
		// params[1] is the session status; for a valid session params[2] is either "success" or a
		// message that is shown as-is.
		String status = (String) params[1];
		if (status.equals("session_valid")) {
			String result = (String) params[2];
			if ("success".equals(result)) {
				Toast.makeText(this, R.string.note_update_success, Toast.LENGTH_SHORT).show();
				setResult(RESULT_CODE_EDIT);
				finish();
			} else {
				Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
			}
		} else if (status.equals("communicate_error")) {
			Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
		}
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}

	@Override
	public void refresh() {
		// A refresh re-reads the order from the Intent and overwrites any unsaved edits in the
		// fields.
		init();
	}
}
