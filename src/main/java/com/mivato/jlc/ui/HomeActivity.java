/*
 * Builds a menu screen from a string array resource and opens a different screen for each item.
 * The array is picked by the "array" intent extra. Its first entry becomes the header text, and
 * each later entry becomes one inflated row. For each row, init looks up the icon's drawable id by
 * reflection and stores it as the row's view tag. One shared touch listener reads that tag and
 * switches on it to choose the activity to start, so the drawable name in the array both draws the
 * icon and picks the destination. render and refresh are empty because this screen dispatches no
 * server requests.
 */
package com.mivato.jlc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.ui.listener.OnTouchDownListener;
import com.mivato.jlc.util.log.LogUtil;

public class HomeActivity extends BaseActivity {

	/**
	 * Receives the outer wrapper of every row, so it must be looked up before init runs.
	 */
	private LinearLayout itemContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view must be set before findViewById, and itemContainer must be assigned
		// before init adds rows to it.
		super.setContentView(R.layout.home);
		itemContainer = (LinearLayout) super.findViewById(R.id.ll_home);
		init();
	}
	
	@Override
	public void init() {
		// Without the extra, the home_array_0 resource is used, so a plain launch shows the
		// default menu.
		int arrayId = super.getIntent().getIntExtra("array", R.array.home_array_0);
    	String[] configs = super.getResources().getStringArray(arrayId);
    	((TextView)super.findViewById(R.id.tv_title_note)).setText(configs[0]);
    	int len = configs.length;
    	// Starts at 1 because entry 0 was used as the header; an array with only a header yields
    	// an empty menu.
    	for(int i=1; i<len; i++) {
    		// 每项格式: 显示文字,图标资源名
    		String[] config = configs[i].split(",");
    		// A failure for one row is logged and that row is skipped while the loop continues.
    		// Examples are an entry with no comma, where config[1] is out of range, or a drawable
    		// name with no matching field. addView comes last, so a failing row is never
    		// half-added.
    		try {
				// The inflated root is only a wrapper; its first child is the view that carries
				// the tag and the touch listener.
				LinearLayout itemOuter = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.home_item, null);
				LinearLayout item = (LinearLayout)itemOuter.getChildAt(0);
				// Reads the static int field of R.drawable whose name is the text after the comma;
				// the argument to getInt is ignored for static fields. For example,
				// "X,home_pcb_order" gives R.drawable.home_pcb_order. split does not trim, so a
				// space after the comma makes the lookup fail.
				int drawableId = R.drawable.class.getDeclaredField(config[1]).getInt(R.drawable.class);
				// The tag is the only link between a row and its destination in itemTouchListener.
				item.setTag(drawableId);
				((ImageView)item.findViewById(R.id.iv_icon)).setImageResource(drawableId);
				((TextView)item.findViewById(R.id.tv_text)).setText(config[0]);
				// Every row shares one listener instance, which tells rows apart only by their
				// tag.
				item.setOnTouchListener(itemTouchListener);
				itemContainer.addView(itemOuter);
			} catch (Exception e) {
				LogUtil.error("MainService", "首页项目赋值时报错", e);
			}
    	}
	}

	/**
	 * Called when a row is touched down. It maps the row's drawable id to the activity to launch,
	 * adding any extras that screen needs.
	 */
	private View.OnTouchListener itemTouchListener = new OnTouchDownListener() {
		@Override
		public boolean onTouchDown(View v, MotionEvent event) {
			// Only rows built in init have this listener, and each has an Integer drawable id as
			// its tag.
			int drawableId = (Integer) v.getTag();
			Intent intent = null;
			// Switching on R.drawable fields requires them to be compile-time constants. Each case
			// sets intent to the screen matching that icon.
			switch (drawableId) {
			case R.drawable.home_third_service_layout :
				intent = new Intent(HomeActivity.this, ServiceListActivity.class);
				// Layout design and MCU development share ServiceListActivity; the serviceType
				// extra tells them apart.
				intent.putExtra("serviceType", "Layout_design");
				break;
			case R.drawable.home_third_service_mcu :
				//MCU开发
				intent = new Intent(HomeActivity.this, ServiceListActivity.class);
				intent.putExtra("serviceType", "MCU_development");
				break;
			case R.drawable.home_third_service_pcb :
				//购买PCB打样工程服务
				intent = new Intent(HomeActivity.this, BuyPcbProjectServiceActivity.class);
				break;
			case R.drawable.home_third_service_history :
				//历史服务记录查询
				intent = new Intent(HomeActivity.this, ThirdServiceRecordActivity.class);
				// The history screen is given serviceType "MCU".
				intent.putExtra("serviceType", "MCU");
				break;
			case R.drawable.home_third_service_deposit :
				//第三方服务记录
				intent = new Intent(HomeActivity.this, ThirdServiceSaleRecordActivity.class);
				break;
			case R.drawable.home_smt_order :
				intent = new Intent(HomeActivity.this, SmtPcbOrderListActivity.class);
				break;
			case R.drawable.home_smt_schedule : //SMT进度
				intent = new Intent(HomeActivity.this, SmtScheduleDetailActivity.class);
				break;
			case R.drawable.home_smt_components : //合作物料
				intent = new Intent(HomeActivity.this, SmtComponentsActivity.class);
				break;
			case R.drawable.home_smt_tools : //合作器材
				intent = new Intent(HomeActivity.this, SmtToolsActivity.class);
				break;
			case R.drawable.home_steel_list : //钢网订单列表
				intent = new Intent(HomeActivity.this, SteelOrderListActivity.class);
				break;
			case R.drawable.home_steel_address : //个人钢网资料
				intent = new Intent(HomeActivity.this, SteelAddressListActivity.class);
				break;
			case R.drawable.home_steel_order : //钢网下单
				intent = new Intent(HomeActivity.this, SteelOrderIndexActivity.class);
				break;
			case R.drawable.home_steel_back_order : //钢网返单
				intent = new Intent(HomeActivity.this, SteelBackOrderActivity.class);
				break;
			case R.drawable.home_confirm_pdf : //客户确定PDF
				intent = new Intent(HomeActivity.this, SteelConfirmPdfActivity.class);
				break;
			case R.drawable.home_steel_schedule : //钢网进度
				intent = new Intent(HomeActivity.this, SteelScheduleListActivity.class);
				break;
			case R.drawable.home_pcb_list : //PCB订单列表
				intent = new Intent(HomeActivity.this, PcbOrderListActivity.class);
				break;
			case R.drawable.home_pcb_address : //PCB资料
				intent = new Intent(HomeActivity.this, PcbAddressListActivity.class);
				break;
			case R.drawable.home_pcb_price : //PCB价格查询
				intent = new Intent(HomeActivity.this, PcbPriceIndexActivity.class);
				break;
			case R.drawable.home_pcb_order : //PCB下单
				intent = new Intent(HomeActivity.this, PcbOrderIndexActivity.class);
				break;
			case R.drawable.home_pcb_back_order : //PCB返单
				intent = new Intent(HomeActivity.this, PcbBackOrderActivity.class);
				break;
			case R.drawable.home_pcb_schedule : //PCB进度
				intent = new Intent(HomeActivity.this, PcbScheduleListActivity.class);
				break;
			case R.drawable.home_point_exchange: // 积分兑换
				intent = new Intent(HomeActivity.this, PointExchangeActivity.class);
				break;
			case R.drawable.home_point_consume: // 消费积分记录
				intent = new Intent(HomeActivity.this, IntegralConsumeRecordActivity.class);
				break;
			case R.drawable.home_point_rmb:
				intent = new Intent(HomeActivity.this, IntegralRmbRecordActivity.class);
				break;
	
			case R.drawable.home_customer_info: // 客户基本信息
				intent = new Intent(HomeActivity.this, InfoActivity.class);
				break;
				
			case R.drawable.home_customer_address: // 地址管理
				// Only the address, contact, invoice title and issued invoice screens are started
				// with the "ignore" extra set to true.
				intent = new Intent(HomeActivity.this, AddressActivity.class).putExtra("ignore", true);
				break;
	
			case R.drawable.home_customer_link: // 联系人管理
				intent = new Intent(HomeActivity.this, LinkActivity.class).putExtra("ignore", true);
				break;
	
			case R.drawable.home_customer_binding: // 客户绑定
				intent = new Intent(HomeActivity.this, BindingActivity.class);
				break;
	
			case R.drawable.home_customer_password: // 修改密码
				intent = new Intent(HomeActivity.this, PasswordActivity.class);
				break;
				
			case R.drawable.home_invoice_modified: // 发票抬头
				intent = new Intent(HomeActivity.this, InvoiceModifiedActivity.class).putExtra("ignore", true);
				break;
				
			case R.drawable.home_invoice_open_details: // 商家开票信息
				intent = new Intent(HomeActivity.this, InvoiceOpenDetailsActivity.class);
				break;
				
			case R.drawable.home_invoice_open_progress: // 开票情况
				intent = new Intent(HomeActivity.this, InvoiceOpenProgressActivity.class);
				break;
				
			case R.drawable.home_invoice_details: // 已开发票信息
				intent = new Intent(HomeActivity.this, InvoiceDetailsActivity.class).putExtra("ignore", true);
				break;
				
			case R.drawable.home_invoice_notify: // 通知开票申请
				intent = new Intent(HomeActivity.this, InvoiceNotifyActivity.class);
				break;
	
			case R.drawable.home_service_staff:
				intent = new Intent(HomeActivity.this, CmplStaffFillActivity.class);
				break;
				
			case R.drawable.home_service_refund:
				intent = new Intent(HomeActivity.this, RefundRecordActivity.class);
				break;
				
			case R.drawable.home_service_lack: //钢网差异/缺料
				intent = new Intent(HomeActivity.this, QcLackRecordActivity.class);
				break;
				
			case R.drawable.home_service_pcbi: // PCB投诉申请
				intent = new Intent(HomeActivity.this, CmplPcbOrderActivity.class);
				break;
				
			case R.drawable.home_service_steeli: // 钢网投诉申请
				intent = new Intent(HomeActivity.this, CmplSteelOrderActivity.class);
				break;
				
			case R.drawable.home_service_pcbl: // PCB投诉记录
				intent = new Intent(HomeActivity.this, CmplPcbRecordActivity.class);
				break;
				
			case R.drawable.home_service_steell: // 钢网投诉记录
				intent = new Intent(HomeActivity.this, CmplSteelRecordActivity.class);
				break;
	
			case R.drawable.home_service_remark: // 售后评价
				intent = new Intent(HomeActivity.this, AfterSaleRemarkActivity.class);
				break;
				
			case R.drawable.home_imprest_defray_online: // 在线快捷支付
				intent = new Intent(HomeActivity.this, ImprestDefrayOnlineActivity.class);
				break;
			case R.drawable.home_imprest_modify_defray_pwd: // 修改支付密码
				intent = new Intent(HomeActivity.this, ModifyDefrayPasswordActivity.class);
				break;
			case R.drawable.home_imprest_transfer: // 网银转账
				intent = new Intent(HomeActivity.this, ImprestTransferActivity.class);
				break;
			case R.drawable.home_imprest_inquire: // 余额查询
				intent = new Intent(HomeActivity.this, ImprestInquireActivity.class);
				break;
			case R.drawable.home_imprest_account: // 我的备用金账户
				intent = new Intent(HomeActivity.this, ImprestAccountActivity.class);
				break;
			case R.drawable.home_imprest_journal: // 我的备用金流水
				intent = new Intent(HomeActivity.this, ImprestJournalActivity.class);
				break;
			case R.drawable.home_imprest_deposit_record: // 冲值记录
				intent = new Intent(HomeActivity.this, ImprestDepositRecordActivity.class);
				break;
			case R.drawable.home_imprest_deduct_money: // 补扣款管理
				intent = new Intent(HomeActivity.this, SupplementListActivity.class);
				break;
			}
			
			// The screen is started on the touch-down event itself, before any click is completed.
			HomeActivity.this.startActivity(intent);
			return false;
		}
	};

	/**
	 * No request is dispatched from this screen, so there is nothing to render.
	 */
	@Override
	public void render(Object[] data) {
	}

	@Override
	public void refresh() {
	}
}
