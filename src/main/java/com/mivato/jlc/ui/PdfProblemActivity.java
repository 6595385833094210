/*
 * Form for reporting a problem with an order's stencil PDF, where the order arrives as the
 * serializable extra "pdf". init shows the order code and file name. submit requires non-blank
 * text and sends request 2218 with the order id and the remark. Any valid-session reply counts as
 * success: it shows a toast, returns RESULT_OK to the caller and finishes. Errors show a toast,
 * and the screen is unlocked in every case.
 */
package com.mivato.jlc.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.SteelOrderItem;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.StringUtils;

/**
 * 钢网PDF问题提交：订单(extra "pdf")的PDF有问题时填写并提交，提交成功后以 RESULT_OK 返回
 */
public class PdfProblemActivity extends BaseActivity {

	private EditText remarkEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.pdf_problem);
		this.remarkEdit = (EditText) super.findViewById(R.id.txt_remark);
		super.findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		this.init();
	}

	@Override
	public void init() {
		// Order code and file name are joined with two spaces.
		SteelOrderItem pdf = (SteelOrderItem) super.getIntent().getSerializableExtra("pdf");
		((TextView) super.findViewById(R.id.tv_order_code)).setText(pdf.getOrderCode() + "  " + pdf.getSteelFileName());
	}

	@Override
	public void render(Object[] params) {
		String status = (String) params[1];
		if (status.equals("session_valid")) {
			Toast.makeText(this, R.string.note_submit_success, Toast.LENGTH_SHORT).show();
			// RESULT_OK tells the calling screen that a submission went through.
			super.setResult(Activity.RESULT_OK);
			super.finish();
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
	}

	/**
	 * 提交问题
	 */
	private void submit() {
		DialogUtils.hideKeyboard(this);
		String remark = this.remarkEdit.getText().toString();
		// Whitespace-only text is rejected, but the text sent is the untrimmed input.
		if (StringUtils.isEmpty(remark.trim())) {
			Toast.makeText(this, R.string.prompt_pdf_problem, Toast.LENGTH_SHORT).show();
			this.remarkEdit.requestFocus();
			return;
		}
		// The item is read again from the Intent, since no field keeps it after init.
		SteelOrderItem pdf = (SteelOrderItem) super.getIntent().getSerializableExtra("pdf");
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		ServerRequest request = new ServerRequest(2218, 1002);
		// The numeric order id is sent as a String.
		request.put("orderId", String.valueOf(pdf.getOrderId()));
		request.put("remark", remark);
		RequestDispatcher.dispatch(this, request);
	}
}
