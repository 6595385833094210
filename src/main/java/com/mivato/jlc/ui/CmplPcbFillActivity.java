/*
 * Complaint form screen for one PCB order. init builds a complaint record from the order type and
 * id passed in the launching intent. submitComplaint checks the four text fields and asks for
 * confirmation, then startSubmit hands the record and an optional archive attachment to
 * UploadTask. render receives the results: it either shows upload progress or, on the final
 * response, closes the form on success, and in every final case it restores navigation and clears
 * submitTask. A non-null submitTask marks a submission in flight, which back uses to ask before
 * cancelling it, and the attachment is picked in FileActivity and returned through
 * onActivityResult.
 */
package com.mivato.jlc.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.ComplainDetail;
import com.mivato.jlc.entity.PcbOrder;
import com.mivato.jlc.logic.RequestParamBuilder;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.listener.OnTouchDownListener;
import com.mivato.jlc.ui.module.AttachWale;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.StringUtils;
import com.mivato.jlc.util.upload.UploadTask;

import java.util.Map;

public class CmplPcbFillActivity extends BaseActivity {
	
	private EditText subjectInput;
	private EditText contentInput;
	private EditText linkerNameInput;
	private EditText linkerPhoneInput;
	private AttachWale attachView;
	private TextView loadingText;
	private Button submitButton;
	private Button cancelButton;
	
	/**
	 * Built once in init with the order and complaint type; the user's field values are copied
	 * into it only after validation passes in submitComplaint.
	 */
	private ComplainDetail complainForm;
	/**
	 * Non-null only between startSubmit and the final render or a confirmed cancel in back.
	 */
	private UploadTask submitTask;
	/**
	 * Holds the quit-confirmation dialog shown by back, so render can close it if the result
	 * arrives while it is still open.
	 */
	private Dialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.cmpl_pcb_fill);
		
		this.subjectInput = (EditText)super.findViewById(R.id.txt_complain_subject);
		this.contentInput = (EditText)super.findViewById(R.id.txt_complain_content);
		this.linkerNameInput = (EditText)super.findViewById(R.id.txt_linker_name);
		this.linkerPhoneInput = (EditText)super.findViewById(R.id.txt_linker_phone);
		this.attachView = (AttachWale)super.findViewById(R.id.aw_file);
		this.loadingText = (TextView)super.findViewById(R.id.tv_loading);
		this.submitButton = (Button)super.findViewById(R.id.btn_confirm);
		this.cancelButton = (Button)super.findViewById(R.id.btn_cancel);
		// Touching the attachment view opens the file picker; returning false leaves the touch
		// event unconsumed.
		this.attachView.setOnTouchDownListener(new OnTouchDownListener() {
			public boolean onTouchDown(View view, MotionEvent event) {
				chooseFile();
				return false;
			}
		});
		this.submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submitComplaint();
			}
		});
		this.cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});
		this.init();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Accepts the picker result only when both the request code and the result code are 1001,
		// matching the code passed in chooseFile.
		if (requestCode == 1001 && resultCode == 1001) {
			this.setAttachFile(data.getStringExtra("file"));
		}
	}

	public void init() {
		Intent request = super.getIntent();
		
		// 根据跳转传来数据加载表单
		this.complainForm = new ComplainDetail();
		// Integer.valueOf throws NumberFormatException if the produceOrderId extra is missing or
		// not a number; the order list screen puts it as a string.
		this.complainForm.setOrder(new PcbOrder(request.getStringExtra("orderType"),
				Integer.valueOf(request.getStringExtra("produceOrderId"))));
		// The same complaint type 1001 that the list screens send with their requests.
		this.complainForm.setComplainType(1001);
		
		DialogUtils.hideLoading(this);
	}
	
	public void render(Object[] payload) {
		String event = (String)payload[1];
		if (event.equals("session_valid")) {
			// A non-null payload[3] marks a progress update, with the sent size in payload[2] and
			// the total in payload[3]. The early return keeps navigation disabled and the task
			// live until the final response, whose payload[2] is the server's reply string.
			if (payload[3] != null) {
				long curSize = (Long)payload[2];
				long totalSize = (Long)payload[3];
				if (curSize == totalSize) {
					this.loadingText.setText(R.string.note_file_upload_done);
				} else {
					// The int cast binds before the division, so both sizes are shown in whole
					// units of 1024 rounded down, e.g. 5000 of 20480 shows 4 and 20.
					this.loadingText.setText(super.getString(R.string.note_file_upload_ing,
							(int)curSize / 1024, (int)totalSize / 1024));
				}
				return;
			} else {
				String json = (String)payload[2];
				if (json.equals("success")) {
					Toast.makeText(CmplPcbFillActivity.this, R.string.note_submit_success,
							Toast.LENGTH_SHORT).show();
					// Uses the base class back, so the override's quit prompt, which would fire
					// because submitTask is still set at this point, is bypassed.
					super.back();
				} else {
					Toast.makeText(CmplPcbFillActivity.this, R.string.note_submit_fail,
							Toast.LENGTH_SHORT).show();
				}
			}
		} else if (event.equals("communicate_error")) {
			Toast.makeText(CmplPcbFillActivity.this, R.string.communicate_error,
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(CmplPcbFillActivity.this, R.string.system_server_error,
					Toast.LENGTH_SHORT).show();
		}
		// Reached on the final result or any error: navigation is re-enabled, loading hidden and
		// the task cleared, so back finishes the screen again.
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
		this.submitTask = null;
		if (this.progressDialog != null) {
			this.progressDialog.cancel();
			this.progressDialog = null;
		}
	}
	
	public void refresh() {
		this.clearForm();
	}

	public boolean back() {
		if (this.submitTask != null) {
			// While uploading, back only asks. Confirming cancels the task and restores navigation
			// but stays on the form, so a second back press is needed to leave.
			this.progressDialog = DialogUtils.showConfirm(this, R.string.confirm_submit_quit, new ConfirmCallback() {
				public void onConfirm(Context context) {
					// Re-checked because render may have cleared the task while the dialog was
					// open.
					if (submitTask != null) {
						submitTask.cancel(true);
						TitleHeader.setNavigationEnabled(CmplPcbFillActivity.this, null, true);
						DialogUtils.hideLoading(CmplPcbFillActivity.this);
						submitTask = null;
					}
				}
			});
		} else {
			super.finish();
		}
		// Always reports the back press as handled.
		return true;
	}
	
	/**
	 * 清空表单
	 */
	private void clearForm() {
		this.subjectInput.setText("");
		this.contentInput.setText("");
		this.linkerNameInput.setText("");
		this.linkerPhoneInput.setText("");
		// Passing null puts the choose-attachment prompt text back into the view.
		this.setAttachFile(null);
	}
	
	/**
	 * 提交投诉表单
	 */
	private void submitComplaint() {
		DialogUtils.hideKeyboard(this);
		
		String subjectField = this.subjectInput.getText().toString();
		String contentField = this.contentInput.getText().toString();
		String linkerNameField = this.linkerNameInput.getText().toString();
		String linkerPhoneField = this.linkerPhoneInput.getText().toString();
		String attachField = this.attachView.getValue();
		
		// Fields are checked in on-screen order; only the first empty one gets a message and
		// focus, and the attachment is not required.
		if (StringUtils.isEmpty(subjectField)) {
			Toast.makeText(this, R.string.prompt_complain_subject, Toast.LENGTH_SHORT).show();
			this.subjectInput.requestFocus();
		} else if (StringUtils.isEmpty(contentField)) {
			Toast.makeText(this, R.string.prompt_complain_content, Toast.LENGTH_SHORT).show();
			this.contentInput.requestFocus();
		} else if (StringUtils.isEmpty(linkerNameField)) {
			Toast.makeText(this, R.string.prompt_linker_name, Toast.LENGTH_SHORT).show();
			this.linkerNameInput.requestFocus();
		} else if (StringUtils.isEmpty(linkerPhoneField)) {
			Toast.makeText(this, R.string.prompt_link_phone, Toast.LENGTH_SHORT).show();
			this.linkerPhoneInput.requestFocus();
		} else {
			this.complainForm.setSubject(subjectField);
			this.complainForm.setContent(contentField);
			this.complainForm.setLinkerName(linkerNameField);
			this.complainForm.setLinkerPhone(linkerPhoneField);
			this.complainForm.setAttachFile(attachField);
			
			// 提交前询问提示
			DialogUtils.showConfirm(this, R.string.confirm_submit,
					this.complainForm.getAttachFile(), new ConfirmCallback() {
				public void onConfirm(Context context) {
					startSubmit();
				}
			});
		}
	}
	
	/**
	 * 回退
	 */
	private void goBack() {
		// Goes through the base class back, skipping this class's override and its in-flight
		// upload prompt.
		super.back();
	}
	
	/**
	 * 开始提交投诉表单
	 */
	private void startSubmit() {
		// 标题栏维度加载
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		
		Map<String, String> data = RequestParamBuilder.buildComplainParams(this, this.complainForm);
		
		String actionName = "/phone/PhoneAfterSaleOpreationAction!phoneHelperInsertComplaintRecord.action";
		String fileName = "attach_file";
		String filePath = this.complainForm.getAttachFile();
		// With no attachment, the file name, the path and the second action argument are all null,
		// while the third argument to UploadTask.start always carries the action path.
		if (StringUtils.isEmpty(filePath)) {
			fileName = null;
			filePath = null;
			actionName = null;
		}
		// Keeping the task lets back cancel it; 5102 is the request code passed on to UploadTask.
		this.submitTask = UploadTask.start(this, 5102,
				"/phone/PhoneAfterSaleOpreationAction!phoneHelperInsertComplaintRecord.action",
				actionName, fileName, filePath, data);
	}
	
	/**
	 * 选择本地文件
	 */
	private void chooseFile() {
		Intent request = new Intent(this, FileActivity.class);
		request.putExtra("path", this.attachView.getValue());
		// Limits the picker to rar and zip files with a size value of 10240, and passes the
		// current attachment value under path.
		request.putExtra("size", 10240);
		request.putExtra("types", new String[]{"rar", "zip"});
		super.startActivityForResult(request, 1001);
	}
	
	/**
	 * 填充文件名
	 * @param attach
	 */
	private void setAttachFile(String attach) {
		if (attach != null) {
			this.attachView.setValue(attach);
		} else {
			this.attachView.setValue(super.getString(R.string.prompt_choose_attach));
		}
	}
}
