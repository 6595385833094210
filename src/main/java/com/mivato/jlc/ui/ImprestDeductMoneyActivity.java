/*
 * Collects an amount, a payment account password and an optional remark, then sends them as
 * request 6019 after the user confirms. Render reports the outcome, and on success it clears all
 * three fields and leaves the screen open for another entry. Cancel calls back() instead of
 * sending anything.
 */
package com.mivato.jlc.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.StringUtils;
import com.mivato.jlc.logic.core.RequestDispatcher;

/**
 * 微账户提款
 * 
 */

public class ImprestDeductMoneyActivity extends BaseActivity {
	private EditText debtMoneyInput;
	private EditText payAccountPwInput;
	private EditText remarkInput;
	private Button confirmButton;
	private Button cancelButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.imprest_deduct_money);
		debtMoneyInput = (EditText) super.findViewById(R.id.txt_debt_money);
		payAccountPwInput = (EditText) super.findViewById(R.id.txt_pay_account_pw);
		remarkInput = (EditText) super.findViewById(R.id.txt_remark_info);
		
		confirmButton = (Button) super.findViewById(R.id.btn_confirm);
		cancelButton = (Button) super.findViewById(R.id.btn_cancel);
		
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitDeduct();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		
		init();
	}

	private void submitDeduct() {
		// The keyboard is dismissed before any validation toast or confirm dialog appears.
		DialogUtils.hideKeyboard(this);

		final String debtMoney = debtMoneyInput.getText().toString();
		final String payAccountPw= payAccountPwInput.getText().toString();
		final String remark = remarkInput.getText().toString();
		// Only the amount and the password are required; the remark is sent even when it is empty.
		if (StringUtils.isEmpty(debtMoney)) {
			Toast.makeText(this, R.string.prompt_deduct_money, Toast.LENGTH_SHORT).show();
			debtMoneyInput.requestFocus();
		}else if (StringUtils.isEmpty(payAccountPw)) {
			Toast.makeText(this, R.string.prompt_account_pw, Toast.LENGTH_SHORT).show();
			payAccountPwInput.requestFocus();
		}else {

			DialogUtils.showConfirm(this, R.string.confirm_save, new ConfirmCallback() {
				@Override
				public void onConfirm(Context context) {

					// Navigation is disabled and loading is shown before dispatch, and render
					// restores both for every status.
					TitleHeader.setNavigationEnabled(ImprestDeductMoneyActivity.this, null, false);
					DialogUtils.showLoading(ImprestDeductMoneyActivity.this);

					ServerRequest request = new ServerRequest(6019,
							1002);
					request.put("debtMoney", debtMoney);
					request.put("payAccountPw", payAccountPw);
					request.put("remark", remark);
					RequestDispatcher.dispatch(ImprestDeductMoneyActivity.this, request);
				}
			});
		}
	}

	@Override
	public void init() {
		DialogUtils.showLoading(this);
		DialogUtils.hideLoading(this);
	}

	@Override
	public void render(Object[] data) {
		// data[1] is the status string and data[2] is read only for "session_valid", where any
		// value other than "success" is shown as the message. Any status other than the two named
		// ones gets the generic server error text.
		String status = (String) data[1];
		if (status.equals("session_valid")) {
			String resultCode = (String) data[2];
			if (resultCode.equals("success")) {
				Toast.makeText(this, R.string.note_save_success, Toast.LENGTH_SHORT).show();
				// Success wipes the password along with the amount and remark.
				clearForm();
			} else {
				Toast.makeText(this, resultCode, Toast.LENGTH_SHORT).show();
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
		// Clears the form first, so a refresh always starts from empty fields.
		clearForm();
		init();
	}

	private void clearForm() {
		debtMoneyInput.setText("");
		payAccountPwInput.setText("");
		remarkInput.setText("");
	}

	
}
