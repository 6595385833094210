/*
 * Shows a paged list of steel orders filtered by date range and status, lets the user check
 * orders, totals the checked amounts and submits them for payment. Requests go out through
 * RequestDispatcher as transaction 2207 (list load) or 2208 (order confirmation), and the answers
 * come back to render. For 2207, render replaces or appends records depending on loadingMore. For
 * 2208, it opens payment, asks about an audit, or shows the server's message. The conditions map
 * is a snapshot of the search widgets taken by setConditions, and every list request reuses it, so
 * setConditions must run before init.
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
import com.mivato.jlc.entity.SteelInfo;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.Page;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.adapter.SteelOrderAdapter;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.listener.ItemClickListener;
import com.mivato.jlc.ui.listener.LoadMoreListener;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.jlc.ui.module.DateBox;
import com.mivato.jlc.ui.module.DrawableCheck;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.DateUtils;
import com.mivato.jlc.util.utils.ListUtils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SteelOrderListActivity extends BaseActivity {

	private LinearLayout searchLayout;
	private DrawableCheck checkAllBox;
	private TextView totalMoneyView;
	private Button searchButton;
	private Button resetButton;
	private Button confirmButton;

	/**
	 * Snapshot of the filter values, rebuilt only by setConditions, so edits in the search boxes
	 * have no effect until search or reset is pressed.
	 */
	private Map<String, String> conditions;

	private ComboBox statusBox;
	private DateBox startDateBox;
	private DateBox endDateBox;

	private ListView listView;
	private SteelOrderAdapter adapter;

	/**
	 * Only 2208 confirmation requests are stored here; back() cancels it and render clears it
	 * after a 2208 success answer.
	 */
	private AsyncTask pendingTask;
	/**
	 * True after a load-more request and false after init; render uses it to decide whether the
	 * next 2207 answer appends to or replaces the loaded records.
	 */
	private boolean loadingMore = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.steel_order_list);

		searchLayout = (LinearLayout) super.findViewById(R.id.ll_search);
		checkAllBox = (DrawableCheck) super.findViewById(R.id.dc_checkall);
		totalMoneyView = (TextView) super.findViewById(R.id.tv_total_money);
		searchButton = (Button) super.findViewById(R.id.btn_search);
		resetButton = (Button) super.findViewById(R.id.btn_reset);
		confirmButton = (Button) super.findViewById(R.id.btn_confirm);

		statusBox = (ComboBox) super.findViewById(R.id.cb_order_status);
		startDateBox = (DateBox) super.findViewById(R.id.db_order_date_start);
		endDateBox = (DateBox) super.findViewById(R.id.db_order_date_end);

		listView = (ListView) super.findViewById(R.id.lv_order);
		adapter = new SteelOrderAdapter(this, listView);
		listView.setAdapter(adapter);
		adapter.setOnItemClickListener(new ItemClickListener() {
			@Override
			public void onItemClick(View view, Object data) {
				SteelInfo item = (SteelInfo) data;
				if (view instanceof Button) {
					String action = ((Button) view).getText().toString();
					// The action is chosen by comparing the button's label with string resources,
					// so the labels the adapter puts on its buttons must match these resources
					// exactly.
					if (action.equals(getString(R.string.confirm_order))) {
						// 进行付款操作
						TitleHeader.setNavigationEnabled(SteelOrderListActivity.this, null, false);
						DialogUtils.showLoading(SteelOrderListActivity.this);
						// Confirms a single order; the answer is handled in the 2208 branch of
						// render.
						final ServerRequest request = new ServerRequest(2208, 1002);
						request.put("orderId", item.getOrderId().toString());
						pendingTask = RequestDispatcher.dispatch(SteelOrderListActivity.this, request);
					} else if (action.equals(getString(R.string.schedule_search))) {
						// 行程安排查询
						Intent intent = new Intent(SteelOrderListActivity.this, SteelScheduleDetailsActivity.class);
						intent.putExtra("orderId", item.getOrderId().toString());
						startActivity(intent);
					}
				} else if (view.getId() == R.id.tr_check) {
					// 勾选事件
					updateSummary();
				} else {
					// 跳转至详情事件
					Intent intent = new Intent(SteelOrderListActivity.this, SteelOrderDetailsActivity.class);
					intent.putExtra("orderId", item.getOrderId().toString());
					// Request code 1003 is refreshed in onActivityResult only when the details
					// screen returns result code 1001.
					startActivityForResult(intent, 1003);
				}
			}
		});
		adapter.setOnLoadMoreListener(new LoadMoreListener<SteelInfo>() {

			@Override
			public void onLoadMore(Button view, Page<SteelInfo> page) {
				TitleHeader.setNavigationEnabled(SteelOrderListActivity.this, null, false);
				ServerRequest request = new ServerRequest(2207, 1002);
				request.put("page", page);
				request.put("conditions", SteelOrderListActivity.this.getConditions());
				RequestDispatcher.dispatch(SteelOrderListActivity.this, request);
				// Marks the coming 2207 answer as an append; unlike init, no loading dialog is
				// shown here.
				loadingMore =true;
			}
		});
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 触发查询
				if (DateUtils.daysBetween(new Date(), startDateBox.getDateValue()) > 60) {
					Toast.makeText(SteelOrderListActivity.this, getString(R.string.date_search_limit), Toast.LENGTH_SHORT)
							.show();
				} else {
					SteelOrderListActivity.this.setConditions();
					SteelOrderListActivity.this.refresh();
				}
			}
		});
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Restores the default range and status, takes a new snapshot of them, and reloads
				// from the first page.
				SteelOrderListActivity.this.setDefaultDates();
				SteelOrderListActivity.this.setConditions();
				SteelOrderListActivity.this.refresh();
			}
		});
		checkAllBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The box has already toggled when this runs, so its new state is applied to every
				// row, and updateSummary then recomputes the totals.
				adapter.setAllChecked(((DrawableCheck) v).isChecked());
				updateSummary();
			}
		});
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<Integer> orderIds = adapter.getCheckedIds();
				if (!ListUtils.isEmpty(orderIds)) {
					// 只有全部为待确认状态的订单才允许付款
					for (SteelInfo info : adapter.getCheckedItems()) {
						// One checked order in a different status aborts the whole payment and
						// nothing is sent.
						if (!info.getOrderStatus().equals("请确认")) {
							Toast.makeText(SteelOrderListActivity.this, R.string.prompt_not_allow_pay, Toast.LENGTH_SHORT).show();
							return;
						}
					}
					TitleHeader.setNavigationEnabled(SteelOrderListActivity.this, null, false);
					DialogUtils.showLoading(SteelOrderListActivity.this);
					ServerRequest request = new ServerRequest(2208, 1002);
					// With the usual list formatting, ids [3, 7] print as "[3, 7]", and the
					// substring drops the brackets, so "3, 7" is sent as a single orderId value.
					request.put("orderId", orderIds.toString().substring(1, orderIds.toString().length() - 1));
					pendingTask = RequestDispatcher.dispatch(SteelOrderListActivity.this, request);
				} else {
					Toast.makeText(SteelOrderListActivity.this, R.string.prompt_choose_limit, Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Must come before init, which reads getConditions; without it the first request would
		// carry null conditions.
		setDefaultDates();
		setConditions();

		init();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Refreshes after an audit (1001 with result 1001), a payment (1002 with result 1002) or a
		// details screen (1003 with result 1001); any other combination leaves the list as it is.
		if (requestCode == 1001) {
			if (resultCode == 1001) {
				refresh();
			}
		} else if (requestCode == 1002) {
			if (resultCode == 1002) {
				refresh();
			}
		} else if (requestCode == 1003) {
			if (resultCode == 1001) {
				refresh();
			}
		}
	}

	@Override
	public void init() {
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		ServerRequest request = new ServerRequest(2207, 1002);
		request.put("page", adapter.getPage());
		request.put("conditions", SteelOrderListActivity.this.getConditions());
		RequestDispatcher.dispatch(this, request);
		// A full load, so render clears earlier records before applying the new ones.
		loadingMore =false;
	}

	@Override
	public void render(final Object[] params) {
		// params holds the transaction code at [0] and the status at [1]; 2208 answers also carry
		// the result text at [2] and the order id string at [3].
		String status = (String) params[1];
		int txn = (Integer) params[0];
		if (status.equals("session_valid")) {
			if (txn == 2207) {
				if(!loadingMore){
					adapter.getPage().clear();
				}
				adapter.getPage().applyLoaded();
				// The freshly loaded records change what "all" means, so the box is cleared here
				// and updateSummary re-derives its state.
				checkAllBox.setChecked(false);
				adapter.notifyDataSetChanged();
				updateSummary();
			} else if (txn == 2208) {
				String result = (String) params[2];
				// "success" opens payment with request 1002; "nullity" asks before opening the
				// audit screen with request 1001; any other text is shown as-is and the list is
				// reloaded.
				if ("success".equals(result)) {
					Intent intent = new Intent(this, DefrayActivity.class);
					intent.putExtra("orderId", (String) params[3]);
					intent.putExtra("orderType", "2");
					startActivityForResult(intent, 1002);
				} else if ("nullity".equals(result)) {
					DialogUtils.showConfirm(this, R.string.confirm_audit, new ConfirmCallback() {
						@Override
						public void onConfirm(Context context) {
							Intent intent = new Intent(SteelOrderListActivity.this, SteelOrderAuditActivity.class);
							intent.putExtra("orderId", (String) params[3]);
							SteelOrderListActivity.this.startActivityForResult(intent, 1001);
						}

					});
				} else {
					Toast.makeText(this, result, Toast.LENGTH_LONG).show();
					refresh();
				}
				pendingTask = null;
			}
		} else {
			// Only list loads report failure to the adapter; failed confirmations just show a
			// toast.
			if (txn == 2207) {
				adapter.onLoadFailed();
			}
			if (status.equals("communicate_error")) {
				Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
			}
		}
		// Runs after every answer, success or failure, and undoes the navigation lock and loading
		// dialog set when the request was sent.
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}

	@Override
	public void refresh() {
		// Rewinds the page before init, so a reload starts from the first page with the current
		// conditions.
		adapter.getPage().reset();
		init();
	}

	@Override
	public void filter() {
		if (searchLayout.getVisibility() == View.VISIBLE) {
			searchLayout.setVisibility(View.GONE);
		} else {
			searchLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean back() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
		}
		String cls = super.getIntent().getStringExtra("class");
		// When opened from the order success screen, back goes to HomeActivity and clears the
		// activities above it, instead of returning to the success screen.
		if (SteelOrderSuccessActivity.class.getName().equals(cls)) {
			Intent i = new Intent(this, HomeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("array", R.array.home_array_2);
			super.startActivity(i);
			return true;
		} else {
			return super.back();
		}
	}

	/**
	 * Counts the checked records of the loaded page and sums their amounts from a zero at scale 2.
	 * For example, checked amounts of 12.50 and 3.00 give 15.50 and a checkout label ending in
	 * "(2)". Select-all shows as checked only when the count equals the record count, so an empty
	 * list also shows it as checked.
	 */
	private void updateSummary() {
		int checkCount = 0;
		BigDecimal moneyCount = BigDecimal.ZERO.setScale(2);
		List<SteelInfo> items = adapter.getPage().getRecords();
		for (SteelInfo item : items) {
			if (item.isChecked()) {
				checkCount += 1;
				moneyCount = moneyCount.add(item.getAmount());
			}
		}
		checkAllBox.setChecked(checkCount == items.size());
		totalMoneyView.setText(Html.fromHtml(super.getString(R.string.label_total_money) + "<font color='red'><b>"
				+ super.getString(R.string.text_money_s, moneyCount.toString()) + "</b></font>"));
		confirmButton.setText(super.getString(R.string.text_checkout) + " (" + checkCount + ")");
	}

	private void setDefaultDates() {
		Date today = new Date();
		// The default range runs from yesterday to today in yyyy-MM-dd format.
		startDateBox.setText(DateUtils.format(DateUtils.addDays(today, -1), "yyyy-MM-dd"));
		endDateBox.setText(DateUtils.format(today, "yyyy-MM-dd"));
		statusBox.resetValue();
	}

	public Map<String, String> getConditions() {
		return conditions;
	}

	public void setConditions() {
		// A new map is built on each call, so a map already put into an earlier request is not
		// changed.
		Map<String, String> condition = new HashMap<String, String>();
		condition.put("orderDateStart", startDateBox.getText().toString());
		condition.put("orderDateEnd", endDateBox.getText().toString());
		condition.put("orderStatus", statusBox.getValue());
		this.conditions = condition;
	}
}
