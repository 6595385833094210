/*
 * Lists purchasable engineering services in a paged list. bindView fills the row through the
 * static bindService helper, which ServiceListAdapter2 also calls for its rows, and then reports
 * taps on the whole row.
 */
package com.mivato.jlc.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivato.jlc.entity.ServiceOrder;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.util.utils.StringUtils;

/**
 * 可购买的服务列表（PCB工程服务）：每行显示服务名称、价格、服务方与所在地，点击行通过
 * ItemClickListener 告知界面
 */
public class ServiceListAdapter extends PagedListAdapter<ServiceOrder> {

	public ServiceListAdapter(Context context, ListView listView) {
		super(context, listView);
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_service_list;
	}

	@Override
	protected void bindView(View view, ServiceOrder item, int position) {
		bindService(context, view, item);
		reportClicks(item, view);
	}

	/**
	 * 填入服务名称、价格、服务方与所在地，两种服务列表的行共用
	 */
	static void bindService(Context context, View view, ServiceOrder item) {
		((TextView) view.findViewById(R.id.tv_service_name)).setText(item.getServiceName());
		TextView priceView = (TextView) view.findViewById(R.id.tv_price);
		// A missing price leaves the field empty instead of showing a bare money label; otherwise
		// the number is formatted by StringUtils.formatNumber and placed into the text_money_s
		// string.
		if (item.getPrice() != null) {
			priceView.setText(context.getString(R.string.text_money_s, StringUtils.formatNumber(item.getPrice())));
		} else {
			priceView.setText("");
		}
		((TextView) view.findViewById(R.id.tv_facilitator_name)).setText(item.getFacilitatorName());
		((TextView) view.findViewById(R.id.tv_location)).setText(item.getLocation());
	}
}
