/*
 * Keeps its own copy of a list and shows each item as a centred, single-line TextView of its
 * String.valueOf text, serving as the item source behind a wheel.
 */
package com.mivato.jlc.ui.module.wheelview.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮的数组适配器：每项显示为一行居中的文字（String.valueOf）
 */
public class WheelArrayAdapter<T> extends BaseAdapter {

	private final Context context;
	private final List<T> data = new ArrayList<T>();

	public WheelArrayAdapter(Context context) {
		this.context = context;
	}

	/**
	 * 换成新数据（null 为空）
	 */
	public void setData(List<T> list) {
		// The passed list's elements are added to this adapter's own list, so later changes to the
		// caller's list are not seen until setData runs again. notifyDataSetChanged then tells
		// registered observers, such as a wheel's, to refresh.
		data.clear();
		if (list != null) {
			data.addAll(list);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public T getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is reused only if it is a TextView. A null item is shown as the text "null".
		TextView textView = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setSingleLine(true);
		textView.setText(String.valueOf(getItem(position)));
		return textView;
	}
}
