/*
 * Lists deposit records for a date range and an approval status, using service code 6007 and
 * showing rows through ImprestInquireAdapter. onCreate binds the views, sets the default filters,
 * copies them into the conditions map and calls init, which dispatches the request. render reads
 * the reply and either fills the list or reports the error. Search and reset rebuild the
 * conditions and call refresh, which resets the page before querying again. The adapter's
 * load-more callback sends the same request for its page and sets loadMoreRequested, so render
 * keeps the rows already shown. Tapping a row opens ImprestInquireDetailsActivity with that
 * record's rechargeId.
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
import com.mivato.jlc.entity.DepositRecord;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.Page;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.adapter.ImprestInquireAdapter;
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

public class ImprestInquireActivity extends BaseActivity
{
	private LinearLayout searchLayout;
	private Button searchButton;
	private Button resetButton;
	private DateBox startDateBox;
	private DateBox endDateBox;
	private ComboBox approveStatusBox;
	private ListView listView;
	private ImprestInquireAdapter adapter;
	/**
	 * A single map is kept for the life of the activity; setConditions overwrites its three keys
	 * in place and never replaces the instance.
	 */
	private Map<String, String> conditions = new HashMap<String, String>();
	/**
	 * Set to true by the load-more callback and back to false by init; render uses it to tell an
	 * appended page from a fresh query.
	 */
	private boolean loadMoreRequested = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.imprest_inquire);
		
		searchLayout = (LinearLayout) super.findViewById(R.id.ll_search);
		searchButton = (Button) super.findViewById(R.id.btn_search);
		resetButton = (Button) super.findViewById(R.id.btn_reset);
		approveStatusBox = (ComboBox) super.findViewById(R.id.cb_approve_status);
		startDateBox = (DateBox) super.findViewById(R.id.db_deal_time_start);
		endDateBox = (DateBox) super.findViewById(R.id.db_deal_time_end);
		listView = (ListView) super.findViewById(R.id.lv_inquire);
		adapter = new ImprestInquireAdapter(this, listView);
		listView.setAdapter(adapter);
		adapter.setOnLoadMoreListener(new LoadMoreListener<DepositRecord>()
		{
			@Override
			public void onLoadMore(Button btnLoadMore, Page<DepositRecord> page)
			{
				// Load-more only disables navigation and shows no loading dialog; render
				// re-enables navigation when the reply comes back.
				TitleHeader.setNavigationEnabled(ImprestInquireActivity.this, null, false);
				ServerRequest request = new ServerRequest(6007, 1002);
				request.put("page", page);
				// The same conditions map as the last search is sent, so the next page uses the
				// filters that produced the rows already listed.
				request.put("conditions", getConditions());
				RequestDispatcher.dispatch(ImprestInquireActivity.this, request);
				loadMoreRequested = true;
			}
		});
		
		searchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The widgets must be copied into the map before refresh, or the request would
				// carry the previous filters.
				setConditions();
				refresh();
			}
		});
		
		resetButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The order matters: the defaults must be restored before setConditions reads them
				// back from the widgets.
				resetFilters();
				setConditions();
				refresh();
			}
		});
		
		adapter.setOnItemClickListener(new ItemClickListener()
		{
			@Override
			public void onItemClick(View view, Object data)
			{
				DepositRecord record = (DepositRecord) data;
				Intent intent = new Intent(ImprestInquireActivity.this, ImprestInquireDetailsActivity.class);
				intent.putExtra("rechargeId", record.getRechargeId());
				startActivity(intent);
			}
		});
		
		// This is the same default setup as the reset button; it calls init directly because the
		// page is still new and needs no reset.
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
		// 发送充值记录查询请求
		ServerRequest request = new ServerRequest(6007, 1002);
		// The adapter owns the page object; refresh resets it first, so a search always asks from
		// the start.
		request.put("page", adapter.getPage());
		request.put("conditions", getConditions());
		RequestDispatcher.dispatch(this, request);
		// This marks the pending reply as a fresh query.
		loadMoreRequested = false;
	}

	@Override
	public void render(Object[] response)
	{
		// The second element of the reply is a result string; only "session_valid" counts as
		// success, and "communicate_error" gets its own message.
		String result = (String) response[1];
		if (result.equals("session_valid"))
		{
			// A fresh query resets the page before the loaded data is applied, while a load-more
			// reply is applied onto the current page.
			if (!loadMoreRequested) {
				adapter.getPage().reset();
			}
			adapter.getPage().applyLoaded();
			adapter.notifyDataSetChanged();
		}
		else
		{
			// A failed fresh search empties the list; a failed load-more keeps the rows shown.
			if (loadMoreRequested) {
				adapter.onLoadFailed();
			} else {
				adapter.clear();
			}
			// 显示通信错误信息
			if (result.equals("communicate_error"))
			{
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
	public void refresh()
	{
		// The page is reset here as well as in render, so the request itself asks for the first
		// page.
		adapter.getPage().reset();
		init();
	}
	
	@Override
	public void filter() {
		// This toggles the search panel: if it is visible it is hidden, otherwise it is shown.
		if (searchLayout.getVisibility() == View.VISIBLE) {
			searchLayout.setVisibility(View.GONE);
		} else {
			searchLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 重置过滤条件
	 */
	private void resetFilters()
	{
		// The default window starts three days before today and ends today, both formatted as
		// yyyy-MM-dd; the approval status box returns to its reset value.
		Date now = new Date();
		startDateBox.setText(DateUtils.format(DateUtils.addDays(now, -3), "yyyy-MM-dd"));
		endDateBox.setText(DateUtils.format(now, "yyyy-MM-dd"));
		approveStatusBox.resetValue();
	}
	
	/**
	 * This returns the live map itself, not a snapshot.
	 */
	public Map<String, String> getConditions() {
		return conditions;
	}

	/**
	 * 设置过滤条件
	 */
	public void setConditions() {
		// The keys date_start, date_end and approve_status carry the text of the date boxes and
		// the combo box's value.
		this.conditions.put("date_start", startDateBox.getText().toString());
		this.conditions.put("date_end", endDateBox.getText().toString());
		this.conditions.put("approve_status", approveStatusBox.getValue());
	}

}
