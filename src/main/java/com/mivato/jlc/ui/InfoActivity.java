/*
 * Shows the customer's contact details and lets the user open the edit screen. init locks title
 * navigation, shows a loading dialog and dispatches request 1003. The reply arrives in render,
 * which fills the info block and text views or shows an error toast, then unlocks navigation and
 * hides the dialog. When the edit screen comes back with code 1001, refresh runs the same load
 * again.
 */
package com.mivato.jlc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.ContactInfo;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.module.InfoBlock;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;

public class InfoActivity extends BaseActivity {
	
	private Button editButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		super.setContentView(R.layout.info);
		
		editButton = (Button) super.findViewById(R.id.btn_edit);
		// Starts the editor with request code 1001, which is the same value the editor passes to
		// setResult after a successful save.
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(InfoActivity.this, InfoEditActivity.class);
				startActivityForResult(intent, InfoEditActivity.RESULT_CODE_EDIT);
			}
		});
		
		init();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both codes must equal 1001, and only a successful save in the editor sets that result. A
		// return without it leaves the shown data as it was.
		if (requestCode == InfoEditActivity.RESULT_CODE_EDIT && resultCode == InfoEditActivity.RESULT_CODE_EDIT) {
			refresh();
		}
	}

	@Override
	public void init() {
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		RequestDispatcher.dispatch(this, new ServerRequest(1003, 1002));
	}

	@Override
	public void render(Object[] objects) {
		// objects[1] holds the status text, and on "session_valid" objects[2] holds the
		// ContactInfo. objects[0] is not checked because this screen sends only one kind of
		// request.
		String msg = (String) objects[1];
		if (msg.equals("session_valid")) {
			ContactInfo info = (ContactInfo) objects[2];
			
			((InfoBlock) super.findViewById(R.id.info_block)).showCustomerInfo(info);
			((TextView) super.findViewById(R.id.tv_company_name)).setText(info.getCompanyName());
			((TextView) super.findViewById(R.id.tv_linker_name)).setText(info.getLinkerName());
			((TextView) super.findViewById(R.id.tv_link_qq)).setText(info.getLinkQq());
			((TextView) super.findViewById(R.id.tv_link_phone)).setText(info.getLinkPhone());
			((TextView) super.findViewById(R.id.tv_link_mobile)).setText(info.getLinkMobile());
			((TextView) super.findViewById(R.id.tv_link_fax)).setText(info.getLinkFax());
			((TextView) super.findViewById(R.id.tv_link_email)).setText(info.getLinkEmail());
		} else if (msg.equals("communicate_error")) {
			Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
		}
		// Runs after the success branch and both error branches alike, undoing the navigation lock
		// and loading dialog that init set up.
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}

	@Override
	public void refresh() {
		init();
	}

}
