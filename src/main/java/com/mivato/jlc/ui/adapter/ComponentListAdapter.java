/*
 * Uses exactly the rows and layout of ComponentsAdapter, as a separate type for the
 * substitute-component list.
 */
package com.mivato.jlc.ui.adapter;

import android.content.Context;
import android.widget.ListView;

/**
 * 物料替代的元件列表：行与元件库列表相同
 */
public class ComponentListAdapter extends ComponentsAdapter {

	public ComponentListAdapter(Context context, ListView listView) {
		super(context, listView);
	}
}
