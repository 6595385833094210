/*
 * Collects a refund method and a remark for a 补款 settlement and submits them. init sends request
 * 5203 with the ids from the launching intent, and render turns the returned refund types into a
 * group of ImageCheck items. submitRefund reads the first checked item, asks for confirmation and
 * sends request 5204 along with the settle type passed in by QcLackDetailsActivity. A successful
 * 5204 finishes the screen with the message "success", so the details screen reloads.
 */
package com.mivato.jlc.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.InvoiceType;
import com.mivato.jlc.entity.PcbOrder;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.module.ImageCheck;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.ListUtils;

import java.util.List;

/**
 * 补款 -- 退款详情
 */
public class QcLackRefundActivity extends BaseActivity {
	// 刷新补款详情的返回码
	public static final int RESULT_CODE_REFUND = 1001;
	
	private LinearLayout typeLayout;
	/**
	 * The account section; clearForm hides it again.
	 */
	private LinearLayout accountLayout;
	private EditText bankNameInput;
	private EditText accountNameInput;
	private EditText accountNumberInput;
	private EditText remarkInput;
	private Button confirmButton;
	private Button cancelButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.qc_lack_refund);
		
		typeLayout = (LinearLayout) super.findViewById(R.id.ll_type);
		accountLayout = (LinearLayout) super.findViewById(R.id.ll_account);
		bankNameInput = (EditText) super.findViewById(R.id.txt_account_bank);
		accountNameInput = (EditText) super.findViewById(R.id.txt_account_name);
		
		accountNumberInput = (EditText) super.findViewById(R.id.txt_account_number);
		remarkInput = (EditText) super.findViewById(R.id.txt_remark);
		confirmButton = (Button) super.findViewById(R.id.btn_confirm);
		cancelButton = (Button) super.findViewById(R.id.btn_cancel);
		
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QcLackRefundActivity.this.submitRefund();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QcLackRefundActivity.this.cancelRefund();
			}
		});
		
		init();
	}

	@Override
	public void init() {
		Intent intent = super.getIntent();
		
		// 标题栏
		TitleHeader.setNavigationEnabled(this, null, false);

		// 弹出进度框
		DialogUtils.showLoading(this);

		// 发送退款方式请求
		ServerRequest request = new ServerRequest(5203, 1002);
		request.put("orderType", intent.getStringExtra("orderType"));
		request.put("customerOrderId", intent.getStringExtra("customerOrderId"));
		request.put("produceOrderId", intent.getStringExtra("produceOrderId"));
		
		// 发送请求
		RequestDispatcher.dispatch(this, request);
	}

	@Override
	public void render(Object[] result) {
		int serverCode = (Integer) result[0];
		String stateCode = (String) result[1];

		if(stateCode.equals("session_valid")) {
			// 退款方式请求
			if(serverCode == 5203) {
				PcbOrder pcbOrder = (PcbOrder) result[2];
				List<InvoiceType> types = pcbOrder.getRefundTypes();
				// Cleared first so that a refresh does not append a second set of items.
				typeLayout.removeAllViews();
				
				// 退款方式
				int size = types.size();
				for(int i = 0; i < size; i ++) {
					ImageCheck typeItem = (ImageCheck) LayoutInflater.from(this).inflate(R.layout.qc_lack_refund_item, null);
					typeLayout.addView(typeItem);
					
					InvoiceType type = types.get(i);
					typeItem.setLabel(type.getName());
					typeItem.setValue(type.getValue());
					typeItem.setTag(type);
					// Every item gets the group id R.id.ll_type, the same id submitRefund passes
					// to ImageCheck.getCheckedItems to find the selection.
					typeItem.setGroup(R.id.ll_type);
					
					// Separators go between items only: for example, two types give item, line,
					// item.
					if(i < size - 1) {
						View lineBody = LayoutInflater.from(this).inflate(R.layout.qc_lack_refund_line, null);
						typeLayout.addView(lineBody);
					}
					
					// The background is chosen from the item's position and the total count.
					DialogUtils.setItemBackground(typeItem, i, size);
				}
			} 
			// 退款请求
			else if(serverCode == 5204) {
				String message = (String) result[2];
				
				if(message.equals("success")) {
					Toast.makeText(this, R.string.note_operate_success, Toast.LENGTH_SHORT).show();

					Intent intent = new Intent();
					intent.putExtra("message", "success");
					// RESULT_CODE_REFUND has the same value as
					// QcLackDetailsActivity.RESULT_CODE_DETAILS, the value that screen checks for
					// before reloading.
					super.setResult(RESULT_CODE_REFUND, intent);
					super.finish();
					
					// Returning here skips re-enabling navigation and hiding the loading dialog
					// below, because the activity is finishing.
					return;
				} else {
					Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			if(stateCode.equals("communicate_error")) {
				Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
			}
		}

		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}

	@Override
	public void refresh() {
		clearForm();
		
		init();
	}
	
	/**
	 * 清空表单
	 */
	private void clearForm() {
		bankNameInput.setText("");
		accountNameInput.setText("");
		accountNumberInput.setText("");
		remarkInput.setText("");
		
		// Hiding the account section returns the form to its starting layout after a refresh.
		accountLayout.setVisibility(View.GONE);
	}
	
	/**
	 * 提交退款
	 */
	@SuppressWarnings("unchecked")
	private void submitRefund() {
		DialogUtils.hideKeyboard(this);
		
		final PcbOrder pcbOrder = new PcbOrder();
		pcbOrder.setOrderType(super.getIntent().getStringExtra("orderType"));
		pcbOrder.setCustomerOrderId(Integer.parseInt(super.getIntent().getStringExtra("customerOrderId")));
		pcbOrder.setProduceOrderId(Integer.parseInt(super.getIntent().getStringExtra("produceOrderId")));
		// The settle type arrives as a string extra from QcLackDetailsActivity and is sent as it
		// is.
		pcbOrder.setSettleType(super.getIntent().getStringExtra("settleType"));
		
		// 退款方式
		List<ImageCheck> typeList = ImageCheck.getCheckedItems(this, R.id.ll_type);
		// Only the first checked item is used; when nothing is checked, the user is prompted and
		// no request is sent.
		InvoiceType type = ListUtils.isEmpty(typeList) ? null : (InvoiceType) typeList.get(0).getTag();
		if(type == null) {
			Toast.makeText(this, R.string.prompt_refund_type, Toast.LENGTH_SHORT).show();
		} else {
			pcbOrder.setRefundType(type.getValue());
			// The remark is taken as typed and may be empty.
			pcbOrder.setRemark(remarkInput.getText().toString());
			
			DialogUtils.showConfirm(this, R.string.confirm_lack_submit, new ConfirmCallback() {
				@Override
				public void onConfirm(Context context) {
					// 标题栏
					TitleHeader.setNavigationEnabled(QcLackRefundActivity.this, null, false);
					
					// 弹出进度框
					DialogUtils.showLoading(QcLackRefundActivity.this);
					
					// render handles 5204 by finishing on success, or by showing the server's
					// message otherwise.
					ServerRequest request = new ServerRequest(5204, 1002);
					request.put("pcb", pcbOrder);
					RequestDispatcher.dispatch(QcLackRefundActivity.this, request);
				}
			});
		}
	}
	
	/**
	 * 取消退款
	 */
	private void cancelRefund() {
		// Leaves through the base class back handling, without setting a result here.
		super.back();
	}
}
