/*
 * Shows an order's full details and fee breakdown, with three actions: cancel, delete and delete
 * file. Loading works as on the audit screen: init sends a request from the intent's orderType and
 * customerOrderId, and render handles the reply. render branches on the reply code at index 0.
 * 2105 fills the views. 2302 and 2301 set RESULT_CODE_HANDLE and close on "success". 2303 only
 * shows a toast. The invoice flags set in render are read by toggleSection, so the invoice title
 * and mode rows of tl_other stay hidden when the order has no value for them. The fee rows in the
 * audit table are rebuilt on every load.
 */
package com.mivato.jlc.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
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
import com.mivato.jlc.entity.FeeItem;
import com.mivato.jlc.entity.InvoiceType;
import com.mivato.jlc.entity.PcbOrder;
import com.mivato.jlc.entity.ReceiverInfo;
import com.mivato.jlc.entity.SteelInfo;
import com.mivato.jlc.logic.CacheQuery;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.ListUtils;
import com.mivato.jlc.util.utils.StringUtils;

import java.util.Date;
import java.util.List;

public class PcbOrderDetailsActivity extends BaseActivity {

	// 结果代码
	public static final int RESULT_CODE_HANDLE = 1001;
	
	private LinearLayout orderLayout;
	private LinearLayout produceLayout;
	private TableLayout steelTable;
	private TableLayout auditTable;
	private Button cancelButton;
	private Button deleteButton;
	private Button deleteFileButton;
	/**
	 * Boxed flag that starts true, so opening tl_other before any load keeps the invoice title
	 * rows hidden; render overwrites it on each successful load.
	 */
	private Boolean hideInvoiceTitle = true; //隐藏发票抬头
	/**
	 * Same as hideInvoiceTitle, for the invoice mode rows at indices 14 and 15.
	 */
	private Boolean hideInvoiceMode = true; //隐藏发票方式
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.pcb_order_details);
		// 查询控件
		orderLayout = (LinearLayout)this.findViewById(R.id.ll_order);
		produceLayout = (LinearLayout)this.findViewById(R.id.ll_produce);
		steelTable = (TableLayout)this.findViewById(R.id.tl_steel);
		// The audit table gets its fee rows inserted and removed on every load, so render depends
		// on its fixed row layout.
		auditTable = (TableLayout)this.findViewById(R.id.tl_audit);
		cancelButton = (Button)this.findViewById(R.id.btn_cancel);
		deleteButton = (Button)this.findViewById(R.id.btn_delete);
		deleteFileButton = (Button)this.findViewById(R.id.btn_delete_file);
		// 绑定事件
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PcbOrderDetailsActivity.this.confirmCancel();
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PcbOrderDetailsActivity.this.confirmDelete();
			}
		});
		deleteFileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PcbOrderDetailsActivity.this.confirmDeleteFile();
			}
		});
		
	    // 初始化可折叠表格项
		this.initFoldableRows();
	    // 项点击
	    produceLayout.setOnTouchListener(this.rowTouchListener);
		// 加载数据
		this.init();
	}
	
	@Override
	public void init() {
		Intent intent = this.getIntent();
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		
		// 取得订单明细
		ServerRequest request = new ServerRequest(2105, 1002);
		request.put("orderType", intent.getStringExtra("orderType"));
		request.put("customerOrderId", intent.getStringExtra("customerOrderId"));
		RequestDispatcher.dispatch(this, request);
	}

	@Override
	public void render(Object[] params) {
		// The status decides everything else; the reply code at index 0 is read only on the
		// success path.
		String status = (String)params[1];
		if(status.equals("session_valid")) {
			//明细反馈
			int code = (Integer)params[0];
			if(code == 2105) {
				PcbOrder order = (PcbOrder)params[2];
				
				// 早于该日期的订单不显示生产进度及操作
				if(order.getCreateTime().getTime() < new Date(113, 2, 1, 0, 0, 0).getTime()) {
					// The cutoff is built with the deprecated Date constructor, which counts years
					// from 1900 and months from zero in local time. Nothing in render makes these
					// two views visible again.
					produceLayout.setVisibility(View.GONE);
					this.findViewById(R.id.ll_operation).setVisibility(View.GONE);
				}
				//订单信息
				TextView orderTypeView = (TextView)this.findViewById(R.id.tv_order_type);
				orderTypeView.setText("1".equals(order.getOrderType()) ? this.getString(R.string.label_order_examp) : this.getString(R.string.label_order_batch));
				((TextView)this.findViewById(R.id.tv_stencil_layer)).setText(String.valueOf(order.getStencilLayer())); //线路层数
				((TextView)this.findViewById(R.id.tv_stencil_count)).setText(String.valueOf(order.getStencilCount())); //钢网数量
				((TextView)this.findViewById(R.id.tv_stencil_width)).setText(order.getStencilWidth() + this.getString(R.string.tag_centimeter)); //阔
				((TextView)this.findViewById(R.id.tv_stencil_length)).setText(order.getStencilLength() + this.getString(R.string.tag_centimeter)); //长
				((TextView)this.findViewById(R.id.tv_stencil_number)).setText(String.valueOf(order.getStencilNumber())); //通孔数量
				((TextView)this.findViewById(R.id.tv_stencil_ply)).setText(String.valueOf(order.getStencilPly())); //生产拼版
				((TextView)this.findViewById(R.id.tv_adorn_color)).setText(order.getAdornColor()); //焊阻颜色
				((TextView)this.findViewById(R.id.tv_charfont_color)).setText(order.getCharfontColor()); //字符颜色
				((TextView)this.findViewById(R.id.tv_adorn_bestrow)).setText(order.getAdornBestrow()); //焊阻要求
				((TextView)this.findViewById(R.id.tv_adorn_put)).setText(order.getAdornPut()); //焊阻布置
				// The yes and no labels are fetched once and reused by the three flag rows below.
				String needYesText = this.getString(R.string.text_need_yes);
				String needNotText = this.getString(R.string.text_need_not);
				((TextView)this.findViewById(R.id.tv_test_product)).setText(order.getTestProduct()); //测试架
				((TextView)this.findViewById(R.id.tv_freight_mode)).setText(order.getExpress().getCompanyLabel()); //运费方式
				((TextView)this.findViewById(R.id.tv_achieve_date)).setText(order.getAchieveDate()); //要求达成日期
				((TextView)this.findViewById(R.id.tv_need_bargain)).setText(order.isNeedBargain() ? needYesText : needNotText); //协商放单
				((TextView)this.findViewById(R.id.tv_post_cuscode)).setText(order.isPostCuscode() ? needYesText : needNotText); //是否放客户编码
				((TextView)this.findViewById(R.id.tv_need_date_in_piece)).setText(order.isNeedDateInPiece() ? needYesText : needNotText); //是否需要打PCS日期
				((TextView)this.findViewById(R.id.tv_package_require)).setText(order.getPackageRequire()); //包装要求
				List<InvoiceType> invoiceTypes = CacheQuery.queryItems(this, 11, 34); //是否捆版
				// Stays empty when no cached item's code matches, so the row then shows nothing.
				String bindText = "";
				for(int j = 0; j < invoiceTypes.size(); j++) {
					// The loop never breaks, so the last item whose code matches wins. Example:
					// for a bound order it looks for code "1" and keeps that item's label.
					bindText = invoiceTypes.get(j).getCode().equals(order.isBind() ? "1" : "0") ? invoiceTypes.get(j).getLabel() : bindText;
				}
				((TextView)this.findViewById(R.id.tv_is_bind)).setText(bindText);
				((TextView)this.findViewById(R.id.tv_is_invoice)).setText(order.getIsInvoice()); //是否要发票
				((TextView)this.findViewById(R.id.tv_invoice_title)).setText(order.getInvoiceTitle()); //发票抬头
				((TextView)this.findViewById(R.id.tv_invoice_mode)).setText(order.getInvoiceMode()); //发票方式
				// The flags take effect only at the next toggle; if tl_other is already open when
				// a load finishes, its invoice rows keep their earlier visibility.
				this.hideInvoiceTitle = StringUtils.isEmpty(order.getInvoiceTitle());
				this.hideInvoiceMode = StringUtils.isEmpty(order.getInvoiceMode());
				((TextView)this.findViewById(R.id.tv_receipt_title)).setText(order.getReceiptTitle()); //收据抬头
				((TextView)this.findViewById(R.id.tv_deduct_type)).setText(order.getDeductType()); //抵扣类型
				((TextView)this.findViewById(R.id.tv_code_out)).setText(order.isCodeOut() ? this.getString(R.string.text_need_yes) : this.getString(R.string.text_need_not));
				// The steel table is hidden when there is no steel info, so stale values from an
				// earlier load stay off screen.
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
				((TextView)this.findViewById(R.id.tv_total_money)).setText(String.valueOf(order.getTotalMoney()) + this.getString(R.string.label_yuan));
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
				//移除之前添加的费用明细项
				auditTable.removeViews(4, auditTable.getChildCount() - 5);
				// The line above removes the rows a previous load added, from index 4 up to but
				// not including the last child. Example: 5 fixed rows + 2 fees + 1 divider = 8
				// children; removeViews(4, 3) leaves 5. On the first load it removes none. With no
				// fee items, no fee rows and no divider are added.
				if(ListUtils.isNotEmpty(order.getFeeItems())) {
					List<FeeItem> feeItems = order.getFeeItems();
					for(int j = 0, size = feeItems.size(); j < size; j++) {
						FeeItem feeItem = feeItems.get(j);
						//费用项
						View layout = LayoutInflater.from(this).inflate(R.layout.pcb_order_details_item, null);
						TextView nameView = ((TextView)layout.findViewById(R.id.tv_name));
						nameView.setText(feeItem.getName() + this.getString(R.string.colon_sign));
						((TextView)layout.findViewById(R.id.tv_value)).setText(feeItem.getValue() + this.getString(R.string.label_yuan));
						// Fee rows go in after the four leading fixed rows, so with two fees they
						// land at indices 4 and 5; the divider then goes at size + 4, here 6.
						this.auditTable.addView(layout, 3 + j + 1);
					}
					//分割线
					View line = LayoutInflater.from(this).inflate(R.layout.pcb_order_details_line, null);
					// The divider goes straight after the last fee row; on the next load it falls
					// inside the removed range.
					this.auditTable.addView(line, feeItems.size() + 4);
				}
				// The tag is set only from a detail reply, so the production row stays inert until
				// one succeeds.
				orderLayout.setTag(order);
			}
			//取消反馈
			else if(code == 2302) {
				// For action replies, index 2 holds a String; anything other than "success" is
				// shown to the user as the toast text.
				String resultCode = (String)params[2];
				if("success".equals(resultCode)) {
					Toast.makeText(this, R.string.note_cancle_success, Toast.LENGTH_SHORT).show();
					// The result goes back without data, then this screen closes.
					this.setResult(PcbOrderDetailsActivity.RESULT_CODE_HANDLE);
					this.finish();
				} else {
					Toast.makeText(this, resultCode, Toast.LENGTH_SHORT).show();
				}
			}
			//删除反馈
			else if(code == 2301) {
				String resultCode = (String)params[2];
				if("success".equals(resultCode)) {
					Toast.makeText(this, R.string.note_delete_success, Toast.LENGTH_SHORT).show();
					this.setResult(PcbOrderDetailsActivity.RESULT_CODE_HANDLE);
					this.finish();
				} else {
					Toast.makeText(this, resultCode, Toast.LENGTH_SHORT).show();
				}
			}
			//删除文件反馈
			else if(code == 2303) {
				// Deleting files leaves the screen open and does not reload the order.
				String resultCode = (String)params[2];
				if("success".equals(resultCode)) {
					Toast.makeText(this, R.string.note_delete_success, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, resultCode, Toast.LENGTH_SHORT).show();
				}
			}
		} else if(status.equals("communicate_error")) {
			Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
		}
		// Runs after every branch and reply code, so the dialog opened by init or by a confirmed
		// action is always dismissed here.
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}

	/**
	 * 取消
	 */
	private void confirmCancel() {
		// Nothing is sent until the user confirms. This request names its keys order_type and
		// order_id, unlike the load request's orderType and customerOrderId. The reply comes back
		// to render under code 2302.
		DialogUtils.showConfirm(this, R.string.confirm_order_candel, new ConfirmCallback() {
			@Override
			public void onConfirm(Context context) {
				Intent intent = PcbOrderDetailsActivity.this.getIntent();
				TitleHeader.setNavigationEnabled(PcbOrderDetailsActivity.this, null, false);
				DialogUtils.showLoading(PcbOrderDetailsActivity.this);
				
				ServerRequest request = new ServerRequest(2302, 1002);
				request.put("order_type", intent.getStringExtra("orderType"));
				request.put("order_id", intent.getStringExtra("customerOrderId"));
				RequestDispatcher.dispatch(PcbOrderDetailsActivity.this, request);
			}
		});
	}
	
	/**
	 * 删除
	 */
	private void confirmDelete() {
		// Same flow as cancel, with its own prompt and a request whose reply is handled in render
		// under code 2301.
		DialogUtils.showConfirm(this, R.string.confirm_order_delete, new ConfirmCallback() {
			@Override
			public void onConfirm(Context context) {
				Intent intent = PcbOrderDetailsActivity.this.getIntent();
				TitleHeader.setNavigationEnabled(PcbOrderDetailsActivity.this, null, false);
				DialogUtils.showLoading(PcbOrderDetailsActivity.this);
				
				ServerRequest request = new ServerRequest(2301, 1002);
				request.put("order_type", intent.getStringExtra("orderType"));
				request.put("order_id", intent.getStringExtra("customerOrderId"));
				RequestDispatcher.dispatch(PcbOrderDetailsActivity.this, request);
			}
		});
	}
	
	/**
	 * 删除文件
	 */
	private void confirmDeleteFile() {
		// Same flow as cancel, with its own prompt and a request whose reply is handled in render
		// under code 2303.
		DialogUtils.showConfirm(this, R.string.confirm_order_delete_file, new ConfirmCallback() {
			@Override
			public void onConfirm(Context context) {
				Intent intent = PcbOrderDetailsActivity.this.getIntent();
				TitleHeader.setNavigationEnabled(PcbOrderDetailsActivity.this, null, false);
				DialogUtils.showLoading(PcbOrderDetailsActivity.this);
				
				ServerRequest request = new ServerRequest(2303, 1002);
				request.put("order_type", intent.getStringExtra("orderType"));
				request.put("order_id", intent.getStringExtra("customerOrderId"));
				RequestDispatcher.dispatch(PcbOrderDetailsActivity.this, request);
			}
		});
	}
	
	@Override
	public void refresh() {
		this.init();
	}
	
	/**
	 * 初始化可折叠表格项
	 */
	private void initFoldableRows() {
		// Every direct child of orderLayout is cast to ViewGroup. Each table's first row becomes
		// its toggle header, and tables other than tl_basic and tl_audit are toggled once at
		// start.
		int count = orderLayout.getChildCount();
		for(int i = 0; i < count; i++) {
			ViewGroup viewGroup = (ViewGroup)orderLayout.getChildAt(i);
			if(viewGroup instanceof TableLayout) {
				TableLayout tableLayout = (TableLayout)viewGroup;
				tableLayout.getChildAt(0).setOnTouchListener(this.rowTouchListener);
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
		// Open or closed is read from row 1, so each toggled table needs at least one row below
		// its header.
		boolean isSectionShown = tableLayout.getChildAt(1).getVisibility() == View.VISIBLE; //是否已显示
		
		TableRow tableRow = (TableRow)tableLayout.getChildAt(0); //获取第一行
		// Example: an open section becomes closed with the round background, the down icon in the
		// header's last cell, and its rows set to GONE.
		tableRow.setBackgroundResource(isSectionShown ? R.drawable.list_color_round : R.drawable.list_color_top); //调整第一行背景色
		((ImageView)tableRow.getChildAt(tableRow.getChildCount()-1)).setImageResource(isSectionShown ? R.drawable.switch_down : R.drawable.switch_up); //改变开关图标
		
		int count = tableLayout.getChildCount();
		for(int i = 1; i < count; i++) {
			//发票信息
			if(tableLayout.getId()==R.id.tl_other) {
				// Rows 12 to 15 of tl_other are matched by fixed child position, so adding or
				// moving rows above them in the layout shifts which rows the invoice flags
				// control.
				if(i==12 || i==13) { //发票抬头
					// Closing hides these rows; opening shows them only when the order has an
					// invoice title.
					tableLayout.getChildAt(i).setVisibility(isSectionShown ? View.GONE : (hideInvoiceTitle ? View.GONE : View.VISIBLE)); //显示/隐藏当前行
				} else if(i==14 || i==15) { //发票方式
					// Same outcome as the title rows, written as two branches: closing hides,
					// opening follows hideInvoiceMode.
					if(isSectionShown) {
						tableLayout.getChildAt(i).setVisibility(isSectionShown ? View.GONE : View.VISIBLE);
					} else {
						tableLayout.getChildAt(i).setVisibility(hideInvoiceMode ? View.GONE : View.VISIBLE);
					}
				} else {
					tableLayout.getChildAt(i).setVisibility(isSectionShown ? View.GONE : View.VISIBLE); //显示/隐藏当前行
				}
			} 
			//其它
			else {
				// Tables other than tl_other show or hide every row below the header together.
				tableLayout.getChildAt(i).setVisibility(isSectionShown ? View.GONE : View.VISIBLE); //显示/隐藏当前行
			}
		}
	}
	
	/**
	 * One listener serves the production row and every section header, telling them apart by view
	 * id.
	 */
	private View.OnTouchListener rowTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only ACTION_UP acts, so each press and release triggers one navigation or one
			// toggle.
			if(event.getAction() == MotionEvent.ACTION_UP) {
				if(v.getId() == R.id.ll_produce) { //生产进度
					Intent intent = new Intent(PcbOrderDetailsActivity.this, PcbProduceDetailsActivity.class);
					PcbOrder order = (PcbOrder)orderLayout.getTag();
					// Null means no detail reply has succeeded yet, so the tap does nothing.
					if(order == null) {
						return false;
					}
					intent.putExtra("orderType", order.getOrderType());
					intent.putExtra("customerOrderId", order.getCustomerOrderId().toString());
					PcbOrderDetailsActivity.this.startActivity(intent);
				} else { //展开/折叠表格项
					// A header row's parent is the TableLayout whose rows are toggled.
					TableLayout tableLayout = (TableLayout)v.getParent();
					PcbOrderDetailsActivity.this.toggleSection(tableLayout);
				}
			}
			// Returning false leaves the event unconsumed, so the view's own touch handling still
			// runs.
			return false;
		}
	};
	
}
