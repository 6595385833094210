/*
 * Lists stencil orders with their delivery details. Receiver fields and the courier label each
 * pass through StringUtils.asString, and a missing ReceiverInfo or express object leaves the
 * matching fields empty instead of throwing.
 */
package com.mivato.jlc.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivato.jlc.entity.ReceiverInfo;
import com.mivato.jlc.entity.SteelInfo;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.util.utils.StringUtils;

/**
 * 钢网收货地址列表：每行一个钢网订单的收货人、地址与快递，点击行交给界面去修改
 */
public class SteelAddressAdapter extends PagedListAdapter<SteelInfo> {

	public SteelAddressAdapter(Context context, ListView listView) {
		super(context, listView);
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_steel_address;
	}

	@Override
	protected void bindView(View view, SteelInfo item, int position) {
		((TextView) view.findViewById(R.id.tv_order_code)).setText(item.getOrderCode());
		((TextView) view.findViewById(R.id.tv_steel_file_name)).setText(item.getSteelFileName());
		ReceiverInfo receiver = item.getReceiverInfo();
		// Empty-string defaults cover the null-receiver case, so the three receiver fields below
		// are always given a value.
		String name = "", phone = "", address = "";
		if (receiver != null) {
			name = StringUtils.asString(receiver.getReceiverName());
			phone = StringUtils.asString(receiver.getPhone());
			// Province, city and details are joined with no separator; for example "A", "B" and
			// "C" give "ABC".
			address = StringUtils.asString(receiver.getProvince()) + StringUtils.asString(receiver.getCity())
					+ StringUtils.asString(receiver.getDetails());
		}
		((TextView) view.findViewById(R.id.tv_receiver_name)).setText(name);
		((TextView) view.findViewById(R.id.tv_link_phone)).setText(phone);
		((TextView) view.findViewById(R.id.tv_address_details)).setText(address);
		((TextView) view.findViewById(R.id.tv_express)).setText(item.getExpress() == null ? ""
				: StringUtils.asString(item.getExpress().getCompanyLabel()));
		// The whole row is reported, so a tap anywhere on it reaches the screen with this stencil
		// order.
		reportClicks(item, view);
	}
}
