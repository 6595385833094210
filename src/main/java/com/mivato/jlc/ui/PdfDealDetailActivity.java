/*
 * Shows the problems submitted for one order's stencil PDF and how each was handled. init locks
 * navigation, shows loading and sends request 2218 with the "orderId" extra. render loads the
 * returned RemarkRecord list into a PagedListAdapter as one complete page, toggles the empty hint
 * and always unlocks the screen. refresh simply repeats the request.
 */
package com.mivato.jlc.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.RemarkRecord;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.adapter.PagedListAdapter;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;

import java.util.List;

/**
 * 钢网PDF处理详情：订单(extra "orderId")的PDF提交过的问题及其处理
 */
public class PdfDealDetailActivity extends BaseActivity {

	private PagedListAdapter<RemarkRecord> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.pdf_deal_detail);
		ListView listView = (ListView) super.findViewById(R.id.lv_deal);
		this.adapter = new PagedListAdapter<RemarkRecord>(this, listView);
		listView.setAdapter(this.adapter);
		this.init();
	}

	@Override
	public void init() {
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		ServerRequest request = new ServerRequest(2218, 1002);
		// The order id is passed on as the String extra, unchanged.
		request.put("orderId", super.getIntent().getStringExtra("orderId"));
		RequestDispatcher.dispatch(this, request);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void render(Object[] params) {
		String status = (String) params[1];
		if (status.equals("session_valid")) {
			List<RemarkRecord> records = (List<RemarkRecord>) params[2];
			// The page is cleared first, so the rows are replaced by this reply rather than added
			// after the old ones.
			this.adapter.getPage().clear();
			// The list's own size is passed as the second argument, and applyLoaded then puts
			// these records into the page.
			this.adapter.getPage().setLoaded(records, records.size());
			this.adapter.getPage().applyLoaded();
			this.adapter.notifyDataSetChanged();
			// The empty hint shows only when the reply holds no records.
			super.findViewById(R.id.tv_empty).setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
		} else if (status.equals("communicate_error")) {
			Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
		}
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}

	@Override
	public void refresh() {
		this.init();
	}
}
