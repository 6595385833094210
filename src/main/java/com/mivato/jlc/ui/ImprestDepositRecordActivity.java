/*
 * Shows deposit records in a paged list that can be filtered by a status ComboBox. init sends
 * request 6009 with the adapter's current page and the selected status, and the adapter's
 * load-more callback sends the same request with loadingMore set. In render, a normal load clears
 * the page's records before applying the loaded ones, while a load-more keeps them. Search and
 * reset both reset the page and reload, reset first restoring the status filter, and filter()
 * shows or hides the search panel.
 */
package com.mivato.jlc.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.DepositRecord;
import com.mivato.jlc.model.Page;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.adapter.DepositRecordAdapter;
import com.mivato.jlc.ui.listener.LoadMoreListener;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.logic.core.RequestDispatcher;

public class ImprestDepositRecordActivity extends BaseActivity {

	private ListView recordList;
	private LinearLayout searchLayout;
	private Button searchButton;
	private Button resetButton;
	private ComboBox statusCombo;
	private DepositRecordAdapter adapter;
	/**
	 * Set to true by load-more and false by init, and read in render to choose between appending
	 * and replacing.
	 */
	private boolean loadingMore = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.imprest_depoist_record);
		
		searchLayout = (LinearLayout) super.findViewById(R.id.ll_search);
		searchButton = (Button) super.findViewById(R.id.btn_search);
		resetButton = (Button) super.findViewById(R.id.btn_reset);
		
		statusCombo = (ComboBox) super.findViewById(R.id.cb_deposit_status);
		recordList = (ListView) super.findViewById(R.id.lv_record);
		adapter = new DepositRecordAdapter(this, recordList);
		recordList.setAdapter(adapter);
		
		adapter.setOnLoadMoreListener(new LoadMoreListener<DepositRecord>() {
			@Override
			public void onLoadMore(Button moreButton, Page<DepositRecord> page) {
				// Load-more only disables navigation and does not show the loading dialog; render
				// re-enables navigation and calls hideLoading either way.
				TitleHeader.setNavigationEnabled(ImprestDepositRecordActivity.this, null, false);
				ServerRequest request = new ServerRequest(6009, 1002);
				request.put("page", page);
				request.put("depositStatus", statusCombo.getValue());
				RequestDispatcher.dispatch(ImprestDepositRecordActivity.this, request);
				loadingMore = true;
			}
		});
		
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});

		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetSearch();
				refresh();
			}
		});

		// The filter is reset before the first request, so init sends the ComboBox's reset value.
		resetSearch();
		init();
	}

	@Override
	public void init() {
		TitleHeader.setNavigationEnabled(ImprestDepositRecordActivity.this, null, false);
		DialogUtils.showLoading(this);
		
		ServerRequest request = new ServerRequest(6009, 1002);
		request.put("page", adapter.getPage());
		request.put("depositStatus", statusCombo.getValue());
		RequestDispatcher.dispatch(this, request);
		loadingMore = false;
	}

	@Override
	public void render(Object[] data) {
		String status = (String) data[1];
		int requestCode = (Integer) data[0];
		if (status.equals("session_valid")) {
			if (requestCode == 6009) {
				// 非加载更多时先清空已有记录
				if (!loadingMore) {
					adapter.getPage().clear();
				}
				adapter.getPage().applyLoaded();
				adapter.notifyDataSetChanged();
			}
		} else {
			// Any status other than "session_valid" tells the adapter the load failed before the
			// error toast is shown.
			adapter.onLoadFailed();
			if (status.equals("communicate_error")) {
				Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
			}
		}
		TitleHeader.setNavigationEnabled(ImprestDepositRecordActivity.this, null, true);
		DialogUtils.hideLoading(this);
	}

	@Override
	public void refresh() {
		// The page is reset so that a search or reset starts over from the beginning instead of
		// continuing from the last loaded page.
		adapter.getPage().reset();
		init();
	}

	@Override
	public void filter() {
		// Each call flips the search panel between VISIBLE and GONE; INVISIBLE counts as hidden
		// and becomes VISIBLE.
		if(searchLayout.getVisibility()==View.VISIBLE){
			searchLayout.setVisibility(View.GONE);
		}else{
			searchLayout.setVisibility(View.VISIBLE);
		}
		
	}

	private void resetSearch() {
		statusCombo.resetValue();
	}
}
