/*
 * Lets the user switch a balance tip on or off and, when it is on, set a money amount and an
 * 11-character phone number for it. The checkbox and its row decide whether the input rows below
 * the first table row are shown. Save then takes one of two paths: with the box checked it
 * validates both fields and sends request 6017 carrying them, and with it unchecked it only asks
 * for confirmation and sends request 6018 with no fields. Both paths disable navigation and show
 * loading until render gets the reply, which on "success" sets RESULT_OK and closes the screen.
 * The initial state comes from the "tip_money" and "tip_phone" intent extras.
 */
package com.mivato.jlc.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.StringUtils;
import com.mivato.jlc.logic.core.RequestDispatcher;

public class ImprestBalanceTipActivity extends BaseActivity {

	private EditText tipMoneyInput;
	private EditText tipPhoneInput;
	private CheckBox tipCheckBox;
	private TableLayout tipTable;
	private View tipOpenRow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.imprest_balance_tip);

		tipMoneyInput = (EditText) super.findViewById(R.id.etBalance);
		tipPhoneInput = (EditText) super.findViewById(R.id.et_tip_phone);
		tipTable = (TableLayout) super.findViewById(R.id.tl_input);
		tipOpenRow = super.findViewById(R.id.tr_open_tip);

		tipCheckBox = (CheckBox) super.findViewById(R.id.check_tip);
		// Every change of the box drives the rows' visibility, including changes made by init or
		// by a tap on the switch row; setChecked with the value the box already has does not call
		// this listener.
		tipCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					setTipInfoVisible(View.VISIBLE);
				} else {
					setTipInfoVisible(View.GONE);
				}
			}
		});

		super.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checked state at click time picks the request: checked sends the entered
				// values, unchecked turns the tip off and needs only a confirmation because there
				// is nothing to validate.
				if(tipCheckBox.isChecked()) {
					submitTipInfo();
				} else {
					DialogUtils.showConfirm(ImprestBalanceTipActivity.this, R.string.confirm_save, new ConfirmCallback() {
						@Override
						public void onConfirm(Context context) {
							requestCloseTip();
						}
					});
				}
			}
		});
		
		super.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Tapping anywhere on the switch row flips the box, so the row and the box stay in step
		// through the listener above.
		tipOpenRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tipCheckBox.setChecked(!tipCheckBox.isChecked());
			}
		});
		
		init();
	}
	
	/**
	 * Sends request 6018 with no fields; render answers it under the same code.
	 */
	private void requestCloseTip() {
		ServerRequest request = new ServerRequest(6018, 1002);
		RequestDispatcher.dispatch(this, request);
		
		// Navigation stays off and the loading dialog stays up until render, which turns
		// navigation back on and hides loading for every reply.
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
	}

	/**
	 * Checks run in order (empty money, empty phone, phone length), and only the first failing one
	 * shows a toast and takes focus. The length check trims, so " 13800000000 " passes with 11
	 * characters, but the untrimmed text is what gets sent.
	 */
	private void submitTipInfo() {
		final String tipMoney = tipMoneyInput.getText().toString();
		final String tipPhone = tipPhoneInput.getText().toString();

		if (StringUtils.isEmpty(tipMoney)) {
			Toast.makeText(this, getString(R.string.hint_input_tipmoney), Toast.LENGTH_LONG).show();
			tipMoneyInput.requestFocus();
		} else if (StringUtils.isEmpty(tipPhone)) {
			Toast.makeText(this, getString(R.string.hint_input_tipphone), Toast.LENGTH_LONG).show();
			tipPhoneInput.requestFocus();
		} else if (StringUtils.isNotEmpty(tipPhone) && tipPhone.trim().length() != 11) {
			Toast.makeText(this, R.string.prompt_mobile_format1, Toast.LENGTH_SHORT).show();
			tipPhoneInput.requestFocus();

		} else {
			// The values are final locals read at click time, so the confirm callback sends those
			// values even if the fields change while the dialog is open.
			DialogUtils.showConfirm(this, R.string.confirm_save, new ConfirmCallback() {
				@Override
				public void onConfirm(Context context) {
					ServerRequest request = new ServerRequest(6017, 1002);
					request.put("tip_phone", tipPhone);
					request.put("tip_money", tipMoney);
					RequestDispatcher.dispatch(ImprestBalanceTipActivity.this, request);

					TitleHeader.setNavigationEnabled(ImprestBalanceTipActivity.this, null, false);
					DialogUtils.showLoading(ImprestBalanceTipActivity.this);
				}
			});
		}
	}

	@Override
	public void init() {

		DialogUtils.showLoading(this);
		DialogUtils.hideLoading(this);

		// The form is prefilled only when both extras are non-empty. If either is missing or
		// empty, the tip is shown as off and both fields keep their layout defaults.
		if(StringUtils.isNotEmpty(getIntent().getStringExtra("tip_money")) && StringUtils.isNotEmpty(getIntent().getStringExtra("tip_phone"))) {
			tipMoneyInput.setText(getIntent().getStringExtra("tip_money"));
			tipPhoneInput.setText(getIntent().getStringExtra("tip_phone"));
			tipCheckBox.setChecked(true);
			setTipInfoVisible(View.VISIBLE);
		} else {
			tipCheckBox.setChecked(false);
			setTipInfoVisible(View.GONE);
		}
		
	}

	@Override
	public void render(Object[] data) {
		// Replies are laid out as data[0] = request code (Integer), data[1] = session status, and
		// data[2] = "success" or a message to show. Any other status skips straight to re-enabling
		// navigation.
		int requestCode = (Integer) data[0];

		if ("session_valid".equals(data[1])) {
			if (requestCode == 6018) {
				if ("success".equals(data[2])) {
					Toast.makeText(this, getString(R.string.note_save_success), Toast.LENGTH_LONG).show();
					setResult(RESULT_OK);
					finish();
				} else {
					// A failed save keeps the screen open and shows the server's text as it is.
					Toast.makeText(this, (String)data[2], Toast.LENGTH_LONG).show();
				}
			} else if (requestCode == 6017) {
				if ("success".equals(data[2])) {
					Toast.makeText(this, getString(R.string.note_save_success), Toast.LENGTH_LONG).show();
					setResult(RESULT_OK);
					finish();
				} else {
					Toast.makeText(this, (String)data[2], Toast.LENGTH_LONG).show();
				}
			}
		}
		// Runs for every reply, whether it succeeded, failed, or came with an unknown status.
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}

	@Override
	public void refresh() {
		init();
	}
	
	// 第一行为开关行，其余行随开关显示或隐藏
	public void setTipInfoVisible(int visibility) {

		// Row 0 is never touched, so a table with one row or fewer makes this loop do nothing.
		for (int i = 1; i < tipTable.getChildCount(); i++) {

			tipTable.getChildAt(i).setVisibility(visibility);
		}
		
		// Picks list_color_round when the switch row stands alone and list_color_top when rows are
		// shown beneath it.
		if(android.view.View.GONE == visibility) {
			tipOpenRow.setBackgroundResource(R.drawable.list_color_round);
		} else {
			tipOpenRow.setBackgroundResource(R.drawable.list_color_top);
		}
	}

}
