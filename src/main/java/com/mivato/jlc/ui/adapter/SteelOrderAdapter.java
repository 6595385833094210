/*
 * Lists stencil orders with a per-row checkbox for settlement. As in SmtOrderAdapter, the flag is
 * stored on each SteelInfo, and the bulk and query methods work over the records of the current
 * page. A single action button switches its label between confirm_order and schedule_search. A tap
 * on tr_check flips the flag and then goes through the listener returned by reportClicks.
 */
package com.mivato.jlc.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.mivato.jlc.entity.SteelInfo;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.util.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 钢网订单列表：每行可勾选（结算用），按钮在“请确认”的订单上为“确认订单”，其余为“进度查询”，
 * 界面按按钮文字区分；勾选行（tr_check）、按钮与行的其余部分都把点击交给界面
 */
public class SteelOrderAdapter extends PagedListAdapter<SteelInfo> {

	/** 待客户确认的订单状态，只有这种订单能确认付款 */
	private static final String STATUS_TO_CONFIRM = "请确认";

	public SteelOrderAdapter(Context context, ListView listView) {
		super(context, listView);
	}

	/**
	 * 全选或全不选已加载的订单
	 */
	public void setAllChecked(boolean checked) {
		// Only records already held by getPage() are changed.
		for (SteelInfo item : getPage().getRecords()) {
			item.setChecked(checked);
		}
		// Rebinds visible rows so their checkboxes follow the new flags.
		notifyDataSetChanged();
	}

	/**
	 * 勾选的订单，按列表顺序
	 */
	public List<SteelInfo> getCheckedItems() {
		List<SteelInfo> items = new ArrayList<SteelInfo>();
		for (SteelInfo item : getPage().getRecords()) {
			if (item.isChecked()) {
				items.add(item);
			}
		}
		return items;
	}

	/**
	 * 勾选的订单编号（orderId），按列表顺序
	 */
	public List<Integer> getCheckedIds() {
		List<Integer> ids = new ArrayList<Integer>();
		for (SteelInfo item : getCheckedItems()) {
			// Ids come straight from the stencil orders, in the same order as getCheckedItems.
			ids.add(item.getOrderId());
		}
		return ids;
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_steel_order;
	}

	@Override
	protected void bindView(View view, final SteelInfo item, int position) {
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb_check);
		checkBox.setChecked(item.isChecked());
		((TextView) view.findViewById(R.id.tv_order_code)).setText(item.getOrderCode());
		((TextView) view.findViewById(R.id.tv_steel_file_name)).setText(item.getSteelFileName());
		((TextView) view.findViewById(R.id.tv_steel_standard)).setText(item.getStandardName());
		((TextView) view.findViewById(R.id.tv_steel_number)).setText(item.getSteelNumber() == null ? ""
				: item.getSteelNumber() + context.getString(R.string.tag_entry));
		((TextView) view.findViewById(R.id.tv_order_date)).setText(DateUtils.format(item.getOrderDate(), "yyyy-MM-dd HH:mm"));
		((TextView) view.findViewById(R.id.tv_order_status)).setText(item.getOrderStatus());
		((TextView) view.findViewById(R.id.tv_amount)).setText(OrderListAdapter.moneyText(context, item.getAmount()));

		Button actionButton = (Button) view.findViewById(R.id.btn_order_action);
		// An exact match on STATUS_TO_CONFIRM selects the confirm label; every other status, null
		// included, gets schedule_search. The button is therefore always visible, and the screen
		// must read its label to tell the two actions apart.
		actionButton.setText(STATUS_TO_CONFIRM.equals(item.getOrderStatus()) ? R.string.confirm_order : R.string.schedule_search);
		// The returned listener is reused by the tr_check handler below, so check taps reach the
		// screen the same way as button and row taps.
		final View.OnClickListener listener = reportClicks(item, actionButton, view);
		view.findViewById(R.id.tr_check).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag flips before the listener runs, so the handler already sees the new
				// checked state.
				item.setChecked(!item.isChecked());
				checkBox.setChecked(item.isChecked());
				listener.onClick(v);
			}
		});
	}
}
