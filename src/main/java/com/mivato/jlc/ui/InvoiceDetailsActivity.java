/*
 * Form for the customer's invoice details. init dispatches request 3202 to fill the six inputs.
 * save requires company and tax code, asks for confirmation and sends request 3203 with an
 * InvoiceInfo. render separates the replies by objects[0]. After a successful save, the "ignore"
 * extra decides what happens next: when true the screen stays open with a toast, otherwise it
 * returns result 1001 with a "success" message and closes. Each reply unlocks title navigation and
 * hides the loading dialog.
 */
package com.mivato.jlc.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.InvoiceInfo;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.StringUtils;

public class InvoiceDetailsActivity extends BaseActivity {
	
	/**
	 * Has the same value, 1001, as InfoEditActivity.RESULT_CODE_EDIT. InvoiceInfoVerifyActivity
	 * uses it as the request code when starting this screen.
	 */
	public static final int RESULT_CODE_INVOICE = 1001;
	
	private TableLayout invoiceTable;
	private EditText companyInput;
	private EditText taxCodeInput;
	private EditText addressInput;
	private EditText phoneInput;
	private EditText bankInput;
	private EditText accountInput;
	private Button confirmButton;
	private Button cancelButton;
	
	private String remark;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		super.setContentView(R.layout.invoice_details);
		
		this.invoiceTable = (TableLayout) super.findViewById(R.id.tl_invoice);
		this.companyInput = (EditText) super.findViewById(R.id.txt_company);
		this.taxCodeInput = (EditText) super.findViewById(R.id.txt_taxcode);
		this.addressInput = (EditText) super.findViewById(R.id.txt_address);
		this.phoneInput = (EditText) super.findViewById(R.id.txt_phone);
		this.bankInput = (EditText) super.findViewById(R.id.txt_bank);
		this.accountInput = (EditText) super.findViewById(R.id.txt_account);
		this.confirmButton = (Button) super.findViewById(R.id.btn_confirm);
		this.cancelButton = (Button) super.findViewById(R.id.btn_cancel);
		
		this.confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InvoiceDetailsActivity.this.save();
			}
		});
		
		this.cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InvoiceDetailsActivity.this.goBack();
			}
		});
		
		init();
	}

	@Override
	public void init() {
		this.remark = super.getIntent().getStringExtra("remark");
		
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		RequestDispatcher.dispatch(this, new ServerRequest(3202, 1002));
	}

	@Override
	public void render(Object[] objects) {
		String msg = (String) objects[1];
		if (msg.equals("session_valid")) {
			int customerCode = (Integer) objects[0];
			// 3202 carries the InvoiceInfo to show, and 3203 carries the save result text.
			if (customerCode == 3202) {
				InvoiceInfo info = (InvoiceInfo) objects[2];
				this.companyInput.setText(info.getCompany());
				this.taxCodeInput.setText(info.getTaxCode());
				this.addressInput.setText(info.getAddress());
				this.phoneInput.setText(info.getPhone());
				this.bankInput.setText(info.getBank());
				this.accountInput.setText(info.getAccount());
				
			} else if (customerCode == 3203) {
				String result = (String) objects[2];
				if (result.equals("success")) {
					// With "ignore" true the screen stays open and only shows a toast. When it is
					// false or missing, no toast appears, and the caller receives result 1001 and
					// this screen closes.
					if (super.getIntent().getBooleanExtra("ignore", false)) {
						Toast.makeText(this, R.string.note_save_success, Toast.LENGTH_SHORT).show();
					} else {
						Intent intent = new Intent();
						intent.putExtra("message", "success");
						// InvoiceInfoVerifyActivity reloads its invoice data when request code
						// 1001 comes back, whatever the result code is.
						this.setResult(RESULT_CODE_INVOICE, intent);
						this.finish();
					}
				} else {
					// Any result text other than "success" leaves the form open with a failure
					// toast.
					Toast.makeText(this, R.string.note_save_fail, Toast.LENGTH_SHORT).show();
				}
			}
		} else if (msg.equals("communicate_error")) {
			Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
		}
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}

	@Override
	public void refresh() {
		init();
	}
	
	private void save() {
		DialogUtils.hideKeyboard(this);
		final String companyName = this.companyInput.getText().toString();
		final String taxCode = this.taxCodeInput.getText().toString();
		final String address = this.addressInput.getText().toString();
		final String phone = this.phoneInput.getText().toString();
		final String bank = this.bankInput.getText().toString();
		final String account = this.accountInput.getText().toString();
		
		// Only company and tax code are required, and they are checked in that order; address,
		// phone, bank and account may be empty. Example: if both are empty, only the company
		// prompt appears and the company input gets focus.
		if (StringUtils.isEmpty(companyName)) {
			Toast.makeText(this, R.string.prompt_company, Toast.LENGTH_SHORT).show();
			companyInput.requestFocus();
		} else if (StringUtils.isEmpty(taxCode)) {
			Toast.makeText(this, R.string.prompt_taxcode, Toast.LENGTH_SHORT).show();
			taxCodeInput.requestFocus();
		} else {
			// Filled from the inputs as they were when save was pressed and captured as final for
			// the confirm callback.
			final InvoiceInfo invoiceInfo = new InvoiceInfo();
			invoiceInfo.setAddress(address);
			invoiceInfo.setPhone(phone);
			invoiceInfo.setBank(bank);
			invoiceInfo.setAccount(account);
			invoiceInfo.setCompany(companyName);
			invoiceInfo.setTaxCode(taxCode);
			
			DialogUtils.showConfirm(this, R.string.confirm_save, new ConfirmCallback() {
				@Override
				public void onConfirm(Context context) {
					// The navigation lock and loading dialog stay until render handles the 3203
					// reply.
					TitleHeader.setNavigationEnabled(InvoiceDetailsActivity.this, null, false);
					DialogUtils.showLoading(InvoiceDetailsActivity.this);
					ServerRequest request = new ServerRequest(3203, 1002);
					request.put("invoice", invoiceInfo);
					RequestDispatcher.dispatch(InvoiceDetailsActivity.this, request);
				}
			});
		}
	}
	
	/**
	 * Leaves through the base class without setting a result here.
	 */
	private void goBack() {
		super.back();
	}

}
