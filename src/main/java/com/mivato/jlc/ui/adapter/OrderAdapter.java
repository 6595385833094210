/*
 * Lists orders that can take a complaint, page by page, using the shared order-type text from
 * OrderListAdapter. Both the row and its complaint button go to the one ItemClickListener.
 */
package com.mivato.jlc.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mivato.jlc.entity.PcbOrder;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.util.utils.DateUtils;

/**
 * PCB投诉申请的订单列表适配器：每行一个可投诉的订单，“申请投诉”按钮填写投诉，点击行的其他位置查看详情。
 */
public class OrderAdapter extends PagedListAdapter<PcbOrder> {

	public OrderAdapter(Context context, ListView listView) {
		super(context, listView);
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_order;
	}

	/**
	 * Order type goes through orderTypeText, so codes it does not know show empty; the order date
	 * is formatted down to the minute.
	 */
	@Override
	protected void bindView(View view, PcbOrder order, int position) {
		((TextView) view.findViewById(R.id.tv_file_name)).setText(order.getFileName());
		((TextView) view.findViewById(R.id.tv_order_code)).setText(order.getOrderCode());
		((TextView) view.findViewById(R.id.tv_order_type)).setText(OrderListAdapter.orderTypeText(context, order.getOrderType()));
		((TextView) view.findViewById(R.id.tv_order_date)).setText(DateUtils.format(order.getOrderDate(), "yyyy-MM-dd HH:mm"));
		((TextView) view.findViewById(R.id.tv_order_status)).setText(order.getOrderStatus());
		Button complainButton = (Button) view.findViewById(R.id.btn_complain);
		// The label is the same for every row, whatever the order's status.
		complainButton.setText(R.string.label_complain_apply);

		// 行与投诉按钮的点击，界面按是否为按钮区分
		reportClicks(order, view, complainButton);
	}
}
