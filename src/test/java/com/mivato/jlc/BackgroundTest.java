/*
 * Exercises the app's background parts under Robolectric with the stub server. These are the
 * MainService notice poll and its broadcast, which updates the More screen's badge and the notice
 * list, and a test account's path from a notice to the debug log. Also covered are the
 * connectivity broadcast, the X5 preload service the application starts, and the update from the
 * launch offer to the installer intent. Robolectric hands receivers the application's context, so
 * notices are delivered by calling each screen's own noticeReceiver with the screen. The notice
 * test's service is torn down in finally, even when an assertion fails.
 */
package com.mivato.jlc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mivato.jlc.data.PreferenceUtil;
import com.mivato.jlc.entity.Notice;
import com.mivato.jlc.logic.AppBootstrap;
import com.mivato.jlc.logic.core.MainService;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.logic.core.PreLoadX5Service;
import com.mivato.jlc.task.NoticeThread;
import com.mivato.jlc.ui.DebugActivity;
import com.mivato.jlc.ui.LogoActivity;
import com.mivato.jlc.ui.MainActivity;
import com.mivato.jlc.ui.MoreActivity;
import com.mivato.jlc.ui.NoticeActivity;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.ui.VersionActivity;
import com.mivato.jlc.ui.receiver.DebugReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.nio.file.Files;

/** The notice service and its receivers, the X5 preload, and the app update. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends StubbedApp {

	private static TextView noticeBadge(MoreActivity more) {
		// Row 0 of the middle list is the notice entry, and its badge is read from a freshly bound
		// row view.
		ListView middle = (ListView) more.findViewById(R.id.lv_more_1);
		return (TextView) middle.getAdapter().getView(0, null, middle).findViewById(R.id.tv_badge);
	}

	/**
	 * Waits for the notice broadcast and hands it to the receiver that the screen registered, with
	 * the screen as context, as Android does (Robolectric hands it the application's context).
	 */
	private static void deliverNotice(android.app.Activity screen) throws Exception {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// The service broadcasts ACTION_NOTICE after a poll. The application records every
		// broadcast, so the test waits until one with that action appears.
		waitFor(() -> app.getBroadcastIntents().stream()
				.anyMatch(intent -> NoticeThread.ACTION_NOTICE.equals(intent.getAction())));
		// getDeclaredField finds only fields declared by the screen's own class, so each screen
		// used here must declare noticeReceiver itself.
		Field registered = screen.getClass().getDeclaredField("noticeReceiver");
		registered.setAccessible(true);
		((BroadcastReceiver) registered.get(screen)).onReceive(screen, new Intent(NoticeThread.ACTION_NOTICE));
	}

	private JsonObject addNotice(String customerCode, String title) {
		JsonObject notice = new JsonObject();
		// The stub hands out ids as strings, while notices store a number, hence the parse.
		notice.addProperty("id", Integer.parseInt(stub.nextId("notices")));
		notice.addProperty("customer_code", customerCode);
		notice.addProperty("type", 1002);
		notice.addProperty("title", title);
		notice.addProperty("content", "钢网订单 G-1090 待确认");
		notice.addProperty("noticeTime", "2026-12-14 10:00");
		// data is a JSON string nested inside the notice, not an object.
		notice.addProperty("data", "{\"order_id\":\"1090\"}");
		stub.table("notices").add(notice);
		return notice;
	}

	private static String topNoticeTitle(NoticeActivity notices) {
		ListView list = (ListView) notices.findViewById(R.id.lv_notice);
		TextView title = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_title);
		// A bound row without tv_title gives null. The caller's equals then returns false, and
		// waitFor keeps polling.
		return title == null ? null : title.getText().toString();
	}

	@Test
	public void noticesAddedOnTheServerArriveInTheBadgeOfMoreAndInTheList() throws Exception {
		MainActivity main = startMain();
		main.findViewById(R.id.btn_more).performClick();
		MoreActivity more = next(main, MoreActivity.class);
		// Before any poll the badge is hidden.
		assertEquals(View.GONE, noticeBadge(more).getVisibility());
		addNotice("C10001", "钢网PDF待确认");

		// The service is built from the intent the app used to start it, and startCommand runs one
		// start with id 1.
		ServiceController<MainService> service = Robolectric.buildService(MainService.class,
				startedService(MainService.class)).create().startCommand(0, 1);
		try {
			// the stub holds two notices of C10001 before, and the one added
			deliverNotice(more);
			// The badge shows 3: the two notices the stub already holds for C10001 plus the one
			// added.
			assertEquals("3", noticeBadge(more).getText().toString());

			ListView middle = (ListView) more.findViewById(R.id.lv_more_1);
			middle.performItemClick(middle.getChildAt(0), 0, 0);
			NoticeActivity notices = next(more, NoticeActivity.class);
			waitFor(() -> "钢网PDF待确认".equals(topNoticeTitle(notices)));

			// the open list refreshes when the service brings one more
			shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
			addNotice("C10001", "PCB订单待确认");
			service.startCommand(0, 2);
			deliverNotice(notices);
			waitFor(() -> "PCB订单待确认".equals(topNoticeTitle(notices)));
		} finally {
			service.destroy();
		}
	}

	@Test
	public void aTestAccountOpensTheDebugScreenFromANoticeAndSeesTheDebugLog() throws Exception {
		startMain();
		Context app = RuntimeEnvironment.getApplication();
		// Customer codes in the test_account preference are comma separated, and C10001 is among
		// them.
		PreferenceUtil.putValue(app, "test_account", "C10001,C10002");
		// A single notice of type 1003 is saved locally before the notice screen opens.
		AppBootstrap.saveNotices(app, Collections.singletonList(RequestDispatcher.GSON.fromJson(
				"{\"id\":1,\"type\":1003,\"title\":\"PCB订单审核通过\"}", Notice.class)));
		NoticeActivity notices = Robolectric.buildActivity(NoticeActivity.class).setup().get();
		ListView list = (ListView) notices.findViewById(R.id.lv_notice);
		// The wait is for more rows than the one saved notice, so the list has been filled before
		// row 0 is clicked.
		waitFor(() -> list.getAdapter().getCount() > 1);
		// For a test account, a click on the notice's content opens the debug screen.
		list.getAdapter().getView(0, null, list).findViewById(R.id.ll_notice_content).performClick();
		DebugActivity debug = next(notices, DebugActivity.class);

		DebugReceiver.sendDebug(debug, "INFO", "下单成功");
		waitFor(() -> true);
		String log = ((TextView) debug.findViewById(R.id.txt_content)).getText().toString();
		// The debug screen shows a logged line as the level, " : " and the message.
		assertTrue(log, log.contains("INFO : 下单成功"));
		debug.findViewById(R.id.btn_clear).performClick();
		assertEquals("", ((TextView) debug.findViewById(R.id.txt_content)).getText().toString());
	}

	@Test
	public void aNetworkChangeStartsTheNoticeService() throws Exception {
		startMain();
		startedService(MainService.class);
		// A connectivity change is broadcast to the application's receivers, which start the
		// notice service again.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> true);
		assertTrue(startedService(MainService.class) != null);
	}

	@Test
	public void theApplicationPreloadsTheX5Core() throws Exception {
		// Launching the application starts the preload service, and this test looks for that
		// intent.
		Intent preload = startedService(PreLoadX5Service.class);
		assertTrue(preload != null);
		// Creating and destroying the service runs its lifecycle once with the start intent.
		Robolectric.buildService(PreLoadX5Service.class, preload).create().destroy();
	}

	/** Launches with a newer version on the stub, accepts the offer and opens the version screen. */
	private VersionActivity offerUpdate(String file) throws Exception {
		LogoActivity logo = launchWithNewerVersion(false, file);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return next(logo, VersionActivity.class);
	}

	@Test
	public void theUpdateDownloadsTheNewVersionOpensTheInstallerAndLeaves() throws Exception {
		VersionActivity version = offerUpdate("app-1.0.apk");
		version.findViewById(R.id.btn_download).performClick();

		// The screen finishes once the download is done and the installer is started.
		waitFor(() -> version.isFinishing());
		Intent installer;
		// Started activities are taken in order until the view intent for the installer, skipping
		// any others started before it.
		while (!Intent.ACTION_VIEW.equals((installer = shadowOf(version).getNextStartedActivity()).getAction())) {
		}
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		File apk = new File(installer.getData().getPath());
		// The download is saved as jlc-2.apk, and its bytes must equal the stub's app-1.0.apk.
		assertEquals("jlc-2.apk", apk.getName());
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/files/app-1.0.apk").toPath()),
				Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void failuresStayInTheAppAndSayWhy() throws Exception {
		// a version with no file on the server
		VersionActivity version = offerUpdate("missing.apk");
		version.findViewById(R.id.btn_download).performClick();
		// A missing file on the server gives its own toast, and the screen stays open so the
		// download can be tried again.
		waitFor(() -> version.getString(R.string.note_download_noexist).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(version.isFinishing());

		// the server down, for the download and for the notice service
		stub.stop();
		version.findViewById(R.id.btn_download).performClick();
		waitFor(() -> version.getString(R.string.communicate_error).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(version.isFinishing());
	}
}
