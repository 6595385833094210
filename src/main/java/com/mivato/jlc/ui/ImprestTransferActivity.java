/*
 * Registers an offline bank-transfer recharge. init fills the transfer remark with the stored
 * customer code, loads the bank names and sends service 6003, whose reply fills in the phone
 * number. Choosing a recharge type reloads the bank box with a type-specific item set. Choosing a
 * bank shows that item's label as the account name and its value as the account number. Confirm
 * validates the form, builds a CashAccount, asks for confirmation and sends service 6004. render
 * branches on the service code in the reply; a successful save opens DefrayOnlineDoneActivity with
 * the returned account and closes this screen.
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
import com.mivato.jlc.entity.CashAccount;
import com.mivato.jlc.entity.InvoiceType;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.NumberUtils;
import com.mivato.jlc.util.utils.StringUtils;

import java.math.BigDecimal;

public class ImprestTransferActivity extends BaseActivity
{
	private EditText phoneEdit;
	private EditText moneyEdit;
	private ComboBox rechargeTypeBox;
	private ComboBox bankBox;
	private TextView accountNameView;
	private TextView accountNumberView;
	private TextView remarkView;
	private Button confirmButton;
	private Button cancelButton;
	/**
	 * This holds the previously chosen recharge type so that choosing the same type again skips
	 * reloading the banks; resetForm clears it, so the next choice reloads them.
	 */
	private String lastRechargeType;
	
	/**
	 * Both combo boxes share this listener and are told apart by view id.
	 */
	private ComboBox.OnItemSelectedListener bankSelectListener = new ComboBox.OnItemSelectedListener() {
		@Override
		public void onItemSelected(ComboBox comboBox, InvoiceType data) {
			if (comboBox.getId() == R.id.cb_into_bank_name) {
				// An empty label or value is shown as the minus-sign placeholder instead of blank
				// text.
				accountNameView.setText(StringUtils.isEmpty(data.getLabel()) ? getString(R.string.minus_sign) : data.getLabel());
				accountNumberView.setText(StringUtils.isEmpty(data.getValue()) ? getString(R.string.minus_sign) : data.getValue());
			} else if (comboBox.getId() == R.id.cb_recharge_type) {
				// The hint is replaced on every type choice, even when the early return below
				// skips the reload.
				bankBox.setNhint(ImprestTransferActivity.this.getString(R.string.data_choose_error));
				// getValue must be non-null here because equals is called on it.
				if (data.getValue().equals("public_pay_money")) {
					if ("public_pay_money".equals(lastRechargeType)) {
						// Returning here leaves lastRechargeType unchanged, which is correct
						// because it already equals the chosen type.
						return;
					}
					bankBox.loadItems(10, 36);
					// After the item set changes, the selection and kept value are cleared and the
					// account labels go back to placeholders, so a bank from the other type cannot
					// be submitted.
					bankBox.setValue(null);
					bankBox.setVkeep(null);
					accountNameView.setText(R.string.minus_sign);
					accountNumberView.setText(R.string.minus_sign);
				} else if (data.getValue().equals("private_pay_money")) {
					if ("private_pay_money".equals(lastRechargeType)) {
						return;
					}
					bankBox.loadItems(10, 35);
					bankBox.setValue(null);
					bankBox.setVkeep(null);
					accountNameView.setText(R.string.minus_sign);
					accountNumberView.setText(R.string.minus_sign);
				}
				// Any other value is also recorded, but without reloading the bank items.
				lastRechargeType = data.getValue();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.imprest_transfer);

		// 获取控件
		phoneEdit = (EditText) super.findViewById(R.id.txt_recharge_phone);
		moneyEdit = (EditText) super.findViewById(R.id.txt_recharge_money);
		remarkView = (TextView) super.findViewById(R.id.tv_transfer_remark);
		rechargeTypeBox = (ComboBox) super.findViewById(R.id.cb_recharge_type);
		bankBox = (ComboBox) super.findViewById(R.id.cb_into_bank_name);
		accountNameView = (TextView) super
				.findViewById(R.id.tv_into_account_name);
		accountNumberView = (TextView) super
				.findViewById(R.id.tv_into_account_number);
		confirmButton = (Button) super.findViewById(R.id.btn_confirm);
		cancelButton = (Button) super.findViewById(R.id.btn_cancel);

		// 设置充值方式选择监听
		rechargeTypeBox.setOnItemSelectedListener(bankSelectListener);
		// 设置转账目标银行选择监听
		bankBox.setOnItemSelectedListener(bankSelectListener);
		// 设置确认按钮事件
		confirmButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				confirmTransfer();
			}
		});
		// 设置取消按钮事件
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				cancelTransfer();
			}
		});

		// 初始化
		this.init();
	}

	@Override
	public void init()
	{
		// 设置汇款信息备注
		remarkView.setText(this.getString(R.string.text_transfer_note5,
				PreferenceUtil.getValue(this, "customer_code")));
		// 添加进账银行
		bankBox.setRescs(super.getResources().getStringArray(
				R.array.imprest_account_bank));
		// This hint applies until a recharge type is chosen, after which the listener replaces it.
		bankBox.setNhint(this.getString(R.string.note_choose_recharge_type));
		
		// 设置导航栏按钮不可点击
		TitleHeader.setNavigationEnabled(this, null, false);
		// 显示进度对话框
		DialogUtils.showLoading(this);

		// 发送初始信息查询请求
		ServerRequest request = new ServerRequest(6003, 1002);
		// The reply comes back through render, which tells it apart from the save by service code
		// 6003.
		RequestDispatcher.dispatch(this, request);
	}

	@Override
	public void render(Object[] response)
	{
		String result = (String) response[1];

		// 请求业务成功
		if (result.equals("session_valid"))
		{
			// The first element carries the service code as an Integer; it is read only on
			// success, because both requests share this render.
			int serviceCode = (Integer) response[0];
			// 初始信息查询
			if (serviceCode == 6003)
			{
				// 给手机号反显值
				phoneEdit.setText(response[2].toString());
				// 设置进账银行选项
				bankBox.setItems(null);
			}
			// 汇款信息登记
			else if (serviceCode == 6004)
			{
				// The third element is a status string: "success" means the save went through, and
				// any other text is shown as-is as the error.
				String status = (String) response[2];
				if (status.equals("success"))
				{
					// The fourth element is the saved account, which is passed on to the done
					// screen.
					CashAccount cashAccount = (CashAccount) response[3];
					// 显示保存成功的提示
					Toast.makeText(this, R.string.note_save_success, Toast.LENGTH_SHORT).show();
					// 跳转到成功页面
					Intent intent = new Intent(ImprestTransferActivity.this, DefrayOnlineDoneActivity.class);
					intent.putExtra("account", cashAccount);
					startActivity(intent);
					// Finishing removes this form from the back stack once the transfer is
					// recorded.
					super.finish();
				}
				// 显示失败信息
				else
				{
					Toast.makeText(this, status, Toast.LENGTH_SHORT).show();
				}
			}
		}
		// 请求业务失败
		else
		{
			// 显示通信错误信息
			if (result.equals("communicate_error"))
			{
				Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
			}
			// 显示提交错误信息
			else
			{
				Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
			}
		}

		// 设置导航栏按钮可点击
		TitleHeader.setNavigationEnabled(this, null, true);
		// 隐藏进度对话框
		DialogUtils.hideLoading(this);
	}

	@Override
	public void refresh()
	{
		// The form is cleared before init so that the phone is filled again from the 6003 reply
		// and the next type choice reloads the banks.
		resetForm();
		init();
	}

	/**
	 * 重置表单
	 */
	private void resetForm() {
		// Clearing this makes the next recharge-type choice reload the bank items even if it
		// matches the previous type.
		lastRechargeType = null;
		phoneEdit.setText("");
		moneyEdit.setText("");
		rechargeTypeBox.resetValue();
		bankBox.resetValue();
		accountNameView.setText(R.string.minus_sign);
		accountNumberView.setText(R.string.minus_sign);
	}
	
	/**
	 * 确认转账
	 */
	private void confirmTransfer() {
		// 隐藏键盘
		DialogUtils.hideKeyboard(this);
		// 获取数据
		String phone = phoneEdit.getText().toString();
		String money = moneyEdit.getText().toString();
		String rechargeType = rechargeTypeBox.getValue();
		// The bank box's displayed text is sent as the bank name and its value as the account
		// number; the account name comes from the label set by the listener.
		String bankId = bankBox.getText().toString();
		String bankCode = bankBox.getValue();
		String accountName = accountNameView.getText().toString();

		// 校验数据
		if (StringUtils.isEmpty(phone)) {
			// 手机号码为空
			Toast.makeText(this, R.string.prompt_recharge_phone,
					Toast.LENGTH_SHORT).show();
			phoneEdit.requestFocus();
		} else if (phone.length() != 11) {
			// 手机号码长度不正确
			Toast.makeText(this, R.string.prompt_mobile_format1,
					Toast.LENGTH_SHORT).show();
			phoneEdit.requestFocus();
		} else if (StringUtils.isEmpty(money)) {
			// 充值金额为空
			Toast.makeText(this, R.string.hint_input_recharge_money1,
					Toast.LENGTH_SHORT).show();
			moneyEdit.requestFocus();
		} else if (NumberUtils.parseNumber(money).compareTo(BigDecimal.ONE) < 0) {
			// 充值金额小于1
			Toast.makeText(this, R.string.hint_input_recharge_money2,
					Toast.LENGTH_SHORT).show();
			moneyEdit.requestFocus();
		} else if (StringUtils.isEmpty(rechargeType)) {
			// 充值方式为空
			Toast.makeText(this, R.string.hint_recharge_type, Toast.LENGTH_SHORT)
					.show();
			rechargeTypeBox.requestFocus();
		} else if (StringUtils.isEmpty(bankCode)) {
			// 进账银行为空
			Toast.makeText(this, R.string.hint_into_bank, Toast.LENGTH_SHORT)
					.show();
			bankBox.requestFocus();
		} else {
			// 封装对象
			final CashAccount account = new CashAccount();
			account.setRechargePhone(phone);
			// The amount is parsed again with new BigDecimal, which accepts only plain decimal
			// syntax and throws NumberFormatException for anything else.
			account.setMoney(new BigDecimal(money));
			account.setBankName(bankId);
			account.setAccountNumber(bankCode);
			account.setAccountName(accountName);
			// 显示确认对话框
			DialogUtils.showConfirm(this, R.string.confirm_save, new ConfirmCallback() {
				@Override
				public void onConfirm(Context ctx) {
					// 设置导航栏按钮不可点击
					TitleHeader.setNavigationEnabled(ImprestTransferActivity.this, null, false);
					// 显示进度对话框
					DialogUtils.showLoading(ImprestTransferActivity.this);
					// 发送保存请求
					ServerRequest request = new ServerRequest(6004, 1002);
					request.put("account", account);
					RequestDispatcher.dispatch(ImprestTransferActivity.this, request);
				}
			});
		}
	}

	/**
	 * 取消转账
	 */
	private void cancelTransfer() {
		// Cancel leaves through the base class's back navigation without sending anything.
		super.back();
	}
}
