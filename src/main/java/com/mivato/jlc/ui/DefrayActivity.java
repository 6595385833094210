/*
 * Lets the user pick how to pay an order and then starts that payment. onCreate wires five option
 * rows and two buttons, then init sends request 3101 through RequestDispatcher. Its answer comes
 * back in render, which shows or hides each row, fills in amounts and notes, and stores the
 * amounts in the tag of monthMoney. onConfirmClick branches on the selected defrayType: it sends
 * one of requests 3103 to 3106, or opens the refund-account screen (1003) or the preview screen
 * (1001). Results come back through render and onActivityResult, which end the screen with
 * RESULT_CODE_DEFRAY on success.
 */
package com.mivato.jlc.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.CashAccount;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.ui.receiver.WXPayBackReceiver;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.StringUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DefrayActivity extends BaseActivity {

	/**
	 * Result code this screen hands back to its caller on each success path; it is also the second
	 * argument of the ServerRequests sent from confirm.
	 */
	public final static int RESULT_CODE_DEFRAY = 1002;

	private RelativeLayout monthPayLayout;
	private RelativeLayout imprestPayLayout;
	private RelativeLayout expressPayLayout;
	private RelativeLayout alipayLayout;
	private RelativeLayout wxpayLayout;

	private ImageView monthSelect;
	private ImageView imprestSelect;
	private ImageView expressSelect;
	private ImageView alipaySelect;
	private ImageView wxpaySelect;

	private TextView monthMoney;
	private TextView imprestMoney;
	private TextView expressMoney;
	private TextView alipayMoney;
	private TextView wxpayMoney;

	private TextView monthPayDesc;
	private TextView imprestDesc;
	private TextView expressPayDesc;
	private TextView alipayDesc;
	private TextView wxpayDesc;

	private Button confirmButton;
	private Button cancelButton;

	/**
	 * The five selection icons in row order; selectPayType walks this list so that only the chosen
	 * one shows the blue mark.
	 */
	private List<ImageView> selectImages;
	/**
	 * Tag of the last selected icon, null until the user touches a row; onConfirmClick branches on
	 * it.
	 */
	private String defrayType;
	private WXPayBackReceiver wxPayBackReceiver;
	/**
	 * Set from the 3101 response; when true, alipay and wxpay first require a refund account to be
	 * chosen.
	 */
	private boolean refundRequired;
	/**
	 * Refund account returned by the screen opened with request code 1003; it stays null until
	 * then and is sent with the 3103, 3104 and 3105 requests.
	 */
	private CashAccount cashAccount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.defray);
		// The receiver is registered here and unregistered in onDestroy, so the two must stay
		// paired over the activity's life.
		IntentFilter filter = new IntentFilter("com.mivato.jlc.ui.receiver.WXPayBackReceiver");
		wxPayBackReceiver = new WXPayBackReceiver();
		this.registerReceiver(wxPayBackReceiver, filter);

		monthPayLayout = (RelativeLayout) findViewById(R.id.rl_month_pay);
		imprestPayLayout = (RelativeLayout) findViewById(R.id.rl_imprest_pay);
		expressPayLayout = (RelativeLayout) findViewById(R.id.rl_express_pay);
		alipayLayout = (RelativeLayout) findViewById(R.id.rl_alipay);
		wxpayLayout = (RelativeLayout) findViewById(R.id.rl_wxpay);

		monthSelect = (ImageView) findViewById(R.id.iv_month_select);
		imprestSelect = (ImageView) findViewById(R.id.iv_imprest_select);
		expressSelect = (ImageView) findViewById(R.id.iv_express_select);
		alipaySelect = (ImageView) findViewById(R.id.iv_alipay_select);
		wxpaySelect = (ImageView) findViewById(R.id.iv_wxpay_select);

		selectImages = new ArrayList<ImageView>();
		selectImages.add(monthSelect);
		selectImages.add(imprestSelect);
		selectImages.add(expressSelect);
		selectImages.add(alipaySelect);
		selectImages.add(wxpaySelect);

		monthMoney = (TextView) findViewById(R.id.tv_month_money);
		imprestMoney = (TextView) findViewById(R.id.tv_imprest_money);
		expressMoney = (TextView) findViewById(R.id.tv_express_money);
		alipayMoney = (TextView) findViewById(R.id.tv_alipay_money);
		wxpayMoney = (TextView) findViewById(R.id.tv_wxpay_money);

		imprestDesc = (TextView) findViewById(R.id.tv_imprest_desc);
		alipayDesc = (TextView) findViewById(R.id.tv_alipay_desc);
		wxpayDesc = (TextView) findViewById(R.id.tv_wxpay_desc);
		monthPayDesc = (TextView) findViewById(R.id.tv_month_pay_desc);
		expressPayDesc = (TextView) findViewById(R.id.tv_expresspay_desc);

		confirmButton = (Button) findViewById(R.id.btn_confirm);
		cancelButton = (Button) findViewById(R.id.btn_cancel);

		// Touching a row selects its icon; see bindPayOption.
		bindPayOption(monthPayLayout, monthSelect);
		bindPayOption(imprestPayLayout, imprestSelect);
		bindPayOption(expressPayLayout, expressSelect);
		bindPayOption(alipayLayout, alipaySelect);
		bindPayOption(wxpayLayout, wxpaySelect);

		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onConfirmClick();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onCancelClick();
			}
		});
		// Loads the payment options only after every view is found, since render writes into the
		// fields above.
		init();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1001 is the preview screen; only its result code 1001 is forwarded, with
		// the same data, as RESULT_CODE_DEFRAY before closing.
		if (requestCode == 1001) {
			if(resultCode==1001){
				this.setResult(RESULT_CODE_DEFRAY, data);
				finish();
			}
		} else if (requestCode == 1003 && resultCode == RESULT_OK) {
			// Storing the account lets the next confirm pass the refundRequired check, but the
			// user must press confirm again to pay.
			cashAccount = (CashAccount) data.getSerializableExtra("cashAccount");
		}
	}

	@Override
	public void init() {
		// orderId and orderType come from the launching intent and are read again from it by each
		// later request.
		String orderId = this.getIntent().getStringExtra("orderId");
		String orderType = this.getIntent().getStringExtra("orderType");
		// orderType picks the title: "2" and "3" have their own titles, and any other value, null
		// included, falls back to the PCB order title.
		if ("2".equals(orderType)) {
			TitleHeader.setTitleResource(this, R.string.title_steel_order_confirm);
		} else if ("3".equals(orderType)) {
			TitleHeader.setTitleResource(this, R.string.title_buy_service);
		} else {
			TitleHeader.setTitleResource(this, R.string.title_pcb_order_confirm);
		}
		// Navigation stays disabled and the loading dialog stays up until render handles the 3101
		// response.
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		ServerRequest request = new ServerRequest(3101, 1002);
		request.put("orderId", orderId);
		request.put("orderType", orderType);
		RequestDispatcher.dispatch(this, request);
	}

	@Override
	public void render(Object[] result) {
		// result[0] is the action number of the request and result[1] the status; later slots
		// depend on the action.
		String resultType = (String) result[1];
		int action = (Integer) result[0];
		if (resultType.equals("session_valid")) {
			if (action == 3101) {
				// Slot layout for 3101: 2 monthly, 3 express, 4 alipay, 5 wxpay and 6 imprest
				// amounts, 7 allowed defray types, 8 refund flag, 9 reduction amounts keyed by pay
				// type.
				BigDecimal monthlyBill = (BigDecimal) result[2];
				BigDecimal expressReceiveBill = (BigDecimal) result[3];
				BigDecimal alipayBill = (BigDecimal) result[4];
				BigDecimal wxpayBill = (BigDecimal) result[5];
				BigDecimal imprestBill = (BigDecimal) result[6];
				List<String> defrayTypes = Arrays.asList((String[]) result[7]);
				refundRequired = (boolean) result[8];
				@SuppressWarnings("unchecked")
				Map<String, BigDecimal> reduceMap = (Map<String, BigDecimal>) result[9];
				// A row is shown only if the server's list contains its icon's tag, so the tags in
				// the layout must match the server's type strings.
				monthPayLayout.setVisibility((defrayTypes.contains(monthSelect.getTag()) ? View.VISIBLE : View.GONE));
				imprestPayLayout.setVisibility((defrayTypes.contains(imprestSelect.getTag()) ? View.VISIBLE : View.GONE));
				expressPayLayout.setVisibility((defrayTypes.contains(expressSelect.getTag()) ? View.VISIBLE : View.GONE));
				alipayLayout.setVisibility((defrayTypes.contains(alipaySelect.getTag()) ? View.VISIBLE : View.GONE));
				wxpayLayout.setVisibility((defrayTypes.contains(wxpaySelect.getTag()) ? View.VISIBLE : View.GONE));

				monthMoney.setText(getString(R.string.text_money_s, monthlyBill.toString()));
				imprestMoney.setText(getString(R.string.text_money_s, imprestBill.toString()));
				expressMoney.setText(getString(R.string.text_money_s, expressReceiveBill.toString()));

				// The Alipay and WeChat rows show the monthly amount plus their own amount; e.g.
				// monthly 100.00 and alipay 3.50 display 103.50.
				alipayMoney.setText(getString(R.string.text_money_s, monthlyBill.add(alipayBill).toString()));
				wxpayMoney.setText(getString(R.string.text_money_s, monthlyBill.add(wxpayBill).toString()));
				// For orderType "3" the notes use only the pay-type amount and ignore reduceMap.
				if ("3".equals(this.getIntent().getStringExtra("orderType"))) {
					alipayDesc.setText(Html.fromHtml(getString(R.string.note_alipay_scanty1, alipayBill.toString())));
					wxpayDesc.setText(Html.fromHtml(getString(R.string.note_wxpay_scanty1, wxpayBill.toString())));
				} else {
					// With a reduction for this type, the base note loses its last character and
					// the reduction note is appended to it; without one, the base note is shown
					// unchanged.
					if (reduceMap.containsKey("alipay")) {
						String alipayNote = getString(R.string.note_alipay_scanty, expressReceiveBill.toString(), alipayBill.toString());
						alipayNote = alipayNote.substring(0, alipayNote.length() - 1)
								+ getString(R.string.note_reduce_money_scanty, reduceMap.get("alipay").toString());
						alipayDesc.setText(Html.fromHtml(alipayNote));
					} else {
						alipayDesc.setText(Html.fromHtml(getString(R.string.note_alipay_scanty, expressReceiveBill.toString(), alipayBill.toString())));

					}

					// Same trimming and appending as for alipay, keyed by "preview".
					if (reduceMap.containsKey("preview")) {
						String imprestNote = getString(R.string.note_preview_scanty, expressReceiveBill.toString());
						imprestNote = imprestNote.substring(0, imprestNote.length() - 1)
								+ getString(R.string.note_reduce_money_scanty, reduceMap.get("preview").toString());
						imprestDesc.setText(Html.fromHtml(imprestNote));
					} else {
						imprestDesc.setText(Html.fromHtml(getString(R.string.note_preview_scanty, expressReceiveBill.toString())));
					}

					if (reduceMap.containsKey("wxpay")) {
						String wxpayNote = getString(R.string.note_wxpay_scanty, expressReceiveBill.toString(), wxpayBill.toString());
						wxpayNote = wxpayNote.substring(0, wxpayNote.length() - 1)
								+ getString(R.string.note_reduce_money_scanty, reduceMap.get("wxpay").toString());
						wxpayDesc.setText(Html.fromHtml(wxpayNote));
					} else {
						wxpayDesc.setText(Html.fromHtml(getString(R.string.note_wxpay_scanty, expressReceiveBill.toString(), wxpayBill.toString())));
					}
				}

				// amounts kept as "online,express,online+alipay" for the payment requests
				monthMoney.setTag(monthlyBill.toString() + "," + expressReceiveBill.toString() + "," + monthlyBill.add(alipayBill));
			} else if (action == 3105) {
				// 3105 closes with the success intent only on "success"; any other string is shown
				// as the message.
				String result1 = (String) result[2];
				if (result1.equals("success")) {
					Toast.makeText(this, R.string.note_operate_success, Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.putExtra("message", "success");
					this.setResult(RESULT_CODE_DEFRAY, intent);
					finish();
				} else {
					Toast.makeText(this, result1, Toast.LENGTH_SHORT).show();
				}
			} else if (action == 3103) {
				String result1 = (String) result[2];
				// For 3103, result[3] holds the outcome: "true" closes with success, "6002" shows
				// a network error, and any other value leaves the screen open.
				if (result1.equals("success")) {
					String result2 = (String) result[3];
					if ("true".equals(result2)) {
						Intent intent = new Intent();
						intent.putExtra("message", "success");
						this.setResult(RESULT_CODE_DEFRAY, intent);
						finish();
					} else if ("6002".equals(result2)) {// 网络问题
						Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
					}
				} else if (result1.equals("valid")) {
					// A "valid" status is handled like a completed payment and closes the screen.
					Toast.makeText(this, R.string.note_operate_success, Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.putExtra("message", "success");
					this.setResult(RESULT_CODE_DEFRAY, intent);
					finish();
				} else {
					Toast.makeText(this, result1, Toast.LENGTH_SHORT).show();
				}
			} else if (action == 3106) {
				String result1 = (String) result[2];
				if (result1.equals("success")) {
					// 3106 success opens the preview screen with request code 1001, whose result
					// onActivityResult handles; on failure the message comes from result[3], not
					// result[2].
					Intent intent = new Intent(this, DefrayPreviewActivity.class);
					intent.putExtra("orderId", this.getIntent().getStringExtra("orderId"));
					intent.putExtra("orderType", this.getIntent().getStringExtra("orderType"));
					intent.putExtra("defrayType", defrayType);
					startActivityForResult(intent, 1001);
				} else {
					Toast.makeText(this, (String) result[3], Toast.LENGTH_SHORT).show();
				}
			} else if (action == 3104) {
				String result1 = (String) result[2];
				if (result1.equals("success")) {
					// 3104 success hands the PayReq to DialogUtils.sendWxPayRequest, and this
					// screen stays open after sending it.
					PayReq request = (PayReq) result[3];
					DialogUtils.sendWxPayRequest(this, request);
				} else if (result1.equals("valid")) {
					Toast.makeText(this, R.string.note_operate_success, Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.putExtra("message", "success");
					this.setResult(RESULT_CODE_DEFRAY, intent);
					finish();
				} else {
					Toast.makeText(this, result1, Toast.LENGTH_SHORT).show();
				}
			}
		} else if (resultType.equals("communicate_error")) {
			// Each status other than "session_valid" and "communicate_error" gets the generic
			// server error.
			Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
		}
		// Runs for every response, including 3106 which showed no loading dialog, so navigation
		// and the dialog are restored here in each case.
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}

	@Override
	public void refresh() {
		init();
	}

	private void onConfirmClick() {

		// Nothing is sent until a row has been touched.
		if (StringUtils.isEmpty(defrayType)) {
			Toast.makeText(this, R.string.prompt_choose_defray, Toast.LENGTH_SHORT).show();
			return;
		}
		if ("preview".equals(defrayType)) {
			String imprestBill = imprestMoney.getText().toString().trim();
			// The imprest amount is read back from its TextView; if it is empty, the preview
			// screen opens directly without request 3106.
			if (StringUtils.isNotEmpty(imprestBill)) {
				ServerRequest request = new ServerRequest(3106, RESULT_CODE_DEFRAY);
				// Drops the first character of the displayed text, so this relies on text_money_s
				// putting one character before the number.
				request.put("total_money", imprestBill.substring(1, imprestBill.length()).trim());
				RequestDispatcher.dispatch(DefrayActivity.this, request);
			} else {
				Intent intent = new Intent(this, DefrayPreviewActivity.class);
				intent.putExtra("orderId", this.getIntent().getStringExtra("orderId"));
				intent.putExtra("orderType", this.getIntent().getStringExtra("orderType"));
				intent.putExtra("defrayType", defrayType);
				startActivityForResult(intent, 1001);
			}
		} else if ("monthly".equals(defrayType) || "express".equals(defrayType)) {
			// Monthly and express share one request, 3105, sent only after the user confirms the
			// dialog.
			DialogUtils.showConfirm(this, R.string.confirm_order_defray, new ConfirmCallback() {
				@Override
				public void onConfirm(Context context) {
					TitleHeader.setNavigationEnabled(DefrayActivity.this, null, false);
					DialogUtils.showLoading(DefrayActivity.this);
					ServerRequest request = new ServerRequest(3105, RESULT_CODE_DEFRAY);
					Intent intent = getIntent();
					request.put("orderId", intent.getStringExtra("orderId"));
					request.put("orderType", intent.getStringExtra("orderType"));
					// The tag holds "monthly,express,monthly+alipay" and is set only by the 3101
					// response, so these requests need that response first; e.g.
					// "100.00,20.00,103.50" gives onlineMoney 100.00 and expressMoney 20.00.
					String[] bill = monthMoney.getTag().toString().split(",");
					request.put("onlineMoney", bill[0]);
					request.put("expressMoney", bill[1]);
					request.put("defrayType", defrayType);
					request.put("cashAccount", cashAccount);
					RequestDispatcher.dispatch(DefrayActivity.this, request);
				}
			});
		} else if ("alipay".equals(defrayType)) {
			// With refundRequired set and no account yet, the refund-account screen opens instead
			// of paying.
			if (refundRequired && cashAccount == null) {
				this.startActivityForResult(new Intent(this, ImprestRefundAccountActivity.class), 1003);
			} else {
				DialogUtils.showConfirm(DefrayActivity.this, R.string.confirm_order_defray, new ConfirmCallback() {
					@Override
					public void onConfirm(Context context) {
						DefrayActivity.this.requestAlipay(defrayType);
					}
				});
			}
		} else if ("wxpay".equals(defrayType)) {
			if (refundRequired && cashAccount == null) {
				this.startActivityForResult(new Intent(this, ImprestRefundAccountActivity.class), 1003);
			} else {
				DialogUtils.showConfirm(DefrayActivity.this, R.string.confirm_order_defray, new ConfirmCallback() {
					@Override
					public void onConfirm(Context context) {
						DefrayActivity.this.requestWxPay(defrayType);
					}
				});
			}
		}
	}

	/**
	 * Sends request 3104 with the same fields as requestAlipay except sdkVersion; the answer is
	 * handled in render.
	 */
	protected void requestWxPay(String defrayType) {
		TitleHeader.setNavigationEnabled(DefrayActivity.this, null, false);
		DialogUtils.showLoading(DefrayActivity.this);
		ServerRequest request = new ServerRequest(3104, RESULT_CODE_DEFRAY);
		Intent intent = getIntent();
		request.put("orderId", intent.getStringExtra("orderId"));
		request.put("orderType", intent.getStringExtra("orderType"));
		request.put("cashAccount", cashAccount);
		String[] bill = monthMoney.getTag().toString().split(",");
		request.put("onlineMoney", bill[0]);
		request.put("expressMoney", bill[1]);
		request.put("alipayPoundage", bill[2]);
		request.put("defrayType", defrayType);
		RequestDispatcher.dispatch(DefrayActivity.this, request);
	}

	private void onCancelClick() {
		this.back();
	}

	/**
	 * Sends request 3103 with the order ids, refund account, the three amounts from the monthMoney
	 * tag and the selected type; navigation stays disabled until render answers.
	 */
	private void requestAlipay(String paytype) {
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		ServerRequest request = new ServerRequest(3103, RESULT_CODE_DEFRAY);
		Intent intent = this.getIntent();
		request.put("orderId", intent.getStringExtra("orderId"));
		request.put("orderType", intent.getStringExtra("orderType"));
		request.put("cashAccount", cashAccount);
		String[] bill = monthMoney.getTag().toString().split(",");
		request.put("onlineMoney", bill[0]);
		request.put("expressMoney", bill[1]);
		request.put("alipayPoundage", bill[2]);
		request.put("defrayType", paytype);
		// The SDK version comes from a PayTask bound to this activity.
		request.put("sdkVersion", new PayTask(this).getVersion());
		RequestDispatcher.dispatch(this, request);
	}

	/**
	 * select is final so that the listener can pass it to selectPayType.
	 */
	private void bindPayOption(RelativeLayout layout, final ImageView select) {
		layout.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							selectPayType(select);
						}
						// Returning false leaves the touch unconsumed, so the row's other handling
						// still sees it.
						return false;
					}
				});
	}

	/**
	 * Marks only the given icon blue, greys the rest, and takes the chosen icon's tag as
	 * defrayType.
	 */
	private void selectPayType(ImageView select) {
		for (ImageView contryImage : selectImages) {
			if (contryImage.equals(select)) {
				contryImage.setImageResource(R.drawable.icon_select_bottom_blue);
				defrayType = (String) contryImage.getTag();
			} else {
				contryImage.setImageResource(R.drawable.icon_select_bottom_gray);
			}
		}
	}

	/**
	 * Only result 0 closes the screen with the success intent; any other value is ignored and the
	 * user stays here.
	 */
	public void wxpayBack(int result) {
		switch (result) {
		case 0:
			Intent intent = new Intent();
			intent.putExtra("message", "success");
			this.setResult(RESULT_CODE_DEFRAY, intent);
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onCreate.
		this.unregisterReceiver(wxPayBackReceiver);
	}
}
