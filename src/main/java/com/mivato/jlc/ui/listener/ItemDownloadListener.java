/*
 * Receives the tapped view and the invoice record whose download was asked for.
 */
package com.mivato.jlc.ui.listener;

import android.view.View;

import com.mivato.jlc.entity.InvoiceRecord;

/**
 * The download button of an invoice row was pressed.
 */
public interface ItemDownloadListener {

	void onItemDownload(View view, InvoiceRecord record);
}
