/*
 * Binds ComplainDetail rows with the subject, status, stencil order code and complaint time, and
 * hands each row to the base class click reporting.
 */
package com.mivato.jlc.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivato.jlc.entity.ComplainDetail;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.util.utils.DateUtils;

/**
 * 钢网投诉记录列表：每行显示投诉主题、处理状态、钢网订单编号与投诉时间，点击一行报告给 ItemClickListener
 */
public class ComplainAdapter extends PagedListAdapter<ComplainDetail> {

	public ComplainAdapter(Context context, ListView listView) {
		super(context, listView);
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_complain;
	}

	@Override
	protected void bindView(View view, ComplainDetail item, int position) {
		((TextView) view.findViewById(R.id.tv_subject)).setText(item.getSubject());
		((TextView) view.findViewById(R.id.tv_status)).setText(item.getStatus());
		((TextView) view.findViewById(R.id.tv_order_code)).setText(
				item.getSteelInfo() == null ? "" : item.getSteelInfo().getOrderCode());
		((TextView) view.findViewById(R.id.tv_complain_time)).setText(DateUtils.format(item.getComplainTime(), "yyyy-MM-dd HH:mm"));
		reportClicks(item, view);
	}
}
