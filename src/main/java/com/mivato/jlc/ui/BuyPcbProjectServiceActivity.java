/*
 * Lists services the buyer can pick, filtered by the facilitator and city typed into a search
 * panel that can be shown or hidden. onCreate wires the adapter before init so that
 * requestServices can read the adapter's page. init and onLoadMore both send requests through
 * requestServices, and render applies the 8005 response, replacing or extending the list depending
 * on loadingMore. Picking an item opens BuyServiceActivity, and when that returns result 1002 this
 * screen moves on to ThirdServiceRecordActivity.
 */
package com.mivato.jlc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.ServiceOrder;
import com.mivato.jlc.model.Page;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.ui.adapter.ServiceListAdapter;
import com.mivato.jlc.ui.listener.ItemClickListener;
import com.mivato.jlc.ui.listener.LoadMoreListener;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;

public class BuyPcbProjectServiceActivity extends BaseActivity implements OnClickListener, ItemClickListener<ServiceOrder>, LoadMoreListener<ServiceOrder> {
	
	private EditText facilitatorInput;
	
	private EditText cityInput;
	
	private View searchLayout;
	
	private ListView serviceList;
	
	private ServiceListAdapter adapter;
	
	/**
	 * Set by onLoadMore and cleared by init; render clears the page before applying a response
	 * only when this is false, so a search or refresh replaces the list while load-more extends
	 * it.
	 */
	private boolean loadingMore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.buy_pcb_project_service);
		
		initViews();
		
		this.findViewById(R.id.btn_search).setOnClickListener(this);
		
		// The adapter takes serviceList, so initViews must run first, and the adapter must exist
		// before init because requestServices reads its page.
		this.adapter = new ServiceListAdapter(this, serviceList);
		this.adapter.setOnItemClickListener(this);
		this.adapter.setOnLoadMoreListener(this);
		this.serviceList.setAdapter(adapter);
		
		this.init();
	}
	
	private void initViews() {
		this.facilitatorInput = (EditText) this.findViewById(R.id.cet_facilitator);
		this.cityInput = (EditText) this.findViewById(R.id.cet_address);
		this.searchLayout = this.findViewById(R.id.rl_search);
		this.serviceList = (ListView) this.findViewById(R.id.lv_services);
	}

	@Override
	public void init() {
		
		this.loadingMore = false;
		DialogUtils.showLoading(this);
		this.requestServices();
	}

	private void requestServices() {
		
		// Empty fields are sent as empty strings, not left out.
		String city = this.cityInput.getText().toString();
		String facilitator = this.facilitatorInput.getText().toString();
		
		ServerRequest serverRequest = new ServerRequest(8005, 1002);
			
		serverRequest.put("facilitatorName", facilitator);
		serverRequest.put("facilitatorCity", city);
		serverRequest.put("page", this.adapter.getPage());
		
		RequestDispatcher.dispatch(this, serverRequest);
	}

	@Override
	public void render(Object[] data) {
		
		int svrNo = (Integer) data[0];
		
		// 数据处理，并进行界面渲染
		if ("session_valid".equals(data[1])) {
			if (svrNo == 8005) {
				if (!this.loadingMore) {
					this.adapter.getPage().clear();
				}
				this.adapter.getPage().applyLoaded();
				this.adapter.notifyDataSetChanged();
			}
		} else {
			if (svrNo == 8005) {
				this.adapter.onLoadFailed();
			}
		}
		
		// This runs after success and failure alike, so the loading dialog is hidden for every
		// response that reaches render.
		TitleHeader.setNavigationEnabled(this, true, true);
		DialogUtils.hideLoading(this);
	}

	@Override
	public void refresh() {
		
		// The page is reset before init, so the request goes out with the reset page, and init's
		// clearing of loadingMore makes the response replace the list.
		this.adapter.getPage().reset();
		this.init();
	}
	
	@Override
	public void filter() {
		if (this.searchLayout.getVisibility() == View.VISIBLE) {
			this.searchLayout.setVisibility(View.GONE);
		} else {
			this.searchLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		
		// The search button acts like refresh, so new filter values always start from a reset
		// page.
		this.adapter.getPage().reset();
		this.init();
	}
	
	/**
	 * 项目服务对象被点击的监听的回调函数。
	 * @param view - 触发事件的视图。
	 * @param data - 点击项目服务对象所属的数据。
	 */
	@Override
	public void onItemClick(View view, ServiceOrder data) {
		
		Intent intent = new Intent(this, BuyServiceActivity.class);
		intent.putExtra("serviceId", data.getId());
		intent.putExtra("buyType", BuyServiceActivity.BUY_TYPE_SERVICE);
		this.startActivityForResult(intent, 1000);
	}
	
	@Override
	protected void onActivityResult(int req, int res, Intent data) {
		
		// BuyServiceActivity sets 1002 once its payment screen closes; only then does this screen
		// open the service record list and close itself.
		if (req == 1000 && res == 1002) {
			this.startActivity(new Intent(this, ThirdServiceRecordActivity.class));
			this.finish();
		}
	}

	/**
	 * 装载更多的点击事件。
	 * @param view - 触发事件的视图。
	 * @param page - 前一部分数据关联的页数据。
	 */
	@Override
	public void onLoadMore(Button view, Page<ServiceOrder> page) {
		
		this.loadingMore = true;
		this.requestServices();
	}
}
