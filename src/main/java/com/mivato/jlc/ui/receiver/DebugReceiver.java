/*
 * Shows debug output in an on-screen log: sendDebug broadcasts a level and a message under a fixed
 * action, and a receiver built around an EditText adds each entry it receives to that view.
 */
package com.mivato.jlc.ui.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.mivato.jlc.util.utils.DateUtils;

import java.util.Date;

/**
 * 调试日志广播接收
 * */
public class DebugReceiver extends BroadcastReceiver {

	private EditText logView;

	public DebugReceiver(EditText logView) {
		this.logView = logView;
	}

	/**
	 * The counter is static, so entry numbers keep rising across all receiver instances, starting
	 * at 1000.
	 */
	private static int logCounter = 1000;

	@Override
	public void onReceive(Context context, Intent intent) {
		String level = intent.getStringExtra("level");
		String msg = intent.getStringExtra("content");
		// The new entry is placed before the existing text, so the newest message appears at the
		// top.
		logView.setText("[" + DateUtils.format(new Date(), "HH:mm:ss") + "] [" + (logCounter++) + "] "
				+ level + " : " + msg + "\n*****************************\n" + logView.getText());

	}

	public static String sendDebug(Context context, String level, String mg) {
		Intent intent = new Intent("jlc.broadcast.receiver.debug");
		intent.putExtra("level", level);
		intent.putExtra("content", mg);
		context.sendBroadcast(intent);
		// Returns the message unchanged, so a caller can broadcast it and still use it in the same
		// expression.
		return mg;
	}
}
