/*
 * Lets the user choose which notice types are allowed. init requests the settings with command
 * 9202, and render builds one checkable row per returned NoticeCustom, tagging each checkbox with
 * its type. Saving collects the tags of unchecked boxes into a comma-separated string and sends it
 * with command 9203. render tells the two replies apart by the command in response[0] and reloads
 * the settings after a successful save.
 */
package com.mivato.jlc.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.NoticeCustom;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.StringUtils;

import java.util.List;

/**
 * 提醒设定页面
 */
public class NoticeCustomActivity extends BaseActivity {
	
	/**
	 * Shown when settings load; emptyView takes its place when there is nothing to show or the
	 * request fails.
	 */
	private ScrollView scrollView;
	private LinearLayout customList;
	private Button saveButton;
	private Button backButton;
	private TextView emptyView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.notice_custom);
		scrollView = (ScrollView) super.findViewById(R.id.sv_schedule);
		customList = (LinearLayout) super.findViewById(R.id.ll_notice_customs);
		saveButton = (Button) super.findViewById(R.id.btn_notice_sava);
		backButton = (Button) super.findViewById(R.id.btn_back);
		emptyView = (TextView) super.findViewById(R.id.tv_empty);
		// Saving goes through a confirmation dialog before anything is collected or sent.
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				DialogUtils.showConfirm(NoticeCustomActivity.this, R.string.confirm_save, new ConfirmCallback() {
					@Override
					public void onConfirm(Context context) {
						// Only unchecked rows are listed. With tags 1002, 1003 and 1005 where the
						// first and last are unchecked, this builds "1002,1005". With every box
						// checked, an empty string is sent.
						String disallowTypes = "";
						for (int i = 0; i < customList.getChildCount(); i++) {
							View itemView = customList.getChildAt(i);
							// The cast assumes every child was inflated from notice_custom_item by
							// showCustoms.
							CheckBox icon = (CheckBox) itemView.findViewById(R.id.ic_notice_check);
							if (!icon.isChecked()) {
								if (disallowTypes.length() != 0) 
									disallowTypes += ",";
								disallowTypes += icon.getTag();
							}
						}
						// render re-enables navigation and hides the loading dialog once the save
						// reply arrives.
						TitleHeader.setNavigationEnabled(NoticeCustomActivity.this, null, false);
						DialogUtils.showLoading(NoticeCustomActivity.this);
						ServerRequest request = new ServerRequest(9203, 1002);
						request.put("disallowTypes", disallowTypes);
						RequestDispatcher.dispatch(NoticeCustomActivity.this, request);
					}
				});
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		// Settings are loaded once at creation; later reloads come only from refresh after a save.
		this.init();
	}

	@Override
	public void init() {
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		ServerRequest request = new ServerRequest(9202, 1002);
		RequestDispatcher.dispatch(this, request);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void render(Object[] response) {
		// The reply holds the command id at index 0, a status at index 1 and the payload at index
		// 2. The payload is read only for "session_valid".
		String status = (String) response[1];
		int command = (Integer) response[0];
		if (status.equals("session_valid")) {
			if (command == 9202) {
				// A null list shows the empty view. An empty but non-null list shows the scroll
				// view with no rows.
				if (response[2] != null) {
					List<NoticeCustom> customs = (List<NoticeCustom>) response[2];
					showCustoms(customs);
					scrollView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					scrollView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
			} else if (command == 9203) {
				String result = (String) response[2];
				// On success the settings are fetched again so the checkboxes match what the
				// server stored. Any other result text is shown as the toast message.
				if (result.equals("success")) {
					this.refresh();
					Toast.makeText(NoticeCustomActivity.this, R.string.note_save_success, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(NoticeCustomActivity.this, result, Toast.LENGTH_SHORT).show();
				}
			}
		} else if (status.equals("communicate_error")) {
			scrollView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			Toast.makeText(NoticeCustomActivity.this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
		} else {
			scrollView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			Toast.makeText(NoticeCustomActivity.this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
		}
		// This runs in every branch, so navigation and the loading dialog are always restored.
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}
	
	private void showCustoms(final List<NoticeCustom> customs) {
		// Old rows are removed first so a reload after saving does not duplicate them.
		customList.removeAllViews();
		for (int i = 0; i < customs.size(); i++) {
			View itemView = LayoutInflater.from(this).inflate(R.layout.notice_custom_item, null);
			// A single row gets the round background. Otherwise the first is top, the last is
			// bottom and the rest are middle; three rows give top, middle, bottom.
			if (customs.size() == 1) {
				itemView.setBackgroundResource(R.drawable.list_color_round);
			} else {
				if (i == 0) {
					itemView.setBackgroundResource(R.drawable.list_color_top);
				} else if (i == customs.size() - 1) {
					itemView.setBackgroundResource(R.drawable.list_color_bottom);
				} else {
					itemView.setBackgroundResource(R.drawable.list_color_middle);
				}
			}
			TextView tv_title = (TextView) itemView.findViewById(R.id.tv_custom_title);
			TextView tv_memo = (TextView) itemView.findViewById(R.id.tv_custom_info);
			final CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.ic_notice_check);
			tv_title.setText(customs.get(i).getTitle());
			if (StringUtils.isNotEmpty(customs.get(i).getMemo())) {
				tv_memo.setText(customs.get(i).getMemo());
			} else {
				tv_memo.setVisibility(View.GONE);
			}
			checkBox.setChecked(customs.get(i).isAllowed());
			checkBox.setTag(customs.get(i).getType());
			// Tapping anywhere on the row toggles its own checkbox, captured per row as a final
			// local.
			itemView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					boolean isCheck = checkBox.isChecked();
					checkBox.setChecked(!isCheck);
				}
			});
			View line_custom = itemView.findViewById(R.id.line_nocice);
			// The divider is shown under every row except the last.
			line_custom.setVisibility(i != customs.size() - 1 ? View.VISIBLE : View.GONE);
			customList.addView(itemView);
		}
	}
	
	@Override
	public void refresh() {
		this.init();
	}
	
}
