/*
 * Loads one order's contact, receiver and express details from the server and lets the user edit
 * and resubmit them. onCreate wires the views and listeners and caches two express-company lists.
 * It then calls init, whose fetch reply arrives in render under command 2209; render fills the
 * form and stores the order. The province listener swaps the express list when the chosen province
 * crosses between local and non-local, and it relies on order and currentProvince having been set
 * by that render. submit validates the fields, asks for confirmation and dispatches an update; a
 * 2213 "success" reply sets RESULT_CODE_EDIT and finishes the screen.
 */
package com.mivato.jlc.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.InvoiceType;
import com.mivato.jlc.entity.ContactInfo2;
import com.mivato.jlc.entity.ReceiverInfo;
import com.mivato.jlc.entity.SteelInfo;
import com.mivato.jlc.logic.CacheQuery;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ExpressInfo;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.DateUtils;
import com.mivato.jlc.util.utils.StringUtils;

import java.util.List;

public class SteelAddressEditActivity extends BaseActivity {
	
	/**
	 * Serves as the result code set on a successful update, and the list screen also uses it as
	 * its request code; that screen refreshes only when both codes equal this value.
	 */
	public static final int RESULT_CODE_EDIT = 1001;
	
	private EditText orderLinkNameEdit;
	private EditText orderLinkPhoneEdit;
	private EditText receiverNameEdit;
	private EditText receiverPhoneEdit;
	private EditText addressDetailsEdit;
	private ComboBox provinceBox;
	private ComboBox cityBox;
	private ComboBox expressBox;
	private Button confirmButton;
	private Button cancelButton;
	private SteelInfo order;
	/**
	 * Province value last handled by the province listener; each new selection is compared with it
	 * to detect a switch between local and non-local provinces.
	 */
	private String currentProvince;
	/**
	 * Express-company items for local provinces, read once in onCreate before init so render can
	 * choose between this list and outExpressList.
	 */
	private List<InvoiceType> inExpressList;
	private List<InvoiceType> outExpressList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.steel_address_edit);
		
		orderLinkNameEdit = (EditText) super.findViewById(R.id.txt_order_link_name);
		orderLinkPhoneEdit = (EditText) super.findViewById(R.id.txt_order_link_phone);
		receiverNameEdit = (EditText) super.findViewById(R.id.txt_receiver_name);
		receiverPhoneEdit = (EditText) super.findViewById(R.id.txt_link_phone);
		addressDetailsEdit = (EditText) super.findViewById(R.id.txt_address_details);
		provinceBox = (ComboBox) super.findViewById(R.id.cb_address_province);
		cityBox = (ComboBox) super.findViewById(R.id.cb_address_city);
		expressBox = (ComboBox) super.findViewById(R.id.cb_express);
		// The express choice starts locked; the province listener unlocks it only when the current
		// company is not offered for the newly chosen province.
		expressBox.setEnabled(false);
		confirmButton = (Button) super.findViewById(R.id.btn_confirm);
		cancelButton = (Button) super.findViewById(R.id.btn_cancel);
		
		provinceBox.setOnItemSelectedListener(new ComboBox.OnItemSelectedListener() {

			@Override
			public void onItemSelected(ComboBox combo, InvoiceType item) {
				
				// Acts only when the province really changes, the old and new provinces differ in
				// local/non-local classification, and the order allows express editing; moving
				// between two local provinces keeps the current list and selection.
				if (!item.getValue().equals(currentProvince) && !(DialogUtils.isLocalProvince(currentProvince) == DialogUtils.isLocalProvince(item.getValue())) && order.isExpressEditable()) {
					
					if (DialogUtils.isLocalProvince(item.getValue())) {
						expressBox.setItems(inExpressList);
					} else {
						expressBox.setItems(outExpressList);
					}
					
					// If the previously selected company is missing from the new list, the
					// selection is cleared and the box unlocked so the user must pick again,
					// unless the new province equals the order's saved province.
					List<InvoiceType> list = expressBox.getItems();
					String value = expressBox.getValue();
					if (needChangeExpress(list, value)) {
						if (!order.getReceiverInfo().getProvince().equals(item.getValue())) {
							expressBox.setEnabled(true);
							expressBox.setSelect(-1);
							Toast.makeText(SteelAddressEditActivity.this, getString(R.string.note_modify_express), Toast.LENGTH_LONG).show();
						}
					}
				}
				
				// Updated only after the comparison above, so the next selection is compared
				// against this one.
				currentProvince = item.getValue();
				
				// Returning to the order's saved province restores the saved company and locks the
				// box again.
				if (order.getReceiverInfo().getProvince().equals(currentProvince)) {
					expressBox.setValue(order.getExpress().getCompanyValue());
					expressBox.setEnabled(false);
				}
				
				DialogUtils.loadCities(item.getValue(), cityBox);
			}
			
		});
		
		confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submit();
			}
			
		});;
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
			}
			
		});
		
		inExpressList = CacheQuery.queryItems(this, 13, 27, "in");
		outExpressList = CacheQuery.queryItems(this, 13, 27, "out");
		
		init();
	}
	
	/**
	 * Returns true when no item in the given list has the given value; an empty list, or a value
	 * that matches no item, yields true. The listener passes whichever list it has just set, not
	 * only the local one.
	 */
	public boolean needChangeExpress(List<InvoiceType> inExpressList, String value) {
		boolean needChange = true;
		for (InvoiceType type : inExpressList) {
			if (type.getValue().equals(value)) {
				needChange = false;
				break;
			}
		}
		return needChange;
	}

	@Override
	public void init() {
		Intent intent = super.getIntent();
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		ServerRequest request = new ServerRequest(2209, 1002);
		request.put("orderId", intent.getStringExtra("orderId"));
		RequestDispatcher.dispatch(this, request);
	}

	@Override
	public void render(Object[] result) {
		String actionResult = (String) result[1];
		if(actionResult.equals("session_valid")) {
			int command = (Integer) result[0];
			
			if (command == 2209) {
				SteelInfo order = (SteelInfo) result[2];

				this.order = order;
				
				// Keeps the express box locked until the user changes province.
				expressBox.setEnabled(false);
				
				TextView steelFileName = (TextView) super.findViewById(R.id.tv_steel_file);
				steelFileName.setText(order.getSteelFileName());
				
				TextView orderCode = (TextView) super.findViewById(R.id.tv_order_code);
				orderCode.setText(order.getOrderCode());
				
				TextView orderDate = (TextView) super.findViewById(R.id.tv_order_date);
				orderDate.setText(DateUtils.format(order.getOrderDate(), "yyyy-MM-dd HH:mm"));
				
				TextView orderStatus = (TextView) super.findViewById(R.id.tv_order_status);
				orderStatus.setText(order.getOrderStatus());
				
				ContactInfo2 contact = order.getContactInfo();
				orderLinkNameEdit.setText(contact.getOrderLinkName());
				orderLinkPhoneEdit.setText(contact.getOrderLinkPhone());
				
				ReceiverInfo receiverInfo = order.getReceiverInfo();
				receiverNameEdit.setText(receiverInfo.getReceiverName());
				receiverPhoneEdit.setText(receiverInfo.getPhone());
				addressDetailsEdit.setText(receiverInfo.getDetails());
				
				provinceBox.setValue(receiverInfo.getProvince());
				// Seeding currentProvince from the box makes the listener's first comparison run
				// against the loaded province.
				currentProvince = provinceBox.getValue();
				
				if (order.isProvinceEditable()) {
					provinceBox.setEnabled(true);
				} else {
					provinceBox.setEnabled(false);
				}
				// The city list for the saved province is filled before the saved city is selected
				// in it.
				DialogUtils.loadCities(receiverInfo.getProvince(), cityBox);
				cityBox.setValue(receiverInfo.getCity());
				
				// Uses the same local/non-local rule as the province listener to pick the express
				// list.
				if (DialogUtils.isLocalProvince(receiverInfo.getProvince())) {
					expressBox.setItems(inExpressList);
				} else {
					expressBox.setItems(outExpressList);
				}
				
				expressBox.setValue(order.getExpress().getCompanyValue());
				
			} else if (command == 2213) {
				String rs = (String) result[2];
				
				// On success, the result code and a "message" extra go back to the list screen,
				// which then refreshes; any other string is shown as-is as the error text.
				if ("success".equals(rs)) {
					Toast.makeText(this, R.string.note_update_success, Toast.LENGTH_SHORT).show();
					
					Intent intent = new Intent();
					intent.putExtra("message", "success");
					super.setResult(RESULT_CODE_EDIT, intent);
					super.finish();
				} else {
					Toast.makeText(this, rs, Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			if (actionResult.equals("communicate_error")) {
				Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
			}
		}
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}

	@Override
	public void refresh() {
		init();
	}
	
	/**
	 * Checks the fields in a fixed order and stops at the first failure, showing that field's
	 * prompt and focusing it; the update request is built only when every check passes.
	 */
	private void submit() {
		DialogUtils.hideKeyboard(this);
		
		String orderLinkName = orderLinkNameEdit.getText().toString();
		String orderLinkPhone = orderLinkPhoneEdit.getText().toString();
		String receiverName = receiverNameEdit.getText().toString();
		String receiverPhone = receiverPhoneEdit.getText().toString();
		String province = provinceBox.getValue();
		String city = cityBox.getValue();
		String express = expressBox.getValue();
		String addressDetails = addressDetailsEdit.getText().toString();
		
		if (StringUtils.isEmpty(express)) {
    		Toast.makeText(this, R.string.prompt_choose_express_company, Toast.LENGTH_SHORT).show();
    		expressBox.requestFocus();
    	} else if (StringUtils.isEmpty(orderLinkName)) {
    		Toast.makeText(this, R.string.prompt_order_linker, Toast.LENGTH_SHORT).show();
    		orderLinkNameEdit.requestFocus();
    	} else if (StringUtils.isEmpty(orderLinkPhone)) {
    		Toast.makeText(this, R.string.prompt_linker_phone, Toast.LENGTH_SHORT).show();
    		orderLinkPhoneEdit.requestFocus();
    	} else if (orderLinkPhone.trim().length() < 11) {
    		Toast.makeText(this, R.string.prompt_mobile_format, Toast.LENGTH_SHORT).show();
    		orderLinkPhoneEdit.requestFocus();
    	} else if (StringUtils.isEmpty(receiverName)) {
    		Toast.makeText(this, R.string.prompt_order_receiver, Toast.LENGTH_SHORT).show();
    		receiverNameEdit.requestFocus();
    	} else if (StringUtils.isEmpty(receiverPhone)) {
    		Toast.makeText(this, R.string.prompt_receiver_phone, Toast.LENGTH_SHORT).show();
    		receiverPhoneEdit.requestFocus();
    	} else if (receiverPhone.trim().length() < 11) {
    		Toast.makeText(this, R.string.prompt_mobile_format, Toast.LENGTH_SHORT).show();
    		receiverPhoneEdit.requestFocus();
    	} else if (StringUtils.isEmpty(province)) {
    		Toast.makeText(this, R.string.prompt_choose_province, Toast.LENGTH_SHORT).show();
    		provinceBox.requestFocus();
    	} else if (StringUtils.isEmpty(city)) {
    		Toast.makeText(this, R.string.prompt_choose_city, Toast.LENGTH_SHORT).show();
    		cityBox.requestFocus();
    	} else if (StringUtils.isEmpty(addressDetails)) {
    		Toast.makeText(this, R.string.prompt_address_details, Toast.LENGTH_SHORT).show();
    		addressDetailsEdit.requestFocus();
    	} else {
    		// Builds new entities from the form values instead of modifying the loaded order; only
    		// the contact, receiver, express company and order id are set.
    		ContactInfo2 contactInfo = new ContactInfo2();
			contactInfo.setOrderName(orderLinkName);
			contactInfo.setOrderPhone(orderLinkPhone);
			
			ReceiverInfo receiverInfo = new ReceiverInfo();
			receiverInfo.setReceiverName(receiverName);
			receiverInfo.setPhone(receiverPhone);
			receiverInfo.setProvince(province);
			receiverInfo.setCity(city);
			receiverInfo.setDetails(addressDetails);
			
			ExpressInfo expressInfo = new ExpressInfo();
			expressInfo.setCompanyValue(express);
			
			final SteelInfo steelInfo = new SteelInfo();
			steelInfo.setContactInfo(contactInfo);
			steelInfo.setReceiverInfo(receiverInfo);
			steelInfo.setExpress(expressInfo);
			// The order id arrives as a string extra and is parsed back here; the list screen puts
			// it there from an Integer.
			steelInfo.setOrderId(Integer.valueOf(super.getIntent().getStringExtra("orderId")));
			
			// The request is dispatched only after the user confirms; steelInfo is final so the
			// callback can capture it.
			DialogUtils.showConfirm(this, R.string.confirm_update, new ConfirmCallback() {
				
				@Override
				public void onConfirm(Context context) {
					TitleHeader.setNavigationEnabled(SteelAddressEditActivity.this, null, false);
					DialogUtils.showLoading(SteelAddressEditActivity.this);
					ServerRequest request = new ServerRequest(2213, 1002);
					request.put("steel", steelInfo);
					RequestDispatcher.dispatch(SteelAddressEditActivity.this, request);
				}
				
			});
    	}
	}
	
	private void goBack() {
		super.back();
	}

}
