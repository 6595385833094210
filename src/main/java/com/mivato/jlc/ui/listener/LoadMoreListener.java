/*
 * Passes both the pressed Button and the Page, so one handler type serves lists of any record type
 * T.
 */
package com.mivato.jlc.ui.listener;

import android.widget.Button;

import com.mivato.jlc.model.Page;

/**
 * The load-more button at the end of a list was pressed; page is the adapter's Page, which asks
 * for the next page.
 */
public interface LoadMoreListener<T> {

	void onLoadMore(Button button, Page<T> page);
}
