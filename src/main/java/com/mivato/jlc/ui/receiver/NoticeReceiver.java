/*
 * Refreshes notice-related screens when a broadcast arrives, picking the action from the type of
 * the receiving context.
 */
package com.mivato.jlc.ui.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.mivato.jlc.ui.MoreActivity;
import com.mivato.jlc.ui.NoticeActivity;
import com.mivato.jlc.ui.adapter.MenuAdapter;

/**
 * 通知更新
 * */
public class NoticeReceiver extends BroadcastReceiver {

	private MenuAdapter textUpdater;

	public NoticeReceiver() {
	}

	public NoticeReceiver(MenuAdapter textUpdater) {
		this.textUpdater = textUpdater;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A NoticeActivity reloads itself. A MoreActivity context relies on the adapter passed to
		// the one-argument constructor. Any other context does nothing.
		if (context instanceof NoticeActivity) {
			NoticeActivity act = (NoticeActivity) context;
			act.refresh();
		} else if (context instanceof MoreActivity) {
			textUpdater.refreshBadges(new TextView[0]);
		}
	}
}
