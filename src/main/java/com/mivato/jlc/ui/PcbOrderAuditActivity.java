/*
 * Shows a loaded order read-only for review and lets the user go on to payment. onCreate finds the
 * views, folds every table section except the basic and audit ones, and wires the buttons. It then
 * calls init, which sends one server request built from the launch intent's orderType and
 * customerOrderId. render reads the reply's status from index 1 and, on success, the order from
 * index 2. It fills the text views and stores the order as the order layout's tag for the
 * production row. Confirm opens DefrayActivity for a result, and a reply of 1002 is passed on to
 * this activity's caller before it closes.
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
import com.mivato.jlc.entity.PcbOrder;
import com.mivato.jlc.entity.ReceiverInfo;
import com.mivato.jlc.entity.SteelInfo;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.StringUtils;

public class PcbOrderAuditActivity extends BaseActivity{

	/**
	 * Serves twice: as the request code when DefrayActivity is started, and as the result code
	 * this activity hands back to its own caller.
	 */
	public static final int RESULT_CODE_AUDIT = 1001;
	
	private LinearLayout orderLayout;
	private LinearLayout produceLayout;
	private TableLayout steelTable;
	private Button confirmButton;
	private Button backButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.pcb_order_audit);
		
		orderLayout = (LinearLayout)this.findViewById(R.id.ll_order);
		produceLayout = (LinearLayout)this.findViewById(R.id.ll_produce);
		steelTable = (TableLayout)this.findViewById(R.id.tl_steel);
		confirmButton = (Button)this.findViewById(R.id.btn_confirm);
		backButton = (Button)this.findViewById(R.id.btn_back);
		
		// Needs orderLayout found first; it also does the initial folding, so sections start in
		// their collapsed or expanded state before any data arrives.
		this.initFoldableRows();
	    // The production row shares the section listener, which tells it apart by its id and opens
	    // production details instead of toggling a table.
	    produceLayout.setOnTouchListener(this.rowTouchListener);
		
		confirmButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The ids come from this activity's own launch intent, not from the loaded order,
				// so payment can be started even before render has run.
				Intent iorder = PcbOrderAuditActivity.this.getIntent();
				Intent intent = new Intent(PcbOrderAuditActivity.this, DefrayActivity.class);
				intent.putExtra("orderId", iorder.getStringExtra("customerOrderId"));
				intent.putExtra("orderType", iorder.getStringExtra("orderType"));
				startActivityForResult(intent, PcbOrderAuditActivity.RESULT_CODE_AUDIT);
			}
		});
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				PcbOrderAuditActivity.this.back();
			}
		});
		
		this.init();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a DefrayActivity reply with result code 1002 is acted on; any other result, such as
		// a plain back press, leaves this screen open. That reply's data is forwarded under
		// RESULT_CODE_AUDIT.
		if(requestCode == PcbOrderAuditActivity.RESULT_CODE_AUDIT && resultCode == 1002) {
			this.setResult(PcbOrderAuditActivity.RESULT_CODE_AUDIT, data);
			this.finish();
		}
	}

	@Override
	public void init() {
		Intent intent = this.getIntent();
		// Navigation stays disabled and the loading dialog stays up until render re-enables and
		// hides them at its end.
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		
		// 取得订单信息
		ServerRequest request = new ServerRequest(2105, 1002);
		request.put("orderType", intent.getStringExtra("orderType"));
		request.put("customerOrderId", intent.getStringExtra("customerOrderId"));
		RequestDispatcher.dispatch(this, request);
	}

	@Override
	public void render(Object[] params) {
		// status is read before anything else; equals is called on it directly, so a null status
		// would throw here.
		String status = (String)params[1];
		if(status.equals("session_valid")) {
			PcbOrder order = (PcbOrder)params[2];
			//订单信息
			TextView orderTypeView = (TextView)this.findViewById(R.id.tv_order_type);
			// Only the string "1" selects the sample label; any other value, null included, shows
			// the batch label.
			orderTypeView.setText("1".equals(order.getOrderType()) ? this.getString(R.string.label_order_examp) : this.getString(R.string.label_order_batch));
			((TextView)this.findViewById(R.id.tv_stencil_layer)).setText(String.valueOf(order.getStencilLayer())); //线路层数
			((TextView)this.findViewById(R.id.tv_stencil_count)).setText(String.valueOf(order.getStencilCount())); //钢网数量
			((TextView)this.findViewById(R.id.tv_stencil_width)).setText(order.getStencilWidth() + this.getString(R.string.tag_centimeter)); //阔
			((TextView)this.findViewById(R.id.tv_stencil_length)).setText(order.getStencilLength() + this.getString(R.string.tag_centimeter)); //长
			// The steel table is hidden when the order has no steel info, so values from an
			// earlier load are not left on screen.
			if(order.hasSteelInfo()) { //钢网信息
				SteelInfo steelInfo = order.getSteelInfo();
				((TextView)this.findViewById(R.id.tv_steel_standard)).setText(steelInfo.getStandardName()); //钢网标准
				((TextView)this.findViewById(R.id.tv_steel_number)).setText(String.valueOf(steelInfo.getSteelNumber())); //钢网张数
				((TextView)this.findViewById(R.id.tv_packing_type)).setText(steelInfo.getPackingType()); //包装类型
				((TextView)this.findViewById(R.id.tv_steel_purpose)).setText(steelInfo.getSteelPurpose()); //钢网用途
				((TextView)this.findViewById(R.id.tv_need_mark)).setText(steelInfo.getNeedMark()); //需要标记
				((TextView)this.findViewById(R.id.tv_polishing_process)).setText(steelInfo.getPolishingProcess()); //抛光工艺
				((TextView)this.findViewById(R.id.tv_steel_remark)).setText(StringUtils.isEmpty(steelInfo.getRemark()) ? "-" : steelInfo.getRemark()); //特殊备注
				steelTable.setVisibility(View.VISIBLE);
			} else {
				steelTable.setVisibility(View.GONE);
			}
			((TextView)this.findViewById(R.id.tv_order_remark)).setText(StringUtils.isEmpty(order.getOrderRemark()) ? "-" : order.getOrderRemark()); //订单备注
			//收货信息
			ReceiverInfo receiverInfo = order.getReceiverInfo();
			((TextView)this.findViewById(R.id.tv_receiver_name)).setText(receiverInfo.getReceiverName()); //收货人
			((TextView)this.findViewById(R.id.tv_link_phone)).setText(receiverInfo.getPhone()); //手机号码
			((TextView)this.findViewById(R.id.tv_address_details)).setText(receiverInfo.getProvince() + receiverInfo.getCity() + " " + receiverInfo.getDetails()); //地址信息
			//联系人信息
			ContactInfo2 contactInfo = order.getContactInfo();
			((TextView)this.findViewById(R.id.tv_order_link_name)).setText(contactInfo.getOrderLinkName());
			((TextView)this.findViewById(R.id.tv_order_link_phone)).setText(contactInfo.getOrderLinkPhone());
			((TextView)this.findViewById(R.id.tv_technic_link_name)).setText(contactInfo.getTechnicLinkName());
			((TextView)this.findViewById(R.id.tv_technic_link_phone)).setText(contactInfo.getTechnicLinkPhone());
			//审核信息
			TextView auditResultView = (TextView)this.findViewById(R.id.tv_audit_result);
			// An empty audit result shows "-" in black; a non-empty one is shown in red.
			if(StringUtils.isEmpty(order.getAuditResult())) {
				auditResultView.setText("-");
				auditResultView.setTextColor(this.getResources().getColor(R.color.black));
			} else {
				auditResultView.setText(order.getAuditResult());
				auditResultView.setTextColor(this.getResources().getColor(R.color.red));
			}
			
			// The loaded order is kept in the layout tag for the progress row handler; until a
			// successful load the tag stays null, so a tap on that row before then is ignored.
			orderLayout.setTag(order);
		} else if(status.equals("communicate_error")) {
			// Network failures and any other non-success status only toast; the views keep
			// whatever an earlier load put there.
			Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
		}
		// Runs after every branch, so a failed load still clears the loading dialog and restores
		// navigation.
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}	
	
	@Override
	public void refresh() {
		// A refresh repeats the whole load, including disabling navigation and showing the loading
		// dialog.
		this.init();
	}
	
	/**
	 * 初始化可折叠表格项
	 */
	private void initFoldableRows() {
		int count = orderLayout.getChildCount();
		for(int i = 0; i < count; i++) {
			// Every direct child of orderLayout is cast to ViewGroup before the TableLayout check.
			ViewGroup viewGroup = (ViewGroup)orderLayout.getChildAt(i);
			if(viewGroup instanceof TableLayout) {
				TableLayout tableLayout = (TableLayout)viewGroup;
				// Row 0 of each table acts as its header and is the only row that toggles the
				// section.
				tableLayout.getChildAt(0).setOnTouchListener(this.rowTouchListener);
				// tl_basic and tl_audit keep their layout visibility; each other table is toggled
				// once, which collapses it if its rows start visible.
				if(tableLayout.getId() != R.id.tl_basic && tableLayout.getId() != R.id.tl_audit) {
					this.toggleSection(tableLayout);
				}
			}
		}
	}
	
	/**
	 * 显示/隐藏分组表格项
	 */
	private void toggleSection(TableLayout tableLayout) {
		// Open or closed is read from the second child, so each toggled table needs at least one
		// row under its header.
		boolean isSectionShown = tableLayout.getChildAt(1).getVisibility() == View.VISIBLE; //是否已显示
		
		TableRow tableRow = (TableRow)tableLayout.getChildAt(0); //获取第一行
		// Example: an open section becomes closed with the round background, the down icon in the
		// header's last cell, and every row from index 1 on set to GONE.
		tableRow.setBackgroundResource(isSectionShown ? R.drawable.list_color_round : R.drawable.list_color_top); //调整第一行背景色
		((ImageView)tableRow.getChildAt(tableRow.getChildCount()-1)).setImageResource(isSectionShown ? R.drawable.switch_down : R.drawable.switch_up); //改变开关图标
		
		int count = tableLayout.getChildCount();
		for(int i = 1; i < count; i++) {
			tableLayout.getChildAt(i).setVisibility(isSectionShown ? View.GONE : View.VISIBLE); //显示/隐藏当前行
		}
	}
	
	private View.OnTouchListener rowTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only ACTION_UP acts, so a press and release triggers one action rather than one per
			// event.
			if(event.getAction() == MotionEvent.ACTION_UP) {
				if(v.getId() == R.id.ll_produce) { //生产进度
					Intent intent = new Intent(PcbOrderAuditActivity.this, PcbProduceDetailsActivity.class);
					PcbOrder order = (PcbOrder)orderLayout.getTag();
					// Null means no successful load yet, so the tap is dropped.
					if(order == null) {
						return false;
					}
					intent.putExtra("orderType", order.getOrderType());
					// The id comes from the loaded order here, while the confirm button reads it
					// from the intent.
					intent.putExtra("customerOrderId", order.getCustomerOrderId().toString());
					PcbOrderAuditActivity.this.startActivity(intent);
				} else { //展开/折叠表格项
					// The header row's parent is the TableLayout whose rows are toggled.
					TableLayout tableLayout = (TableLayout)v.getParent();
					PcbOrderAuditActivity.this.toggleSection(tableLayout);
				}
			}
			// Returning false leaves the event unconsumed, so the view's own touch handling still
			// runs.
			return false;
		}
	};
	
}
