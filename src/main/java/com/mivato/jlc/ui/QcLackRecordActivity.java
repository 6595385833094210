/*
 * Lists 补款 records page by page with request 5201 and opens QcLackDetailsActivity for a tapped
 * record. The adapter's Page is sent with each request and then committed by render. loadingMore
 * tells render whether a response extends the list or replaces it. A detail screen that returns
 * the message "success" causes the page to be reset and the list to reload from the start.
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
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.Page;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.adapter.LackRecordAdapter;
import com.mivato.jlc.ui.listener.ItemClickListener;
import com.mivato.jlc.ui.listener.LoadMoreListener;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;

public class QcLackRecordActivity extends BaseActivity {
	private ListView recordList;
	
	private LackRecordAdapter recordAdapter;
	
	/**
	 * True only between a load-more dispatch and the next init; init clears it so that a full
	 * reload replaces the list.
	 */
	private boolean loadingMore = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.qc_lack_record);
		
		recordList = (ListView) super.findViewById(R.id.lv_lack);
		
		recordAdapter = new LackRecordAdapter(this, recordList);
		recordList.setAdapter(recordAdapter);
		
		recordAdapter.setOnItemClickListener(new ItemClickListener() {
			@Override
			public void onItemClick(View view, Object value) {
				PcbOrder order = (PcbOrder) value;
				
				// 补款详情
				Intent intent = new Intent(QcLackRecordActivity.this, QcLackDetailsActivity.class);
				intent.putExtra("orderType", order.getOrderType());
				intent.putExtra("customerOrderId", order.getCustomerOrderId().toString());
				intent.putExtra("produceOrderId", order.getProduceOrderId().toString());
				// The ids are passed as strings, and the details screen parses them back to
				// integers.
				QcLackRecordActivity.this.startActivityForResult(intent, QcLackDetailsActivity.RESULT_CODE_DETAILS);
			}
		});
		recordAdapter.setOnLoadMoreListener(new LoadMoreListener<PcbOrder>() {
			@Override
			public void onLoadMore(Button moreButton, Page<PcbOrder> page) {
				// 标题栏
				TitleHeader.setNavigationEnabled(QcLackRecordActivity.this, null, false);
				
				// 发送请求
				ServerRequest request = new ServerRequest(5201, 1002);
				request.put("page", page);
				RequestDispatcher.dispatch(QcLackRecordActivity.this, request);
				
				// Marks the pending response as an append, so render keeps the rows already
				// loaded.
				loadingMore = true;
			}
		});
		
		init();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 从补款详情返回，并补款成功，刷新记录列表
		if(requestCode == QcLackDetailsActivity.RESULT_CODE_DETAILS && resultCode == QcLackDetailsActivity.RESULT_CODE_DETAILS) {
			String message = data.getStringExtra("message");
			
			// Any other message, including null when nothing was submitted, leaves the list as it
			// is.
			if("success".equals(message)) {
				refresh();
			}
		}
	}

	@Override
	public void init() {
		// 标题栏
		TitleHeader.setNavigationEnabled(this, null, false);
		
		// 弹出进度框
		DialogUtils.showLoading(this);
		
		// 发送补款记录请求
		ServerRequest request = new ServerRequest(5201, 1002);
		request.put("page", recordAdapter.getPage());
		RequestDispatcher.dispatch(this, request);
		
		this.loadingMore = false;
	}

	@Override
	public void render(Object[] result) {
		String stateCode = (String) result[1];
		
		if(stateCode.equals("session_valid")) {
			// A normal load drops the old rows before applyLoaded, while a load-more keeps them so
			// the new page is added after them.
			if(!loadingMore) recordAdapter.getPage().clear();
			recordAdapter.getPage().applyLoaded();
			recordAdapter.notifyDataSetChanged();
		} else {
			// On a failed request the adapter is told, in addition to the toast shown below.
			recordAdapter.onLoadFailed();
			
			if(stateCode.equals("communicate_error")) {
				Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
			}
		}
		
		// 标题栏
		TitleHeader.setNavigationEnabled(this, null, true);
		
		DialogUtils.hideLoading(this);
	}

	@Override
	public void refresh() {
		// Resetting the page first makes init fetch from the beginning instead of the current
		// position.
		recordAdapter.getPage().reset();
		
		init();
	}
}
