/*
 * Shows the details of one 补款 record and lets the user pick how to settle it. init sends request
 * 5202 with the order type and ids from the launching intent, and render fills the summary fields
 * and builds one button per settle type. Picking a type either opens QcLackRefundActivity for a
 * result or, after confirmation, sends request 5204. A successful 5204, or a result returned from
 * the refund screen, stores a message in resultMessage and reloads through refresh. back hands
 * resultMessage to the caller, which uses it to decide whether to reload its list.
 */
package com.mivato.jlc.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.InvoiceType;
import com.mivato.jlc.entity.PcbOrder;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.DateUtils;
import com.mivato.jlc.util.utils.ListUtils;
import com.mivato.jlc.util.utils.StringUtils;

import java.util.List;

/**
 * 补款 -- 补款详情
 */
public class QcLackDetailsActivity extends BaseActivity {
	// 刷新补款详情的返回码
	public static final int RESULT_CODE_DETAILS = 1001;
	
	/**
	 * Holds the generated settle type rows; it is emptied before each rebuild so repeated renders
	 * do not stack rows.
	 */
	private LinearLayout typeLayout;
	private LinearLayout resultLayout;
	private TextView settleTypeView;
	private TextView settleResultView;
	
	/**
	 * Stays null until a submission here succeeds or the refund screen returns a message; back
	 * passes it out as it is, so the caller sees null when nothing was submitted.
	 */
	private String resultMessage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.qc_lack_details);
		
		typeLayout = (LinearLayout) findViewById(R.id.ll_type);
		resultLayout = (LinearLayout) findViewById(R.id.ll_result);
		settleTypeView = (TextView) findViewById(R.id.tv_settle_type);
		settleResultView = (TextView) findViewById(R.id.tv_settle_result);
		
		init();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code and result code share the value 1001. QcLackRefundActivity finishes with
		// its RESULT_CODE_REFUND, which is also 1001, so its result passes this check and triggers
		// a reload.
		if(requestCode == RESULT_CODE_DETAILS && resultCode == RESULT_CODE_DETAILS) {
			resultMessage = data.getStringExtra("message");
			
			refresh();
		}
	}

	@Override
	public void init() {
		Intent intent = super.getIntent();

		// 标题栏
		TitleHeader.setNavigationEnabled(this, null, false);

		// 弹出进度框
		DialogUtils.showLoading(this);

		// 发送订单详情请求
		ServerRequest request = new ServerRequest(5202, 1002);
		request.put("orderType", intent.getStringExtra("orderType"));
		request.put("customerOrderId", intent.getStringExtra("customerOrderId"));
		request.put("produceOrderId", intent.getStringExtra("produceOrderId"));
		
		// 发送请求
		RequestDispatcher.dispatch(this, request);
	}

	@Override
	public void render(Object[] result) {
		// result carries the request code at index 0, a state string at index 1 and the payload at
		// index 2; what the payload is depends on the request code.
		int serverCode = (Integer) result[0];
		String stateCode = (String) result[1];

		// Set only by a successful 5204; it decides whether this render ends the loading state or
		// hands straight over to another load.
		boolean refresh = false;
		if(stateCode.equals("session_valid")) {
			// 补款详情请求
			if(serverCode == 5202) {
				PcbOrder pcbOrder = (PcbOrder) result[2];
				
				// 基础信息
				((TextView) findViewById(R.id.tv_order_date)).setText(DateUtils.format(pcbOrder.getOrderDate(), "yyyy-MM-dd HH:mm"));
				((TextView) findViewById(R.id.tv_order_type)).setText("1".equals(super.getIntent().getStringExtra("orderType")) ? super.getString(R.string.label_order_examp) : super.getString(R.string.label_order_batch));
				((TextView) findViewById(R.id.tv_pcb_file_name)).setText(pcbOrder.getFileName());
				((TextView) findViewById(R.id.tv_total_money)).setText(pcbOrder.getTotalMoney().toString());
				((TextView) findViewById(R.id.tv_stencil_count)).setText(pcbOrder.getStencilCount().toString());
				((TextView) findViewById(R.id.tv_lack_number)).setText(pcbOrder.getLackNumber().toString());
				((TextView) findViewById(R.id.tv_lack_reason)).setText(pcbOrder.getLackReason());
				((TextView) findViewById(R.id.tv_settle_status)).setText(pcbOrder.getSettleStatus());
				
				// 补款方式
				List<InvoiceType> types = pcbOrder.getSettleTypes();
				// With no settle types the whole block is hidden, rather than left showing rows
				// from an earlier render.
				if(ListUtils.isNotEmpty(types)) {
					// refresh rebuilds into the same container, so rows from the previous render
					// are removed first.
					typeLayout.removeAllViews();
					typeLayout.setVisibility(View.VISIBLE);
					
					int size = types.size();
					for(int i = 0; i < size; i ++) {
						LinearLayout typeItem = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.qc_lack_details_item, null);
						typeLayout.addView(typeItem);

						InvoiceType type = types.get(i);
						TextView labelView = (TextView) typeItem.findViewById(R.id.tv_label);
						Button chooseButton = (Button) typeItem.findViewById(R.id.btn_choose);
						
						labelView.setText(type.getName());
						// The tag carries the InvoiceType so that the shared itemClickListener can
						// tell which type was picked.
						chooseButton.setTag(type);
						chooseButton.setOnClickListener(itemClickListener);
						
						// Separators go only between items: three types give item, line, item,
						// line, item, which is five children in all.
						if(i < size - 1) {
							LinearLayout lineBody = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.qc_lack_details_line, null);
							typeLayout.addView(lineBody);
						}
					}
				} else {
					typeLayout.setVisibility(View.GONE);
				}
				
				// 处理方式
				if(StringUtils.isNotEmpty(pcbOrder.getSettleType())) {
					// The settle type value is preferred. Its name is shown only when the value is
					// empty, and the view is hidden when both are empty.
					settleTypeView.setVisibility(View.VISIBLE);
					settleTypeView.setText(pcbOrder.getSettleType());
				} else if(StringUtils.isNotEmpty(pcbOrder.getSettleTypeName())) {
					settleTypeView.setVisibility(View.VISIBLE);
					settleTypeView.setText(pcbOrder.getSettleTypeName());
				} else {
					settleTypeView.setVisibility(View.GONE);
				}
				
				// 处理结果
				if(StringUtils.isNotEmpty(pcbOrder.getSettleResult())) {
					resultLayout.setVisibility(View.VISIBLE);
					settleResultView.setText(pcbOrder.getSettleResult());
				} else {
					resultLayout.setVisibility(View.GONE);
				}
				
			} 
			// 补款请求
			else if(serverCode == 5204) {
				String message = (String) result[2];
				
				// On success the message is kept for back, and the details are fetched again so
				// the screen shows the new settle state.
				if(message.equals("success")) {
					resultMessage = "success";
					
					Toast.makeText(this, R.string.note_operate_success, Toast.LENGTH_SHORT).show();
					
					refresh = true;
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

		// refresh starts a new request that shows the loading dialog again, so on that path the
		// dialog stays up and navigation stays disabled until the next render.
		if(refresh) {
			refresh();
		} else {
			TitleHeader.setNavigationEnabled(this, null, true);
			DialogUtils.hideLoading(this);
		}
	}

	@Override
	public void refresh() {
		init();
	}

	@Override
	public boolean back() {
		// The result code is always RESULT_CODE_DETAILS; the caller decides by the message extra,
		// which is null when nothing succeeded.
		super.setResult(RESULT_CODE_DETAILS, new Intent().putExtra("message", resultMessage));
		super.finish();
		
		return true;
	}
	
	/**
	 * 选中补款方式
	 */
	private void chooseItem(final InvoiceType type) {
		// pcb订单
		final PcbOrder pcbOrder = new PcbOrder();
		pcbOrder.setOrderType(super.getIntent().getStringExtra("orderType"));
		// The ids travel as string extras and are parsed back to integers here; a missing or
		// non-numeric extra makes parseInt throw.
		pcbOrder.setCustomerOrderId(Integer.parseInt(super.getIntent().getStringExtra("customerOrderId")));
		pcbOrder.setProduceOrderId(Integer.parseInt(super.getIntent().getStringExtra("produceOrderId")));
		pcbOrder.setSettleType(type.getValue());
		
		// 跳转至退款页面
		if("yes".equals(type.getRefundFlag())) {
			Intent intent = new Intent(this, QcLackRefundActivity.class);
			intent.putExtra("orderType", pcbOrder.getOrderType());
			intent.putExtra("customerOrderId", pcbOrder.getCustomerOrderId().toString());
			intent.putExtra("produceOrderId", pcbOrder.getProduceOrderId().toString());
			intent.putExtra("settleType", pcbOrder.getSettleType());
			// Started with RESULT_CODE_DETAILS so that onActivityResult can match the result that
			// comes back.
			super.startActivityForResult(intent, RESULT_CODE_DETAILS);
		} else {
			DialogUtils.showConfirm(this, R.string.confirm_lack_submit, new ConfirmCallback() {
				@Override
				public void onConfirm(Context context) {
					// 标题栏
					TitleHeader.setNavigationEnabled(QcLackDetailsActivity.this, null, false);
					
					// 弹出进度框
					DialogUtils.showLoading(QcLackDetailsActivity.this);
					
					// render handles request 5204 by showing its outcome, and it reloads the
					// details on success.
					ServerRequest request = new ServerRequest(5204, 1002);
					request.put("pcb", pcbOrder);
					RequestDispatcher.dispatch(QcLackDetailsActivity.this, request);
				}
			});
		}
	}
	
	/**
	 * 补款方式点击监听器
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		// Built when the activity object is constructed, so it already exists when render attaches
		// it to the buttons.
		@Override
		public void onClick(View v) {
			// 选中补款方式
			QcLackDetailsActivity.this.chooseItem((InvoiceType) v.getTag());
		}
	};
}
