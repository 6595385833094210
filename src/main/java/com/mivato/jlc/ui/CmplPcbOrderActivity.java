/*
 * Order list screen that offers the user's PCB orders for complaint. Date and file-name filters
 * are read into a condition map, paged list requests go out through RequestDispatcher, and render
 * fills the OrderAdapter's page. init and refresh load from a reset page and replace the list,
 * while the adapter's load-more callback fetches the next page and appends it, with the
 * loadingMore flag telling render which of the two happened. Tapping an order's button opens the
 * complaint form, and tapping elsewhere on the row opens the order details.
 */
package com.mivato.jlc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.PcbOrder;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.Page;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.adapter.OrderAdapter;
import com.mivato.jlc.ui.listener.ItemClickListener;
import com.mivato.jlc.ui.listener.LoadMoreListener;
import com.mivato.jlc.ui.module.DateBox;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CmplPcbOrderActivity extends BaseActivity {
	
	private LinearLayout filterPanel;
	private EditText pcbFileNameInput;
	private DateBox startDateBox;
	private DateBox endDateBox;
	private Button searchButton;
	private Button resetButton;
	private ListView orderList;
	
	private OrderAdapter orderAdapter;
	/**
	 * True after a load-more request and false after init, so render clears the page before
	 * applying results only for a fresh load.
	 */
	private boolean loadingMore = false;
	
	/**
	 * One map reused for the whole screen, with setConditions overwriting its three keys in place.
	 * It changes only in onCreate, search and reset, so edits to the inputs made without pressing
	 * search do not affect load-more requests.
	 */
	private Map<String, String> conditions = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.cmpl_pcb_order);

		this.filterPanel = (LinearLayout)super.findViewById(R.id.ll_search);
		this.searchButton = (Button)super.findViewById(R.id.btn_search);
		this.resetButton = (Button)super.findViewById(R.id.btn_reset);
		this.pcbFileNameInput = (EditText)super.findViewById(R.id.txt_pcb_file_name);
		this.startDateBox = (DateBox)super.findViewById(R.id.db_order_date_start);
		this.endDateBox = (DateBox)super.findViewById(R.id.db_order_date_end);
		this.orderList = (ListView)super.findViewById(R.id.lv_order);
		
		this.orderAdapter = new OrderAdapter(this, this.orderList);
		this.orderList.setAdapter(this.orderAdapter);
		this.orderAdapter.setOnItemClickListener(new ItemClickListener() {
			public void onItemClick(View target, Object model) {
				handleItemClick(target, (PcbOrder)model);
			}
			
			public void handleItemClick(View target, PcbOrder model) {
				// The row's button opens the complaint form with orderType and produceOrderId as
				// strings, which CmplPcbFillActivity parses back to an integer. Any other target
				// opens order details keyed by customerOrderId.
				if (target instanceof Button) {
					Intent form = new Intent(CmplPcbOrderActivity.this, CmplPcbFillActivity.class);
					form.putExtra("orderType", model.getOrderType());
					form.putExtra("produceOrderId", model.getProduceOrderId().toString());
					startActivity(form);
				} else {
					Intent details = new Intent(CmplPcbOrderActivity.this, PcbOrderDetailsActivity.class);
					details.putExtra("orderType", model.getOrderType());
					details.putExtra("customerOrderId", model.getCustomerOrderId().toString());
					startActivity(details);
				}
			}
		});
		this.orderAdapter.setOnLoadMoreListener(new LoadMoreListener<PcbOrder>() {
			public void onLoadMore(Button loadButton, Page<PcbOrder> page) {
				// 标题栏维度加载
				TitleHeader.setNavigationEnabled(CmplPcbOrderActivity.this, null, false);
				
				// Same request as init but with the adapter-supplied page, so the results are
				// appended rather than replacing the list.
				ServerRequest request = new ServerRequest(5101, 1002);
				request.put("page", page);
				request.put("conditions", getConditions());
				request.put("complainType", 1001);
				RequestDispatcher.dispatch(CmplPcbOrderActivity.this, request);
				
				// Set after dispatch so render treats the reply as an appended page.
				loadingMore = true;
			}
		});
		this.searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Search is refused when DateUtils.daysBetween from now to the start date exceeds 60.
				// Reset skips this check because it puts the start back to the day before today.
				if (DateUtils.daysBetween(new Date(), startDateBox.getDateValue()) > 60) {
					Toast.makeText(CmplPcbOrderActivity.this, getString(R.string.date_search_limit),
							Toast.LENGTH_SHORT).show();
				} else {
					setConditions();
					// Search rereads the inputs into the map and reloads with a reset page.
					refresh();
				}
			}
		});
		this.resetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reset restores the default dates and an empty file name before reloading.
				resetDateFields();
				setConditions();
				refresh();
			}
		});
		
		// 初始化表单
		this.resetDateFields();
		this.setConditions();
		this.init();
	}
	
	public void init() {
		// 标题栏维度加载
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		
		ServerRequest request = new ServerRequest(5101, 1002);
		request.put("page", this.orderAdapter.getPage());
		request.put("conditions", this.getConditions());
		request.put("complainType", 1001);
		RequestDispatcher.dispatch(this, request);
		
		// Marks the next response as a fresh load, so render clears existing rows first.
		this.loadingMore = false;
	}

	public void render(Object[] payload) {
		String event = (String)payload[1];
		if (event.equals("session_valid")) {
			if (!this.loadingMore) {
				// On a fresh load the old rows are dropped; on load-more they are kept and the new
				// page is added by applyLoaded.
				this.orderAdapter.getPage().clear();
			}
			
			this.orderAdapter.getPage().applyLoaded();
			this.orderAdapter.notifyDataSetChanged();
		} else {
			// On any other event the adapter is told the load failed, then a network or server
			// error message is shown.
			this.orderAdapter.onLoadFailed();
			
			if (event.equals("communicate_error")) {
				Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
			}
		}
		// Runs for every event, so navigation and the loading indicator are restored after success
		// or failure.
		TitleHeader.setNavigationEnabled(CmplPcbOrderActivity.this, null, true);
		DialogUtils.hideLoading(CmplPcbOrderActivity.this);
	}
	
	public void refresh() {
		// Resets paging so init requests from the start again.
		this.orderAdapter.getPage().reset();
		this.init();
	}
	
	public void filter() {
		if (this.filterPanel.getVisibility() == View.VISIBLE) {
			this.filterPanel.setVisibility(View.GONE);
		} else {
			this.filterPanel.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 重置表单输入项
	 */
	private void resetDateFields() {
		Date today = new Date();
		// The default range runs from one day before today to today, both as yyyy-MM-dd text, with
		// the file name cleared.
		this.startDateBox.setText(DateUtils.format(DateUtils.addDays(today, -1), "yyyy-MM-dd"));
		this.endDateBox.setText(DateUtils.format(today, "yyyy-MM-dd"));
		this.pcbFileNameInput.setText("");
	}
	
	public Map<String, String> getConditions() {
		return this.conditions;
	}
	
	public void setConditions() {
		this.conditions.put("orderDateStart", this.startDateBox.getText().toString());
		this.conditions.put("orderDateEnd", this.endDateBox.getText().toString());
		this.conditions.put("pcbFileName", this.pcbFileNameInput.getText().toString());
	}
}
