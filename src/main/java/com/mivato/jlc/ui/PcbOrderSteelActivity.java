/*
 * Lets the user fill in or edit the details of a steel order, and hands the form back to the
 * caller as a SteelInfo extra under result code 1001. On start it sends request 2201; a reply flag
 * of "valid" loads the four combo boxes, shows the packing rows only when args[3] is true, and
 * fills the form from an incoming "steel" extra or clears it. The chosen standard arrives from
 * SteelStandardListActivity as an "id,name" string, and its id is kept in standardRow's tag, which
 * submit reads. Any other flag returns the message "forbid" and closes the screen.
 */
package com.mivato.jlc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.SteelInfo;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.StringUtils;

public class PcbOrderSteelActivity extends BaseActivity {

	/**
	 * One result code serves both a submitted form and a refusal; the caller tells them apart by
	 * the "steel" or "message" extra.
	 */
	public static final int RESULT_CODE_STEEL = 1001;

	private TableRow standardRow;

	private TextView standardText;

	private EditText steelNumberEdit;

	private EditText remarkEdit;

	private TableRow packingLineRow;

	private TableRow packingInfoRow;

	private ComboBox packingTypeBox;

	private ComboBox steelPurposeBox;

	private ComboBox needMarkBox;

	private ComboBox polishingBox;

	private Button confirmButton;

	private Button cancelButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.pcb_order_steel);
		this.standardRow = (TableRow) super.findViewById(R.id.tr_standard);
		this.standardText = (TextView) super.findViewById(R.id.tv_standard);
		this.steelNumberEdit = (EditText) super.findViewById(R.id.txt_steel_number);
		this.remarkEdit = (EditText) super.findViewById(R.id.txt_remark);
		this.packingLineRow = (TableRow) super.findViewById(R.id.tr_packing_line);
		this.packingInfoRow = (TableRow) super.findViewById(R.id.tr_packing_info);
		this.packingTypeBox = (ComboBox) super.findViewById(R.id.cb_packing_type);
		this.steelPurposeBox = (ComboBox) super.findViewById(R.id.cb_steel_purpose);
		this.needMarkBox = (ComboBox) super.findViewById(R.id.cb_need_mark);
		this.polishingBox = (ComboBox) super.findViewById(R.id.cb_polishing_process);
		this.confirmButton = (Button) super.findViewById(R.id.btn_confirm);
		this.cancelButton = (Button) super.findViewById(R.id.btn_cancel);

		// Opens the standard picker when the finger lifts; returning false leaves the event
		// unconsumed.
		this.standardRow.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					openStandardList();
				}
				return false;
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
				cancel();
			}
		});

		this.init();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Picker result 1001 carries "standard" in the "id,name" form that setStandard parses.
		if (requestCode == 1001) {
			if (resultCode == 1001) {
				setStandard(data.getStringExtra("standard"));
			}
		}
	}

	@Override
	public void init() {
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(PcbOrderSteelActivity.this);
		ServerRequest request = new ServerRequest(2201, 1002);
		RequestDispatcher.dispatch(this, request);
	}

	@Override
	public void render(final Object[] args) {
		String error = (String) args[1];
		if (error.equals("session_valid")) {
			String flag = (String) args[2];
			if ("valid".equals(flag)) {
				// Items are loaded before the prefill below sets values on these boxes.
				this.packingTypeBox.loadItems(13, 23);
				this.steelPurposeBox.loadItems(13, 24);
				this.needMarkBox.loadItems(13, 25);
				this.polishingBox.loadItems(13, 26);
				// args[3] decides whether the packing rows show, and submit requires a packing
				// type only while they are visible.
				Boolean isSMT = (Boolean) args[3];
				this.packingLineRow.setVisibility(isSMT.booleanValue() ? View.VISIBLE : View.GONE);
				this.packingInfoRow.setVisibility(isSMT.booleanValue() ? View.VISIBLE : View.GONE);
				// A "steel" extra means an existing entry is being edited; its standard is rebuilt
				// into "id,name" so setStandard can parse it.
				SteelInfo steel = (SteelInfo) super.getIntent().getSerializableExtra("steel");
				if (steel != null) {
					this.setStandard(steel.getStandardId() + "," + steel.getStandardName());
					this.steelNumberEdit.setText(steel.getSteelNumber().toString());
					this.remarkEdit.setText(steel.getRemark());
					this.packingTypeBox.setValue(steel.getPackingType());
					this.steelPurposeBox.setValue(steel.getSteelPurpose());
					this.needMarkBox.setValue(steel.getNeedMark());
					this.polishingBox.setValue(steel.getPolishingProcess());
				} else {
					this.resetForm();
				}
			} else {
				Toast.makeText(this, flag, Toast.LENGTH_SHORT).show();
				// This path returns before the shared tail, so navigation and the loading dialog
				// are left untouched as the screen closes.
				Intent intent = new Intent();
				intent.putExtra("message", "forbid");
				super.setResult(RESULT_CODE_STEEL, intent);
				super.finish();
				return;
			}
		} else {
			if (error.equals("communicate_error")) {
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
		this.init();
	}

	/**
	 * Clears the standard, both text fields and all four combo boxes back to their defaults.
	 */
	private void resetForm() {
		this.setStandard(null);
		this.steelNumberEdit.setText("");
		this.remarkEdit.setText("");
		this.packingTypeBox.resetValue();
		this.steelPurposeBox.resetValue();
		this.needMarkBox.resetValue();
		this.polishingBox.resetValue();
	}

	/**
	 * Checks the fields in screen order and stops at the first missing one with a toast and focus
	 * on it; only a fully valid form builds a SteelInfo, sets the result and finishes.
	 */
	private void submit() {
		DialogUtils.hideKeyboard(this);
		Integer standardValue = (Integer) standardRow.getTag();
		String standardInfo = standardText.getText().toString();
		String steelNumber = steelNumberEdit.getText().toString();
		String packingType = this.packingTypeBox.getValue();
		String steelPurpose = this.steelPurposeBox.getValue();
		String needMark = this.needMarkBox.getValue();
		String polishingProcess = this.polishingBox.getValue();
		String remark = remarkEdit.getText().toString();
		if (standardValue == null) {
			Toast.makeText(this, R.string.prompt_steel_standard, Toast.LENGTH_SHORT).show();
			// A missing standard opens the picker right away instead of only focusing a field.
			openStandardList();
		} else if (StringUtils.isEmpty(steelNumber)) {
			Toast.makeText(this, R.string.prompt_steel_number, Toast.LENGTH_SHORT).show();
			steelNumberEdit.requestFocus();
		} else if (packingInfoRow.getVisibility() == View.VISIBLE && StringUtils.isEmpty(packingType)) {
			Toast.makeText(this, R.string.prompt_packing_type, Toast.LENGTH_SHORT).show();
			packingTypeBox.requestFocus();
		} else if (StringUtils.isEmpty(steelPurpose)) {
			Toast.makeText(this, R.string.prompt_steel_purpose, Toast.LENGTH_SHORT).show();
			steelPurposeBox.requestFocus();
		} else if (StringUtils.isEmpty(needMark)) {
			Toast.makeText(this, R.string.prompt_need_mark, Toast.LENGTH_SHORT).show();
			needMarkBox.requestFocus();
		} else if (StringUtils.isEmpty(polishingProcess)) {
			Toast.makeText(this, R.string.prompt_polishing_process, Toast.LENGTH_SHORT).show();
			polishingBox.requestFocus();
		} else {
			SteelInfo steel = new SteelInfo();
			steel.setStandardId(standardValue);
			steel.setStandardName(standardInfo);
			// Text that is not a whole number within int range is refused like an empty one.
			try {
				steel.setSteelNumber(Integer.valueOf(steelNumber));
			} catch (NumberFormatException e) {
				Toast.makeText(this, R.string.prompt_steel_number, Toast.LENGTH_SHORT).show();
				steelNumberEdit.requestFocus();
				return;
			}
			steel.setPackingType(packingType);
			steel.setSteelPurpose(steelPurpose);
			steel.setNeedMark(needMark);
			steel.setPolishingProcess(polishingProcess);
			steel.setRemark(remark);
			Intent intent = new Intent();
			intent.putExtra("steel", steel);
			super.setResult(RESULT_CODE_STEEL, intent);
			super.finish();
		}
	}

	/**
	 * Finishes without setting a result, so the caller gets Activity.RESULT_CANCELED and no
	 * extras.
	 */
	private void cancel() {
		super.finish();
	}

	/**
	 * The current standard id, when one is set, goes to the picker as "standardId".
	 */
	private void openStandardList() {
		Intent intent = new Intent(this, SteelStandardListActivity.class);
		Integer value = (Integer) this.standardRow.getTag();
		if (value != null) {// 已选择过标准时传入其编号
			intent.putExtra("standardId", value);
		}
		super.startActivityForResult(intent, 1001);
	}

	/**
	 * Splits at the first comma: "12,Standard A" sets the tag to 12 and shows "Standard A" in
	 * black. null clears the tag and shows the prompt in gray, which is how submit sees that
	 * nothing is chosen. The text must hold a numeric id before a comma, or substring or parseInt
	 * throws.
	 */
	private void setStandard(String standard) {
		if (standard != null) {
			this.standardRow.setTag(Integer.parseInt(standard.substring(0, standard.indexOf(","))));
			this.standardText.setText(standard.substring(standard.indexOf(",") + 1));
			this.standardText.setTextColor(super.getResources().getColor(R.color.black));
		} else {
			this.standardRow.setTag(null);
			this.standardText.setText(R.string.prompt_steel_standard);
			this.standardText.setTextColor(super.getResources().getColor(R.color.gray));
		}
	}
}
