/*
 * Lets the user pick an invoice type and returns it to the caller through setResult. It works in
 * two modes chosen by the "goData" extra: when true, rows come from the serializable "invtypes"
 * array already in the intent; otherwise init asks the server (request 3211, with the "orderType"
 * extra) and render builds rows from the returned InvoiceInfo list. Both paths inflate the same
 * row layout and attach the shared touchListener. In each row the ImageCheck tag holds an
 * InvoiceType in the first mode and a whole InvoiceInfo in the second. The listener reads the same
 * flag to know which kind of tag to expect.
 */
package com.mivato.jlc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.InvoiceInfo;
import com.mivato.jlc.entity.InvoiceType;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.module.ImageCheck;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;

import java.util.List;

/**
 * 开具发票类型页面逻辑类
 */
public class InvoiceTypeActivity extends BaseActivity {
	/**
	 * Used as the result code when a picked type is sent back to the caller.
	 */
	public static final int RESULT_CODE_INVTYPE		= 1001;
	
	private LinearLayout container;
	
	/**
	 * Attached to child 1 of each row. On ACTION_UP it checks that row, builds the result intent
	 * and closes the page. It returns false so the touch is not consumed.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ImageCheck icCheck = (ImageCheck) view.findViewById(R.id.ic_choose);
				icCheck.setChecked(true);
				InvoiceType invtype = null;
				InvoiceInfo invoice = null;
				// The flag must match the mode used in onCreate, because the tag was set as an
				// InvoiceType in bindInvoiceTypes and as an InvoiceInfo in render.
				if (getIntent().getBooleanExtra("goData", false)) {
					invtype = (InvoiceType) icCheck.getTag();
				} else {
					invoice = (InvoiceInfo) icCheck.getTag();
					invtype = invoice.getInvoiceType();
				}
				// The name is the text before the first "|". For example, a detail of "A|B|C|D"
				// gives the name "A". The detail must contain "|", since indexOf returning -1
				// would make substring throw.
				invtype.setName(invtype.getDetail().substring(0, invtype.getDetail().indexOf("|")));
				Intent intent = new Intent();
				intent.putExtra("invtype", invtype);
				// In goData mode invoice is still null here, so the caller receives a null
				// "invoice" extra.
				intent.putExtra("invoice", invoice);
				setResult(RESULT_CODE_INVTYPE, intent);
				finish();
			}
			return false;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.invoice_type);
		container = (LinearLayout) super.findViewById(R.id.ll_invoice);
		// In goData mode no request is sent and the rows are built at once from the intent.
		if (getIntent().getBooleanExtra("goData", false)) {
			bindInvoiceTypes();
		} else {
			init();
		}
	}
	
	@Override
	public void init() {
		DialogUtils.showLoading(this);
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		
		Integer requestCode = 3211;
		Integer resultCode = 1002;
		ServerRequest request = new ServerRequest(requestCode, resultCode);
		request.put("orderType", super.getIntent().getStringExtra("orderType"));
		
		RequestDispatcher.dispatch(this, request);
	}
	
	private void bindInvoiceTypes() {
		container.removeAllViews();
		// A missing extra leaves the container empty, with no message shown.
		Object[] invtypes = (Object[]) getIntent().getSerializableExtra("invtypes");
		if (invtypes != null) {
			String value = getIntent().getStringExtra("invtype");
			int length = invtypes.length;
			for (int i = 0; i < length; i++) {
				View view = LayoutInflater.from(this).inflate(R.layout.invoice_type_item, null);
				InvoiceType invtype = (InvoiceType) invtypes[i];
				ImageCheck icCheck = (ImageCheck) view.findViewById(R.id.ic_choose);
				icCheck.setValue(invtype.getValue());
				icCheck.setTag(invtype);
				// The row whose value equals the "invtype" extra starts checked. If no row
				// matches, or the extra is absent, none is checked.
				icCheck.setChecked(invtype.getValue().equals(value));
				// Full-width commas become ASCII commas, then the text is split on "|". For
				// example, "A|B|C|D" gives four parts shown as type, travel, tax rate and unit.
				// Fewer than three separators would make detail[3] throw.
				String[] detail = invtype.getDetail().replaceAll("，", ",").split("\\|");
				((TextView) view.findViewById(R.id.tv_invoice_type)).setText(detail[0]);
				((TextView) view.findViewById(R.id.tv_invoice_travel)).setText(super.getString(R.string.tag_invoice_travel) + detail[1]);
				((TextView) view.findViewById(R.id.tv_invoice_taxcess)).setText(super.getString(R.string.tag_invoice_taxcess) + detail[2]);
				((TextView) view.findViewById(R.id.tv_invoice_unit)).setText(super.getString(R.string.tag_invoice_unit) + detail[3]);
				ViewGroup group = (ViewGroup) view;
				// The listener receives child 1 as its view and searches for ic_choose inside it,
				// so the check box must sit in that child of the row layout.
				group.getChildAt(1).setOnTouchListener(touchListener);
				container.addView(view);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void render(Object[] results) {
		Integer requestCode = (Integer) results[0];
		String result = (String) results[1];

		// 根据执行结果提示信息
		if (result.equals("session_valid")) {
			if (requestCode == 3211) {
				// Here the tag is the whole InvoiceInfo, so the caller gets both the invoice and
				// its type back.
				List<InvoiceInfo> invoices = (List<InvoiceInfo>) results[2];
				container.removeAllViews();
				if (invoices != null) {
					String value = getIntent().getStringExtra("invtype");
					int length = invoices.size();
					for (int i = 0; i < length; i++) {
						View view = LayoutInflater.from(this).inflate(R.layout.invoice_type_item, null);
						InvoiceType invtype = invoices.get(i).getInvoiceType();
						ImageCheck icCheck = (ImageCheck) view.findViewById(R.id.ic_choose);
						icCheck.setValue(invtype.getValue());
						icCheck.setTag(invoices.get(i));
						icCheck.setChecked(invtype.getValue().equals(value));
						String[] detail = invtype.getDetail().replaceAll("，", ",").split("\\|");
						((TextView) view.findViewById(R.id.tv_invoice_type)).setText(detail[0]);
						((TextView) view.findViewById(R.id.tv_invoice_travel)).setText(super.getString(R.string.tag_invoice_travel) + detail[1]);
						((TextView) view.findViewById(R.id.tv_invoice_taxcess)).setText(super.getString(R.string.tag_invoice_taxcess) + detail[2]);
						((TextView) view.findViewById(R.id.tv_invoice_unit)).setText(super.getString(R.string.tag_invoice_unit) + detail[3]);
						ViewGroup group = (ViewGroup) view;
						group.getChildAt(1).setOnTouchListener(touchListener);
						container.addView(view);
					}
				}
			}
		} else if (result.equals("communicate_error")) {
			Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
		}
		
		// This runs for success and for both error toasts alike.
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}

	@Override
	public void refresh() {
	}

}
