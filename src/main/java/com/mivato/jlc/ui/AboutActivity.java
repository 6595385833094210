/*
 * About screen that shows the local version name and a numbered list of descriptions taken from
 * the comma-separated string resource app_descs. init rebuilds the description rows on every call,
 * and refresh simply calls init again.
 */
package com.mivato.jlc.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.model.VersionInfo;

public class AboutActivity extends BaseActivity {

	private LinearLayout mDescriptionLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.about);

		init();
	}

	@Override
	public void init() {
		((TextView) super.findViewById(R.id.tv_version)).setText(super
				.getString(R.string.tag_version)
				+ "V"
				+ VersionInfo.getLocalVersionName(this));

		mDescriptionLayout = (LinearLayout) super
				.findViewById(R.id.ll_description);
		// keep the first four fixed rows, drop previously added descriptions
		mDescriptionLayout.removeViews(4,
				mDescriptionLayout.getChildCount() - 4);
		// Each comma-separated piece becomes one row. For example, "a,b" gives the rows
		// "1"+pause_sign+"a" and "2"+pause_sign+"b".
		String[] descs = super.getString(R.string.app_descs).split(",");
		int i = 0, ii = descs.length;
		for (; i < ii; i++) {
			TextView descTv = (TextView) LayoutInflater.from(this).inflate(
					R.layout.about_item, null);
			// i starts at 0, so the numbering shown to the user starts at 1.
			descTv.setText((i + 1)
					+ getString(R.string.pause_sign) + descs[i]);
			mDescriptionLayout.addView(descTv);
		}
	}

	@Override
	public void render(Object[] params) {
	}

	@Override
	public void refresh() {
		init();
	}

}
