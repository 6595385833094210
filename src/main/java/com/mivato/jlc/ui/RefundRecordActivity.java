/*
 * Shows refund records page by page, filtered by an order date range and a file name. Search and
 * reset rebuild a conditions map from the form and then refresh from the first page. Every request
 * 8002, including load-more, sends that map together with the adapter's Page. loadingMore tells
 * render whether to add a page or replace the list, and filter shows or hides the search panel.
 */
package com.mivato.jlc.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.RemarkRecord;
import com.mivato.jlc.model.Page;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.ui.adapter.RefundRecordAdapter;
import com.mivato.jlc.ui.listener.LoadMoreListener;
import com.mivato.jlc.ui.module.DateBox;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RefundRecordActivity extends BaseActivity {
	private ListView recordList;
	private LinearLayout searchLayout;
	private EditText fileNameInput;
	private DateBox startDateBox;
	private DateBox endDateBox;
	private Button searchButton;
	private Button resetButton;
	
	/**
	 * A snapshot of the search form that setConditions replaces as a whole; edits made without
	 * pressing search or reset do not reach requests.
	 */
	private Map<String, String> conditions;
	
	private RefundRecordAdapter recordAdapter;
	
	/**
	 * True only between a load-more dispatch and the next init.
	 */
	private boolean loadingMore = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.refund_record);
		
		searchLayout = (LinearLayout) super.findViewById(R.id.ll_search);
		searchButton = (Button) super.findViewById(R.id.btn_search);
		resetButton = (Button) super.findViewById(R.id.btn_reset);
		fileNameInput = (EditText) super.findViewById(R.id.txt_file_name);
		startDateBox = (DateBox) super.findViewById(R.id.db_time_start);
		endDateBox = (DateBox) super.findViewById(R.id.db_time_end);
		recordList = (ListView) super.findViewById(R.id.lv_refund_record);
		
		recordAdapter = new RefundRecordAdapter(this, recordList);
		recordList.setAdapter(recordAdapter);
		
		recordAdapter.setOnLoadMoreListener(new LoadMoreListener<RemarkRecord>() {
			@Override
			public void onLoadMore(Button moreButton, Page<RemarkRecord> page) {
				// 标题栏
				TitleHeader.setNavigationEnabled(RefundRecordActivity.this, null, false);
				
				// 发送请求
				ServerRequest request = new ServerRequest(8002, 1002);
				request.put("page", page);
				// Uses the stored conditions, so later pages match the search that produced the
				// first page.
				request.put("conditions", RefundRecordActivity.this.getConditions());
				RequestDispatcher.dispatch(RefundRecordActivity.this, request);
				
				loadingMore = true;
			}
		});
		
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RefundRecordActivity.this.setConditions();
				RefundRecordActivity.this.refresh();
			}
		});
		
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resetting the fields alone would not change the query; setConditions must run
				// before refresh for the defaults to apply.
				RefundRecordActivity.this.resetFilters();
				
				RefundRecordActivity.this.setConditions();
				RefundRecordActivity.this.refresh();
			}
		});
		
		// Conditions must be built before the first init, otherwise the first request would carry
		// a null map.
		resetFilters();
		setConditions();

		init();
	}

	@Override
	public void init() {
		// 标题栏
		TitleHeader.setNavigationEnabled(this, null, false);
		
		// 弹出进度框
		DialogUtils.showLoading(this);
		
		// 发送请求
		ServerRequest request = new ServerRequest(8002, 1002);
		request.put("page", recordAdapter.getPage());
		request.put("conditions", getConditions());
		RequestDispatcher.dispatch(this, request);
		
		this.loadingMore = false;
	}

	@Override
	public void render(Object[] result) {
		String stateCode = (String) result[1];
		
		if(stateCode.equals("session_valid")) {
			// A fresh load clears old rows first, while load-more keeps them and adds the new
			// page.
			if(!loadingMore) recordAdapter.getPage().clear();
			recordAdapter.getPage().applyLoaded();
			recordAdapter.notifyDataSetChanged();
		} else {
			recordAdapter.onLoadFailed();
			
			if(stateCode.equals("communicate_error")) {
				Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
			}
		}
		
		// 标题栏
		TitleHeader.setNavigationEnabled(this, null, true);
		
		DialogUtils.hideLoading(this);
	}

	@Override
	public void refresh() {
		// Resetting the page makes init start again from the first page.
		recordAdapter.getPage().reset();
		
		init();
	}
	
	@Override
	public void filter() {
		// Toggles the search panel: any state other than VISIBLE becomes VISIBLE.
		if(searchLayout.getVisibility() == View.VISIBLE) {
			searchLayout.setVisibility(View.GONE);
		} else {
			searchLayout.setVisibility(View.VISIBLE);
		}
	}
	
	private void resetFilters() {
		Date now = new Date();
		
		// The default range runs from one day before now to today, both formatted as yyyy-MM-dd.
		startDateBox.setText(DateUtils.format(DateUtils.addDays(now, -1), "yyyy-MM-dd"));
		endDateBox.setText(DateUtils.format(now, "yyyy-MM-dd"));
		
		fileNameInput.setText("");
	}
	
	public Map<String, String> getConditions() {
		return conditions;
	}

	public void setConditions() {
		// A new map is built each time, so a map already passed to a request is not changed
		// afterwards.
		Map<String, String> conditions = new HashMap<String, String>();
		
		conditions.put("order_date_start", startDateBox.getText().toString());
		conditions.put("order_date_end", endDateBox.getText().toString());
		conditions.put("file_name", fileNameInput.getText().toString());
		
		this.conditions = conditions;
	}
}
