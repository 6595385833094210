/*
 * Shows paged service sales, with the selection kept in the adapter's selectedItems list and not
 * on the records. The check box listener updates that list and tells the screen whether anything
 * is still selected. notifyDataSetChanged removes entries that are no longer in the page, so a
 * selection never outlasts a reload. Matching depends on ServiceOrder's equals, since contains,
 * remove and retainAll all use it.
 */
package com.mivato.jlc.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mivato.jlc.entity.ServiceOrder;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.util.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 第三方服务销售记录列表：每行显示服务类别、支付状态、订单编号、金额、日期与结算状态；
 * 可申请结算的记录带勾选框，勾选的变化通过 OnCheckChangeListener 告知界面；点击行通过 ItemClickListener 告知界面
 */
public class SaleRecordAdapter extends PagedListAdapter<ServiceOrder> {

	/**
	 * 勾选变化的监听
	 */
	public interface OnCheckChangeListener {

		/**
		 * @param isSelected 是否还有勾选的记录
		 */
		void onCheckChange(boolean isSelected);
	}

	/** 勾选的记录，按勾选顺序 */
	private final List<ServiceOrder> selectedItems = new ArrayList<ServiceOrder>();
	/**
	 * Optional; while it is null, selection changes are tracked but nobody is told.
	 */
	private OnCheckChangeListener onCheckChangeListener;

	public SaleRecordAdapter(Context context, ListView listView) {
		super(context, listView);
	}

	public void setOnCheckChangeListener(OnCheckChangeListener onCheckChangeListener) {
		this.onCheckChangeListener = onCheckChangeListener;
	}

	/**
	 * 勾选的记录，按列表中的顺序
	 */
	public List<ServiceOrder> getSelectedItems() {
		// Walks the page records so the result follows list order. Example: tapping row 3 and then
		// row 1 returns row 1, then row 3.
		List<ServiceOrder> items = new ArrayList<ServiceOrder>();
		for (ServiceOrder record : getPage().getRecords()) {
			if (selectedItems.contains(record)) {
				items.add(record);
			}
		}
		return items;
	}

	@Override
	public void notifyDataSetChanged() {
		// 列表清空或重新加载后，不在列表中的记录不再算勾选
		if (selectedItems.retainAll(getPage().getRecords()) && onCheckChangeListener != null) {
			onCheckChangeListener.onCheckChange(!selectedItems.isEmpty());
		}
		super.notifyDataSetChanged();
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_sale_record;
	}

	@Override
	protected void bindView(View view, final ServiceOrder item, int position) {
		CheckBox chooseBox = (CheckBox) view.findViewById(R.id.cb_choose);
		// Removed before setChecked, so restoring a reused row's state does not fire the previous
		// row's listener and change the selection.
		chooseBox.setOnCheckedChangeListener(null);
		chooseBox.setChecked(selectedItems.contains(item));
		// INVISIBLE rather than GONE keeps the space, so rows stay aligned whether or not they can
		// be selected.
		chooseBox.setVisibility(item.canDeposit() ? View.VISIBLE : View.INVISIBLE);
		chooseBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Prevents duplicates if the same item is checked again.
					if (!selectedItems.contains(item)) {
						selectedItems.add(item);
					}
				} else {
					selectedItems.remove(item);
				}
				if (onCheckChangeListener != null) {
					onCheckChangeListener.onCheckChange(!selectedItems.isEmpty());
				}
			}
		});

		((TextView) view.findViewById(R.id.tv_service_category)).setText(item.getServiceCategory());
		// Payment state may contain markup, so it goes through setHtml instead of plain setText.
		setHtml((TextView) view.findViewById(R.id.tv_pay_state), item.getPayState());
		((TextView) view.findViewById(R.id.tv_order_code)).setText(item.getOrderCode());
		((TextView) view.findViewById(R.id.tv_order_date)).setText(item.getOrderDate());
		TextView moneyView = (TextView) view.findViewById(R.id.tv_total_money);
		if (item.getTotalMoney() != null) {
			moneyView.setText(context.getString(R.string.text_money_s, StringUtils.formatNumber(item.getTotalMoney())));
		} else {
			moneyView.setText("");
		}
		setHtml((TextView) view.findViewById(R.id.tv_deposit_state), item.getDepositState());
		reportClicks(item, view);
	}

	/**
	 * 状态文字带 HTML 标记，按 HTML 显示；没有时为空
	 */
	static void setHtml(TextView view, String html) {
		// Html.fromHtml turns the markup into styled text; null or empty input gives an empty
		// text.
		view.setText(StringUtils.isNotEmpty(html) ? Html.fromHtml(html) : "");
	}
}
