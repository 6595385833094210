/*
 * Loads one SMT order by the id passed in the launching intent and shows its details: code, date,
 * file name, freight company and tracking number. It also draws a vertical schedule of its
 * production nodes. fillTechnics inflates one row per schedule node, with connector rows between
 * them, and each row registers a one-shot layout listener that calls drawTrack. drawTrack stores
 * each node's measured top and name width in the node's attributes and draws the track only once
 * no node's attributes are null. It sizes each track segment from the gap between neighbouring
 * rows and places a status bubble beside the last reached node.
 */
package com.mivato.jlc.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.ScheduleNode;
import com.mivato.jlc.entity.SmtOrder;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.util.utils.DateUtils;
import com.mivato.jlc.util.utils.DensityUtils;
import com.mivato.jlc.util.utils.StringUtils;

import java.util.List;

public class SmtScheduleDetailActivity  extends BaseActivity{

	/**
	 * 滚动组件
	 */
	private ScrollView scrollView;

	/**
	 * 相对布局组件（主容器）
	 */
	private RelativeLayout container;

	/**
	 * 技术节点列表布局组件
	 */
	private LinearLayout technicLayout;

	/**
	 * 轨迹布局组件
	 */
	private LinearLayout trackLayout;

	/**
	 * 暂无排产信息
	 */
	private TextView emptyView;
	/**
	 * 运单号
	 */
	private TextView expressNoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.smt_schedule_details);

		scrollView = (ScrollView) super.findViewById(R.id.sv_schedule);
		container = (RelativeLayout) super.findViewById(R.id.rl_container);
		technicLayout = (LinearLayout) super.findViewById(R.id.ll_technic);
		trackLayout = (LinearLayout) super.findViewById(R.id.ll_track);
		emptyView = (TextView) super.findViewById(R.id.tv_empty);
		
		expressNoView = (TextView) super.findViewById(R.id.tv_express_no);
		this.init();
	}

	@Override
	public void init() {
		//正在操作的订单Id
		Intent intent = super.getIntent();
		//不能点击取消
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);

		// The order id comes from the "smtOrderId" intent extra and is sent with request 2225.
		String smtOrderId = intent.getStringExtra("smtOrderId");
		ServerRequest serverRequest = new ServerRequest(2225, 1002);
		serverRequest.put("smtOrderId", smtOrderId);
		RequestDispatcher.dispatch(this, serverRequest);
	}

	@Override
	public void render(Object[] data) {
		String status = (String) data[1];
		if (status.equals("session_valid")){
			// Element 2 of the reply is the order. When it is null, the scroll view is hidden and
			// the empty message is shown instead.
			final SmtOrder smtOrder = (SmtOrder) data[2];
			if(smtOrder != null){

				TextView orderCode = (TextView) super.findViewById(R.id.tv_order_code);
				orderCode.setText(smtOrder.getOrderCode());

				TextView orderDate = (TextView) super.findViewById(R.id.tv_order_date);
				orderDate.setText(DateUtils.format(smtOrder.getOrderDate(), "yyyy-MM-dd HH:mm"));

				TextView fileName = (TextView) super.findViewById(R.id.tv_file_name);
				fileName.setText(smtOrder.getPcbOrder().getFileName());

				TextView freightMode = (TextView) super.findViewById(R.id.tv_freight_mode);
				freightMode.setText(smtOrder.getPcbOrder().getExpress().getCompanyLabel());
				
				// An empty tracking number is shown as "-".
				expressNoView.setText(StringUtils.isEmpty(smtOrder.getPcbOrder().getExpressNo())?"-":smtOrder.getPcbOrder().getExpressNo());

				final TextView viewExpressView = (TextView) super.findViewById(R.id.tv_view_express);

				// The copy-on-tap listener and the view-express link are only set up when a
				// tracking number exists.
				if(StringUtils.isNotEmpty(smtOrder.getPcbOrder().getExpressNo())){
					
					//复制运单号
					expressNoView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DialogUtils.copyToClipboard(SmtScheduleDetailActivity.this, smtOrder.getPcbOrder().getExpressNo());
							Toast.makeText(SmtScheduleDetailActivity.this, R.string.note_code_copy, Toast.LENGTH_SHORT).show();
						}
					});
					
					//本程序查询物流或网页查询物流
					viewExpressView.setVisibility((smtOrder.getPcbOrder().isTracked() || StringUtils.isNotEmpty(smtOrder.getPcbOrder().getExpressUrl()))?View.VISIBLE:View.GONE);
					viewExpressView.setText(Html.fromHtml("<u>" + super.getString(R.string.label_view_express) + "</u>"));
					//复制运单号
					viewExpressView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DialogUtils.copyToClipboard(SmtScheduleDetailActivity.this, smtOrder.getPcbOrder().getExpressNo());
							Toast.makeText(SmtScheduleDetailActivity.this, R.string.note_code_copy, Toast.LENGTH_SHORT).show();
							// In-app tracking takes precedence; the URL is only used when the
							// order is not tracked. The number is copied to the clipboard in both
							// cases.
							if(smtOrder.getPcbOrder().isTracked() ){
								Intent intent = new Intent(SmtScheduleDetailActivity.this, LogisticActivity.class);
								intent.putExtra("freightMode", smtOrder.getPcbOrder().getExpress().getCompanyLabel());
								intent.putExtra("expressNo", smtOrder.getPcbOrder().getExpressNo());
								SmtScheduleDetailActivity.this.startActivity(intent);
							}else if(StringUtils.isNotEmpty(smtOrder.getPcbOrder().getExpressUrl()) ){
								//网页查询运单物流
								Intent intent = new Intent("android.intent.action.VIEW");    
								intent.setData(Uri.parse(smtOrder.getPcbOrder().getExpressUrl()));   
								SmtScheduleDetailActivity.this.startActivity(intent); 
							}
						}
					});

				}else{
					//没有运单号，不显示
					viewExpressView.setVisibility(View.GONE);
				}
				
                //排产内容
				this.fillTechnics(smtOrder);
				
				this.scrollView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			}else{
				//暂无排产信息
				this.scrollView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}
		}else{
			if(status.equals("communicate_error")){
				Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
			}
		}

		//可取消
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}

	@Override
	public void refresh() {
		this.init();
	}

	/**
	 * 填充技术节点列表以及轨迹连线
	 * @param smtOrder
	 */
	private void fillTechnics(final SmtOrder smtOrder){
		//节点
		List<ScheduleNode> nodes = smtOrder.getScheduleNodes();

		//先删除容器内多余视图
		container.removeViews(2, container.getChildCount() - 2);
		
		//先删除容器内多余视图
		technicLayout.removeViews(1, technicLayout.getChildCount() - 1);
		//先删除容器内多余视图
		trackLayout.removeAllViews();

		//遍历
		int childNum = nodes.size();

		for(int i = 0; i < childNum; i ++){
			final ScheduleNode schedulNode = nodes.get(i);
			
			//添加技术节点
			final LinearLayout itemView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.pcb_schedule_details_item, null);
			TextView tpdNameView = (TextView) itemView.findViewById(R.id.tv_tpd_name);
			//技术节点名称
			tpdNameView.setText(schedulNode.getName());
			
			//格式化时间
			String rawTime = schedulNode.getTime();
			// Times longer than five characters lose their first five characters. For example, a
			// 12-character value shows its last 7 characters, while a value of five characters or
			// fewer is shown unchanged.
			String dealTime = rawTime.length() > 5 ? rawTime.substring(5) : rawTime;
			TextView tpdTimeView = (TextView) itemView.findViewById(R.id.tv_tpd_time);
			tpdTimeView.setText(dealTime);
			// The node is stored as the row's tag so that drawTrack can find which node a laid-out
			// row belongs to.
			itemView.setTag(schedulNode);

			// Row positions are only known after layout, so track drawing waits for this callback.
			itemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					// The listener removes itself on its first call, so each row reports its
					// position once per fill.
					itemView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					//添加轨迹列表
					SmtScheduleDetailActivity.this.drawTrack(itemView, smtOrder);		
				}
			});
			technicLayout.addView(itemView);
			// A connector goes between consecutive rows only, so n nodes produce n-1 connectors.
			if(i < childNum - 1){
				//添加线条
				LinearLayout lineView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.pcb_schedule_details_line, null);
				technicLayout.addView(lineView);
			}

		}
	}

	/**
	 * 绘制运行轨迹
	 * @param tpdItemView
	 */
	private void drawTrack(View tpdItemView, SmtOrder smtOrder){

		List<ScheduleNode> nodes = smtOrder.getScheduleNodes();
		
		ScheduleNode firstNode = (ScheduleNode) tpdItemView.getTag();
		// The row's top, relative to the technic layout, and the width of its name label are saved
		// on the node for measuring segments and placing the bubble.
		firstNode.put("top", tpdItemView.getTop());
		firstNode.put("width", tpdItemView.findViewById(R.id.tv_tpd_name).getWidth());
		//等待所有节点都完成布局
		for(ScheduleNode scul: nodes){
			// While any node's attributes are still null, this callback returns after recording
			// its own node. Drawing happens only once every node has been measured.
			if(scul.getAttributes() == null){
				return;
			}
		}
		// If no node has a completion time, this stays 0 and only the first node is drawn as the
		// current one.
		int lastNode = 0;
		//最后一个节点
		if(!"\u5df2\u53d1\u8d27".equals(smtOrder.getStatus())){
			//最后一个有完成时间的节点
			for(int s = nodes.size()-1; s >= 0; s--){
				ScheduleNode chk = nodes.get(s);
				if(!chk.getTime().equals("-")){
					lastNode = s;
					break;
				}
			}
		}else{
			//最后一个发货节点
			lastNode = nodes.size()-1;
		}

		ScheduleNode tempScul = null;
		for(int i = 0; i <= lastNode; i++){
			//添加轨迹列表
			final View trackView = LayoutInflater.from(this).inflate(R.layout.pcb_schedule_details_track, null);

			// The last drawn segment wraps its content, while the others are stretched to reach
			// the next node.
			int viewHeight = LayoutParams.WRAP_CONTENT;
			if (i < lastNode) {
				//后一个节点
				tempScul = nodes.get(i + 1);
				//计算自定义视图高度
				viewHeight = (int)tempScul.get("top") - (int)nodes.get(i).get("top");
			}

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, viewHeight);
			if (i == 0) {//首个结点实际距离父容器顶部为技术节点高度的一半
				// The first segment is pushed down to the middle of the first row, less 8dp. For
				// example, with a top of 40, a row height of 60 and 8dp equal to 16px, the margin
				// is 40 + 30 - 16 = 54. The height comes from whichever row triggered the draw.
				lp.topMargin = (int)nodes.get(0).get("top") + tpdItemView.getHeight() / 2 - DensityUtils.dpToPx(this, 8);
			}

			trackView.setLayoutParams(lp);
			ScheduleNode scul = nodes.get(i);
			final ImageView circleView = (ImageView) trackView.findViewById(R.id.iv_circle);
			if(i == lastNode){//最后一个节点
				View proccessView =  LayoutInflater.from(this).inflate(R.layout.pcb_schedule_details_bubble, null);

				final TextView textView = (TextView) proccessView.findViewById(R.id.tv_bubble);
				//最后一个节点
				RelativeLayout.LayoutParams proFrameLL = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// The bubble sits in the container 5 pixels above the node's top and 5 pixels to
				// the right of its name label.
				proFrameLL.topMargin =  (int)scul.get("top") - 5;
				proFrameLL.leftMargin = (int)scul.get("width") + 5;
				proccessView.setLayoutParams(proFrameLL);
				container.addView(proccessView);

				View lineView = (View) trackView.findViewById(R.id.iv_line);
				// The last drawn node has no line continuing below it.
				lineView.setVisibility(View.GONE);
				// A shipping node turns green with the "done" text only when the order status
				// matches the literal; otherwise it is red. Any other last node is shown red as in
				// production.
				if("send_product".equals(scul.getCode())){
					//发货阶段
					if("\u5df2\u53d1\u8d27".equals(smtOrder.getStatus())){
						//已发货
						textView.setText(R.string.technic_send_done);
						circleView.setImageResource(R.drawable.technic_circle_green);
					}else{
						//发货中
						textView.setText(R.string.technic_send_ing);
						circleView.setImageResource(R.drawable.technic_circle_red);
					}
				}else{
					//生产中
					textView.setText(R.string.technic_prod_ing);
					circleView.setImageResource(R.drawable.technic_circle_red);
				}
			}else{
				// Nodes before the last one that have no completion time ("-") have their circle
				// hidden.
				if(scul.getTime().equals("-")){
					//没有完成时间，未完成
					circleView.setVisibility(View.GONE);
				}
			}

			trackLayout.addView(trackView);
		}
	}
}
