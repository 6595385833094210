/*
 * Shows the schedule details of one steel order. `init` sends a request carrying the `orderId`
 * extra, and `render` fills the order fields and the express row from the returned `SteelInfo`.
 * When there are several schedule groups, `render` also builds one selector per group.
 * `showTechnics` lays out one time row per node of the chosen group. Each row's layout callback
 * records its position through `drawTrack`, and only the last row to be measured draws the track
 * dots, the connecting lines and the status bubble.
 */
package com.mivato.jlc.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.ScheduleNode;
import com.mivato.jlc.entity.SteelInfo;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.module.ImageCheck;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.DateUtils;
import com.mivato.jlc.util.utils.DensityUtils;
import com.mivato.jlc.util.utils.StringUtils;

import java.util.List;

/**
 * The layouts are found once in `onCreate` and are reused on every render and every group switch,
 * so each rebuild must first remove the views it added earlier.
 */
public class SteelScheduleDetailsActivity extends BaseActivity {
	private ScrollView scheduleScroll;
	private RelativeLayout containerLayout;
	private LinearLayout produceLayout,technicLayout,trackLayout;
	private TextView emptyText,expressNoText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.steel_schedule_details);
		this.scheduleScroll = (ScrollView)super.findViewById(R.id.sv_schedule);
		this.containerLayout = (RelativeLayout)super.findViewById(R.id.rl_container);
		this.produceLayout = (LinearLayout)super.findViewById(R.id.ll_produce);
		this.technicLayout = (LinearLayout)super.findViewById(R.id.ll_technic);
		this.trackLayout = (LinearLayout)super.findViewById(R.id.ll_track);
		this.emptyText = (TextView)super.findViewById(R.id.tv_empty);
		this.expressNoText = (TextView)super.findViewById(R.id.tv_express_no);
		this.init();
	}
	
	@Override
	public void init() {
		Intent intent = super.getIntent();
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		ServerRequest request = new ServerRequest(2211,1002);
		request.put("orderId", intent.getStringExtra("orderId"));
		RequestDispatcher.dispatch(this, request);
	}
	
	@Override
	@SuppressWarnings({ "unchecked", "deprecation" })
	public void render(Object[] data) {
		String status = (String)data[1];
		if(status.equals("session_valid")){
			final SteelInfo info = (SteelInfo)data[2];
			if(info != null){
				((TextView)super.findViewById(R.id.tv_order_code)).setText(info.getOrderCode());
				((TextView)super.findViewById(R.id.tv_steel_file)).setText(info.getSteelFile());
				((TextView)super.findViewById(R.id.tv_pcb_file)).setText(info.getPcbOrder().getFileName());
				((TextView)super.findViewById(R.id.tv_steel_number)).setText(String.valueOf(info.getSteelNumber()));
				((TextView)super.findViewById(R.id.tv_order_date)).setText(DateUtils.format(info.getOrderDate(), "yyyy-MM-dd HH:mm"));
				if(info.getConfirmTime() != null)
					((TextView)super.findViewById(R.id.tv_confirm_time)).setText(DateUtils.format(info.getConfirmTime(), "yyyy-MM-dd HH:mm"));
				((TextView)super.findViewById(R.id.tv_order_way)).setText(info.getOrderWay());
				((TextView)super.findViewById(R.id.tv_produce_status)).setText(info.getProduceStatus());
				((TextView)super.findViewById(R.id.tv_freight_mode)).setText(info.getExpress().getCompanyLabel());
				// An empty express number shows "-" and gets no copy listener. In that case the
				// view-express link is hidden as well.
				this.expressNoText.setText(StringUtils.isEmpty(info.getExpressNo()) ? "-" : info.getExpressNo());
				final TextView viewExpress = (TextView)super.findViewById(R.id.tv_view_express);
				if(StringUtils.isNotEmpty(info.getExpressNo())){
					this.expressNoText.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							DialogUtils.copyToClipboard(SteelScheduleDetailsActivity.this, info.getExpressNo());
							Toast.makeText(SteelScheduleDetailsActivity.this, R.string.note_code_copy, Toast.LENGTH_SHORT).show();
						}
					});
					// The link shows when either the in-app logistic screen or an express URL is
					// available. On click the number is copied first, and the logistic screen is
					// preferred over the browser.
					viewExpress.setVisibility(info.getLogisticEnabled() || StringUtils.isNotEmpty(info.getExpressUrl()) ? View.VISIBLE : View.GONE);
					viewExpress.setText(Html.fromHtml("<u>" + super.getString(R.string.label_view_express) + "</u>"));
					viewExpress.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							DialogUtils.copyToClipboard(SteelScheduleDetailsActivity.this, info.getExpressNo());
							Toast.makeText(SteelScheduleDetailsActivity.this, R.string.note_code_copy, Toast.LENGTH_SHORT).show();
							if(info.getLogisticEnabled()){
								/*---------查看物流使用---------*/
								Intent intent = new Intent(SteelScheduleDetailsActivity.this,LogisticActivity.class);
								intent.putExtra("freightMode", info.getExpress().getCompanyLabel());
								intent.putExtra("expressNo", info.getExpressNo());
								SteelScheduleDetailsActivity.this.startActivity(intent);
							}else if(StringUtils.isNotEmpty(info.getExpressUrl())){
								/*---------打开浏览器使用---------*/
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(info.getExpressUrl()));
								SteelScheduleDetailsActivity.this.startActivity(intent);
							}
						}
					});
				}else{
					viewExpress.setVisibility(View.GONE);
				}
				
				List<List<ScheduleNode>> nodeList = info.getScheduleGroups();
				// Group selectors appear only for two or more groups. The `SteelInfo` is kept as
				// the tag of `produceLayout` so that `sortClickListener` can read the groups
				// later.
				if(nodeList.size() > 1){
					this.produceLayout.setTag(info);
					this.produceLayout.removeAllViews();
					this.produceLayout.setVisibility(View.VISIBLE);
					int number = nodeList.size();
					for(int i=0;i<number;i++){
						ImageCheck imageCheck = (ImageCheck)LayoutInflater.from(this).inflate(R.layout.steel_schedule_details_item_0, null);
						this.produceLayout.addView(imageCheck);
						// Labels read as position over total, for example "2/3" for the second of
						// three groups. Separators are added only between items, so three groups
						// give two lines.
						imageCheck.setLabel(super.getString(R.string.text_steel_sort,(i+1) + "/" + number));
						imageCheck.setValue(String.valueOf(i));
						imageCheck.setGroup(R.id.ll_produce);
						imageCheck.setOnClickListener(this.sortClickListener);
						// The first selector starts checked to match group 0, which is what the
						// call below displays.
						imageCheck.setChecked(i == 0);
						if(i < number - 1){
							View line = LayoutInflater.from(this).inflate(R.layout.steel_schedule_details_line_0, null);
							this.produceLayout.addView(line);
						}
						DialogUtils.setItemBackground(imageCheck, i, number);
					}
				}else{
					this.produceLayout.setVisibility(View.GONE);
				}
				// Group 0 is shown first, whether or not selectors were built.
				this.showTechnics(info.getProduceStatus(), nodeList.get(0));
				this.scheduleScroll.setVisibility(View.VISIBLE);
				this.emptyText.setVisibility(View.GONE);
			}else{
				this.scheduleScroll.setVisibility(View.GONE);
				this.emptyText.setVisibility(View.VISIBLE);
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
	
	/**
	 * Switches the displayed group to the index stored in the clicked selector's value. All nodes
	 * of every group have their attributes cleared first, so `drawTrack`'s all-measured check
	 * waits for the new rows instead of passing on stale positions.
	 */
	private View.OnClickListener sortClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int sort = Integer.parseInt(((ImageCheck)v).getValue());
			SteelInfo info = (SteelInfo)produceLayout.getTag();
			for(List<ScheduleNode> nodeList : info.getScheduleGroups()){
				for(ScheduleNode node : nodeList)
					node.setAttributes(null);
			}
			showTechnics(info.getProduceStatus(), info.getScheduleGroups().get(sort));
		}
	};
	
	private void showTechnics(String status,final List<ScheduleNode> nodeList){
		// The first two children of `containerLayout` and the first child of `technicLayout` are
		// fixed content. Everything after them comes from earlier calls (bubbles and rows) and is
		// removed before redrawing.
		this.containerLayout.removeViews(2, this.containerLayout.getChildCount() - 2);
		this.technicLayout.removeViews(1, this.technicLayout.getChildCount() - 1);
		this.trackLayout.removeAllViews();
		int nodeNumber = nodeList.size();
		for(int i=0;i<nodeNumber;i++){
			ScheduleNode node = nodeList.get(i);
			final LinearLayout timeLayout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.steel_schedule_details_item_1, null);
			((TextView)timeLayout.findViewById(R.id.tv_tpd_name)).setText(node.getName());
			String date = node.getTime();
			// Drops the first five characters, so a time in the form yyyy-MM-dd HH:mm shows as
			// MM-dd HH:mm. Shorter strings such as "-" are shown unchanged.
			if(date.length() > 5)
				date = date.substring(5);
			((TextView)timeLayout.findViewById(R.id.tv_tpd_time)).setText(date);
			timeLayout.setTag(node);
			final String prodStatus = status;
			// Top and width are only known after layout. Each row therefore reports once and then
			// unregisters, so later layouts do not redraw the track.
			timeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
				@Override
				public void onGlobalLayout() {
					timeLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					drawTrack(timeLayout, prodStatus, nodeList);
				}
			});
			this.technicLayout.addView(timeLayout);
			if(i < nodeNumber - 1){
				LinearLayout line = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.steel_schedule_details_line_1, null);
				this.technicLayout.addView(line);
			}
		}
	}
	
	/**
	 * Stores the row's top and name width on its node. It returns until every node of the list has
	 * attributes, so only the call for the last measured row goes on to build the track.
	 */
	private void drawTrack(View tag,String status,List<ScheduleNode> nodeList){
		ScheduleNode targetNode = (ScheduleNode)tag.getTag();
		targetNode.put("top", tag.getTop());
		targetNode.put("width", tag.findViewById(R.id.tv_tpd_name).getWidth());
		int endIndex;
		// wait until every node has been laid out and measured
		for(ScheduleNode node : nodeList){
			if(node.getAttributes() == null)
				return;
		}
		// For the fixed status string, the track runs to the last node. Otherwise it ends at the
		// last node whose time is not "-". For example, times t, t, "-", "-" give `endIndex` 1,
		// and all "-" falls back to 0.
		if(status.equals("已发货")){
			endIndex = nodeList.size() - 1;
		}else{
			for(endIndex=nodeList.size()-1;endIndex>=0;endIndex--){
				if(!nodeList.get(endIndex).getTime().equals("-"))
					break;
			}
			endIndex = endIndex >= 0 ? endIndex : 0;
		}
		for(int i=0;i<=endIndex;i++){
			View point = LayoutInflater.from(this).inflate(R.layout.steel_schedule_details_track, null);
			int trackHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
			if(i < endIndex)
				trackHeight = (Integer)nodeList.get(i+1).get("top") - (Integer)nodeList.get(i).get("top");
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,trackHeight);
			if(i == 0)
				layoutParams.topMargin = (Integer)nodeList.get(0).get("top") + (tag.getHeight()/2) - DensityUtils.dpToPx(this, 8);
			point.setLayoutParams(layoutParams);
			ScheduleNode node = nodeList.get(i);
			ImageView circle = (ImageView)point.findViewById(R.id.iv_circle);
			if(i == endIndex){
				View bubble = LayoutInflater.from(this).inflate(R.layout.steel_schedule_details_bubble, null);
				TextView textView = (TextView)bubble.findViewById(R.id.tv_bubble);
				RelativeLayout.LayoutParams bubbleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				// The bubble sits in `containerLayout`, 5 px above the end node's row and 5 px to
				// the right of its name text. It is removed by the next `showTechnics` call.
				bubbleParams.topMargin = (Integer)node.get("top") - 5;
				bubbleParams.leftMargin = (Integer)node.get("width") + 5;
				bubble.setLayoutParams(bubbleParams);
				this.containerLayout.addView(bubble);
				// The end point has no line below it, because nothing follows on the track.
				point.findViewById(R.id.iv_line).setVisibility(View.GONE);
				if(node.getCode().equals("send_product")){
					if(status.equals("已发货")){
						textView.setText(R.string.technic_send_done);
						circle.setImageResource(R.drawable.technic_circle_green);
					}else{
						textView.setText(R.string.technic_send_ing);
						circle.setImageResource(R.drawable.technic_circle_red);
					}
				}else{
					textView.setText(R.string.technic_prod_ing);
					circle.setImageResource(R.drawable.technic_circle_red);
				}
			}else if(node.getTime().equals("-")){
				circle.setVisibility(View.GONE);
			}
			this.trackLayout.addView(point);
		}
	}
}
