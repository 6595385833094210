/*
 * Lists invoice detail records in pages, filtered by a date range and an invoice type taken from a
 * collapsible search panel. setConditions copies the filter values into one shared map. Both the
 * first-page request in init and the load-more request send that map as "conditions" with request
 * 3208. The loadingMore flag tells render whether a reply belongs to a fresh query, which clears
 * the adapter's page before applying the loaded data, or to a load-more, which leaves the page
 * uncleared. Search and reset both go through refresh, which resets the page before requesting
 * again.
 */
package com.mivato.jlc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.InvoiceInfo;
import com.mivato.jlc.model.Page;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.ui.adapter.InvoiceDetailAdapter;
import com.mivato.jlc.ui.listener.LoadMoreListener;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.jlc.ui.module.DateBox;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 发票开票明细
 */
public class InvoiceOpenDetailsActivity extends BaseActivity {

	private LinearLayout searchPanel;
	private DateBox startDateBox;
	private DateBox endDateBox;

	private ComboBox statusBox;
	private Button searchButton;
	private Button resetButton;
	private ListView listView;

	private InvoiceDetailAdapter adapter;
	private boolean loadingMore = false;
	/**
	 * The same map instance is put into every request; setConditions overwrites its three keys in
	 * place.
	 */
	private Map<String, String> conditions = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.invoice_open_details);

		this.searchPanel = (LinearLayout) super.findViewById(R.id.ll_search);
		this.searchButton = (Button) super.findViewById(R.id.btn_search);
		this.resetButton = (Button) super.findViewById(R.id.btn_reset);
		this.statusBox = (ComboBox) super.findViewById(R.id.cb_order_status);
		this.startDateBox = (DateBox) super.findViewById(R.id.db_order_date_start);
		this.endDateBox = (DateBox) super.findViewById(R.id.db_order_date_end);

		this.listView = (ListView) super.findViewById(R.id.lv_list);
		this.adapter = new InvoiceDetailAdapter(this, listView);
		this.listView.setAdapter(this.adapter);
		// Load-more sends the adapter's current page with the same conditions and, unlike init,
		// shows no loading dialog.
		this.adapter.setOnLoadMoreListener(new LoadMoreListener<InvoiceInfo>() {
			@Override
			public void onLoadMore(Button loadMoreButton, Page<InvoiceInfo> currentPage) {
				TitleHeader.setNavigationEnabled(InvoiceOpenDetailsActivity.this, null, false);
				ServerRequest request = new ServerRequest(3208, 1002);
				request.put("page", currentPage);
				request.put("conditions", getConditions());
				RequestDispatcher.dispatch(InvoiceOpenDetailsActivity.this, request);
				// Set after dispatch so that the next 3208 reply skips clearing the page.
				loadingMore = true;
			}

		});

		this.searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setConditions();
				refresh();
			}
		});
		this.resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Filters are reset first, then copied into the map, then the list is reloaded
				// from a reset page. Without setConditions the old filters would still be sent.
				resetFilters();
				setConditions();
				refresh();
			}
		});
		// The same reset, copy and load sequence runs once at start, so the first request already
		// carries the default dates and type.
		resetFilters();
		setConditions();
		init();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void init() {

		TitleHeader.setNavigationEnabled(this, null, false);

		DialogUtils.showLoading(this);
		ServerRequest request = new ServerRequest(3208, 1002);
		request.put("page", adapter.getPage());
		request.put("conditions", getConditions());
		RequestDispatcher.dispatch(this, request);
		// Marks the next 3208 reply as a fresh query, so render clears the page before applying
		// it.
		loadingMore = false;
	}

	@Override
	public void render(Object[] msg) {
		String status = (String) msg[1];
		int msgId = (Integer) msg[0];

		if (status.equals("session_valid")) {
			if (msgId == 3208) {
				if (!loadingMore) {
					adapter.getPage().clear();
				}
				adapter.getPage().applyLoaded();
				adapter.notifyDataSetChanged();
			}
		} else {
			// A failed 3208 reply is reported to the adapter whatever the status. The toast then
			// shows either the communication error or the general server error.
			if (msgId == 3208) {
				adapter.onLoadFailed();
			}
			if (status.equals("communicate_error")) {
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
		adapter.getPage().reset();
		init();
	}

	@Override
	public void filter() {
		if (searchPanel.getVisibility() == View.VISIBLE) {
			searchPanel.setVisibility(View.GONE);
		} else {
			searchPanel.setVisibility(View.VISIBLE);
		}
	}

	private void resetFilters() {
		Date today = new Date();
		// The default range covers one day: start is one day before today and end is today, both
		// formatted as yyyy-MM-dd.
		this.startDateBox.setText(DateUtils.format(DateUtils.addDays(today, -1), "yyyy-MM-dd"));
		this.endDateBox.setText(DateUtils.format(today, "yyyy-MM-dd"));
		this.statusBox.resetValue();
	}

	public Map<String, String> getConditions() {
		return conditions;
	}

	public void setConditions() {
		this.conditions.put("date_start", this.startDateBox.getText().toString());
		this.conditions.put("date_end", this.endDateBox.getText().toString());
		this.conditions.put("invoice_type", this.statusBox.getValue());
	}
}
