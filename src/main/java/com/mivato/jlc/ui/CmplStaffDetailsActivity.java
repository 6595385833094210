/*
 * Complaint details screen. init sends one request with the complaint id and type taken from the
 * launching intent, and render fills the detail labels from the returned complaint, showing the
 * reply section only when the complaint has a reply time. Navigation is disabled and a loading
 * indicator shown while the request is out, and both are restored on every response; refresh
 * simply repeats the request.
 */
package com.mivato.jlc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.ComplainDetail;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.DateUtils;
import com.mivato.jlc.util.utils.StringUtils;

public class CmplStaffDetailsActivity extends BaseActivity {
	
	private TableLayout replyTable;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.cmpl_staff_details);
		this.replyTable = (TableLayout)super.findViewById(R.id.tl_complain_reply);
		this.init();
	}

	public void init() {
		Intent request = super.getIntent();
		
		// 标题栏维度加载
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		
		ServerRequest service = new ServerRequest(5104, 1002);
		// Both extras arrive as strings, and Integer.parseInt throws NumberFormatException if
		// either is missing or not a number.
		service.put("complainId", Integer.parseInt(request.getStringExtra("complainId")));
		service.put("complainType", Integer.parseInt(request.getStringExtra("complainType")));
		RequestDispatcher.dispatch(this, service);
	}
	
	public void render(Object[] payload) {
		String event = (String)payload[1];
		if (event.equals("session_valid")) {
			// On success payload[2] carries the complaint detail.
			ComplainDetail model = (ComplainDetail)payload[2];
			((TextView)super.findViewById(R.id.tv_complain_user)).setText(model.getComplainUser());
			((TextView)super.findViewById(R.id.tv_complain_content)).setText(model.getContent());
			((TextView)super.findViewById(R.id.tv_complain_advice)).setText(model.getAdvice());
			((TextView)super.findViewById(R.id.tv_complain_time)).setText(DateUtils.format(model.getComplainTime(), "yyyy-MM-dd HH:mm"));
			((TextView)super.findViewById(R.id.tv_linker_name)).setText(model.getLinkerName());
			((TextView)super.findViewById(R.id.tv_linker_phone)).setText(model.getLinkerPhone());
			// A reply time marks a replied complaint, and an empty reply content is shown as "--".
			// Without a reply time the whole reply table is hidden.
			if (model.getReplyTime() != null) {
				this.replyTable.setVisibility(View.VISIBLE);
				((TextView)super.findViewById(R.id.tv_reply_time)).setText(DateUtils.format(model.getReplyTime(), "yyyy-MM-dd HH:mm"));
				((TextView)super.findViewById(R.id.tv_reply_content)).setText(
						StringUtils.isEmpty(model.getReplyContent()) ? "--" : model.getReplyContent());
			} else {
				this.replyTable.setVisibility(View.GONE);
			}
		} else if (event.equals("communicate_error")) {
			Toast.makeText(CmplStaffDetailsActivity.this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(CmplStaffDetailsActivity.this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
		}
		// Restored after success and after both error events.
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}
	
	public void refresh() {
		this.init();
	}
}
