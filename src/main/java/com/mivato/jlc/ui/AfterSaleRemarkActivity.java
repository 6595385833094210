/*
 * Shows a paged list of after-sale remarks filtered by a deal status and a date range.
 * setConditions copies the filter widgets into the conditions map, and every request, whether the
 * first page from init or a further page from the adapter's load-more callback, sends request 8001
 * with the adapter's page and that map. render takes the reply, clears the page first only when
 * the load was not a load-more, then applies the loaded rows and unlocks navigation. Search and
 * reset both rebuild the conditions and restart from a reset page, and the filter action shows or
 * hides the search panel.
 */
package com.mivato.jlc.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.RemarkRecord;
import com.mivato.jlc.model.Page;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.ui.adapter.PagedListAdapter;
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
 * 售后备注界面
 */
public class AfterSaleRemarkActivity extends BaseActivity {
	/** 搜索区域 */
	private LinearLayout searchLayout;
	/** 搜索按钮 */
	private Button searchButton;
	/** 重置按钮 */
	private Button resetButton;
	/** 列表 */
	private ListView listView;

	/** 处理状态 */
	private ComboBox statusBox;
	/** 日期（起始） */
	private DateBox startDateBox;
	/** 日期（截止） */
	private DateBox endDateBox;

	/** 列表适配器 */
	private PagedListAdapter adapter;
	/** 过滤参数 */
	private Map<String, String> conditions;
	/** 是否为加载更多 */
	private boolean pageLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.aftersale_remark);

		// 页面控件初始化
		searchLayout = (LinearLayout) super.findViewById(R.id.ll_search);
		searchButton = (Button) super.findViewById(R.id.btn_search);
		resetButton = (Button) super.findViewById(R.id.btn_reset);
		listView = (ListView) super.findViewById(R.id.lv_remark);
		statusBox = (ComboBox) super.findViewById(R.id.cb_order_status);

		startDateBox = (DateBox) super.findViewById(R.id.db_order_date_start);
		endDateBox = (DateBox) super.findViewById(R.id.db_order_date_end);

		// 列表适配器设定
		adapter = new PagedListAdapter(this, listView);
		listView.setAdapter(adapter);
		// 加载更多事件定义
		adapter.setOnLoadMoreListener(new LoadMoreListener<RemarkRecord>() {
			@Override
			public void onLoadMore(Button moreButton, Page<RemarkRecord> page) {
				// Navigation stays locked while a further page loads; render unlocks it whatever
				// the outcome.
				TitleHeader.setNavigationEnabled(AfterSaleRemarkActivity.this, null, false);

				ServerRequest request = new ServerRequest(8001, 1002);
				request.put("page", page);
				request.put("conditions", getConditions());
				RequestDispatcher.dispatch(AfterSaleRemarkActivity.this, request);

				// Marks the coming reply as an append, so render keeps the rows already shown
				// instead of clearing them.
				pageLoaded = true;
			}
		});

		// 检索按钮事件定义
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setConditions();

				refresh();
			}
		});

		// 重置按钮事件定义
		resetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				resetFilters();

				setConditions();

				refresh();
			}
		});

		// Defaults must be in the widgets and copied into conditions before init runs, because
		// getConditions returns the field as it is and the first request would otherwise carry
		// null conditions.
		resetFilters();

		// 设定过滤条件
		setConditions();
		// 画面初始化
		init();
	}

	@Override
	public void init() {
		TitleHeader.setNavigationEnabled(this, null, false);
		// 加载数据
		DialogUtils.showLoading(this);

		ServerRequest request = new ServerRequest(8001, 1002);
		request.put("page", adapter.getPage());
		request.put("conditions", getConditions());

		RequestDispatcher.dispatch(this, request);

		// A plain load, so render clears the page before applying the reply.
		pageLoaded = false;
	}

	@Override
	public void render(Object[] result) {
		String requestType = (String) result[1];
		int requestId = (Integer) result[0];

		// result[0] is the request id and result[1] the outcome type; only session_valid counts as
		// success.
		if (requestType.equals("session_valid")) {
			if (requestId == 8001) {
				if (!pageLoaded) {
					adapter.getPage().clear();
				}
				adapter.getPage().applyLoaded();
				adapter.notifyDataSetChanged();
			}
		} else {
			// On any other outcome the adapter is told the load failed before the error toast is
			// shown.
			adapter.onLoadFailed();

			if (requestType.equals("communicate_error")) {
				Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
			}
		}

		// Runs for success and failure alike, so the screen is never left locked after a reply.
		TitleHeader.setNavigationEnabled(this, null, true);

		// 关闭加载提示框
		DialogUtils.hideLoading(this);
	}

	@Override
	public void refresh() {
		// Goes back to the first page so the new conditions start a fresh list instead of
		// appending.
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

	/**
	 * 重置过滤条件
	 */
	private void resetFilters() {
		// 设置默认的开始日期和结束日期
		Date currentDate = new Date();
		// The default range runs from the day before today through today, both written as
		// yyyy-MM-dd.
		startDateBox.setText(DateUtils.format(DateUtils.addDays(currentDate, -1), "yyyy-MM-dd"));
		endDateBox.setText(DateUtils.format(currentDate, "yyyy-MM-dd"));

		statusBox.resetValue();
	}

	/**
	 * 取过滤条件
	 * 
	 * @return 过滤条件
	 */
	public Map<String, String> getConditions() {
		return conditions;
	}

	/**
	 * 设置过滤条件
	 */
	public void setConditions() {
		// The widgets are read only here, so edits to the filters take effect only after search or
		// reset is pressed.
		Map<String, String> conditions = new HashMap<String, String>();
		conditions.put("date_start", startDateBox.getText().toString());
		conditions.put("date_end", endDateBox.getText().toString());
		conditions.put("is_deal", statusBox.getValue());

		this.conditions = conditions;
	}

}
