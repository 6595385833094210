/*
 * Binds complaint records into paged rows and makes each whole row report its record.
 */
package com.mivato.jlc.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivato.jlc.entity.ComplainDetail;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.util.utils.DateUtils;
import com.mivato.jlc.util.utils.StringUtils;

/**
 * PCB 投诉与员工投诉的记录列表：每行显示投诉主题（员工投诉没有主题，显示被投诉人）、处理状态、
 * 被投诉的订单编号（员工投诉显示投诉内容）与投诉时间，点击一行报告给 ItemClickListener
 */
public class RecordAdapter extends PagedListAdapter<ComplainDetail> {

	public RecordAdapter(Context context, ListView listView) {
		super(context, listView);
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_record;
	}

	/**
	 * The subject falls back to the complained-about user when it is empty, and the target falls
	 * back to the content when there is no linked order, so one layout serves both kinds of
	 * complaint.
	 */
	@Override
	protected void bindView(View view, ComplainDetail item, int position) {
		((TextView) view.findViewById(R.id.tv_subject)).setText(
				StringUtils.isNotEmpty(item.getSubject()) ? item.getSubject() : item.getComplainUser());
		((TextView) view.findViewById(R.id.tv_status)).setText(item.getStatus());
		((TextView) view.findViewById(R.id.tv_complain_target)).setText(
				item.getOrder() != null ? item.getOrder().getOrderCode() : item.getContent());
		((TextView) view.findViewById(R.id.tv_complain_time)).setText(DateUtils.format(item.getComplainTime(), "yyyy-MM-dd HH:mm"));
		// The whole row view is the click target.
		reportClicks(item, view);
	}
}
