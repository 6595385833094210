/*
 * Lists the user's contact entries and lets them set a default, add, edit, delete, or pick one
 * entry to return to the caller. init sends request 3401, and render rebuilds one row per
 * ContactInfo2 from slot 2 of the results. Each row's ImageCheck holds the contact id as its value
 * and the ContactInfo2 as its tag. The action buttons read the checked rows through
 * ImageCheck.getCheckedItems and act only on the first one. Default (3404) and delete (3403)
 * requests are handled in render by changing the existing rows in place rather than reloading. Add
 * and edit open LinkEditActivity, and the list reloads when that page returns.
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
import com.mivato.jlc.entity.ContactInfo2;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ChoiceItem;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.module.ImageCheck;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.ui.module.TrigonView;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.ListUtils;

import java.util.List;

/**
 * 联系人列表页面逻辑类
 */
public class LinkActivity extends BaseActivity {
	/**
	 * Used both as the request code for opening LinkEditActivity and as the result code when a
	 * contact is picked.
	 */
	public static final int RESULT_CODE_LINK		= 1001;
	
	private LinearLayout container;
	private TextView emptyView;
	private Button defaultButton;
	private Button insertButton;
	private Button updateButton;
	private Button deleteButton;
	private Button confirmButton;
	
	/**
	 * ACTION_UP toggles the row's check, so several rows can be checked at once. ACTION_DOWN tints
	 * the default marker blue, and every other action resets it to white. The listener returns
	 * false so the event is not consumed.
	 */
	private View.OnTouchListener itemTouchListener = new View.OnTouchListener() {
		
		@SuppressWarnings("deprecation")
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ImageCheck icCheck = (ImageCheck) view.findViewById(R.id.ic_choose);
				icCheck.setChecked(!icCheck.getChecked());
			}
			TrigonView tvDefault = (TrigonView) view.findViewById(R.id.tv_default);
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				tvDefault.setBackgroundColor(getResources().getColor(R.color.blue_1));
			} else {
				tvDefault.setBackgroundColor(getResources().getColor(R.color.white));
			}
			DialogUtils.handleTouch(event, view.findViewById(R.id.ll_item), 0, 0, true);
			return false;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.link);
		container = (LinearLayout) super.findViewById(R.id.ll_link);
		emptyView = (TextView) super.findViewById(R.id.tv_empty);
		defaultButton = (Button) super.findViewById(R.id.btn_default);
		insertButton = (Button) super.findViewById(R.id.btn_insert);
		updateButton = (Button) super.findViewById(R.id.btn_update);
		deleteButton = (Button) super.findViewById(R.id.btn_delete);
		confirmButton = (Button) super.findViewById(R.id.btn_confirm);
		
		// With "ignore" set, the confirm button is hidden and selectAndReturn cannot be reached,
		// so the page only manages contacts.
		if (super.getIntent().getBooleanExtra("ignore", false)) {
			confirmButton.setVisibility(View.GONE);
		}
		
		defaultButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				confirmSetDefault();
			}
		});
		
		insertButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				openInsertPage();
			}
		});
		
		updateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				openEditPage();
			}
		});
		
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				confirmDelete();
			}
		});
		
		confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				selectAndReturn();
			}
		});
		
		init();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both constants are 1001, so this matches a LinkEditActivity started with
		// RESULT_CODE_LINK that finished with RESULT_CODE_EDIT, which it sends only after a
		// successful save. Any other result leaves the list unchanged.
		if (requestCode == LinkEditActivity.RESULT_CODE_EDIT && resultCode == RESULT_CODE_LINK) {
			refresh();
		}
	}
	
	@Override
	public void init() {
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		
		Integer requestCode = 3401;
		Integer resultCode = 1002;
		ServerRequest request = new ServerRequest(requestCode, resultCode);
		RequestDispatcher.dispatch(this, request);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void render(Object[] results) {
		Integer requestCode = (Integer) results[0];
		String result = (String) results[1];

		// 根据执行结果提示信息
		if (result.equals("session_valid")) {
			// The container is cleared before rebuilding, so a reload never duplicates rows.
			if (requestCode == 3401) {
				container.removeAllViews();
				List<ContactInfo2> links = (List<ContactInfo2>) results[2];
				if (ListUtils.isNotEmpty(links)) {
					emptyView.setVisibility(View.GONE);
					// The row whose id equals the "linkId" extra starts checked. With the default
					// of -1, no row is preselected unless an id is -1.
					Integer selected = getIntent().getIntExtra("linkId", -1);
					for (ContactInfo2 link : links) {
						View view = LayoutInflater.from(this).inflate(R.layout.link_item, null);
						ImageCheck icCheck = (ImageCheck) view.findViewById(R.id.ic_choose);
						// The id is stored as a string so the action methods can parse it back
						// with Integer.parseInt.
						icCheck.setValue(link.getId().toString());
						icCheck.setTag(link);
						icCheck.setChecked(link.getId().equals(selected));
						TrigonView tvDefault = (TrigonView) view.findViewById(R.id.tv_default);
						// INVISIBLE rather than GONE keeps the marker's space, so rows keep the
						// same layout whether or not they are the default.
						tvDefault.setVisibility(link.getDefault() ? View.VISIBLE : View.INVISIBLE);
						((TextView) view.findViewById(R.id.tv_order_link_name)).setText(link.getOrderLinkName());
						((TextView) view.findViewById(R.id.tv_order_link_phone)).setText(link.getOrderLinkPhone());
						((TextView) view.findViewById(R.id.tv_technic_link_name)).setText(link.getTechnicLinkName());
						((TextView) view.findViewById(R.id.tv_technic_link_phone)).setText(link.getTechnicLinkPhone());
						ViewGroup group = (ViewGroup) view;
						// The listener goes on child 0 and searches for ic_choose and tv_default
						// inside it, so both must live in that child.
						group.getChildAt(0).setOnTouchListener(itemTouchListener);
						container.addView(view);
					}
				} else {
					emptyView.setVisibility(View.VISIBLE);
				}
			} else if (requestCode == 3404){
				result = (String) results[2];
				Toast.makeText(this, result.equals("success") ? R.string.note_operate_success : R.string.note_operate_fail, Toast.LENGTH_SHORT).show();
				if (result.equals("success")) {
					String value = ((ChoiceItem) ImageCheck.getCheckedValues(this, R.id.ll_link).get(0)).getValue();
					int count = container.getChildCount();
					for (int i = 0; i < count; i++) {
						View view = container.getChildAt(i);
						ImageCheck icCheck = (ImageCheck) view.findViewById(R.id.ic_choose);
						TrigonView tvDefault = (TrigonView) view.findViewById(R.id.tv_default);
						ContactInfo2 link = (ContactInfo2) icCheck.getTag();
						if (icCheck.getValue().equals(value)) {
							tvDefault.setVisibility(View.VISIBLE);
							// The tag's flag is updated too, so a later edit of this contact opens
							// with the current default state.
							link.setDefault(true);
						} else {
							tvDefault.setVisibility(View.INVISIBLE);
							link.setDefault(false);
						}
					}
				}
			} else if (requestCode == 3403) {
				result = (String) results[2];
				Toast.makeText(this, result.equals("success") ? R.string.note_delete_success : R.string.note_delete_fail, Toast.LENGTH_SHORT).show();
				if (result.equals("success")) {
					String value = ((ChoiceItem) ImageCheck.getCheckedValues(this, R.id.ll_link).get(0)).getValue();
					int count = container.getChildCount();
					for (int i = 0; i < count; i++) {
						View view = container.getChildAt(i);
						ImageCheck icCheck = (ImageCheck) view.findViewById(R.id.ic_choose);
						if (icCheck.getValue().equals(value)) {
							container.removeView(view);
							break;
						}
					}
					// Once the last row is gone, the empty message takes its place.
					if (container.getChildCount() == 0) {
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			}
		} else if (result.equals("communicate_error")) {
			Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
		}
		
		// This runs after every branch so the buttons and navigation work again.
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}

	@Override
	public void refresh() {
		init();
	}
	
	private void confirmSetDefault() {
		// Only the first checked row is sent, even if several are checked. The request goes out
		// only after the user confirms the dialog.
		final List<ImageCheck> selected = ImageCheck.getCheckedItems(this, R.id.ll_link);
		if (ListUtils.isEmpty(selected)) {
			Toast.makeText(this, R.string.data_choose_limit, Toast.LENGTH_SHORT).show();
		} else {
			DialogUtils.showConfirm(this, R.string.confirm_default, new ConfirmCallback() {
				
				@Override
				public void onConfirm(Context context) {
					TitleHeader.setNavigationEnabled(LinkActivity.this, null, false);
					DialogUtils.showLoading(LinkActivity.this);
					
					Integer requestCode = 3404;
					Integer resultCode = 1002;
					ServerRequest request = new ServerRequest(requestCode, resultCode);
					// The value was set from link.getId().toString() in render, so it parses back
					// to the contact id.
					request.put("linkId", Integer.parseInt(selected.get(0).getValue()));
					RequestDispatcher.dispatch(LinkActivity.this, request);
				}
			});
		}
	}
	
	private void openInsertPage() {
		Intent intent = new Intent(this, LinkEditActivity.class);
		// No "link" extra is passed, so LinkEditActivity opens with a blank form and saves a
		// contact with a null id.
		super.startActivityForResult(intent, RESULT_CODE_LINK);
	}
	
	private void openEditPage() {
		List<ImageCheck> selected = ImageCheck.getCheckedItems(this, R.id.ll_link);
		if (ListUtils.isEmpty(selected)) {
			Toast.makeText(this, R.string.data_choose_limit, Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(this, LinkEditActivity.class);
			// The ContactInfo2 tag is passed whole so the edit page can prefill every field and
			// keep the id.
			intent.putExtra("link", (ContactInfo2) selected.get(0).getTag());
			super.startActivityForResult(intent, RESULT_CODE_LINK);
		}
	}
	
	private void confirmDelete() {
		final List<ImageCheck> selected = ImageCheck.getCheckedItems(this, R.id.ll_link);
		if (ListUtils.isEmpty(selected)) {
			Toast.makeText(this, R.string.data_choose_limit, Toast.LENGTH_SHORT).show();
		} else {
			DialogUtils.showConfirm(this, R.string.confirm_delete, new ConfirmCallback() {

				@Override
				public void onConfirm(Context context) {
					TitleHeader.setNavigationEnabled(LinkActivity.this, null, false);
					DialogUtils.showLoading(LinkActivity.this);
					
					Integer requestCode = 3403;
					Integer resultCode = 1002;
					ServerRequest request = new ServerRequest(requestCode, resultCode);
					request.put("linkId", Integer.parseInt(selected.get(0).getValue()));
					RequestDispatcher.dispatch(LinkActivity.this, request);
				}
			});
		}
	}
	
	private void selectAndReturn() {
		List<ImageCheck> selected = ImageCheck.getCheckedItems(this, R.id.ll_link);
		if (ListUtils.isEmpty(selected)) {
			Toast.makeText(this, R.string.data_choose_limit, Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent();
			// The caller receives the first checked contact under "link" along with result code
			// RESULT_CODE_LINK.
			intent.putExtra("link", (ContactInfo2) selected.get(0).getTag());
			setResult(RESULT_CODE_LINK, intent);
			finish();
		}
	}
	
}
