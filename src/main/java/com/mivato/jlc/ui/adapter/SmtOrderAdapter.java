/*
 * Lists SMT orders with a checkbox per row for settlement. The check state lives on each SmtOrder,
 * so setAllChecked, getCheckedItems and getCheckedIds all read or write the records of the current
 * page, and bindView only mirrors that flag into the CheckBox. A tap on tr_check flips the flag
 * and updates the box. It then forwards the click through the listener that reportClicks returned
 * for the other views.
 */
package com.mivato.jlc.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.mivato.jlc.entity.PcbOrder;
import com.mivato.jlc.entity.SmtOrder;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.util.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * SMT 订单列表：每行可勾选（结算用）。勾选行（tr_check）、订单信息（tl_order）、确认订单（btn_order_confirm，
 * 只在“请确认”的订单上显示）与进度查询（btn_order_schedule）都把点击交给界面
 */
public class SmtOrderAdapter extends PagedListAdapter<SmtOrder> {

	/** 待客户确认的订单状态，只有这种订单能确认付款 */
	private static final String STATUS_TO_CONFIRM = "请确认";

	public SmtOrderAdapter(Context context, ListView listView) {
		super(context, listView);
	}

	/**
	 * 全选或全不选已加载的订单
	 */
	public void setAllChecked(boolean checked) {
		// Only records already held by getPage() are changed.
		for (SmtOrder item : getPage().getRecords()) {
			item.setChecked(checked);
		}
		// Makes visible rows rebind so their checkboxes show the new flags.
		notifyDataSetChanged();
	}

	/**
	 * 勾选的订单，按列表顺序
	 */
	public List<SmtOrder> getCheckedItems() {
		List<SmtOrder> items = new ArrayList<SmtOrder>();
		for (SmtOrder item : getPage().getRecords()) {
			if (item.isChecked()) {
				items.add(item);
			}
		}
		return items;
	}

	/**
	 * 勾选订单所贴 PCB 订单的客户订单号（付款请求按它们结算），按列表顺序
	 */
	public List<Integer> getCheckedIds() {
		List<Integer> ids = new ArrayList<Integer>();
		for (SmtOrder item : getCheckedItems()) {
			// An order without a PCB order adds a null entry instead of being skipped, so this
			// list keeps the same length and order as getCheckedItems.
			ids.add(item.getPcbOrder() == null ? null : item.getPcbOrder().getCustomerOrderId());
		}
		return ids;
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_smt_order;
	}

	@Override
	protected void bindView(View view, final SmtOrder item, int position) {
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb_check);
		checkBox.setChecked(item.isChecked());
		PcbOrder pcbOrder = item.getPcbOrder();
		((TextView) view.findViewById(R.id.tv_order_code)).setText(item.getOrderCode());
		((TextView) view.findViewById(R.id.tv_pcb_file_name)).setText(pcbOrder == null ? "" : pcbOrder.getFileName());
		((TextView) view.findViewById(R.id.tv_order_date)).setText(DateUtils.format(item.getOrderDate(), "yyyy-MM-dd HH:mm"));
		((TextView) view.findViewById(R.id.tv_order_status)).setText(item.getStatus());
		((TextView) view.findViewById(R.id.tv_money)).setText(OrderListAdapter.moneyText(context, item.getMoney()));
		// Exact string match: any other status, or a null one, hides the confirm button.
		view.findViewById(R.id.btn_order_confirm).setVisibility(STATUS_TO_CONFIRM.equals(item.getStatus()) ? View.VISIBLE : View.GONE);

		final View.OnClickListener listener = reportClicks(item, view.findViewById(R.id.tl_order),
				view.findViewById(R.id.btn_order_confirm), view.findViewById(R.id.btn_order_schedule));
		view.findViewById(R.id.tr_check).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The model flag flips before the listener runs, so code reacting to the click
				// already sees the new state; getCheckedItems would include this row after
				// checking it.
				item.setChecked(!item.isChecked());
				checkBox.setChecked(item.isChecked());
				listener.onClick(v);
			}
		});
	}
}
