/*
 * Shows an order picture in a zoomable PhotoView. init sends command 2224 with the "smtId" intent
 * extra and shows a placeholder drawable, and render replaces it with the returned bitmap.
 */
package com.mivato.jlc.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 展示贴片订单的图片
 */
public class PastePicShowActivity extends BaseActivity {
	
	private PhotoView photoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picshow);
		photoView = (PhotoView) super.findViewById(R.id.pv_pic);
		// Zooming is capped at seven times the base scale.
		photoView.setMaxScale(7f);
		// A single tap on the photo leaves the screen.
		photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
			public void onPhotoTap(View view, float x, float y) {
				back();
			}
		});
		init();
	}

	@Override
	public void init() {
		String smtOrderId = this.getIntent().getStringExtra("smtId");
		ServerRequest request = new ServerRequest(2224, 1002);
		request.put("smtOrderId", smtOrderId);
		RequestDispatcher.dispatch(this, request);
		// The placeholder stays until render receives a bitmap.
		photoView.setImageResource(R.drawable.picture_load);
	}

	@Override
	public void render(Object[] response) {
		// The bitmap is read from index 2. A null result leaves the placeholder in place.
		final Bitmap bitmap = (Bitmap) response[2];
		if (bitmap != null) {
			photoView.setImageBitmap(bitmap);
		}
	}

	@Override
	public void refresh() {}

}
