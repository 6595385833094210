/*
 * Binds DepositRecord rows: amount, approval status, recharge type, arrival state and write date,
 * with seconds in the date format.
 */
package com.mivato.jlc.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivato.jlc.entity.DepositRecord;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.util.utils.DateUtils;

import java.math.BigDecimal;

/**
 * 充值记录列表：每行显示充值金额、审核状态、充值方式、是否到账与充值时间
 */
public class DepositRecordAdapter extends PagedListAdapter<DepositRecord> {

	public DepositRecordAdapter(Context context, ListView listView) {
		super(context, listView);
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_deposit_record;
	}

	@Override
	protected void bindView(View view, DepositRecord item, int position) {
		((TextView) view.findViewById(R.id.tv_recharge_money)).setText(formatMoney(item.getRechargeMoney()));
		((TextView) view.findViewById(R.id.tv_approve_status)).setText(item.getApproveStatus());
		((TextView) view.findViewById(R.id.tv_recharge_type)).setText(item.getRechargeType());
		TextView arriveView = (TextView) view.findViewById(R.id.tv_is_arrive);
		// Arrival has three states: null shows blank, true and false each pick their own string
		// resource.
		if (item.isArrive() == null) {
			arriveView.setText("");
		} else {
			arriveView.setText(item.isArrive().booleanValue() ? R.string.text_transfer_doney : R.string.text_transfer_donen);
		}
		((TextView) view.findViewById(R.id.tv_write_date)).setText(DateUtils.format(item.getWriteDate(), "yyyy-MM-dd HH:mm:ss"));
	}

	/**
	 * 金额显示为“￥100.00”，null 时为空串
	 */
	private String formatMoney(BigDecimal money) {
		// The amount's toString text is placed into the text_money_s format; a null amount gives
		// an empty string.
		return money == null ? "" : context.getString(R.string.text_money_s, money.toString());
	}
}
