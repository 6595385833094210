/*
 * Lists steel orders whose orderStatus condition is fixed to "7", filtered by a date-range choice
 * and an optional file name. Tapping a row either opens the order's details or requests a back
 * order. The first load in init and each load-more send command 2207 with the adapter's Page and
 * the conditions map, while the back-order button sends 2214 with the order id. render branches on
 * the command in result[0]: 2207 fills the page, clearing it first unless loadingMore is set, and
 * a 2214 "success" opens the order index screen with the returned SteelInfo. back goes to the home
 * screen when the "class" extra names the success screen.
 */
package com.mivato.jlc.ui;

import android.content.Intent;
import android.os.AsyncTask;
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
import com.mivato.jlc.ui.adapter.SteelBackOrderAdapter;
import com.mivato.jlc.ui.listener.ItemClickListener;
import com.mivato.jlc.ui.listener.LoadMoreListener;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.DateUtils;
import com.mivato.jlc.util.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class SteelBackOrderActivity extends BaseActivity {
	
	private LinearLayout searchLayout;
	private ComboBox dateBox;
	private Button searchButton;
	private Button resetButton;
	private ListView backOrderList;
	private EditText fileNameEdit;
	private SteelBackOrderAdapter adapter;
	private Map<String, String> conditions;
	/**
	 * Set to true by the load-more listener and to false by init; render reads it only for 2207
	 * replies.
	 */
	private boolean loadingMore = false;
	private AsyncTask task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.steel_back_order);
		
		fileNameEdit = (EditText) super.findViewById(R.id.et_steel_file_name);
		searchLayout = (LinearLayout) super.findViewById(R.id.ll_search);
		searchButton = (Button) super.findViewById(R.id.btn_search);
		resetButton = (Button) super.findViewById(R.id.btn_reset);
		dateBox = (ComboBox) super.findViewById(R.id.cb_order_date);
		
		backOrderList = (ListView) super.findViewById(R.id.lv_back_order);
		adapter = new SteelBackOrderAdapter(this, backOrderList);
		backOrderList.setAdapter(adapter);
		
		adapter.setOnItemClickListener(new ItemClickListener() {

			@Override
			public void onItemClick(View v, Object object) {
				
				handleItemClick(v, (SteelInfo)object);
				
			}
			
			public void handleItemClick(View v, SteelInfo order) {
				
				// The clicked view's id tells which part of the row was tapped: the back-order
				// button sends a request, and any other view opens the details screen.
				if (v.getId() == R.id.btn_back_order) {
					
					TitleHeader.setNavigationEnabled(SteelBackOrderActivity.this, null, false);
					DialogUtils.showLoading(SteelBackOrderActivity.this);
					ServerRequest request = new ServerRequest(2214, 1002);
					request.put("orderId", order.getOrderId().toString());
					RequestDispatcher.dispatch(SteelBackOrderActivity.this, request);
					
				} else {
					Intent intent = new Intent(SteelBackOrderActivity.this, SteelOrderDetailsActivity.class);
					intent.putExtra("orderId", order.getOrderId().toString());
					startActivity(intent);
				}
				
			}
			
		});
		
		adapter.setOnLoadMoreListener(new LoadMoreListener<SteelInfo>() {

			@Override
			public void onLoadMore(Button loadMoreButton, Page<SteelInfo> page) {
				TitleHeader.setNavigationEnabled(SteelBackOrderActivity.this, null, false);
				ServerRequest request = new ServerRequest(2207, 1002);
				request.put("page", page);
				request.put("conditions", getConditions());
				RequestDispatcher.dispatch(SteelBackOrderActivity.this, request);
				// Set after dispatching, so render appends this page instead of clearing the list.
				loadingMore = true;
			}
				
		});
		
		searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setConditions();
				refresh();
			}
			
		});
		
		resetButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				resetFilters();
				setConditions();
				refresh();
			}
			
		});
		
		resetFilters();
		setConditions();
		
		init();
		
	}
	
	@Override
	public void init() {
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		ServerRequest request = new ServerRequest(2207, 1002);
		request.put("page", adapter.getPage());
		request.put("conditions", getConditions());
		RequestDispatcher.dispatch(this, request);
		loadingMore = false;
	}
	
	@Override
	public void render(Object[] result) {
		String actionResult = (String) result[1];
		// The command is read before the status check so the failure path can tell list loads
		// apart from back-order requests.
		int command = (Integer) result[0];
		if(actionResult.equals("session_valid")) {
			if (command == 2207) {
				// A plain load clears the existing rows first; a load-more keeps them and appends.
				if (!loadingMore) {
					adapter.getPage().clear();
				}
				adapter.getPage().applyLoaded();
				adapter.notifyDataSetChanged();
			} else if (command == 2214) {
				String rs = (String) result[2];
				
				if ("success".equals(rs)) {
					// result[3] holds the order returned with a successful back-order reply; it is
					// passed on under the "backOrder" extra.
					SteelInfo steelInfo = (SteelInfo) result[3];
					Intent intent = new Intent(this, SteelOrderIndexActivity.class);
					intent.putExtra("backOrder", steelInfo);
					startActivity(intent);
				} else {
					Toast.makeText(this, rs, Toast.LENGTH_LONG).show();
				}
			}
		} else {
			// Only failed list loads are reported to the adapter; a failed back-order request
			// leaves the list as it is.
			if (command == 2207) {
				adapter.onLoadFailed();
			}
			if (actionResult.equals("communicate_error")) {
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
		// Resets the page so that init requests the list from the start.
		adapter.getPage().reset();
		init();
	}
	
	@Override
	public void filter() {
		if (searchLayout.getVisibility() == View.VISIBLE) {
			searchLayout.setVisibility(View.GONE);
		} else {
			searchLayout.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public boolean back() {
		boolean isBack = true;
		if (task != null) {
			task.cancel(true);
		}
		String clazz = super.getIntent().getStringExtra("class");
		if (SteelOrderSuccessActivity.class.getName().equals(clazz)) {
			Intent intent = new Intent(this, HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("array", R.array.home_array_2);
			super.startActivity(intent);
		} else {
			isBack = super.back();
		}
		return isBack;
	}
	
	private void resetFilters() {
		// The defaults are date-range item index 2 and an empty file name.
		dateBox.setSelect(2);
		fileNameEdit.setText("");
	}

	public Map<String, String> getConditions() {
		return conditions;
	}

	public void setConditions() {
		Map<String, String> conditions = new HashMap<String, String>();
		
		// Index 0 of the returned range is sent as the end date and index 1 as the start date; the
		// start is omitted when it is empty, leaving the range open on that side.
		String[] dateArr = DateUtils.getDateRange(dateBox.getValue());
		if (StringUtils.isNotEmpty(dateArr[1])) {
			conditions.put("orderDateStart", dateArr[1]);
		}
		conditions.put("orderDateEnd", dateArr[0]);
		// The status condition is the same fixed value on every request, unlike the list screen's
		// status box.
		conditions.put("orderStatus", "7");
		// The file name is sent only when it is non-empty, so an empty field adds no file-name
		// condition.
		if (StringUtils.isNotEmpty(fileNameEdit.getText().toString())) {
			conditions.put("steel_file_name", fileNameEdit.getText().toString());
		}
		
		this.conditions = conditions;
	}

}
