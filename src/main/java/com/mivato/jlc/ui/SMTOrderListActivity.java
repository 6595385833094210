/*
 * Loads SMT orders one page at a time, filtered by a start date, an end date and a status, and
 * lets the user tick orders, watch a running total and start payment for them. List requests use
 * code 2219 and payment checks use code 2104. Both go out through RequestDispatcher, and render
 * branches on the code and key held in its objects array. loadingMore tells render whether a 2219
 * result is appended to the rows already shown or replaces them. Each request disables title
 * navigation, and render enables it again and hides the loading dialog on every outcome.
 */
package com.mivato.jlc.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.PcbOrder;
import com.mivato.jlc.entity.SmtOrder;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.model.Page;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.ui.adapter.SmtOrderAdapter;
import com.mivato.jlc.ui.listener.ItemClickListener;
import com.mivato.jlc.ui.listener.LoadMoreListener;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.jlc.ui.module.DateBox;
import com.mivato.jlc.ui.module.DrawableCheck;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.DateUtils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SMTOrderListActivity extends BaseActivity implements android.view.View.OnClickListener, ItemClickListener<SmtOrder>, LoadMoreListener<SmtOrder> {
	
	private SmtOrderAdapter adapter;
	private ListView listView;
	/** 查询状态条件 */
	private Map<String, String> conditions;
	/** 查询条件控件 */
	private Button searchButton, resetButton, confirmButton;
	private LinearLayout searchLayout;
	private DrawableCheck checkAll;
	private TextView totalMoney;
	private ComboBox statusBox;
	private DateBox startDate, endDate;
	/** 当前操作的SMT订单 */
	private SmtOrder selectedOrder;
	/**
	 * Holds only the 2104 payment-check dispatch, so that back can cancel it while it is pending;
	 * render clears it once a 2104 result arrives.
	 */
	private AsyncTask<?, ?, ?> task;
	/**
	 * Set to true by onLoadMore and to false by init; render reads it to decide whether the page
	 * is cleared before the loaded rows are applied.
	 */
	private boolean loadingMore = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.smt_order_list);

		listView = (ListView) super.findViewById(R.id.lv_order);
		searchLayout = (LinearLayout) super.findViewById(R.id.ll_search);
		checkAll = (DrawableCheck) super.findViewById(R.id.dc_checkall);
		totalMoney = (TextView) super.findViewById(R.id.tv_total_money);
		confirmButton = (Button) super.findViewById(R.id.btn_confirm);

		searchButton = (Button) super.findViewById(R.id.btn_search);
		resetButton = (Button) super.findViewById(R.id.btn_reset);
		statusBox = (ComboBox) super.findViewById(R.id.cb_order_status);
		startDate = (DateBox) super.findViewById(R.id.db_order_date_start);
		endDate = (DateBox) super.findViewById(R.id.db_order_date_end);

		adapter = new SmtOrderAdapter(this, listView);
		listView.setAdapter(adapter);
		adapter.setOnItemClickListener((ItemClickListener) this);
		adapter.setOnLoadMoreListener((LoadMoreListener) this);

		confirmButton.setOnClickListener(this);
		resetButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		checkAll.setOnClickListener(this);
		// The order matters here: resetDates fills the date boxes first, setConditions then copies
		// them into the map, and init sends the first list request with that map.
		resetDates();
		setConditions();
		init();
	}

	@Override
	public void init() {
		DialogUtils.showLoading(this);
		loadOrders();
		loadingMore = false;
	}
	
	private void loadOrders() {
		// Stays disabled until render enables it again, whatever the result.
		TitleHeader.setNavigationEnabled(this, null, false);
		ServerRequest request = new ServerRequest(2219, 1002);
		// The adapter's page object and the current conditions map are both sent, so paging and
		// filters come from shared state rather than from parameters.
		request.put("page", adapter.getPage());
		request.put("conditions", getConditions());
		RequestDispatcher.dispatch(this, request);
	}

	@Override
	public void render(Object[] objects) {
		// objects[0] is the request code and objects[1] the outcome key; only "session_valid"
		// takes the success branches.
		String key = (String) objects[1];
		int code = (Integer) objects[0];
		if (key.equals("session_valid")) {
			if (code == 2219) {
				// A fresh load clears the old rows so that a search or refresh replaces the list,
				// while a load-more keeps them and appends.
				if (!loadingMore) {
					adapter.getPage().clear();
				}
				adapter.getPage().applyLoaded();
				// New rows arrive unticked, so the check-all box is cleared and the total and
				// checkout count are recomputed.
				checkAll.setChecked(false);
				adapter.notifyDataSetChanged();
				updateTotal();
			} else if (code == 2104) {
				// For a 2104 result, objects[2] is a flag: "success" opens payment with the order
				// id and type in objects[3] and objects[4], "nullity" asks for confirmation and
				// opens the order details, and any other text is shown as a toast.
				String flag = (String) objects[2];
				if ("success".equals(flag)) {
					Intent intent = new Intent(this,
							DefrayActivity.class);
					intent.putExtra("orderId", (String) objects[3]);
					intent.putExtra("orderType", (String) objects[4]);
					startActivityForResult(intent, 1002);
				} else if ("nullity".equals(flag)) {
					DialogUtils.showConfirm(this, R.string.confirm_audit,
							new ConfirmCallback() {
								@Override
								public void onConfirm(Context context) {
									Intent intent = new Intent(SMTOrderListActivity.this,
											SmtOrderDetailsActivity.class);
									// selectedOrder is null after a multi-order checkout, so the
									// first ticked order is used instead.
									if (selectedOrder == null && adapter.getCheckedItems() != null && adapter.getCheckedItems().size() > 0) {
										selectedOrder = adapter.getCheckedItems().get(0);
									}
									if (selectedOrder != null) {
										intent.putExtra("smtId", String.valueOf(selectedOrder.getId()));
										startActivityForResult(intent, 1001);
									}
								}
							});
				} else {
					Toast.makeText(this, flag, Toast.LENGTH_LONG).show();
				}
				task = null;
			}
		} else {
			if (code == 2219) {
				// A failed list load lets the adapter reset its load-more state; failures for
				// other codes only show a toast.
				adapter.onLoadFailed();
			}
			if (key.equals("communicate_error")) {
				Toast.makeText(this, R.string.communicate_error,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.system_server_error,
						Toast.LENGTH_SHORT).show();
			}
		}
        TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}
	
	/** 查看详情返回刷新列表 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request 1001 is the details screen and 1002 is payment; the list reloads only when the
		// returned result code equals the request code.
		if (requestCode == 1001) {
			if (resultCode == 1001) {
				this.refresh();
			}
		} else if (requestCode == 1002) {
			if (resultCode == 1002) {
				this.refresh();
			}
		}
	}

	@Override
	public void refresh() {
		// Resetting the page before init makes the reload start again from the first page.
		adapter.getPage().reset();
		init();
	}
	
	/** 点击搜索显示或隐藏搜索框 */
	public void filter() {
		if (searchLayout.getVisibility() == View.VISIBLE) {
			searchLayout.setVisibility(View.GONE);
		} else {
			searchLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/** 返回处理 */
	public boolean back() {
		if (task != null) {
			task.cancel(true);
		}
		
		boolean consumed = true;
		// When the screen was opened by PcbOrderSuccessActivity through the "class" extra, back
		// goes to HomeActivity with CLEAR_TOP instead of the previous screen, and the key counts
		// as consumed.
		String className = super.getIntent().getStringExtra("class");
		if (PcbOrderSuccessActivity.class.getName().equals(className)) {
			Intent intent = new Intent(this, HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("array", R.array.home_array_1);
			super.startActivity(intent);
		} else {
			consumed = super.back();
		}
		
		return consumed;
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.dc_checkall:
			adapter.setAllChecked(((DrawableCheck) view).isChecked());
			updateTotal();
			break;
		case R.id.btn_confirm:
			// Every ticked order must share the first order's type and have status "请确认". The
			// first order that fails either check shows a toast and returns without sending
			// anything.
			List<SmtOrder> list = adapter.getCheckedItems();
			if (list.size() == 0) {
				Toast.makeText(this, getString(R.string.data_choose_limit), Toast.LENGTH_LONG).show();
			} else {
				String type = list.get(0).getPcbOrder().getOrderType();
				for (int i = 0; i < list.size(); i++) {
					SmtOrder item = list.get(i);
					if (!item.getPcbOrder().getOrderType().equals(type)) {
						Toast.makeText(this, R.string.prompt_pay_merge , Toast.LENGTH_SHORT).show();
						return ; 
					}
					if (!"请确认".equals(item.getStatus())) {
						Toast.makeText(this, R.string.prompt_not_allow_pay , Toast.LENGTH_SHORT).show();
						return ; 
					}
				}
				
				TitleHeader.setNavigationEnabled(this, null, false);
				DialogUtils.showLoading(this);
				List<Integer> ids = adapter.getCheckedIds();
				ServerRequest request = new ServerRequest(2104, 1002);
				request.put("orderType", type);
				// The id list's brackets are cut off, so [12, 15] is sent as "12, 15".
				request.put("customerOrderId", ids.toString().substring(1, ids.toString().length() - 1));
				// Cleared so that a "nullity" reply falls back to the first ticked order.
				selectedOrder = null;
				task = RequestDispatcher.dispatch(this, request);
			}
			break;
		case R.id.btn_reset:
			resetDates();
			setConditions();
			refresh();
			break;
		case R.id.btn_search:
			// Unlike reset, search keeps the chosen dates and status, rereads them into the map
			// and loads from the first page.
			adapter.getPage().reset();
			setConditions();
			init();
			break;
		default:
			break;
		}
		
	}

	@Override
	public void onLoadMore(Button source, Page<SmtOrder> param) {
		// Dispatches the next page, then marks the load as a load-more so render appends the rows.
		loadOrders();
		loadingMore = true;
	}

	@Override
	public void onItemClick(View source, SmtOrder parameter) {
		Intent intent;
		switch (source.getId()) {
		case R.id.btn_order_schedule:
			intent = new Intent(this, SmtScheduleDetailActivity.class);
			intent.putExtra("smtOrderId", String.valueOf(parameter.getId()));
			startActivity(intent);
			break;
		case R.id.btn_order_confirm:
			TitleHeader.setNavigationEnabled(this, null, false);
			DialogUtils.showLoading(this);
			// Remembered so that a "nullity" reply opens the details of this order.
			selectedOrder = parameter;
			PcbOrder pcbOrder = parameter.getPcbOrder();
			ServerRequest request = new ServerRequest(2104, 1002);
			request.put("orderType", pcbOrder.getOrderType());
			request.put("customerOrderId", pcbOrder.getCustomerOrderId().toString());
			request.put("smtOrderId", String.valueOf(parameter.getId()));
			task = RequestDispatcher.dispatch(this, request);
			break;
		case R.id.tr_check:
			// A row's tick changed, so the total and the check-all state are recomputed.
			updateTotal();
			break;
		case R.id.tl_order:
			intent = new Intent(this, SmtOrderDetailsActivity.class);
			intent.putExtra("smtId", String.valueOf(parameter.getId()));
			startActivity(intent);
		default:
			break;
		}
	}

	private void updateTotal() {
		// Adds up the money of the ticked rows at two decimal places. For example, ticked rows of
		// 10.50 and 3.25 show 13.75 and a checkout count of (2). Check-all is set only when every
		// row is ticked, and with no rows, 0 == 0 also marks it as checked.
		BigDecimal totalMoney = BigDecimal.ZERO.setScale(2);
		List<SmtOrder> orders = adapter.getPage().getRecords();
		int size = 0;
		int count = 0;
		for (SmtOrder order : orders) {
			if (order.isChecked()) {
				size++;
				count++;
				totalMoney = totalMoney.add(order
						.getMoney());
			}
		}
		checkAll.setChecked(size == orders.size());

		this.totalMoney.setText(Html.fromHtml(super.getString(R.string.label_total_money) + "<font color='red'><b>"
				+ super.getString(R.string.text_money_s, totalMoney.toString())
				+ "</b></font>"));
		confirmButton.setText(super.getString(R.string.text_checkout)
				+ " (" + count + ")");
	}

	/** 设置开始和结束时间，并重置订单状态 */
	private void resetDates() {
		Date date = new Date();
		// The default range runs from the date returned by DateUtils.addDays(date, -3) up to
		// today, both formatted as yyyy-MM-dd.
		startDate.setText(DateUtils.format(DateUtils.addDays(date, -3), "yyyy-MM-dd"));
		endDate.setText(DateUtils.format(date, "yyyy-MM-dd"));
		// Resetting only changes the controls; the query still uses the old values until
		// setConditions copies them.
		statusBox.resetValue();
	}
	
	public Map<String, String> getConditions() {
		return conditions;
	}
	
	public void setConditions() {
		// The map is created once and then cleared and refilled, so getConditions always returns
		// the same instance.
		if (conditions == null) {
			conditions = new HashMap<String, String>();
		}
		conditions.clear();
		conditions.put("orderDateStart", startDate.getText().toString());
		conditions.put("orderDateEnd", endDate.getText().toString());
		conditions.put("orderStatus", statusBox.getValue());
	}
	
}
