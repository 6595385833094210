/*
 * Service that prepares the X5 web core through QbSdk as soon as it is created, first through
 * initX5Environment and then through preInit if the core is not yet initialised. Both callback
 * events are ignored, and onBind returns null, so the service only supports being started.
 */
package com.mivato.jlc.logic.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tencent.smtt.sdk.QbSdk;

public class PreLoadX5Service extends Service {

	private QbSdk.PreInitCallback initCallback = new QbSdk.PreInitCallback() {
		@Override
		public void onViewInitFinished(boolean success) {
		}

		@Override public void onCoreInitFinished() {
		}
	};

	@Override public IBinder onBind(Intent intent) {
		return null;
	}

	@Override public void onCreate() {
		super.onCreate();
		initX5();
		preInitTbs();
	}

	/** 初始化X5内核 **/
	private void initX5() {
		QbSdk.initX5Environment(getApplicationContext(), initCallback);

	}

	/** 预初始化TBS **/
	private void preInitTbs() {
		// preInit is skipped when isTbsCoreInited already reports true.
		if (!QbSdk.isTbsCoreInited()) {
			QbSdk.preInit(getApplicationContext(), null);
		}
	}

}
