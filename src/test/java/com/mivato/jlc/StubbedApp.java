package com.mivato.jlc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.mivato.jlc.config.AppConfig;
import com.mivato.jlc.ui.LogoActivity;
import com.mivato.jlc.ui.MainActivity;
import com.mivato.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

/**
 * Base of the screen tests: the stub server runs in-process on a free port and the app points at
 * it, as its one server setting allows.
 */
public abstract class StubbedApp {

	protected StubServer stub;

	@Before
	public void startStub() throws Exception {
		stub = new StubServer(0);
		AppConfig.setServerUrl(stub.getUrl());
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	/**
	 * Runs the main looper until the condition holds: replies come from background threads and
	 * reach render through it.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(5);
		}
	}

	/** The screen an activity started last, built and shown as Android would. */
	public static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
		final ShadowActivity shadow = shadowOf(from);
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadow.getNextStartedActivity()) != null);
		assertEquals(expected.getName(), started[0].getComponent().getClassName());
		return Robolectric.buildActivity(expected, started[0]).setup().get();
	}

	/** Starts the app from its launcher with the first stub account handed over, through to the main screen. */
	public static MainActivity startMain() throws Exception {
		Intent launch = handOver(new Intent(Intent.ACTION_MAIN), "C10001", "S-7f3a", "SN-0001", "AK-5c1e9d");
		return next(Robolectric.buildActivity(LogoActivity.class, launch).setup().get(), MainActivity.class);
	}

	/** The launch intent with an account handed over by another app, as LogoActivity reads it. */
	public static Intent handOver(Intent intent, String customerCode, String secretCode, String serialNumber,
			String accessKey) {
		return intent.putExtra("isFromAide", true).putExtra("customer_code", customerCode)
				.putExtra("secret_code", secretCode).putExtra("serial_number", serialNumber)
				.putExtra("access_key", accessKey);
	}
}
