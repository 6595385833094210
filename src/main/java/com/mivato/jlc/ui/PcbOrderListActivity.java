/*
 * Lists the user's PCB orders page by page, filtered by a date range and an order status, and lets
 * the user pick orders to pay, edit or turn into a steel order. Each server call goes through
 * RequestDispatcher, and each reply comes back through render, which branches on the request code
 * in args[0] and the status string in args[1]. Before a call the title navigation is disabled, and
 * usually a loading dialog is shown; render re-enables both at its end. The conditions map, filled
 * by setConditions from the search widgets, goes with every list request, and refresh resets the
 * adapter's page before loading again.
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
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.Page;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.adapter.OrderListAdapter;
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
import com.mivato.jlc.util.utils.StringUtils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PcbOrderListActivity extends BaseActivity {

	private LinearLayout searchLayout;

	private DrawableCheck checkAllBox;

	private TextView totalMoneyView;

	private ComboBox orderStatusBox;

	private DateBox startDateBox;

	private DateBox endDateBox;

	private Button searchButton;

	private Button resetButton;

	private Button confirmButton;

	private Button updateOrderButton;

	private Button makeSteelButton;

	private ListView orderListView;

	private OrderListAdapter adapter;

	/**
	 * Task of the latest payment-confirm or steel request; back cancels it, and render clears it
	 * once a 2104 reply arrives.
	 */
	private AsyncTask pendingTask;

	/**
	 * True while a load-more request is outstanding, so render appends the next batch instead of
	 * clearing the page; init sets it back to false.
	 */
	private boolean loadingMore = false;

	/**
	 * Filter values under the keys orderDateStart, orderDateEnd and orderStatus; this one map
	 * object is read by every list request.
	 */
	private Map<String, String> conditions = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.pcb_order_list);
		this.searchLayout = (LinearLayout) super.findViewById(R.id.ll_search);
		this.checkAllBox = (DrawableCheck) super.findViewById(R.id.dc_checkall);
		this.totalMoneyView = (TextView) super.findViewById(R.id.tv_total_money);
		this.confirmButton = (Button) super.findViewById(R.id.btn_confirm);
		this.searchButton = (Button) super.findViewById(R.id.btn_search);
		this.resetButton = (Button) super.findViewById(R.id.btn_reset);
		this.updateOrderButton = (Button) super.findViewById(R.id.btn_update_order);
		this.makeSteelButton = (Button) super.findViewById(R.id.btn_make_steel);
		this.orderStatusBox = (ComboBox) super.findViewById(R.id.cb_order_status);
		this.startDateBox = (DateBox) super.findViewById(R.id.db_order_date_start);
		this.endDateBox = (DateBox) super.findViewById(R.id.db_order_date_end);
		this.orderListView = (ListView) super.findViewById(R.id.lv_order);
		this.adapter = new OrderListAdapter(this, orderListView);
		this.orderListView.setAdapter(adapter);
		// A click comes from one of three places: a button inside the row, told apart by its label
		// text; the row's check cell; or anywhere else on the row, which opens the order details.
		this.adapter.setOnItemClickListener(new ItemClickListener() {

			@Override
			public void onItemClick(View view, Object item) {
				onOrderClick(view, (PcbOrder) item);
			}

			public void onOrderClick(View view, PcbOrder entity) {
				if (view instanceof Button) {
					String text = ((Button) view).getText().toString();
					// Buttons are matched by their displayed text against these string resources,
					// so the adapter's button labels must stay equal to them or neither action
					// runs.
					if (text.equals(getString(R.string.confirm_order))) {
						TitleHeader.setNavigationEnabled(PcbOrderListActivity.this, null, false);
						DialogUtils.showLoading(PcbOrderListActivity.this);
						// Confirming a single order uses the same request as the bulk confirm
						// button, and render's 2104 branch then opens payment or the audit prompt.
						ServerRequest request = new ServerRequest(2104, 1002);
						request.put("orderType", entity.getOrderType());
						request.put("customerOrderId", entity.getCustomerOrderId().toString());
						pendingTask = RequestDispatcher.dispatch(PcbOrderListActivity.this, request);
					} else if (text.equals(getString(R.string.schedule_search))) {
						Intent intent = new Intent(PcbOrderListActivity.this, PcbScheduleListActivity.class);
						intent.putExtra("orderType", entity.getOrderType());
						intent.putExtra("customerOrderId", entity.getCustomerOrderId().toString());
						PcbOrderListActivity.this.startActivity(intent);
					}
				} else if (view.getId() == R.id.tr_check) {
					// Toggling a row's check cell only changes the totals and the select-all box,
					// not the list itself.
					updateTotalMoney();
				} else {
					Intent intent = new Intent(PcbOrderListActivity.this, PcbOrderDetailsActivity.class);
					intent.putExtra("orderType", entity.getOrderType());
					intent.putExtra("customerOrderId", entity.getCustomerOrderId().toString());
					// Request code 1003 makes onActivityResult reload the list when the details
					// screen returns result 1001.
					PcbOrderListActivity.this.startActivityForResult(intent, 1003);
				}
			}
		});
		// Load more keeps the current records; setting loadingMore makes render add the next batch
		// to them rather than clear them first.
		this.adapter.setOnLoadMoreListener(new LoadMoreListener<PcbOrder>() {

			@Override
			public void onLoadMore(Button moreButton, Page<PcbOrder> page) {
				TitleHeader.setNavigationEnabled(PcbOrderListActivity.this, null, false);
				ServerRequest request = new ServerRequest(2103, 1002);
				request.put("page", page);
				request.put("conditions", getConditions());
				RequestDispatcher.dispatch(PcbOrderListActivity.this, request);
				PcbOrderListActivity.this.loadingMore = true;
			}
		});
		this.searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A search whose start date lies more than 60 days from today, as counted by
				// DateUtils.daysBetween, is refused, and the old conditions stay in place.
				if (DateUtils.daysBetween(new Date(), startDateBox.getDateValue()) > 60) {
					Toast.makeText(PcbOrderListActivity.this, getString(R.string.date_search_limit), Toast.LENGTH_SHORT).show();
				} else {
					setConditions();
					refresh();
				}
			}
		});

		// Reset sets the widgets back to yesterday through today with the default status, copies
		// them into the conditions and reloads from the first page.
		this.resetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setDefaultDates();
				setConditions();
				refresh();
			}
		});
		this.checkAllBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every row takes the box's new state, then the totals are recomputed, which also
				// syncs the box again.
				adapter.setAllChecked(((DrawableCheck) v).isChecked());
				updateTotalMoney();
			}
		});
		this.confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<Integer> ids = adapter.getCheckedIds();
				if (ListUtils.isEmpty(ids)) {
					Toast.makeText(PcbOrderListActivity.this, R.string.prompt_choose_limit, Toast.LENGTH_SHORT).show();
				} else {
					// All checked orders must share the first order's type and must each carry the
					// fixed status string compared below; the first order that fails stops the
					// whole action with a toast.
					List<PcbOrder> orders = adapter.getCheckedOrders();
					String orderType = orders.get(0).getOrderType();
					for (PcbOrder order : orders) {
						if (!order.getOrderType().equals(orderType)) {
							Toast.makeText(PcbOrderListActivity.this, R.string.prompt_pay_merge, Toast.LENGTH_SHORT).show();
							return;
						} else if (!order.getOrderStatus().equals("请确认")) {
							Toast.makeText(PcbOrderListActivity.this, R.string.prompt_not_allow_pay, Toast.LENGTH_SHORT).show();
							return;
						}
					}
					TitleHeader.setNavigationEnabled(PcbOrderListActivity.this, null, false);
					DialogUtils.showLoading(PcbOrderListActivity.this);
					ServerRequest request = new ServerRequest(2104, 1002);
					request.put("orderType", orderType);
					// The list's bracketed text is trimmed to a plain comma list: ids 3 and 7
					// print as "[3, 7]" and are sent as "3, 7".
					request.put("customerOrderId", ids.toString().substring(1, ids.toString().length() - 1));
					pendingTask = RequestDispatcher.dispatch(PcbOrderListActivity.this, request);
				}
			}
		});
		this.updateOrderButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Editing works on exactly one checked order; zero or more than one gives a toast
				// and sends nothing.
				List<Integer> ids = adapter.getCheckedIds();
				if (ListUtils.isEmpty(ids)) {
					Toast.makeText(PcbOrderListActivity.this, R.string.prompt_choose_limit, Toast.LENGTH_SHORT).show();
				} else if (ids.size() > 1) {
					Toast.makeText(PcbOrderListActivity.this, R.string.prompt_pls_chooseone, Toast.LENGTH_SHORT).show();
				} else {
					TitleHeader.setNavigationEnabled(PcbOrderListActivity.this, null, false);
					DialogUtils.showLoading(PcbOrderListActivity.this);
					PcbOrder order = adapter.getCheckedOrders().get(0);
					ServerRequest request = new ServerRequest(2116, 1002);
					request.put("orderId", String.valueOf(order.getCustomerOrderId()));
					request.put("orderType", order.getOrderType());
					// render's 2116 branch opens the edit screen with the order the server sends
					// back.
					RequestDispatcher.dispatch(PcbOrderListActivity.this, request);
				}
			}
		});
		this.makeSteelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<Integer> ids = adapter.getCheckedIds();
				if (ListUtils.isEmpty(ids)) {
					Toast.makeText(PcbOrderListActivity.this, R.string.prompt_choose_limit, Toast.LENGTH_SHORT).show();
				} else {
					// A steel order needs only a shared order type; the status of the orders is
					// not checked here.
					List<PcbOrder> orders = adapter.getCheckedOrders();
					String orderType = orders.get(0).getOrderType();
					for (PcbOrder order : orders) {
						if (!order.getOrderType().equals(orderType)) {
							Toast.makeText(PcbOrderListActivity.this, R.string.prompt_choose_same_type_order, Toast.LENGTH_SHORT).show();
							return;
						}
					}
					TitleHeader.setNavigationEnabled(PcbOrderListActivity.this, null, false);
					DialogUtils.showLoading(PcbOrderListActivity.this);
					ServerRequest request = new ServerRequest(2229, 1002);
					request.put("orderType", orderType);
					// Same trimming as the confirm button: the ids go out as a comma list without
					// brackets.
					request.put("pcbIds", ids.toString().substring(1, ids.toString().length() - 1));
					pendingTask = RequestDispatcher.dispatch(PcbOrderListActivity.this, request);
				}
			}
		});

		// Defaults must be in the widgets before setConditions copies them, and the conditions
		// must be set before init sends the first request.
		this.setDefaultDates();
		this.setConditions();
		this.init();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each child screen reports its own success code, and only these pairs reload the list:
		// audit 1001/1001, payment 1002/1002, details 1003/1001, edit 1004/1004; any other result
		// leaves the list as it is.
		if (requestCode == 1001) {
			if (resultCode == 1001) {
				this.refresh();
			}
		} else if (requestCode == 1002) {
			if (resultCode == 1002) {
				this.refresh();
			}
		} else if (requestCode == 1003) {
			if (resultCode == 1001) {
				this.refresh();
			}
		} else if (requestCode == 1004) {
			if (resultCode == 1004) {
				this.refresh();
			}
		}
	}

	@Override
	public void init() {
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		// Asks for the adapter's current page with the stored conditions; it runs at creation and
		// from refresh after the page is reset.
		ServerRequest request = new ServerRequest(2103, 1002);
		request.put("page", this.adapter.getPage());
		request.put("conditions", getConditions());
		RequestDispatcher.dispatch(this, request);
		this.loadingMore = false;
	}

	@Override
	public void render(final Object[] args) {
		// Only "session_valid" counts as a normal reply; the meaning of the later slots of args
		// depends on the request code.
		String error = (String) args[1];
		int requestCode = (Integer) args[0];
		if (error.equals("session_valid")) {
			if (requestCode == 2103) {
				// A first-page load clears the old records before applyLoaded adds the new ones,
				// while a load-more keeps them.
				if (!this.loadingMore) {
					this.adapter.getPage().clear();
				}
				this.adapter.getPage().applyLoaded();
				// Select-all starts cleared for the new list, and updateTotalMoney then sets it
				// again from the records.
				this.checkAllBox.setChecked(false);
				this.adapter.notifyDataSetChanged();
				this.updateTotalMoney();
			} else if (requestCode == 2104) {
				String flag = (String) args[2];
				// args[2] is "success", "nullity" or a message shown as a toast; args[3] and
				// args[4] carry the order id and order type.
				if ("success".equals(flag)) {
					Intent intent = new Intent(this, DefrayActivity.class);
					intent.putExtra("orderId", (String) args[3]);
					intent.putExtra("orderType", (String) args[4]);
					this.startActivityForResult(intent, 1002);
				} else if ("nullity".equals(flag)) {
					// args is final so that the confirm callback can still read the id and type
					// after the dialog closes.
					DialogUtils.showConfirm(this, R.string.confirm_audit, new ConfirmCallback() {

						@Override
						public void onConfirm(Context context) {
							Intent intent = new Intent(PcbOrderListActivity.this, PcbOrderAuditActivity.class);
							intent.putExtra("orderType", (String) args[4]);
							intent.putExtra("customerOrderId", (String) args[3]);
							PcbOrderListActivity.this.startActivityForResult(intent, 1001);
						}
					});
				} else {
					Toast.makeText(this, flag, Toast.LENGTH_LONG).show();
					this.refresh();
				}
				this.pendingTask = null;
			} else if (requestCode == 2116) {
				String message = (String) args[2];
				if ("success".equals(message)) {
					PcbOrder order = (PcbOrder) args[3];
					Intent intent = new Intent(this, PcbOrderEditActivity.class);
					intent.putExtra("pcb", order);
					startActivityForResult(intent, 1004);
				} else {
					Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				}
			} else if (requestCode == 2229) {
				String message = (String) args[2];
				if ("success".equals(message)) {
					Intent intent = new Intent(this, SteelOrderIndexActivity.class);
					intent.putExtra("orderIds", (String) args[3]);
					intent.putExtra("orderType", (String) args[4]);
					intent.putExtra("pcbFileNames", (String) args[6]);
					this.startActivity(intent);
				} else if (StringUtils.isNotEmpty((String) args[5])) {
					Toast.makeText(this, (String) args[5], Toast.LENGTH_LONG).show();
				}
			}
		} else {
			// A failed list load lets the adapter reset its load state; any failed reply then
			// shows a toast for either a communication error or any other server error.
			if (requestCode == 2103) {
				this.adapter.onLoadFailed();
			}
			if (error.equals("communicate_error")) {
				Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
			}
		}
		// render has no early return, so every reply re-enables navigation and hides the loading
		// dialog.
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}

	/**
	 * Sums payMoney over the checked records of the current page, starting from zero at scale 2,
	 * then syncs the select-all box and writes the count into the checkout label. Example: two
	 * checked orders of 12.50 and 3.00 out of five give 15.50, a count of 2 and an unchecked box.
	 * With no records, 0 equals 0, so the box shows checked.
	 */
	private void updateTotalMoney() {
		BigDecimal amount = BigDecimal.ZERO.setScale(2);
		List<PcbOrder> orders = this.adapter.getPage().getRecords();
		int count = 0;
		int checkCount = 0;
		for (PcbOrder order : orders) {
			if (order.isChecked()) {
				checkCount++; // 全选状态
				count++;
				amount = amount.add(order.getPayMoney());
			}
		}
		this.checkAllBox.setChecked(checkCount == orders.size());
		// Html.fromHtml shows the amount in bold red after the label.
		this.totalMoneyView.setText(Html.fromHtml(super.getString(R.string.label_total_money) + "<font color='red'><b>" + super.getString(R.string.text_money_s, amount.toString()) + "</b></font>"));
		this.confirmButton.setText(super.getString(R.string.text_checkout) + " (" + count + ")");
	}

	@Override
	public void refresh() {
		// The page is reset first so that init asks for the first page again.
		this.adapter.getPage().reset();
		this.init();
	}

	@Override
	public void filter() {
		// Shows or hides the search panel, switching between VISIBLE and GONE.
		if (this.searchLayout.getVisibility() == View.VISIBLE) {
			this.searchLayout.setVisibility(View.GONE);
		} else {
			this.searchLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean back() {
		// Cancels any stored task first. When this screen was opened from the order-success
		// screen, named in the "class" extra, it goes home with the activities above that one
		// cleared and reports the back as handled.
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
		}
		String fromClass = super.getIntent().getStringExtra("class");
		if (PcbOrderSuccessActivity.class.getName().equals(fromClass)) {
			Intent intent = new Intent(this, HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("array", R.array.home_array_1);
			super.startActivity(intent);
			return true;
		} else {
			return super.back();
		}
	}

	private void setDefaultDates() {
		// The default range runs from yesterday to today, both as yyyy-MM-dd text.
		Date current = new Date();
		this.startDateBox.setText(DateUtils.format(DateUtils.addDays(current, -1), "yyyy-MM-dd"));
		this.endDateBox.setText(DateUtils.format(current, "yyyy-MM-dd"));
		this.orderStatusBox.resetValue();
	}

	/**
	 * Returns the field itself, so later setConditions calls change the very map that requests
	 * read.
	 */
	public Map<String, String> getConditions() {
		return conditions;
	}

	/**
	 * Overwrites the same three keys on each call, so the map never grows; the status comes from
	 * the combo's value.
	 */
	public void setConditions() {
		conditions.put("orderDateStart", this.startDateBox.getText().toString());
		conditions.put("orderDateEnd", this.endDateBox.getText().toString());
		conditions.put("orderStatus", this.orderStatusBox.getValue());
	}
}
