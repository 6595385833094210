/*
 * Shows the processing parameters of one PCB order, chosen from a list of the orders under a
 * customer order. init sends a request built from the launching intent's orderType and
 * customerOrderId, and adds the value of the first checked ImageCheck once the list exists. render
 * receives the reply, rebuilds the ImageCheck list inside produceContainer and fills the parameter
 * fields from the selected order. Clicking a list item or calling refresh simply runs init again,
 * so the checked item decides which order loads next. init disables navigation and shows the
 * loading overlay, and render restores both in each of its branches.
 */
package com.mivato.jlc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.PcbOrder;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.module.ImageCheck;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.ListUtils;

import java.util.List;

/**
 * <b>PCB工艺详情Activity类</b>
 * 
 * <pre>
 * 主要功能：
 * 1.显示PCB加工详情页面
 * 
 * 实现细节：
 * 无
 * </pre>
 * 
 * @see BaseActivity
 *
 */
public class PcbProduceDetailsActivity extends BaseActivity {

	/**
	 * PCB生产详细ScrollView
	 */
	private ScrollView scrollView;
	
	/**
	 * PCB生产详细LinearLayout
	 */
	private LinearLayout produceContainer;
	
	/**
	 * PCB生产详细空TextView
	 */
	private TextView emptyView;
	
	/**
	 * @see BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.pcb_produce_details);
		scrollView = (ScrollView)super.findViewById(R.id.sv_produce);
		produceContainer = (LinearLayout)super.findViewById(R.id.ll_produce);  
		emptyView = (TextView)super.findViewById(R.id.tv_empty); 
		init();
	}

	/**
	 * 加载工艺详情
	 * 
	 * @see BaseActivity#init()
	 */
	@Override
	public void init() {
		Intent intent = super.getIntent();
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		// Carries the customer order identifiers from the intent. On the first load no ImageCheck
		// exists yet, so produceOrderId is left out of the request.
		ServerRequest request = new ServerRequest(2106, 1002);
		request.put("orderType", intent.getStringExtra("orderType"));
		request.put("customerOrderId", intent.getStringExtra("customerOrderId"));
		// Looks up ImageChecks in the ll_produce group that render created, and only the first
		// checked one is sent.
		List<ImageCheck> checks = ImageCheck.getCheckedItems(this, R.id.ll_produce);
		if (ListUtils.isNotEmpty(checks)){
			request.put("produceOrderId", checks.get(0).getValue());
		}
		RequestDispatcher.dispatch(this, request);
	}

	/**
	 * 渲染工艺详情到页面
	 * 
	 * @see BaseActivity#render(Object[])
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void render(Object[] params) {
		// params[1] is the result code. On success, params[2] holds the order list and params[3]
		// holds the order whose details are shown.
		String fid = (String)params[1];
		if (fid.equals("session_valid")){
			List<PcbOrder> orders = (List<PcbOrder>)params[2];
			PcbOrder order = (PcbOrder) params[3];
			
			// With no orders or no selected order, the empty text replaces the scroll view and no
			// parameter field is written.
			if (ListUtils.isEmpty(orders) || order == null){
				emptyView.setVisibility(View.VISIBLE);
				scrollView.setVisibility(View.GONE);
			}else{
				emptyView.setVisibility(View.GONE);
				scrollView.setVisibility(View.VISIBLE);
				
				//1.填充订单列表
				produceContainer.removeAllViews();
				// Each order becomes one ImageCheck. The removeAllViews call above drops the items
				// of the previous load, so reloading after a click does not duplicate the list.
				int length = orders.size();
				for (int i = 0; i < length; i++){
					ImageCheck check = (ImageCheck)LayoutInflater.from(this).inflate(R.layout.pcb_produce_details_item, null);
					produceContainer.addView(check);
					
					PcbOrder tmp = orders.get(i);
					// The label is the 1-based position, then the pause_sign string, then the file
					// name, so the third order starts with 3.
					check.setLabel((i + 1) + super.getString(R.string.pause_sign) + tmp.getFileName());
					check.setValue(tmp.getId().toString());
					check.setGroup(R.id.ll_produce);
					check.setOnClickListener(itemClickListener);
					// Only the item whose id equals the selected order's id is checked, and that
					// value is what init sends on the next reload.
					check.setChecked(tmp.getId().equals(order.getId()));
					
					// Separator lines go only between items: for three orders, lines follow items
					// 0 and 1 but not item 2.
					if (i < length - 1){
						View line = LayoutInflater.from(this).inflate(R.layout.pcb_produce_details_line, null);
						produceContainer.addView(line);
					}
					// The background is chosen from the item's position i out of length.
					DialogUtils.setItemBackground(check, i, length);
				}
				
				//2.读取加工参数，渲染到页面相应位置
				((TextView)super.findViewById(R.id.tv_stencil_layer)).setText(String.valueOf(order.getStencilLayer()));
				((TextView)super.findViewById(R.id.tv_stencil_ply)).setText(String.valueOf(order.getStencilPly()));
				((TextView)super.findViewById(R.id.tv_stencil_number)).setText(String.valueOf(order.getStencilNumber()));
				((TextView)super.findViewById(R.id.tv_stencil_count)).setText(String.valueOf(order.getStencilCount()));
				((TextView)super.findViewById(R.id.tv_stencil_width)).setText(String.valueOf(order.getStencilWidth()));
				((TextView)super.findViewById(R.id.tv_stencil_length)).setText(String.valueOf(order.getStencilLength()));
				((TextView)super.findViewById(R.id.tv_adorn_color)).setText(order.getAdornColor());
				((TextView)super.findViewById(R.id.tv_charfont_color)).setText(order.getCharfontColor());
				((TextView)super.findViewById(R.id.tv_adorn_bestrow)).setText(order.getAdornBestrow());
				((TextView)super.findViewById(R.id.tv_adorn_put)).setText(order.getAdornPut());
				((TextView)super.findViewById(R.id.tv_test_product)).setText(order.getTestProduct());
				((TextView)super.findViewById(R.id.tv_packing_type)).setText(order.getPackingType());
				((TextView)super.findViewById(R.id.tv_is_invoice)).setText(order.getIsInvoice());
				((TextView)super.findViewById(R.id.tv_freight_mode)).setText(order.getExpress().getCompanyLabel());
				((TextView)super.findViewById(R.id.tv_ishalf_hole)).setText(order.isHalfHole() ? 
						super.getString(R.string.text_yes) : super.getString(R.string.text_no));
				((TextView)super.findViewById(R.id.tv_half_hole_count)).setText(order.getHalfHoleCount());
				((TextView)super.findViewById(R.id.tv_delivery_time)).setText(order.getDeliveryTime());
				((TextView)super.findViewById(R.id.tv_copper_deep)).setText(order.getCopperDeep());
				((TextView)super.findViewById(R.id.tv_displace_file)).setText(order.getDisplaceFile());
				((TextView)super.findViewById(R.id.tv_gross_weight)).setText(String.valueOf(order.getGrossWeight()));
				((TextView)super.findViewById(R.id.tv_freight_money)).setText(String.valueOf(order.getFreightMoney()));
			}
		}else if (fid.equals("communicate_error")){
			// Failure codes only show a toast, and the views keep whatever the previous render
			// left in them.
			Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
		}else {
			Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
		}
		
		//清除loading显示
		TitleHeader.setNavigationEnabled(this, null, true);
		// Runs for every result code, undoing the disabled navigation and loading overlay that
		// init set.
		DialogUtils.hideLoading(this);
	}

	/**
	 * 刷新页面
	 * 
	 * @see BaseActivity#refresh()
	 */
	@Override
	public void refresh() {
		init();
	}
	
	/**
	 * 图片勾选项被点击事件
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View view) {
			// Reloads with whichever item ImageCheck now reports as checked, so the details switch
			// to that order.
			init();
		}
		
	};
}
