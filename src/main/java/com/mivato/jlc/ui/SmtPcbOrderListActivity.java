/*
 * Shows a paged list of PCB orders fetched from the server, with a load-more control for further
 * pages. onCreate wires the adapter and calls init, which clears loadingMore and sends request
 * 2221 carrying the adapter's Page. render receives the reply as an Object array: element 0 is the
 * request id and element 1 is the status string. Before each request the title navigation is
 * disabled and a loading dialog is shown, and render re-enables and hides them after handling a
 * reply of any status. The loadingMore flag decides whether a successful reply clears the page
 * before applying what was loaded.
 */
package com.mivato.jlc.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.PcbOrder;
import com.mivato.jlc.model.Page;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.adapter.PcbOrderListAdapter;
import com.mivato.jlc.ui.listener.LoadMoreListener;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.ui.module.TitleHeader;

/**
 * 所有smt拼版列表
 */
public class SmtPcbOrderListActivity extends BaseActivity implements AdapterView.OnItemClickListener, LoadMoreListener<PcbOrder> {

	/**
	 * 列表组件
	 */
	private ListView listView;

	/**
	 * 列表适配器
	 */
	private PcbOrderListAdapter adapter;

	/**
	 * 是否加载更多中
	 */
	private boolean loadingMore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smt_pcb_order_list);

		listView = (ListView) this.findViewById(R.id.lv_smt_pcb_order);
		// The adapter receives the ListView as well as the context, and it owns the Page object
		// that every request sends and every reply updates.
		adapter = new PcbOrderListAdapter(this, listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		adapter.setOnLoadMoreListener(this);

		this.init();
	}

	@Override
	public void init() {
		this.loadingMore = false;
		this.requestData();
	}

	/**
	 * 请求所有拼版订单
	 */
	public void requestData() {
		//不可取消
		TitleHeader.setNavigationEnabled(this, null, false);
		//弹窗
		DialogUtils.showLoading(this);

		// Request id 2221 is the value render switches on to recognise this reply; the request's
		// second argument is passed through unchanged.
		ServerRequest serverRequest = new ServerRequest(2221, 1002);
		serverRequest.put("page", adapter.getPage());
		RequestDispatcher.dispatch(this, serverRequest);
	}

	@Override
	public void render(Object[] data) {
		String status = (String) data[1];
		int requestId = (Integer) data[0];

		// Only "session_valid" counts as success; any other status marks the load as failed and
		// picks one of two error toasts.
		if (status.equals("session_valid")){
			switch (requestId) {
			case 2221:
				// On a first load or refresh the page is cleared before applyLoaded. After
				// onLoadMore has set loadingMore, the rows already shown are kept.
				if (!loadingMore) {//初始化或刷新
					adapter.getPage().clear();
				}
				adapter.getPage().applyLoaded();
				adapter.notifyDataSetChanged();
				break;
			}
		}else{
			switch (requestId) {
			case 2221:
				// The adapter is told the load failed before the error toast is shown.
				adapter.onLoadFailed();
				break;			
			}
			if(status.equals("communicate_error")){
				Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
			}
		}

		//可取消
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);

	}

	@Override
	public void refresh() {
		// Resetting the page before init makes the next reply count as a fresh first load, because
		// init also clears loadingMore.
		adapter.getPage().reset();
		this.init();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row's item is cast to PcbOrder, and only its file name is shown.
		PcbOrder pcbOrder = (PcbOrder) adapter.getItem(position);
		Toast.makeText(this, pcbOrder.getFileName(), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onLoadMore(Button loadMoreBtn, Page<PcbOrder> page) {
		// Set before the request so that render keeps the existing rows. It stays true until init
		// runs again.
		loadingMore = true;
		this.requestData();
	}
}
