/*
 * Shows coupons in a grid inside a window sized to a share of the screen. Picking an item returns
 * its value in the "scount" extra with RESULT_CODE_SCOUNT and closes. A touch that ends outside
 * the content box closes without setting a result.
 */
package com.mivato.jlc.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.InvoiceType;
import com.mivato.jlc.ui.adapter.ScountAdapter;
import com.mivato.jlc.ui.listener.ItemClickListener;
import com.mivato.jlc.util.DialogUtils;

/** 优惠券 */
public class ScountActivity extends BaseActivity {
	
	public static final int RESULT_CODE_SCOUNT = 1001;
	
	/**
	 * 数据适配器
	 */
	private ScountAdapter adapter;

	/** 优惠券 */
	private GridView gridView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.scount);
		
		gridView = (GridView) super.findViewById(R.id.grid_view);
		// The "checked" extra lets the adapter show which coupon is already selected.
		adapter = new ScountAdapter(this, gridView, super.getIntent().getStringExtra("checked"));
		
		gridView.setAdapter(adapter);
		adapter.setOnItemClickListener(new ItemClickListener() {
			@Override
			public void onItemClick(View source, Object parameter) {
				onScountSelected(source, (InvoiceType) parameter);
			}
			
			public void onScountSelected(View source, InvoiceType parameter) {
				Intent intent = new Intent();
				intent.putExtra("scount", parameter.getValue());
				setResult(RESULT_CODE_SCOUNT, intent);
				finish();
			}
		});
		
		// The content box consumes its own touches, so taps on it never reach onTouchEvent and
		// close the window.
		DialogUtils.getContentView(this).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		init();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The size is based on the screen, so it is computed again after rotation.
		init();
	}

	public boolean onTouchEvent(MotionEvent event) {
		boolean consumed = true;
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// No result is set here, so the caller gets the default result.
			super.finish();
		} else {
			consumed = super.onTouchEvent(event);
		}
		return consumed;
	}

	@Override
	public void init() {
		int[] wh = DialogUtils.getScreenSize(this);
		// For example, a 1080 × 1920 screen gives a window of 810 × 1056.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(wh[0] * 75 / 100, wh[1] * 55 / 100);
		DialogUtils.getContentView(this).setLayoutParams(params);
	}
	
	@Override
	public void refresh() {
		
	}

	@Override
	public void render(Object[] objects) {
		
	}

}
