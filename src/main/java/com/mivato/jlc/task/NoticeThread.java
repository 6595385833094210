/*
 * Polls the server in a loop for new notices of the logged-in customer, saves them locally, shows
 * a notification and sends a broadcast that only this app receives. run alternates fetch with a
 * timed wait on the thread's own monitor. cancel sets the volatile flag and calls notifyAll under
 * that same monitor, so a waiting loop wakes early and exits. Each fetch sends the highest notice
 * id stored for the current customer and advances it after saving, so every poll asks only for
 * notices after the last one seen. Exceptions inside a fetch are logged, and the loop keeps
 * running.
 */
package com.mivato.jlc.task;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.gson.reflect.TypeToken;
import com.mivato.jlc.data.PreferenceUtil;
import com.mivato.jlc.entity.Notice;
import com.mivato.jlc.logic.AppBootstrap;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.util.log.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 提醒消息的后台线程：直到取消，每隔一段时间向服务器取登录用户的新消息(/app/9200)，存入本地库，
 * 有新消息时显示通知并发出广播 "jlc.broadcast.receiver.notice"。等待时在自己身上 wait，
 * notifyAll 可以提前唤醒它。
 */
public class NoticeThread extends Thread {

	/** 新消息的广播 */
	public static final String ACTION_NOTICE = "jlc.broadcast.receiver.notice";
	/** 新消息通知的编号 */
	public static final int NOTIFICATION_ID = 2001;
	/** 已收到的最大消息号，按客户编号("notice_last_id_{customer_code}")存在设置中 */
	public static final String LAST_ID = "notice_last_id";
	/** 两次取消息的间隔(毫秒) */
	private static final long INTERVAL = 5 * 60 * 1000L;
	/**
	 * Channel id, needed only on API 26 and later, where a notification must name a channel.
	 */
	private static final String CHANNEL_ID = "notice";

	private final Context context;
	/**
	 * Volatile so a cancel made on another thread is seen by the loop and by fetch without taking
	 * the lock.
	 */
	private volatile boolean cancelled;

	public NoticeThread(Context context) {
		super("NoticeThread");
		// Keeps the application context when there is one, so a thread that runs until cancelled
		// holds no reference to the Activity that created it.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * 停止：正在等待时立刻醒来并结束
	 */
	public void cancel() {
		// The flag is set before taking the lock. run checks it again inside the same lock before
		// waiting, so a cancel that lands between fetch and wait is not lost.
		this.cancelled = true;
		synchronized (this) {
			notifyAll();
		}
	}

	@Override
	public void run() {
		while (!this.cancelled) {
			try {
				fetch();
			} catch (Exception e) {
				LogUtil.error("NoticeThread", "取提醒消息出错", e);
			}
			synchronized (this) {
				if (this.cancelled) {
					break;
				}
				try {
					// wait releases the monitor and returns after INTERVAL (five minutes) or on
					// notifyAll from cancel. The loop condition then decides whether to fetch
					// again.
					wait(INTERVAL);
				} catch (InterruptedException e) {
					// An interrupt ends the thread as cancel does, but without setting the flag.
					break;
				}
			}
		}
	}

	/**
	 * 取一次新消息：发出已收到的最大消息号 "lastId"，服务器回复之后的消息(JSON 数组，字段同 Notice)
	 */
	private void fetch() throws Exception {
		String customerCode = PreferenceUtil.getValue(this.context, PreferenceUtil.CUSTOMER_CODE);
		// With no customer code there is no request and nothing is stored; the thread just waits
		// for the next round.
		if (customerCode.length() == 0) {
			return; // 未登录
		}
		// The id is kept per customer, so customer "C01" uses key "notice_last_id_C01" and
		// switching accounts does not reuse another customer's position.
		String lastKey = LAST_ID + "_" + customerCode;
		String lastId = PreferenceUtil.getValue(this.context, lastKey);
		Map<String, String> fields = new HashMap<String, String>();
		// The first poll for a customer sends "0" so the server returns all of that customer's
		// notices.
		fields.put("lastId", lastId.length() > 0 ? lastId : "0");
		JSONObject reply = RequestDispatcher.post(this.context, "/app/9200", fields);
		Object data = reply.opt("data");
		// Only a valid-session reply whose data is a JSON array is used; anything else leaves the
		// stored id unchanged, so the same notices are asked for again next time.
		if (!RequestDispatcher.SESSION_VALID.equals(reply.optString("status")) || !(data instanceof JSONArray)) {
			return;
		}
		List<Notice> notices = RequestDispatcher.GSON.fromJson(data.toString(), new TypeToken<List<Notice>>() {
		}.getType());
		// A cancel that arrived during the request drops the reply: nothing is saved, the stored
		// id does not move and no notification is shown.
		if (notices.isEmpty() || this.cancelled) {
			return;
		}
		AppBootstrap.saveNotices(this.context, notices);
		// maxId starts from the stored value, so it never moves backward. Example: stored 40,
		// notices with ids 41, 43 and null give 43.
		int maxId = lastId.length() > 0 ? Integer.parseInt(lastId) : 0;
		for (Notice notice : notices) {
			if (notice.getId() != null && notice.getId() > maxId) {
				maxId = notice.getId();
			}
		}
		PreferenceUtil.putValue(this.context, lastKey, String.valueOf(maxId));
		// The count is the number of notices in this reply, not an unread total.
		showNotification(notices.size());
		// setPackage limits delivery to receivers in this app's own package.
		this.context.sendBroadcast(new Intent(ACTION_NOTICE).setPackage(this.context.getPackageName()));
	}

	/**
	 * 通知有 count 条新消息，点开为消息列表
	 */
	private void showNotification(int count) {
		// Without a manager no notification is shown, but fetch still stores the id and sends the
		// broadcast.
		NotificationManager manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager == null) {
			return;
		}
		String title = this.context.getString(R.string.app_name);
		Notification.Builder builder;
		// Creating the channel on every call is harmless; a channel with an existing id is not
		// created twice.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title,
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this.context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this.context);
		}
		// The activity is named by class string. NEW_TASK is needed because it is started from a
		// non-Activity context.
		Intent intent = new Intent().setClassName(this.context, "com.mivato.jlc.ui.NoticeActivity")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// UPDATE_CURRENT makes the pending intent with request code 0 reuse the newest intent.
		// FLAG_IMMUTABLE is only added from API 23, where it exists.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
		builder.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(title)
				.setContentText("您有" + count + "条新的提醒消息")
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(this.context, 0, intent, flags));
		// The fixed NOTIFICATION_ID makes a new notice notification replace the previous one
		// rather than stack beside it.
		manager.notify(NOTIFICATION_ID, builder.build());
	}
}
