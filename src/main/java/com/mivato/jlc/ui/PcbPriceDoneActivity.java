/*
 * Shows the final PCB price quote for the order passed in the serializable "pcb" extra. init sends
 * that order through RequestDispatcher while the navigation is disabled and a loading dialog is
 * shown. The result arrives later in render, which fills the online and express fee tables from
 * the pcb field. Every branch of render then re-enables the navigation and hides the dialog.
 * refresh simply runs init again.
 */
package com.mivato.jlc.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.FeeItem;
import com.mivato.jlc.entity.PcbOrder;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.logic.core.RequestDispatcher;

import java.util.List;

public class PcbPriceDoneActivity extends BaseActivity {

	/**
	 * Set in init and read in render, so init has to run before any reply is rendered.
	 */
	private PcbOrder pcb;
	
	private TableLayout onlineTable;
	private TableLayout expressTable;
	
	private TextView onlineMoney;
	private TextView expressMoney;
	
	private Button backButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.pcb_price_done);
		
		// 初始化控件
		onlineTable = (TableLayout)super.findViewById(R.id.tl_online);
		expressTable = (TableLayout)super.findViewById(R.id.tl_express);
		
		onlineMoney = (TextView)super.findViewById(R.id.tv_online_money);
		expressMoney = (TextView)super.findViewById(R.id.tv_express_money);
		
		backButton = (Button)super.findViewById(R.id.btn_back);
		
		// 初始化事件
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				PcbPriceDoneActivity.this.back();
			}
		});
		
		// 初始化
		this.init();
	}
	
	/**
	 * 初始化页面
	 */
	@Override
	public void init() {
		// 获取PCB实体
		pcb = (PcbOrder)super.getIntent().getSerializableExtra("pcb");
		// 取消导航标题
		TitleHeader.setNavigationEnabled(this, null, false);
		// 显示加载
		DialogUtils.showLoading(this);
		// 异步更新下单数据
		ServerRequest serverRequest = new ServerRequest(2102, 1002);
		serverRequest.put("pcb", pcb);
		// The reply comes back through render; until then the navigation stays disabled and the
		// loading dialog stays up.
		RequestDispatcher.dispatch(this, serverRequest);
	}
	
	/**
	 * 请求回调处理
	 */
	@Override
	public void render(Object[] singleValues) {
		// Index 1 of the reply holds the status string. Only "session_valid" fills the tables, and
		// each section is drawn only when its total is non-null, so a missing express total leaves
		// that table as the layout defines it.
		String returnCode = (String)singleValues[1];
		
		if(returnCode.equals("session_valid")) {
			if(pcb.getOnlineMoney() != null) {
				onlineMoney.setText(super.getString(R.string.money_sign)+pcb.getOnlineMoney());
				this.populateTable(onlineTable, pcb.getOnlineFees());
			}
			
			if(pcb.getExpressMoney() != null) {
				expressMoney.setText(super.getString(R.string.money_sign)+pcb.getExpressMoney());
				this.populateTable(expressTable, pcb.getExpressFees());
			}
		}else if(returnCode.equals("communicate_error")) {
			Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
		}else {
			Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
		}
		
		// 恢复导航标题
		TitleHeader.setNavigationEnabled(this, null, true);
		// 隐藏加载
		DialogUtils.hideLoading(this);
	}
	
	@Override
	public void refresh() {
		this.init();
	}
	
	/**
	 * Rebuilds the table from scratch; clearing it first keeps a refresh from appending duplicate
	 * rows. Each fee adds two children, a name/value row and a line row that holds the separator
	 * and an optional description, so n fees give 2n views and an empty list leaves the table
	 * empty.
	 */
	private void populateTable(TableLayout table, List<FeeItem> feeItems) {
		table.removeAllViews();
		
		int count = feeItems.size();
		
		for(int i=0; i<count; i++) {
			FeeItem feeItem = feeItems.get(i);
			
			View itemRow = LayoutInflater.from(this).inflate(R.layout.pcb_price_done_item, null);
			
			TextView nameText = (TextView)itemRow.findViewById(R.id.tv_name);
			// A fee named X with the value 12.5 shows X followed by the colon resource, and then
			// the money sign followed by 12.5.
			nameText.setText(feeItem.getName()+super.getString(R.string.colon_sign));
			
			TextView valueText = (TextView)itemRow.findViewById(R.id.tv_value);
			valueText.setText(super.getString(R.string.money_sign) + feeItem.getValue());
			
			table.addView(itemRow);
			
			View lineView = LayoutInflater.from(this).inflate(R.layout.pcb_price_done_line, null);
			
			// 最后一行的分隔线设为白色
			if(i == count-1) {
				lineView.findViewById(R.id.vw_line).setBackgroundColor(super.getResources().getColor(R.color.white));
			}
			
			TextView descText = (TextView)lineView.findViewById(R.id.tv_desc);
			
			// A null description is set to GONE, so it takes no blank space under the row.
			if(feeItem.getDesc() != null) {
				descText.setText(feeItem.getDesc());
			}else {
				descText.setVisibility(View.GONE);
			}
			
			table.addView(lineView);
		}
	}

}
