/*
 * Completes a steel-mesh order passed in as the "steel" extra: it sends the order with request
 * 2204, fills the online and express fee tables from that same object, and submits it. Back orders
 * (backOrderId set) and orders whose file is sent separately (fileExpress set) are submitted with
 * request 2215 and no file. Other orders need a chosen file and go through UploadTask with id
 * 2206, whose progress and final result both arrive in render. An "existed" reply lets the user
 * mark the file as already on the server and resubmit without it. uploadTask is non-null while an
 * upload runs; back() uses it to confirm and cancel, and render clears it when a reply arrives.
 */
package com.mivato.jlc.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.FeeItem;
import com.mivato.jlc.entity.SteelInfo;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.logic.OrderParamBuilder;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.listener.OnTouchDownListener;
import com.mivato.jlc.ui.module.AttachWale;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.StringUtils;
import com.mivato.jlc.util.upload.UploadTask;

import java.util.List;
import java.util.Map;

public class SteelOrderDoneActivity extends BaseActivity {

	/**
	 * 线上费用
	 */
	private TableLayout onlineFeeTable;
	/**
	 * 快递费用列表
	 */
	private TableLayout expressFeeTable;
	/**
	 * 线上费用
	 */
	private TextView onlineMoneyView;
	/**
	 * 快递
	 */
	private TextView expressMoneyView;
	/**
	 * 钢网文件
	 */
	private AttachWale attachFile;
	/**
	 * 返单文件名
	 */
	private TextView backFileNameView;
	/**
	 * loadingView
	 */
	private TextView loadingView;
	/**
	 * 订单数据
	 */
	private SteelInfo order;
	/**
	 * 保存按键
	 */
	private Button saveButton;
	/**
	 * 网络连接task
	 */
	private UploadTask uploadTask;
	/**
	 * 退出确认对话框
	 */
	private Dialog pendingDialog;

	/**
	 * The save button resets fileSame before saving, so each fresh save sends the file; only the
	 * "existed" dialog sets it to true.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.steel_order_done);

		this.onlineFeeTable = (TableLayout) super.findViewById(R.id.tl_online);
		this.expressFeeTable = (TableLayout) super.findViewById(R.id.tl_express);
		this.onlineMoneyView = (TextView) super.findViewById(R.id.tv_online_money);
		this.expressMoneyView = (TextView) super.findViewById(R.id.tv_express_money);

		//钢网文件
		this.attachFile = (AttachWale) super.findViewById(R.id.aw_file);
		this.backFileNameView = (TextView) super.findViewById(R.id.tv_back_file_name);
		this.loadingView = (TextView) super.findViewById(R.id.tv_loading);

		this.saveButton = (Button) super.findViewById(R.id.btn_save);
		// Touching the file field opens the picker; returning false leaves the event unconsumed.
		this.attachFile.setOnTouchDownListener(new OnTouchDownListener() {
			@Override
			public boolean onTouchDown(View v, MotionEvent event) {
				SteelOrderDoneActivity.this.chooseFile();
				return false;
			}
		});
		this.saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				order.setFileSame(false);
				saveOrder();
			}
		});

		this.init();
	}
	
	/**
	 * Only picker results where both the request code and the result code are 1001 are used; the
	 * chosen path arrives in the "file" extra.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//显示名称
		if (requestCode == 1001 && resultCode == 1001) {
			this.showFileName(data.getStringExtra("file"));
		}
	}

	@Override
	public void init() {
		// A back order swaps the file picker for the back-file name and relabels the save button.
		// An express-file order only swaps the picker, showing the express file name instead.
		this.order = (SteelInfo) super.getIntent().getSerializableExtra("steel");
		// 返单
		if (this.order.getBackOrderId() != null) {
			TitleHeader.setTitleResource(this, R.string.title_steel_back_order);
			this.saveButton.setText(this.getString(R.string.label_confirm_back_order));
			this.attachFile.setVisibility(View.GONE);
			this.backFileNameView.setVisibility(View.VISIBLE);
			this.backFileNameView.setText(this.order.getBackFileName());
		} else if (StringUtils.isNotEmpty(this.order.getFileExpress())) {
			// 快递说明
			this.attachFile.setVisibility(View.GONE);
			this.backFileNameView.setVisibility(View.VISIBLE);
			this.backFileNameView.setText(this.order.getFileExpressName());
		}
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		// The reply reaches render with id 2204, which then reads money and fees from this.order.
		ServerRequest req = new ServerRequest(2204, 1002);
		req.put("steel", this.order);
		RequestDispatcher.dispatch(this, req);
	}
	
	@Override
	public void render(Object[] params) {
		String status = (String) params[1];
		if (status.equals("session_valid")) {
			int elementId = (Integer) params[0];
			// Each fee section is filled only when its total is non-null; otherwise that table is
			// left as laid out.
			if (elementId == 2204) {
				 if (this.order.getOnlineMoney() != null) {
					this.onlineMoneyView.setText(super.getString(R.string.money_sign) + this.order.getOnlineMoney());
					//线上费用
					this.fillFeeTable(this.onlineFeeTable, this.order.getOnlineFees());
				 }
				if (this.order.getExpressMoney() != null) {
					//快递费用
					this.expressMoneyView.setText(super.getString(R.string.money_sign) + this.order.getExpressMoney());
					this.fillFeeTable(this.expressFeeTable, this.order.getExpressFees());
				}
			} else if (elementId == 2215) {
				// Reply to the no-upload submission. On success it opens the success screen with
				// isBackOrder true, for express-file orders as well as back orders.
				String error = (String) params[2];
				if (error.equals("success")) {
					super.startActivity(new Intent(this, SteelOrderSuccessActivity.class).putExtra("isBackOrder", true));
				} else {
					Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
				}
			} else if (elementId == 2206) {
				// Progress callbacks carry the bytes sent in params[2] and the total in params[3].
				// Example: 51200 of 102400 shows 50 and 100 after dividing by 1024. They return
				// early, so the loading dialog and uploadTask survive until the final callback,
				// whose params[3] is null and params[2] is a result string.
				if (params[3] != null) {
					long transmitSize = (Long) params[2];
					long totalSize = (Long) params[3];
					if (transmitSize == totalSize) {
						this.loadingView.setText(R.string.note_file_upload_done);
					} else {
						this.loadingView.setText(super.getString(R.string.note_file_upload_ing, (int) transmitSize / 1024, (int) totalSize / 1024));
					}
					return ;
				}
				String error = (String) params[2];
				if (error.equals("success")) {
					super.startActivity(new Intent(this, SteelOrderSuccessActivity.class));
				} else if (error.equals("existed")) {
					DialogUtils.showDialog(this, android.R.drawable.ic_dialog_info, R.string.notice,
							R.string.prompt_file_same, R.string.text_same_yes, R.string.text_same_not, true, null, new ConfirmCallback() {
						@Override
						public void onConfirm(Context context) {
							order.setFileSame(true);
							submitOrder();
						}
					});
				} else {
					Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
				}
			}
		} else if (status.equals("communicate_error")) {
			Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
		}
		// Cleanup after any non-progress reply: the upload is over, so uploadTask is cleared and a
		// pending quit dialog is dismissed.
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
		this.uploadTask = null;
		if (this.pendingDialog != null) {
			this.pendingDialog.cancel();
			this.pendingDialog = null;
		}
	}
	
	/**
	 * Reloads the fee tables and puts the prompt text back into the file field.
	 */
	@Override
	public void refresh() {
		this.init();
		this.showFileName(null);
	}
	
	/**
	 * While an upload is running, it asks before quitting. Confirming cancels the task and
	 * restores the UI but stays on screen. With no upload running, it finishes directly. It
	 * returns true in both cases.
	 */
	@Override
	public boolean back() {
		if (this.uploadTask != null) {
			this.pendingDialog = DialogUtils.showConfirm(this, R.string.confirm_submit_quit, new ConfirmCallback() {
				@Override
				public void onConfirm(Context context) {
					// Re-checked because the task may have ended while the dialog was open.
					if (uploadTask != null) {
						uploadTask.cancel(true);
						TitleHeader.setNavigationEnabled(SteelOrderDoneActivity.this, null, true);
						DialogUtils.hideLoading(SteelOrderDoneActivity.this);
						uploadTask = null;
					}
				}
			});
		} else {
			super.finish();
		}
		return true;
	}
	
	/**
	 * 费用列表
	 * @param table 费用表格
	 * @param fees 费用项
	 */
	private void fillFeeTable(TableLayout table, List<FeeItem> fees) {
		// Rebuilds the table: each fee adds a name/value row plus a line view, so three fees give
		// six children. The last line's divider is painted white, and a fee's description is shown
		// only when it is non-null.
		table.removeAllViews();
		int size = fees.size();
		
		for (int i = 0; i < size; i++) {
			FeeItem fee = fees.get(i);
			View row = LayoutInflater.from(this).inflate(R.layout.steel_order_done_item, null);
			((TextView) row.findViewById(R.id.tv_name)).setText(fee.getName() + super.getString(R.string.colon_sign));
			((TextView) row.findViewById(R.id.tv_value)).setText(super.getString(R.string.money_sign) + fee.getValue());
			table.addView(row);
			//通过 layout 获得View line
			View line = LayoutInflater.from(this).inflate(R.layout.steel_order_done_line, null);
			if (i == size - 1) {
				//移出多的背景
				line.findViewById(R.id.vw_line).setBackgroundColor(super.getResources().getColor(R.color.white));
			}
			//特殊的字段
			TextView descView = (TextView) line.findViewById(R.id.tv_desc);
			if (fee.getDesc() != null) {
				//设置值
				descView.setText(fee.getDesc());
			} else {
				//隐藏
				descView.setVisibility(View.GONE);
			}
			table.addView(line);
		}
	}
	
	/**
	 * save order
	 */
	protected void saveOrder() {
		//需要上传钢网文件的订单
		if (this.order.getBackOrderId() == null && StringUtils.isEmpty(this.order.getFileExpress())) {
			// Only orders that need an upload take the picker's value; a null value stops with a
			// prompt and nothing is sent.
			this.order.setSteelFile(this.attachFile.getValue());
			if (this.order.getSteelFile() == null) {
				Toast.makeText(this, R.string.prompt_choose_steelfile, Toast.LENGTH_SHORT).show();
				return ;
			}
		}
		//进行写入操作
		DialogUtils.showConfirm(this, R.string.confirm_order_save, this.order.getSteelFile(), new ConfirmCallback() {
			@Override
			public void onConfirm(Context context) {
				submitOrder();
			}
		});
	}
	
	/**
	 * 提交订单
	 */
	private void submitOrder() {
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		//提交参数
		Map<String,String> params = OrderParamBuilder.buildSteelParams(this, this.order);
		//返单或已另行寄送文件
		if (this.order.getBackOrderId() != null || StringUtils.isNotEmpty(this.order.getFileExpress())) {
			ServerRequest req = new ServerRequest(2215, 1002);
			req.put("steel", this.order);
			RequestDispatcher.dispatch(this, req);
		} else {
			String requestURL = "/phone/PhoneSteelmeshOpreationAction!phoneHelperCheckSteelOrderValiata.action";
			String commitURL = "/phone/PhoneSteelmeshOpreationAction!phoneHelperSteelOrderInsert.action";
			String fileField = "steelfile";
			String file = this.order.getSteelFile();
			// 服务器已有相同文件时不再上传
			if (this.order.isFileSame()) {
				fileField = null;
				file = null;
			}
			// Kept so back() can cancel it; the id 2206 routes its progress and results to render.
			this.uploadTask = UploadTask.start(this, 2206,
					requestURL, commitURL, fileField, file, params);
		}
	}

	/**
	 * 选择钢网文件
	 */
	private void chooseFile() {
		// Opens the file picker at the current value, with a size limit of 20 * 1024 = 20480 and
		// only rar or zip allowed. Request code 1001 matches the check in onActivityResult.
		Intent intent = new Intent(this, FileActivity.class);
		//钢网文件路径
		intent.putExtra("path", this.attachFile.getValue());
		//钢网文件最大尺寸
		intent.putExtra("size", 20 * 1024);
		//钢网文件 限定类型
		intent.putExtra("types", new String[] { "rar", "zip"});
		super.startActivityForResult(intent, 1001);
	}

	/**
	 * 显示钢网文件名称
	 * @param fileName 文件名
	 */
	private void showFileName(String fileName) {
		// A non-null name is shown as chosen; null, as passed by refresh, resets the field.
		if (fileName != null) {
			this.attachFile.setValue(fileName);
			return ;
		}
		// With no file chosen, the picker shows the prompt text and its value is null.
		this.attachFile.setValue(super.getString(R.string.prompt_choose_steelfile));
	}

}
