/*
 * Lists stencil orders to choose from when filing a complaint, showing code, file name, date and
 * status.
 */
package com.mivato.jlc.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivato.jlc.entity.SteelInfo;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.util.utils.DateUtils;

/**
 * 钢网投诉选单列表：每行一个钢网订单；投诉按钮（btn_complain）与行的其余部分都把点击交给界面
 */
public class SteelOrderAdapter2 extends PagedListAdapter<SteelInfo> {

	public SteelOrderAdapter2(Context context, ListView listView) {
		super(context, listView);
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_steel_order2;
	}

	@Override
	protected void bindView(View view, SteelInfo item, int position) {
		((TextView) view.findViewById(R.id.tv_order_code)).setText(item.getOrderCode());
		((TextView) view.findViewById(R.id.tv_steel_file_name)).setText(item.getSteelFileName());
		((TextView) view.findViewById(R.id.tv_order_date)).setText(DateUtils.format(item.getOrderDate(), "yyyy-MM-dd HH:mm"));
		((TextView) view.findViewById(R.id.tv_order_status)).setText(item.getOrderStatus());
		// The complain button and the row both go to reportClicks; the screen tells them apart by
		// the view passed with the order.
		reportClicks(item, view.findViewById(R.id.btn_complain), view);
	}
}
