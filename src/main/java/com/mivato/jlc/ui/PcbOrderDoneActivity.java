/*
 * Shows the fee breakdown of a PCB order passed in as the intent extra "pcb", lets the user pick a
 * rar or zip file, and submits the order. init sends request 2107, and render then fills the
 * online and offline fee tables from the same pcb object. Submitting either uploads the file
 * through UploadTask under code 2109 or, for a back order, dispatches request 2115. render handles
 * all three codes and then, except for upload progress updates, re-enables navigation, hides the
 * loading box and clears uploadTask. back() uses uploadTask to decide whether to ask before
 * leaving.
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
import com.mivato.jlc.entity.PcbOrder;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.logic.OrderParamBuilder;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.listener.OnTouchDownListener;
import com.mivato.jlc.ui.module.AttachWale;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.upload.UploadTask;

import java.util.List;
import java.util.Map;

/**
 *
 * 订单完成页面
 */
public class PcbOrderDoneActivity extends BaseActivity {

	private TableLayout tl_online;	//线上项目
	
	private TableLayout tl_express; //线下项目
	
	private TextView tv_online_money; //线上金额
	
	private TextView tv_express_money; //线下金额
	
    private TextView tv_back_file_name;

	private AttachWale aw_file;  //PCB文件输入
	
	private TextView tv_loading; //上传提示
	
	private Button btn_save;
	
	/**
	 * render reads amounts and fee lists from this same object after response 2107, not from the
	 * result array.
	 */
	private PcbOrder pcb;
	
	/**
	 * Non-null only from UploadTask.start until the next non-progress render or a confirmed
	 * cancel; back() checks it to decide whether to ask before quitting.
	 */
	private UploadTask uploadTask;
	
	/**
	 * Holds the quit confirmation so render can close it if the upload ends while it is still
	 * open.
	 */
	private Dialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.pcb_order_done);
		
		tl_online = (TableLayout) super.findViewById(R.id.tl_online);
		tl_express = (TableLayout) super.findViewById(R.id.tl_express);
		
		tv_online_money = (TextView) super.findViewById(R.id.tv_online_money);
		tv_express_money = (TextView) super.findViewById(R.id.tv_express_money);
		
		aw_file = (AttachWale) super.findViewById(R.id.aw_file);
        tv_back_file_name = (TextView) findViewById(R.id.tv_back_file_name);
		tv_loading = (TextView) super.findViewById(R.id.tv_loading);
		btn_save = (Button) super.findViewById(R.id.btn_save);
		
		//点击时弹出文件选择窗口
		aw_file.setOnTouchDownListener(new OnTouchDownListener(){
			@Override
			public boolean onTouchDown(View viwe,MotionEvent ev){
				openFilePicker();
				return false;
			}
		});
		
		btn_save.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSave();
            }
        });
		
		init();
	}
	/**
	 * 文件选择返回的回调方法
	 * */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//选择文件响应
		if(requestCode == 1001 && resultCode == 1001){
			// Request code 1001 matches openFilePicker; the picker must also answer with result
			// code 1001 and put the path in the "file" extra.
			String file = data.getStringExtra("file");
			showPickedFile(file);
		}
	}

	@Override
	public void init() {
		pcb  = (PcbOrder) super.getIntent().getSerializableExtra("pcb");
        // A back order needs no upload, so the picker is hidden, the existing back file name is
        // shown, and confirmSave skips the file check.
        if(pcb.getBackOrder() != null) {
            TitleHeader.setTitleResource(this, R.string.title_pcb_back_order);
            btn_save.setText(this.getString(R.string.label_confirm_back_order));
            aw_file.setVisibility(View.GONE);
            tv_back_file_name.setVisibility(View.VISIBLE);
            tv_back_file_name.setText(pcb.getBackFileName());
        }
		// Navigation stays disabled and the loading box stays up until render restores them after
		// the response.
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		ServerRequest req = new ServerRequest(2107, 1002);
		req.put("pcb", pcb);
		RequestDispatcher.dispatch(this, req);
	}
	
	@Override
	public void render(Object[] result) {
		// result[0] is the response code, result[1] the session status, and [2] and [3] carry
		// code-specific data.
		String status = (String) result[1];
		if(status.equals("session_valid")){
			int rspcode = (Integer) result[0];

			if(rspcode == 2107){
				
				//渲染线上项目列表
				if(pcb.getOnlineMoney() != null){
					tv_online_money.setText(super.getString(R.string.money_sign) + pcb.getOnlineMoney());
					fillOrderItems(tl_online, pcb.getOnlineFees());
				}
				
				//渲染线下项目列表
				if(pcb.getExpressMoney() != null){
					tv_express_money.setText(super.getString(R.string.money_sign) + pcb.getExpressMoney());
					fillOrderItems(tl_express, pcb.getExpressFees());
				}
				
			} else if(rspcode == 2109){
				// A non-null size marks a progress update: [2] is bytes sent and [3] the file
				// size. For example, 512000 of 2048000 shows 500 and 2000. The early return keeps
				// navigation locked and uploadTask alive.
				if(result[3] != null){
					long uploadTotal = (Long) result[2];
					long fileSize = (Long) result[3];
					if(uploadTotal == fileSize){
						tv_loading.setText(R.string.note_file_upload_done);
						return;
					}else{
						tv_loading.setText(super.getString(R.string.note_file_upload_ing, (int)uploadTotal/1024, (int)fileSize/1024));
						return;
					}
				}else{
					// The final upload result: "success" opens the success screen, and any other
					// flag text is shown as a toast.
					String flag = (String) result[2];
					if(flag.equals("success")){
						Intent intent = new Intent(this, PcbOrderSuccessActivity.class);
						super.startActivity(intent);
					}else{
						Toast.makeText(this, flag, Toast.LENGTH_SHORT).show();
					}
				}
			} else if(rspcode == 2115) {
                String flag = (String) result[2];
                if(flag.equals("success")){
                    Intent intent = new Intent(this, PcbOrderSuccessActivity.class);
                    // Tells the success screen that this was a back order rather than an uploaded
                    // new order.
                    intent.putExtra("isBackOrder", true);
                    super.startActivity(intent);
                }else{
                    Toast.makeText(this, flag, Toast.LENGTH_SHORT).show();
                }
            }

		}else if(status.equals("communicate_error")){
			Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
		}
		
		//恢复导航
		TitleHeader.setNavigationEnabled(this, null, true);
		
		//隐藏等待框
		DialogUtils.hideLoading(this);
		
		//清除异步上传对象
		uploadTask = null;
		// The upload is over, so a quit confirmation still on screen no longer applies.
		if(progressDialog != null){
			progressDialog.cancel();
			progressDialog = null;
		}
	}
	
	@Override
	public void refresh() {
		// Re-requests the fees and resets the picker label to its prompt text.
		init();
		showPickedFile(null);
	}
	
	@Override
	public boolean back() {
		
		//上传中的返回, 是要提示是否终止交互
		if(uploadTask != null){
			progressDialog = DialogUtils.showConfirm(this, R.string.confirm_submit_quit, new ConfirmCallback() {
				
				@Override
				public void onConfirm(Context context) {
					//取消异步任务
					if(uploadTask != null){
						
						//取消任务
						uploadTask.cancel(true);
						
						//取消状态
						TitleHeader.setNavigationEnabled(PcbOrderDoneActivity.this, null, true);
						
						//取消等待提示框
						DialogUtils.hideLoading(PcbOrderDoneActivity.this);
						
						//清除任务对象
						uploadTask = null;
					}
				}
			});
		}else{
			super.finish();
		}
		return true;
	}
	
	/**
	 * 填充订单项目
	 * @param tl
	 * @param items
	 */
	private void fillOrderItems(TableLayout tl, List<FeeItem> items){
		
		//清空表格
		tl.removeAllViews();
		
		//填充新数据
		int total = items.size();
		for(int i=0; i<total; i++){
			FeeItem item = items.get(i);
			
			//创建标题行--项目名、金额
			View nameView = LayoutInflater.from(this).inflate(R.layout.pcb_order_done_item, null);
			((TextView)nameView.findViewById(R.id.tv_name)).setText(item.getName() + super.getString(R.string.colon_sign));
			((TextView)nameView.findViewById(R.id.tv_value)).setText(super.getString(R.string.money_sign) + item.getValue());
			
			tl.addView(nameView);
			
			//创建说明--行
			View lineView = LayoutInflater.from(this).inflate(R.layout.pcb_order_done_line, null);
			// Only the last item's divider is painted white, unlike the earlier ones.
			if(i == total-1){
				View line = lineView.findViewById(R.id.vw_line);
				line.setBackgroundColor(super.getResources().getColor(R.color.white));
			}
			
			TextView descView = (TextView) lineView.findViewById(R.id.tv_desc);
			// Without a description only the text is hidden; the row and its divider are still
			// added.
			if(item.getDesc() != null){
				descView.setText(item.getDesc());
			}else{
				descView.setVisibility(View.GONE);
			}
			
			tl.addView(lineView);
		}
	}

	/**
	 * 处理 "订单保存" 动作
	 */
    protected void confirmSave() {

        // Only new orders copy the picker value into pcb, and they stop with a prompt if it is
        // null.
        if(pcb.getBackOrder() == null) {
            pcb.setPcbFile(aw_file.getValue());
            if(pcb.getPcbFile() == null) {
                Toast.makeText(this, R.string.prompt_choose_pcbfile, Toast.LENGTH_SHORT).show();
                return;
            }
        }

		//弹出确认窗体
        DialogUtils.showConfirm(this, R.string.confirm_order_save, pcb.getPcbFile(), new ConfirmCallback() {

            @Override
            public void onConfirm(Context context) {
                // 提交订单
                submitOrder();
            }
        });

	}

    private void submitOrder() {
        //执行服务端请求，提交订单
        TitleHeader.setNavigationEnabled(PcbOrderDoneActivity.this, null, false);

        //显示等待框
        DialogUtils.showLoading(PcbOrderDoneActivity.this);

        // These params go to UploadTask together with the file under the field name "pcbfile". Its
        // result comes back as code 2109, which render handles for both progress and the final
        // outcome.
        Map<String, String> params = OrderParamBuilder.buildOrderParams(this, pcb);

        // Back orders send no file and use code 2115 through the dispatcher, so uploadTask stays
        // null and back() will not ask.
        if(pcb.getBackOrder() != null) {
            ServerRequest req = new ServerRequest(2115, 1002);
            req.put("pcb", pcb);
            RequestDispatcher.dispatch(this, req);
        } else {
            //上传PCB文件并提交订单
            uploadTask = UploadTask.start(
                    this,
                    2109,
                    "/phone/PhonePcbOpreationAction!phoneHelperIntegrityOrderValiata.action",
                    "/phone/PhonePcbOpreationAction!phoneHelperIntegrityOrderInsert.action",
                    "pcbfile", //后台定义的pcb文件参数名
                    pcb.getPcbFile(),
                    params
            );
        }
    }

    /**
	 * 打开文件选择器
	 */
	private void openFilePicker(){
		// Opens the picker at the current value, limited to rar and zip with a size value of
		// 20*1024. Request code 1001 is the one onActivityResult checks.
		Intent intent = new Intent(this, FileActivity.class);
		intent.putExtra("path", aw_file.getValue());
		intent.putExtra("size", 20*1024);
		intent.putExtra("types", new String[]{"rar", "zip"});
		super.startActivityForResult(intent, 1001);
	}
	
	/**
	 * 显示选择的文件
	 * @param path 用户选择的文件路径
	 */
	private void showPickedFile(String path){
		// A null path puts the prompt text back in place of a file name.
		if(path != null){
			aw_file.setValue(path);
		}else{
			aw_file.setValue(super.getString(R.string.prompt_choose_pcbfile));
		}
	}
}
