/*
 * Generic in the record type; the selected view is passed along with the item.
 */
package com.mivato.jlc.ui.listener;

import android.view.View;

/**
 * An item of a list was selected.
 */
public interface OnItemSelectListener<T> {

	void onItemSelect(View view, T item);
}
