/*
 * Shows contact people, phone numbers and QQ numbers fetched from the server, and opens a QQ chat
 * when a number is tapped. onCreate attaches one shared click listener to the three QQ text views
 * and then calls init. init blocks navigation, shows the loading dialog and sends a request that
 * has no parameters. On success, render fills the text views from the ContactInfo3 in params[2];
 * otherwise it shows an error toast. In both cases it re-enables navigation and hides the dialog.
 */
package com.mivato.jlc.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.ContactInfo3;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;

/**
 * 联系我们页
 */
public class ContactActivity extends BaseActivity {

	private TextView pcbBusinessQq; // PCB业务员QQ
	private TextView steelBusinessQq; // 钢材业务员QQ
	private TextView partsBusinessQq; // 零件业务员QQ

	// 点击QQ号码时打开QQ会话
	private View.OnClickListener qqClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tapped view's current text becomes the uin, so the link uses whatever number
			// render last wrote into that view.
			String qq = "mqqwpa://im/chat?chat_type=wpa&uin=" + ((TextView) v).getText().toString() + "&version=1";
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(qq));
			if (intent != null) {
				// A chooser titled 请选择 is shown for the mqqwpa link.
				ContactActivity.this.startActivity(Intent.createChooser(intent, "请选择"));
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.contact);
		this.pcbBusinessQq = (TextView) super.findViewById(R.id.tv_pcb_business_qq);
		this.steelBusinessQq = (TextView) super.findViewById(R.id.tv_steel_business_qq);
		this.partsBusinessQq = (TextView) super.findViewById(R.id.tv_parts_business_qq);

		// One listener serves all three views, because it reads the number from the clicked view
		// itself.
		this.pcbBusinessQq.setOnClickListener(this.qqClickListener);
		this.steelBusinessQq.setOnClickListener(this.qqClickListener);
		this.partsBusinessQq.setOnClickListener(this.qqClickListener);

		this.init();
	}

	@Override
	public void init() {
		// 禁用导航条
		TitleHeader.setNavigationEnabled(ContactActivity.this, null, false);

		// 数据初始化
		// 动态显示加载圈
		DialogUtils.showLoading(this);
		// 服务请求
		ServerRequest request = new ServerRequest(9301, 1002);

		// The request carries nothing beyond its two codes.
		RequestDispatcher.dispatch(this, request);
	}

	@Override
	public void render(Object[] params) {
		String msgCode = (String) params[1];
		if (msgCode.equals("session_valid")) {
			// Views are looked up by id again, including the three QQ views whose text the click
			// listener reads.
			ContactInfo3 contactInfo = (ContactInfo3) params[2];

			// 联系人信息设置(PCB)
			((TextView) super.findViewById(R.id.tv_pcb_business_person)).setText(contactInfo.getPcbBusinessPerson());
			((TextView) super.findViewById(R.id.tv_pcb_business_phone)).setText(contactInfo.getPcbBusinessPhone());
			((TextView) super.findViewById(R.id.tv_pcb_business_qq)).setText(contactInfo.getPcbBusinessQq());

			// 联系人信息设置(钢材)
			((TextView) super.findViewById(R.id.tv_steel_business_person)).setText(contactInfo.getSteelBusinessPerson());
			((TextView) super.findViewById(R.id.tv_steel_business_phone)).setText(contactInfo.getSteelBusinessPhone());
			((TextView) super.findViewById(R.id.tv_steel_business_qq)).setText(contactInfo.getSteelBusinessQq());
			((TextView) super.findViewById(R.id.tv_steel_complain_person)).setText(contactInfo.getSteelComplainPerson());
			((TextView) super.findViewById(R.id.tv_steel_complain_phone)).setText(contactInfo.getSteelComplainPhone());

			// 联系人信息设置(零件)
			((TextView) super.findViewById(R.id.tv_parts_business_phone)).setText(contactInfo.getPartsBusinessPhone());
			((TextView) super.findViewById(R.id.tv_parts_business_qq)).setText(contactInfo.getPartsBusinessQq());
			((TextView) super.findViewById(R.id.tv_parts_complain_person)).setText(contactInfo.getPartsComplainPerson());
			((TextView) super.findViewById(R.id.tv_parts_complain_phone)).setText(contactInfo.getPartsComplainPhone());

			// 联系人信息设置(员工投诉)
			((TextView) super.findViewById(R.id.tv_staff_complain_person)).setText(contactInfo.getStaffComplainPerson());
			((TextView) super.findViewById(R.id.tv_staff_complain_phone)).setText(contactInfo.getStaffComplainPhone());
		} else if (msgCode.equals("communicate_error")) {
			Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
		}
		// 解除禁用导航条
		TitleHeader.setNavigationEnabled(ContactActivity.this, null, true);
		// 隐藏加载圈
		DialogUtils.hideLoading(this);
	}

	/**
	 * Reloading just repeats init, since this page has no list or paging state to clear.
	 */
	@Override
	public void refresh() {
		// 初始化
		this.init();
	}
}
