/*
 * Paged list of PCB orders for panel selection. Row clicks are left to the ListView's own
 * item-click handling, because bindView attaches no listeners. The size line is built from
 * whichever of length, width and count are present.
 */
package com.mivato.jlc.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivato.jlc.entity.PcbOrder;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.util.utils.StringUtils;

/**
 * SMT拼版订单列表适配器：每行一个PCB订单的文件名、订单号、尺寸与数量。
 * 行不接管点击，由界面的 ListView 处理。
 */
public class PcbOrderListAdapter extends PagedListAdapter<PcbOrder> {

	public PcbOrderListAdapter(Context context, ListView listView) {
		super(context, listView);
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_pcb_order_list;
	}

	@Override
	protected void bindView(View view, PcbOrder order, int position) {
		((TextView) view.findViewById(R.id.tv_file_name)).setText(order.getFileName());
		((TextView) view.findViewById(R.id.tv_order_code)).setText(order.getOrderCode());
		((TextView) view.findViewById(R.id.tv_order_type)).setText(OrderListAdapter.orderTypeText(context, order.getOrderType()));
		// 长、宽与数量，缺的一项不显示
		StringBuilder size = new StringBuilder();
		// Example: length 10 and count 5 with no width gives the length text, two spaces, then the
		// count text. The final trim drops the spaces left over when count is missing.
		if (order.getLength() != null) {
			size.append(context.getString(R.string.text_length_s, StringUtils.formatNumber(order.getLength()))).append("  ");
		}
		if (order.getWidth() != null) {
			size.append(context.getString(R.string.text_width_s, StringUtils.formatNumber(order.getWidth()))).append("  ");
		}
		if (order.getCount() != null) {
			size.append(context.getString(R.string.text_count_d, order.getCount()));
		}
		((TextView) view.findViewById(R.id.tv_order_size)).setText(size.toString().trim());
	}
}
