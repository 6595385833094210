/*
 * Shows the bank-transfer details of the CashAccount passed as the "account" extra: recharge
 * amounts, payee name, account number, bank, and a remark built from the stored customer_code.
 * Tapping the account number copies it to the clipboard. render and refresh are empty, so the
 * screen only displays what it was given.
 */
package com.mivato.jlc.ui;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.data.PreferenceUtil;
import com.mivato.jlc.entity.CashAccount;
import com.mivato.jlc.util.DialogUtils;

public class DefrayOnlineDoneActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.defray_online_done);
		init();
	}

	@Override
	public void init() {
		// The "account" extra must be present; the two money values are turned into text with
		// toString, and the other fields are shown as given.
		CashAccount account = (CashAccount) this.getIntent().getSerializableExtra("account");
		((TextView) this.findViewById(R.id.tv_recharge_money)).setText(account.getRechargeMoney().toString());
		((TextView) this.findViewById(R.id.tv_need_recharge_money)).setText(account.getNeedRechargeMoney().toString());
		((TextView) this.findViewById(R.id.tv_money_note)).setText(Html.fromHtml(this.getString(R.string.text_transfer_note4, account.getNeedRechargeMoney().toString())));

		((TextView) this.findViewById(R.id.tv_user_name)).setText(account.getUserName());
		((TextView) this.findViewById(R.id.tv_user_account)).setText(account.getUserAccount());
		((TextView) this.findViewById(R.id.tv_user_account)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener sits on tv_user_account, so v is that TextView and its current text
				// is what gets copied.
				TextView view = (TextView) v;
				DialogUtils.copyToClipboard(DefrayOnlineDoneActivity.this, view.getText().toString());
				Toast.makeText(DefrayOnlineDoneActivity.this, R.string.note_code_copy, Toast.LENGTH_SHORT).show();
			}
		});
		((TextView) this.findViewById(R.id.tv_create_bank)).setText(account.getCreateBank());
		((TextView) this.findViewById(R.id.tv_transfer_remark)).setText(getString(R.string.text_transfer_note6, PreferenceUtil.getValue(this, "customer_code")));
	}

	@Override
	public void render(Object[] result) {
	}

	@Override
	public void refresh() {
	}

}
