/*
 * Reuses the deposit-record row from DepositRecordAdapter as it is, and only adds click reporting
 * on the whole row.
 */
package com.mivato.jlc.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.mivato.jlc.entity.DepositRecord;

/**
 * 余额查询中的充值记录列表：行与充值记录列表相同，点击一行报告给 ItemClickListener（打开充值详情）
 */
public class ImprestInquireAdapter extends DepositRecordAdapter {

	public ImprestInquireAdapter(Context context, ListView listView) {
		super(context, listView);
	}

	@Override
	protected void bindView(View view, DepositRecord item, int position) {
		super.bindView(view, item, position);
		// This runs after super.bindView, so the row is already filled in before the whole row
		// view is wired to report its record.
		reportClicks(item, view);
	}
}
