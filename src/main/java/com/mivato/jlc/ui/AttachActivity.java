/*
 * Lists the attachments of one record, identified by the attachType and attachNumber intent
 * extras, and lets the user upload, download or delete them. init sends request 7001 and render
 * rebuilds the toolbar and the checkable rows from the reply; render also handles progress and
 * results for upload (7003), download (7004) and delete (7002). The screen has two modes: the list
 * area in mountLayout and, while that is hidden, an upload form with a file picker and a remark.
 * The uploadTask and downloadTask fields mark a transfer in progress, and back uses them to offer
 * cancellation instead of leaving.
 */
package com.mivato.jlc.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.logic.AttachLogic;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.AttachItem;
import com.mivato.jlc.model.ChoiceItem;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.listener.OnTouchDownListener;
import com.mivato.jlc.ui.module.AttachWale;
import com.mivato.jlc.ui.module.ImageCheck;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.upload.UploadTask;
import com.mivato.jlc.util.utils.ListUtils;
import com.mivato.jlc.util.utils.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * 附件操作画面
 */
public class AttachActivity extends BaseActivity {
	/** 附件区域 */
	private LinearLayout mountLayout;
	/** 工具区域 */
	private LinearLayout toolbarLayout;
	/** 附件列表区域 */
	private LinearLayout attachLayout;
	/** 文件选择 */
	private AttachWale fileView;
	/** 备注 */
	private EditText remarkEdit;
	/** 空数据提示 */
	private TextView emptyView;
	/** 处理提示 */
	private TextView loadingView;

	/** 取消按钮 */
	private Button cancelButton;
	/** 确认按钮 */
	private Button confirmButton;
	/** 上传按钮 */
	private Button uploadButton;
	/** 下载按钮 */
	private Button downloadButton;
	/** 删除按钮 */
	private Button deleteButton;

	/** 附件对象 */
	private AttachItem currentAttach;

	/** 上传任务 */
	private UploadTask uploadTask;
	/** 下载任务 */
	private AsyncTask downloadTask;
	/** 进度提示框 */
	private Dialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.attach);

		// 附件区域
		mountLayout = (LinearLayout) super.findViewById(R.id.ll_mount);
		// 工具条部分
		toolbarLayout = (LinearLayout) super.findViewById(R.id.ll_toolbar);
		// 附件列表
		attachLayout = (LinearLayout) super.findViewById(R.id.ll_attach);
		// 文件路径
		fileView = (AttachWale) super.findViewById(R.id.aw_file);
		// 空数据提示
		emptyView = (TextView) super.findViewById(R.id.tv_empty);
		// 进度提示
		loadingView = (TextView) super.findViewById(R.id.tv_loading);
		// 备注
		remarkEdit = (EditText) super.findViewById(R.id.txt_remark);

		// 取消按钮控件
		cancelButton = (Button) super.findViewById(R.id.btn_cancel);
		// 确认按钮控件
		confirmButton = (Button) super.findViewById(R.id.btn_confirm);
		// 上传按钮控件
		uploadButton = (Button) super.findViewById(R.id.btn_upload);
		// 下载按钮控件
		downloadButton = (Button) super.findViewById(R.id.btn_download);
		// 删除按钮控件
		deleteButton = (Button) super.findViewById(R.id.btn_delete);

		// 取消按钮事件定义
		cancelButton.setOnClickListener(new View.OnClickListener() {
			// Cancel only returns to the list; the chosen file and remark stay until the next
			// upload press clears them.
			public void onClick(View view) {
				// 显示附件区域
				mountLayout.setVisibility(View.VISIBLE);
			}
		});

		// 确认按钮事件定义
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// 确认上传验证
				confirmUpload();
			}
		});

		// 上传按钮事件定义
		uploadButton.setOnClickListener(new View.OnClickListener() {
			// Upload clears any earlier file and remark before showing the form, so the form
			// always opens empty.
			public void onClick(View view) {
				// 清除现在数据
				clearAttach();
				// 隐藏附件区域
				mountLayout.setVisibility(View.GONE);
			}
		});

		// 下载按钮事件定义
		downloadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// 下载文件
				downloadAttach();
			}
		});

		// 删除按钮事件定义
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// 删除文件
				deleteAttach();
			}
		});

		// 选取附件
		fileView.setOnTouchDownListener(new OnTouchDownListener() {
			@Override
			public boolean onTouchDown(View view, MotionEvent event) {
				// 文件选择
				chooseFile();
				return false;
			}
		});

		// Both extras default to 0 when absent; together they identify the record in every request
		// this screen sends.
		currentAttach = new AttachItem();
		currentAttach.setAttachType(super.getIntent().getIntExtra("attachType", 0));
		currentAttach.setAttachNumber(super.getIntent().getIntExtra("attachNumber", 0));

		init();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a reply from FileActivity with result code 1001 sets the file; any other result
		// leaves the current choice as it is.
		if (requestCode == 1001 && resultCode == 1001) {
			setFile(data.getStringExtra("file"));
		}
	}

	@Override
	public void init() {
		TitleHeader.setNavigationEnabled(this, null, false);
		// 加载数据
		DialogUtils.showLoading(this);

		// Request 7001 asks for the permissions and the attachment list of this record.
		ServerRequest request = new ServerRequest(7001, 1002);
		request.put("attachType", currentAttach.getAttachType());
		request.put("attachNumber", currentAttach.getAttachNumber());
		RequestDispatcher.dispatch(this, request);
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public void render(Object[] result) {
		// The remaining slots of result depend on the request id handled below.
		int requestId = (Integer) result[0];
		String requestType = (String) result[1];
		boolean needBack = false;

		if (requestType.equals("session_valid")) {
			// For 7001, result[2] decides the delete button, result[3] the upload button and
			// result[4] the download button, and all three false hides the toolbar; result[5] is
			// the list, where each row shows the name and size in megabytes (3,145,728 bytes
			// divides to 3.0 before formatting) and keeps the attachment id as its value for later
			// download and delete.
			if (requestId == 7001) {
				// 是否可以删除
				Boolean canDelete = (Boolean) result[2];
				// 是否可以上传
				Boolean canDownload = (Boolean) result[3];
				// 是否可以下载
				Boolean canDownloadFlag = (Boolean) result[4];
				// 判断隐藏工具条
				if (!canDelete && !canDownload && !canDownloadFlag) {
					toolbarLayout.setVisibility(View.GONE);
				} else {
					// 显示工具条
					toolbarLayout.setVisibility(View.VISIBLE);
					// 显示删除按钮
					deleteButton.setVisibility(canDelete ? View.VISIBLE : View.GONE);
					// 显示上传按钮
					uploadButton.setVisibility(canDownload ? View.VISIBLE : View.GONE);
					// 显示下载按钮
					downloadButton.setVisibility(canDownloadFlag ? View.VISIBLE : View.GONE);
				}
				// 附件列表
				List<AttachItem> attachList = (List<AttachItem>) result[5];
				// 判断附件列表是否为空
				if (ListUtils.isNotEmpty(attachList)) {
					// 删除所有列表行
					attachLayout.removeAllViews();
					// 空数据提示隐藏
					emptyView.setVisibility(View.GONE);
					// 遍历附件列表
					for (AttachItem attach : attachList) {
						// 获取列表对象
						View itemView = LayoutInflater.from(this).inflate(R.layout.attach_item, null);
						// 找到选择框
						ImageCheck itemCheckBox = (ImageCheck) itemView.findViewById(R.id.ic_choose);
						// 文件大小
						String fileSize = StringUtils.formatNumber((double) attach.getFileSize() / 1024 / 1024) + "M";
						// 设定文件名
						itemCheckBox.setLabel(Html.fromHtml(super.getString(R.string.text_html_s_s_0, attach.getFileName(), fileSize)));
						// 设定文件ID
						itemCheckBox.setValue(attach.getAttachId().toString());
						// 将列表添加到画面
						attachLayout.addView(itemView);
					}
				} else {
					// 空数据提示显示
					emptyView.setVisibility(View.VISIBLE);
				}
			} else if (requestId == 7003) {
				// A non-null result[3] is a progress tick with result[2] bytes sent out of
				// result[3]; the early return keeps the task, the locked navigation and the
				// loading dialog until the final reply, which has result[3] null and the outcome
				// string in result[2].
				if (result[3] != null) {
					long loadSize = (Long) result[2];
					long totalSize = (Long) result[3];

					if (loadSize == totalSize) {
						loadingView.setText(R.string.note_file_upload_done);
					} else {
						// Both sizes are shown in kilobytes, e.g. 51,200 of 102,400 bytes shows 50
						// and 100.
						loadingView.setText(super.getString(R.string.note_file_upload_ing, (int) loadSize / 1024, (int) totalSize / 1024));
					}
					// 上传进行中，不结束处理
					return;
				} else {
					String processResult = (String) result[2];
					if ("success".equals(processResult)) {
						// 表示成功提示
						Toast.makeText(this, R.string.note_upload_success, Toast.LENGTH_SHORT).show();
						// A successful upload returns to the list and reloads it through refresh
						// instead of just unlocking the screen.
						needBack = true;
					} else {
						// 表示失败提示
						Toast.makeText(this, processResult, Toast.LENGTH_SHORT).show();
					}
				}
			} else if (requestId == 7004) {
				// For 7004, a successful reply carries the AttachItem in result[3]; result[4] null
				// means the download is still running, and any non-null value means it finished
				// and the local path is shown.
				String processResult = (String) result[2];
				if ("success".equals(processResult)) {
					AttachItem attach = (AttachItem) result[3];
					if (result[4] == null) {
						// 进度提示
						loadingView.setText(super.getString(R.string.note_download_ing, attach.getLoadedSize() / 1024, attach.getFileSize() / 1024));
						// 下载进行中，不结束处理
						return;
					} else {
						// 成功提示
						Toast.makeText(this, super.getString(R.string.note_download_done, attach.getLocalPath()), Toast.LENGTH_LONG).show();
					}
				} else if ("noexist".equals(processResult)) {
					// 不存在提示
					Toast.makeText(this, R.string.note_download_noexist, Toast.LENGTH_SHORT).show();
				} else if ("error".equals(processResult)) {
					// 异常提示
					Toast.makeText(this, R.string.note_download_error, Toast.LENGTH_SHORT).show();
				} else if ("fail".equals(processResult)) {
					// 失败提示
					Toast.makeText(this, R.string.note_download_fail, Toast.LENGTH_SHORT).show();
				} else {
					// 表示失败提示
					Toast.makeText(this, processResult, Toast.LENGTH_SHORT).show();
				}
			} else if (requestId == 7002) {
				// For 7002 the row is removed only after the server reports success.
				String processResult = (String) result[2];
				if ("success".equals(processResult)) {
					// 表示成功提示
					Toast.makeText(this, R.string.note_delete_success, Toast.LENGTH_SHORT).show();

					// 选择的值
					List<ChoiceItem> checked = ImageCheck.getCheckedValues(this, R.id.ll_attach);
					// The deleted row is matched by the value of the first checked box, which
					// deleteAttach required to be the single checked one when the request was
					// sent.
					String checkValue = ((ChoiceItem) checked.get(0)).getValue();
					// 取列表子对象总数
					int childCount = attachLayout.getChildCount();
					// 遍历列表对象
					for (int childIndex = 0; childIndex < childCount; childIndex++) {
						// 取得当前子对象
						View itemView = attachLayout.getChildAt(childIndex);
						// 取得当前子的选择框
						ImageCheck itemCheckBox = (ImageCheck) itemView.findViewById(R.id.ic_choose);
						// 找到选择框
						if (itemCheckBox.getValue().equals(checkValue)) {
							// 画面上减去删除的附件
							attachLayout.removeView(itemView);
							// Only the first matching row is removed.
							break;
						}
					}
					// 判断附件是否为空
					if (attachLayout.getChildCount() == 0) {
						// 空数据显示
						emptyView.setVisibility(View.VISIBLE);
					}
				} else {
					// 表示失败提示
					Toast.makeText(this, processResult, Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			// Any failed request ends here with a generic toast, then falls through to the shared
			// cleanup.
			if (requestType.equals("communicate_error")) {
				Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
			}
		}

		// Every reply that reaches this point ends a transfer, so the fields are cleared and back
		// no longer offers cancellation.
		uploadTask = null;
		downloadTask = null;

		// Closes a cancel confirmation that back may still be showing, since the transfer it asked
		// about has already ended.
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}

		// After a successful upload refresh reloads the list, and that request's reply unlocks the
		// screen later; otherwise it is unlocked now.
		if (needBack) {
			mountLayout.setVisibility(View.VISIBLE);

			refresh();
		} else {
			TitleHeader.setNavigationEnabled(this, null, true);
			// 关闭加载提示
			DialogUtils.hideLoading(this);
		}
	}

	@Override
	public void refresh() {
		// In list mode refresh reloads from the server; in form mode it only empties the form.
		if (mountLayout.getVisibility() == View.VISIBLE) {
			init();
		} else {
			// 清除附件
			clearAttach();
		}
	}

	@Override
	public boolean back() {
		// While a transfer runs, back asks whether to stop it and keeps the dialog in
		// progressDialog so render can close it if the transfer ends first; confirming cancels the
		// task and unlocks the screen, and the activity stays open either way. With no transfer it
		// finishes. It always returns true, marking the back as handled.
		if (uploadTask != null || downloadTask != null) {
			progressDialog = DialogUtils.showConfirm(this, uploadTask != null ? R.string.confirm_submit_quit : R.string.confirm_download_cancel,
					new ConfirmCallback() {
						@Override
						public void onConfirm(Context context) {
							if (uploadTask != null) {
								uploadTask.cancel(true);
								TitleHeader.setNavigationEnabled(AttachActivity.this, null, true);
								DialogUtils.hideLoading(AttachActivity.this);
								uploadTask = null;
							}
							if (downloadTask != null) {
								downloadTask.cancel(true);
								TitleHeader.setNavigationEnabled(AttachActivity.this, null, true);
								DialogUtils.hideLoading(AttachActivity.this);
								downloadTask = null;
							}
						}
					});
		} else {
			super.finish();
		}
		return true;
	}

	/**
	 * 清除附件
	 */
	private void clearAttach() {
		// 设定没有选择文件
		setFile(null);
		// 清除备注
		remarkEdit.setText("");
	}

	/**
	 * 文件上传确认
	 */
	private void confirmUpload() {
		// The keyboard is hidden first so it does not cover the confirmation dialog or the toast.
		DialogUtils.hideKeyboard(this);
		// 保存文件名称
		currentAttach.setFileName(fileView.getValue());
		// 判断有没有选择附件
		if (currentAttach.getFileName() == null) {
			// 表示需要选择附件
			Toast.makeText(this, R.string.prompt_choose_attach, Toast.LENGTH_SHORT).show();
		} else {
			// 保存备注信息
			currentAttach.setRemark(remarkEdit.getText().toString());
			// 询问是否真的上传
			DialogUtils.showConfirm(this, R.string.confirm_upload, currentAttach.getFileName(), new ConfirmCallback() {
				@Override
				public void onConfirm(Context context) {
					// 不可操作
					TitleHeader.setNavigationEnabled(AttachActivity.this, null, false);
					// 加载数据
					DialogUtils.showLoading(AttachActivity.this);
					// 计算参数
					Map<String, String> logicParam = AttachLogic.buildUploadParams(AttachActivity.this, currentAttach);
					// Id 7003 routes progress and result replies to render's 7003 branch; the file
					// goes under the form field attach_file, with the parameters AttachLogic built
					// from currentAttach.
					uploadTask = UploadTask.start(AttachActivity.this, 7003,
							"/phone/PhoneLoginAction!phoneHelperInsertFileUpload.action",
							"/phone/PhoneLoginAction!phoneHelperInsertFileUpload.action", "attach_file", currentAttach.getFileName(),
							logicParam);
				}
			});
		}
	}

	/**
	 * 文件下载
	 */
	private void downloadAttach() {
		// 表示选择的列表
		final List<ImageCheck> checked = ImageCheck.getCheckedItems(this, R.id.ll_attach);

		// 判断附件是否数量为一个
		if (ListUtils.isNotSingle(checked)) {
			// 提示需要选择一条数据
			Toast.makeText(this, R.string.data_choose_limit, Toast.LENGTH_SHORT).show();
		} else {
			// 询问是否真的下载
			DialogUtils.showConfirm(this, R.string.confirm_download, new ConfirmCallback() {
				@Override
				public void onConfirm(Context context) {
					// 不可操作
					TitleHeader.setNavigationEnabled(AttachActivity.this, null, false);
					// 加载数据
					DialogUtils.showLoading(AttachActivity.this);

					// The checked row's value is the attachment id written in render, parsed back
					// to an int; the task is kept so back can cancel it.
					downloadTask = AttachLogic.download(AttachActivity.this, Integer.parseInt(checked.get(0).getValue()), currentAttach.getAttachType());
				}
			});
		}
	}

	/**
	 * 文件删除
	 */
	private void deleteAttach() {
		// 表示选择的列表
		final List<ImageCheck> checked = ImageCheck.getCheckedItems(this, R.id.ll_attach);

		// 判断附件是否数量为一个
		if (ListUtils.isNotSingle(checked)) {
			// 提示需要选择一条数据
			Toast.makeText(this, R.string.data_choose_limit, Toast.LENGTH_SHORT).show();
		} else {
			// 询问是否真的删除
			DialogUtils.showConfirm(this, R.string.confirm_delete, new ConfirmCallback() {
				@Override
				public void onConfirm(Context context) {
					// 不可操作
					TitleHeader.setNavigationEnabled(AttachActivity.this, null, false);
					// 加载数据
					DialogUtils.showLoading(AttachActivity.this);

					// Request 7002 deletes one attachment by its id and record type.
					ServerRequest request = new ServerRequest(7002, 1002);
					// 参数
					request.put("attachId", Integer.parseInt(checked.get(0).getValue()));
					request.put("attachType", currentAttach.getAttachType());
					RequestDispatcher.dispatch(AttachActivity.this, request);
				}
			});
		}
	}

	/**
	 * 文件选择
	 */
	private void chooseFile() {
		// FileActivity receives the current path, a size value of 10240 and the rar and zip
		// extensions; its reply comes back in onActivityResult under request code 1001.
		Intent intent = new Intent(this, FileActivity.class);
		// 路径
		intent.putExtra("path", fileView.getValue());
		// 文件大小
		intent.putExtra("size", 10 * 1024);
		// 文件类别
		intent.putExtra("types", new String[] { "rar", "zip" });
		// 启动子页面
		super.startActivityForResult(intent, 1001);
	}

	/**
	 * 设置文件名
	 * 
	 * @param path
	 *            文件路径
	 */
	private void setFile(String path) {
		// A null path puts the choose-attachment prompt text into the picker, which is how
		// clearAttach resets the form.
		if (path != null) {
			fileView.setValue(path);
		} else {
			// 无
			fileView.setValue(super.getString(R.string.prompt_choose_attach));
		}
	}

}
