/*
 * Shows a paged list of third-party service purchases. Each row gets the category, the pay state
 * rendered as HTML through SaleRecordAdapter.setHtml, the order code, the order date string as
 * received and the total amount. One action button per row changes its label with the record. Both
 * the row and that button are reported with the record.
 */
package com.mivato.jlc.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mivato.jlc.entity.ServiceOrder;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.util.utils.StringUtils;

/**
 * 第三方服务购买记录列表：每行显示服务类别、支付状态、订单编号、金额与日期；
 * 点击行（ll_record_item）看详情，可评价或可支付的记录带评价/支付按钮（btn_pay_or_evaluate），
 * 两者都通过 ItemClickListener 告知界面
 */
public class ServiceRecordAdapter extends PagedListAdapter<ServiceOrder> {

	public ServiceRecordAdapter(Context context, ListView listView) {
		super(context, listView);
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_service_record;
	}

	@Override
	protected void bindView(View view, ServiceOrder item, int position) {
		((TextView) view.findViewById(R.id.tv_service_category)).setText(item.getServiceCategory());
		SaleRecordAdapter.setHtml((TextView) view.findViewById(R.id.tv_pay_state), item.getPayState());
		((TextView) view.findViewById(R.id.tv_order_code)).setText(item.getOrderCode());
		((TextView) view.findViewById(R.id.tv_order_date)).setText(item.getOrderDate());
		TextView moneyView = (TextView) view.findViewById(R.id.tv_total_money);
		// Same null rule as the service price: with no amount the field is cleared rather than
		// showing a bare money label.
		if (item.getTotalMoney() != null) {
			moneyView.setText(context.getString(R.string.text_money_s, StringUtils.formatNumber(item.getTotalMoney())));
		} else {
			moneyView.setText("");
		}

		// 评价优先于支付，与界面处理点击的顺序一致
		Button actionButton = (Button) view.findViewById(R.id.btn_pay_or_evaluate);
		// Each row ends in exactly one of three states: the evaluate label, the pay label, or the
		// button hidden when neither action applies.
		if (item.canEvaluate()) {
			actionButton.setText(R.string.service_row_evaluate);
			actionButton.setVisibility(View.VISIBLE);
		} else if (item.canPay()) {
			actionButton.setText(R.string.service_row_pay);
			actionButton.setVisibility(View.VISIBLE);
		} else {
			actionButton.setVisibility(View.GONE);
		}
		// The button is handed over even when GONE; a hidden view cannot receive taps, so only
		// visible buttons produce clicks.
		reportClicks(item, view, actionButton);
	}
}
