/*
 * Runs an online top-up. init asks the server (request 6002) for the two payment tip texts and
 * whether a refund account is required. The user enters an amount and picks one of two payment
 * methods, kept mutually exclusive by the DrawableCheck listeners. Confirm checks the amount and,
 * when a refund account is required but none has been chosen, opens ImprestRefundAccountActivity
 * to get a CashAccount first; otherwise it confirms and sends request 6011 with the amount, the
 * PayTask version, the account and the method tag. Render handles the 6011 reply per method,
 * handing a PayReq to DialogUtils.sendWxPayRequest on the second path. A receiver for the
 * WXPayBackReceiver action is registered in onCreate and unregistered in onDestroy.
 */
package com.mivato.jlc.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.CashAccount;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.module.DrawableCheck;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.ui.receiver.WXPayBackReceiver;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.StringUtils;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.tencent.mm.opensdk.modelpay.PayReq;

/**
 * 微账户在线充值
 * 
 */
public class ImprestDefrayOnlineActivity extends BaseActivity {

	private EditText rechargeMoneyInput;
	private TextView alipayTipView;
	private TextView wxpayTipView;
	private DrawableCheck alipayCheck;
	private DrawableCheck wxpayCheck;
	private RelativeLayout alipayLayout;
	private RelativeLayout wxpayLayout;
	private Button confirmButton;
	private Button cancelButton;

	/**
	 * Stays false until the 6002 reply sets it from data[2].
	 */
	private boolean refundAccountRequired;
	/**
	 * Null until ImprestRefundAccountActivity returns RESULT_OK with a "cashAccount" extra; it is
	 * sent as-is, so it can be null when no account is required.
	 */
	private CashAccount cashAccount;

	// 支付类型
	private String defrayType;

	/**
	 * Registered in onCreate, before any view is looked up, and unregistered in onDestroy.
	 */
	private WXPayBackReceiver wxPayBackReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.imprest_defray_online);

		// 微信支付结果广播接收器
		IntentFilter f = new IntentFilter("com.mivato.jlc.ui.receiver.WXPayBackReceiver");
		wxPayBackReceiver = new WXPayBackReceiver();
		registerReceiver(wxPayBackReceiver, f);

		rechargeMoneyInput = (EditText) super.findViewById(R.id.et_recharge_money);
		alipayTipView = (TextView) super.findViewById(R.id.tv_tip_alipay);
		wxpayTipView = (TextView) super.findViewById(R.id.tv_tip_wxpay);
		alipayCheck = (DrawableCheck) super.findViewById(R.id.dc_alipay);
		wxpayCheck = (DrawableCheck) super.findViewById(R.id.dc_wxpay);
		alipayLayout = (RelativeLayout) super.findViewById(R.id.rl_alipay);
		wxpayLayout = (RelativeLayout) super.findViewById(R.id.rl_wxpay);
		confirmButton = (Button) super.findViewById(R.id.btn_confirm);
		cancelButton = (Button) super.findViewById(R.id.btn_cancel);

		// The first method starts selected, and defrayType is its tag turned into a string;
		// String.valueOf turns a missing tag into "null".
		alipayCheck.setChecked(true);
		defrayType = String.valueOf(alipayCheck.getTag());

		// 两种支付方式互斥，且至少选中一种
		alipayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// An uncheck is undone unless the other method is checked. For example, with the
				// first method selected, a tap on its row unchecks it, this sees the other
				// unchecked and checks it again, so one method always stays selected.
				if (isChecked) {
					buttonView.setChecked(isChecked);
					wxpayCheck.setChecked(false);
				} else {
					buttonView.setChecked(wxpayCheck.isChecked() ? false : true);
				}
			}
		});

		wxpayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					buttonView.setChecked(isChecked);
					alipayCheck.setChecked(false);
				} else {
					buttonView.setChecked(alipayCheck.isChecked() ? false : true);
				}
			}
		});

		// Tapping either row just toggles its check, and the listeners above enforce the
		// one-selected rule.
		alipayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alipayCheck.setChecked(alipayCheck.isChecked() ? false : true);
			}
		});

		wxpayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wxpayCheck.setChecked(wxpayCheck.isChecked() ? false : true);
			}
		});

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The amount is checked first, then the refund account. Only when both pass does
				// the confirm dialog appear.
				if (StringUtils.isEmpty(rechargeMoneyInput.getText().toString())) {
					Toast.makeText(ImprestDefrayOnlineActivity.this, R.string.prompt_recharge_money,
							Toast.LENGTH_LONG).show();
					rechargeMoneyInput.requestFocus();
				} else if (refundAccountRequired && cashAccount == null) {

					// Request code 1001; onActivityResult does not look at the request code, only
					// at RESULT_OK.
					Intent intent = new Intent(ImprestDefrayOnlineActivity.this, ImprestRefundAccountActivity.class);
					startActivityForResult(intent, 1001);

				} else {
					confirmDefray();
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});

		// 充值金额输入，不允许以0开头
		rechargeMoneyInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any text starting with "0" is cleared in full. Typing "05" or pasting "0.5"
				// empties the field, while "10" stays.
				if (s.toString().startsWith("0")) {
					s.clear();
				}
			}
		});

		init();
	}

	protected void confirmDefray() {

		DialogUtils.showConfirm(this, R.string.confirm_save, new ConfirmCallback() {
			@Override
			public void onConfirm(Context context) {
				submitDefray();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == RESULT_OK) {
			// Any RESULT_OK result stores the extra, and a cancelled screen leaves the earlier
			// cashAccount as it was.
			cashAccount = (CashAccount) intent.getSerializableExtra("cashAccount");
		}
	}

	private void submitDefray() {
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);

		// The PayTask is built here only to report its version string in the request.
		PayTask pay = new PayTask(this);

		ServerRequest request = new ServerRequest(6011,
				1002);
		request.put("money", rechargeMoneyInput.getText().toString());
		request.put("sdkVersion", pay.getVersion());
		request.put("cashAccount", cashAccount);

		// Recomputed from the current selection at submit time, and render compares it with the
		// tags to choose how to finish the payment.
		defrayType = alipayCheck.isChecked() ? String.valueOf(alipayCheck.getTag()) : String.valueOf(wxpayCheck
				.getTag());

		request.put("defrayType", defrayType);
		RequestDispatcher.dispatch(this, request);
	}

	@Override
	public void init() {
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		// Request 6002 loads the tip texts and the refund-account flag; the screen stays disabled
		// until render runs.
		ServerRequest request = new ServerRequest(6002, 1002);
		RequestDispatcher.dispatch(this, request);
	}

	@Override
	public void render(Object[] data) {

		String status = (String) data[1];

		if (status.equals("session_valid")) {
			int requestCode = (Integer) data[0];
			if (requestCode == 6002) {
				// For 6002, data[3] and data[4] are formatted into the two tip strings, and
				// data[2] must be a Boolean.
				alipayTipView.setText(super.getString(R.string.text_tip_alipay, StringUtils.asString(data[3])));
				wxpayTipView.setText(super.getString(R.string.text_tip_wxpay, StringUtils.asString(data[4])));
				refundAccountRequired = (Boolean) data[2];

			} else if (requestCode == 6011) {
				String resultCode = (String) data[2];
				if ("success".equals(resultCode)) {
					// On the first method, data[3] equal to "true" shows recharge success and the
					// string "6002" shows a network error; any other value shows nothing.
					if (defrayType.equals(String.valueOf(alipayCheck.getTag()))) {
						String payResult = (String) data[3];
						if ("true".equals(payResult)) {
							Toast.makeText(this, R.string.note_recharge_success, Toast.LENGTH_SHORT).show();
						} else if ("6002".equals(payResult)) {
							Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
						}
					} else if (defrayType.equals(String.valueOf(wxpayCheck.getTag()))) {
						// On the second method, data[3] must be a PayReq, and completion is
						// reported later through wxpayBack rather than in this reply.
						DialogUtils.sendWxPayRequest(this, (PayReq) data[3]);

					}
				} else if ("nullity".equals(resultCode)) {
					// "nullity" prompts for refund details and opens the same account screen with
					// code 1001, after which the user must confirm again.
					Toast.makeText(this, R.string.note_write_refund_info, Toast.LENGTH_LONG).show();
					startActivityForResult(new Intent(this, ImprestRefundAccountActivity.class), 1001);
				} else {
					Toast.makeText(this, resultCode, Toast.LENGTH_SHORT).show();
				}
			}
		} else if (status.equals("communicate_error")) {
			Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
		}
		// Runs for every reply, including right after the PayReq is handed off.
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}

	@Override
	public void refresh() {
		init();
	}

	/**
	 * Only code 0 shows the success toast; every other code is ignored without a message.
	 */
	public void wxpayBack(int payCode) {
		switch (payCode) {
		case 0:
			Toast.makeText(this, R.string.note_recharge_success, Toast.LENGTH_SHORT).show();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(wxPayBackReceiver);
	}
}
