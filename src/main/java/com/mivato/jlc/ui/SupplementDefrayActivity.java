/*
 * Lets the user pay one outstanding supplement by stored-value balance, Alipay or WeChat Pay. init
 * sends action 6020 with the launching intent's supplyId, and render uses the reply to show the
 * allowed pay rows and their amounts. Tapping a row stores its tag in defrayType, and the confirm
 * button branches on that value. Stored-value payment goes through SupplementPreviewActivity,
 * whose success result is passed straight back. The other two modes send action 6021 from here,
 * first opening ImprestRefundAccountActivity when a refund account is still needed. The WeChat
 * result receiver is registered in onCreate and unregistered in onDestroy.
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
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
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

/**
 * 补款支付界面
 */
public class SupplementDefrayActivity extends BaseActivity {
	/**
	 * Serves as the request code the list screen uses to start this screen, as the result code
	 * reported back on success, and as the second ServerRequest argument for actions 6020 and
	 * 6021.
	 */
	public static final int RESULT_CODE_DEFRAY = 1002;
	private RelativeLayout imprestLayout;	// 储值支付
	private RelativeLayout alipayLayout;	// 支付宝支付
	private RelativeLayout wxpayLayout;
	private ImageView imprestSelect;
	private ImageView alipaySelect;
	private ImageView wxpaySelect;
	/**
	 * Holds the three check icons so selectDefray can mark exactly one of them blue. Each icon's
	 * tag is a mode string that render compares with the server's enabled modes and that is later
	 * sent as defrayType.
	 */
	private List<ImageView> selectIcons;
	private TextView imprestMoneyText;
	private TextView alipayMoneyText;
	private TextView wxpayMoneyText;
	private TextView alipayDescText;
	private TextView wxpayDescText;

	private Button confirmButton;
	private Button cancelButton;
	
	/**
	 * Base amount as BigDecimal.toString(), without the Alipay or WeChat surcharge; it is shown
	 * for stored-value payment and forwarded to the preview screen.
	 */
	private String payMoney;
	/**
	 * Stays null until a row is released; confirmPayment then shows a prompt instead of paying.
	 */
	private String defrayType;
	/**
	 * Set from the ImprestRefundAccountActivity result (request 1003); while null and
	 * needFinishAccount is true, both external pay modes open that screen instead of paying.
	 */
	private CashAccount cashAccount;
	/**
	 * Comes from data[6] of the 6020 reply and is also forwarded to the preview screen.
	 */
	private boolean needFinishAccount;
	private WXPayBackReceiver payBackReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.supplement_defray);
		
		//微信支付广播注册
		IntentFilter localIntentFilter = new IntentFilter("com.mivato.jlc.ui.receiver.WXPayBackReceiver");
		// Registered on the action string above; onDestroy unregisters the same instance, so the
		// two calls stay paired.
		payBackReceiver = new WXPayBackReceiver();
		super.registerReceiver(payBackReceiver,localIntentFilter);
		
		imprestLayout = (RelativeLayout)super.findViewById(R.id.rl_imprest_pay);
		alipayLayout = (RelativeLayout)super.findViewById(R.id.rl_alipay);
		wxpayLayout = (RelativeLayout)super.findViewById(R.id.rl_wxpay);
		imprestSelect = (ImageView)super.findViewById(R.id.iv_imprest_select);
		alipaySelect = (ImageView)super.findViewById(R.id.iv_alipay_select);
		wxpaySelect = (ImageView)super.findViewById(R.id.iv_wxpay_select);
		selectIcons = new ArrayList<ImageView>();
		selectIcons.add(imprestSelect);
		selectIcons.add(alipaySelect);
		selectIcons.add(wxpaySelect);
		imprestMoneyText = (TextView)super.findViewById(R.id.tv_imprest_money);
		alipayMoneyText = (TextView)super.findViewById(R.id.tv_alipay_money);
		wxpayMoneyText = (TextView)super.findViewById(R.id.tv_wxpay_money);
		alipayDescText = (TextView)super.findViewById(R.id.tv_alipay_desc);
		wxpayDescText = (TextView) super.findViewById(R.id.tv_wxpay_desc);
		confirmButton = (Button)super.findViewById(R.id.btn_confirm);
		cancelButton = (Button)super.findViewById(R.id.btn_cancel);
		
		// 选择事件处理
		bindLayoutSelector(imprestLayout, imprestSelect);
		// Each row's touch listener selects its own icon, which makes the icon's tag the current
		// defrayType.
		bindLayoutSelector(alipayLayout, alipaySelect);
		bindLayoutSelector(wxpayLayout, wxpaySelect);
		
		// 为Button注册监听器
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmPayment();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		// Runs last, after every view and listener is bound, because the 6020 reply fills these
		// views.
		init();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The preview screen is started with RESULT_CODE_PREVIEW and reports that same code only
		// on success. Only then is its data forwarded with RESULT_CODE_DEFRAY; any other result,
		// such as backing out, keeps this screen open.
		if (requestCode == SupplementPreviewActivity.RESULT_CODE_PREVIEW) {
			if (resultCode == SupplementPreviewActivity.RESULT_CODE_PREVIEW) { // 补款预览界面返回
				super.setResult(RESULT_CODE_DEFRAY, data); // 直接返回补款页面
				super.finish();
			}
		} else if (requestCode == 1003 && resultCode == RESULT_OK) {
			// 保存用户选择的提现账号
			this.cashAccount = (CashAccount) data.getSerializableExtra("cashAccount");
		}
	}

	@Override
	public void init() {
		// 获取补款记录标识
		String supplyId = super.getIntent().getStringExtra("supplyId");
		// 显示加载对话框
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		// 请求服务器发送数据
		ServerRequest request = new ServerRequest(6020, RESULT_CODE_DEFRAY);
		// The server reply is handled in render under action 6020. Navigation stays disabled and
		// the loading dialog stays up until render re-enables them.
		request.put("supplyId", supplyId);
		RequestDispatcher.dispatch(this, request);
	}

	@Override
	public void render(Object[] data) {
		// data[0] is the action code and data[1] the session state. For 6020, [2] is the base
		// amount, [3] and [4] the Alipay and WeChat surcharges, [5] the enabled mode names and [6]
		// the refund-account flag. For 6021, [2] is the outcome and [3] is either the Alipay
		// result string or a WeChat PayReq.
		String state = (String)data[1];
		int actionCode = (Integer)data[0];
		if (state.equals("session_valid")) {
			if (actionCode == 6020) {
				BigDecimal defrayMoney = (BigDecimal)data[2];
				// 补款金额
				payMoney = defrayMoney.toString();
				// 支付宝和微信支付的附加金额
				BigDecimal alipayScanty = (BigDecimal)data[3];
				BigDecimal wxpayScanty = (BigDecimal)data[4];
				// 可用支付方式
				String[] modeArr = (String[])data[5];
				// contains matches the icon tags by equals, so a row is shown only when its tag
				// string is listed exactly in the enabled modes.
				List<String> enableModes = Arrays.asList(modeArr);
				// 是否需要完善押金退还账户
				needFinishAccount = (Boolean)data[6];
				// 设置界面显示效果
				imprestLayout.setVisibility(enableModes.contains(imprestSelect.getTag()) ? View.VISIBLE : View.GONE);
				alipayLayout.setVisibility(enableModes.contains(alipaySelect.getTag()) ? View.VISIBLE : View.GONE);
				wxpayLayout.setVisibility(enableModes.contains(wxpaySelect.getTag()) ? View.VISIBLE : View.GONE);
				// 储值支付金额
				imprestMoneyText.setText(super.getString(R.string.text_money_s, payMoney));
				// 支付宝支付金额
				BigDecimal alipayMoney = defrayMoney.add(alipayScanty);
				// Each external amount is the base plus its own surcharge; for example, 10.00 plus
				// 0.06 shows 10.06.
				alipayMoneyText.setText((super.getString(R.string.text_money_s, alipayMoney.toString())));
				// 微信支付金额
				BigDecimal wxpayMoney  = defrayMoney.add(wxpayScanty);
				this.wxpayMoneyText.setText(super.getString(R.string.text_money_s, wxpayMoney.toString()));
				// The notes are HTML string resources, so the surcharge is shown inside formatted
				// text.
				alipayDescText.setText(Html.fromHtml(super.getString(R.string.note_alipay_scanty1, alipayScanty.toString())));
				wxpayDescText.setText(Html.fromHtml(super.getString(R.string.note_wxpay_scanty1, wxpayScanty.toString())));
			} else if (actionCode == 6021) {
				String outcome = (String)data[2];
				// 开始支付
				if (outcome.equals("success")) { // 支付请求成功
					// The reply is read by the mode stored in defrayType, which is the row that
					// was selected when confirm was pressed.
					if(defrayType.equals(alipaySelect.getTag())){  //阿里支付
						String alipayResult = (String)data[3];
						// "true" finishes with a success result, and "6002" shows a network-error
						// toast. Any other value leaves the screen open without a message.
						if ("true".equals(alipayResult)) {
							Intent intent = new Intent();
							intent.putExtra("message", "success");
							super.setResult(RESULT_CODE_DEFRAY, intent);
							super.finish();
						} else if ("6002".equals(alipayResult)) {
							Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
						}
					} else if (defrayType.equals(wxpaySelect.getTag())) {  //微信支付
						// The server-built PayReq is handed to DialogUtils.sendWxPayRequest. This
						// screen stays open until wxpayBack receives a success code.
						PayReq wxpayReq = (PayReq)data[3];
						DialogUtils.sendWxPayRequest(this,wxpayReq);
					}
				} else if (outcome.equals("valid")) {
					// A "valid" outcome is treated like a finished payment. Any other outcome
					// string is shown as a toast, word for word.
					Toast.makeText(this, R.string.note_operate_success, Toast.LENGTH_SHORT).show();
					// 返回补款列表界面
					Intent intent = new Intent();
					intent.putExtra("message", "success");
					super.setResult(RESULT_CODE_DEFRAY, intent);
					// 结束当前Activity
					super.finish();
				}else{
					Toast.makeText(this, outcome, Toast.LENGTH_SHORT).show();
				}
			}
		} else if (state.equals("communicate_error")) {
			Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
		}
		// 取消加载对话框
		TitleHeader.setNavigationEnabled(this, null, true);
		// Navigation is re-enabled and the loading dialog hidden on every branch, undoing what
		// init and both request methods switch off.
		DialogUtils.hideLoading(this);
	}
	
	@Override
	public void refresh() {
		this.init();
	}
	
	/**
	 * 选择事件处理
	 */
	private void bindLayoutSelector(RelativeLayout layout, final ImageView selector) {
		// Returning false leaves the touch unconsumed. The selection changes only on ACTION_UP, so
		// a press that is still held changes nothing.
		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					selectDefray(selector);
				}
				return false;
			}
		});
	}
	
	/**
	 * 选择补款方式
	 */
	private void selectDefray(ImageView selector) {
		// Reference equality is enough here, because selector is always one of the three icons
		// stored in selectIcons.
		for (ImageView imageView : selectIcons) {
			if (imageView.equals(selector)) {
				imageView.setImageResource(R.drawable.icon_select_bottom_blue);
				this.defrayType = (String)imageView.getTag();
			} else {
				imageView.setImageResource(R.drawable.icon_select_bottom_gray);
			}
		}
	}
	
	/**
	 * 补款支付
	 */
	private void confirmPayment() {
		// StringUtils.isEmpty guards the null defrayType from before any row is chosen, so the
		// equals calls below never run on null.
		if (StringUtils.isEmpty(defrayType)) {
			// 未选定支付方式
			Toast.makeText(this, R.string.prompt_choose_defray, Toast.LENGTH_SHORT).show();
		} else if (defrayType.equals(imprestSelect.getTag())) {
			// 储值支付
			Intent intent = new Intent(this, SupplementPreviewActivity.class);
			// 补款标识
			intent.putExtra("supplyId", getIntent().getStringExtra("supplyId"));
			// 设置参数
			intent.putExtra("payMoney", payMoney);
			// 设置参数
			intent.putExtra("needFinishAccount", needFinishAccount);
			// The preview screen puts this mode into its own 6021 request together with the pay
			// password.
			intent.putExtra("defrayType", defrayType);
			// 进入补款预览界面
			super.startActivityForResult(intent, SupplementPreviewActivity.RESULT_CODE_PREVIEW);
		} else if (defrayType.equals(alipaySelect.getTag())) {  //阿里支付
			// The first confirm only opens the account screen; onActivityResult stores the
			// account, and the user has to press confirm again to pay.
			if (this.needFinishAccount && this.cashAccount == null) { // 需要完善押金退还账户
				startActivityForResult(new Intent(this, ImprestRefundAccountActivity.class), 1003);
			} else { // 补款支付
				DialogUtils.showConfirm(this, R.string.confirm_order_defray, new ConfirmCallback() { // 弹出确认对话框
					@Override
					public void onConfirm(Context context) {
						// Alipay goes through requestAlipayDefray, which adds the SDK version;
						// WeChat below uses requestDefray.
						requestAlipayDefray(defrayType);
					}
				});
			}
		} else if (defrayType.equals(wxpaySelect.getTag())) {  //微信支付
			if (this.needFinishAccount && this.cashAccount == null) { // 需要完善押金退还账户
				startActivityForResult(new Intent(this, ImprestRefundAccountActivity.class), 1003);
			} else { // 补款支付
				DialogUtils.showConfirm(this, R.string.confirm_order_defray, new ConfirmCallback() { // 弹出确认对话框
					@Override
					public void onConfirm(Context context) {
						requestDefray(defrayType);
					}
				});
			}
		}
	}
	
	/**
	 * 请求服务器进行微信支付
	 */
	protected void requestDefray(String defrayType) {
		// 显示加载对话框
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		// 请求服务器发送数据
		ServerRequest request = new ServerRequest(6021, RESULT_CODE_DEFRAY);
		// The supplyId is read again from the launching intent, just as init does, so both actions
		// refer to the same record.
		request.put("supplyId", getIntent().getStringExtra("supplyId"));
		request.put("cashAccount", this.cashAccount);
		request.put("defrayType", defrayType);
		RequestDispatcher.dispatch(this, request);
	}

	private void goBack() {
		super.back();
	}
	
	/**
	 * 请求服务器进行支付宝支付
	 */
	private void requestAlipayDefray(String defrayType) {
		// 显示加载对话框
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		// 请求服务器发送数据
		ServerRequest request = new ServerRequest(6021, RESULT_CODE_DEFRAY);
		request.put("supplyId", getIntent().getStringExtra("supplyId"));
		request.put("cashAccount", this.cashAccount);
		request.put("defrayType", defrayType);
		PayTask alipay = new PayTask(this);
		// Only the Alipay request carries sdkVersion, taken from a new PayTask for this activity.
		request.put("sdkVersion", alipay.getVersion());
		RequestDispatcher.dispatch(this, request);
	}
	
	/**
	 * 微信支付返回结果
	 */
	public void wxpayBack(int errCode) {
		// Code 0 finishes with the same success result as the other payment paths; any other code
		// leaves the screen unchanged.
		switch (errCode) {
			//支付成功
			case 0 :
				Intent intent = new Intent();
				intent.putExtra("message", "success");
				super.setResult(RESULT_CODE_DEFRAY, intent);
				super.finish();
				break;
			default :
				break;
		}	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver registered in onCreate.
		super.unregisterReceiver(payBackReceiver);
	}
}
