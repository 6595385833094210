/*
 * Binds each in-production PCB order to one row of a paged list, showing file name, order code,
 * order-type label, the order date as "yyyy-MM-dd HH:mm" and the production status string as
 * received. The type label comes from the shared OrderListAdapter.orderTypeText helper, so it
 * reads the same as in the other order lists.
 */
package com.mivato.jlc.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivato.jlc.entity.PcbOrder;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.util.utils.DateUtils;

/**
 * PCB生产进度列表适配器：每行一个在产订单及其生产状态，点击行查看进度详情。
 */
public class ScheduleAdapter extends PagedListAdapter<PcbOrder> {

	public ScheduleAdapter(Context context, ListView listView) {
		super(context, listView);
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_schedule;
	}

	@Override
	protected void bindView(View view, PcbOrder order, int position) {
		((TextView) view.findViewById(R.id.tv_file_name)).setText(order.getFileName());
		((TextView) view.findViewById(R.id.tv_order_code)).setText(order.getOrderCode());
		((TextView) view.findViewById(R.id.tv_order_type)).setText(OrderListAdapter.orderTypeText(context, order.getOrderType()));
		((TextView) view.findViewById(R.id.tv_order_date)).setText(DateUtils.format(order.getOrderDate(), "yyyy-MM-dd HH:mm"));
		((TextView) view.findViewById(R.id.tv_produce_status)).setText(order.getProduceStatus());

		// The whole row view goes to reportClicks, so a tap anywhere on it is reported together
		// with this order.
		reportClicks(order, view);
	}
}
