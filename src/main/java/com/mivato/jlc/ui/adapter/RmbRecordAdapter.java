/*
 * Adds one money field to ConsumeRecordAdapter's row binding and uses a different layout, which
 * must still contain every view the parent binds.
 */
package com.mivato.jlc.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivato.jlc.entity.IntegralRecord;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.util.utils.StringUtils;

/**
 * 积分返现记录列表：在消费积分记录的内容之外，每行还显示积分换成的金额
 */
public class RmbRecordAdapter extends ConsumeRecordAdapter {

	public RmbRecordAdapter(Context context, ListView listView) {
		super(context, listView);
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_rmb_record;
	}

	@Override
	protected void bindView(View view, IntegralRecord item, int position) {
		// The parent fills in the shared fields first; this override only adds the cash amount.
		super.bindView(view, item, position);
		TextView rmbView = (TextView) view.findViewById(R.id.tv_points_rmb);
		if (item.getPointsRmb() != null) {
			rmbView.setText(context.getString(R.string.text_money_s, StringUtils.formatNumber(item.getPointsRmb())));
		} else {
			// Cleared on purpose, so a reused row never keeps an earlier amount.
			rmbView.setText("");
		}
	}
}
