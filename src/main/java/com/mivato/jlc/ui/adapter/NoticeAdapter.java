/*
 * Shows paged notices and keeps an in-memory set of notice ids that were tapped, so their dot is
 * drawn gray on later binds. The set lasts only as long as this adapter and is neither saved nor
 * cleared here. The click handler both records the id and passes the tap to the base class's
 * ItemClickListener.
 */
package com.mivato.jlc.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivato.jlc.entity.Notice;
import com.mivato.jlc.ui.R;

import java.util.HashSet;
import java.util.Set;

/**
 * 提醒消息列表：每行显示标记点、标题、内容与时间，带查看（btn_todo）和删除（btn_delete）按钮；
 * 点击内容和两个按钮都通过 ItemClickListener 告知界面。点过的消息标记点变灰，重新显示该行时仍为灰色
 */
public class NoticeAdapter extends PagedListAdapter<Notice> {

	/** 本界面中点过的消息 */
	private final Set<Integer> readIds = new HashSet<Integer>();

	public NoticeAdapter(Context context, ListView listView) {
		super(context, listView);
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_notice;
	}

	/**
	 * The dot is chosen from readIds on every bind, so a reused view always matches the notice it
	 * now shows. A notice with a null id is never in the set and stays orange.
	 */
	@Override
	protected void bindView(View view, final Notice item, int position) {
		((ImageView) view.findViewById(R.id.iv_point)).setImageResource(readIds.contains(item.getId())
				? R.drawable.notice_point_gray : R.drawable.logistic_point_orange);
		((TextView) view.findViewById(R.id.tv_title)).setText(item.getTitle());
		((TextView) view.findViewById(R.id.tv_content)).setText(item.getContent());
		((TextView) view.findViewById(R.id.tv_notice_time)).setText(item.getNoticeTime());

		// 标记点、内容与按钮同属行的直接子视图，界面从被点视图的父视图找到本行的标记点
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Null ids are skipped so they never enter the set; the tap is still passed on.
				if (item.getId() != null) {
					// Adding to the set does not repaint anything by itself. The gray dot appears
					// when this row is bound again.
					readIds.add(item.getId());
				}
				if (itemClickListener != null) {
					itemClickListener.onItemClick(v, item);
				}
			}
		};
		// One listener instance serves all three targets, so the screen tells them apart by the
		// view passed to onItemClick.
		view.findViewById(R.id.ll_notice_content).setOnClickListener(clickListener);
		view.findViewById(R.id.btn_todo).setOnClickListener(clickListener);
		view.findViewById(R.id.btn_delete).setOnClickListener(clickListener);
	}
}
