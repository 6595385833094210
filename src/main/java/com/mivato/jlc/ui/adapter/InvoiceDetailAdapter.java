/*
 * Shows one merchant invoicing record per row on top of the paged base adapter; rows have no click
 * handling of their own.
 */
package com.mivato.jlc.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivato.jlc.entity.InvoiceInfo;
import com.mivato.jlc.ui.R;

/**
 * 商家开票信息列表：每行显示开票单位、发票类型、纳税人识别号与开票总金额
 */
public class InvoiceDetailAdapter extends PagedListAdapter<InvoiceInfo> {

	public InvoiceDetailAdapter(Context context, ListView listView) {
		super(context, listView);
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_invoice_detail;
	}

	/**
	 * Each nullable field is checked before it is used. A null invoice type or null total money
	 * gives an empty text. A present total is put into text_money_s through its own toString, so
	 * no rounding happens.
	 */
	@Override
	protected void bindView(View view, InvoiceInfo item, int position) {
		((TextView) view.findViewById(R.id.tv_company_name)).setText(item.getCompanyName());
		((TextView) view.findViewById(R.id.tv_invoice_type)).setText(
				item.getInvoiceType() == null ? "" : item.getInvoiceType().getName());
		((TextView) view.findViewById(R.id.tv_tax_code)).setText(item.getTaxCode());
		((TextView) view.findViewById(R.id.tv_total_money)).setText(
				item.getTotalMoney() == null ? "" : context.getString(R.string.text_money_s, item.getTotalMoney().toString()));
	}
}
