/*
 * Shows the production progress of one PCB order: its dates, factory, status and shipping details,
 * plus a vertical timeline of schedule nodes. init requests the data with the wipId, incodeId and
 * orderType extras. render stores the returned order in the order field, which the click listeners
 * read later. fillTechnicSteps inflates one row per schedule node and registers a layout listener
 * on each. drawTrack runs as each row is laid out and records its position; once every node
 * carries measurements, it draws track segments into trackLayout and a status bubble into
 * containerLayout.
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
import com.mivato.jlc.entity.PcbOrder;
import com.mivato.jlc.entity.ScheduleNode;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.DateUtils;
import com.mivato.jlc.util.utils.DensityUtils;
import com.mivato.jlc.util.utils.StringUtils;

import java.util.List;

/**
 * <b>PCB生产进度详情Activity类</b>
 * 
 * <pre>
 * 主要功能：
 * 1.显示PCB生产进度详情
 * 
 * 实现细节：
 * 无
 * </pre>
 * 
 * @see BaseActivity
 *
 */
public class PcbScheduleDetailsActivity extends BaseActivity {

	/**
	 * scrollView ScrollView
	 */
	private ScrollView scrollView;
	
	/**
	 * containerLayout RelativeLayout
	 */
	private RelativeLayout containerLayout;
	
	/**
	 * technicLayout LinearLayout
	 */
	private LinearLayout technicLayout;
	
	/**
	 * trackLayout LinearLayout
	 */
	private LinearLayout trackLayout;
	
	/**
	 * emptyView TextView
	 */
	private TextView emptyView;
	
	/**
	 * expressNoView TextView
	 */
	private TextView expressNoView;
	
	/**
	 * showScheduleView TextView
	 */
	private TextView showScheduleView;
	
	/**
	 * 当前查看PcbOrder
	 */
	private PcbOrder order;
	
	/**
	 * @see BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.pcb_schedule_details);
		scrollView = (ScrollView)super.findViewById(R.id.sv_schedule);  
		containerLayout = (RelativeLayout)super.findViewById(R.id.rl_container);  
		technicLayout = (LinearLayout)super.findViewById(R.id.ll_technic);  
		trackLayout = (LinearLayout)super.findViewById(R.id.ll_track);  
		emptyView = (TextView)super.findViewById(R.id.tv_empty);  
		expressNoView = (TextView)super.findViewById(R.id.tv_express_no);  
		
		//注册查看SMT生产进度按钮
		showScheduleView = (TextView)super.findViewById(R.id.tv_showSmtSchedule);
		// The SMT button reads the order field set by render and passes that order's SMT order id
		// as a string.
		showScheduleView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(PcbScheduleDetailsActivity.this, SmtScheduleDetailActivity.class);
				intent.putExtra("smtOrderId", String.valueOf(order.getSmtOrderId()));
				PcbScheduleDetailsActivity.this.startActivity(intent);
			}

		});
		
		//加载生产进度详情
		init();
	}

	/**
	 * 根据查询条件加载PCB生产进度详情页面
	 * 
	 * @see BaseActivity#init()
	 */
	@Override
	public void init() {
		Intent intent = super.getIntent();
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		ServerRequest request = new ServerRequest(2111, 1002);
		request.put("wipId", intent.getStringExtra("wipId"));
		request.put("incodeId", intent.getStringExtra("incodeId"));
		request.put("orderType", intent.getStringExtra("orderType"));
		RequestDispatcher.dispatch(this, request);
	}

	/**
	 * 渲染PCB生产进度详情页面
	 * 
	 * @see BaseActivity#render(Object[])
	 */
	@Override
	public void render(Object[] params) {
		String fid = (String)params[1];
		if (fid.equals("session_valid")){
			// The order is kept in a field because the click listeners registered below and in
			// onCreate read it after render returns.
			order = (PcbOrder) params[2];
			
			if (order == null){
				scrollView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}else{
				// The SMT schedule button is shown only when the order reports an SMT schedule.
				if (order.isShowSmtSchedule()){
					//PCB订单对应的单据，有对应的SMT订单，显示查看SMT生产进度跳转按钮
					showScheduleView.setVisibility(View.VISIBLE);
				}else{
					//PCB订单对应的单据，无对应的SMT订单，不显示SMT生产进度跳转按钮
					showScheduleView.setVisibility(View.GONE);
				}
				
				((TextView)super.findViewById(R.id.tv_order_date)).setText(DateUtils.format(order.getOrderDate(), "yyyy-MM-dd HH:mm"));
				((TextView)super.findViewById(R.id.tv_file_name)).setText(order.getFileName());
				((TextView)super.findViewById(R.id.tv_inside_number)).setText(order.getInsideNumber());
				((TextView)super.findViewById(R.id.tv_produce_factory)).setText(order.getProduceFactory());
				((TextView)super.findViewById(R.id.tv_produce_code)).setText(order.getProduceCode());
				// When the confirm time is null, this field is not written, so it keeps its layout
				// text or the value from an earlier render.
				if (order.getConfirmTime() != null)	((TextView)super.findViewById(R.id.tv_confirm_time)).setText(
						   DateUtils.format(order.getConfirmTime(), "yyyy-MM-dd HH:mm"));
				((TextView)super.findViewById(R.id.tv_send_date)).setText(DateUtils.format(order.getSendDate(), "yyyy-MM-dd HH:mm"));
				((TextView)super.findViewById(R.id.tv_produce_status)).setText(order.getProduceStatus());
				((TextView)super.findViewById(R.id.tv_deliver_time)).setText(order.getDeliverTime() == null ? "-" : 
					DateUtils.format(order.getDeliverTime(), "yyyy-MM-dd HH:mm"));
				((TextView)super.findViewById(R.id.tv_freight_mode)).setText(order.getExpress().getCompanyLabel());
				// An empty express number is shown as '-'.
				expressNoView.setText(StringUtils.isEmpty(order.getExpressNo()) ? "-" : order.getExpressNo());
				
				TextView expressView = (TextView)super.findViewById(R.id.tv_view_express);
				// The copy and tracking actions are wired only when an express number exists.
				// Otherwise the view-express link is hidden.
				if (StringUtils.isNotEmpty(order.getExpressNo())){
					expressNoView.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View view) {
							DialogUtils.copyToClipboard(PcbScheduleDetailsActivity.this, order.getExpressNo());
							Toast.makeText(PcbScheduleDetailsActivity.this, 
									R.string.note_code_copy, Toast.LENGTH_SHORT).show();
						}
						
					});
					// The link appears if the order is tracked in-app or has an express URL. With
					// neither, it stays gone.
					expressView.setVisibility((order.isTracked() || StringUtils.isNotEmpty(order.getExpressUrl())) ? 
							View.VISIBLE : View.GONE);
					// The label is wrapped in an underline tag and rendered through Html.fromHtml
					// so it reads as a link.
					expressView.setText(Html.fromHtml("<u>" + super.getString(
							R.string.label_view_express) + "</u>"));
					expressView.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View view) {
							DialogUtils.copyToClipboard(PcbScheduleDetailsActivity.this, order.getExpressNo());
							Toast.makeText(PcbScheduleDetailsActivity.this, R.string.note_code_copy, Toast.LENGTH_SHORT).show();
							
							// In-app tracking takes precedence: a tracked order opens
							// LogisticActivity with the carrier label and number, and the external
							// URL is used only when the order is not tracked.
							if (order.isTracked()){
								//接了物流接口，直接跳转到app的物流画面
								Intent intent = new Intent(PcbScheduleDetailsActivity.this, LogisticActivity.class); 
								intent.putExtra("freightMode", order.getExpress().getCompanyLabel());
								intent.putExtra("expressNo", order.getExpressNo());
								PcbScheduleDetailsActivity.this.startActivity(intent);
							}else if (StringUtils.isNotEmpty(order.getExpressUrl())){
								//没有接物流接口，跳转到配置的外部链接
								Intent intent = new Intent(Intent.ACTION_VIEW);  
								// The express URL is opened through ACTION_VIEW, which leaves the
								// choice of app to the system.
								intent.setData(Uri.parse(order.getExpressUrl()));  
								PcbScheduleDetailsActivity.this.startActivity(intent); 
							}
						}
						
					});
				}else{
					expressView.setVisibility(View.GONE);
				}

				// The timeline rows are rebuilt before the scroll view becomes visible. The tracks
				// themselves are drawn later, from layout callbacks.
				fillTechnicSteps(order);
				
				emptyView.setVisibility(View.GONE);
				scrollView.setVisibility(View.VISIBLE);
			}
		}else if (fid.equals("communicate_error")){
			Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
		}else {
			Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
		}
		
		//清除loading显示
		TitleHeader.setNavigationEnabled(this, null, true);
		// Runs for every result code to undo the navigation lock and loading overlay that init
		// set.
		DialogUtils.hideLoading(this);
	}
	
	/**
	 * 刷新页面
	 * 
	 * @see BaseActivity#refresh()
	 */
	@Override
	public void refresh() {
		init();
	}
	
	/**
	 * 填充工艺流程节点
	 * @param order 订单
	 */
	private void fillTechnicSteps(final PcbOrder order){
		// nodes is used without a null check, so the order must carry a schedule node list.
		List<ScheduleNode> nodes = order.getScheduleNodes();
		// Keeps the first two children of containerLayout and the first child of technicLayout,
		// removing the bubbles and rows added by the previous render. The layouts must start with
		// at least that many children.
		containerLayout.removeViews(2, containerLayout.getChildCount() - 2);
		technicLayout.removeViews(1, technicLayout.getChildCount() - 1);
		// All tracks are dropped because drawTrack recreates every segment.
		trackLayout.removeAllViews();
		
		int length = nodes.size();
		for (int i = 0; i < length; i++){
			final ScheduleNode node = nodes.get(i);
			final LinearLayout nodeView = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.pcb_schedule_details_item, null);
			
			//渲染工艺流程名称
			((TextView)nodeView.findViewById(R.id.tv_tpd_name)).setText(node.getName());
			//渲染工艺流程时间
			String time = node.getTime();
			// A time longer than five characters loses its first five characters. Shorter values
			// are shown as they are.
			if (time.length() > 5) time = time.substring(5);
			((TextView)nodeView.findViewById(R.id.tv_tpd_time)).setText(time);
			
			//设置节点的Tag属性
			nodeView.setTag(node);
			//注册布置加载完毕监听方法
			nodeView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener(){
						@Override
						public void onGlobalLayout() {	
							// The listener removes itself so each row is measured only once.
							// drawTrack needs the row's final top and width, which exist only
							// after layout.
							nodeView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							drawTrack(nodeView, order);
						}
					});
			technicLayout.addView(nodeView);
			
			//最后一个节点无须显示的线条
			if (i < length - 1){
				// A connector line follows every row except the last, so four nodes get three
				// lines.
				LinearLayout line = (LinearLayout)LayoutInflater.from(this).inflate(
						R.layout.pcb_schedule_details_line, null);
				technicLayout.addView(line);
			}
		}
	}
	
	/**
	 * 绘制工艺节点之间的轨道
	 * @param view 工艺节点
	 * @param order 订单
	 */
	private void drawTrack(View view, PcbOrder order){
		List<ScheduleNode> nodes = order.getScheduleNodes();
		ScheduleNode node = (ScheduleNode)view.getTag();
		// Stores this row's top within technicLayout and its name label's width on the node. The
		// track heights and the bubble position are computed from these values.
		node.put("top", view.getTop());
		node.put("width", view.findViewById(R.id.tv_tpd_name).getWidth());
		
		// Returns while any node still has no attributes, so only the callback that finds every
		// node measured goes on to draw.
		for (ScheduleNode tmp : nodes){
			if (tmp.getAttributes() == null) return;
		}

		int end;
		// The end index decides how far the track runs and which node gets the bubble.
		if (!order.getProduceStatus().equals("已发货")){
			//订单尚未发货，轨道画到最后一个有时间的节点
			end = nodes.size() - 1;
			while(end >= 0 && nodes.get(end).getTime().equals("-")) end--;
			// For node times t, t, '-', '-', the loop stops at index 1. If every time is '-', the
			// index falls to -1 and is raised to 0.
			if (end < 0) end = 0;
		}else{
			//订单已发货，无论节点是否有数据，都要画完整轨道
			end = nodes.size() - 1;
		}
		
		// One track segment is added per node from 0 to end, so nodes after end get no segment.
		for (int i = 0; i <= end; i++){
			//1.添加生产轨道
			View track = LayoutInflater.from(this).inflate(R.layout.pcb_schedule_details_track, null);
			//1.1动态计算轨道的长度
			int height = LinearLayout.LayoutParams.WRAP_CONTENT;
			// Each segment except the last spans from this node's top to the next node's top: tops
			// 40 and 160 give a height of 120. The last segment wraps its content.
			if (i < end){
				ScheduleNode next = nodes.get(i + 1);
				height = (Integer)next.get("top") - (Integer)nodes.get(i).get("top");
			}
			LinearLayout.LayoutParams	trackLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
			
			//1.2根据第一个节点的Y轴位置，设置轨道上边距
			if (i == 0){
				ScheduleNode first = nodes.get(0);
				// The first segment is pushed down to the first node's top, plus half the height
				// of the row whose callback triggered drawing, minus 8dp.
				trackLayoutParams.topMargin = (Integer)first.get("top") + view.getHeight() / 2 - DensityUtils.dpToPx(this, 8.0F);
			}
			
			track.setLayoutParams(trackLayoutParams);

			node = nodes.get(i);
			//1.3根据当前节点的状态，处理图标的颜色及气泡的显示
			ImageView circle = (ImageView)track.findViewById(R.id.iv_circle);
			// The end node gets the bubble and has its connecting line hidden.
			if (i == end){
				//添加气泡
				View bubble = LayoutInflater.from(this).inflate(R.layout.pcb_schedule_details_bubble, null);
				TextView tvBubble = (TextView)bubble.findViewById(R.id.tv_bubble);
				RelativeLayout.LayoutParams bubbleLayoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				//比节点上移5像素进行显示
				bubbleLayoutParams.topMargin = (Integer)node.get("top") - 5;
				// The bubble sits 5 pixels above the node's top and 5 pixels right of its name
				// width: a top of 200 and a width of 80 give margins of 195 and 85.
				bubbleLayoutParams.leftMargin = (Integer)node.get("width") + 5;
				bubble.setLayoutParams(bubbleLayoutParams);
				// Bubbles are added to containerLayout, which is why fillTechnicSteps clears its
				// children beyond the first two.
				containerLayout.addView(bubble);
				
				//隐藏线条
				track.findViewById(R.id.iv_line).setVisibility(View.GONE);
				
				//设置气泡和图标显示
				if (node.getCode().equals("send_product")){
					// A send_product end node is green with the done text once the status is
					// '已发货', and red with the sending text otherwise. Any other end node is red
					// with the in-production text.
					if (order.getProduceStatus().equals("已发货")){
						//2.1设置发货完成
						tvBubble.setText(R.string.technic_send_done);
						circle.setImageResource(R.drawable.technic_circle_green);
					}else{
						//暂未发货
						tvBubble.setText(R.string.technic_send_ing);
						circle.setImageResource(R.drawable.technic_circle_red);
					}
				}else{
					//2.2设置正在生产
					tvBubble.setText(R.string.technic_prod_ing);
					circle.setImageResource(R.drawable.technic_circle_red);
				}
			}else if (node.getTime().equals("-")){
				//不是当前最新节点，无需显示的节点
				circle.setVisibility(View.GONE);
			}
			// Segments before end whose node time is '-' are added with their circle hidden.
			// Segments whose node has a time keep the default circle.
			trackLayout.addView(track);
		}
	}
}
