/*
 * Changes the account password. Three fields are validated locally, then after a confirmation the
 * old and new passwords are sent with command 1005 while a non-cancelable progress dialog is
 * shown. render picks a message from the reply status and result, clears the fields when a session
 * reply comes back, and cancels the dialog.
 */
package com.mivato.jlc.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.data.PreferenceUtil;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.StringUtils;

/**
 * 密码修改页面
 */
public class PasswordActivity extends BaseActivity {
	
	private TextView customerCodeView;
	private EditText oldPasswordInput;
	private EditText newPasswordInput;
	private EditText confirmPasswordInput;
	private Button confirmButton;
	private Button cancelButton;
	/**
	 * Created on the first confirmed submit and reused for later submits.
	 */
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.password);
		customerCodeView = (TextView) super.findViewById(R.id.tv_customer_code);
		customerCodeView.setText(PreferenceUtil.getValue(this, "customer_code"));
		oldPasswordInput = (EditText) super.findViewById(R.id.txt_old_password);
		newPasswordInput = (EditText) super.findViewById(R.id.txt_new_password);
		confirmPasswordInput = (EditText) super.findViewById(R.id.txt_con_password);
		confirmButton = (Button) super.findViewById(R.id.btn_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submitPassword();
			}
		});
		cancelButton = (Button) super.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	public void init() {
	}

	@Override
	public void render(Object[] response) {
		String status = (String) response[1];
		// Any "session_valid" reply clears the fields, even for a rejected change. Communication
		// and server errors keep the input so it can be sent again.
		if (status.equals("session_valid")) {
			String result = (String) response[2];
			if ("success".equals(result)) {
				Toast.makeText(PasswordActivity.this, R.string.password_modify_success, Toast.LENGTH_LONG).show();
			} else if ("nullity".equals(result)) {
				Toast.makeText(PasswordActivity.this, R.string.password_modify_nullity, Toast.LENGTH_SHORT).show();
			} else {
				// Result text other than "success" or "nullity" is shown as the toast message
				// itself.
				Toast.makeText(PasswordActivity.this, result, Toast.LENGTH_SHORT).show();
			}
			clearInputs();
		} else if (status.equals("communicate_error")) {
			Toast.makeText(PasswordActivity.this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(PasswordActivity.this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
		}
		// Cancelled on every reply path, including errors.
		progressDialog.cancel();
	}

	@Override
	public void refresh() {
		clearInputs();
	}
	
	private void clearInputs() {
		oldPasswordInput.setText("");
		newPasswordInput.setText("");
		confirmPasswordInput.setText("");
		// Focus goes back to the first field so the user can start again.
		oldPasswordInput.requestFocus();
	}
	
	private void submitPassword() {
		DialogUtils.hideKeyboard(this);
		final String oldPassword = this.oldPasswordInput.getText().toString();
		final String newPassword = newPasswordInput.getText().toString();
		final String conPassword = confirmPasswordInput.getText().toString();
		// The checks run in order, and the first one that fails shows its prompt and focuses that
		// field. The mismatch test comes before the length test, so "abc" against "abd" reports a
		// mismatch; "abc12" twice passes the match and then fails the length check at 5 < 6.
		if (StringUtils.isEmpty(oldPassword)) {
			Toast.makeText(PasswordActivity.this, R.string.prompt_old_password, Toast.LENGTH_SHORT).show();
			oldPasswordInput.requestFocus();
		} else if (StringUtils.isEmpty(newPassword)) {
			Toast.makeText(PasswordActivity.this, R.string.prompt_new_password, Toast.LENGTH_SHORT).show();
			newPasswordInput.requestFocus();
		} else if (StringUtils.isEmpty(conPassword)) {
			Toast.makeText(PasswordActivity.this, R.string.prompt_con_password, Toast.LENGTH_SHORT).show();
			confirmPasswordInput.requestFocus();
		} else if (!newPassword.equals(conPassword)) {
			Toast.makeText(PasswordActivity.this, R.string.prompt_pwd_notsame, Toast.LENGTH_SHORT).show();
			confirmPasswordInput.requestFocus();
		} else if (newPassword.length() < 6) {
			Toast.makeText(PasswordActivity.this, R.string.prompt_pwd_length, Toast.LENGTH_SHORT).show();
			newPasswordInput.requestFocus();
		} else {
			DialogUtils.showConfirm(this, R.string.confirm_password, new ConfirmCallback() {
				@Override
				public void onConfirm(Context context) {
					if (progressDialog == null) {
						progressDialog = new ProgressDialog(PasswordActivity.this);
						progressDialog.setCancelable(false);
					}
					progressDialog.setMessage(getString(R.string.operate_wait));
					progressDialog.show();
					// Only the old and new passwords are sent; the confirmation field is used
					// solely for the local match check.
					ServerRequest request = new ServerRequest(1005, 1002);
					request.put("oldPassword", oldPassword);
					request.put("newPassword", newPassword);
					RequestDispatcher.dispatch(PasswordActivity.this, request);
				}
			});
		}
	}

}
