/*
 * Shows one imprest journal entry per row, using the paged base adapter for paging and row reuse.
 * Rows report no clicks, because nothing here calls reportClicks.
 */
package com.mivato.jlc.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivato.jlc.entity.DepositRecord;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.util.utils.DateUtils;

/**
 * 备用金流水列表：每行显示变动类型、变动金额、变动时间与变动后的余额
 */
public class ImprestJournalAdapter extends PagedListAdapter<DepositRecord> {

	public ImprestJournalAdapter(Context context, ListView listView) {
		super(context, listView);
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_imprest_journal;
	}

	/**
	 * A null change amount or null balance shows an empty string instead of calling toString on
	 * null. The balance goes through the text_balance_s format string, but the change amount is
	 * shown raw, so 12.5 appears as 12.5 with no extra formatting.
	 */
	@Override
	protected void bindView(View view, DepositRecord item, int position) {
		((TextView) view.findViewById(R.id.tv_change_type)).setText(item.getChangeType());
		((TextView) view.findViewById(R.id.tv_change_money)).setText(
				item.getChangeMoney() == null ? "" : item.getChangeMoney().toString());
		((TextView) view.findViewById(R.id.tv_change_time)).setText(DateUtils.format(item.getChangeTime(), "yyyy-MM-dd HH:mm:ss"));
		((TextView) view.findViewById(R.id.tv_balance)).setText(
				item.getBalance() == null ? "" : context.getString(R.string.text_balance_s, item.getBalance().toString()));
	}
}
