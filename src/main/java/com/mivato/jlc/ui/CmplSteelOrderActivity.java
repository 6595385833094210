/*
 * Lists steel orders so one can be picked for a complaint, filtered by an order date range and a
 * steel file name. onCreate binds the views and wires up the adapter's item-click and load-more
 * callbacks and the search and reset buttons. It then runs resetSearch, setConditions and init in
 * that order, so the first request already carries the default conditions. init and the load-more
 * callback each send a ServerRequest through RequestDispatcher with the shared conditions map.
 * render reads the reply code in params[1] and uses the loadingMore flag to choose between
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
import com.mivato.jlc.entity.SteelInfo;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.Page;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.adapter.SteelOrderAdapter2;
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
 * 钢材投诉选单页
 */
public class CmplSteelOrderActivity extends BaseActivity {

	/**
	 * filter switches this between VISIBLE and GONE.
	 */
	private LinearLayout searchLayout; // 搜索条件布局
	private Button searchButton; // 搜索按钮
	private Button resetButton; // 重置按钮

	private EditText steelFileNameInput; // 文件名
	private DateBox orderDateStart; // 下单开始日期
	private DateBox orderDateEnd; // 下单结束日期

	private ListView orderList; // 订单列表
	private SteelOrderAdapter2 adapter; // 订单列表适配器

	/**
	 * Only setConditions writes this, as a snapshot of the search fields. Both init and load-more
	 * send it, so text typed into the fields is not used until search or reset is pressed.
	 */
	private Map<String, String> conditions; // 查询条件
	// 加载更多标记
	private boolean loadingMore = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.cmpl_steel_order);
		this.searchLayout = (LinearLayout) super.findViewById(R.id.ll_search);
		this.searchButton = (Button) super.findViewById(R.id.btn_search);
		this.resetButton = (Button) super.findViewById(R.id.btn_reset);
		this.steelFileNameInput = (EditText) super.findViewById(R.id.txt_steel_file_name);
		this.orderDateStart = (DateBox) super.findViewById(R.id.db_order_date_start);
		this.orderDateEnd = (DateBox) super.findViewById(R.id.db_order_date_end);
		this.orderList = (ListView) super.findViewById(R.id.lv_order);
		// 订单列表适配器
		this.adapter = new SteelOrderAdapter2(this, this.orderList);
		this.orderList.setAdapter(this.adapter);
		// Each row reports both the view that was clicked and its SteelInfo; openOrder picks the
		// target page from the view's type.
		this.adapter.setOnItemClickListener(new ItemClickListener() {

			@Override
			public void onItemClick(View view, Object entity) {
				openOrder(view, (SteelInfo) entity);
			}

			/**
			 * 打开订单页
			 * 
			 * @param view
			 *            被点击的视图
			 * @param steelInfo
			 *            钢材订单
			 */
			public void openOrder(View view, SteelInfo steelInfo) {
				// A click coming from a Button opens the complaint fill page, and any other view
				// opens the order details page. Both pages get the order id as a string under the
				// key orderId.
				Intent intent;
				// 填单页
				if (view instanceof Button) {
					intent = new Intent(CmplSteelOrderActivity.this, CmplSteelFillActivity.class);
					intent.putExtra("orderId", steelInfo.getOrderId().toString());
					CmplSteelOrderActivity.this.startActivity(intent);
				}
				// 详情页
				else {
					intent = new Intent(CmplSteelOrderActivity.this, SteelOrderDetailsActivity.class);
					intent.putExtra("orderId", steelInfo.getOrderId().toString());
					CmplSteelOrderActivity.this.startActivity(intent);
				}
			}

		});
		// 加载更多监听器
		this.adapter.setOnLoadMoreListener(new LoadMoreListener<SteelInfo>() {

			@Override
			public void onLoadMore(Button loadMoreButton, Page<SteelInfo> page) {
				// 禁用导航条
				TitleHeader.setNavigationEnabled(CmplSteelOrderActivity.this, null, false);

				// This is the same request as init, except that the page object comes from the
				// adapter callback and no loading dialog is shown. Navigation stays blocked until
				// render re-enables it.
				ServerRequest request = new ServerRequest(5101, 1002);
				request.put("page", page);
				request.put("conditions", CmplSteelOrderActivity.this.getConditions());
				request.put("complainType", 1002);

				// Raising the flag makes render keep the current page instead of resetting it;
				// init lowers it again for every fresh query.
				RequestDispatcher.dispatch(CmplSteelOrderActivity.this, request);
				// 标记加载更多
				CmplSteelOrderActivity.this.loadingMore = true;
			}

		});
		this.searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// If the start date's distance from today, as DateUtils.daysBetween computes it,
				// is over 60, only the date_search_limit toast is shown. The stored conditions
				// stay as they were and no request is sent.
				if (DateUtils.daysBetween(new Date(), orderDateStart.getDateValue()) > 60) {
					Toast.makeText(CmplSteelOrderActivity.this, getString(R.string.date_search_limit),
							Toast.LENGTH_SHORT).show();
				} else {
					// 设置查询条件
					CmplSteelOrderActivity.this.setConditions();
					// 表单刷新
					CmplSteelOrderActivity.this.refresh();
				}
			}

		});
		// Reset restores the default one-day range and an empty file name, takes a snapshot of
		// them and reloads. Unlike search, it does no 60-day check.
		this.resetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 条件重置
				CmplSteelOrderActivity.this.resetSearch();
				// 设置查询条件
				CmplSteelOrderActivity.this.setConditions();
				// 表单刷新
				CmplSteelOrderActivity.this.refresh();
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
	 * Starts a fresh query: it blocks navigation, shows the loading dialog and sends the adapter's
	 * current page with the stored conditions. render undoes the blocking and hides the dialog on
	 * both success and error.
	 */
	@Override
	public void init() {
		// 禁用导航条
		TitleHeader.setNavigationEnabled(CmplSteelOrderActivity.this, null, false);

		// 数据初始化
		// 动态显示加载圈
		DialogUtils.showLoading(this);
		// 服务请求
		ServerRequest request = new ServerRequest(5101, 1002);
		request.put("page", this.adapter.getPage());
		request.put("conditions", this.getConditions());
		request.put("complainType", 1002);

		// Clearing the flag marks this as a fresh query, so render resets the page rather than
		// keeping loaded rows.
		RequestDispatcher.dispatch(this, request);

		// 解除加载更多标记
		this.loadingMore = false;
	}

	@Override
	public void render(Object[] params) {
		// session_valid means data arrived. communicate_error and any other code empty the adapter
		// and show the matching toast.
		String msgCode = (String) params[1];
		if (msgCode.equals("session_valid")) {
			// 不是加载更多时，页面重置
			if (!this.loadingMore) {
				// For a fresh query the page is reset before applyLoaded, so earlier rows are
				// dropped. During load-more the reset is skipped and applyLoaded works on the
				// existing page.
				this.adapter.getPage().reset();
			}
			// 设置分页信息
			this.adapter.getPage().applyLoaded();

			// 数据绑定
			this.adapter.notifyDataSetChanged();
		} else {
			// 数据清空
			this.adapter.clear();
			if (msgCode.equals("communicate_error")) {
				Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
			}
		}
		// 解除禁用导航条
		TitleHeader.setNavigationEnabled(CmplSteelOrderActivity.this, null, true);
		// 隐藏加载圈
		DialogUtils.hideLoading(this);
	}

	/**
	 * The adapter's page is cleared first so that init requests from the start with the stored
	 * conditions.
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
		// The defaults are yyyy-MM-dd text: the start is one day before the current date, the end
		// is the current date, and the file name is empty. They only reach requests once
		// setConditions copies them.
		Date date = new Date();
		// 下单日期开始：默认前一天
		this.orderDateStart.setText(DateUtils.format(DateUtils.addDays(date, -1), "yyyy-MM-dd"));
		// 下单日期结束：默认当天
		this.orderDateEnd.setText(DateUtils.format(date, "yyyy-MM-dd"));

		// 文件名
		this.steelFileNameInput.setText("");
	}

	public Map<String, String> getConditions() {
		return this.conditions;
	}

	/**
	 * 设置查询条件
	 */
	public void setConditions() {
		// A new map replaces the old one instead of changing it in place. Its keys orderDateStart,
		// orderDateEnd and steelFileName take their values as text from the fields.
		Map<String, String> conditions = new HashMap<String, String>();
		conditions.put("orderDateStart", this.orderDateStart.getText().toString());
		conditions.put("orderDateEnd", this.orderDateEnd.getText().toString());
		conditions.put("steelFileName", this.steelFileNameInput.getText().toString());
		this.conditions = conditions;
	}
}
