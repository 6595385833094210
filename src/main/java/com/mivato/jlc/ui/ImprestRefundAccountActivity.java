/*
 * Collects a refund account name, account number and phone, and returns them to the caller in a
 * CashAccount under the "cashAccount" extra with RESULT_OK. Cancel finishes without setting a
 * result. The screen sends no server request, so init and render do nothing, and refresh clears
 * the three inputs.
 */
package com.mivato.jlc.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mivato.jlc.util.utils.StringUtils;
import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.CashAccount;

public class ImprestRefundAccountActivity extends BaseActivity
{
	private EditText accountNameEdit;
	private EditText accountNumberEdit;
	private EditText phoneEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.imprest_refund_account);
		// A long toast with the fill-in instructions appears each time the screen is created.
		Toast.makeText(this, this.getString(R.string.note_write_refund_info), Toast.LENGTH_LONG).show();
		
		// 获取控件
		accountNameEdit = (EditText) super.findViewById(R.id.et_account_name);
		accountNumberEdit = (EditText) super
				.findViewById(R.id.et_account_number);
		phoneEdit = (EditText) super.findViewById(R.id.et_phone);
		// 设置按钮事件
		super.findViewById(R.id.btn_confirm).setOnClickListener(clickListener);
		super.findViewById(R.id.btn_cancel).setOnClickListener(clickListener);
	}

	/**
	 * One listener serves both buttons and branches on the view id; clicks from any other id are
	 * ignored.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			switch (view.getId())
			{
			// 取消退款账户信息设置
				case R.id.btn_cancel:
					// No setResult call is made here, so the caller receives Android's default
					// cancelled result.
					finish();
					break;
				// 确认退款账户信息设置
				case R.id.btn_confirm:
					submitAccount();
					break;
			}
		}
	};

	/**
	 * 获得退款账户信息
	 */
	private void submitAccount()
	{
		// 获取账户信息
		String name = accountNameEdit.getText().toString();
		// The account number is checked below and may not be returned empty.
		String number = accountNumberEdit.getText().toString();
		// The checks below run in order, and the first one that fails shows its message, moves
		// focus to that field and stops.
		String phone = phoneEdit.getText().toString();

		// 账户名称为空
		if (StringUtils.isEmpty(name))
		{
			Toast.makeText(this, this.getString(R.string.note_tip_input_account_name), Toast.LENGTH_LONG).show();
			accountNameEdit.requestFocus();
		}
		// 账号为空
		else if (StringUtils.isEmpty(number))
		{
			// An empty account number reuses the same instruction text shown when the screen
			// opens.
			Toast.makeText(this, this.getString(R.string.note_write_refund_info), Toast.LENGTH_LONG).show();
			accountNumberEdit.requestFocus();
		}
		// 电话为空
		else if (StringUtils.isEmpty(phone))
		{
			Toast.makeText(this, this.getString(R.string.note_tip_input_account_phone), Toast.LENGTH_LONG).show();
			phoneEdit.requestFocus();
		} else if (phone.trim().length() < 11) {
			Toast.makeText(this, R.string.prompt_mobile_format1, Toast.LENGTH_SHORT).show();
			phoneEdit.requestFocus();
		} else {
			// 设置退款账户信息
			CashAccount account = new CashAccount();
			// The values are stored as typed, without trimming, including any spaces around the
			// phone.
			account.setAccountName(name);
			account.setAccountNumber(number);
			account.setPhone(phone);
			Intent intent = new Intent();
			intent.putExtra("cashAccount", account);
			// The result must be set before finish so that the caller receives the account.
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void init()
	{
	}

	@Override
	public void render(Object[] response)
	{
	}

	@Override
	public void refresh()
	{
		// Clearing the inputs is all refresh does, since there is no server data to reload.
		accountNameEdit.setText("");
		accountNumberEdit.setText("");
		phoneEdit.setText("");
	}
}
