/*
 * Lists stencil orders that can be reordered, showing code, file name, standard, quantity with the
 * tag_entry suffix and the order date. A null quantity shows an empty field rather than the suffix
 * alone.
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
 * 钢网返单列表：每行一个可返单的钢网订单；返单按钮（btn_back_order）与行的其余部分都把点击交给界面
 */
public class SteelBackOrderAdapter extends PagedListAdapter<SteelInfo> {

	public SteelBackOrderAdapter(Context context, ListView listView) {
		super(context, listView);
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_steel_back_order;
	}

	@Override
	protected void bindView(View view, SteelInfo item, int position) {
		((TextView) view.findViewById(R.id.tv_order_code)).setText(item.getOrderCode());
		((TextView) view.findViewById(R.id.tv_steel_file_name)).setText(item.getSteelFileName());
		((TextView) view.findViewById(R.id.tv_steel_standard)).setText(item.getStandardName());
		((TextView) view.findViewById(R.id.tv_steel_number)).setText(item.getSteelNumber() == null ? ""
				: item.getSteelNumber() + context.getString(R.string.tag_entry));
		((TextView) view.findViewById(R.id.tv_order_date)).setText(DateUtils.format(item.getOrderDate(), "yyyy-MM-dd HH:mm"));
		// Both the back-order button and the row itself go to reportClicks, so the screen
		// separates the two by the view it receives.
		reportClicks(item, view.findViewById(R.id.btn_back_order), view);
	}
}
