/*
 * Lists fund journal entries for a date range and a change type, using service code 6006 and
 * showing rows through ImprestJournalAdapter, with a search panel the user can collapse. onCreate
 * binds the views, sets the default filters, builds the conditions map and calls init to dispatch
 * the first request. render applies the reply or reports the error. Search and reset rebuild the
 * conditions and go through refresh, which resets the page. The adapter's load-more callback
 * requests further pages and sets loadMoreRequested, so render does not reset the page for those
 * replies.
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
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.Page;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.adapter.ImprestJournalAdapter;
import com.mivato.jlc.ui.listener.LoadMoreListener;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.jlc.ui.module.DateBox;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ImprestJournalActivity extends BaseActivity
{
	private LinearLayout searchLayout;
	private Button searchButton;
	private Button resetButton;
	private DateBox startDateBox;
	private DateBox endDateBox;
	private ComboBox changeTypeBox;
	private ListView listView;
	private ImprestJournalAdapter adapter;
	/**
	 * This field is null until setConditions runs; onCreate calls setConditions before init, so
	 * the first request already has a map.
	 */
	private Map<String, String> conditions;
	/**
	 * Set to true by load-more and cleared by init; it decides whether a reply replaces the list
	 * or extends it.
	 */
	private boolean loadMoreRequested = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.imprest_journal);
		
		searchLayout = (LinearLayout) super.findViewById(R.id.ll_search);
		searchButton = (Button) super.findViewById(R.id.btn_search);
		resetButton = (Button) super.findViewById(R.id.btn_reset);
		changeTypeBox = (ComboBox) super.findViewById(R.id.cb_change_type);
		startDateBox = (DateBox) super.findViewById(R.id.db_change_time_start);
		endDateBox = (DateBox) super.findViewById(R.id.db_change_time_end);
		listView = (ListView) super.findViewById(R.id.lv_journal);
		adapter = new ImprestJournalAdapter(this, listView);
		listView.setAdapter(adapter);
		adapter.setOnLoadMoreListener(new LoadMoreListener<DepositRecord>()
		{
			@Override
			public void onLoadMore(Button btnLoadMore, Page<DepositRecord> page)
			{
				// Only navigation is disabled here; no loading dialog is shown for load-more.
				TitleHeader.setNavigationEnabled(ImprestJournalActivity.this, null, false);
				ServerRequest request = new ServerRequest(6006, 1002);
				request.put("page", page);
				// The current map is sent, so later pages use the filters of the search that
				// filled the list.
				request.put("conditions", getConditions());
				RequestDispatcher.dispatch(ImprestJournalActivity.this, request);
				// This flags the pending reply as an appended page.
				loadMoreRequested = true;
			}
		});
		
		searchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The widgets are copied into a new map before refresh sends the request.
				setConditions();
				refresh();
			}
		});
		
		resetButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Defaults are restored first so that setConditions reads them, not the user's
				// last entries.
				resetFilters();
				setConditions();
				refresh();
			}
		});
		
		// The date range is set to three days ago through today before the map is built from it.
		resetFilters();
		setConditions();
		this.init();
	}

	@Override
	public void init()
	{
		// 设置导航栏按钮不可点击
		TitleHeader.setNavigationEnabled(this, null, false);
		// 显示进度对话框
		DialogUtils.showLoading(this);
		// 发送资金流水查询请求
		ServerRequest request = new ServerRequest(6006, 1002);
		// The adapter's page object is sent; refresh resets it before a new search.
		request.put("page", adapter.getPage());
		request.put("conditions", getConditions());
		RequestDispatcher.dispatch(this, request);
		// This marks the pending reply as a fresh query.
		loadMoreRequested = false;
	}

	@Override
	public void render(Object[] response)
	{
		// The second element of the reply is the result string; only "session_valid" is treated as
		// success.
		String result = (String) response[1];

		// 请求业务成功
		if (result.equals("session_valid"))
		{
			// 非加载更多时重置分页
			if (!loadMoreRequested) {
				adapter.getPage().reset();
			}
			// After the optional reset, the loaded data is applied and the list view is told to
			// redraw.
			adapter.getPage().applyLoaded();
			adapter.notifyDataSetChanged();
		}
		// 请求业务失败
		else
		{
			// A failed fresh search clears the list; a failed load-more keeps the rows shown.
			if (loadMoreRequested) {
				adapter.onLoadFailed();
			} else {
				adapter.clear();
			}
			// 显示通信错误信息
			if (result.equals("communicate_error"))
			{
				// A communication failure and any other failure show different messages.
				Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
			}
			// 显示提交错误信息
			else
			{
				Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
			}
		}

		// 设置导航栏按钮可点击
		TitleHeader.setNavigationEnabled(this, null, true);
		// 隐藏进度对话框
		DialogUtils.hideLoading(this);
	}

	@Override
	public void refresh() {
		// The page is reset so the new query asks from the first page.
		adapter.getPage().reset();
		this.init();
	}
	
	@Override
	public void filter() {
		// This toggles the search panel between visible and gone.
		if (searchLayout.getVisibility() == View.VISIBLE) {
			searchLayout.setVisibility(View.GONE);
		} else {
			searchLayout.setVisibility(View.VISIBLE);
		}
	}
	
	private void resetFilters() {
		// Both dates are formatted as yyyy-MM-dd; the start date is three days before now.
		Date now = new Date();
		startDateBox.setText(DateUtils.format(DateUtils.addDays(now, -3), "yyyy-MM-dd"));
		endDateBox.setText(DateUtils.format(now, "yyyy-MM-dd"));
		changeTypeBox.resetValue();
	}
	
	public Map<String, String> getConditions() {
		return conditions;
	}

	public void setConditions() {
		// A new map is built on each call and then swapped in, so a map already placed in an
		// earlier request keeps its old values.
		Map<String, String> conditions = new HashMap<String, String>();
		conditions.put("changeTimeStart", startDateBox.getText().toString());
		conditions.put("changeTimeEnd", endDateBox.getText().toString());
		conditions.put("changeType", changeTypeBox.getValue());
		this.conditions = conditions;
	}
}
