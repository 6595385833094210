/*
 * Lets the user view and edit the receiver details used for invoices. On creation it wires the
 * province box to reload the city box and sets up the two buttons; then init locks navigation,
 * shows a loading dialog and dispatches request 3206. render matches msg[0] against the request
 * ids and reads msg[1] as a status: for 3206 it fills the form, and for 3207 it reports the save.
 * submit validates the form and, once the user confirms, dispatches 3207.
 */
package com.mivato.jlc.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.InvoiceType;
import com.mivato.jlc.entity.ReceiverInfo;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.StringUtils;

/**
 * 发票信息维护
 */
public class InvoiceModifiedActivity extends BaseActivity {

	/**
	 * Result code passed to setResult after a successful save, together with a "message" extra of
	 * "success". It is used in place of Activity.RESULT_OK.
	 */
	public static final int RESULT_CODE_INVOICE = 1001;

	private EditText nameInput;
	private EditText phoneInput;
	private EditText addressInput;
	private ComboBox provinceBox;
	private ComboBox cityBox;

	private Button confirmButton;
	private Button cancelButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.invoice_modified);

		this.nameInput = (EditText) super.findViewById(R.id.txt_receive_name);
		this.phoneInput = (EditText) super.findViewById(R.id.txt_receive_phone);
		this.addressInput = (EditText) super.findViewById(R.id.txt_address_details);
		this.provinceBox = (ComboBox) super.findViewById(R.id.cb_address_province);
		this.cityBox = (ComboBox) super.findViewById(R.id.cb_address_city);
		this.confirmButton = (Button) super.findViewById(R.id.btn_confirm);
		this.cancelButton = (Button) super.findViewById(R.id.btn_cancel);

		// Choosing a province reloads the city box with the cities for that province's value, so
		// the city choices follow the chosen province.
		this.provinceBox.setOnItemSelectedListener(new ComboBox.OnItemSelectedListener() {

			@Override
			public void onItemSelected(ComboBox view, InvoiceType type) {
				DialogUtils.loadCities(type.getValue(), cityBox);
			}

		});
		this.confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		this.cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		// init runs last, after every view field and listener is set, because render writes into
		// those fields.
		init();
	}

	@Override
	public void init() {
		TitleHeader.setNavigationEnabled(this, null, false);

		DialogUtils.showLoading(this);
		ServerRequest request = new ServerRequest(3206, 1002);
		RequestDispatcher.dispatch(this, request);
	}

	@Override
	public void render(Object[] msg) {
		// msg[1] is read as the status for every reply, but msg[0] is cast only inside the
		// session_valid branch, so error replies need no id.
		String status = (String) msg[1];

		if (status.equals("session_valid")) {
			int msgId = (Integer) msg[0];
			if (msgId == 3206) {
				ReceiverInfo info = (ReceiverInfo) msg[2];
				this.addressInput.setText(info.getDetails());
				this.nameInput.setText(info.getReceiverName());
				this.phoneInput.setText(info.getPhone());

				// The province is set and its cities are loaded before the city value is set, so
				// the saved city is applied against that province's list.
				this.provinceBox.setValue(info.getProvince());
				DialogUtils.loadCities(info.getProvince(), this.cityBox);
				this.cityBox.setValue(info.getCity());
			} else if (msgId == 3207) {
				String result = (String) msg[2];

				if (result.equals("success")) {
					Intent intent = super.getIntent();
					// A caller that starts this screen with the boolean extra "ignore" set to true
					// keeps the user here with a toast. Without the extra the default is false, so
					// the screen returns RESULT_CODE_INVOICE and closes.
					if (intent.getBooleanExtra("ignore", false)) {
						Toast.makeText(this, R.string.note_save_success, Toast.LENGTH_SHORT).show();
					} else {
						intent = new Intent();
						intent.putExtra("message", "success");
						setResult(RESULT_CODE_INVOICE, intent);
						finish();
					}
				} else {
					Toast.makeText(this, R.string.note_save_fail, Toast.LENGTH_SHORT).show();
				}
			}

		} else if (status.equals("communicate_error")) {
			Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
		}

		// Runs for every reply, whatever its id or status, and undoes the navigation lock and
		// loading dialog set before dispatch.
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}

	@Override
	public void refresh() {
		init();
	}

	/**
	 * Fields are checked in the order name, address, province, city. The first empty one gets a
	 * prompt toast and focus, and nothing is sent. Phone is not checked, so an empty phone is
	 * saved as an empty string.
	 */
	private void submit() {
		DialogUtils.hideKeyboard(this);

		String name = this.nameInput.getText().toString();
		String phone = this.phoneInput.getText().toString();
		String address = this.addressInput.getText().toString();
		String province = this.provinceBox.getValue();
		String city = this.cityBox.getValue();
		if (StringUtils.isEmpty(name)) {
			Toast.makeText(this, R.string.prompt_invoice_name, Toast.LENGTH_SHORT).show();
			this.nameInput.requestFocus();
		} else if (StringUtils.isEmpty(address)) {
			Toast.makeText(this, R.string.prompt_address_details, Toast.LENGTH_SHORT).show();
			this.addressInput.requestFocus();
		} else if (StringUtils.isEmpty(province)) {
			Toast.makeText(this, R.string.prompt_choose_province, Toast.LENGTH_SHORT).show();
			this.provinceBox.requestFocus();
		} else if (StringUtils.isEmpty(city)) {
			Toast.makeText(this, R.string.prompt_choose_city, Toast.LENGTH_SHORT).show();
			this.cityBox.requestFocus();
		} else {
			// receiver is final so the confirm callback can capture it. Request 3207 is only built
			// and dispatched if the user confirms the dialog.
			final ReceiverInfo receiver = new ReceiverInfo();
			receiver.setReceiverName(name);
			receiver.setPhone(phone);
			receiver.setDetails(address);
			receiver.setProvince(province);
			receiver.setCity(city);

			DialogUtils.showConfirm(this, R.string.confirm_save, new ConfirmCallback() {

				@Override
				public void onConfirm(Context context) {
					TitleHeader.setNavigationEnabled(InvoiceModifiedActivity.this, null, false);
					DialogUtils.showLoading(InvoiceModifiedActivity.this);
					ServerRequest request = new ServerRequest(3207, 1002);
					request.put("address", receiver);
					RequestDispatcher.dispatch(InvoiceModifiedActivity.this, request);
				}
			});
		}

	}

	private void goBack() {
		super.back();
	}
}
