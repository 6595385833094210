/*
 * Lists steel complaint records, filtered by a complaint time range and a subject, and opens a
 * record's details when it is tapped. onCreate wires the views and callbacks, then runs
 * resetSearch, setConditions and init in that order, so the first request has default conditions.
 * init and the load-more callback send ServerRequest objects through RequestDispatcher with the
 * shared conditions map. render reads the reply code and the loadingMore flag to decide between
 * resetting the page and keeping the rows already loaded.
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
import com.mivato.jlc.entity.ComplainDetail;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.Page;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.adapter.ComplainAdapter;
import com.mivato.jlc.ui.listener.ItemClickListener;
import com.mivato.jlc.ui.listener.LoadMoreListener;
import com.mivato.jlc.ui.module.DateBox;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 投诉记录页
 */
public class CmplSteelRecordActivity extends BaseActivity {

	private LinearLayout searchLayout; // 搜索条件布局
	private Button searchButton; // 搜索按钮
	private Button resetButton; // 重置按钮

	private DateBox startDate; // 投诉时间段(开始)
	private DateBox endDate; // 投诉时间段(结束)
	private EditText subjectInput; // 投诉主题

	private ListView complainList; // 投诉列表
	private ComplainAdapter adapter; // 投诉列表适配器

	/**
	 * Only setConditions replaces this. Load-more requests reuse it, so field edits that search
	 * has not yet applied do not reach the server.
	 */
	private Map<String, String> conditions; // 查询条件
	// 加载更多标记
	private boolean loadingMore = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.cmpl_steel_record);
		this.searchLayout = (LinearLayout) super.findViewById(R.id.ll_search);
		this.searchButton = (Button) super.findViewById(R.id.btn_search);
		this.resetButton = (Button) super.findViewById(R.id.btn_reset);
		this.subjectInput = (EditText) super.findViewById(R.id.txt_complain_subject);
		this.startDate = (DateBox) super.findViewById(R.id.db_complain_time_start);
		this.endDate = (DateBox) super.findViewById(R.id.db_complain_time_end);
		this.complainList = (ListView) super.findViewById(R.id.lv_complain);
		// 投诉列表适配器
		this.adapter = new ComplainAdapter(this, this.complainList);
		this.complainList.setAdapter(this.adapter);
		// Every row click opens the details page, whichever view inside the row was clicked.
		this.adapter.setOnItemClickListener(new ItemClickListener() {

			@Override
			public void onItemClick(View view, Object entity) {
				openComplain(view, (ComplainDetail) entity);
			}

			/**
			 * 打开投诉页
			 * 
			 * @param view
			 *            被点击的视图
			 * @param complainDetail
			 *            投诉记录
			 */
			public void openComplain(View view, ComplainDetail complainDetail) {
				// Both the complaint id and its type are passed as strings, under complainId and
				// complainType.
				Intent intent = new Intent(CmplSteelRecordActivity.this, CmplSteelDetailsActivity.class);
				intent.putExtra("complainId", complainDetail.getComplainId().toString());
				intent.putExtra("complainType", complainDetail.getComplainType().toString());
				CmplSteelRecordActivity.this.startActivity(intent);
			}

		});
		// 加载更多监听器
		this.adapter.setOnLoadMoreListener(new LoadMoreListener<ComplainDetail>() {

			@Override
			public void onLoadMore(Button loadMoreButton, Page<ComplainDetail> page) {
				// 禁用导航条
				TitleHeader.setNavigationEnabled(CmplSteelRecordActivity.this, null, false);

				// This is the same request as init, but the page comes from the adapter. No
				// loading dialog is shown; only navigation is blocked until render runs.
				ServerRequest request = new ServerRequest(5103, 1002);
				request.put("page", page);
				request.put("conditions", CmplSteelRecordActivity.this.getConditions());
				request.put("complainType", 1002);

				// Raising the flag makes render skip the page reset.
				RequestDispatcher.dispatch(CmplSteelRecordActivity.this, request);
				// 标记加载更多
				CmplSteelRecordActivity.this.loadingMore = true;
			}

		});
		// Search has no date-range limit here. It takes a snapshot of the fields and reloads from
		// the first page through refresh.
		this.searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 设置查询条件
				CmplSteelRecordActivity.this.setConditions();
				// 表单刷新
				CmplSteelRecordActivity.this.refresh();
			}

		});
		this.resetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 条件重置
				CmplSteelRecordActivity.this.resetSearch();
				// 设置查询条件
				CmplSteelRecordActivity.this.setConditions();
				// 表单刷新
				CmplSteelRecordActivity.this.refresh();
			}

		});
		// 搜索重置
		this.resetSearch();
		// 设置查询条件
		this.setConditions();
		// 界面初始化
		this.init();
	}

	/**
	 * Blocks navigation, shows the loading dialog and sends the adapter's page with the stored
	 * conditions. render re-enables navigation and hides the dialog.
	 */
	@Override
	public void init() {
		// 禁用导航条
		TitleHeader.setNavigationEnabled(CmplSteelRecordActivity.this, null, false);

		// 数据初始化
		// 动态显示加载圈
		DialogUtils.showLoading(this);
		// 服务请求
		ServerRequest request = new ServerRequest(5103, 1002);
		request.put("page", this.adapter.getPage());
		request.put("conditions", this.getConditions());
		request.put("complainType", 1002);

		// Lowering the flag marks a fresh query, so render resets the page before applying the
		// loaded data.
		RequestDispatcher.dispatch(this, request);

		// 解除加载更多标记
		this.loadingMore = false;
	}

	@Override
	public void render(Object[] params) {
		// params[1] holds the reply code. Any code other than session_valid clears the adapter and
		// shows either the communication error toast or the server error toast.
		String msgCode = (String) params[1];
		if (msgCode.equals("session_valid")) {
			// 不是加载更多时，页面重置
			if (!this.loadingMore) {
				// Skipped during load-more, so applyLoaded keeps working on the page already
				// shown.
				this.adapter.getPage().reset();
			}
			// 设置分页信息
			this.adapter.getPage().applyLoaded();

			// 数据绑定
			this.adapter.notifyDataSetChanged();
		}
		// 非会话有效时
		else {
			// 数据清空
			this.adapter.clear();
			if (msgCode.equals("communicate_error")) {
				Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
			}
		}
		// 解除禁用导航条
		TitleHeader.setNavigationEnabled(CmplSteelRecordActivity.this, null, true);
		// 隐藏加载圈
		DialogUtils.hideLoading(this);
	}

	/**
	 * The page is cleared so that init starts from the beginning.
	 */
	@Override
	public void refresh() {
		// 清空列表
		this.adapter.getPage().clear();

		// 初始化
		this.init();
	}

	@Override
	public void filter() {
		// 条件筛选
		if (this.searchLayout.getVisibility() == View.VISIBLE) {
			this.searchLayout.setVisibility(View.GONE);
		} else {
			this.searchLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 搜索条件重置
	 */
	private void resetSearch() {
		// The default complaint range runs from one day before the current date to the current
		// date, in yyyy-MM-dd, with an empty subject.
		Date date = new Date();
		// 投诉时间段：上一天-当天
		this.startDate.setText(DateUtils.format(DateUtils.addDays(date, -1), "yyyy-MM-dd"));
		this.endDate.setText(DateUtils.format(date, "yyyy-MM-dd"));

		// 投诉主题
		this.subjectInput.setText("");
	}

	public Map<String, String> getConditions() {
		return this.conditions;
	}

	/**
	 * 设置查询条件
	 */
	public void setConditions() {
		// The keys complainTimeStart, complainTimeEnd and complainSubject are filled from the
		// field text, in a new map that replaces the old one.
		Map<String, String> conditions = new HashMap<String, String>();
		conditions.put("complainTimeStart", this.startDate.getText().toString());
		conditions.put("complainTimeEnd", this.endDate.getText().toString());
		conditions.put("complainSubject", this.subjectInput.getText().toString());
		this.conditions = conditions;
	}
}
