/*
 * Binds PcbOrder rows for the receiver-address list: file name, order date, status, receiver name
 * with phone, and address. When an order has no ReceiverInfo, both receiver lines are blank. Each
 * row is handed to the base class click reporting, and the screen decides what a tap does.
 */
package com.mivato.jlc.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivato.jlc.entity.PcbOrder;
import com.mivato.jlc.entity.ReceiverInfo;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.util.utils.DateUtils;
import com.mivato.jlc.util.utils.StringUtils;

/**
 * 订单收货信息列表适配器：每行一个订单及其收货人、电话和地址，点击行修改收货地址。
 */
public class AddressListAdapter extends PagedListAdapter<PcbOrder> {

	public AddressListAdapter(Context context, ListView listView) {
		super(context, listView);
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_address_list;
	}

	@Override
	protected void bindView(View view, PcbOrder order, int position) {
		((TextView) view.findViewById(R.id.tv_file_name)).setText(order.getFileName());
		((TextView) view.findViewById(R.id.tv_order_date)).setText(DateUtils.format(order.getOrderDate(), "yyyy-MM-dd HH:mm"));
		((TextView) view.findViewById(R.id.tv_order_status)).setText(order.getOrderStatus());
		ReceiverInfo receiver = order.getReceiverInfo();
		String name = "";
		String address = "";
		if (receiver != null) {
			// Name and phone are joined with two spaces. trim then drops the separator when a side
			// is empty, so an empty name and phone "138" shows "138".
			name = StringUtils.asString(receiver.getReceiverName()) + "  " + StringUtils.asString(receiver.getPhone());
			// Province, city and details are joined with no separator.
			address = StringUtils.asString(receiver.getProvince()) + StringUtils.asString(receiver.getCity())
					+ StringUtils.asString(receiver.getDetails());
		}
		((TextView) view.findViewById(R.id.tv_receiver_name)).setText(name.trim());
		((TextView) view.findViewById(R.id.tv_address_details)).setText(address);

		// Passes the order with its row view so a tap reports the whole order.
		reportClicks(order, view);
	}
}
