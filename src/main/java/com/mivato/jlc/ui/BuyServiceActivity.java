/*
 * Loads one project or service by the id and buy type passed in the intent, fills an order form
 * with it, and submits the order after validation and a confirmation dialog. serviceInfo is the
 * shared state: the 8006 response sets it, validateInput writes the entered money or amount,
 * contact and remark into it, and the 8007 request sends it. A successful 8007 opens
 * DefrayActivity, and when that screen closes this one returns result 1002 to its caller and
 * finishes.
 */
package com.mivato.jlc.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.ContactInfo;
import com.mivato.jlc.entity.ServiceOrder;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.NumberUtils;
import com.mivato.jlc.util.utils.StringUtils;

public class BuyServiceActivity extends BaseActivity implements OnClickListener {

	/**
	 * 购买对象类型：Pcb项目
	 */
	public static final String BUY_TYPE_PROJECT = "project";
	
	/**
	 * 购买对象类型：技术服务
	 */
	public static final String BUY_TYPE_SERVICE = "service";
	
	private TextView facilitatorView;
	
	private TextView serviceTypeView;
	
	private TextView serviceContentView;
	
	private TextView totalMoneyView;
	
	private EditText serviceMoneyInput;
	
	private EditText buyAmountInput;
	
	private EditText customerNameInput;
	
	private EditText customerPhoneInput;
	
	private EditText customerQqInput;
	
	private EditText remarkInput;
	
	private Button confirmButton;
	
	private String serviceId;
	
	private String buyType;
	
	/**
	 * Null until a successful 8006 response arrives; validateInput rejects a submission while it
	 * is still null.
	 */
	private ServiceOrder serviceInfo;
	
	/**
	 * render attaches this to the money field for projects or to the amount field for services, so
	 * the total follows whichever field the user edits.
	 */
	private TextWatcher moneyTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			if (s != null && s.length() > 0) {
				// For a project the typed money is itself the total.
				if (BuyServiceActivity.BUY_TYPE_PROJECT.equals(BuyServiceActivity.this.buyType)) {
					BuyServiceActivity.this.totalMoneyView.setText(s.toString());
				} else {
					// For a service the total is the amount times the unit price; for example, an
					// amount of 3 at a price of 2.5 shows 7.5.
					int amount = Integer.valueOf(s.toString());
					double totalMoney = amount * BuyServiceActivity.this.serviceInfo.getPrice().doubleValue();
					BuyServiceActivity.this.totalMoneyView.setText(String.valueOf(totalMoney));
				}
			} else {
				// Clearing the field shows a zero total instead of leaving the old value.
				BuyServiceActivity.this.totalMoneyView.setText("0.00");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.buy_service);
		
		this.initViews();
		this.confirmButton.setOnClickListener(this);
		this.init();
	}
	
	/**
	 * 初始化Activity中的各视图。
	 */
	private void initViews() {
		
		this.facilitatorView = (TextView) this.findViewById(R.id.tv_facilitator);
		this.serviceTypeView = (TextView) this.findViewById(R.id.tv_service_type);
		this.serviceContentView = (TextView) this.findViewById(R.id.tv_service_content);
		this.totalMoneyView = (TextView) this.findViewById(R.id.tv_total_money);
		this.serviceMoneyInput = (EditText) this.findViewById(R.id.et_service_money);
		this.buyAmountInput = (EditText) this.findViewById(R.id.et_buy_amount);
		this.customerNameInput = (EditText) this.findViewById(R.id.et_customer_name);
		this.customerPhoneInput = (EditText) this.findViewById(R.id.et_customer_phone);
		this.customerQqInput = (EditText) this.findViewById(R.id.et_customer_qq);
		this.remarkInput = (EditText) this.findViewById(R.id.et_remark_info);
		this.confirmButton = (Button) this.findViewById(R.id.btn_confirm);
	}

	@Override
	public void init() {
		
		// Both extras are read again on every init, so refresh reloads the same item.
		this.serviceId = super.getIntent().getStringExtra("serviceId");
		this.buyType = super.getIntent().getStringExtra("buyType");
		
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		ServerRequest serverRequest = new ServerRequest(8006, 1002);
		serverRequest.put("serviceId", this.serviceId);
		serverRequest.put("buyType", this.buyType);
		RequestDispatcher.dispatch(this, serverRequest);
	}

	@Override
	public void render(Object[] data) {
		
		int svrNo = (Integer) data[0];
		
		if ("session_valid".equals(data[1])) {
			if (svrNo == 8006) {
				// A non-empty fail reason is shown and the screen closes without filling the form.
				String failReason = (String) data[3];
				if (StringUtils.isNotEmpty(failReason)) {
					Toast.makeText(this, failReason, Toast.LENGTH_LONG).show();
					this.finish();
				} else {
					this.serviceInfo = (ServiceOrder) data[2];
					this.facilitatorView.setText(this.serviceInfo.getFacilitator());
					this.serviceTypeView.setText(this.serviceInfo.getType());
					this.serviceContentView.setText(this.serviceInfo.getContent());
					// The contact fields are prefilled from the customer in the response, and the
					// user can still edit them before submitting.
					this.customerNameInput.setText(this.serviceInfo.getCustomer().getName());
					this.customerPhoneInput.setText(this.serviceInfo.getCustomer().getPhone());
					this.customerQqInput.setText(this.serviceInfo.getCustomer().getQq());
					
					// For a project the user types the price, so the money field takes numbers and
					// drives the total, and the amount row and its divider line are hidden.
					if (BuyServiceActivity.BUY_TYPE_PROJECT.equals(this.buyType)) {
						this.serviceMoneyInput.setInputType(InputType.TYPE_CLASS_NUMBER);
						this.serviceMoneyInput.addTextChangedListener(this.moneyTextWatcher);
						((View) this.buyAmountInput.getParent()).setVisibility(View.GONE);
						this.findViewById(R.id.view_amount_line).setVisibility(View.GONE);
					} else if (BuyServiceActivity.BUY_TYPE_SERVICE.equals(this.buyType)) {
						// For a service the price is fixed, so the money field is disabled and
						// shows that price in red after the money sign, and the amount field
						// drives the total.
						this.buyAmountInput.requestFocus();
						this.buyAmountInput.addTextChangedListener(this.moneyTextWatcher);
						this.serviceMoneyInput.setTextColor(this.getResources().getColor(R.color.red));
						this.serviceMoneyInput.setEnabled(false);
						this.serviceMoneyInput.setText(this.getString(R.string.money_sign) + 
								String.valueOf(this.serviceInfo.getPrice().doubleValue()));
					}
				}
			} else if (svrNo == 8007) {
				String result = (String) data[2];
				if ("success".equals(result)) {
					// Only a success result is read for an order id, which goes to the payment
					// screen as a string together with the order type "3".
					int orderId = (Integer) data[4];
					//启动支付流程
					Intent intent = new Intent(BuyServiceActivity.this, DefrayActivity.class);
					intent.putExtra("orderId", String.valueOf(orderId));
					intent.putExtra("orderType", "3");
					this.startActivityForResult(intent, 100000);
				}
				// The fail reason is checked separately from the result, so a non-empty reason is
				// shown even after success.
				String failReason = (String) data[3];
				if (StringUtils.isNotEmpty(failReason)) {
					Toast.makeText(this, failReason, Toast.LENGTH_LONG).show();
				}
			}
		} else if ("communicate_error".equals(data[1])) {
			// A communication error and any other flag that is not a valid session get different
			// messages, and neither changes the form.
			Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
		}
		
		// This runs for every response and undoes the disabling done in init and in the confirm
		// callback.
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Whatever result code the payment screen returns, this screen ends with 1002, and
		// BuyPcbProjectServiceActivity answers that by opening the service record list.
		if (requestCode == 100000) {
			this.setResult(1002);
			this.finish();
		}
	}

	@Override
	public void refresh() {
		
		this.init();
	}

	@Override
	public void onClick(View v) {
		
		// Nothing is sent until validation passes and the user confirms; the request carries
		// serviceInfo as validateInput filled it.
		if (this.validateInput()) {
			DialogUtils.showConfirm(this, R.string.note_confirm_buy_service, false, new ConfirmCallback() {
				
				@Override
				public void onConfirm(Context context) {
					TitleHeader.setNavigationEnabled(BuyServiceActivity.this, null, false);
					DialogUtils.showLoading(BuyServiceActivity.this);
					ServerRequest serverRequest = new ServerRequest(8007, 1002);
					serverRequest.put("buyType", BuyServiceActivity.this.buyType);
					serverRequest.put("service", BuyServiceActivity.this.serviceInfo);
					RequestDispatcher.dispatch(BuyServiceActivity.this, serverRequest);
				}
			});
		}
	}
	
	/**
	 * Checks the form in two stages and copies accepted values into serviceInfo along the way,
	 * returning true only when every required field passes. The first stage checks money for
	 * projects, or amount for any other buy type; the second requires name and phone, while QQ and
	 * remark may be empty. For example, a project with money "0" shows the invalid-money tip,
	 * focuses that field and returns false.
	 */
	private boolean validateInput() {
		
		if (this.serviceInfo == null) {
			Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
			return false;
		}
		
		boolean valid = false;
		
		if (BUY_TYPE_PROJECT.equals(this.buyType)) {
			String money = this.serviceMoneyInput.getText().toString();
			if (StringUtils.isEmpty(money)) {
				Toast.makeText(this, this.getString(R.string.tip_write_service_money), Toast.LENGTH_LONG).show();
				this.serviceMoneyInput.requestFocus();
			} else if (Double.valueOf(money) <= 0) {
				Toast.makeText(this, this.getString(R.string.tip_invalid_money), Toast.LENGTH_LONG).show();
				this.serviceMoneyInput.requestFocus();
			} else {
				valid = true;
				// The money is stored before the contact check, so it stays in serviceInfo even if
				// that check then fails.
				this.serviceInfo.setMoney(NumberUtils.parseNumber(money));
			}
		} else {
			String amount = this.buyAmountInput.getText().toString();
			if (StringUtils.isEmpty(amount)) {
				Toast.makeText(this, this.getString(R.string.tip_write_buy_amount), Toast.LENGTH_LONG).show();
				this.buyAmountInput.requestFocus();
			} else if (Integer.valueOf(amount) <= 0) {
				Toast.makeText(this, this.getString(R.string.tip_invalid_amount), Toast.LENGTH_LONG).show();
				this.buyAmountInput.requestFocus();
			} else {
				valid = true;
				this.serviceInfo.setAmount(Integer.valueOf(amount));
			}
		}
		
		if (valid) {
			// The flag is reused for the contact stage, so it has to be cleared before that stage
			// decides it.
			valid = false;
			ContactInfo customer = new ContactInfo();
			String name = this.customerNameInput.getText().toString();
			String phone = this.customerPhoneInput.getText().toString();
			String qq = this.customerQqInput.getText().toString();
			if (StringUtils.isEmpty(name)) {
				Toast.makeText(this, this.getString(R.string.note_write_technic_name), Toast.LENGTH_LONG).show();
				this.customerNameInput.requestFocus();
			} else if (StringUtils.isEmpty(phone)) {
				Toast.makeText(this, this.getString(R.string.prompt_linker_phone), Toast.LENGTH_LONG).show();
				this.customerPhoneInput.requestFocus();
			} else {
				valid = true;
				// Remark and contact are written only once both name and phone are present.
				this.serviceInfo.setRemark(this.remarkInput.getText().toString());
				customer.setName(name);
				customer.setPhone(phone);
				customer.setQq(qq);
				this.serviceInfo.setContact(customer);
			}
		}
		
		return valid;
	}
}
