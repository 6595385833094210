/*
 * Lists invoice apply records in pages and lets the user open a record's details or its invoice
 * PDF. conditionMap is shared by the first-page request and the load-more request, both sent as
 * request 3209. The loadingMore flag tells render whether to clear the adapter's page before
 * applying the loaded data. Tapping a record's download control first looks in the download
 * directory for a PDF named after the record and opens it. If none is found, FileDownloader starts
 * a download once the user confirms. A 3212 reply reporting success opens the file through a PDF
 * viewer intent.
 */
package com.mivato.jlc.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.config.AppConfig;
import com.mivato.jlc.entity.InvoiceRecord;
import com.mivato.jlc.logic.FileDownloader;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.AttachItem;
import com.mivato.jlc.model.Page;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.adapter.InvoiceProgressAdapter;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.listener.ItemClickListener;
import com.mivato.jlc.ui.listener.ItemDownloadListener;
import com.mivato.jlc.ui.listener.LoadMoreListener;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.jlc.ui.module.DateBox;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 发票开票进度
 */
public class InvoiceOpenProgressActivity extends BaseActivity {

	private LinearLayout searchPanel;

	private ComboBox statusBox;
	private DateBox startDateBox;
	private DateBox endDateBox;
	private Button searchButton;
	private Button resetButton;
	private ListView listView;

	private InvoiceProgressAdapter adapter;
	private boolean loadingMore = false;
	private Map<String, String> conditionMap = new HashMap<String, String>();
	private AsyncTask downloadTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.invoice_open_progress);

		this.searchPanel = (LinearLayout) super.findViewById(R.id.ll_search);
		this.searchButton = (Button) super.findViewById(R.id.btn_search);
		this.resetButton = (Button) super.findViewById(R.id.btn_reset);
		this.statusBox = (ComboBox) super.findViewById(R.id.cb_order_status);
		this.startDateBox = (DateBox) super.findViewById(R.id.db_order_date_start);
		this.endDateBox = (DateBox) super.findViewById(R.id.db_order_date_end);

		this.listView = (ListView) super.findViewById(R.id.lv_list);
		this.adapter = new InvoiceProgressAdapter(this, listView);
		this.listView.setAdapter(this.adapter);

		// Only taps on the tv_look_up view act; they open InvoiceProgressInfoActivity with the
		// record's invoice id and apply record id. Other view ids fall through the switch and do
		// nothing.
		this.adapter.setOnItemClickListener(new ItemClickListener() {
			@Override
			public void onItemClick(View v, Object invoiceObject) {
				openDetail(v, (InvoiceRecord) invoiceObject);
			}

			public void openDetail(View v, InvoiceRecord invoice) {
				switch (v.getId()) {
				case R.id.tv_look_up:
					Intent intent = new Intent(InvoiceOpenProgressActivity.this, InvoiceProgressInfoActivity.class);
					intent.putExtra("invoiceId", invoice.getInvoiceId());
					intent.putExtra("invoiceApplyRecordId", invoice.getApplyRecordId());
					startActivity(intent);
					break;
				}
			}

		});
		this.adapter.setOnLoadMoreListener(new LoadMoreListener<InvoiceRecord>() {
			@Override
			public void onLoadMore(Button loadMoreButton, Page<InvoiceRecord> currentPage) {
				TitleHeader.setNavigationEnabled(InvoiceOpenProgressActivity.this, null, false);
				ServerRequest request = new ServerRequest(3209, 1002);
				request.put("page", currentPage);
				request.put("conditions", getConditions());
				RequestDispatcher.dispatch(InvoiceOpenProgressActivity.this, request);
				// Set after dispatch so that the next 3209 reply skips clearing the page.
				loadingMore = true;
			}
		});

		this.adapter.setItemDownloadListener(new ItemDownloadListener() {
			@Override
			public void onItemDownload(View view, final InvoiceRecord record) {
				// An empty result means no matching file was found, which leads to the
				// confirm-and-download path.
				String downloadedFile = findDownloadedFile(record.getApplyRecordId());
				if (!TextUtils.isEmpty(downloadedFile)) {
					openPdf(downloadedFile);
				} else {
					DialogUtils.showConfirm(InvoiceOpenProgressActivity.this, R.string.confirm_download_invoice,
							new ConfirmCallback() {
								@Override
								public void onConfirm(Context context) {
									DialogUtils.showLoading(InvoiceOpenProgressActivity.this);
									// The loading dialog shown here is hidden at the end of
									// render, as for every other request.
									downloadTask = FileDownloader.download(InvoiceOpenProgressActivity.this, record.getApplyRecordId());
								}
							});
				}
			}
		});

		this.searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setConditions();
				refresh();
			}
		});
		this.resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetFilters();
				setConditions();
				refresh();
			}
		});
		resetFilters();
		setConditions();
		init();
	}

	private void openPdf(String path) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Uri uri = Uri.fromFile(new File(path));
			intent.setDataAndType(uri, "application/pdf");
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(this, "没有找到可以打开pdf的软件...\n" + "推荐下载:WPSOffice来打开软件", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void init() {
		TitleHeader.setNavigationEnabled(this, null, false);

		DialogUtils.showLoading(this);
		ServerRequest request = new ServerRequest(3209, 1002);
		request.put("page", adapter.getPage());
		request.put("conditions", getConditions());
		RequestDispatcher.dispatch(this, request);
		// Marks the next 3209 reply as a fresh query, so render clears the page before applying
		// it.
		loadingMore = false;
	}

	@Override
	public void render(Object[] msg) {
		String status = (String) msg[1];
		int msgId = (Integer) msg[0];

		if (status.equals("session_valid")) {
			if (msgId == 3209) {
				if (!loadingMore) {
					adapter.getPage().clear();
				}
				adapter.getPage().applyLoaded();
				adapter.notifyDataSetChanged();
			}

			// Checked separately from 3209, with msg[2] read as a reason string. The known reasons
			// map to fixed toasts, and any other reason is shown as its own text.
			if (msgId == 3212) {
				String reason = (String) msg[2];
				if ("success".equals(reason)) {
					AttachItem attach = (AttachItem) msg[3];
					// A success carries the AttachItem in msg[3]. Only when msg[4] is non-null is
					// its local path shown and opened; otherwise nothing is shown.
					if (msg[4] != null) {
						Toast.makeText(this, super.getString(R.string.note_download_done, attach.getLocalPath()),
								Toast.LENGTH_LONG).show();
						openPdf(attach.getLocalPath());
					}
				} else if ("noexist".equals(reason)) {
					Toast.makeText(this, R.string.note_download_noexist, Toast.LENGTH_SHORT).show();
				} else if ("error".equals(reason)) {
					Toast.makeText(this, R.string.note_download_error, Toast.LENGTH_SHORT).show();
				} else if ("fail".equals(reason)) {
					Toast.makeText(this, R.string.note_download_fail, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
				}
			}

		} else {
			// Only a 3209 failure is passed to the adapter; a failed 3212 gets just the status
			// toast.
			if (msgId == 3209) {
				adapter.onLoadFailed();
			}
			if (status.equals("communicate_error")) {
				Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
			}
		}
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}

	@Override
	public void refresh() {
		// The page is reset first, so init requests the first page again with the current
		// conditions.
		adapter.getPage().reset();
		init();
	}

	@Override
	public void filter() {
		// Only toggles the search panel; edited filters take effect when search or reset is
		// pressed.
		if (searchPanel.getVisibility() == View.VISIBLE) {
			searchPanel.setVisibility(View.GONE);
		} else {
			searchPanel.setVisibility(View.VISIBLE);
		}
	}

	private void resetFilters() {
		Date today = new Date();
		// Only the status box is reset. The date boxes keep their text, so a search after reset
		// still sends the dates shown.
		this.statusBox.resetValue();
	}

	public Map<String, String> getConditions() {
		return conditionMap;
	}

	public void setConditions() {
		this.conditionMap.put("date_start", this.startDateBox.getText().toString());
		this.conditionMap.put("date_end", this.endDateBox.getText().toString());
		this.conditionMap.put("invoice_type", this.statusBox.getValue());
	}

	// Looks for an already downloaded PDF of the given apply record
	private String findDownloadedFile(String recordId) {
		File dir = new File(AppConfig.downloadDir);
		if (dir.exists()) {
			for (File file : dir.listFiles()) {
				// Matches by substring, so for record id "R1" a file named "copy_R1.pdf" also
				// matches. The first match in listFiles order is returned.
				if (file.getName().contains(recordId + ".pdf")) {
					return file.getAbsolutePath();
				}
			}
		}
		// Also returned when the download directory does not exist.
		return "";
	}
}
