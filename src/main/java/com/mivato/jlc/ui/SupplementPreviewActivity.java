/*
 * Confirms a stored-value supplement payment with a pay password. init reads the amount and the
 * refund-account flag from the intent. submit checks the password, may first collect a refund
 * account (request 1000), and after the confirm dialog requestDefray sends action 6021 with
 * supplyId, defrayType, password and account. On "success" it returns RESULT_CODE_PREVIEW, which
 * SupplementDefrayActivity passes on to the list.
 */
package com.mivato.jlc.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.CashAccount;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.StringUtils;

/**
 * 补款预览界面
 */
public class SupplementPreviewActivity extends BaseActivity {
	/**
	 * Used as the request code by SupplementDefrayActivity and as the result code here on success;
	 * the caller forwards the result only when both match.
	 */
	public static final int RESULT_CODE_PREVIEW = 1001;
	private TextView debtMoneyText;
	private EditText passwordEdit;
	private Button confirmButton;
	private Button cancelButton;
	
	private boolean needFinishAccount;
	private CashAccount cashAccount;
	 /**
	  * Kept in a field so the confirm callback sends the value that was checked in submit.
	  */
	 String password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.supplement_preview);
		debtMoneyText = (TextView)super.findViewById(R.id.tv_debt_money);
		passwordEdit = (EditText)super.findViewById(R.id.txt_defray_password);
		confirmButton = (Button)super.findViewById(R.id.btn_confirm);
		cancelButton = (Button)super.findViewById(R.id.btn_cancel);
		
		// 为Button注册监听器
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		// 不显示加载对话框
		DialogUtils.showLoading(this);
		DialogUtils.hideLoading(this);
		
		init();
	}

	@Override
	public void init() {
		String payMontey = super.getIntent().getStringExtra("payMoney");
		needFinishAccount = super.getIntent().getBooleanExtra("needFinishAccount", false);
		// The amount string from the caller is inserted into an HTML resource and shown as
		// formatted text.
		debtMoneyText.setText(Html.fromHtml(super.getString(R.string.label_yuan_red, payMontey)));
	}
	
	@Override
	public void render(Object[] data) {
		String state = (String)data[1];
		if (state.equals("session_valid")) {
			// Only action 6021 is handled; other action codes just fall through to re-enabling the
			// UI.
			if ((Integer) data[0] == 6021) {
				String outcome = (String)data[2];
				// 开始支付
				if (outcome.equals("success")) { // 支付请求成功
					Toast.makeText(this, R.string.note_operate_success, Toast.LENGTH_SHORT).show();
					//补款记录信息
					Intent intent = new Intent();
					intent.putExtra("message", "success");
					super.setResult(RESULT_CODE_PREVIEW, intent);
					// 结束当前Activity
					super.finish();
				} else {
					// On failure the password is cleared and the server's outcome text is shown,
					// so the user has to type the password again.
					passwordEdit.setText("");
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
		DialogUtils.hideLoading(this);
	}
	
	@Override
	public void refresh() {
		this.init();
	}
	
	/**
	 * 提交
	 */
	private void submit() {
		DialogUtils.hideKeyboard(this);
		// 获取密码
		password = passwordEdit.getText().toString();
		// 验证密码是否为空
		if (StringUtils.isEmpty(password)) { 
			Toast.makeText(this, R.string.prompt_defray_password, Toast.LENGTH_SHORT).show();
			passwordEdit.requestFocus();
		} else if (needFinishAccount && cashAccount == null) { // 需要完善押金退还账户
			// After the account screen returns, the user has to submit again; onActivityResult
			// only stores the account.
			startActivityForResult(new Intent(this, ImprestRefundAccountActivity.class), 1000);
		} else {
			// 弹出确认对话框
			DialogUtils.showConfirm(this, R.string.confirm_order_defray, new ConfirmCallback() {
				@Override
				public void onConfirm(Context context) {
					requestDefray(password);	// 发起补款请求
				}
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any RESULT_OK stores the account, whatever the request code, and a later submit then
		// skips the account screen.
		if (resultCode == RESULT_OK) {
			// 保存用户选择的提现账号
			this.cashAccount = (CashAccount) data.getSerializableExtra("cashAccount");
		}
	}
	/**
	 * 请求服务器发送支付密码
	 */
	private void requestDefray(String defrayPassword) {
		// 显示加载对话框
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		// 请求服务器发送数据
		ServerRequest request = new ServerRequest(6021, SupplementDefrayActivity.RESULT_CODE_DEFRAY);
		Intent intent = this.getIntent();
		request.put("supplyId", intent.getStringExtra("supplyId"));
		request.put("defrayType", intent.getStringExtra("defrayType"));
		request.put("defrayPassword", defrayPassword);
		request.put("cashAccount", this.cashAccount);
		RequestDispatcher.dispatch(this, request);
	}
	
	private void goBack() {
		super.back();
	}
}
