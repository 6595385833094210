/*
 * Keeps one process-wide list of open activities in the order they were added, so that all of them
 * can be closed at once. Every method locks the single instance.
 */
package com.mivato.jlc.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开中的画面，按打开顺序保存
 */
public class ActivityStack {

	private static final ActivityStack INSTANCE = new ActivityStack();

	private final List<Activity> activities = new ArrayList<Activity>();

	private ActivityStack() {
	}

	public static ActivityStack getInstance() {
		return INSTANCE;
	}

	public synchronized void add(Activity activity) {
		activities.add(activity);
	}

	public synchronized void remove(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * 关闭所有画面
	 */
	public synchronized void finishAll() {
		// A copy is iterated so that a remove() reached on this thread during finish() cannot
		// break the loop with a ConcurrentModificationException; the lock is reentrant, so such a
		// call gets in.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
	}
}
