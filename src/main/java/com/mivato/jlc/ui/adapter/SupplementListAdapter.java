/*
 * Lists supplementary-payment records with file name, order type, amount owed, debt type, date and
 * pay state. The row, its tr_jump line and a pay button are each reported with the record. The pay
 * button shows only when verification passed and payment is still waiting.
 */
package com.mivato.jlc.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mivato.jlc.entity.DebtOrder;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.util.utils.DateUtils;
import com.mivato.jlc.util.utils.StringUtils;

/**
 * 补款列表适配器：每行一条补款记录。点文件名一行查看订单详情，
 * 审核通过且待支付的记录有“去补款”按钮，点击行的其他位置查看补款详情。
 */
public class SupplementListAdapter extends PagedListAdapter<DebtOrder> {

	public SupplementListAdapter(Context context, ListView listView) {
		super(context, listView);
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_supplement_list;
	}

	@Override
	protected void bindView(View view, DebtOrder order, int position) {
		((TextView) view.findViewById(R.id.tv_file_name)).setText(order.getFileName());
		((TextView) view.findViewById(R.id.tv_order_type)).setText(OrderListAdapter.orderTypeText(context, order.getOrderType()));
		((TextView) view.findViewById(R.id.tv_debt_money)).setText(OrderListAdapter.moneyText(context, order.getDebtMoney()));
		((TextView) view.findViewById(R.id.tv_debt_type)).setText(StringUtils.asString(order.getDebtType()));
		((TextView) view.findViewById(R.id.tv_order_date)).setText(DateUtils.format(order.getOrderDate(), "yyyy-MM-dd HH:mm"));
		// Only the literal "done" counts as paid; "wait", null or any other state shows the
		// not-paid text.
		boolean payDone = "done".equals(order.getPayState());
		((TextView) view.findViewById(R.id.tv_pay_state)).setText(payDone ? R.string.text_pay_done : R.string.text_pay_no);
		// 只有审核通过、尚未支付的补款可以去支付
		Button payButton = (Button) view.findViewById(R.id.btn_pay);
		// The label is set on every bind, so the button never shows whatever text the layout
		// holds.
		payButton.setText(R.string.label_supplement_pay);
		// Constant-first equals means a null verify or pay state hides the button instead of
		// throwing.
		payButton.setVisibility("pass".equals(order.getVerifyState()) && "wait".equals(order.getPayState()) ? View.VISIBLE : View.GONE);

		// 行、订单行与补款按钮的点击，交给界面按控件区分
		reportClicks(order, view, view.findViewById(R.id.tr_jump), payButton);
	}
}
