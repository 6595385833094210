/*
 * Starts the main service each time a broadcast this receiver is registered for arrives, ignoring
 * the intent's contents.
 */
package com.mivato.jlc.ui.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivato.jlc.logic.core.MainService;

/**
 * 监听用连接
 * */
public class ConnectReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		MainService.startMainService(context);
	}
}
