/*
 * Lists PCB orders that a stencil order can be linked to. bindView marks the row matching the
 * earlier choice and builds a compact size line from length, width and count.
 */
package com.mivato.jlc.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mivato.jlc.entity.PcbOrder;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.util.utils.DateUtils;
import com.mivato.jlc.util.utils.StringUtils;

/**
 * 钢网关联的 PCB 订单列表：点击行交给界面选定；此前选定的订单（客户订单号与订单类型相同）打上选中标记
 */
public class SteelOrderPcbAdapter extends PagedListAdapter<PcbOrder> {

	/** 此前选定的客户订单号，没有时为 null */
	private final String customerOrderId;
	/** 此前选定的订单类型，为 null 时只比客户订单号 */
	private final String orderType;

	public SteelOrderPcbAdapter(Context context, ListView listView, String customerOrderId, String orderType) {
		super(context, listView);
		this.customerOrderId = customerOrderId;
		this.orderType = orderType;
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_steel_order_pcb;
	}

	@Override
	protected void bindView(View view, PcbOrder item, int position) {
		// For example, with customerOrderId "1024" and orderType "A", a row with id 1024 and type
		// "A" is marked but one with type "B" is not. With orderType null, every row with id 1024
		// is marked. A null row id never matches.
		boolean chosen = customerOrderId != null && item.getCustomerOrderId() != null
				&& customerOrderId.equals(item.getCustomerOrderId().toString())
				&& (orderType == null || orderType.equals(item.getOrderType()));
		((RadioButton) view.findViewById(R.id.rb_choose)).setChecked(chosen);
		((TextView) view.findViewById(R.id.tv_order_code)).setText(item.getOrderCode());
		((TextView) view.findViewById(R.id.tv_pcb_file_name)).setText(item.getFileName());
		// Each present part is followed by two spaces and the trailing blanks are trimmed off.
		// With only length and width the line ends at the width text, and with all three null it
		// is empty.
		StringBuilder size = new StringBuilder();
		if (item.getLength() != null) {
			size.append(context.getString(R.string.text_length_s, StringUtils.formatNumber(item.getLength()))).append("  ");
		}
		if (item.getWidth() != null) {
			size.append(context.getString(R.string.text_width_s, StringUtils.formatNumber(item.getWidth()))).append("  ");
		}
		if (item.getCount() != null) {
			size.append(context.getString(R.string.text_count_d, item.getCount()));
		}
		((TextView) view.findViewById(R.id.tv_pcb_size)).setText(size.toString().trim());
		((TextView) view.findViewById(R.id.tv_order_date)).setText(DateUtils.format(item.getOrderDate(), "yyyy-MM-dd HH:mm"));
		((TextView) view.findViewById(R.id.tv_order_status)).setText(item.getOrderStatus());
		reportClicks(item, view);
	}
}
