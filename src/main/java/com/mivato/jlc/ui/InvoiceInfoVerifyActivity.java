/*
 * Confirmation screen shown before an invoice notification is sent. init reads the invoice type
 * and total from the launching intent, derives the invoicing and delivery labels, and loads the
 * saved invoice details with request 3202. The user picks whether a tax list is wanted, may open
 * InvoiceDetailsActivity to edit the details (they are reloaded on return), and confirms.
 * Confirming sends request 3205 with the chosen options. A "success" reply sets RESULT_OK and
 * closes the screen; any other result text is shown as a toast.
 */
package com.mivato.jlc.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.InvoiceInfo;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.util.DialogUtils;

public class InvoiceInfoVerifyActivity extends BaseActivity implements View.OnClickListener{
	private String invoiceType;
	private TextView invoiceWayText;
	private TextView receiveWayText;
	private TextView invoiceListYesText;
	private TextView invoiceListNoText;
	private TextView companyText;
	private TextView taxCodeText;
	private TextView addressText;
	private TextView phoneText;
	private TextView bankText;
	private TextView accountText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_invoice_info_verify);
		init();
	}

	@Override
	public void init() {
		// bindViews must run before setTaxListChecked, which writes to the two tax-list views. The
		// default choice is "no".
		bindViews();
		setTaxListChecked(false);
		Intent intent = getIntent();
		invoiceType = intent.getStringExtra("invoiceType");
		// The intent must carry "totalMoney" as a numeric string, because Double.valueOf throws on
		// null or text it cannot parse.
		Double totalMoney = Double.valueOf(intent.getStringExtra("totalMoney"));
		// A null invoiceType gives an empty label, "jida" gives the first label, and any other
		// value gives the second.
		invoiceWayText.setText(invoiceType == null ? "" : invoiceType.equals("jida") ? "机打普票" : "增值税专票");
		// Example: with a null invoiceType the label is empty, which does not match the first
		// label, so the delivery branch runs. A totalMoney of "2500" picks the first delivery
		// text, while "2000" picks the second, because the test is strictly greater than 2000.
		if (invoiceWayText.getText().equals("机打普票")) {
			receiveWayText.setText("电子发票");
		} else {
			receiveWayText.setText(totalMoney > 2000 ? "顺丰快递,寄付" : "顺丰快递,到付");
		}
		RequestDispatcher.dispatch(this, new ServerRequest(3202, 1002));
	}

	private void bindViews() {
		invoiceWayText = (TextView) findViewById(R.id.tv_invoice_way);
		receiveWayText = (TextView) findViewById(R.id.tv_receive_way);
		invoiceListYesText = (TextView) findViewById(R.id.tv_invoice_list_yes);
		invoiceListNoText = (TextView) findViewById(R.id.tv_invoice_list_no);

		companyText = (TextView) findViewById(R.id.tv_company_name);
		taxCodeText = (TextView) findViewById(R.id.tv_tax_code);
		addressText = (TextView) findViewById(R.id.tv_address);
		phoneText = (TextView) findViewById(R.id.tv_phone_number);
		bankText = (TextView) findViewById(R.id.tv_create_bank);
		accountText = (TextView) findViewById(R.id.tv_account);

		findViewById(R.id.btn_confirm).setOnClickListener(this);
		findViewById(R.id.tv_update).setOnClickListener(this);
		invoiceListYesText.setOnClickListener(this);
		invoiceListNoText.setOnClickListener(this);
	}

	@Override
	public void render(Object[] objects) {
		int code = (Integer) objects[0];
		String msg = (String) objects[1];
		if (msg.equals("session_valid")) {
			// 3205 is the reply to the confirm request; 3202 brings invoice details, either from
			// init or after returning from editing.
			if (code == 3205) {
				String result = (String) objects[2];
				if (result.equals("success")) {
					Toast.makeText(this, R.string.note_operate_success, Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
					finish();
				} else {
					// Shows the server's own result text instead of a fixed message.
					Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
				}
			} else if (code == 3202) {
				showInvoice((InvoiceInfo) objects[2]);
			}
		} else if (msg.equals("communicate_error")) {
			Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
		}
		DialogUtils.hideLoading(this);
	}

	/**
	 * Left empty; reloading after an edit happens in onActivityResult instead.
	 */
	@Override
	public void refresh() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_update:
			Intent intent = new Intent(this, InvoiceDetailsActivity.class);
			// RESULT_CODE_INVOICE serves as the request code here, and onActivityResult matches on
			// it.
			startActivityForResult(intent, InvoiceDetailsActivity.RESULT_CODE_INVOICE);
			break;
		case R.id.btn_confirm:
			confirmNotify();
			break;
		case R.id.tv_invoice_list_no:
			setTaxListChecked(false);
			break;
		case R.id.tv_invoice_list_yes:
			setTaxListChecked(true);
			break;
		}
	}

	private void confirmNotify() {
		DialogUtils.showConfirm(this, R.string.confirm_notify_invoice, new ConfirmCallback() {
			@Override
			public void onConfirm(Context context) {
				DialogUtils.showLoading(InvoiceInfoVerifyActivity.this);
				ServerRequest request = new ServerRequest(3205, 1002);
				request.put("invoiceType", invoiceType);
				// Both confirmation flags are always sent as true; only the invoice type and the
				// tax-list choice vary.
				request.put("freightSure", true);
				request.put("ivinfosSure", true);
				// The boolean choice is sent as the string "yes" or "no".
				request.put("isTaxList", taxListChecked ? "yes" : "no");
				RequestDispatcher.dispatch(InvoiceInfoVerifyActivity.this, request);
			}
		});
	}

	private void showInvoice(InvoiceInfo info) {
		accountText.setText(info.getAccount());
		bankText.setText(info.getBank());
		phoneText.setText(info.getPhone());
		addressText.setText(info.getAddress());
		taxCodeText.setText(info.getTaxCode());
		companyText.setText(info.getCompany());
	}

	/**
	 * Kept in step with the selected state of the two tax-list views and read when the 3205
	 * request is built.
	 */
	private boolean taxListChecked;

	private void setTaxListChecked(boolean selected) {
		invoiceListYesText.setSelected(selected);
		// Exactly one view of the pair is selected at any time.
		invoiceListNoText.setSelected(!selected);
		this.taxListChecked = selected;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads whatever result the details screen returned, so a cancelled edit also fetches
		// the data again.
		if (requestCode == InvoiceDetailsActivity.RESULT_CODE_INVOICE) {
			RequestDispatcher.dispatch(this, new ServerRequest(3202, 1002));
		}
	}
}
