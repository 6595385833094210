/*
 * Shows one steel-mesh order, fetched from the server using the "orderId" intent extra, and lets
 * the user cancel the order, delete it or delete its steel file. Each action disables navigation,
 * shows a loading dialog and dispatches a ServerRequest. The reply comes back through render,
 * which branches on params[0] and params[1], and at its end re-enables navigation and hides the
 * loading dialog. The order's sections are TableLayouts inside orderLayout whose first row is a
 * touchable header. toggleSection opens or closes a section, and it reads invoiceTitleEmpty, which
 * render sets, to decide whether the invoice title rows of the tl_other section are shown.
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
import com.mivato.jlc.entity.ReceiverInfo;
import com.mivato.jlc.entity.SteelInfo;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.StringUtils;
import com.mivato.jlc.util.utils.ListUtils;

public class SteelOrderDetailsActivity extends BaseActivity {

	// 返回码
	public static final int RESULT_CODE_HANDLE = 1001;
	
	/**
	 * 订单信息列
	 */
	private LinearLayout orderLayout;
	/**
	 * 报价列
	 */
	private TableLayout auditTable;
	/**
	 * 撤销
	 */
	private Button cancelButton;
	/**
	 * 删除
	 */
	private Button deleteButton;
	/**
	 * 删除文件
	 */
	private Button deleteFileButton;
	/**
	 * 发票抬头是否为空
	 */
	private boolean invoiceTitleEmpty = true;
	
	
	/**
	 * Wires the three action buttons, then toggles the sections before init dispatches the
	 * request, so those sections already have their starting state when data arrives.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.steel_order_details);

		this.orderLayout = (LinearLayout) super.findViewById(R.id.ll_order);
		this.auditTable = (TableLayout) super.findViewById(R.id.tl_audit);
		this.cancelButton = (Button) super.findViewById(R.id.btn_cancel);
		this.deleteButton = (Button) super.findViewById(R.id.btn_delete);
		this.deleteFileButton = (Button) super.findViewById(R.id.btn_delete_file);
		this.cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelOrder();
			}
		});
		this.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteOrder();
			}
		});
		this.deleteFileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteSteelFile();
			}
		});
		this.initSectionToggles();
		this.init();
	}
	
	/**
	 * Requests the order details for the intent's "orderId"; the reply reaches render with element
	 * id 2209. Navigation stays disabled and the loading dialog stays up until render finishes.
	 */
	@Override
	public void init() {
		Intent data = super.getIntent();
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		ServerRequest req = new ServerRequest(2209, 1002);
		req.put("orderId", data.getStringExtra("orderId"));
		RequestDispatcher.dispatch(this, req);
	}

	/**
	 * params[0] is the request id and params[1] the status string. params[2] is the payload: a
	 * SteelInfo for 2209, or a result string for 2301, 2302 and 2303.
	 */
	@Override
	public void render(Object[] params) {
		String status = (String) params[1];
		if (status.equals("session_valid")) {
			int elementId = (Integer) params[0];
			if (elementId == 2209) {
				// 刷新钢网相关属性
				SteelInfo order = (SteelInfo) params[2];
				((TextView) super.findViewById(R.id.tv_steel_standard)).setText(order.getStandardName());
				//钢网数量
				((TextView) super.findViewById(R.id.tv_steel_number)).setText(String.valueOf(order.getSteelNumber()));
				//打包方式
				((TextView) super.findViewById(R.id.tv_packing_type)).setText(order.getPackingType());
				//钢网用途
				((TextView) super.findViewById(R.id.tv_steel_purpose)).setText(order.getSteelPurpose());
				// 是否需要一些标记，如靶点	或者MARK点
				((TextView) super.findViewById(R.id.tv_need_mark)).setText(order.getNeedMark());
				//抛光工艺字符
				((TextView) super.findViewById(R.id.tv_polishing_process)).setText(order.getPolishingProcess());
				//项目说明
				((TextView) super.findViewById(R.id.tv_project_desire)).setText(order.getProjectDesire());
				//物流方式
				((TextView) super.findViewById(R.id.tv_freight_mode)).setText(order.getExpress().getCompanyLabel());
				//是否开票
				((TextView) super.findViewById(R.id.tv_is_invoice)).setText(order.getIsInvoice());
				// Read later by toggleSection when the tl_other section is opened, so a change
				// here only affects rows on the next toggle.
				this.invoiceTitleEmpty = StringUtils.isEmpty(order.getInvoiceTitle());
				//发票抬头
				((TextView) super.findViewById(R.id.tv_invoice_title)).setText(order.getInvoiceTitle());
				//扣款类型
				((TextView) super.findViewById(R.id.tv_deduct_type)).setText(order.getDeductType());
				//落款公司名称
				((TextView) super.findViewById(R.id.tv_receipt_title)).setText(order.getReceiptTitle());
				//是否需要送货单
				((TextView) super.findViewById(R.id.tv_deliver_bill)).setText(order.getDeliverBill() ? R.string.text_need_yes : R.string.text_need_not);
				//是否随钢网一起生产PCB
				((TextView) super.findViewById(R.id.tv_together_pcb)).setText(order.isRelatePcb() ? order.getPcbOrder().getDescription() : super.getString(R.string.text_have_not));
				//订单备注
				((TextView) super.findViewById(R.id.tv_order_remark)).setText(StringUtils.isEmpty(order.getRemark()) ? "-" : order.getRemark());

				// 刷新收货信息
				ReceiverInfo incept = order.getReceiverInfo();
				((TextView) super.findViewById(R.id.tv_receiver_name)).setText(incept.getReceiverName());
				((TextView) super.findViewById(R.id.tv_link_phone)).setText(incept.getPhone());
				((TextView) super.findViewById(R.id.tv_address_details)).setText(incept.getProvince() + incept.getCity() + " " + incept.getDetails());

				// 刷新联系人
				ContactInfo2 contact = order.getContactInfo();
				((TextView) super.findViewById(R.id.tv_order_link_name)).setText(contact.getOrderLinkName());
				((TextView) super.findViewById(R.id.tv_order_link_phone)).setText(contact.getOrderLinkPhone());
				((TextView) super.findViewById(R.id.tv_technic_link_name)).setText(contact.getTechnicLinkName());
				((TextView) super.findViewById(R.id.tv_technic_link_phone)).setText(contact.getTechnicLinkPhone());

				// 刷新报价信息
				((TextView) super.findViewById(R.id.tv_total_money)).setText(order.getTotalMoney() + super.getString(R.string.label_yuan));
				// A present audit result is shown in red; an empty one shows "-" in black.
				TextView auditResult = (TextView) super.findViewById(R.id.tv_audit_result);
				if (StringUtils.isEmpty(order.getAuditResult())) {
					auditResult.setText("-");
					auditResult.setTextColor(super.getResources().getColor(R.color.black));
				} else {
					auditResult.setText(order.getAuditResult());
					auditResult.setTextColor(super.getResources().getColor(R.color.red));
				}
				// The audit table keeps 4 fixed leading rows and 1 fixed trailing row; everything
				// between them is fee rows from an earlier render and is removed here. With 9
				// children, 9 - 5 = 4 views are removed from index 4. This needs at least 5
				// children, or the count goes negative.
				this.auditTable.removeViews(4, this.auditTable.getChildCount() - 5);
				// Fee row i is inserted at index 4 + i, right after the four leading rows. With
				// two fees they land at 4 and 5, and the separator line goes at 2 + 4 = 6, just
				// after them and before the fixed trailing row. With no fees, no separator line is
				// added.
				if (ListUtils.isNotEmpty(order.getExpressFees())) {
					int size = order.getExpressFees().size();
					for (int i = 0; i < size; i++) {
						//<钢网品名, 钢网单价>
						FeeItem feeItem = (FeeItem) order.getExpressFees().get(i);
						View view = LayoutInflater.from(this).inflate(R.layout.steel_order_details_item, null);
						((TextView) view.findViewById(R.id.tv_name)).setText(feeItem.getName() + super.getString(R.string.colon_sign));
						((TextView) view.findViewById(R.id.tv_value)).setText(feeItem.getValue() + super.getString(R.string.label_yuan));
						this.auditTable.addView(view, 3 + i + 1);
					}
					View line = LayoutInflater.from(this).inflate(R.layout.steel_order_details_line, null);
					this.auditTable.addView(line, order.getExpressFees().size() + 4);
				}

				// Keeps the loaded order on the layout as its tag.
				this.orderLayout.setTag(order);
				
			} else if (elementId == 2302) {
				// Reply to cancelOrder; only the exact string "success" counts as success, and any
				// other payload is shown as the message.
				String res = (String) params[2];
				if ("success".equals(res)) {
					Toast.makeText(this, R.string.note_cancle_success, Toast.LENGTH_SHORT).show();
					// 修改Activity为带数据返回
					setResult(RESULT_CODE_HANDLE);
					this.finish();
				} else {
					Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
				}
				
			} else if (elementId == 2301) {
				// Reply to deleteOrder, handled the same way as a cancel.
				String res = (String) params[2];
				if ("success".equals(res)) {
					Toast.makeText(this, R.string.note_delete_success, Toast.LENGTH_SHORT).show();
					// 修改Activity为带数据返回
					setResult(RESULT_CODE_HANDLE);
					this.finish();
				} else {
					Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
				}
			} else if (elementId == 2303) {
				// Reply to deleteSteelFile; unlike cancel and delete, the screen stays open and no
				// result code is set.
				String res = (String) params[2];
				if ("success".equals(res)) {
					Toast.makeText(this, R.string.note_delete_success, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
				}
			}
		} else if (status.equals("communicate_error")) {
			Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
		}
		// Reached after every branch, including error statuses, so navigation and the loading
		// dialog are reset whatever the reply was.
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}

	/**
	 * 撤销订单
	 */
	protected void cancelOrder() {
		// Nothing is sent until the user confirms. The three actions differ only in request id and
		// prompt text. Each sends order_type "2" and passes the intent's "orderId" under the key
		// order_id.
		DialogUtils.showConfirm(this, R.string.confirm_order_candel, new ConfirmCallback() {
			@Override
			public void onConfirm(Context context) {
				Intent data = getIntent();
				TitleHeader.setNavigationEnabled(SteelOrderDetailsActivity.this, null, false);
				DialogUtils.showLoading(SteelOrderDetailsActivity.this);
				ServerRequest req = new ServerRequest(2302, 1002);
				req.put("order_type", "2");
				req.put("order_id", data.getStringExtra("orderId"));
				RequestDispatcher.dispatch(SteelOrderDetailsActivity.this, req);
			}
		});
	}
	
	/**
	 * 删除订单
	 */
	protected void deleteOrder() {
		DialogUtils.showConfirm(this, R.string.confirm_order_delete, new ConfirmCallback() {
			@Override
			public void onConfirm(Context context) {
				Intent data = getIntent();
				TitleHeader.setNavigationEnabled(SteelOrderDetailsActivity.this, null, false);
				DialogUtils.showLoading(SteelOrderDetailsActivity.this);
				ServerRequest req = new ServerRequest(2301, 1002);
				req.put("order_type", "2");
				req.put("order_id", data.getStringExtra("orderId"));
				RequestDispatcher.dispatch(SteelOrderDetailsActivity.this, req);
			}
		});
	}
	
	/**
	 * 删除订单钢网文件
	 */
	protected void deleteSteelFile() {
		DialogUtils.showConfirm(this, R.string.confirm_order_delete_steel_file, new ConfirmCallback() {
			@Override
			public void onConfirm(Context context) {
				Intent data = getIntent();
				TitleHeader.setNavigationEnabled(SteelOrderDetailsActivity.this, null, false);
				DialogUtils.showLoading(SteelOrderDetailsActivity.this);
				ServerRequest req = new ServerRequest(2303, 1002);
				req.put("order_type", "2");
				req.put("order_id", data.getStringExtra("orderId"));
				RequestDispatcher.dispatch(SteelOrderDetailsActivity.this, req);
			}
		});
	}
	
	/**
	 * Re-runs init to fetch the order again; render removes the previous fee rows before adding
	 * the new ones.
	 */
	@Override
	public void refresh() {
		this.init();
	}
	
	/**
	 * 初始化各分组的展开/收起
	 */
	private void initSectionToggles() {
		// Only direct children of orderLayout that are TableLayouts are treated as sections; each
		// one's first child, the header row, gets the touch listener.
		int size = this.orderLayout.getChildCount();
		for (int i = 0; i < size; i++) {
			ViewGroup layout = (ViewGroup) this.orderLayout.getChildAt(i);
			if (layout instanceof TableLayout) {
				layout.getChildAt(0).setOnTouchListener(this.sectionToggleListener);
				// The basic and audit sections keep their layout state. Every other section is
				// toggled once, which closes it if its rows start visible.
				if (layout.getId() == R.id.tl_basic || layout.getId() == R.id.tl_audit) continue;
				this.toggleSection((TableLayout) layout);
			}
		}
	}
	
	/**
	 * Acts only on ACTION_UP. It returns false so the header's own touch handling still runs.
	 */
	private View.OnTouchListener sectionToggleListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// Relies on the touched view being a header row whose parent is the section table.
				TableLayout layout = (TableLayout) v.getParent();
				SteelOrderDetailsActivity.this.toggleSection(layout);
			}
			return false;
		}
	};
	
	/**
	 * 展开或收起分组
	 */
	private void toggleSection(TableLayout layout) {
		// expand is true when row 1 is visible, meaning the section is open and will now be
		// closed. The header background and arrow are switched to match the new state.
		boolean expand = (layout.getChildAt(1).getVisibility() == View.VISIBLE);
		
		TableRow row = (TableRow) layout.getChildAt(0);
		row.setBackgroundResource(expand ? R.drawable.list_color_round : R.drawable.list_color_top);
		// The last child of the header row must be the arrow ImageView.
		ImageView image = (ImageView) row.getChildAt(row.getChildCount() - 1);
		image.setImageResource(expand ? R.drawable.switch_down : R.drawable.switch_up);
		
		
		int size = layout.getChildCount();
		// Starts at 1 so the header row is never hidden.
		for (int i = 1; i < size; i++) {
			if (layout.getId() == R.id.tl_other) {
				// In tl_other, rows 4 and 5 are the invoice title rows. Every other row follows
				// the toggle directly.
				if (i != 4 && i != 5) {
					layout.getChildAt(i).setVisibility(expand ? View.GONE : View.VISIBLE);
					continue;
				}
				// Closing hides rows 4 and 5 as well. Opening shows them only when a title exists:
				// with no title, opening tl_other shows rows 1 to 3 and 6 onward, while 4 and 5
				// stay gone.
				if (expand) {
					layout.getChildAt(i).setVisibility(expand ? View.GONE : View.VISIBLE);
					continue;
				}
				// 发票抬头相关行只在有抬头时显示
				layout.getChildAt(i).setVisibility(this.invoiceTitleEmpty ? View.GONE : View.VISIBLE);
			} else {
				layout.getChildAt(i).setVisibility(expand ? View.GONE : View.VISIBLE);
			}
		}
	}

}
