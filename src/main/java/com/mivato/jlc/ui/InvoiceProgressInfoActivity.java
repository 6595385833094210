/*
 * Shows the progress details of one invoice application. init disables navigation, shows a loading
 * dialog and sends request 3210 carrying the invoiceId and invoiceApplyRecordId intent extras
 * through RequestDispatcher. render takes a results array (request code, status string, payload)
 * and fills the company, tax, bank and receiver text views from the InvoiceInfo payload. refresh
 * simply repeats init.
 */
package com.mivato.jlc.ui;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.InvoiceInfo;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;

/**
 * 发票进度条页面逻辑类
 */
public class InvoiceProgressInfoActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.invoice_progress_info);
		init();
	}
	
	@Override
	public void init() {
		// Navigation stays disabled and the loading dialog stays up until render re-enables and
		// hides them.
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		
		Integer requestCode = 3210;
		Integer resultCode = 1002;
		
		ServerRequest request = new ServerRequest(requestCode, resultCode);
		request.put("invoiceId", super.getIntent().getStringExtra("invoiceId"));
		request.put("invoiceApplyRecordId", super.getIntent().getStringExtra("invoiceApplyRecordId"));
		 
		RequestDispatcher.dispatch(this, request);
	}

	@Override
	public void render(Object[] results) {
		// Slot 0 holds the request code and slot 1 the status string; slot 2 holds the payload and
		// is read only on a successful 3210 response.
		Integer requestCode = (Integer) results[0];
		String result = (String) results[1];

		// 根据执行结果提示信息
		if (result.equals("session_valid")) {
			if (requestCode == 3210) {
				// Each getter result passes through String.valueOf, so a null field shows as the
				// text "null" instead of throwing in setText.
				InvoiceInfo invoice = (InvoiceInfo) results[2];

				((TextView) super.findViewById(R.id.txt_company)).setText(String.valueOf(invoice.getCompanyName()));
				((TextView) super.findViewById(R.id.txt_tax_code)).setText(String.valueOf(invoice.getTaxCode()));
				((TextView) super.findViewById(R.id.txt_account)).setText(String.valueOf(invoice.getBankAccount()));
				((TextView) super.findViewById(R.id.txt_phone_number)).setText(String.valueOf(invoice.getPhoneNumber()));
				((TextView) super.findViewById(R.id.txt_bank_num)).setText(String.valueOf(invoice.getBankNum()));
				((TextView) super.findViewById(R.id.txt_address)).setText(String.valueOf(invoice.getAddress()));
				((TextView) super.findViewById(R.id.txt_receiver_name)).setText(String.valueOf(invoice.getReceiverName()));
				((TextView) super.findViewById(R.id.txt_receiver_phone)).setText(String.valueOf(invoice.getReceiverPhone()));
				((TextView) super.findViewById(R.id.txt_receiver_address)).setText(String.valueOf(invoice.getReceiverAddress()));
			}
		} else if (result.equals("communicate_error")) {
			Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
		}
		
		// This runs after every branch, including both error toasts, so the page never stays
		// locked behind the loading dialog.
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}

	@Override
	public void refresh() {
		init();
	}
}
