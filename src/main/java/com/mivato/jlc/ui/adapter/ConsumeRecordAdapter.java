/*
 * Binds IntegralRecord rows: change type, signed point change, remark and time. formatPoints
 * builds the signed text through a string resource and is protected, so subclasses can reuse it.
 */
package com.mivato.jlc.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivato.jlc.entity.IntegralRecord;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.util.utils.DateUtils;

/**
 * 消费积分记录列表：每行显示变动类型、积分增减、说明与时间
 */
public class ConsumeRecordAdapter extends PagedListAdapter<IntegralRecord> {

	public ConsumeRecordAdapter(Context context, ListView listView) {
		super(context, listView);
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_consume_record;
	}

	@Override
	protected void bindView(View view, IntegralRecord item, int position) {
		((TextView) view.findViewById(R.id.tv_change_type)).setText(item.getChangeType());
		((TextView) view.findViewById(R.id.tv_change_points)).setText(formatPoints(item.getChangePoints()));
		((TextView) view.findViewById(R.id.tv_remark)).setText(item.getRemark());
		((TextView) view.findViewById(R.id.tv_change_time)).setText(DateUtils.format(item.getChangeTime(), "yyyy-MM-dd HH:mm"));
	}

	/**
	 * 积分增减的文字，增加的带“+”号，例：+100积分、-50积分；没有时为空串
	 */
	protected String formatPoints(Integer points) {
		// A missing change shows as blank.
		if (points == null) {
			return "";
		}
		// Positive values get a "+" added, negative ones keep their own minus, and zero shows "0".
		// For example, 100 becomes "+100", which is then placed into the integral_points_s format.
		String number = points.intValue() > 0 ? "+" + points : String.valueOf(points);
		return context.getString(R.string.integral_points_s, number);
	}
}
