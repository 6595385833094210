/*
 * Binds refund records into paged rows. Rows take no clicks, because nothing here calls
 * reportClicks.
 */
package com.mivato.jlc.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivato.jlc.entity.RemarkRecord;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.util.utils.DateUtils;

/**
 * 退款记录列表：每行显示订单编号、退款状态、文件名、退款方式、退款金额与下单时间
 */
public class RefundRecordAdapter extends PagedListAdapter<RemarkRecord> {

	public RefundRecordAdapter(Context context, ListView listView) {
		super(context, listView);
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_refund_record;
	}

	/**
	 * The amount goes into text_money_s through its raw toString, so unlike
	 * OrderListAdapter.moneyText it is not rounded to two places. A null amount shows empty. The
	 * order date shows the day only.
	 */
	@Override
	protected void bindView(View view, RemarkRecord item, int position) {
		((TextView) view.findViewById(R.id.tv_order_code)).setText(item.getOrderCode());
		((TextView) view.findViewById(R.id.tv_refund_status)).setText(item.getRefundStatus());
		((TextView) view.findViewById(R.id.tv_file_name)).setText(item.getFileName());
		((TextView) view.findViewById(R.id.tv_refund_type)).setText(item.getRefundType());
		((TextView) view.findViewById(R.id.tv_refund_money)).setText(
				item.getRefundMoney() == null ? "" : context.getString(R.string.text_money_s, item.getRefundMoney().toString()));
		((TextView) view.findViewById(R.id.tv_order_date)).setText(DateUtils.format(item.getOrderDate(), "yyyy-MM-dd"));
	}
}
