/*
 * Shows money-side integral records page by page, filtered by a change type from a combo box. The
 * adapter owns the Page. init and the adapter's load-more listener both dispatch request 4003 with
 * that page and the selected change type. render merges the reply into the page, clearing it first
 * unless a load-more is pending, and notifies the list. Search reloads from the first page with
 * the current filter, and reset puts the combo box back to its default before reloading.
 */
package com.mivato.jlc.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.IntegralRecord;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.Page;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.adapter.RmbRecordAdapter;
import com.mivato.jlc.ui.listener.LoadMoreListener;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;

public class IntegralRmbRecordActivity extends BaseActivity {
	
	private LinearLayout searchLayout;
	private Button searchButton;
	private Button resetButton;
	private ComboBox typeComboBox;
	private ListView listView;
	private RmbRecordAdapter adapter;
	/**
	 * Records whether the pending reply answers a load-more (true) or a full load (false), which
	 * decides whether render keeps the existing rows.
	 */
	private boolean loadingMore = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.integral_rmb_record);
		
		searchLayout = (LinearLayout) super.findViewById(R.id.ll_search);
		searchButton = (Button) super.findViewById(R.id.btn_search);
		resetButton = (Button) super.findViewById(R.id.btn_reset);
		typeComboBox = (ComboBox) super.findViewById(R.id.cb_change_types);
		listView = (ListView) super.findViewById(R.id.lv_record);
		
		adapter = new RmbRecordAdapter(this, listView);
		listView.setAdapter(adapter);
		
		adapter.setOnLoadMoreListener(new LoadMoreListener<IntegralRecord>() {
			@Override
			public void onLoadMore(Button loadButton, Page<IntegralRecord> page) {
				TitleHeader.setNavigationEnabled(IntegralRmbRecordActivity.this, null, false);
				ServerRequest request = new ServerRequest(4003, 1002);
				request.put("page", page);
				request.put("changeType", typeComboBox.getValue());
				RequestDispatcher.dispatch(IntegralRmbRecordActivity.this, request);
				// Set so that render appends the incoming rows. This path shows no loading dialog,
				// but render still hides it.
				loadingMore = true;
			}
		});
		
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetFilter();
				refresh();
			}
		});
		
		// Resetting before init makes the first request use the combo box's default change type.
		resetFilter();
		init();
	}

	@Override
	public void init() {
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		
		ServerRequest request = new ServerRequest(4003, 1002);
		request.put("page", adapter.getPage());
		request.put("changeType", typeComboBox.getValue());
		RequestDispatcher.dispatch(this, request);
		// Full loads replace the list in render instead of adding to it.
		loadingMore = false;
	}

	@Override
	public void render(Object[] objects) {
		String msg = (String) objects[1];
		int ctmCode = (Integer) objects[0];
		if (msg.equals("session_valid")) {
			if (ctmCode == 4003) {
				// Example: after a search the flag is false, so old rows are cleared before the
				// new ones are applied. During load-more the flag is true, so the new rows follow
				// the existing ones.
				if (!loadingMore) adapter.getPage().clear();
				adapter.getPage().applyLoaded();
				// Replies with other codes under "session_valid" change nothing, but navigation is
				// still unlocked below.
				adapter.notifyDataSetChanged();
			}
		} else {
			// Runs for every failure, so the adapter can drop its loading state on both full and
			// load-more requests.
			adapter.onLoadFailed();
			if (msg.equals("communicate_error")) {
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
		// Starts again from the first page so that a changed filter is not applied from the middle
		// of the old results.
		adapter.getPage().reset();
		init();
	}
	
	@Override
	public void filter() {
		// Shows the search panel when it is hidden and hides it when it is shown.
		if (searchLayout.getVisibility() == View.VISIBLE) {
			searchLayout.setVisibility(View.GONE);
		} else {
			searchLayout.setVisibility(View.VISIBLE);
		}
	}
	
	private void resetFilter() {
		typeComboBox.resetValue();
	}

}
