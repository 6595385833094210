/*
 * Lists supplement orders page by page, with a filter panel. init and refresh send action 6019
 * with the adapter's page and the shared conditions map. The adapter's load-more callback sends
 * the same request with loadingMore set, so render appends the rows instead of replacing them. A
 * tap on a row opens payment, order details or supplement details, depending on the view tapped.
 * When payment reports success, the list reloads from the first page.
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
import com.mivato.jlc.entity.DebtOrder;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.Page;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.adapter.SupplementListAdapter;
import com.mivato.jlc.ui.listener.ItemClickListener;
import com.mivato.jlc.ui.listener.LoadMoreListener;
import com.mivato.jlc.ui.module.DateBox;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.ui.module.TypeFilterDebt;
import com.mivato.jlc.util.DialogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 补款列表
 */
public class SupplementListActivity extends BaseActivity {
	private TypeFilterDebt typeFilter;	// 清单类型筛选器
	private LinearLayout searchLayout;	// 查询条件面板
	private DateBox orderDateStartBox;
	private DateBox orderDateEndBox;
	private EditText pcbFileNameEdit;
	private Button searchButton;
	private Button resetButton;
	private ListView orderListView;
	
	private SupplementListAdapter adapter;
	/**
	 * Tells render whether a 6019 reply continues the current list or replaces it. init sets it to
	 * false and load-more sets it to true.
	 */
	private boolean loadingMore = false;
	/**
	 * The same map instance goes into every 6019 request. setConditions overwrites its three keys,
	 * and resetFilters clears it.
	 */
	private Map<String, String> conditions = new HashMap<String, String>();	// 过滤条件

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.supplement_list);
		typeFilter = (TypeFilterDebt)super.findViewById(R.id.type_filter_debt);
		searchLayout = (LinearLayout)super.findViewById(R.id.ll_search);
		searchButton = (Button)super.findViewById(R.id.btn_search);
		resetButton = (Button)super.findViewById(R.id.btn_reset);
		pcbFileNameEdit = (EditText)super.findViewById(R.id.et_pcb_file_name);
		orderDateStartBox = (DateBox)super.findViewById(R.id.db_order_date_start);
		orderDateEndBox = (DateBox)super.findViewById(R.id.db_order_date_end);
		orderListView = (ListView)super.findViewById(R.id.lv_order);

		adapter = new SupplementListAdapter(this, orderListView);
		orderListView.setAdapter(adapter);
		// 清单点击事件监听器
		adapter.setOnItemClickListener(new ItemClickListener() {
			@Override
			public void onItemClick(View button, Object orderObject) {
				DebtOrder debtOrder = (DebtOrder) orderObject;
				// Any Button in a row goes to payment before the id check, and is started for a
				// result so a successful payment can trigger refresh.
				if(button instanceof Button){
				       Intent intent = new Intent(SupplementListActivity.this, SupplementDefrayActivity.class);
				       intent.putExtra("supplyId", debtOrder.getSupplyId());  //补款记录标识
				       startActivityForResult(intent, SupplementDefrayActivity.RESULT_CODE_DEFRAY);
				 }else if(button.getId()==R.id.tr_jump){ //如果点击订单详情
					 // Steel orders ("2") open the steel details with orderId; every other type
					 // opens the PCB details with its type and customerOrderId.
					 if("2".equals(debtOrder.getOrderType())){ //钢网订单详情
						 Intent intent = new Intent(SupplementListActivity.this, SteelOrderDetailsActivity.class);	// 钢网清单详情
						 intent.putExtra("orderId", debtOrder.getOrderId());
						 startActivity(intent);
					 }else{
						 Intent intent = new Intent(SupplementListActivity.this, PcbOrderDetailsActivity.class);	//PCB订单详情
						 intent.putExtra("orderType", debtOrder.getOrderType());
						 intent.putExtra("customerOrderId", debtOrder.getOrderId());
						 startActivity(intent);
					 }
				 }else {  //否则进入补款详情页面
						 Intent intent = new Intent(SupplementListActivity.this, SupplementDetailsActivity.class);
						 intent.putExtra("debtOrder", debtOrder);
						 startActivity(intent);
				}
			}
		});

		// 滚动到底端事件处理
		adapter.setOnLoadMoreListener(new LoadMoreListener<DebtOrder>() {
			@Override
			public void onLoadMore(final Button button, Page<DebtOrder> page) {
				TitleHeader.setNavigationEnabled(SupplementListActivity.this, null, false);
				// 请求服务器发送数据
				ServerRequest request = new ServerRequest(6019, SupplementDefrayActivity.RESULT_CODE_DEFRAY);
				request.put("page", page);
				request.put("conditions", SupplementListActivity.this.getConditions());
				RequestDispatcher.dispatch(SupplementListActivity.this, request);
				loadingMore = true;
			}
		});

		// 设置查询条件
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Conditions are copied from the fields before refresh resets the page, so the new
				// search starts from the first page.
				setConditions();
				SupplementListActivity.this.refresh();
			}
		});

		// 重置查询条件
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After clearing, setConditions puts back the three keys with empty strings
				// instead of leaving the map empty.
				resetFilters();
				setConditions(); // 保存查询条件
				SupplementListActivity.this.refresh();
			}
		});
		// Filters are cleared and saved before init, so the first request already carries the
		// three empty conditions.
		resetFilters();  // 重置查询条件
		setConditions();  // 保存查询条件
		init();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SupplementDefrayActivity.RESULT_CODE_DEFRAY) {
			// Only a result of RESULT_CODE_DEFRAY reloads the list; SupplementDefrayActivity
			// reports it on success, including when it passes on the preview result.
			if (resultCode == SupplementDefrayActivity.RESULT_CODE_DEFRAY) {
				this.refresh();
			}
		}
	}
	
	@Override
	public void init() {
		// 显示加载对话框
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		// 请求服务器发送数据
		ServerRequest request = new ServerRequest(6019, SupplementDefrayActivity.RESULT_CODE_DEFRAY);
		request.put("page", adapter.getPage());
		request.put("conditions", this.getConditions());
		RequestDispatcher.dispatch(this, request);
		// Marks the coming reply as a full load, so render clears the page before applying the new
		// rows.
		loadingMore = false;
	}
	
	@Override
	public void render(Object[] data) {
		String state = (String)data[1];
		int actionCode = (Integer)data[0];
		if (state.equals("session_valid")) {
			if (actionCode == 6019) {
				// On a full load, the cleared page means applyLoaded replaces the rows; during
				// load-more, the new rows are added to the ones already shown.
				if (!loadingMore) { // 不是滚动加载更多
					adapter.getPage().clear();
				}
				// 将获取的数据添加到清单列表
				adapter.getPage().applyLoaded();	
				adapter.notifyDataSetChanged();
			}
		} else {
			if (actionCode == 6019) {
				// Lets the adapter undo its load-more state when a 6019 request fails.
				adapter.onLoadFailed();
			}
			// 无法连接服务器
			if (state.equals("communicate_error")) {
				Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
			}
		}
		// 取消加载对话框
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}
	
	@Override
	public void refresh() {
		// The page is reset before init, so the request sends the first-page state.
		adapter.getPage().reset();
		this.init();
	}
	
	@Override
	public void filter() {
		// Shows the search panel if it is hidden and hides it if it is shown.
		if (searchLayout.getVisibility() == View.VISIBLE) {
			searchLayout.setVisibility(View.GONE);
		} else {
			searchLayout.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public boolean back() {
		return super.back();
	}
	
	/**
	 * 重置查询条件
	 */
	private void resetFilters() {
		// Resetting clears both the input fields and the conditions map, so stale keys do not
		// survive until the next setConditions.
		orderDateStartBox.setText("");
		orderDateEndBox.setText("");
		pcbFileNameEdit.setText("");
		this.conditions.clear();
		typeFilter.reset();
	}
	
	/**
	 * 获取过滤条件
	 */
	public Map<String, String> getConditions() {
		return this.conditions;
	}
	
	/**
	 * 保存过滤条件
	 */
	public void setConditions() {
		// Values are saved as typed, so empty fields are sent as empty strings.
		conditions.put("orderDateStart", orderDateStartBox.getText().toString());
		conditions.put("orderDateEnd", orderDateEndBox.getText().toString());
		conditions.put("pcbFileName", pcbFileNameEdit.getText().toString());
	}
}
