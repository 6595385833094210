/*
 * Form for creating or editing one receiver address. When started with an "address" extra, init
 * fills the fields and keeps the address id as the receiver-name field's tag; without the extra
 * the tag stays null. submitAddress checks the fields in a fixed order, builds a ReceiverInfo and,
 * after confirmation, sends command 3302. On "success", render returns RESULT_CODE_EDIT and
 * finishes. Choosing a province reloads the city box through DialogUtils.loadCities.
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
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.jlc.ui.module.ImageCheck;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.StringUtils;

public class AddressEditActivity extends BaseActivity {

	/**
	 * This equals AddressActivity.RESULT_CODE_ADDRESS, which is the only result code that makes
	 * the list refresh.
	 */
	public static final int RESULT_CODE_EDIT = 1001;

	private EditText mReceiverNameEt;

	private EditText mLinkPhoneEt;

	private EditText mAddressDetailsEt;

	private ComboBox mAddressProvinceCb;

	private ComboBox mAddressCityCb;

	private ImageCheck mDefaultedIc;

	private Button mConfirmBt;

	private Button mCancelBt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.address_edit);

		mReceiverNameEt = (EditText) super.findViewById(R.id.txt_receiver_name);
		mLinkPhoneEt = (EditText) super.findViewById(R.id.txt_link_phone);
		mAddressDetailsEt = (EditText) super.findViewById(R.id.txt_address_details);
		mAddressProvinceCb = (ComboBox) super.findViewById(R.id.cb_address_province);
		mAddressCityCb = (ComboBox) super.findViewById(R.id.cb_address_city);
		mDefaultedIc = (ImageCheck) super.findViewById(R.id.ic_defaulted);

		mAddressProvinceCb
				.setOnItemSelectedListener(new ComboBox.OnItemSelectedListener() {
					@Override
					public void onItemSelected(ComboBox comboBox,
							InvoiceType item) {
						// The city list is rebuilt from the value of the selected province item.
						DialogUtils.loadCities(item.getValue(), mAddressCityCb);
					}
				});
		mConfirmBt = (Button) super.findViewById(R.id.btn_confirm);
		mConfirmBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submitAddress();
			}
		});
		mCancelBt = (Button) super.findViewById(R.id.btn_cancel);
		mCancelBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cancelEdit();
			}
		});

		init();
	}

	@Override
	public void init() {
		DialogUtils.showLoading(this);

		ReceiverInfo addressInfo = (ReceiverInfo) super.getIntent().getSerializableExtra("address");
		if (addressInfo != null) {
			// The tag carries the id that submitAddress reads back. A null tag means the save
			// creates a new address.
			mReceiverNameEt.setTag(addressInfo.getId());
			mReceiverNameEt.setText(addressInfo.getReceiverName());
			mLinkPhoneEt.setText(addressInfo.getPhone());
			mAddressDetailsEt.setText(addressInfo.getDetails());
			mDefaultedIc.setChecked(addressInfo.getDefault());
			mAddressProvinceCb.setValue(addressInfo.getProvince());
			// Cities for the stored province are loaded before the city value is set, the same
			// order the province listener follows.
			DialogUtils.loadCities(addressInfo.getProvince(), mAddressCityCb);
			mAddressCityCb.setValue(addressInfo.getCity());
		}

		DialogUtils.hideLoading(this);
	}

	@Override
	public void render(Object[] params) {
		String flag = (String) params[1];

		// Only a "session_valid" response carries a result string in params[2].
		if (flag.equals("session_valid")) {
			String result = (String) params[2];
			if (result.equals("success")) {
				Toast.makeText(this, R.string.note_save_success,
						Toast.LENGTH_SHORT).show();

				Intent mIntent = new Intent();
				mIntent.putExtra("message", "success");
				// The "message" extra is set, but AddressActivity acts only on the result code.
				super.setResult(RESULT_CODE_EDIT, mIntent);
				super.finish();
			} else if (result.equals("forbid")) {
				Toast.makeText(this, R.string.note_save_forbid,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.note_save_fail, Toast.LENGTH_SHORT)
						.show();
			}
		} else if (flag.equals("communicate_error")) {
			Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT)
					.show();
		} else {
			Toast.makeText(this, R.string.system_server_error,
					Toast.LENGTH_SHORT).show();
		}

		// This re-enables the navigation that onConfirm disabled, whatever the outcome.
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}

	@Override
	public void refresh() {
		clearForm();
		// clearForm clears the id tag, but init reads the launch intent again, so an edit screen
		// gets its original values back and an insert screen stays blank.
		init();
	}

	private void clearForm() {
		mReceiverNameEt.setTag(null);
		mReceiverNameEt.setText("");
		mLinkPhoneEt.setText("");
		mAddressDetailsEt.setText("");
		mDefaultedIc.setChecked(false);
		mAddressProvinceCb.resetValue();
		mAddressCityCb.resetValue();
		// Clearing the items leaves no city to choose until a province is selected.
		mAddressCityCb.setItems(null);
	}

	private void submitAddress() {
		DialogUtils.hideKeyboard(this);
		final Integer addressId = (Integer) mReceiverNameEt.getTag();
		final String receiverName = mReceiverNameEt.getText().toString();
		final String linkPhone = mLinkPhoneEt.getText().toString();
		final String addressProvince = mAddressProvinceCb.getValue();
		final String addressCity = mAddressCityCb.getValue();
		final String addressDetails = mAddressDetailsEt.getText().toString();
		final Boolean defaulted = mDefaultedIc.getChecked();
		// The checks run top to bottom and stop at the first failure, showing a prompt and moving
		// focus to that field.
		if (StringUtils.isEmpty(receiverName)) {
			Toast.makeText(this, R.string.prompt_receiver_name,
					Toast.LENGTH_SHORT).show();
			mReceiverNameEt.requestFocus();
			return;
		} else if (StringUtils.isEmpty(linkPhone)) {
			Toast.makeText(this, R.string.prompt_link_phone, Toast.LENGTH_SHORT)
					.show();
			mLinkPhoneEt.requestFocus();
			return;
		} else if (linkPhone.trim().length() < 11) {
			Toast.makeText(this, R.string.prompt_mobile_format,
					Toast.LENGTH_SHORT).show();
			mLinkPhoneEt.requestFocus();
			return;
		} else if (StringUtils.isEmpty(addressProvince)) {
			Toast.makeText(this, R.string.prompt_choose_province,
					Toast.LENGTH_SHORT).show();
			mAddressProvinceCb.requestFocus();
			return;
		} else if (StringUtils.isEmpty(addressCity)) {
			Toast.makeText(this, R.string.prompt_choose_city, Toast.LENGTH_SHORT)
					.show();
			mAddressCityCb.requestFocus();
			return;
		} else if (StringUtils.isEmpty(addressDetails)) {
			Toast.makeText(this, R.string.prompt_address_details,
					Toast.LENGTH_SHORT).show();
			mAddressDetailsEt.requestFocus();
			return;
		}

		// The object is built before the dialog appears, so the values saved are those present
		// when Confirm was tapped.
		final ReceiverInfo addressInfo = new ReceiverInfo();
		addressInfo.setId(addressId);
		addressInfo.setReceiverName(receiverName);
		addressInfo.setPhone(linkPhone);
		addressInfo.setProvince(addressProvince);
		addressInfo.setCity(addressCity);
		addressInfo.setDetails(addressDetails);
		addressInfo.setDefault(defaulted);

		DialogUtils.showConfirm(this, R.string.confirm_save,
				new ConfirmCallback() {
					@Override
					public void onConfirm(Context context) {
						TitleHeader.setNavigationEnabled(AddressEditActivity.this, null, false);
						DialogUtils.showLoading(AddressEditActivity.this);

						ServerRequest request = new ServerRequest(3302, 1002);
						request.put("address", addressInfo);
						RequestDispatcher.dispatch(AddressEditActivity.this, request);
					}
				});
	}

	private void cancelEdit() {
		// back() finishes without calling setResult, so AddressActivity does not refresh.
		super.back();
	}

}
