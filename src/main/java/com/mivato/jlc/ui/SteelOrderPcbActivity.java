/*
 * Lets the user pick one PCB order from a paged list and hands it back to the calling screen. The
 * adapter is built from the customerOrderId and orderType extras. init and load-more both send
 * transaction 2203 with the adapter's page, and render replaces or appends records according to
 * loadingMore. Tapping a row returns the PcbOrder under the "pcb" extra with RESULT_CODE_PCB and
 * closes the screen.
 */
package com.mivato.jlc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.PcbOrder;
import com.mivato.jlc.model.Page;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.ui.adapter.SteelOrderPcbAdapter;
import com.mivato.jlc.ui.listener.ItemClickListener;
import com.mivato.jlc.ui.listener.LoadMoreListener;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;

public class SteelOrderPcbActivity extends BaseActivity {

	/**
	 * Callers compare the result code with this value to know a PCB was picked.
	 */
	public final static int RESULT_CODE_PCB = 1001;

	private ListView listView;
	private SteelOrderPcbAdapter adapter;

	/**
	 * True only after load-more, so render keeps the earlier records and adds the new page.
	 */
	private boolean loadingMore = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.steel_order_pcb);

		Intent intent = super.getIntent();
		listView = (ListView) super.findViewById(R.id.lv_order);
		adapter = new SteelOrderPcbAdapter(this, listView, intent.getStringExtra("customerOrderId"), intent.getStringExtra("orderType"));
		listView.setAdapter(adapter);
		adapter.setOnItemClickListener(new ItemClickListener() {

			@Override
			public void onItemClick(View view, Object data) {
				PcbOrder item = (PcbOrder) data;
				Intent intent = new Intent();
				intent.putExtra("pcb", item);
				SteelOrderPcbActivity.this.setResult(SteelOrderPcbActivity.RESULT_CODE_PCB, intent);
				SteelOrderPcbActivity.this.finish();
			}
		});
		adapter.setOnLoadMoreListener(new LoadMoreListener<PcbOrder>() {

			@Override
			public void onLoadMore(Button view, Page<PcbOrder> page) {
				TitleHeader.setNavigationEnabled(SteelOrderPcbActivity.this, null, false);
				ServerRequest request = new ServerRequest(2203, 1002);
				request.put("page", page);
				RequestDispatcher.dispatch(SteelOrderPcbActivity.this, request);
				// Set after dispatch; no loading dialog is shown for load-more.
				loadingMore = true;
			}
		});

		init();
	}

	@Override
	public void init() {
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		ServerRequest request = new ServerRequest(2203, 1002);
		request.put("page", adapter.getPage());
		RequestDispatcher.dispatch(this, request);
		loadingMore = false;
	}

	@Override
	public void render(Object[] params) {
		String status = (String) params[1];
		// The transaction code is not checked, because this screen only sends 2203.
		if (status.equals("session_valid")) {
			if (!loadingMore) {
				adapter.getPage().clear();
			}
			adapter.getPage().applyLoaded();
			adapter.notifyDataSetChanged();
		} else {
			// Lets the adapter leave its loading state before the error toast is shown.
			adapter.onLoadFailed();
			if (status.equals("communicate_error")) {
				Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
			}
		}
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}

	@Override
	public void refresh() {
		adapter.getPage().reset();
		init();
	}
}
