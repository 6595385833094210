/*
 * Editable form for the customer's contact details. init shows the stored customer code, then
 * dispatches request 1003 to fill the inputs. save checks the required fields, asks for
 * confirmation and sends request 1004 carrying a ContactInfo. render tells the two replies apart
 * by objects[0]: 1003 fills the form, and 1004 reports the save. On "success" it returns result
 * 1001 to the caller and closes. Every reply unlocks title navigation and hides the loading dialog
 * that init or the confirm callback showed.
 */
package com.mivato.jlc.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.data.PreferenceUtil;
import com.mivato.jlc.entity.ContactInfo;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.StringUtils;

public class InfoEditActivity extends BaseActivity {
	
	/**
	 * Used both as the request code that callers pass to startActivityForResult and as the result
	 * code set after a successful save. InfoActivity refreshes only when both match this value.
	 */
	public static final int RESULT_CODE_EDIT = 1001;
	
	private TextView customerCodeText;
	private EditText companyNameInput;
	private EditText linkerNameInput;
	private EditText linkQqInput;
	private EditText linkPhoneInput;
	private EditText linkFaxInput;
	private EditText linkEmailInput;
	private Button confirmButton;
	private Button cancelButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		super.setContentView(R.layout.info_edit);
		
		this.customerCodeText = (TextView) super.findViewById(R.id.tv_customer_code);
		this.companyNameInput = (EditText) super.findViewById(R.id.txt_company_name);
		this.linkerNameInput = (EditText) super.findViewById(R.id.txt_linker_name);
		this.linkQqInput = (EditText) super.findViewById(R.id.txt_link_qq);
		this.linkPhoneInput = (EditText) super.findViewById(R.id.txt_link_phone);
		this.linkFaxInput = (EditText) super.findViewById(R.id.txt_link_fax);
		this.linkEmailInput = (EditText) super.findViewById(R.id.txt_link_email);
		this.confirmButton = (Button) super.findViewById(R.id.btn_confirm);
		this.cancelButton = (Button) super.findViewById(R.id.btn_cancel);
		
		this.confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InfoEditActivity.this.save();
			}
		});
		
		this.cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InfoEditActivity.this.goBack();
			}
		});
		
		init();
	}

	@Override
	public void init() {
		// Read from local preferences, not from the server, so the code is shown before the load
		// finishes.
		this.customerCodeText.setText(PreferenceUtil.getValue(InfoEditActivity.this, "customer_code"));
		
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		RequestDispatcher.dispatch(this, new ServerRequest(1003, 1002));
	}

	@Override
	public void render(Object[] objects) {
		String msg = (String) objects[1];
		if (msg.equals("session_valid")) {
			// objects[0] repeats the code of the request being answered, which separates the form
			// fill (1003) from the save (1004).
			int customerCode = (Integer) objects[0];
			if (customerCode == 1003) {
				ContactInfo info = (ContactInfo) objects[2];
				this.companyNameInput.setText(info.getCompanyName());
				this.linkerNameInput.setText(info.getLinkerName());
				this.linkQqInput.setText(info.getLinkQq());
				this.linkPhoneInput.setText(info.getLinkPhone());
				this.linkFaxInput.setText(info.getLinkFax());
				this.linkEmailInput.setText(info.getLinkEmail());
				
			} else if (customerCode == 1004) {
				String result = (String) objects[2];
				// Any result text other than "success" counts as a failure and keeps the form open
				// so the user can try again.
				if (result.equals("success")) {
					Toast.makeText(this, R.string.note_save_success, Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.putExtra("message", "success");
					// InfoActivity does not read the "message" extra; it checks only the request
					// and result codes.
					super.setResult(RESULT_CODE_EDIT, intent);
					super.finish();
				} else {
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
		// Closes the keyboard before any prompt toast or confirm dialog appears.
		DialogUtils.hideKeyboard(this);
		final String companyName = this.companyNameInput.getText().toString();
		final String linkerName = this.linkerNameInput.getText().toString();
		final String linkQq = this.linkQqInput.getText().toString();
		final String linkPhone = this.linkPhoneInput.getText().toString();
		final String linkFax = this.linkFaxInput.getText().toString();
		final String linkEmail = this.linkEmailInput.getText().toString();
		
		// Required fields are checked in the order company name, linker name, phone. The first
		// empty one gets a prompt and the focus, and nothing is sent. QQ, fax and email may be
		// empty. Example: if company and phone are both empty, only the company prompt appears.
		if (StringUtils.isEmpty(companyName)) {
			Toast.makeText(this, R.string.prompt_company_name, Toast.LENGTH_SHORT).show();
			companyNameInput.requestFocus();
		} else if (StringUtils.isEmpty(linkerName)) {
			Toast.makeText(this, R.string.prompt_linker_name, Toast.LENGTH_SHORT).show();
			linkerNameInput.requestFocus();
		} else if (StringUtils.isEmpty(linkPhone)) {
			Toast.makeText(this, R.string.prompt_link_phone, Toast.LENGTH_SHORT).show();
			linkPhoneInput.requestFocus();
		} else {
			// Built from the inputs as they were when confirm was tapped and captured as final.
			// The callback sends this object, not values read later from the form.
			final ContactInfo contactInfo = new ContactInfo();
			contactInfo.setCompanyName(companyName);
			contactInfo.setLinkerName(linkerName);
			contactInfo.setLinkQq(linkQq);
			contactInfo.setLinkPhone(linkPhone);
			contactInfo.setLinkFax(linkFax);
			contactInfo.setLinkEmail(linkEmail);
			
			DialogUtils.showConfirm(this, R.string.confirm_save, new ConfirmCallback() {
				@Override
				public void onConfirm(Context context) {
					// Locks navigation and shows loading for the save; render undoes both when the
					// 1004 reply arrives.
					TitleHeader.setNavigationEnabled(InfoEditActivity.this, null, false);
					DialogUtils.showLoading(InfoEditActivity.this);
					ServerRequest request = new ServerRequest(1004, 1002);
					request.put("customer", contactInfo);
					RequestDispatcher.dispatch(InfoEditActivity.this, request);
				}
			});
		}
	}
	
	/**
	 * Leaves through the base class without setting result 1001 here, so the caller does not
	 * reload.
	 */
	private void goBack() {
		super.back();
	}

}
