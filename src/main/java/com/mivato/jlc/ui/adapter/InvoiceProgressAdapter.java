/*
 * Lists invoice applications page by page, binding each row from an InvoiceRecord. Two separate
 * callbacks leave a row: the look-up text goes to the base class's ItemClickListener through
 * reportClicks, and the download button goes to an ItemDownloadListener held here. Both listeners
 * are read when the click happens, so they can be set after the rows are bound.
 */
package com.mivato.jlc.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivato.jlc.entity.InvoiceRecord;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.ui.listener.ItemDownloadListener;
import com.mivato.jlc.util.utils.DateUtils;

/**
 * 开票情况列表：每行显示发票类型、开票进度、金额与申请时间。
 * “查看详情”（tv_look_up）报告给 ItemClickListener，发票开出后显示的“下载发票”报告给 ItemDownloadListener。
 */
public class InvoiceProgressAdapter extends PagedListAdapter<InvoiceRecord> {

	/**
	 * Optional; while it is null the download button does nothing.
	 */
	private ItemDownloadListener itemDownloadListener;

	public InvoiceProgressAdapter(Context context, ListView listView) {
		super(context, listView);
	}

	public void setItemDownloadListener(ItemDownloadListener itemDownloadListener) {
		this.itemDownloadListener = itemDownloadListener;
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_invoice_progress;
	}

	@Override
	protected void bindView(View view, final InvoiceRecord item, int position) {
		((TextView) view.findViewById(R.id.tv_invoice_type)).setText(item.getInvoiceType());
		((TextView) view.findViewById(R.id.tv_invoice_status)).setText(item.getInvoiceStatus());
		((TextView) view.findViewById(R.id.tv_apply_time)).setText(DateUtils.format(item.getApplyTime(), "yyyy-MM-dd HH:mm"));
		((TextView) view.findViewById(R.id.tv_invoice_money)).setText(
				item.getInvoiceMoney() == null ? "" : context.getString(R.string.text_money_s, item.getInvoiceMoney().toString()));

		// Only the look-up text reports the click, not the whole row.
		reportClicks(item, view.findViewById(R.id.tv_look_up));

		View downloadButton = view.findViewById(R.id.btn_download);
		// Visibility is set on every bind, not only for issued records, because a reused row view
		// may still carry the state of the row it showed before.
		downloadButton.setVisibility(item.isIssued() ? View.VISIBLE : View.GONE);
		// A new listener is attached on each bind, so the captured item is the record now shown
		// and not the one the reused view showed last.
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemDownloadListener != null) {
					itemDownloadListener.onItemDownload(v, item);
				}
			}
		});
	}
}
