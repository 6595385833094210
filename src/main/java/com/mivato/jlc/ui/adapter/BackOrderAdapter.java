/*
 * Binds completed PcbOrder rows for the re-order list. The order type and amount texts come from
 * OrderListAdapter's static helpers, so they read the same as in the order list. Both the row and
 * its re-order button are passed to the base class click reporting, and the screen tells them
 * apart by view id.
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
 * PCB返单列表适配器：每行一个已完成的订单，“确认返单”按钮再下一单，点击行的其他位置查看详情。
 */
public class BackOrderAdapter extends PagedListAdapter<PcbOrder> {

	public BackOrderAdapter(Context context, ListView listView) {
		super(context, listView);
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_back_order;
	}

	@Override
	protected void bindView(View view, PcbOrder order, int position) {
		((TextView) view.findViewById(R.id.tv_file_name)).setText(order.getFileName());
		((TextView) view.findViewById(R.id.tv_order_code)).setText(order.getOrderCode());
		((TextView) view.findViewById(R.id.tv_order_type)).setText(OrderListAdapter.orderTypeText(context, order.getOrderType()));
		((TextView) view.findViewById(R.id.tv_order_date)).setText(DateUtils.format(order.getOrderDate(), "yyyy-MM-dd HH:mm"));
		((TextView) view.findViewById(R.id.tv_pay_money)).setText(OrderListAdapter.moneyText(context, order.getPayMoney()));
		Button backButton = (Button) view.findViewById(R.id.btn_back_order);
		// The label is set on every bind, so a recycled row always shows it.
		backButton.setText(R.string.label_confirm_back_order);

		// 行与返单按钮的点击，交给界面按控件 id 区分
		reportClicks(order, view, backButton);
	}
}
