/*
 * Shows one supplement order read-only, using the DebtOrder passed in the "debtOrder" extra by
 * SupplementListActivity. init writes each field into its TextView, and three helpers turn order
 * type, review state and payment state codes into labels. No server request is made, so render is
 * empty and refresh only repeats init.
 */
package com.mivato.jlc.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.DebtOrder;
import com.mivato.jlc.util.utils.DateUtils;

/**
 * 补款详情
 */
public class SupplementDetailsActivity extends BaseActivity {
	private DebtOrder debtOrder;  //补款订单对象
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.supplement_details);
		// 获取补款订单信息
		this.debtOrder = (DebtOrder)super.getIntent().getSerializableExtra("debtOrder");
		init();
	}
	
	@Override
	public void init() {
		// 下单类型
		((TextView)super.findViewById(R.id.tv_order_type)).setText(this.orderTypeText());
		// 下单时间
		((TextView)super.findViewById(R.id.tv_order_date)).setText(DateUtils.format(this.debtOrder.getOrderDate(), "yyyy-MM-dd HH:mm:ss"));
		// 文件名称
		((TextView)super.findViewById(R.id.tv_file_name)).setText(this.debtOrder.getFileName());
		//订单金额
		((TextView)super.findViewById(R.id.tv_order_money)).setText(String.valueOf(debtOrder.getOrderMoney()));
		// 补款金额
		((TextView)super.findViewById(R.id.tv_debt_money)).setText(String.valueOf(this.debtOrder.getDebtMoney()));
		// 补款类型
		((TextView)super.findViewById(R.id.tv_debt_type)).setText(this.debtOrder.getDebtType());
		// 审核状态
		((TextView)super.findViewById(R.id.tv_verify_state)).setText(this.verifyStateText());
		// 支付状态
		((TextView)super.findViewById(R.id.tv_defray_state)).setText(this.defrayStateText());
		// 补款原因
		((TextView)super.findViewById(R.id.tv_debt_reason)).setText(this.debtOrder.getDebtReason());
	}

	@Override
	public void render(Object[] data) {
		
	}
	
	@Override
	public void refresh() {
		this.init();
	}
	
	/**
	 * 下单类型
	 */
	private String orderTypeText() {
		String label = "";
		if ("1".equals(this.debtOrder.getOrderType())) {
			label = super.getString(R.string.label_order_examp);
		} else if ("2".equals(this.debtOrder.getOrderType())) {
			label = super.getString(R.string.label_order_steel);
		} else if("0".equals(this.debtOrder.getOrderType())){
			label = super.getString(R.string.label_order_batch);
		}
		return label;
	}

	/**
	 * 审核状态
	 */
	private CharSequence verifyStateText() {
		Spanned text = null;
		if (this.debtOrder.getVerifyState().equals("pass")) { // 审核通过
			text = Html.fromHtml("<font color='#4B8D00'>\u5ba1\u6838\u901a\u8fc7</font>");
		} else if (this.debtOrder.getVerifyState().equals("no")) { // 审核未通过
			text = Html.fromHtml("<font color='red'>\u5ba1\u6838\u672a\u901a\u8fc7</font>");
		} else if (this.debtOrder.getVerifyState().equals("wait")) { // 待审核
			text = Html.fromHtml("<font color='blue'>\u5f85\u5ba1\u6838</font>");
		}
		return text;
	}
	
	/**
	 * 支付状态
	 */
	private CharSequence defrayStateText() {
		CharSequence text = null;
		if (this.debtOrder.getPayState().equals("done")) { // 已完成
			text = Html.fromHtml("<font color='#4B8D00'>" + getResources().getString(R.string.text_pay_done) + "</font>");
		} else if (this.debtOrder.getPayState().equals("wait")) { // 待支付
			text = Html.fromHtml("<font color='red'>" + getResources().getString(R.string.text_pay_no) + "</font>");
		}
		return text;
	}
}
