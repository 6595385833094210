/*
 * Lists steel orders page by page with a collapsible filter of produce status and an order date
 * range. `init` sends a request with the adapter's page and the current conditions. `render`
 * either replaces the page contents or, after a load-more request, appends to them. The
 * `loadingMore` flag set by each path tells `render` which of the two to do. Tapping an item opens
 * `SteelScheduleDetailsActivity` with that order's id.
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
import com.mivato.jlc.ui.adapter.SteelScheduleAdapter;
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

public class SteelScheduleListActivity extends BaseActivity {
	private LinearLayout searchLayout;
	private ComboBox produceStatusBox;
	private DateBox startDateBox,endDateBox;
	private Button searchButton,resetButton;
	private ListView scheduleList;
	private SteelScheduleAdapter adapter;
	/**
	 * True only while the latest request came from the load-more listener. `init` sets it back to
	 * false.
	 */
	private boolean loadingMore = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.steel_schedule_list);
		this.searchLayout = (LinearLayout)super.findViewById(R.id.ll_search);
		this.searchButton = (Button)super.findViewById(R.id.btn_search);
		this.resetButton = (Button)super.findViewById(R.id.btn_reset);
		this.produceStatusBox = (ComboBox)super.findViewById(R.id.cb_produce_status);
		this.startDateBox = (DateBox)super.findViewById(R.id.db_order_date_start);
		this.endDateBox = (DateBox)super.findViewById(R.id.db_order_date_end);
		this.scheduleList = (ListView)super.findViewById(R.id.lv_steel_schedule);
		this.adapter = new SteelScheduleAdapter(this,this.scheduleList);
		this.scheduleList.setAdapter(this.adapter);
		this.adapter.setOnItemClickListener(new ItemClickListener(){
			@Override
			public void onItemClick(View view, Object data) {
				this.openItem(view, (SteelInfo)data);
			}
			public void openItem(View view, SteelInfo data) {
				openDetails(data);
			}
		});
		// Loads the next page with the same conditions. It disables navigation but shows no
		// loading dialog, although `render` hides the dialog anyway.
		this.adapter.setOnLoadMoreListener(new LoadMoreListener<SteelInfo>(){
			@Override
			public void onLoadMore(Button loadButton, Page<SteelInfo> page) {
				TitleHeader.setNavigationEnabled(SteelScheduleListActivity.this, null, false);
				ServerRequest request = new ServerRequest(2210,1002);
				request.put("page", page);
				request.put("conditions", buildConditions());
				RequestDispatcher.dispatch(SteelScheduleListActivity.this, request);
				loadingMore = true;
			}
		});
		this.searchButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Date now = new Date();
				Date startDate = startDateBox.getDateValue();
				// A start date more than 60 days from today is rejected with a toast and no
				// request is sent.
				if(DateUtils.daysBetween(now, startDate) > 60)
					Toast.makeText(SteelScheduleListActivity.this, getString(R.string.date_search_limit), Toast.LENGTH_SHORT).show();
				else
					refresh();
			}
		});
		this.resetButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				resetFilters();
				// Reset reloads from the first page, because `refresh` resets the page before
				// calling `init`.
				refresh();
			}
		});
		this.resetFilters();
		this.init();
	}
	
	@Override
	public void init() {
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		ServerRequest request = new ServerRequest(2210,1002);
		request.put("page", this.adapter.getPage());
		request.put("conditions", this.buildConditions());
		RequestDispatcher.dispatch(this, request);
		this.loadingMore = false;
	}
	
	@Override
	public void render(Object[] data) {
		String status = (String)data[1];
		if(status.equals("session_valid")){
			// A fresh query clears the old rows before the loaded ones are applied, whereas a
			// load-more keeps them so that new rows are added after them.
			if(!this.loadingMore)
				this.adapter.getPage().clear();
			this.adapter.getPage().applyLoaded();
			this.adapter.notifyDataSetChanged();
		}else{
			// Failures of either kind go to the adapter first, then a toast names the cause.
			this.adapter.onLoadFailed();
			if(status.equals("communicate_error"))
				Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
		}
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}

	@Override
	public void refresh() {
		this.adapter.getPage().reset();
		this.init();
	}

	@Override
	public void filter() {
		if(this.searchLayout.getVisibility() == View.VISIBLE)
			this.searchLayout.setVisibility(View.GONE);
		else
			this.searchLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Sets the default range from yesterday to today, both as yyyy-MM-dd, and clears the status
	 * choice.
	 */
	private void resetFilters(){
		Date currentDate = new Date();
		this.startDateBox.setText(DateUtils.format(DateUtils.addDays(currentDate, -1), "yyyy-MM-dd"));
		this.endDateBox.setText(DateUtils.format(currentDate, "yyyy-MM-dd"));
		this.produceStatusBox.resetValue();
	}
	
	private void openDetails(SteelInfo info){
		Intent intent = new Intent(this,SteelScheduleDetailsActivity.class);
		// The details screen reads `orderId` back as a string extra.
		intent.putExtra("orderId", info.getOrderId().toString());
		this.startActivity(intent);
	}
	
	/**
	 * Reads the dates straight from the boxes' text, so they are sent in whatever form the boxes
	 * show.
	 */
	private Map<String,String> buildConditions(){
		Map<String,String> conditions = new HashMap<String,String>();
		conditions.put("orderDateStart", this.startDateBox.getText().toString());
		conditions.put("orderDateEnd", this.endDateBox.getText().toString());
		conditions.put("produceStatus", this.produceStatusBox.getValue());
		return conditions;
	}
}
