/*
 * Edits one contact entry, holding order and technical contact names and phones plus a default
 * flag. init fills the form from an optional "link" extra and keeps that contact's id as the tag
 * of the order-name field. On confirm, saveLink validates the fields, builds a ContactInfo2 and,
 * after a confirmation dialog, sends request 3402. render reads the outcome from slot 2 of the
 * results. On "success" it finishes with RESULT_CODE_EDIT, which LinkActivity uses to reload its
 * list.
 */
package com.mivato.jlc.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.ContactInfo2;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.module.ImageCheck;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.StringUtils;

/**
 * 联系方式编辑页页面逻辑类
 */
public class LinkEditActivity extends BaseActivity {
	/**
	 * Sent as the result code after a successful save.
	 */
	public static final int RESULT_CODE_EDIT		= 1001;
	
	private EditText orderNameEdit;
	private EditText orderPhoneEdit;
	private EditText technicNameEdit;
	private EditText technicPhoneEdit;
	private ImageCheck defaultCheck;
	private Button confirmButton;
	private Button cancelButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.link_edit);
		orderNameEdit = (EditText) super.findViewById(R.id.txt_order_link_name);
		orderPhoneEdit = (EditText) super.findViewById(R.id.txt_order_link_phone);
		technicNameEdit = (EditText) super.findViewById(R.id.txt_technic_link_name);
		technicPhoneEdit = (EditText) super.findViewById(R.id.txt_technic_link_phone);
		defaultCheck = (ImageCheck) super.findViewById(R.id.ic_defaulted);
		confirmButton = (Button) super.findViewById(R.id.btn_confirm);
		cancelButton = (Button) super.findViewById(R.id.btn_cancel);
		
		confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				saveLink();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				cancelEdit();
			}
		});
		
		init();
	}
	
	@Override
	public void init() {
		DialogUtils.showLoading(this);
		// Without the extra, the form stays blank and the tag stays null, so the save goes out as
		// a contact with no id.
		ContactInfo2 link = (ContactInfo2) super.getIntent().getSerializableExtra("link");
		if (link != null) {
			orderNameEdit.setTag(link.getId());
			orderNameEdit.setText(link.getOrderLinkName());
			orderPhoneEdit.setText(link.getOrderLinkPhone());
			technicNameEdit.setText(link.getTechnicLinkName());
			technicPhoneEdit.setText(link.getTechnicLinkPhone());
			defaultCheck.setChecked(link.getDefault());
			
		}
		DialogUtils.hideLoading(this);
	}
	
	@Override
	public void render(Object[] msg) {
		// Slot 0 is not read, so every response reaching this page is treated as the save result.
		String result = (String) msg[1];

		// 根据执行结果提示信息
		if (result.equals("session_valid")) {
			result = (String) msg[2];

			if (result.equals("success")) {
				Toast.makeText(this, R.string.note_save_success, Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				// The caller checks only the result code, not this "message" extra.
				intent.putExtra("message", "success");
				setResult(RESULT_CODE_EDIT, intent);
				finish();
			} else if (result.equals("forbid")) {
				Toast.makeText(this, R.string.note_save_forbid, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.note_save_fail, Toast.LENGTH_SHORT).show();
			}
		} else if (result.equals("communicate_error")) {
			Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
		}
		
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}

	@Override
	public void refresh() {
		// Clearing first and then re-running init restores the values from the intent extra,
		// discarding any unsaved edits.
		clearForm();
		init();
	}
	
	private void clearForm() {
		// Clearing the tag matters because saveLink reads the id from it.
		orderNameEdit.setTag(null);
		orderNameEdit.setText("");
		orderPhoneEdit.setText("");
		technicNameEdit.setText("");
		technicPhoneEdit.setText("");
		defaultCheck.setChecked(false);
	}
	
	private void saveLink() {
		DialogUtils.hideKeyboard(this);
		// The id is null for a new contact and otherwise comes from the "link" extra.
		Integer id = (Integer) orderNameEdit.getTag();
		String orderName = orderNameEdit.getText().toString();
		String orderPhone = orderPhoneEdit.getText().toString();
		String technicName = technicNameEdit.getText().toString();
		String technicPhone = technicPhoneEdit.getText().toString();
		Boolean defaulted = defaultCheck.getChecked();
		if (StringUtils.isEmpty(orderName)) {
			Toast.makeText(this, R.string.prompt_order_link_name, Toast.LENGTH_SHORT).show();
			orderNameEdit.requestFocus();
		} else if (StringUtils.isEmpty(orderPhone)) {
			Toast.makeText(this, R.string.prompt_link_mobile, Toast.LENGTH_SHORT).show();
			orderPhoneEdit.requestFocus();
		} else if (orderPhone.trim().length() < 11) {
			Toast.makeText(this, R.string.prompt_mobile_format, Toast.LENGTH_SHORT).show();
			orderPhoneEdit.requestFocus();
		} else if (StringUtils.isNotEmpty(technicPhone) && technicPhone.trim().length() < 11) {
			Toast.makeText(this, R.string.prompt_mobile_format, Toast.LENGTH_SHORT).show();
			technicPhoneEdit.requestFocus();
		} else {
			// The contact is built before the dialog opens, so it holds the field values as they
			// were when the confirm button was pressed.
			final ContactInfo2 contact = new ContactInfo2();
			contact.setId(id);
			contact.setOrderName(orderName);
			contact.setOrderPhone(orderPhone);
			contact.setTechnicName(technicName);
			contact.setTechnicPhone(technicPhone);
			contact.setDefault(defaulted);
			
			DialogUtils.showConfirm(this, R.string.confirm_save, new ConfirmCallback() {
				
				@Override
				public void onConfirm(Context context) {
					// Navigation stays disabled and the loading dialog stays up until render
					// re-enables and hides them.
					TitleHeader.setNavigationEnabled(LinkEditActivity.this, null, false);
					DialogUtils.showLoading(LinkEditActivity.this);
					
					Integer requestCode = 3402;
					Integer resultCode = 1002;
					ServerRequest request = new ServerRequest(requestCode, resultCode);
					request.put("link", contact);
					RequestDispatcher.dispatch(LinkEditActivity.this, request);
				}
			});
		}
	}
	
	private void cancelEdit() {
		super.back();
	}
}
