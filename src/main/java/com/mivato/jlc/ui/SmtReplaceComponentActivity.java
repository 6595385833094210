/*
 * Searches a paged list of components through request 2222, filtered by keyword, value, standard
 * and category. The Search button rebuilds the conditions map from the inputs, resets paging and
 * requests again. Load-more requests reuse the same conditions with the page kept. A successful
 * first-page reply also carries option lists for the two combo boxes in elements 2 and 3. Vertical
 * swipes seen in dispatchTouchEvent slide the search panel in or out with an animation, and the
 * animating flag blocks further swipe handling once set.
 */
package com.mivato.jlc.ui;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.Component;
import com.mivato.jlc.model.Page;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.adapter.ComponentListAdapter;
import com.mivato.jlc.ui.listener.LoadMoreListener;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.util.utils.ListUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 物料替代
 */
public class SmtReplaceComponentActivity extends BaseActivity 
		implements View.OnClickListener, Animation.AnimationListener, LoadMoreListener<Component> {
	
	/**
	 * 列表组件
	 */
	private ListView listView;
	
	/**
	 * 列表适配器
	 */
	private ComponentListAdapter adapter;
	
	/**
	 * 关键词输入框
	 */
	private EditText keywordInput;
	
	/**
	 * Component value input; its text is sent as the "ic_value" condition.
	 */
	private EditText valueInput;
	
	/**
	 * 标准库组件组合框
	 */
	private ComboBox standardBox;
	
	/**
	 * 类别组件组合框
	 */
	private ComboBox categoryBox;
	
	/**
	 * 查询面板组件
	 */
	private View searchPanel;
	
	/**
	 * 查询条件
	 */
	private Map<String, String> conditions;


	/**
	 * 是否加载更多
	 */
	private boolean loadingMore = false;
	
	/**
	 * 搜索面板显示标志
	 */
	private boolean searchPanelShown = false;
	
	/**
	 * 手指上次触屏坐标
	 */
	private float lastTouchX = 0, lastTouchY = 0;
	
	/**
	 * 搜索面板动画执行中
	 */
	private boolean animating = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smt_replace_components_list);

		// The search panel is the view animated by vertical swipes and toggled by filter.
		searchPanel = super.findViewById(R.id.ll_search);
		
		listView = (ListView) super.findViewById(R.id.lv_components);
		keywordInput = (EditText) super.findViewById(R.id.et_keyword);
		valueInput = (EditText) super.findViewById(R.id.et_component_value);
		standardBox = (ComboBox) super.findViewById(R.id.cb_standard);
		categoryBox = (ComboBox) super.findViewById(R.id.cb_category);
		super.findViewById(R.id.btn_search).setOnClickListener(this);
         
		adapter = new ComponentListAdapter(this, listView);
		adapter.setOnLoadMoreListener(this);
		listView.setAdapter(adapter);

		this.init();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The event goes to the normal view hierarchy first, so the list and inputs still receive
		// every touch; the panel logic below only watches it.
		super.dispatchTouchEvent(event);
		
		if(!animating){
			int action = event.getAction();
			float x = event.getX(), y = event.getY();
			switch(action){
			case MotionEvent.ACTION_MOVE:
				// Distances are measured from the previous MOVE or DOWN point, not from where the
				// gesture began.
				float dy = Math.abs(y - lastTouchY);
				float dx = Math.abs(x - lastTouchX);
				// A move counts as downward when y grows. For example, going from (100,300) to
				// (103,280) gives dx 3, dy 20 and an upward move, which shows the panel if it is
				// hidden.
				boolean positiveSlip = y > lastTouchY;
				lastTouchX = x;
				lastTouchY = y;
				//是否在滑动
				if(dx < 8f && dy > 8f && !searchPanelShown && !positiveSlip){
					Animation down = AnimationUtils.loadAnimation(this, R.anim.push_top_in);
					down.setAnimationListener(this);
					searchPanel.startAnimation(down);				
				}else if(dx < 8f && dy > 8f && searchPanelShown && positiveSlip){
					Animation top = AnimationUtils.loadAnimation(this, R.anim.push_top_out);
					top.setAnimationListener(this);
					searchPanel.startAnimation(top);

				}else{
					// A move that is not a clear vertical swipe, or that goes the wrong way for
					// the panel's current state, leaves everything unchanged.
					return false;
				}
				// This flag tracks the swipe animations only; filter changes the panel's
				// visibility without touching it.
				searchPanelShown = !searchPanelShown;
				animating = true;
				break;
			case MotionEvent.ACTION_DOWN:
				lastTouchX = x;
				lastTouchY = y;
				break;
			}
		}	
		
		// Every path returns false after the superclass has already dispatched the event.
		return false;
	}

	@Override
	public void init() {
		DialogUtils.showLoading(this);
		this.requestComponents();
		// The flag is cleared after the request is dispatched; render reads it when the reply
		// arrives.
		this.loadingMore = false;
	}

	/**
	 * 请求组件列表
	 */
	private void requestComponents() {
		//不可取消
		TitleHeader.setNavigationEnabled(this, null, false);

		ServerRequest serverRequest = new ServerRequest(2222, 1002);
		serverRequest.put("page", adapter.getPage());
		// conditions stays null until the Search button has been pressed once, so the initial load
		// sends no filters.
		serverRequest.put("conditions", this.getConditions());
		RequestDispatcher.dispatch(this, serverRequest);
	}

	@Override
	public void render(Object[] data) {
		String status = (String) data[1];
		int requestId = (Integer) data[0];

		if (status.equals("session_valid")){
			switch (requestId) {
			case 2222:
				// Combo box options are only replaced on a first load or refresh, not while
				// loading more pages.
				if (!loadingMore) {
					//初始化或刷新
					adapter.getPage().clear();
					//加载标准库筛选下拉框
					if(data[2] != null){
						if(data[2] instanceof List){
							List standards = (List) data[2];
							standardBox.setItems(standards);
							// The first option is selected only when the current conditions hold
							// no standard, so a standard chosen in an earlier search is not
							// overwritten.
							if(this.conditions == null || this.conditions.get("standard") == null){
								standardBox.setSelect(0);
							}
						}
					}
					//加载类别筛选下拉框
					if(data[3] != null){
						if(data[3] instanceof List){
							List categories = (List) data[3];
							categoryBox.setItems(categories);
							if(this.conditions == null || this.conditions.get("ic_category") == null){
								categoryBox.setSelect(0);
							}
						}
					}
				}
				// Runs for both first loads and load-more, after the optional clear above.
				adapter.getPage().applyLoaded();
				adapter.notifyDataSetChanged();
				break;
			}
		}else{
			switch (requestId) {
			case 2222:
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
		adapter.getPage().reset();
		this.init();
	}

	@Override
	public void onClick(View v) {
		DialogUtils.showLoading(this);
		this.loadingMore = false;
		// Resetting the page makes the new search start from the beginning rather than continue
		// the old result's paging.
		adapter.getPage().reset();
		// Conditions are rebuilt from the inputs before the request reads them through
		// getConditions.
		this.setConditions();
		this.requestComponents();
	}

	@Override
	public void onLoadMore(Button loadMoreBtn, Page<Component> page) {
		this.requestComponents();
		// Set after the request is dispatched, and the current conditions are kept, so the next
		// page uses the same filters.
		this.loadingMore = true;
	}

	@Override
	public void onAnimationStart(Animation animation) {}

	@Override
	public void onAnimationEnd(Animation animation) {}

	@Override
	public void onAnimationRepeat(Animation animation) {}
	
	/**
	 * 显示/隐藏查询面板
	 */
	@Override
	public void filter(){
		// Toggles visibility directly and does not update searchPanelShown, which only the swipe
		// handler changes.
		if(searchPanel.getVisibility() == View.VISIBLE){
			searchPanel.setVisibility(View.GONE);
		}else{
			searchPanel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 返回查询条件
	 */
	public Map<String, String> getConditions() {
		return conditions;
	}

	/**
	 * 设置查询条件
	 */
	public void setConditions() {
		// The map is created on the first search and reused after that.
		if(this.conditions == null){
			this.conditions = new HashMap<String, String>();
		}
		// Clearing first ensures a filter left empty in this search is not kept from an earlier
		// one.
		this.conditions.clear();
		ListUtils.putIfNotEmpty(this.conditions, "keyword", keywordInput.getText().toString());
		ListUtils.putIfNotEmpty(this.conditions, "standard", standardBox.getValue());
		ListUtils.putIfNotEmpty(this.conditions, "ic_category", categoryBox.getValue());
		ListUtils.putIfNotEmpty(this.conditions, "ic_value", valueInput.getText().toString());
	}
}
