/*
 * Lists steel-stencil orders waiting for PDF confirmation. Five click targets, the row itself
 * among them, all go to one ItemClickListener, and the screen tells them apart by the view passed
 * in.
 */
package com.mivato.jlc.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivato.jlc.entity.SteelOrderItem;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.util.utils.DateUtils;

/**
 * 钢网确认 PDF 列表：每行一个待确认 PDF 的钢网订单。附件（tv_project_file）、处理详情（tr_orderDetails）、
 * 提交问题（btn_submit）、确认（btn_confirm）与行的其余部分都把点击交给界面；已确认的订单不再显示两个按钮
 */
public class PdfOrderAdapter extends PagedListAdapter<SteelOrderItem> {

	/** 已确认的状态值 */
	private static final String CONFIRMED = "yes";

	public PdfOrderAdapter(Context context, ListView listView) {
		super(context, listView);
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_pdf_order;
	}

	@Override
	protected void bindView(View view, SteelOrderItem item, int position) {
		((TextView) view.findViewById(R.id.tv_order_code)).setText(item.getOrderCode());
		((TextView) view.findViewById(R.id.tv_steel_file_name)).setText(item.getSteelFileName());
		((TextView) view.findViewById(R.id.tv_order_date)).setText(DateUtils.format(item.getOrderDate(), "yyyy-MM-dd HH:mm"));
		// Only the exact value "yes" counts as confirmed; null or any other status keeps the
		// buttons visible.
		boolean confirmed = CONFIRMED.equals(item.getConfirmStatus());
		// Both visibilities are set on each bind, so a reused row never keeps another order's
		// state.
		view.findViewById(R.id.tv_confirm_status).setVisibility(confirmed ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.ll_buttons).setVisibility(confirmed ? View.GONE : View.VISIBLE);

		// Listeners stay on the buttons even when their container is GONE, but hidden buttons
		// cannot be tapped.
		reportClicks(item, view.findViewById(R.id.tv_project_file), view.findViewById(R.id.tr_orderDetails),
				view.findViewById(R.id.btn_submit), view.findViewById(R.id.btn_confirm), view);
	}
}
