/*
 * Shows the user's reserve-fund account and offers three follow-up screens. init disables
 * navigation, shows a loading dialog and dispatches command 6014. render receives the response as
 * an array of command id, status string and payload, fills the views from the returned
 * CashAccount, then re-enables navigation and hides the loader whatever the outcome. The account
 * field is shared between render and the button listeners, which open the edit, balance-tip and
 * payment-limit screens for a result. onActivityResult calls refresh, which reruns init, so a
 * successful change on any of those screens reloads the account.
 */
package com.mivato.jlc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.data.PreferenceUtil;
import com.mivato.jlc.entity.CashAccount;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.module.DrawableText;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.DateUtils;
import com.mivato.jlc.util.utils.StringUtils;

public class ImprestAccountActivity extends BaseActivity {

	private TextView customerCodeView; // 客户代码

	private TextView accountBalanceView; // 备用金账户余额
	private TextView payAmountView; // 免密支付额度

	private TextView tipMoneyView;
	private TextView tipPhoneView;
	private TextView openingTimeView;
	private TextView recentlyTimeView;
	private TextView accountStatusView;
	private TextView depositSetView;

	private TextView accountNameView; // 账号名称
	private TextView accountNumberView; // 账号
	private TextView bankNameView; // 银行名称
	private TextView bankBranchView; // 开户银行
	private TextView provinceCityView; // 所属省市
	private TextView depositPhoneView; // 预留手机号

	private Button modifyButton; // 修改按钮
	private Button updatePayNumberButton;
	private DrawableText setNoticesButton; // 设置账户余额提示

	/**
	 * Stays null until a 6014 response carries an account, and is replaced on every such response.
	 */
	private CashAccount account;

	/**
	 * Request codes that onActivityResult uses to tell the three child screens apart.
	 */
	public static final int REQUEST_SETBALANCE_TIP = 10001;
	public static final int REQUEST_UPDATE_PAY_AMOUNT = 10002;

	/**
	 * Used both as the request code for the edit screen and as the result code that
	 * ImprestAccountEditActivity sets on a successful save.
	 */
	public static final int RESULT_CODE_EDIT = 1001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.imprest_account);
		customerCodeView = (TextView) super.findViewById(R.id.tv_customer_code);
		accountBalanceView = (TextView) super.findViewById(R.id.tv_account_balance);
		tipMoneyView = (TextView) super.findViewById(R.id.tv_tip_money);
		tipPhoneView = (TextView) super.findViewById(R.id.tv_tip_phone);
		openingTimeView = (TextView) super.findViewById(R.id.tv_opening_time);
		recentlyTimeView = (TextView) super.findViewById(R.id.tv_recently_time);
		accountStatusView = (TextView) super.findViewById(R.id.tv_account_status);
		depositSetView = (TextView) super.findViewById(R.id.tv_deposit_set);
		accountNameView = (TextView) super.findViewById(R.id.tv_account_name);
		accountNumberView = (TextView) super.findViewById(R.id.tv_account_number);
		bankNameView = (TextView) super.findViewById(R.id.tv_bank_name);
		bankBranchView = (TextView) super.findViewById(R.id.tv_bank_branch);
		provinceCityView = (TextView) super.findViewById(R.id.tv_province_ticy);
		depositPhoneView = (TextView) super.findViewById(R.id.tv_deposit_phone);
		payAmountView = (TextView) super.findViewById(R.id.tv_pay_amount);
		modifyButton = (Button) super.findViewById(R.id.btn_modifiy);
		updatePayNumberButton = (Button) super.findViewById(R.id.btn_update_pay_number);
		setNoticesButton = (DrawableText) super.findViewById(R.id.btn_set_notices);

		// These listeners read account, which is only set once command 6014 returns. A tap before
		// then is ignored.
		modifyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (account == null) return;
				// 为 "yes" 时允许修改, 否则返回不允许修改的提示信息
				if ("yes".equals(account.getModifyFlag())) {
					Intent intent = new Intent(ImprestAccountActivity.this, ImprestAccountEditActivity.class);
					// The edit screen reads this back with getSerializableExtra, so CashAccount
					// travels as a Serializable extra.
					intent.putExtra("account", account);
					startActivityForResult(intent, RESULT_CODE_EDIT);
				} else {
					// When editing is not allowed, the modify flag text itself is shown as the
					// message.
					Toast.makeText(ImprestAccountActivity.this, account.getModifyFlag(), Toast.LENGTH_SHORT).show();
				}
			}
		});

		setNoticesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (account == null) return;
				Intent intent = new Intent(ImprestAccountActivity.this, ImprestBalanceTipActivity.class);
				// The tip screen is pre-filled only when both a tip phone and a tip amount exist;
				// otherwise it opens with no extras.
				if (StringUtils.isNotEmpty(account.getTipPhone()) && account.getTipMoney() != null) {
					intent.putExtra("tip_money", StringUtils.formatNumber(account.getTipMoney()));
					intent.putExtra("tip_phone", account.getTipPhone());
				}
				startActivityForResult(intent, REQUEST_SETBALANCE_TIP);
			}
		});

		updatePayNumberButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (account == null) return;
				Intent intent = new Intent(ImprestAccountActivity.this, UpdatePayAmountActivity.class);
				// Only the combined phone is passed to the payment-limit screen.
				intent.putExtra("colligationPhone", account.getColligationPhone());
				startActivityForResult(intent, REQUEST_UPDATE_PAY_AMOUNT);
			}
		});
		init();
	}

	@Override
	public void init() {
		// Navigation stays disabled until render re-enables it, which is the last step of every
		// outcome.
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		RequestDispatcher.dispatch(this, new ServerRequest(6014, 1002));
	}

	@Override
	public void render(Object[] data) {
		// data[0] is the command id, data[1] the status string and data[2] the payload.
		String result = (String) data[1];
		int commandId = (Integer) data[0];
		// Only a "session_valid" status reads the payload; every other status only shows a toast.
		if (result.equals("session_valid")) {
			if (commandId == 6014) {
				account = (CashAccount) data[2];
				if (account != null) {
					customerCodeView.setText(PreferenceUtil.getValue(this, "customer_code"));
					accountBalanceView.setText(account.getBalance().toString() + super.getString(R.string.label_yuan));
					payAmountView.setText(getString(R.string.no_pwd_payment) + account.getPayAmount().toString());
					// Both times are shown to the second, for example "2020-01-31 08:05:09".
					openingTimeView.setText(DateUtils.format(account.getOpeningTime(), "yyyy-MM-dd HH:mm:ss"));
					recentlyTimeView.setText(DateUtils.format(account.getRecentlyTime(), "yyyy-MM-dd HH:mm:ss"));
					// Only the exact text "正常" is shown in green; any other status is shown as the
					// red abnormal label.
					accountStatusView.setText(account.getStatus().equals("正常") ? Html.fromHtml("<font color='#4B8D00'>正常</font>")
							: Html.fromHtml("<font color='red'>不正常</font>"));
					depositSetView.setText(account.getWithdrawAllowed() ? "允许提现" : "不允许提现");

					Spanned subContent = Html.fromHtml("");
					// The tip phone decides whether any reminder is shown; without it, both fields
					// show a minus sign.
					if (StringUtils.isNotEmpty(account.getTipPhone())) {
						subContent = Html.fromHtml("少于" + "<font color='red'>" + StringUtils.formatNumber(account.getTipMoney()) + "</font>"
								+ "元时");
						tipMoneyView.setText(subContent);
						tipPhoneView.setText(account.getTipPhone());
					} else {
						tipPhoneView.setText(getString(R.string.minus_sign));
						tipMoneyView.setText(getString(R.string.minus_sign));
					}

					// Each empty bank field shows the tag_kong placeholder instead of a blank.
					accountNameView.setText(StringUtils.isEmpty(account.getAccountName()) ? getString(R.string.tag_kong) : account.getAccountName());
					accountNumberView
							.setText(StringUtils.isEmpty(account.getAccountNumber()) ? getString(R.string.tag_kong) : account.getAccountNumber());
					bankNameView.setText(StringUtils.isEmpty(account.getBankName()) ? getString(R.string.tag_kong) : account.getBankName());
					// Only the province decides whether the placeholder is used; otherwise
					// province and city are joined with no separator.
					provinceCityView.setText(StringUtils.isEmpty(account.getProvince()) ? getString(R.string.tag_kong) : account.getProvince()
							+ account.getCity());
					bankBranchView.setText(StringUtils.isEmpty(account.getBankBranch()) ? getString(R.string.tag_kong) : account.getBankBranch());
					depositPhoneView.setText(StringUtils.isEmpty(account.getDepositPhone()) ? getString(R.string.tag_kong) : account.getDepositPhone());
				}
			}

		} else if (result.equals("communicate_error")) {
			Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
		}
		// Runs after success and after both error toasts, undoing what init set up.
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A save from the edit screen must return RESULT_CODE_EDIT, while the tip and
		// payment-limit screens must return RESULT_OK; any other result leaves the page as it is.
		if (requestCode == RESULT_CODE_EDIT) {
			if (resultCode == RESULT_CODE_EDIT) {
				refresh();
			}
		} else if (requestCode == REQUEST_SETBALANCE_TIP) {
			if (resultCode == RESULT_OK) {
				refresh();
			}
		} else if (requestCode == REQUEST_UPDATE_PAY_AMOUNT) {
			if (resultCode == RESULT_OK) {
				refresh();
			}
		}
	}

	@Override
	public void refresh() {
		// Reloading is a full re-request of command 6014 with the same loading and navigation
		// handling as the first load.
		init();
	}
}
