/*
 * Shows the details of one deposit record, requested with service code 6008 for the rechargeId
 * passed in the launching intent. onCreate binds the views and calls init, which sends the
 * request. render fills the fixed fields, then calls fillField for each optional field to hide its
 * table row, and its divider row, when the value is empty. It hides the whole details table when
 * no child row stays visible. If the record is null, the empty view is shown; if the request
 * fails, a toast is shown. refresh sends the request again.
 */
package com.mivato.jlc.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.DepositRecord;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.DateUtils;
import com.mivato.jlc.util.utils.StringUtils;

public class ImprestInquireDetailsActivity extends BaseActivity
{
	private TextView emptyView;
	private TextView rechargeMoneyView;
	private TextView approveStatusView;
	private TextView isArriveView;
	private TextView rechargeTypeView;
	private TextView handlingChargeView;
	private TextView needMoneyView;
	private TextView writeDateView;
	private TableLayout detailsTable;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.imprest_inquire_details);

		emptyView = (TextView) super.findViewById(R.id.tv_empty);
		rechargeMoneyView = (TextView) super.findViewById(R.id.tv_recharge_money);
		approveStatusView = (TextView) super.findViewById(R.id.tv_approve_status);
		isArriveView = (TextView) super.findViewById(R.id.tv_is_arrive);
		rechargeTypeView = (TextView) super.findViewById(R.id.tv_recharge_type);
		handlingChargeView = (TextView) super.findViewById(R.id.tv_handling_charge);
		needMoneyView = (TextView) super.findViewById(R.id.tv_need_money);
		writeDateView = (TextView) super.findViewById(R.id.tv_write_date);
		detailsTable = (TableLayout) super.findViewById(R.id.tl_details);
		
		init();
	}

	@Override
	public void init()
	{
		// 设置导航栏按钮不可点击
		TitleHeader.setNavigationEnabled(this, null, false);
		// 显示进度对话框
		DialogUtils.showLoading(this);
		// 发送充值明细详情查询请求
		ServerRequest request = new ServerRequest(6008, 1002);
		// getStringExtra returns null when the intent has no "rechargeId" extra;
		// ImprestInquireActivity sets it from the tapped record.
		request.put("rechargeId", super.getIntent().getStringExtra("rechargeId"));
		RequestDispatcher.dispatch(this, request);
	}

	@Override
	public void render(Object[] response)
	{
		// The second element is the result string; on success, the third element holds the record.
		String result = (String) response[1];

		// 请求业务成功
		if (result.equals("session_valid"))
		{
			// 充值明细记录
			DepositRecord detail = (DepositRecord) response[2];
			// A null record means no details, so only the empty view is shown and the other fields
			// keep their previous content.
			if (detail != null) {
				emptyView.setVisibility(View.GONE);
				// getRechargeMoney is dereferenced directly, so the record must carry a money
				// value.
				rechargeMoneyView.setText(detail.getRechargeMoney().toString() + this.getString(R.string.label_yuan));
				approveStatusView.setText(detail.getApproveStatus());
				// isArrive is unboxed with booleanValue, so a null flag would throw; true and
				// false map to two different string resources.
				isArriveView.setText(this.getString(detail.isArrive().booleanValue() ? R.string.text_transfer_doney : R.string.text_transfer_donen));
				rechargeTypeView.setText(detail.getRechargeType());
				writeDateView.setText(DateUtils.format(detail.getWriteDate(), "yyyy-MM-dd HH:mm:ss"));
				// A null charge is passed on as null, not concatenated, because null + label would
				// produce the text "null" followed by the label and keep the row visible.
				fillField(handlingChargeView, R.id.tr_handling_charge, R.id.tr_line_handling_charge, 
						StringUtils.asString(detail.getHandlingCharge() == null ? (Object) null : (Object) (detail.getHandlingCharge() + this.getString(R.string.label_yuan))));
				fillField(needMoneyView, R.id.tr_need_money, R.id.tr_line_need_money,
						StringUtils.asString(detail.getNeedMoney() == null ? (Object) null : (Object) (detail.getNeedMoney() + this.getString(R.string.label_yuan))));
				// These text views are looked up on every render instead of being cached in
				// fields.
				fillField((TextView) super.findViewById(R.id.tv_deal_person), 
						R.id.tr_deal_person, R.id.tr_line_deal_person, detail.getDealPerson());
				fillField((TextView) super.findViewById(R.id.tv_into_bank_name), 
						R.id.tr_into_bank_name, R.id.tr_line_into_bank_name, detail.getIntoBankName());
				fillField((TextView) super.findViewById(R.id.tv_into_account_number), 
						R.id.tr_into_account_number, R.id.tr_line_into_account_number, detail.getIntoAccountNumber());
				fillField((TextView) super.findViewById(R.id.tv_rout_bank_name), 
						R.id.tr_rout_bank_name, R.id.tr_line_rout_bank_name, detail.getRoutBankName());
				// Passing 0 tells fillField that this last row has no divider row, so no lookup is
				// made for one.
				fillField((TextView) super.findViewById(R.id.tv_rout_account_number), 
						R.id.tr_rout_account_number, 0, detail.getRoutAccountNumber());
				// The loop stops at the first visible child; if fillField hid every row, none is
				// found and the table is hidden.
				boolean emptyDetailsTable = true;
				for (int i=0, n=detailsTable.getChildCount(); i<n; i++) {
					View row = detailsTable.getChildAt(i);
					if (row.getVisibility() == View.VISIBLE) {
						emptyDetailsTable = false;
						break;
					}
				}
				// The table is set visible explicitly because an earlier render may have hidden
				// it.
				if (emptyDetailsTable) {
					detailsTable.setVisibility(View.GONE);
				} else {
					detailsTable.setVisibility(View.VISIBLE);
				}
			} else {
				// Setting the empty view visible undoes the GONE set by an earlier successful
				// render.
				emptyView.setVisibility(View.VISIBLE);
			}
		}
		// 请求业务失败
		else
		{
			// 显示通信错误信息
			if (result.equals("communicate_error"))
			{
				Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
			}
			// 显示提交错误信息
			else
			{
				Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
			}
		}

		// 设置导航栏按钮可点击
		TitleHeader.setNavigationEnabled(this, null, true);
		// 隐藏进度对话框
		DialogUtils.hideLoading(this);
	}
	
	/**
	 * fillField hides a row when the value is empty and otherwise writes the value into the field.
	 * Rows are only ever set to GONE here and never made visible again, so a row hidden once stays
	 * hidden for the life of the activity.
	 */
	private void fillField(TextView field, int textRowId, int lineRowId, String value) {
		if (StringUtils.isEmpty(value)) {
			super.findViewById(textRowId).setVisibility(View.GONE);
			if (lineRowId != 0) {
				super.findViewById(lineRowId).setVisibility(View.GONE);
			}
		} else {
			// The divider under the into-account-number row is hidden even when that field has a
			// value.
			if (lineRowId == R.id.tr_line_into_account_number) {
				super.findViewById(lineRowId).setVisibility(View.GONE);
			}
			field.setText(value);
		}
	}

	@Override
	public void refresh()
	{
		// refresh only re-sends the request; the views keep their current content until render
		// runs.
		this.init();
	}
}
