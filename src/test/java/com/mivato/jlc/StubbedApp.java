/*
 * Shared base and helpers for the screen tests. Each test gets a new stub server, and the app is
 * pointed at its URL. The helpers drive Robolectric screens the way the app moves between them.
 * Almost every helper polls through waitFor, which runs the main looper, because replies arrive
 * from other threads and reach the views only through queued main-thread work. Screens are chained
 * by taking the intent the previous one started, checking its class and building it with setup, so
 * the order of starts matters and each started intent is consumed once.
 */
package com.mivato.jlc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mivato.jlc.config.AppConfig;
import com.mivato.jlc.ui.HomeActivity;
import com.mivato.jlc.logic.CacheQuery;
import com.mivato.jlc.logic.core.MainService;
import com.mivato.jlc.ui.LogoActivity;
import com.mivato.jlc.ui.MainActivity;
import com.mivato.jlc.ui.R;
import com.mivato.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * Base of the screen tests: the stub server runs in-process on a free port and the app points at
 * it, as its one server setting allows.
 */
public abstract class StubbedApp {

	/**
	 * Made anew before each test, so edits to its tables never carry into the next test.
	 */
	protected StubServer stub;

	@Before
	public void startStub() throws Exception {
		// Port 0 leaves the choice of port to the stub, and the app is pointed at whatever URL it
		// reports.
		stub = new StubServer(0);
		AppConfig.setServerUrl(stub.getUrl());
	}

	@After
	public void stopStub() {
		// Runs after every test, failed or not, so no stub outlives its test.
		stub.stop();
	}

	/**
	 * Runs the main looper until the condition holds: replies come from background threads and
	 * reach render through it.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 10 seconds of polling about 5 ms apart, so roughly 2000 rounds before it gives up.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling first runs everything queued on the main thread, so a reply that arrived
			// since the last round is rendered before the check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// A timeout fails the test as an assertion, like any other unmet expectation.
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(5);
		}
	}

	/** The next service of that class that the app asked Android to start, or null. */
	protected static Intent startedService(Class<?> type) {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Each call to getNextStartedService removes the intent it returns, so intents for other
		// services are dropped on the way.
		for (Intent intent; (intent = app.getNextStartedService()) != null;) {
			// Matches an explicit component by class name, or, for MainService only, the action
			// string. An intent with no component never matches by name.
			if (type.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName())
					|| "COM.JLS.JLC.LOGIC.MAINSERVICE".equals(intent.getAction()) && type == MainService.class) {
				return intent;
			}
		}
		return null;
	}

	/** The screen an activity started last, built and shown as Android would. */
	public static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
		final ShadowActivity shadow = shadowOf(from);
		final Intent[] started = new Intent[1];
		// Waits, because a screen may start the next one only after a reply.
		waitFor(() -> (started[0] = shadow.getNextStartedActivity()) != null);
		// The started intent must name the expected class, so a wrong screen fails here.
		assertEquals(expected.getName(), started[0].getComponent().getClassName());
		// setup runs create, start and resume and makes the screen visible, with the started
		// intent as its own.
		return Robolectric.buildActivity(expected, started[0]).setup().get();
	}

	/**
	 * Launches the app with a version 2.0 on the stub (its file, when given, under stubs/data/files),
	 * up to the update offer.
	 */
	protected LogoActivity launchWithNewerVersion(boolean forced, String file) throws Exception {
		JsonObject version = new JsonObject();
		version.addProperty("id", "2");
		// Version code 2 is what makes the launch in these tests offer an update.
		version.addProperty("versionCode", 2);
		version.addProperty("versionName", "2.0");
		version.addProperty("forceUpdate", forced);
		version.addProperty("fileSize", 5120);
		version.addProperty("updateDate", "2026-12-01 09:30:00");
		JsonArray notes = new JsonArray();
		notes.add("修复下单问题");
		notes.add("新增钢网进度");
		version.add("descriptions", notes);
		// A null file is stored as a JSON null.
		version.addProperty("file", file);
		stub.table("versions").add(version);
		Intent launch = handOver(new Intent(Intent.ACTION_MAIN), "C10001", "S-7f3a", "SN-0001", "AK-5c1e9d");
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class, launch).setup().get();
		// The launch is done once an AlertDialog is showing.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return logo;
	}

	/**
	 * Starts the app from its launcher with the first stub account handed over, through to the main screen and its
	 * load of the choice lists.
	 */
	public static MainActivity startMain() throws Exception {
		Intent launch = handOver(new Intent(Intent.ACTION_MAIN), "C10001", "S-7f3a", "SN-0001", "AK-5c1e9d");
		// The logo screen must start the main screen, which it does only when no update offer or
		// network question stops it.
		MainActivity main = next(Robolectric.buildActivity(LogoActivity.class, launch).setup().get(), MainActivity.class);
		// The main screen counts as ready once CacheQuery returns cached items.
		waitFor(() -> !CacheQuery.queryItems(main, 10, 10).isEmpty());
		return main;
	}

	/** The launch intent with an account handed over by another app, as LogoActivity reads it. */
	public static Intent handOver(Intent intent, String customerCode, String secretCode, String serialNumber,
			String accessKey) {
		// The extras carry the account under the keys shown, with isFromAide set to true.
		return intent.putExtra("isFromAide", true).putExtra("customer_code", customerCode)
				.putExtra("secret_code", secretCode).putExtra("serial_number", serialNumber)
				.putExtra("access_key", accessKey);
	}

	/** The home menu that the main screen's button opens, from the start. */
	public static HomeActivity home(int button) throws Exception {
		MainActivity main = startMain();
		main.findViewById(button).performClick();
		return next(main, HomeActivity.class);
	}

	/** Touches the home menu item with the label and returns the screen it starts. */
	public static <T extends Activity> T open(HomeActivity home, String label, Class<T> screen) throws Exception {
		LinearLayout rows = (LinearLayout) home.findViewById(R.id.ll_home);
		// Searches every row and every item of the home grid for a tv_text equal to the label.
		for (int i = 0; i < rows.getChildCount(); i++) {
			LinearLayout row = (LinearLayout) rows.getChildAt(i);
			for (int k = 0; k < row.getChildCount(); k++) {
				TextView text = (TextView) row.getChildAt(k).findViewById(R.id.tv_text);
				// Items without a tv_text are skipped instead of failing the cast.
				if (text != null && label.contentEquals(text.getText())) {
					row.getChildAt(k).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
					return next(home, screen);
				}
			}
		}
		// A label that is missing fails the test with its name.
		throw new AssertionError("no home menu item " + label);
	}

	/** Accepts the question that a screen asks, once it shows (not the waiting box of a request). */
	public static void confirm() throws Exception {
		// ProgressDialog extends AlertDialog, so the waiting box of a running request has to be
		// excluded explicitly, or the wait would end on it.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Waits until the latest toast says the text. */
	public static void waitForToast(String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Types the text into a field of the screen. */
	public static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	/** The text that a view of the screen shows. */
	public static String text(Activity screen, int id) {
		// Searches the window's whole view tree.
		return text(screen.getWindow().getDecorView(), id);
	}

	/** The text that a view inside the parent shows. */
	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The records that a list shows (its "load more" footer aside). */
	public static int rows(ListView list) {
		// Footer rows are not records, so three records under a load-more footer count as 3.
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	/** A row of the list as the list binds it, with its listeners. */
	public static View row(ListView list, int position) {
		// Binds a new row with no recycled view. It is not attached to the list, but its listeners
		// act on the adapter's data.
		return list.getAdapter().getView(position, null, list);
	}
}
