/*
 * Shows a paged list of steel orders filtered by date range and status, and opens the edit screen
 * when a row is tapped. setConditions copies the filters into a conditions map. The first-page
 * request in init and the load-more listener both send that map with the adapter's Page under
 * command 2212. The loadingMore flag tells render whether to clear the page before applying the
 * loaded items (a new search) or to keep them (the next page). Returning from the edit screen with
 * RESULT_CODE_EDIT resets the page and reloads.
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
import com.mivato.jlc.entity.SteelInfo;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.Page;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.adapter.SteelAddressAdapter;
import com.mivato.jlc.ui.listener.ItemClickListener;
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
 * 我的钢板收货地址列表
 */
public class SteelAddressListActivity extends BaseActivity {

	private LinearLayout searchLayout;
	private ComboBox statusBox;
	private DateBox startDateBox;
	private DateBox endDateBox;
	private Button searchButton;
	private Button resetButton;
	private ListView addressList;
	private SteelAddressAdapter adapter;
	/**
	 * Snapshot of the filter values taken when setConditions runs; edits to the filter widgets
	 * take effect only after search or reset rebuilds it.
	 */
	private Map<String, String> conditions;
	/**
	 * Set to true by the load-more listener and to false by init; render reads it to decide
	 * whether to clear the page.
	 */
	private boolean loadingMore = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.steel_address_list);
		
		searchLayout = (LinearLayout) super.findViewById(R.id.ll_search);
		searchButton = (Button) super.findViewById(R.id.btn_search);
		resetButton = (Button) super.findViewById(R.id.btn_reset);
		statusBox = (ComboBox) super.findViewById(R.id.cb_order_status);
		startDateBox = (DateBox) super.findViewById(R.id.db_order_date_start);
		endDateBox = (DateBox) super.findViewById(R.id.db_order_date_end);
		
		addressList = (ListView) super.findViewById(R.id.lv_address);
		adapter = new SteelAddressAdapter(this, addressList);
		addressList.setAdapter(adapter);
		
		adapter.setOnItemClickListener(new ItemClickListener() {

			@Override
			public void onItemClick(View v, Object object) {
				openEdit(v, (SteelInfo)object);
			}
			
			public void openEdit(View v, SteelInfo order) {
				Intent intent = new Intent(SteelAddressListActivity.this, SteelAddressEditActivity.class);
				intent.putExtra("orderId", order.getOrderId().toString());
				// The request code equals RESULT_CODE_EDIT, so onActivityResult can recognise the
				// return from this screen.
				startActivityForResult(intent, SteelAddressEditActivity.RESULT_CODE_EDIT);
			}
			
		});
		
		adapter.setOnLoadMoreListener(new LoadMoreListener<SteelInfo>() {

			@Override
			public void onLoadMore(Button loadMoreButton, Page<SteelInfo> page) {
				TitleHeader.setNavigationEnabled(SteelAddressListActivity.this, null, false);
				ServerRequest request = new ServerRequest(2212, 1002);
				request.put("page", page);
				request.put("conditions", getConditions());
				RequestDispatcher.dispatch(SteelAddressListActivity.this, request);
				loadingMore = true;
			}
				
		});
		
		searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Date now = new Date();
				Date date = startDateBox.getDateValue();
				
				// Blocks the search when DateUtils.daysBetween between now and the chosen start
				// date exceeds 60; the end date is not checked.
				if (DateUtils.daysBetween(now, date) > 60) {
					Toast.makeText(SteelAddressListActivity.this, getString(R.string.date_search_limit), Toast.LENGTH_SHORT).show();
				} else {
					setConditions();
					refresh();
				}
				
			}
			
		});
		
		resetButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				resetFilters();
				setConditions();
				refresh();
			}
			
		});
		
		// The defaults are captured before the first init so that the first request carries them.
		resetFilters();
		setConditions();
		
		init();
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SteelAddressEditActivity.RESULT_CODE_EDIT && resultCode == SteelAddressEditActivity.RESULT_CODE_EDIT) {
			refresh();
		}
	}

	@Override
	public void init() {
		// Sends the page as it is; refresh resets it first, while load-more sends the page handed
		// over by the adapter.
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		ServerRequest request = new ServerRequest(2212, 1002);
		request.put("page", adapter.getPage());
		request.put("conditions", getConditions());
		RequestDispatcher.dispatch(this, request);
		loadingMore = false;
	}
	
	@Override
	public void render(Object[] result) {
		String actionResult = (String) result[1];
		if(actionResult.equals("session_valid")) {
			// A plain load clears the existing rows before the loaded ones are applied; a
			// load-more keeps them, so the new page is appended.
			if (!loadingMore) {
				adapter.getPage().clear();
			}
			adapter.getPage().applyLoaded();
			adapter.notifyDataSetChanged();
		} else {
			// Failed loads are reported to the adapter as well as shown in a toast.
			adapter.onLoadFailed();
			if (actionResult.equals("communicate_error")) {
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
		// Resets the page so that init requests the list from the start.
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
	
	private void resetFilters() {
		Date currentDate = new Date();
		// The default range runs from yesterday to today, both formatted yyyy-MM-dd.
		startDateBox.setText(DateUtils.format(DateUtils.addDays(currentDate, -1), "yyyy-MM-dd"));
		endDateBox.setText(DateUtils.format(currentDate, "yyyy-MM-dd"));
		statusBox.resetValue();
	}

	public Map<String, String> getConditions() {
		return conditions;
	}

	/**
	 * Builds a fresh map on every call, so a request already dispatched keeps the map it was
	 * given.
	 */
	public void setConditions() {
		Map<String, String> conditions = new HashMap<String, String>();

		conditions.put("orderDateStart", startDateBox.getText().toString());
		conditions.put("orderDateEnd", endDateBox.getText().toString());
		conditions.put("orderStatus", statusBox.getValue());
		
		this.conditions = conditions;
	}

}
