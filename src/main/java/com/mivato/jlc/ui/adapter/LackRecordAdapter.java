/*
 * Binds PcbOrder records into paged rows with lack-of-material details, and makes each whole row
 * report its order through ItemClickListener.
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
 * 钢网差异/缺料记录列表：每行显示订单编号、结算状态、文件名、样板/批量、缺料数量与下单时间，
 * 点击一行报告给 ItemClickListener（打开补款详情）
 */
public class LackRecordAdapter extends PagedListAdapter<PcbOrder> {

	public LackRecordAdapter(Context context, ListView listView) {
		super(context, listView);
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_lack_record;
	}

	/**
	 * Order type here only tells "1" apart from everything else, so a null type or "2" shows as
	 * batch. OrderListAdapter.orderTypeText instead gives an empty text for codes it does not
	 * know. A null lack number gives an empty text instead of formatting null.
	 */
	@Override
	protected void bindView(View view, PcbOrder item, int position) {
		((TextView) view.findViewById(R.id.tv_order_code)).setText(item.getOrderCode());
		((TextView) view.findViewById(R.id.tv_settle_status)).setText(item.getSettleStatus());
		((TextView) view.findViewById(R.id.tv_pcb_file_name)).setText(item.getFileName());
		// 订单类型 "1" 为样板，其余为批量（与补款详情相同）
		((TextView) view.findViewById(R.id.tv_order_type)).setText(
				"1".equals(item.getOrderType()) ? R.string.label_order_examp : R.string.label_order_batch);
		((TextView) view.findViewById(R.id.tv_lack_number)).setText(
				item.getLackNumber() == null ? "" : context.getString(R.string.text_lack_number_d, item.getLackNumber()));
		((TextView) view.findViewById(R.id.tv_order_date)).setText(DateUtils.format(item.getOrderDate(), "yyyy-MM-dd HH:mm"));
		// The whole row view is the click target.
		reportClicks(item, view);
	}
}
