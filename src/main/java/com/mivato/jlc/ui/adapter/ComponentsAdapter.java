/*
 * Binds six text fields of a Component to the item_components row layout. bindView reports no
 * clicks.
 */
package com.mivato.jlc.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivato.jlc.entity.Component;
import com.mivato.jlc.ui.R;

/**
 * SMT 元件库列表：每行一个元件的编号、所属库、名称、值、封装与类别
 */
public class ComponentsAdapter extends PagedListAdapter<Component> {

	public ComponentsAdapter(Context context, ListView listView) {
		super(context, listView);
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_components;
	}

	@Override
	protected void bindView(View view, Component item, int position) {
		((TextView) view.findViewById(R.id.tv_component_code)).setText(item.getComponentCode());
		((TextView) view.findViewById(R.id.tv_standard)).setText(item.getStandard());
		((TextView) view.findViewById(R.id.tv_component_name)).setText(item.getComponentName());
		((TextView) view.findViewById(R.id.tv_component_value)).setText(item.getValue());
		((TextView) view.findViewById(R.id.tv_footprint)).setText(item.getFootprint());
		((TextView) view.findViewById(R.id.tv_category)).setText(item.getCategory());
	}
}
