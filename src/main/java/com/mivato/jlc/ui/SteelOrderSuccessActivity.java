/*
 * Confirmation screen shown after a steel order is placed. It offers to continue ordering or to
 * view the order list. Back and "go on" both return to SteelOrderIndexActivity with
 * FLAG_ACTIVITY_CLEAR_TOP. "View" opens SteelOrderListActivity tagged with this class name, so
 * that screen's back goes home instead of returning here. An isBackOrder extra switches the title.
 */
package com.mivato.jlc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.ui.module.TitleHeader;

public class SteelOrderSuccessActivity extends BaseActivity {

	private Button goOnButton;
	private Button viewButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.steel_order_success);

		goOnButton = (Button) super.findViewById(R.id.btn_goon);
		viewButton = (Button) super.findViewById(R.id.btn_view);

		goOnButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SteelOrderSuccessActivity.this.openOrderIndex();
			}
		});
		viewButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SteelOrderSuccessActivity.this.openOrderList();
			}
		});

		Intent intent = getIntent();
		if (intent.getBooleanExtra("isBackOrder", false)) {
			TitleHeader.setTitleResource(this, R.string.title_steel_back_order);
		}
	}

	@Override
	public void init() {

	}

	@Override
	public void render(Object[] params) {

	}

	@Override
	public void refresh() {

	}

	@Override
	public boolean back() {
		// Always handled here, so the system back never returns to the ordering form.
		openOrderIndex();
		return true;
	}

	private void openOrderIndex() {
		Intent intent = new Intent(this, SteelOrderIndexActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		super.startActivity(intent);
	}

	private void openOrderList() {
		Intent intent = new Intent(this, SteelOrderListActivity.class);
		// SteelOrderListActivity.back reads this extra to decide where back leads.
		intent.putExtra("class", SteelOrderSuccessActivity.class.getName());
		super.startActivity(intent);
	}

}
