/*
 * ScountAdapter, for example, passes the tapped grid cell as view and its InvoiceType as item.
 */
package com.mivato.jlc.ui.listener;

import android.view.View;

/**
 * Click on a view inside a list row; item is the record of that row.
 */
public interface ItemClickListener<T> {

	void onItemClick(View view, T item);
}
