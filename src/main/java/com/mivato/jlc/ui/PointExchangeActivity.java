/*
 * Shows the customer's points and exchanges a typed number of points for cash back. Two requests
 * share one render, told apart by the code in result[0]: 1003 loads customer info into the
 * InfoBlock, and 4004 performs the exchange. A successful exchange clears the input and calls init
 * again, so 1003 reloads the balance. Both requests lock navigation and show loading, and render
 * releases them.
 */
package com.mivato.jlc.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.ContactInfo;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.module.InfoBlock;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.StringUtils;

/**
 * 积分兑换：显示客户的积分(1003)，把输入的消费积分兑换成返现金额(4004)
 */
public class PointExchangeActivity extends BaseActivity implements View.OnClickListener {

	private EditText pointsInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.point_exchange);
		pointsInput = (EditText) super.findViewById(R.id.et_exchange_points);
		super.findViewById(R.id.btn_confirm).setOnClickListener(this);
		init();
	}

	@Override
	public void init() {
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		RequestDispatcher.dispatch(this, new ServerRequest(1003, 1002));
	}

	@Override
	public void onClick(View v) {
		String points = pointsInput.getText().toString();
		// Empty input, zero and negative values are rejected, and the error toast stays longer
		// than the others.
		if (StringUtils.isEmpty(points) || Integer.parseInt(points) <= 0) {
			Toast.makeText(this, R.string.prompt_exchange_points, Toast.LENGTH_LONG).show();
			pointsInput.requestFocus();
			return;
		}
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		ServerRequest request = new ServerRequest(4004, 1002);
		// The points are sent as the typed text, not as the parsed number.
		request.put("points", points);
		RequestDispatcher.dispatch(this, request);
	}

	@Override
	public void render(Object[] result) {
		int code = (Integer) result[0];
		// Stays false in every branch except a successful exchange, so only that case triggers a
		// reload.
		boolean exchanged = false;
		if ("session_valid".equals(result[1])) {
			if (code == 1003) {
				((InfoBlock) super.findViewById(R.id.info_block)).showCustomerInfo((ContactInfo) result[2]);
			} else if ("success".equals(result[2])) {
				Toast.makeText(this, R.string.note_exchange_success, Toast.LENGTH_LONG).show();
				pointsInput.setText("");
				exchanged = true;
			} else {
				// On a failed exchange result[3] carries the message shown.
				Toast.makeText(this, (String) result[3], Toast.LENGTH_LONG).show();
			}
		} else if ("communicate_error".equals(result[1])) {
			Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
		}
		// The screen is unlocked before the reload, which init then locks again for the 1003
		// request.
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
		// 兑换后重新读出积分
		if (exchanged) {
			init();
		}
	}

	@Override
	public void refresh() {
		init();
	}
}
