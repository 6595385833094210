/*
 * Lists stencil orders with their production status; a tap on a row is reported so the screen can
 * open its progress.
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
 * 钢网生产进度列表：每行一个钢网订单与其生产状态，点击行交给界面查看进度
 */
public class SteelScheduleAdapter extends PagedListAdapter<SteelInfo> {

	public SteelScheduleAdapter(Context context, ListView listView) {
		super(context, listView);
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_steel_schedule;
	}

	@Override
	protected void bindView(View view, SteelInfo item, int position) {
		((TextView) view.findViewById(R.id.tv_order_code)).setText(item.getOrderCode());
		((TextView) view.findViewById(R.id.tv_steel_file_name)).setText(item.getSteelFileName());
		((TextView) view.findViewById(R.id.tv_order_date)).setText(DateUtils.format(item.getOrderDate(), "yyyy-MM-dd HH:mm"));
		((TextView) view.findViewById(R.id.tv_produce_status)).setText(item.getProduceStatus());
		// The whole row is reported, so any tap on it reaches the screen with this stencil order.
		reportClicks(item, view);
	}
}
