/*
 * Lists one directory's entries as a standalone BaseAdapter, without paging. showDirectory
 * replaces the list, clears the selection and writes the path into the input box. On a row click,
 * the screen's listener is expected to toggle the file's check box, and the adapter then records
 * checkedPath from the box's state. bindView restores each box by comparing paths, so the single
 * selection survives row recycling. updateItem keeps the list and the selection correct after a
 * rename, and long presses go to the select listener.
 */
package com.mivato.jlc.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mivato.jlc.ui.R;
import com.mivato.jlc.ui.listener.ItemClickListener;
import com.mivato.jlc.ui.listener.OnItemSelectListener;
import com.mivato.jlc.ui.module.ImageCheck;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 文件浏览列表适配器：列出一个文件夹的内容（文件夹在前，按名称排序，隐藏文件不列出），
 * 路径显示在路径输入框中。文件行有单选框，其值（标签）为文件的完整路径；
 * 行的单击、长按交给界面。
 */
public class FileListAdapter extends BaseAdapter {

	/** 文件夹在前，同类按名称（不分大小写）排序 */
	private static final Comparator<File> FOLDERS_FIRST = new Comparator<File>() {
		@Override
		public int compare(File a, File b) {
			// Directories always come before files whatever their names, so folder "b" sorts
			// before file "a.txt".
			if (a.isDirectory() != b.isDirectory()) {
				return a.isDirectory() ? -1 : 1;
			}
			// Within each group the order ignores letter case, so "Abc" and "abd" sort together.
			return a.getName().compareToIgnoreCase(b.getName());
		}
	};

	private final LayoutInflater inflater;
	private final EditText pathInput;
	private final ListView listView;
	private final List<File> files = new ArrayList<File>();
	/** 选中文件的路径；行复用时据此恢复单选框 */
	private String checkedPath;
	private ItemClickListener<File> itemClickListener;
	private OnItemSelectListener<File> itemSelectListener;

	public FileListAdapter(Context context, EditText pathInput, ListView listView) {
		this.inflater = LayoutInflater.from(context);
		this.pathInput = pathInput;
		this.listView = listView;
		// The adapter installs its own listeners on the ListView here, so setting item listeners
		// on that ListView elsewhere would replace them.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = getItem(position);
				// The screen's listener runs first; the check state read below is the result of
				// whatever it did.
				if (itemClickListener != null) {
					itemClickListener.onItemClick(view, file);
				}
				// 界面切换了文件的单选框，记下结果
				if (file.isFile()) {
					ImageCheck check = (ImageCheck) view.findViewById(R.id.ic_path);
					if (check.getChecked()) {
						checkedPath = file.getPath();
					} else if (file.getPath().equals(checkedPath)) {
						checkedPath = null;
					}
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (itemSelectListener == null) {
					// Returning false when no listener is set leaves the long press unconsumed.
					return false;
				}
				itemSelectListener.onItemSelect(view, getItem(position));
				return true;
			}
		});
	}

	public void setOnItemClickListener(ItemClickListener<File> itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	/**
	 * 长按行
	 */
	public void setOnItemSelectListener(OnItemSelectListener<File> itemSelectListener) {
		this.itemSelectListener = itemSelectListener;
	}

	/**
	 * 列出文件夹的内容，并把路径填入路径输入框；无法读取的文件夹显示为空
	 */
	public void showDirectory(File directory) {
		files.clear();
		// Changing directory always drops the selection.
		checkedPath = null;
		// listFiles returns null for an unreadable path or a non-directory, which is shown as an
		// empty list.
		File[] children = directory.listFiles();
		if (children != null) {
			for (File child : children) {
				if (!child.isHidden()) {
					files.add(child);
				}
			}
		}
		Collections.sort(files, FOLDERS_FIRST);
		pathInput.setText(directory.getPath());
		notifyDataSetChanged();
		// Each newly shown directory starts scrolled to the top.
		listView.setSelection(0);
	}

	/**
	 * 文件改名后更新该行及其记录
	 *
	 * @param view 该文件的行
	 * @param file 改名后的文件
	 */
	public void updateItem(View view, File file) {
		// The old File is taken from the row tag that bindView set. indexOf matches by
		// File.equals, so it finds the entry with the same path.
		File old = (File) view.getTag(R.string.tag_id_record);
		int index = files.indexOf(old);
		if (index >= 0) {
			files.set(index, file);
		}
		// If the renamed file was selected, the selection follows its new path.
		if (old != null && old.getPath().equals(checkedPath)) {
			checkedPath = file.getPath();
		}
		bindView(view, file);
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public File getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the list is rebuilt.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.item_file_list, parent, false);
			// 路径只作单选框的值，不显示
			view.findViewById(R.id.tv_label).setVisibility(View.GONE);
		}
		bindView(view, getItem(position));
		return view;
	}

	private void bindView(View view, File file) {
		// The keyed tag stores the row's File, which updateItem reads back.
		view.setTag(R.string.tag_id_record, file);
		TextView nameView = (TextView) view.findViewById(R.id.tv_text);
		nameView.setText(file.getName());
		nameView.setTypeface(null, file.isDirectory() ? Typeface.BOLD : Typeface.NORMAL);
		ImageCheck check = (ImageCheck) view.findViewById(R.id.ic_path);
		check.setLabel(file.getPath());
		// The check state comes from checkedPath, not from the recycled view, so at most one row
		// shows checked.
		check.setChecked(file.getPath().equals(checkedPath));
		// 只有文件可选
		check.setVisibility(file.isFile() ? View.VISIBLE : View.INVISIBLE);
	}
}
