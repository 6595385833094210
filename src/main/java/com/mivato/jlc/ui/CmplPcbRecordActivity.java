/*
 * Complaint record list screen. The complaint-time range and subject filter are read into a
 * condition map, paged record requests go out through RequestDispatcher, and render fills the
 * RecordAdapter's page. init and refresh reload and replace the list, while the adapter's
 * load-more callback requests the next page and appends it, with loadingMore telling render which
 * case it is. Tapping a record opens its details screen with the complaint id and type.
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
import com.mivato.jlc.ui.adapter.RecordAdapter;
import com.mivato.jlc.ui.listener.ItemClickListener;
import com.mivato.jlc.ui.listener.LoadMoreListener;
import com.mivato.jlc.ui.module.DateBox;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CmplPcbRecordActivity extends BaseActivity {
	
	private LinearLayout filterPanel;
	private EditText complainSubjectInput;
	private DateBox startDateBox;
	private DateBox endDateBox;
	private Button searchButton;
	private Button resetButton;
	private ListView recordList;

	private RecordAdapter recordAdapter;
	/**
	 * True after a load-more request and false after init, which decides in render whether
	 * existing rows are cleared first.
	 */
	private boolean loadingMore = false;
	
	/**
	 * Null until setConditions runs in onCreate. Each call swaps in a new map, so a map returned
	 * earlier by getConditions keeps its old values.
	 */
	private Map<String, String> conditionMap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.cmpl_pcb_record);
		
		this.filterPanel = (LinearLayout)super.findViewById(R.id.ll_search);
		this.searchButton = (Button)super.findViewById(R.id.btn_search);
		this.resetButton = (Button)super.findViewById(R.id.btn_reset);
		this.complainSubjectInput= (EditText)super.findViewById(R.id.txt_complain_subject);
		this.startDateBox = (DateBox)super.findViewById(R.id.db_complain_time_start);
		this.endDateBox = (DateBox)super.findViewById(R.id.db_complain_time_end);
		this.recordList = (ListView)super.findViewById(R.id.lv_complain);
		
		this.recordAdapter = new RecordAdapter(this, this.recordList);
		this.recordList.setAdapter(this.recordAdapter);
		this.recordAdapter.setOnItemClickListener(new ItemClickListener() {
			public void onItemClick(View target, Object view) {
				handleItemClick(target, (ComplainDetail)view);
			}
			
			public void handleItemClick(View target, ComplainDetail model) {
				// The ids go through the intent as strings built with toString.
				Intent details = new Intent(CmplPcbRecordActivity.this, CmplPcbDetailsActivity.class);
				details.putExtra("complainId", model.getComplainId().toString());
				details.putExtra("complainType", model.getComplainType().toString());
				startActivity(details);
			}
		});
		this.recordAdapter.setOnLoadMoreListener(new LoadMoreListener<ComplainDetail>() {
			public void onLoadMore(Button loadListButton, Page<ComplainDetail> page) {
				// 标题栏维度加载
				TitleHeader.setNavigationEnabled(CmplPcbRecordActivity.this, null, false);
				
				// Same request as init but with the adapter's page, so the reply is appended.
				ServerRequest request = new ServerRequest(5103, 1002);
				request.put("page", page);
				request.put("conditions", getConditions());
				request.put("complainType", 1001);
				RequestDispatcher.dispatch(CmplPcbRecordActivity.this, request);
				
				loadingMore = true;
			}
		});
		this.searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Unlike the order list, search puts no limit on how far back the start date may
				// be.
				setConditions();
				refresh();
			}
		});
		this.resetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resetDateFields();
				setConditions();
				refresh();
			}
		});
		
		// 初始化表单
		this.resetDateFields();
		this.setConditions();
		this.init();
	}
	
	public void init() {
		// 标题栏维度加载
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		
		ServerRequest request = new ServerRequest(5103, 1002);
		request.put("page", this.recordAdapter.getPage());
		request.put("conditions", this.getConditions());
		request.put("complainType", 1001);
		RequestDispatcher.dispatch(this, request);
		
		// Marks the reply as a fresh load, so render clears old rows before applying it.
		this.loadingMore = false;
	}

	public void render(Object[] payload) {
		String event = (String)payload[1];
		if (event.equals("session_valid")) {
			if (!this.loadingMore) {
				// Old rows are cleared only for a fresh load; load-more keeps them and applyLoaded
				// adds the new page.
				this.recordAdapter.getPage().clear();
			}
			
			this.recordAdapter.getPage().applyLoaded();
			this.recordAdapter.notifyDataSetChanged();
		} else {
			// On any other event the adapter is told the load failed, then a network or server
			// error message is shown.
			this.recordAdapter.onLoadFailed();
			
			if (event.equals("communicate_error")) {
				Toast.makeText(CmplPcbRecordActivity.this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(CmplPcbRecordActivity.this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
			}
		}
		// Runs for every event, so the title bar and loading indicator come back whether the load
		// worked or not.
		TitleHeader.setNavigationEnabled(CmplPcbRecordActivity.this, null, true);
		DialogUtils.hideLoading(CmplPcbRecordActivity.this);
	}
	
	public void refresh() {
		// Resets paging before init, so the request starts over instead of continuing from the
		// last page.
		this.recordAdapter.getPage().reset();
		this.init();
	}
	
	public void filter() {
		if (this.filterPanel.getVisibility() == View.VISIBLE) {
			this.filterPanel.setVisibility(View.GONE);
		} else {
			this.filterPanel.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 重置表单输入项
	 */
	private void resetDateFields() {
		Date today = new Date();
		// Defaults to the range from one day before today to today in yyyy-MM-dd form, with the
		// subject cleared.
		this.startDateBox.setText(DateUtils.format(DateUtils.addDays(today, -1), "yyyy-MM-dd"));
		this.endDateBox.setText(DateUtils.format(today, "yyyy-MM-dd"));
		this.complainSubjectInput.setText("");
	}
	
	public Map<String, String> getConditions() {
		return this.conditionMap;
	}
	
	public void setConditions() {
		Map<String, String> conditions = new HashMap<String, String>();
		conditions.put("complainTimeStart", this.startDateBox.getText().toString());
		conditions.put("complainTimeEnd", this.endDateBox.getText().toString());
		conditions.put("complainSubject", this.complainSubjectInput.getText().toString());
		this.conditionMap = conditions;
	}
}
