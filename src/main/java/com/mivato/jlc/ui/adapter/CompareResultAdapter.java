/*
 * Turns the page's flat list of compare records into list rows with section headers.
 * notifyDataSetChanged rebuilds two parallel lists, rowRecords (the record index for each row) and
 * rowSections (whether that row is a header). getCount, getItem, getItemViewType, isEnabled and
 * getView all read these lists, so any change to the page records must be followed by
 * notifyDataSetChanged. PinnedSectionListView pins the header type through isItemViewTypePinned.
 */
package com.mivato.jlc.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivato.jlc.entity.CompareResult;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.ui.module.PinnedSectionListView;
import com.mivato.jlc.util.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * SMT 对比结果列表：记录按对比结果分节，每节前有一个标题行（列表滚动时钉在顶部），其后是该结果的各行。
 * 记录按服务器给出的顺序排列，对比结果与上一条不同时开始新的一节。
 */
public class CompareResultAdapter extends PagedListAdapter<CompareResult> implements PinnedSectionListView.PinnedSectionListAdapter {

	/** 记录行 */
	private static final int TYPE_ITEM = 0;
	/** 节标题行 */
	private static final int TYPE_SECTION = 1;

	/** 列表各行对应的记录下标；标题行对应其节的第一条记录 */
	private final List<Integer> rowRecords = new ArrayList<Integer>();
	/** 列表各行是否为标题行 */
	private final List<Boolean> rowSections = new ArrayList<Boolean>();

	public CompareResultAdapter(PinnedSectionListView listView, Context context) {
		super(context, listView);
	}

	/**
	 * 钉在顶部的行类型：节标题
	 */
	public boolean isItemViewTypePinned(int viewType) {
		return viewType == TYPE_SECTION;
	}

	@Override
	public void notifyDataSetChanged() {
		rowRecords.clear();
		rowSections.clear();
		List<CompareResult> records = getPage().getRecords();
		String section = null;
		for (int i = 0; i < records.size(); i++) {
			String result = StringUtils.asString(records.get(i).getResult());
			// A header starts whenever the result differs from the previous record's. Example:
			// results A, A, B, A give rows H0, 0, 1, H2, 2, H3, 3, seven in all, and a result that
			// comes back later gets a second header.
			if (i == 0 || !result.equals(section)) {
				section = result;
				rowRecords.add(i);
				rowSections.add(true);
			}
			rowRecords.add(i);
			rowSections.add(false);
		}
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return rowRecords.size();
	}

	@Override
	public CompareResult getItem(int position) {
		// A header row maps to the first record of its section, so getItem returns that record and
		// its result becomes the header text.
		return getPage().getRecords().get(rowRecords.get(position));
	}

	@Override
	public int getViewTypeCount() {
		// Two view types let the ListView recycle header and item views separately, so a
		// convertView passed for a header row is always a header view.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return rowSections.get(position) ? TYPE_SECTION : TYPE_ITEM;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows cannot be clicked or selected.
		return !rowSections.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!rowSections.get(position)) {
			// Record rows use the base class getView, with the layout and bindView defined below.
			return super.getView(position, convertView, parent);
		}
		View view = convertView != null ? convertView : inflater.inflate(R.layout.item_compare_result_section, parent, false);
		((TextView) view.findViewById(R.id.tv_section)).setText(getItem(position).getResult());
		return view;
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_compare_result;
	}

	@Override
	protected void bindView(View view, CompareResult item, int position) {
		((TextView) view.findViewById(R.id.tv_designator)).setText(item.getDesignator());
		((TextView) view.findViewById(R.id.tv_comment)).setText(item.getComment());
		((TextView) view.findViewById(R.id.tv_footprint)).setText(item.getFootprint());
		String component = StringUtils.asString(item.getComponentCode());
		if (StringUtils.isNotEmpty(item.getComponentName())) {
			// Code and name are joined with two spaces, and either one alone is shown by itself:
			// code "C1" and name "R" give "C1  R".
			component = component.length() == 0 ? item.getComponentName() : component + "  " + item.getComponentName();
		}
		((TextView) view.findViewById(R.id.tv_component)).setText(component);
	}
}
