/*
 * Background service that starts or wakes one daemon NoticeThread on each start command, but only
 * while the stored preference "is_notice_open" equals "yes". On destroy the worker is cancelled,
 * and the service starts itself again when DialogUtils.isActive reports true. START_STICKY asks
 * the system to restart the service after it is killed. Below API 18 it also calls startForeground
 * with an empty Notification.
 */
package com.mivato.jlc.logic.core;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.mivato.jlc.task.NoticeThread;
import com.mivato.jlc.data.PreferenceUtil;
import com.mivato.jlc.util.DialogUtils;

public class MainService extends Service {

	private NoticeThread worker;

	@Override
	public void onCreate() {
		if (Build.VERSION.SDK_INT < 18) {
			super.startForeground(1000, new Notification());
		}
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ("yes".equals(PreferenceUtil.getValue(getApplicationContext(), "is_notice_open"))) {
			// wakeWorker runs on a new short-lived thread, so the main thread never creates or
			// notifies the worker.
			new Thread(new Runnable() {
				@Override
				public void run() {
					wakeWorker();
				}
			}).start();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		stopWorker();
		if (DialogUtils.isActive(this)) {
			MainService.startMainService(this);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void wakeWorker() {
		// A Java thread cannot be started twice, so a thread that has ended is replaced by a new
		// one instead of being restarted.
		if (worker == null || !worker.isAlive()) {
			worker = new NoticeThread(this);
			worker.setDaemon(true);
			worker.start();
		}
		// notifyAll requires holding the worker's monitor and otherwise throws
		// IllegalMonitorStateException; it wakes any thread waiting on that monitor.
		synchronized (worker) {
			worker.notifyAll();
		}
	}

	private void stopWorker() {
		if (worker != null) {
			worker.cancel();
			worker = null;
		}
	}

	public static void startMainService(Context context) {
		// The explicit action together with setPackage limits resolution of the intent to this
		// app's own package.
		context.startService(new Intent("COM.JLS.JLC.LOGIC.MAINSERVICE").setPackage(context.getPackageName()));
	}

	public static void stopMainService(Context context) {
		context.stopService(new Intent("COM.JLS.JLC.LOGIC.MAINSERVICE").setPackage(context.getPackageName()));
	}

}
