/*
 * Screen that lists receiver addresses and lets the user set a default, insert, update, delete or
 * pick an address. init sends command 3301 through RequestDispatcher, and render builds one row
 * per ReceiverInfo, checking the row whose id matches the "addressId" extra. After confirmation,
 * set-default (3304) and delete (3303) send the first checked row's id, and render then updates
 * the loaded rows in place instead of reloading them. Insert and update open AddressEditActivity
 * for a result. confirmSelection returns the checked ReceiverInfo to the caller.
 */
package com.mivato.jlc.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.ReceiverInfo;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.model.ChoiceItem;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.ui.module.ImageCheck;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.ui.module.TrigonView;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.ListUtils;

import java.util.List;

public class AddressActivity extends BaseActivity {

	/**
	 * This value is used both as the request code for the editor and as the result code returned
	 * to callers. AddressEditActivity.RESULT_CODE_EDIT has the same value, so a successful save
	 * passes the check in onActivityResult.
	 */
	public static final int RESULT_CODE_ADDRESS = 1001;

	private LinearLayout mAddressLayout;

	private TextView mEmptyTv;

	private Button mDefaultBt;

	private Button mInsertBt;

	private Button mUpdateBt;

	private Button mDeleteBt;

	private Button mConfirmBt;

	/**
	 * Attached to each row's first child. ACTION_UP toggles the row's check box. ACTION_DOWN tints
	 * the default marker blue_1, and every other action resets it to white. Returning false lets
	 * the touch continue to other handlers.
	 */
	private View.OnTouchListener mItemTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ImageCheck check = (ImageCheck) view.findViewById(R.id.ic_choose);
				check.setChecked(!check.getChecked());
			}
			TrigonView trigonTv = (TrigonView) view.findViewById(R.id.tv_default);
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				trigonTv.setBackgroundColor(getResources().getColor(R.color.blue_1));
			} else {
				trigonTv.setBackgroundColor(getResources().getColor(R.color.white));
			}
			DialogUtils.handleTouch(event, view.findViewById(R.id.ll_item), 0, 0, true);
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.address);

		mAddressLayout = (LinearLayout) super.findViewById(R.id.ll_address);
		mEmptyTv = (TextView) super.findViewById(R.id.tv_empty);
		
		mDefaultBt = (Button) super.findViewById(R.id.btn_default);
		mDefaultBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setDefaultAddress();
			}
		});
		mInsertBt = (Button) super.findViewById(R.id.btn_insert);
		mInsertBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openInsertEditor();
			}
		});
		mUpdateBt = (Button) super.findViewById(R.id.btn_update);
		mUpdateBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openUpdateEditor();
			}
		});
		mDeleteBt = (Button) super.findViewById(R.id.btn_delete);
		mDeleteBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				deleteAddress();
			}
		});
		mConfirmBt = (Button) super.findViewById(R.id.btn_confirm);
		mConfirmBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmSelection();
			}
		});
		// With the "ignore" extra set, the screen can still manage addresses but cannot return a
		// selection.
		if (super.getIntent().getBooleanExtra("ignore", false)) {
			mConfirmBt.setVisibility(View.GONE);
		}

		init();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both codes must be 1001, so cancelling the editor leaves the current list untouched.
		if (requestCode == RESULT_CODE_ADDRESS && resultCode == RESULT_CODE_ADDRESS) {
			refresh();
		}
	}

	@Override
	public void init() {
		// Navigation stays disabled and the loading indicator stays shown until render, which
		// undoes both for every flag.
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);

		// render recognises this request by command 3301 in params[0].
		ServerRequest request = new ServerRequest(3301, 1002);
		RequestDispatcher.dispatch(this, request);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void render(Object[] params) {
		// params[0] holds the command id, params[1] the status flag and params[2] the payload. The
		// command is read only when the flag is "session_valid".
		String flag = (String) params[1];

		if (flag.equals("session_valid")) {
			int cmd = (Integer) params[0];
			if (cmd == 3301) {
				// Old rows are cleared first so that refresh does not duplicate them.
				mAddressLayout.removeAllViews();

				List<ReceiverInfo> addresses = (List<ReceiverInfo>) params[2];
				if (ListUtils.isNotEmpty(addresses)) {
					mEmptyTv.setVisibility(View.GONE);
					
					LayoutInflater layoutFer = LayoutInflater.from(this);
					// When the extra is missing, -1 is used, which leaves every row unchecked
					// unless an address has the id -1.
					Integer choiceId = super.getIntent().getIntExtra("addressId", -1);
					for (ReceiverInfo addressInfo : addresses) {
						View itemV = layoutFer.inflate(
								R.layout.address_item, null);
						ImageCheck check = (ImageCheck) itemV.findViewById(R.id.ic_choose);
						// The value holds the id as text, which the dispatch methods turn back
						// into a number with Integer.parseInt. The tag holds the full ReceiverInfo
						// for the editor and for the returned result.
						check.setValue(addressInfo.getId().toString());
						check.setTag(addressInfo);
						check.setChecked(addressInfo.getId().equals(choiceId));
						TrigonView trigonTv = (TrigonView) itemV.findViewById(R.id.tv_default);
						// INVISIBLE, unlike GONE, keeps the marker's space, so rows with and
						// without the marker share the same layout.
						trigonTv.setVisibility(addressInfo.getDefault() ? View.VISIBLE : View.INVISIBLE);
						((TextView) itemV.findViewById(R.id.tv_receiver_name)).setText(addressInfo.getReceiverName());
						((TextView) itemV.findViewById(R.id.tv_link_phone)).setText(addressInfo.getPhone());
						((TextView) itemV.findViewById(R.id.tv_address_details)).setText(addressInfo.getProvince()
								+ addressInfo.getCity() + " " + addressInfo.getDetails());
						((ViewGroup) itemV).getChildAt(0).setOnTouchListener(mItemTouchListener);
						mAddressLayout.addView(itemV);
					}
				} else {
					mEmptyTv.setVisibility(View.VISIBLE);
				}
			} else if (cmd == 3304) {
				String result = (String) params[2];
				Toast.makeText(this,
						result.equals("success") ? R.string.note_operate_success
								: R.string.note_operate_fail,
						Toast.LENGTH_SHORT).show();
				if (result.equals("success")) {
					// The id comes from the row checked when the response arrives. Every row whose
					// value matches gets the marker and default true, and every other row loses
					// both.
					String defaultId = ((ChoiceItem) ImageCheck.getCheckedValues(this, R.id.ll_address).get(0)).getValue();
					int i = 0, ii = mAddressLayout.getChildCount();
					for (; i < ii; i++) {
						View itemV = mAddressLayout.getChildAt(i);
						ImageCheck check = (ImageCheck) itemV.findViewById(R.id.ic_choose);
						TrigonView trigonTv = (TrigonView) itemV.findViewById(R.id.tv_default);
						ReceiverInfo address = (ReceiverInfo) check.getTag();
						if (check.getValue().equals(defaultId)) {
							trigonTv.setVisibility(View.VISIBLE);
							address.setDefault(true);
						} else {
							trigonTv.setVisibility(View.INVISIBLE);
							address.setDefault(false);
						}
					}
				}
			} else if (cmd == 3303) {
				String result = (String) params[2];
				Toast.makeText(this,
						result.equals("success") ? R.string.note_delete_success
								: R.string.note_delete_fail,
						Toast.LENGTH_SHORT).show();
				if (result.equals("success")) {
					// Only the first row with the matching id is removed. The empty-list text
					// appears once the last row is gone.
					String deleteId = ((ChoiceItem) ImageCheck.getCheckedValues(this, R.id.ll_address).get(0)).getValue();
					int i = 0, ii = mAddressLayout.getChildCount();
					for (; i < ii; i++) {
						View itemV = mAddressLayout.getChildAt(i);
						ImageCheck check = (ImageCheck) itemV.findViewById(R.id.ic_choose);
						if (check.getValue().equals(deleteId)) {
							mAddressLayout.removeView(itemV);
							break;
						}
					}
					if (mAddressLayout.getChildCount() == 0) {
						mEmptyTv.setVisibility(View.VISIBLE);
					}
				}
			}
		} else if (flag.equals("communicate_error")) {
			Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT)
					.show();
		} else {
			Toast.makeText(this, R.string.system_server_error,
					Toast.LENGTH_SHORT).show();
		}

		// This runs for every flag, including errors, so the screen is never left locked.
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}

	@Override
	public void refresh() {
		init();
	}

	private void setDefaultAddress() {
		// The list is final so the confirm callback can use it, which means the row checked at
		// click time is the one sent.
		final List<ImageCheck> selected = ImageCheck.getCheckedItems(this, R.id.ll_address);
		if (ListUtils.isEmpty(selected)) {
			Toast.makeText(this, R.string.data_choose_limit, Toast.LENGTH_SHORT).show();
			return;
		}

		DialogUtils.showConfirm(this, R.string.confirm_default,
				new ConfirmCallback() {
					@Override
					public void onConfirm(Context context) {
						TitleHeader.setNavigationEnabled(AddressActivity.this, null, false);
						DialogUtils.showLoading(AddressActivity.this);

						ServerRequest request = new ServerRequest(3304, 1002);
						// Only the first checked row is used, even if several are checked.
						request.put("addressId", Integer.parseInt(selected.get(0).getValue()));
						RequestDispatcher.dispatch(AddressActivity.this, request);
					}
				});
	}

	private void openInsertEditor() {
		// No "address" extra is passed, so the editor starts blank and saves a new address with a
		// null id.
		super.startActivityForResult(new Intent(this, AddressEditActivity.class), RESULT_CODE_ADDRESS);
	}

	private void openUpdateEditor() {
		List<ImageCheck> selected = ImageCheck.getCheckedItems(this, R.id.ll_address);
		if (ListUtils.isEmpty(selected)) {
			Toast.makeText(this, R.string.data_choose_limit, Toast.LENGTH_SHORT).show();
			return;
		}

		Intent mIntent = new Intent(this, AddressEditActivity.class);
		// AddressEditActivity reads this back with getSerializableExtra, so the editor receives a
		// separate object, not the one held in this row's tag.
		mIntent.putExtra("address", (ReceiverInfo) selected.get(0).getTag());
		super.startActivityForResult(mIntent, RESULT_CODE_ADDRESS);
	}

	private void deleteAddress() {
		final List<ImageCheck> selected = ImageCheck.getCheckedItems(this, R.id.ll_address);
		if (ListUtils.isEmpty(selected)) {
			Toast.makeText(this, R.string.data_choose_limit, Toast.LENGTH_SHORT).show();
			return;
		}

		DialogUtils.showConfirm(this, R.string.confirm_delete,
				new ConfirmCallback() {
					@Override
					public void onConfirm(Context context) {
						TitleHeader.setNavigationEnabled(AddressActivity.this, null, false);
						DialogUtils.showLoading(AddressActivity.this);

						ServerRequest request = new ServerRequest(3303, 1002);
						request.put("addressId", Integer.parseInt(selected.get(0).getValue()));
						RequestDispatcher.dispatch(AddressActivity.this, request);
					}
				});
	}

	private void confirmSelection() {
		List<ImageCheck> selected = ImageCheck.getCheckedItems(this, R.id.ll_address);
		if (ListUtils.isEmpty(selected)) {
			Toast.makeText(this, R.string.data_choose_limit, Toast.LENGTH_SHORT).show();
			return;
		}

		Intent mIntent = new Intent();
		mIntent.putExtra("address", (ReceiverInfo) selected.get(0).getTag());
		// The caller receives the chosen ReceiverInfo under "address" together with
		// RESULT_CODE_ADDRESS.
		super.setResult(RESULT_CODE_ADDRESS, mIntent);
		super.finish();
	}

}
