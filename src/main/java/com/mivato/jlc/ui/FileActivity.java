/*
 * Lets the user browse external storage, pick one file, and return its path, with optional type
 * and size limits taken from the intent. FileListAdapter lists a folder into the ListView and is
 * given pathInput, whose text the back area and refresh read as the current folder. Tapping a file
 * toggles its check, tapping a folder calls navigateTo, and a long press on a file opens a rename
 * popup built once and reused. confirmSelection checks the first checked entry against the "types"
 * and "size" extras and finishes with RESULT_CODE_FILE and the path.
 */
package com.mivato.jlc.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.model.ChoiceItem;
import com.mivato.jlc.ui.adapter.FileListAdapter;
import com.mivato.jlc.ui.listener.ItemClickListener;
import com.mivato.jlc.ui.listener.OnItemSelectListener;
import com.mivato.jlc.ui.module.ImageCheck;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.FileUtil;
import com.mivato.jlc.util.utils.ListUtils;
import com.mivato.jlc.util.utils.NumberUtils;
import com.mivato.jlc.util.utils.StringUtils;
import com.mivato.jlc.util.log.LogUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * 文件选择
 */
public class FileActivity extends BaseActivity {

	/**
	 * Result code used when a valid file is chosen; the path travels in the "file" extra.
	 */
	public static final int RESULT_CODE_FILE = 1001;
	
	/**
	 * 返回
	 */
	private LinearLayout backArea;
	
	/**
	 * 路径
	 */
	private EditText pathInput;
	
	/**
	 * 列表
	 */
	private ListView fileList;
	
	/**
	 * 确认按钮
	 */
	private Button confirmButton;
	
	/**
	 * 文件列表适配器
	 */
	private FileListAdapter fileAdapter;
	
	/**
	 * 改名弹出框
	 */
	private PopupWindow renamePopup;
	
	/**
	 * 修改文件名输入框
	 */
	private EditText renameInput;
	
	/**
	 * 根路径
	 */
	private static final String rootPath = Environment.getExternalStorageDirectory().getPath();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.file);
		this.backArea = (LinearLayout) super.findViewById(R.id.ll_back);
		this.pathInput = (EditText) super.findViewById(R.id.txt_path);
		this.fileList = (ListView) super.findViewById(R.id.lv_file);
		this.confirmButton = (Button) super.findViewById(R.id.btn_confirm);

		//文件列表
		this.fileAdapter = new FileListAdapter(this, this.pathInput, this.fileList);
		this.fileList.setAdapter(this.fileAdapter);
		//列表项单击
		this.fileAdapter.setOnItemClickListener(new ItemClickListener() {
			public void onItemClick(View view, Object record) {
				// The record is the File behind the tapped row.
				this.openOrSelect(view, (File) record);
			}

			public void openOrSelect(View view, File file) {
				//选择文件
				if (file.isFile()) {
					ImageCheck check = (ImageCheck) view.findViewById(R.id.ic_path);
					// Files are only toggled, not returned; returning happens through the confirm
					// button.
					check.setChecked(!check.getChecked());
				}
				//打开文件夹
				else {
					FileActivity.this.navigateTo(file);
				}
			}
		});
		//列表项长按
		this.fileAdapter.setOnItemSelectListener(new OnItemSelectListener<File>() {
			public void onItemSelect(View view, File file) {
				//重命名文件
				if (file.isFile()) {
					FileActivity.this.showRenamePopup(view, file);
				}
			}
		});

		//返回键
		this.backArea.setOnTouchListener(new View.OnTouchListener() {
			// Acts only on ACTION_UP and never goes above rootPath; e.g. "/x/docs" moves to "/x".
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					String currentFolder = FileActivity.this.pathInput.getText().toString();
					if (!currentFolder.equals(FileActivity.rootPath)) {
						File file = new File(currentFolder.substring(0, currentFolder.lastIndexOf("/")));
						FileActivity.this.navigateTo(file);
					}
				}
				// Returning false leaves the touch unconsumed.
				return false;
			}
		});

		//确认按钮
		this.confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				FileActivity.this.confirmSelection();
			}
		});

		//打开路径
		String path = super.getIntent().getStringExtra("path");
		// The "path" extra is a file path, so its parent folder opens, e.g. "/x/docs/a.pdf" opens
		// "/x/docs"; with no extra the root opens.
		File directory = new File(path == null ? rootPath : path.substring(0, path.lastIndexOf("/")));
		this.navigateTo(directory);
	}

	@Override
	public void init() {
	}

	@Override
	public void render(Object[] data) {
	}

	@Override
	public void refresh() {
		// Lists again whatever folder pathInput currently shows.
		this.navigateTo(new File(this.pathInput.getText().toString()));
	}

	/**
	 * 进入指定路径
	 */
	private void navigateTo(File file) {
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);

		// Runs synchronously between showing and hiding the loading dialog.
		this.fileAdapter.showDirectory(file);

		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}

	/**
	 * 确定选中文件
	 */
	@SuppressLint("DefaultLocale")
	private void confirmSelection() {
		List<ChoiceItem> items = ImageCheck.getCheckedValues(this, R.id.lv_file);
		if (ListUtils.isEmpty(items)) {
			Toast.makeText(this, R.string.data_choose_limit, Toast.LENGTH_SHORT).show();
		} else {
			try {
				// The label of the checked item is used as the full file path.
				File file = new File(items.get(0).getLabel());
				//文件类型鉴权
				String[] types = super.getIntent().getStringArrayExtra("types");
				if (types != null) {
					// The extension is lowercased before the lookup, so it only matches entries in
					// "types" written in lowercase.
					String extension = StringUtils.asString(FileUtil.getExtension(file.getName())).toLowerCase();
					List<?> typeList = Arrays.asList(types);
					if (!typeList.contains(extension)) {
						String message = typeList.toString();
						// Strips the brackets from List.toString, e.g. "[pdf, zip]" becomes "pdf,
						// zip" in the message.
						message = message.substring(1, message.length() - 1);
						Toast.makeText(this, super.getString(R.string.file_type_limit, message), Toast.LENGTH_SHORT).show();
						return;
					}
				}
				//文件大小鉴权
				long size = file.length();
				//空文件禁止上传
				if (size == 0) {
					// A zero-length file is refused before the size limit is checked.
					Toast.makeText(this, super.getString(R.string.file_null_limit), Toast.LENGTH_SHORT).show();
				}
				//文件大小校验
				else {
					// The limit is in kilobytes, and 0 or a missing extra means no limit.
					int limit = super.getIntent().getIntExtra("size", 0);
					// Integer division rounds down, e.g. a 2,099,000-byte file is 2049 KB, which
					// exceeds a limit of 2048.
					if (limit > 0 && size / 1024 > limit) {
						String message;
						if (limit > 1024) {
							// Limits above 1024 KB are shown in megabytes with one decimal, e.g.
							// 2048 gives 2048 / 1024f = 2.0 followed by "M"; a limit of exactly
							// 1024 still shows "1024K".
							message = NumberUtils.formatFloat(limit / 1024f, 1) + "M";
						} else {
							message = limit + "K";
						}

						if (message != null) {
							Toast.makeText(this, super.getString(R.string.file_size_limit, message), Toast.LENGTH_SHORT).show();
							return;
						}
					}

					Intent intent = new Intent();
					intent.putExtra("file", file.getPath());
					super.setResult(FileActivity.RESULT_CODE_FILE, intent);
					super.finish();
				}
			} catch (Exception ex) {
				// Any failure during the checks is only logged, and the screen stays open.
				LogUtil.error("MainService", "异常已捕获 - 确认选中文件时出错", ex);
			}
		}
	}

	/**
	 * 显示重命名弹出窗口
	 */
	private void showRenamePopup(View anchor, File file) {
		// The popup and its listeners are built on the first long press only; later calls just
		// reset the input and show it again.
		if (this.renamePopup == null) {
			//弹出框布局
			ViewGroup rootView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.file_pane, null);
			this.renamePopup = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			this.renamePopup.setFocusable(true);
			//取得控件引用
			this.renameInput = (EditText) rootView.findViewById(R.id.txt_file_name);

			//点击空白处关闭
			rootView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					FileActivity.this.dismissRenamePopup();
				}
			});
			//禁止点击事件冒泡
			rootView.findViewById(R.id.tl_pane).setOnClickListener(null);

			//重命名按钮
			rootView.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// The input's tag holds the long-pressed row, whose tag holds its File, both
					// set just before the popup is shown.
					View anchor = (View) FileActivity.this.renameInput.getTag();
					File oldFile = (File) anchor.getTag(R.string.tag_id_record);
					// The new name stays in the same parent folder, so only the name changes, not
					// the location.
					File newFile = new File(oldFile.getParentFile() + "/" + FileActivity.this.renameInput.getText().toString());

					//检测改名动作是否有效
					if (!oldFile.equals(newFile)) {
						//文件名已经存在
						if (newFile.exists()) {
							Toast.makeText(FileActivity.this, R.string.note_rename_forbid, Toast.LENGTH_SHORT).show();
							// Returns before the dismiss call, so the popup stays open and the
							// user can enter another name.
							return;
						}
						//重命名
						else if (oldFile.renameTo(newFile)) {
							Toast.makeText(FileActivity.this, R.string.note_update_success, Toast.LENGTH_SHORT).show();
							//更新列表
							((TextView) anchor.findViewById(R.id.tv_text)).setText(newFile.getName());
							// The row text and the adapter's record are both updated, so later
							// taps and renames use the new File.
							FileActivity.this.fileAdapter.updateItem(anchor, newFile);
						}
						//重命名失败
						else {
							Toast.makeText(FileActivity.this, R.string.note_update_fail, Toast.LENGTH_SHORT).show();
						}
					}

					FileActivity.this.dismissRenamePopup();
				}
			});

			//取消按钮
			rootView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					FileActivity.this.dismissRenamePopup();
				}
			});

			//返回键关闭弹出框
			this.renameInput.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View view, int code, KeyEvent event) {
					if (code == KeyEvent.KEYCODE_BACK) {
						FileActivity.this.dismissRenamePopup();
					}
					// Returning false leaves the key event unconsumed.
					return false;
				}
			});
		}

		//设置参数并显示
		int selectLength = file.getName().lastIndexOf(".");
		this.renameInput.setTag(anchor);
		this.renameInput.setText(file.getName());
		// Places the cursor before the extension, e.g. "report.pdf" puts it at index 6; a name
		// without a dot puts it at the end.
		this.renameInput.setSelection(selectLength > -1 ? selectLength : file.getName().length());
		this.renamePopup.showAtLocation(DialogUtils.getRootView(this), Gravity.CENTER, 0, 0);
	}

	/**
	 * 隐藏重命名对话框
	 */
	private void dismissRenamePopup() {
		// Guards calls made before the popup has been created.
		if (this.renamePopup != null) {
			this.renamePopup.dismiss();
		}
	}
}
