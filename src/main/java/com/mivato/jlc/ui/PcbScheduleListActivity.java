/*
 * Lists PCB production progress records, with filters for an order date range and production
 * status, and opens PcbScheduleDetailsActivity for a chosen record. The conditions map is the
 * shared state: setConditions fills it from the filter boxes and, when the launching intent has an
 * orderType extra, from that extra and customerOrderId. Every request, whether for the first page
 * or a further one, sends the map together with the adapter's Page. init starts a fresh load and
 * clears loadingMore, the adapter's load-more callback sets it, and render uses it to decide
 * whether to clear the page before applying the loaded records.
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
import com.mivato.jlc.entity.PcbOrder;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.Page;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.adapter.ScheduleAdapter;
import com.mivato.jlc.ui.listener.ItemClickListener;
import com.mivato.jlc.ui.listener.LoadMoreListener;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.jlc.ui.module.DateBox;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <b>PCB生产进度列表Activity类</b>
 * 
 * <pre>
 * 主要功能：
 * 1.显示PCB订单生产进度列表页面
 * 
 * 实现细节：
 * 无
 * </pre>
 * 
 * @see BaseActivity
 *
 */
public class PcbScheduleListActivity extends BaseActivity {

	/**
	 * searchLayout LinearLayout
	 */
	private LinearLayout searchLayout;
	
	/**
	 * searchButton Button
	 */
	private Button searchButton;
	
	/**
	 * listAdapter PCB订单生产进度列表适配器
	 */
	private ScheduleAdapter listAdapter;
	
	/**
	 * listView PCB订单生产进度列表ListView
	 */
	private ListView listView;
	
	/**
	 * resetButton Button
	 */
	private Button resetButton;
	
	/**
	 * 制单日期起StartTime
	 */
	private DateBox orderDateStartBox;

	/**
	 * 制单日期止EndTime
	 */
	private DateBox orderDateEndBox;

	/**
	 * 生产状态
	 */
	private ComboBox produceStatusBox;
	
	/**
	 * 当前加载是否属于翻页加载(true:翻页加载)
	 */
	private boolean loadingMore = false;
	
	/**
	 * 订单查询条件
	 */
	private Map<String, String> conditions = new HashMap<String, String>();
	
	/**
	 * @see BaseActivity#onCreate(android.os.Bundle)
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.pcb_schedule_list);
		searchLayout = (LinearLayout)super.findViewById(R.id.ll_search);
		searchButton = (Button)super.findViewById(R.id.btn_search);
		resetButton = (Button)super.findViewById(R.id.btn_reset);
		produceStatusBox = (ComboBox)super.findViewById(R.id.cb_produce_status);
		orderDateStartBox = (DateBox)super.findViewById(R.id.db_order_date_start);
		orderDateEndBox = (DateBox)super.findViewById(R.id.db_order_date_end);
		listView = (ListView)super.findViewById(R.id.lv_schedule);
		
		//注册ItemClick事件
		listAdapter = new ScheduleAdapter(this, listView);
		listView.setAdapter(listAdapter);
		
		// Item clicks go straight to the details screen for the tapped order.
		listAdapter.setOnItemClickListener(new ItemClickListener(){

			@Override
			@SuppressWarnings("unchecked")
			public void onItemClick(View view, Object element) {
				onScheduleSelected(view, (PcbOrder)element);
			}
			
			public void onScheduleSelected(View view, final PcbOrder item) {
				PcbScheduleListActivity.this.openScheduleDetails(item);
			}
		});
		
		//注册LoadMore事件
		listAdapter.setOnLoadMoreListener(new LoadMoreListener<PcbOrder>(){

			@Override
			public void onLoadMore(Button btnMore, Page<PcbOrder> page) {
				// A further page is requested with the same conditions. Only navigation is
				// disabled here, with no loading overlay.
				TitleHeader.setNavigationEnabled(PcbScheduleListActivity.this, null, false);
				ServerRequest request = new ServerRequest(2110, 1002);
				request.put("page", page);
				request.put("conditions", PcbScheduleListActivity.this.getConditions());
				RequestDispatcher.dispatch(PcbScheduleListActivity.this, request);
				// Marks the reply as a further page so that render keeps the existing records
				// instead of clearing them.
				loadingMore = true;
			}
			
		});
		
		//注册search事件
		searchButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// The search is refused when DateUtils.daysBetween, from now to the chosen start
				// date, is above 60. In that case the conditions and the list stay unchanged.
				if (DateUtils.daysBetween(new Date(), orderDateStartBox.getDateValue()) > 60){
					Toast.makeText(PcbScheduleListActivity.this, 
							PcbScheduleListActivity.this.getString(R.string.date_search_limit), Toast.LENGTH_SHORT).show();
				}else{
					// Search reads the boxes into conditions, drops the order-specific keys and
					// reloads through refresh.
					PcbScheduleListActivity.this.setConditions();
					//若由订单列表跳转过来，需要清除订单查询条件
					PcbScheduleListActivity.this.removeOrderFilters();
					PcbScheduleListActivity.this.refresh();
				}
			}
		});
		
		//注册reset事件
		resetButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Reset restores the default filters, then runs the same steps as a search.
				PcbScheduleListActivity.this.resetFilters();
				PcbScheduleListActivity.this.setConditions();
				//若由订单列表跳转过来，需要清除订单查询条件
				PcbScheduleListActivity.this.removeOrderFilters();
				PcbScheduleListActivity.this.refresh();
			}
		});
		
		// Defaults are set before setConditions so the first request covers yesterday to today.
		resetFilters();
		
		//初始化条件
		setConditions();
		
		// When the screen is opened from the order list, the filter button in the header is
		// hidden.
		if (hasOrderType()){
			//在PCB订单列表页面点查看生产进度过来，隐藏Filter按钮
			TitleHeader.setHeaderVisibility(this, null, null, false);
		}
		
		//渲染根据条件查询到的列表内容
		init();	
	}
	
	/**
	 * 根据查询条件加载生产进度列表
	 * @see BaseActivity#init()
	 */
	@Override
	public void init() {
		//显示重新加载覆盖层
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		
		ServerRequest request = new ServerRequest(2110, 1002);
		request.put("page", listAdapter.getPage());
		request.put("conditions", getConditions());
		RequestDispatcher.dispatch(this, request);
		// A fresh load never keeps earlier records, because render clears the page when this flag
		// is false.
		loadingMore = false;
	}

	/**
	 * 渲染生产进度列表
	 * 
	 * @see BaseActivity#render(Object[])
	 */
	@Override
	public void render(Object[] params) {
		String fid = (String)params[1];
		if (fid.equals("session_valid")){
			// On a fresh load, old records are cleared before applyLoaded. On a further page, they
			// are kept.
			if (!loadingMore){
				//非LoadMore
				listAdapter.getPage().clear();
			}
			listAdapter.getPage().applyLoaded();
			listAdapter.notifyDataSetChanged();
			
			// orderType stays in conditions only until the user searches or resets, so the
			// automatic jump applies only to loads before that.
			if (getConditions().containsKey("orderType")){
				//用户在PCB订单列表点击查看生产进度过来，若只有一条生产进度记录，直接跳转到生产进度详情页面
				List<PcbOrder> list = listAdapter.getPage().getRecords();
				// With exactly one record the list is skipped: the details screen opens and this
				// activity finishes, returning before the loading cleanup below.
				if (list.size() == 1){
					openScheduleDetails(list.get(0));
					this.finish();
					return;
				}
			}
		}else{
			//请求失败，显示LoadMore加载出错
			listAdapter.onLoadFailed();
			
			// Communication errors get their own message, and every other failure code gets the
			// server error message.
			if (fid.equals("communicate_error")){
				Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
			}else {
				Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
			}
		}
	
		//清除loading显示
		TitleHeader.setNavigationEnabled(this, null, true);
		// Undoes the navigation lock and overlay for every outcome except the single-record jump.
		DialogUtils.hideLoading(this);
	}
	
	/**
	 * 刷新页面
	 * 
	 * @see BaseActivity#refresh()
	 */
	@Override
	public void refresh() {
		// The page is reset before init, so the request carries the page in its reset state rather
		// than its current position.
		listAdapter.getPage().reset();
		init();
	}

	/**
	 * 展开filter
	 * 
	 * @see BaseActivity#filter()
	 */
	@Override
	public void filter() {
		// Toggles the search panel each time the header's filter action fires.
		if (searchLayout.getVisibility() == View.VISIBLE){
			searchLayout.setVisibility(View.GONE);
		}else{
			searchLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 重置查询条件内容
	 */
	private void resetFilters(){
		//重置日期范围为前一天和今天
		Date now = new Date();
		// The start box gets yesterday and the end box gets today, both in yyyy-MM-dd form.
		orderDateStartBox.setText(DateUtils.format(DateUtils.addDays(now, -1), "yyyy-MM-dd"));
		orderDateEndBox.setText(DateUtils.format(now, "yyyy-MM-dd"));
		
		//生产状态恢复默认值
		produceStatusBox.resetValue();
	}
	
	/**
	 * 打开生产进度详情页面
	 * 
	 * @param order 订单
	 */
	private void openScheduleDetails(PcbOrder order){
		Intent intent = new Intent(this, PcbScheduleDetailsActivity.class); 
		// These extras are the ones PcbScheduleDetailsActivity.init reads. wipId and incodeId are
		// converted with toString, so both must be non-null.
		intent.putExtra("wipId", order.getWipId().toString());
		intent.putExtra("incodeId", order.getIncodeId().toString());
		intent.putExtra("orderType", order.getOrderType());
		this.startActivity(intent); 
	}
	
	/**
	 * 判断是否由订单列表直接跳转过来
	 * @return 是否带有订单类型参数
	 */
	private boolean hasOrderType(){
		// Only the presence of the extra is checked, not its value.
		return super.getIntent().hasExtra("orderType");
	}
	
	/**
	 * 删除订单查询条件
	 */
	private void removeOrderFilters(){
		// Both order keys are removed together so later requests cover every order that matches
		// the date and status filters.
		getConditions().remove("orderType");
		getConditions().remove("customerOrderId");
	}
	
	/**
	 * @return conditions
	 */
	public Map<String, String> getConditions() {
		return this.conditions;
	}

	/**
	 * 设置查询条件
	 */
	public void setConditions() {
		// Existing keys are overwritten, so calling this again after a search replaces the earlier
		// values.
		conditions.put("orderDateStart", orderDateStartBox.getText().toString());
		conditions.put("orderDateEnd", orderDateEndBox.getText().toString());
		conditions.put("produceStatus", produceStatusBox.getValue());
		
		// The order keys are put back whenever the intent carries orderType. The search and reset
		// handlers therefore call removeOrderFilters right after this method.
		if (hasOrderType()){
			Intent intent = super.getIntent();
			conditions.put("orderType", intent.getStringExtra("orderType"));
			conditions.put("customerOrderId", intent.getStringExtra("customerOrderId"));
		}
	}
}
