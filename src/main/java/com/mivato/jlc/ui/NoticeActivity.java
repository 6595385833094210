/*
 * Shows a paged list of notices from the server and lets the user delete one, clear all, or open a
 * screen tied to a notice. The list and each further page are both requested with command 9201
 * through RequestDispatcher. The reply arrives in render, which uses the loadingMore flag to
 * decide whether to drop the current rows before applying the loaded ones. The screen resets its
 * page state and reloads on every onStart. A NoticeReceiver is registered from onStart until
 * onStop.
 */
package com.mivato.jlc.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.Notice;
import com.mivato.jlc.logic.AppBootstrap;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.Page;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.data.PreferenceUtil;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.log.LogUtil;
import com.mivato.jlc.ui.adapter.NoticeAdapter;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.listener.ItemClickListener;
import com.mivato.jlc.ui.listener.LoadMoreListener;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.ui.receiver.NoticeReceiver;

import org.json.JSONObject;

import java.util.List;

/**
 * 提醒消息列表
 */
public class NoticeActivity extends BaseActivity {
	
	private ListView listView;
	private NoticeAdapter adapter;
	private NoticeReceiver noticeReceiver;
	/**
	 * Set to true after a load-more request is dispatched and to false by init; render reads it to
	 * choose between appending and replacing rows.
	 */
	private boolean loadingMore = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.notice);
		listView = (ListView) super.findViewById(R.id.lv_notice);
		adapter = new NoticeAdapter(this, listView);
		listView.setAdapter(adapter);
		// Button clicks are routed by view id to delete or open. Clicks on any other item view can
		// open DebugActivity.
		adapter.setOnItemClickListener(new ItemClickListener() {
			public void onItemClick(View itemView, Object data) {
				handleClick(itemView, (Notice) data);
			}
			public void handleClick(View itemView, Notice notice) {
				if (itemView instanceof Button) {
					Button btn = (Button) itemView;
					if (btn.getId() == R.id.btn_delete) {
						deleteNotice(btn, notice);
					} else if (btn.getId() == R.id.btn_todo) {
						openNoticeTarget(btn, notice);
					}
				} else {
					// This is a substring test: the stored test_account value only has to contain
					// the customer code somewhere, not equal it.
					if (PreferenceUtil.getValue(NoticeActivity.this, "test_account").contains(PreferenceUtil.getValue(NoticeActivity.this, "customer_code"))) {
						Intent intent = new Intent(NoticeActivity.this, DebugActivity.class);
						startActivity(intent);
					}
				}
				// This runs after every click, button or not. It looks up the row's dot through
				// the clicked view's parent and turns it gray.
				ImageView iv_point = (ImageView) DialogUtils.findView(itemView.getParent(), R.id.iv_point);
				iv_point.setImageResource(R.drawable.notice_point_gray);
			}
		});
		// Load-more sends the same command as init but with the adapter-supplied page. It marks
		// the request so render keeps the rows already shown.
		adapter.setOnLoadMoreListener(new LoadMoreListener<Notice>() {
			public void onLoadMore(Button view, Page<Notice> page) {
				TitleHeader.setNavigationEnabled(NoticeActivity.this, null, false);
				ServerRequest request = new ServerRequest(9201, 1001);
				request.put("page", page);
				RequestDispatcher.dispatch(NoticeActivity.this, request);
				loadingMore = true;
			}
		});
		DialogUtils.cancelNotification(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Group and id are both 1000; onMenuItemSelected matches on that id to trigger
		// clearNotices.
		menu.add(1000, 1000, Menu.NONE, R.string.text_clear_notice);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case 1000:
			clearNotices();
			break;
		}
		// The superclass is still called after the clear item is handled.
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The list is refreshed each time the screen becomes visible, not only at creation, so it
		// reloads after returning from the screens it opens.
		refresh();
		// A new receiver instance is registered on each start and unregistered in onStop, so the
		// two calls stay paired.
		noticeReceiver = new NoticeReceiver();
		IntentFilter filter_date = new IntentFilter("jlc.broadcast.receiver.notice");
		super.registerReceiver(noticeReceiver, filter_date);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (noticeReceiver != null) {
			super.unregisterReceiver(noticeReceiver);
		}
	}
	
	@Override
	public void init() {
		// Navigation stays disabled and the loading dialog stays up until render, which undoes
		// both on success and on failure.
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		ServerRequest request = new ServerRequest(9201, 1001);
		request.put("page", adapter.getPage());
		RequestDispatcher.dispatch(this, request);
		// Cleared so that render treats this reply as a fresh load and clears the page first.
		loadingMore = false;
	}

	@Override
	public void render(Object[] response) {
		// Index 1 holds the status string. Only "success" applies the page; any other value counts
		// as a failed load.
		String status = (String) response[1];
		if (status.equals("success")) {
			if (!loadingMore) {
				// Only a fresh load drops earlier rows. For load-more the new rows are applied on
				// top of the existing ones.
				adapter.getPage().clear();
			}
			adapter.getPage().applyLoaded();
			adapter.notifyDataSetChanged();
		} else {
			adapter.onLoadFailed();
			Toast.makeText(NoticeActivity.this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
		}
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}
	
	@Override
	public void refresh() {
		// The page is reset before init so the request goes out with the reset page rather than
		// the last one loaded.
		adapter.getPage().reset();
		this.init();
	}

	@Override
	public boolean back() {
		// Up to 100 running tasks are scanned, and the first one whose base package is
		// "com.mivato.jlc.ui" decides. If that task's root activity is this class, MainActivity is
		// started before the normal back handling. The loop stops at that first task either way.
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfos = am.getRunningTasks(100);
		for (ActivityManager.RunningTaskInfo taskInfo : taskInfos) {
			if (!taskInfo.baseActivity.getPackageName().equals("com.mivato.jlc.ui")) {
				continue;
			}
			if (taskInfo.baseActivity.getClassName().equals(NoticeActivity.class.getName())) {
				Intent intent = new Intent(this, MainActivity.class);
				super.startActivity(intent);
			}
			break;
		}
		return super.back();
	}

	private void clearNotices() {
		DialogUtils.showConfirm(this, R.string.prompt_clear_notice, new ConfirmCallback() {
			@Override
			public void onConfirm(Context context) {
				// On confirm, all notices are cleared through AppBootstrap and the list is
				// reloaded from the server.
				AppBootstrap.clearNotices(context);
				refresh();
			}
		});
	}
	
	private void deleteNotice(Button button, Notice notice) {
		DialogUtils.showConfirm(this, R.string.confirm_delete, new ConfirmCallback() {
			@Override
			public void onConfirm(Context context) {
				// The button is disabled while AppBootstrap.deleteNotice runs and is re-enabled
				// whatever the status. The list is reloaded only on "success".
				button.setEnabled(false);
				String status = AppBootstrap.deleteNotice(NoticeActivity.this, notice.getId());
				if ("success".equals(status)) {
					Toast.makeText(NoticeActivity.this, R.string.note_delete_success, Toast.LENGTH_SHORT).show();
					refresh();
				} else {
					Toast.makeText(NoticeActivity.this, R.string.note_delete_fail, Toast.LENGTH_SHORT).show();
				}
				button.setEnabled(true);
			}
		});
	}

	private void openNoticeTarget(Button button, Notice notice) {
		// The notice type picks the target screen. When the JSON holds every key that type needs,
		// a details screen opens with those values as extras; otherwise the matching list screen
		// opens. For example, type 1003 with "order_type" but no "customer_order_id" opens
		// PcbOrderListActivity.
		JSONObject json = notice.getData();
		try {
			Intent intent;
			intent = new Intent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (notice.getType().intValue() == 1002) {
				if (json != null && json.has("order_id")) {
					intent.setClass(NoticeActivity.this, SteelOrderAuditActivity.class);
					intent.putExtra("orderId", json.getString("order_id"));
				} else {
					intent.setClass(NoticeActivity.this, SteelOrderListActivity.class);
				}
			} else if (notice.getType().intValue() == 1003) {
				if (json != null && json.has("order_type") && json.has("customer_order_id")) {
					intent.setClass(this, PcbOrderAuditActivity.class);
					intent.putExtra("orderType", json.getString("order_type"));
					intent.putExtra("customerOrderId", json.getString("customer_order_id"));
				} else {
					intent.setClass(NoticeActivity.this, PcbOrderListActivity.class);
				}
			} else if (notice.getType().intValue() == 1005) {
				if (json != null && json.has("order_id")) {
					intent.setClass(NoticeActivity.this, SteelScheduleDetailsActivity.class);
					intent.putExtra("orderId", json.getString("order_id"));
				} else {
					intent.setClass(NoticeActivity.this, SteelScheduleListActivity.class);
				}
			} else if (notice.getType().intValue() == 1006) {
				if (json != null && json.has("order_type") && json.has("wip_Id") && json.has("incode_Id")) {
					intent.setClass(NoticeActivity.this, PcbScheduleDetailsActivity.class);
					intent.putExtra("wipId", json.getString("wip_Id"));
					intent.putExtra("incodeId", json.getString("incode_Id"));
					intent.putExtra("orderType", json.getString("order_type"));
				} else {
					intent.setClass(NoticeActivity.this, PcbScheduleListActivity.class);
				}
			} else if (notice.getType().intValue() == 1007) {
				if (json != null && json.has("order_type") && json.has("customer_order_id") && json.has("produce_order_id")) {
					intent.setClass(NoticeActivity.this, QcLackDetailsActivity.class);
					intent.putExtra("orderType", json.getString("order_type"));
					intent.putExtra("customerOrderId", json.getString("customer_order_id"));
					intent.putExtra("produceOrderId", json.getString("produce_order_id"));
				} else {
					intent.setClass(NoticeActivity.this, QcLackRecordActivity.class);
				}
			} else {
				// Any type other than 1002, 1003, 1005, 1006 and 1007 yields no intent, and a
				// toast is shown instead.
				intent = null;
			}
			if (intent != null) {
				super.startActivity(intent);
			} else {
				Toast.makeText(this, "尚未处理该提醒类型的意图跳转", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			LogUtil.error("MainService", "提醒类型特殊处理时出错", e);
		}
	}

}
