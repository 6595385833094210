/*
 * Loads one steel stencil order with action 2209, using the order id from the launching intent,
 * and fills the audit screen's fields from the returned SteelInfo. The confirm button opens the
 * payment screen with that id and order type "2". When that screen returns result code 1002, this
 * screen passes its data back under `RESULT_CODE_AUDIT` and finishes. The order layout holds
 * collapsible table sections: tapping a title row shows or hides the other rows. At start every
 * section except the basic and audit ones is collapsed.
 */
package com.mivato.jlc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.ContactInfo2;
import com.mivato.jlc.entity.ReceiverInfo;
import com.mivato.jlc.entity.SteelInfo;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.StringUtils;

/**
 * 钢网历史订单 审核页.
 */
public class SteelOrderAuditActivity extends BaseActivity {
	/**
	 * Serves both as the request code for the payment screen and as the result code handed back to
	 * the caller.
	 */
	public static final int RESULT_CODE_AUDIT = 1001;// 审核操作最终状态码
	private LinearLayout orderLayout;
	private Button confirmButton;
	private Button backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.steel_order_audit);
		
		this.orderLayout = (LinearLayout) super.findViewById(R.id.ll_order);
		this.confirmButton = (Button) super.findViewById(R.id.btn_confirm);
		this.backButton = (Button) super.findViewById(R.id.btn_back);
		// Runs before the data arrives, so collapsing depends only on the layout's initial row
		// visibility.
		initSections();

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent teIntent = SteelOrderAuditActivity.this.getIntent();
				
				Intent intent = new Intent(SteelOrderAuditActivity.this, DefrayActivity.class);
				// Forwards the order id from the intent that started this screen.
				intent.putExtra("orderId", teIntent.getStringExtra("orderId"));
				intent.putExtra("orderType", "2");// 钢网订单
				SteelOrderAuditActivity.this.startActivityForResult(intent, RESULT_CODE_AUDIT);
			}
		});
		this.backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SteelOrderAuditActivity.this.back();// 返回
			}
		});

		init();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result 1002 for the payment request is forwarded; any other result leaves this
		// screen open.
		if(requestCode == RESULT_CODE_AUDIT && resultCode == 1002) {
			super.setResult(RESULT_CODE_AUDIT, data);
			super.finish();
		}
	}

	@Override
	public void init() {
		Intent intent = super.getIntent();
		
		TitleHeader.setNavigationEnabled(this, null, false);// 标题栏<--正在通讯
		DialogUtils.showLoading(this);
		
		ServerRequest request = new ServerRequest(2209, 1002);
		request.put("orderId", intent.getStringExtra("orderId"));// 参数1
		RequestDispatcher.dispatch(this, request);
	}
	
	@Override
	public void render(Object[] params) {
		String result = (String) params[1];

		if(result.equals("session_valid")) {
			// On success `params[2]` holds the SteelInfo; its express, receiver and contact
			// objects are dereferenced below without checks.
			SteelInfo steel = (SteelInfo) params[2];
			
			TextView steelStandardText = (TextView) super.findViewById(R.id.tv_steel_standard);
			steelStandardText.setText(steel.getStandardName());
			
			TextView steelNumberText = (TextView) super.findViewById(R.id.tv_steel_number);
			steelNumberText.setText(String.valueOf(steel.getSteelNumber()));
			
			TextView packingTypeText = (TextView) super.findViewById(R.id.tv_packing_type);
			packingTypeText.setText(steel.getPackingType());
			
			TextView steelPurposeText = (TextView) super.findViewById(R.id.tv_steel_purpose);
			steelPurposeText.setText(steel.getSteelPurpose());
			
			TextView needMarkText = (TextView) super.findViewById(R.id.tv_need_mark);
			needMarkText.setText(steel.getNeedMark());
			
			TextView polishingProcessText = (TextView) super.findViewById(R.id.tv_polishing_process);
			polishingProcessText.setText(steel.getPolishingProcess());
			
			TextView freightModeText = (TextView) super.findViewById(R.id.tv_freight_mode);
			freightModeText.setText(steel.getExpress().getCompanyLabel());
			
			TextView isInvoiceText = (TextView) super.findViewById(R.id.tv_is_invoice);
			isInvoiceText.setText(steel.getIsInvoice());
			
			TextView receiptTitleText = (TextView) super.findViewById(R.id.tv_receipt_title);
			receiptTitleText.setText(steel.getReceiptTitle());
			
			TextView needBillText = (TextView) super.findViewById(R.id.tv_deliver_bill);
			// The boolean delivery-bill flag picks the yes or no string resource.
			needBillText.setText(steel.getDeliverBill() ? R.string.text_need_yes : R.string.text_need_not);
			
			TextView togetherPcbText = (TextView) super.findViewById(R.id.tv_together_pcb);
			// Shows the related PCB order code only when the order is linked to one, otherwise the
			// "have not" text.
			togetherPcbText.setText(steel.isRelatePcb() ? steel.getPcbOrder().getOrderCode() : super.getString(R.string.text_have_not));
			
			TextView orderRemarkText = (TextView) super.findViewById(R.id.tv_order_remark);
			orderRemarkText.setText(StringUtils.isEmpty(steel.getRemark()) ? "-" : steel.getRemark());// 备注-无
			
			ReceiverInfo receiver = steel.getReceiverInfo();
			
			TextView receiverNameText = (TextView) super.findViewById(R.id.tv_receiver_name);
			receiverNameText.setText(receiver.getReceiverName());
			
			TextView linkPhoneText = (TextView) super.findViewById(R.id.tv_link_phone);
			linkPhoneText.setText(receiver.getPhone());
			
			TextView addressDetailsText = (TextView) super.findViewById(R.id.tv_address_details);
			// Province and city are joined with no separator, then a space, then the detailed
			// address.
			addressDetailsText.setText(receiver.getProvince() + receiver.getCity() + " " + receiver.getDetails());
			
			ContactInfo2 contactInfo = steel.getContactInfo();
			
			TextView orderLinkNameText = (TextView) super.findViewById(R.id.tv_order_link_name);
			orderLinkNameText.setText(contactInfo.getOrderLinkName());
			
			TextView orderLinkPhoneText = (TextView) super.findViewById(R.id.tv_order_link_phone);
			orderLinkPhoneText.setText(contactInfo.getOrderLinkPhone());
			
			TextView TechnicLinkNameText = (TextView) super.findViewById(R.id.tv_technic_link_name);
			TechnicLinkNameText.setText(contactInfo.getTechnicLinkName());
			
			TextView TechnicLinkPhoneText = (TextView) super.findViewById(R.id.tv_technic_link_phone);
			TechnicLinkPhoneText.setText(contactInfo.getTechnicLinkPhone());
			
			TextView auditResultText = (TextView) super.findViewById(R.id.tv_audit_result);
			// An empty audit result shows "-" in black; any text is shown in red.
			if(StringUtils.isEmpty(steel.getAuditResult())) {
				auditResultText.setText("-");
				auditResultText.setTextColor(super.getResources().getColor(R.color.black));
			} else {
				auditResultText.setText(steel.getAuditResult());
				auditResultText.setTextColor(super.getResources().getColor(R.color.red));
			}
			// Keeps the loaded SteelInfo as the tag of the order layout.
			orderLayout.setTag(steel);
			
		} else if(result.equals("communicate_error")) {
			Toast.makeText(SteelOrderAuditActivity.this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(SteelOrderAuditActivity.this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
		}

		TitleHeader.setNavigationEnabled(this, null, true);// 标题栏<--通讯结束
		DialogUtils.hideLoading(this);
	}
	
	@Override
	public void refresh() {
		this.init();
	}

	/*=====================================================================
	 * 对折叠型表格的支持
	 *===================================================================*/

	/** 初始化区段(表格)显示 */
	private void initSections() {
		// Each direct child of the order layout is cast to ViewGroup, so the layout must hold only
		// view groups or this loop throws.
		int count = this.orderLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			ViewGroup child = (ViewGroup) this.orderLayout.getChildAt(i);
			if (child instanceof TableLayout) {
				// Title rows of the basic and audit sections also get the listener, so those can
				// still be collapsed by a tap even though they start expanded.
				child.getChildAt(0).setOnTouchListener(this.touchListener);// 设置每个区段的标题栏点击事件
				if (child.getId() == R.id.tl_basic || child.getId() == R.id.tl_audit) {
					continue;// 不需要切换的区段
				}
				
				// Toggling collapses sections that the layout shows expanded; a section already
				// collapsed in the layout would be expanded instead.
				toggleSection((TableLayout) child);// 显示-->隐藏
			}
		}
	}
	
	/**
	 * 切换区段(表格)显示.
	 * @param section 能增减的区段(表格)
	 */
	private void toggleSection(TableLayout section) {
		// Row 1's visibility decides the state, so each section needs a title row plus at least
		// one more row. If row 1 is visible, rows 1 to the last become GONE, the title gets the
		// round background and the icon becomes switch_down.
		boolean isVisible = section.getChildAt(1).getVisibility() == View.VISIBLE;// 第一行默认是标题行
		TableRow titleRow = (TableRow) section.getChildAt(0);
		titleRow.setBackgroundResource(isVisible ? R.drawable.list_color_round : R.drawable.list_color_top);
		
		// The last child of the title row must be the ImageView that shows the expand icon.
		ImageView buttonView = (ImageView) titleRow.getChildAt(titleRow.getChildCount() - 1);// 汇总栏中最后一个展开按钮
		buttonView.setImageResource(isVisible ? R.drawable.switch_down : R.drawable.switch_up);
		
		int count = section.getChildCount();
		for (int i = 1; i < count; i++) {
			section.getChildAt(i).setVisibility(isVisible ? View.GONE : View.VISIBLE);
		}
	}
	
	/** 响应区段(表格)标题栏触摸事件 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent e) {
			// Acting only on ACTION_UP makes one tap toggle once. Returning false leaves the event
			// unconsumed.
			if (e.getAction() == MotionEvent.ACTION_UP) {
				TableLayout section = (TableLayout) v.getParent();
				SteelOrderAuditActivity.this.toggleSection(section);
			}
			return false;
		}
	};

}
