/*
 * Shows the selectable steel standards as a list and returns the chosen one to the caller. The
 * chosen standard comes back as an "id,name" string under `RESULT_CODE_STANDARD`. The list is
 * fetched with an optional `backOrderId` and rebuilt on each render, with the entry matching the
 * `standardId` extra pre-checked. Releasing a touch on an entry checks it and then finishes,
 * except for one standard id. For that id, a single-choice dialog first asks for a size option and
 * adds a matching `steelSizeRemark` extra to the result.
 */
package com.mivato.jlc.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.SteelInfo;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.module.DialogHelper;
import com.mivato.jlc.ui.module.ImageCheck;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.StringUtils;

import java.util.List;

public class SteelStandardListActivity extends BaseActivity {
	/**
	 * Used as the result code of `setResult`, so the caller checks for it in `onActivityResult`.
	 */
	public static final int RESULT_CODE_STANDARD = 1001;
	
	private LinearLayout standardLayout;
	/**
	 * Holds the size option last chosen in the dialog. It starts as the whole-size option on each
	 * touch release.
	 */
	private String steelSizeType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.steel_standard_list);
		this.standardLayout = (LinearLayout)super.findViewById(R.id.ll_standard);
		this.init();
	}
	
	@Override
	public void init() {
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		ServerRequest request = new ServerRequest(2202,1002);
		String backOrderId = this.getIntent().getStringExtra("backOrderId");
		// The key is only sent when the extra is non-empty, and the request goes out without it
		// otherwise.
		if(StringUtils.isNotEmpty(backOrderId))
			request.put("backOrderId", backOrderId);
		RequestDispatcher.dispatch(this, request);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void render(Object[] data) {
		String status = (String)data[1];
		if(status.equals("session_valid")){
			this.standardLayout.removeAllViews();
			List<SteelInfo> steelInfoList = (List<SteelInfo>)data[2];
			if(steelInfoList != null){
				// Defaults to -1 when the caller passes no `standardId`, so no entry starts
				// checked.
				Integer standardId = super.getIntent().getIntExtra("standardId",-1);
				for(int i=0;i<steelInfoList.size();i++){
					View view = LayoutInflater.from(this).inflate(R.layout.steel_standard_list_item, null);
					SteelInfo steelInfo = steelInfoList.get(i);
					ImageCheck imageCheck = (ImageCheck)view.findViewById(R.id.ic_choose);
					// The value encodes id and name joined by a comma. The touch listener and the
					// caller split the id back out of it.
					imageCheck.setValue(steelInfo.getStandardId() + "," + steelInfo.getStandardName());
					imageCheck.setChecked(steelInfo.getStandardId().equals(standardId));
					((TextView)view.findViewById(R.id.tv_steel_standard)).setText((i+1) + ". " + steelInfo.getStandardName());
					((TextView)view.findViewById(R.id.tv_valid_area)).setText(super.getString(R.string.tag_valid_area) + steelInfo.getValidArea());
					((TextView)view.findViewById(R.id.tv_steel_price)).setText(Html.fromHtml(super.getString(R.string.tag_steel_price,steelInfo.getPrice().toString(),steelInfo.getOriginalPrice().toString())));
					((ViewGroup)view).getChildAt(1).setOnTouchListener(this.itemTouchListener);
					this.standardLayout.addView(view);
				}
			}
		}else if(status.equals("communicate_error")){
			Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
		}
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}

	@Override
	public void refresh() {
		this.init();
	}
	
	private View.OnTouchListener itemTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			// Acts only when the finger is lifted, so a press that is cancelled or moved away does
			// nothing.
			if(action == MotionEvent.ACTION_UP){
				ImageCheck imageCheck = (ImageCheck)v.findViewById(R.id.ic_choose);
				imageCheck.setChecked(true);
				final String[] sizeArray = new String[]{getString(R.string.whole_steel_size),getString(R.string.not_whole_steel_size)};
				steelSizeType = sizeArray[0];
				if(StringUtils.isNotEmpty(imageCheck.getValue())){
					// standard 112 asks whether the whole steel size is used
					if("112".equals(imageCheck.getValue().split(",")[0])){
						final ImageCheck finalImageCheck = imageCheck;
						new DialogHelper.AlertDialogBuilder(SteelStandardListActivity.this)
							.setTitle(SteelStandardListActivity.this.getString(R.string.title_choose_steel_product))
							.setCancelable(false)
							.setSingleChoiceItems(sizeArray, 0, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									steelSizeType = sizeArray[which];
									Intent data = new Intent();
									data.putExtra("standard", finalImageCheck.getValue());
									if(getString(R.string.not_whole_steel_size).equals(steelSizeType))
										data.putExtra("steelSizeRemark", getString(R.string.remark_part_steel_size));
									else
										data.putExtra("steelSizeRemark", getString(R.string.remark_whole_steel_size));
									SteelStandardListActivity.this.setResult(RESULT_CODE_STANDARD, data);
									SteelStandardListActivity.this.finish();
								}
							})
							.show();
					}else{
						Intent data = new Intent();
						data.putExtra("standard", imageCheck.getValue());
						SteelStandardListActivity.this.setResult(RESULT_CODE_STANDARD, data);
						SteelStandardListActivity.this.finish();
					}
				}
			}
			// Returning false leaves the event unconsumed, so the view's own touch handling still
			// runs.
			return false;
		}
	};
}
