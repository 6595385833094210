/*
 * Shows the amounts that can be invoiced for two invoice kinds and lets the user start an invoice
 * request for either kind. init dispatches request 3204. render then fills two panels of money
 * fields from msg[2] and msg[3], stores each panel's total, and hides a button when its total is
 * zero. It also fills five notice lines from msg[4] as HTML. A button click sends a total and a
 * kind constant to InvoiceInfoVerifyActivity, and an OK result from that screen reloads the
 * amounts.
 */
package com.mivato.jlc.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.InvoiceInfo;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;

import java.math.BigDecimal;

/**
 * 发票开票信息预览
 */
public class InvoiceNotifyActivity extends BaseActivity {

	/**
	 * Kind values passed as the "invoiceType" extra.
	 */
	public static final String INVOICE_TYPE_JIDA = "jida";
	public static final String INVOICE_TYPE_ZZHI = "zzhi";

	/**
	 * jidaTotal holds the msg[2] total, which is shown in the tv_zzhi panel. zzhiTotal holds the
	 * msg[3] total, which is shown in the tv_jida panel. Both stay null until the first 3204 reply
	 * arrives.
	 */
	private BigDecimal jidaTotal;
	private BigDecimal zzhiTotal;

	private String invoiceType = null;

	private Button zzhiButton;
	private Button jidaButton;

	/**
	 * Shared by both kind buttons; the clicked view's id decides which kind and which total are
	 * sent.
	 */
	private View.OnClickListener typeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			BigDecimal value = null;

			switch (v.getId()) {
			// btn_jida sends zzhiTotal, the msg[3] total shown in the tv_jida panel. btn_zzhi
			// sends jidaTotal, the msg[2] total shown in the tv_zzhi panel.
			case R.id.btn_jida:
				invoiceType = INVOICE_TYPE_JIDA;
				value = zzhiTotal;
				break;
			case R.id.btn_zzhi:
				invoiceType = INVOICE_TYPE_ZZHI;
				value = jidaTotal;
				break;
			}

			// A click before the amounts have loaded finds a null total and does nothing, although
			// invoiceType has already been assigned.
			if (value == null) {
				return;
			}

			Intent intent = new Intent(InvoiceNotifyActivity.this, InvoiceInfoVerifyActivity.class);
			intent.putExtra("totalMoney", value.toString());
			intent.putExtra("invoiceType", invoiceType);
			// Request code 123 is matched in onActivityResult, which reloads the amounts when the
			// verify screen returns RESULT_OK.
			startActivityForResult(intent, 123);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.invoice_notify);
		this.zzhiButton = (Button) findViewById(R.id.btn_zzhi);
		this.zzhiButton.setOnClickListener(typeClickListener);
		this.jidaButton = (Button) findViewById(R.id.btn_jida);
		this.jidaButton.setOnClickListener(typeClickListener);

		init();
	}

	@Override
	public void init() {
		TitleHeader.setNavigationEnabled(this, null, false);

		DialogUtils.showLoading(this);
		ServerRequest request = new ServerRequest(3204, 1002);
		RequestDispatcher.dispatch(this, request);
	}

	@Override
	public void render(Object[] msg) {
		int msgId = (Integer) msg[0];
		String status = (String) msg[1];

		if (status.equals("session_valid")) {
			if (msgId == 3204) {
				InvoiceInfo invoiceInfo = (InvoiceInfo) msg[2];
				((TextView) super.findViewById(R.id.tv_zzhi_pcb_money)).setText(super.getString(R.string.money_sign)
						+ invoiceInfo.getPcbMoney().toString());
				((TextView) super.findViewById(R.id.tv_zzhi_steel_money)).setText(super
						.getString(R.string.money_sign) + invoiceInfo.getSteelMoney().toString());
				((TextView) super.findViewById(R.id.tv_zzhi_smt_money)).setText(super.getString(R.string.money_sign)
						+ invoiceInfo.getSmtMoney().toString());
				((TextView) super.findViewById(R.id.tv_zzhi_total_money)).setText(super.getString(R.string.money_sign)
						+ invoiceInfo.getTotalMoney().toString());
				this.jidaTotal = invoiceInfo.getTotalMoney();
				// The zzhi button is hidden when the tv_zzhi panel total equals BigDecimal.ZERO,
				// so a kind with nothing to invoice offers no button.
				this.zzhiButton.setVisibility(jidaTotal.equals(BigDecimal.ZERO) ? View.GONE : View.VISIBLE);

				invoiceInfo = (InvoiceInfo) msg[3];
				((TextView) super.findViewById(R.id.tv_jida_pcb_money)).setText(super.getString(R.string.money_sign)
						+ invoiceInfo.getPcbMoney().toString());
				((TextView) super.findViewById(R.id.tv_jida_steel_money)).setText(super
						.getString(R.string.money_sign) + invoiceInfo.getSteelMoney().toString());
				((TextView) super.findViewById(R.id.tv_jida_smt_money)).setText(super.getString(R.string.money_sign)
						+ invoiceInfo.getSmtMoney().toString());
				((TextView) super.findViewById(R.id.tv_jida_total_money)).setText(super.getString(R.string.money_sign)
						+ invoiceInfo.getTotalMoney().toString());
				this.zzhiTotal = invoiceInfo.getTotalMoney();
				this.jidaButton.setVisibility(zzhiTotal.equals(BigDecimal.ZERO) ? View.GONE : View.VISIBLE);

				// msg[4] must hold at least five strings; each one is rendered as HTML into its
				// own notice line.
				String[] attentions = (String[]) msg[4];
				((TextView) super.findViewById(R.id.tv_attention_0)).setText(Html.fromHtml(attentions[0]));
				((TextView) super.findViewById(R.id.tv_attention_1)).setText(Html.fromHtml(attentions[1]));
				((TextView) super.findViewById(R.id.tv_attention_2)).setText(Html.fromHtml(attentions[2]));
				((TextView) super.findViewById(R.id.tv_attention_3)).setText(Html.fromHtml(attentions[3]));
				((TextView) super.findViewById(R.id.tv_attention_4)).setText(Html.fromHtml(attentions[4]));
			}
		} else if (status.equals("communicate_error")) {
			Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
		}

		// Runs for every reply, unlocking navigation and hiding the loading dialog that init
		// showed.
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}

	@Override
	public void refresh() {
		init();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
			refresh();
		}
	}
}
