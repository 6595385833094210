/*
 * Passes a WeChat payment result code to whichever of three payment activities received the
 * broadcast. Any other context ignores it.
 */
package com.mivato.jlc.ui.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivato.jlc.ui.DefrayActivity;
import com.mivato.jlc.ui.ImprestDefrayOnlineActivity;
import com.mivato.jlc.ui.SupplementDefrayActivity;

/**
 * 微信返回值接收
 * */
public class WXPayBackReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (context instanceof DefrayActivity) {
			DefrayActivity act = (DefrayActivity) context;
			// If the errCode extra is missing, -1 is used instead. Each branch makes the same call
			// because each activity type has to be cast separately.
			act.wxpayBack(intent.getIntExtra("errCode", -1));
		} else if (context instanceof ImprestDefrayOnlineActivity) {
			ImprestDefrayOnlineActivity act = (ImprestDefrayOnlineActivity) context;
			act.wxpayBack(intent.getIntExtra("errCode", -1));
		} else if (context instanceof SupplementDefrayActivity) {
			SupplementDefrayActivity act = (SupplementDefrayActivity) context;
			act.wxpayBack(intent.getIntExtra("errCode", -1));
		}

	}
}
