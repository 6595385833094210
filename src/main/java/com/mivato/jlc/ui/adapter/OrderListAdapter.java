/*
 * Paged order list with per-row selection. The checked flag is stored on each PcbOrder and not in
 * the adapter, so it survives row reuse and is lost only when the page's records are replaced.
 * setAllChecked, getCheckedOrders and getCheckedIds all walk the currently loaded page, so orders
 * not yet loaded are never included. orderTypeText is also used by OrderAdapter and
 * PcbOrderListAdapter.
 */
package com.mivato.jlc.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.mivato.jlc.entity.PcbOrder;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.util.utils.DateUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * PCB订单列表适配器：每行可勾选（合并付款、修改订单、下钢网单），
 * “请确认”的订单行按钮为“确认订单”，其余为“进度查询”；点击行的其他位置查看详情。
 */
public class OrderListAdapter extends PagedListAdapter<PcbOrder> {

	/** 待付款订单的状态 */
	private static final String STATUS_CONFIRM = "请确认";

	public OrderListAdapter(Context context, ListView listView) {
		super(context, listView);
	}

	/**
	 * 全选或全不选已加载的订单
	 */
	public void setAllChecked(boolean checked) {
		// Works on every loaded record, including rows scrolled off screen. notifyDataSetChanged
		// then binds the visible rows again so their check boxes match.
		for (PcbOrder order : getPage().getRecords()) {
			order.setChecked(checked);
		}
		notifyDataSetChanged();
	}

	/**
	 * 已勾选的订单
	 */
	public List<PcbOrder> getCheckedOrders() {
		// Builds a new list on each call, in page order; it is empty when nothing is checked.
		List<PcbOrder> orders = new ArrayList<PcbOrder>();
		for (PcbOrder order : getPage().getRecords()) {
			if (order.isChecked()) {
				orders.add(order);
			}
		}
		return orders;
	}

	/**
	 * 已勾选订单的客户订单号
	 */
	public List<Integer> getCheckedIds() {
		List<Integer> ids = new ArrayList<Integer>();
		for (PcbOrder order : getCheckedOrders()) {
			// Adds one id per checked order, in the same order, so the result lines up index for
			// index with getCheckedOrders.
			ids.add(order.getCustomerOrderId());
		}
		return ids;
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_order_list;
	}

	@Override
	protected void bindView(View view, final PcbOrder order, int position) {
		((CheckBox) view.findViewById(R.id.cb_check)).setChecked(order.isChecked());
		((TextView) view.findViewById(R.id.tv_file_name)).setText(order.getFileName());
		((TextView) view.findViewById(R.id.tv_order_code)).setText(order.getOrderCode());
		((TextView) view.findViewById(R.id.tv_order_type)).setText(orderTypeText(context, order.getOrderType()));
		((TextView) view.findViewById(R.id.tv_order_date)).setText(DateUtils.format(order.getOrderDate(), "yyyy-MM-dd HH:mm"));
		((TextView) view.findViewById(R.id.tv_order_status)).setText(order.getOrderStatus());
		((TextView) view.findViewById(R.id.tv_pay_money)).setText(moneyText(context, order.getPayMoney()));
		// 界面按按钮文字区分两种操作
		Button actionButton = (Button) view.findViewById(R.id.btn_order_action);
		// The status must match exactly. Any other status, including null, gets the
		// schedule-search label.
		actionButton.setText(STATUS_CONFIRM.equals(order.getOrderStatus()) ? R.string.confirm_order : R.string.schedule_search);

		// 行内各控件的点击交给界面，勾选行先切换勾选状态
		final View.OnClickListener listener = reportClicks(order, view, actionButton);
		// The check row gets its own listener. It flips the flag on the order first, then the box,
		// then passes on the click, so the screen's listener already sees the new checked state.
		view.findViewById(R.id.tr_check).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				order.setChecked(!order.isChecked());
				((CheckBox) v.findViewById(R.id.cb_check)).setChecked(order.isChecked());
				listener.onClick(v);
			}
		});
	}

	/**
	 * 订单类型的文字：“1”样板，“0”批量，“2”钢网，其他为空
	 */
	static String orderTypeText(Context context, String orderType) {
		// Calling equals on the literal means a null orderType returns an empty text instead of
		// throwing.
		if ("1".equals(orderType)) {
			return context.getString(R.string.label_order_examp);
		} else if ("0".equals(orderType)) {
			return context.getString(R.string.label_order_batch);
		} else if ("2".equals(orderType)) {
			return context.getString(R.string.label_order_steel);
		}
		return "";
	}

	/**
	 * 金额文字，两位小数，如“￥12.50”；null 时为空
	 */
	static String moneyText(Context context, BigDecimal money) {
		if (money == null) {
			return "";
		}
		// HALF_UP to two places turns 12.5 into 12.50 and 3.005 into 3.01. toPlainString avoids
		// exponent notation, so 1E+3 shows as 1000.00.
		return context.getString(R.string.text_money_s, money.setScale(2, RoundingMode.HALF_UP).toPlainString());
	}
}
