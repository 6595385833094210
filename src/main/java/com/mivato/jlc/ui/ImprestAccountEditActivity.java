/*
 * Lets the user change the withdrawal account of the reserve-fund account. init pre-fills the form
 * from the CashAccount passed in the "account" extra. The send button dispatches command 6010 to
 * request a verification code for the phone shown on screen. The confirm button validates the
 * form, asks for confirmation and then dispatches command 6013 with a new CashAccount. render
 * handles both responses: 6010 starts a countdown on the send button, and a successful 6013 sets
 * RESULT_CODE_EDIT and finishes, which makes ImprestAccountActivity reload. onDestroy cancels any
 * running countdown.
 */
package com.mivato.jlc.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.CashAccount;
import com.mivato.jlc.entity.InvoiceType;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.SendCodeTimer;
import com.mivato.jlc.util.utils.StringUtils;

public class ImprestAccountEditActivity extends BaseActivity {

	private TextView phoneNumberView; // 手机号
	private EditText verifyCodeField; // 验证码
	private EditText accountNameField; // 收款人
	private EditText accountNumberField;
	private EditText bankBranchField;
	private EditText depositPhoneField;

	private ComboBox bankNameBox;
	private ComboBox provinceBox;
	private ComboBox cityBox;

	private Button confirmButton;// 确定按钮
	private Button sendCodeButton; // 发送验证码
	private Button cancelButton;// 取消按钮
	/**
	 * Created anew for each 6010 response that returns a non-zero countdown.
	 */
	private SendCodeTimer sendCodeTimer;// 发送验证码定时器

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.account_edit);

		phoneNumberView = (TextView) super.findViewById(R.id.tv_phone_number);
		verifyCodeField = (EditText) super.findViewById(R.id.et_vertify_code);
		sendCodeButton = (Button) super.findViewById(R.id.btn_send);
		confirmButton = (Button) super.findViewById(R.id.btn_confirm);
		cancelButton = (Button) super.findViewById(R.id.btn_cancel);

		accountNameField = (EditText) super.findViewById(R.id.tv_account_name);
		accountNumberField = (EditText) super.findViewById(R.id.tv_account_number);
		bankBranchField = (EditText) super.findViewById(R.id.tv_bank_branch);
		depositPhoneField = (EditText) super.findViewById(R.id.tv_deposit_phone);

		bankNameBox = (ComboBox) super.findViewById(R.id.cb_bank_name);
		provinceBox = (ComboBox) super.findViewById(R.id.cb_address_province);
		cityBox = (ComboBox) super.findViewById(R.id.cb_address_city);

		sendCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is greyed and made unclickable at once; it becomes usable again
				// through the timer, a zero countdown or a failed request in render.
				v.setClickable(false);
				v.setBackgroundResource(R.drawable.btn_corner_gray_send);
				((Button) v).setTextColor(getResources().getColor(R.color.gray_16));
				ServerRequest request = new ServerRequest(6010, 1002);
				// The "update_deposit" type marks this code request as one for changing the
				// account.
				request.put("vertifyType", "update_deposit");
				// The code goes to the phone shown in phoneNumberView, which init fills with the
				// original deposit phone, not with the value being edited.
				request.put("phoneNumber", phoneNumberView.getText().toString());
				RequestDispatcher.dispatch(ImprestAccountEditActivity.this, request);
			}
		});

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAccount();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});

		provinceBox.setOnItemSelectedListener(new ComboBox.OnItemSelectedListener() {
			@Override
			public void onItemSelected(ComboBox sender, InvoiceType item) {
				// Each province choice reloads the city box for that province.
				DialogUtils.loadCities(item.getValue(), cityBox);
			}
		});

		init();
	}

	@Override
	public void init() {
		// The activity must be started with the "account" extra, as ImprestAccountActivity does;
		// every field below is read from it.
		CashAccount account = (CashAccount) super.getIntent().getSerializableExtra("account");

		accountNameField.setText(account.getAccountName());
		accountNumberField.setText(account.getAccountNumber());
		bankBranchField.setText(account.getBankBranch());
		depositPhoneField.setText(account.getDepositPhone());
		bankNameBox.setValue(account.getBankName());

		// Cities are loaded and the stored city is selected only when a province is stored;
		// otherwise both boxes keep their defaults.
		if (StringUtils.isNotEmpty(account.getProvince())) {
			provinceBox.setValue(account.getProvince());
			DialogUtils.loadCities(account.getProvince(), cityBox);
			cityBox.setValue(account.getCity());
		}

		// The verification phone shows the deposit phone as it was before any edits.
		phoneNumberView.setText(account.getDepositPhone());
		DialogUtils.showLoading(this);
		DialogUtils.hideLoading(this);
	}

	@Override
	public void render(Object[] data) {
		String result = (String) data[1];
		int commandId = (Integer) data[0];

		if (result.equals("session_valid")) {
			if (commandId == 6010) {
				// data[2] is either "success" or a message to show as it is.
				String code = (String) data[2];
				if ("success".equals(code)) {
					Toast.makeText(this, R.string.phone_vertify_success, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, code, Toast.LENGTH_SHORT).show();
				}
				// data[3] is the countdown in seconds. Zero re-enables the button at once; 60
				// becomes a 60000 ms timer that ticks every 1000 ms.
				long countDownSeconds = (Long) data[3];
				if (countDownSeconds == 0) {
					sendCodeButton.setClickable(true);
				} else {
					sendCodeTimer = new SendCodeTimer(this, countDownSeconds * 1000, 1000, sendCodeButton);
					sendCodeTimer.start();
				}
			} else if (commandId == 6013) {
				String code = (String) data[2];
				if ("success".equals(code)) {
					Toast.makeText(this, R.string.deposit_modified_success, Toast.LENGTH_SHORT).show();
					// This result code is what ImprestAccountActivity checks before reloading the
					// account.
					setResult(ImprestAccountActivity.RESULT_CODE_EDIT);
					super.finish();
				} else {
					Toast.makeText(this, code, Toast.LENGTH_SHORT).show();
				}
			}

		} else if (result.equals("communicate_error")) {
			// On any failed request the send button becomes clickable again, so a code can be
			// requested once more.
			sendCodeButton.setClickable(true);
			Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
		} else {
			sendCodeButton.setClickable(true);
			Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
		}
		// Re-enables the navigation that onConfirm disabled, for every response.
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}

	// 保存提现账号
	private void saveAccount() {
		DialogUtils.hideKeyboard(this);
		String accountName = accountNameField.getText().toString();
		String accountNumber = accountNumberField.getText().toString();
		String bankName = bankNameBox.getValue();
		String bankBranch = bankBranchField.getText().toString();
		String province = provinceBox.getValue();
		String city = cityBox.getValue();
		String depositPhone = depositPhoneField.getText().toString();
		String vertifyCode = verifyCodeField.getText().toString();

		if (StringUtils.isEmpty(accountName)) {
			Toast.makeText(this, R.string.prompt_account_name, Toast.LENGTH_SHORT).show();
			accountNameField.requestFocus();
		} else if (StringUtils.isEmpty(accountNumber)) {
			Toast.makeText(this, R.string.prompt_account_number, Toast.LENGTH_SHORT).show();
			accountNumberField.requestFocus();
		} else if (depositPhone.trim().length() < 11) {
			Toast.makeText(this, R.string.prompt_mobile_format1, Toast.LENGTH_SHORT).show();
			depositPhoneField.requestFocus();
		} else if (StringUtils.isEmpty(vertifyCode)) {
			Toast.makeText(this, R.string.prompt_vertify_code, Toast.LENGTH_SHORT).show();
			verifyCodeField.requestFocus();
		} else {
			// The request carries a new account holding only the edited fields and the code; it is
			// final so the confirm callback can use it.
			final CashAccount account = new CashAccount();
			account.setAccountName(accountName);
			account.setAccountNumber(accountNumber);
			account.setBankName(bankName);
			account.setBankBranch(bankBranch);
			account.setProvince(province);
			account.setCity(city);
			account.setDepositPhone(depositPhone);
			account.setVertifyCode(vertifyCode);
			// The save is dispatched only after the user confirms; cancelling sends nothing.
			DialogUtils.showConfirm(this, R.string.confirm_save, new ConfirmCallback() {
				@Override
				public void onConfirm(Context context) {
					TitleHeader.setNavigationEnabled(ImprestAccountEditActivity.this, null, false);
					DialogUtils.showLoading(ImprestAccountEditActivity.this);
					ServerRequest request = new ServerRequest(6013, 1002);
					request.put("account", account);
					RequestDispatcher.dispatch(ImprestAccountEditActivity.this, request);
				}
			});
		}
	}

	@Override
	public void refresh() {
	}

	@Override
	public boolean back() {
		// Delegates unchanged to BaseActivity.back, which the cancel button also uses.
		return super.back();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a countdown still running when the screen is destroyed.
		if (sendCodeTimer != null)
			sendCodeTimer.cancel();
	}
}
