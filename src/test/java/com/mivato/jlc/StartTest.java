/*
 * Drives the app from its launch screen with the handed-over first stub account and checks where
 * each path leads. With no newer version it goes straight to the main screen. When
 * launchWithNewerVersion adds a forced version it stops at the update offer, and without a network
 * it stops at a retry dialog. From the main screen the tests go on through the home menu, More and
 * About. Screens are chained through StubbedApp.next, which takes the intent the previous screen
 * started and builds it, so they must be opened in the order the app opens them.
 */
package com.mivato.jlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mivato.jlc.model.VersionInfo;
import com.mivato.jlc.ui.AboutActivity;
import com.mivato.jlc.ui.ExitActivity;
import com.mivato.jlc.ui.HomeActivity;
import com.mivato.jlc.ui.LogoActivity;
import com.mivato.jlc.ui.MainActivity;
import com.mivato.jlc.ui.MoreActivity;
import com.mivato.jlc.ui.PcbPriceIndexActivity;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.ui.VersionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start, the main screen, its home menus, More and About, and leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends StubbedApp {

	@Test
	public void equalVersionGoesOnToTheMainScreen() throws Exception {
		MainActivity main = startMain();
		// No version is added to the stub here, so the launch goes through, and the first home
		// button's label proves that the main screen rendered.
		assertEquals("PCB/SMT业务", ((Button) main.findViewById(R.id.btn_home_1)).getText().toString());
	}

	@Test
	public void newerForcedVersionOffersOnlyUpdateOrExit() throws Exception {
		LogoActivity logo = launchWithNewerVersion(true, null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// A forced offer keeps only update and exit. The negative button reads as exit, and the
		// dialog cannot be cancelled.
		assertEquals(logo.getString(R.string.label_exit), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		assertFalse(shadowOf(dialog).isCancelable());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		VersionActivity version = next(logo, VersionActivity.class);
		// The fileSize of 5120 set by launchWithNewerVersion shows as 5.00M, that is 5120 / 1024
		// with two decimals.
		assertEquals("V2.0 (5.00M)", ((TextView) version.findViewById(R.id.tv_latest_version)).getText().toString());
		LinearLayout descriptions = (LinearLayout) version.findViewById(R.id.ll_description);
		// The notes are numbered from 1, and the second note sits at child 2.
		assertEquals("2、新增钢网进度", ((TextView) descriptions.getChildAt(2)).getText().toString());
	}

	@Test
	public void exitFromTheUpdateOfferClosesEveryScreen() throws Exception {
		// The main screen is opened first, so the test can see that exiting from a later update
		// offer also closes a screen that is already open.
		MainActivity main = startMain();
		LogoActivity logo = launchWithNewerVersion(true, null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// waitFor runs the main looper, so whatever closes the already open main screen after the
		// click is delivered before the check.
		waitFor(() -> main.isFinishing());
		assertTrue(logo.isFinishing());
		// Exit hands over to ExitActivity, which is the logo screen's next started activity.
		assertEquals(ExitActivity.class.getName(), shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutNetworkTheRetryDialogShowsAndRetryGoesOn() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so that it can be restored before the retry.
		android.net.NetworkInfo connected = cm.getActiveNetworkInfo();
		// With no active network, the launch is expected to show the network_exception dialog
		// instead of going on.
		shadowOf(cm).setActiveNetworkInfo(null);
		Intent launch = handOver(new Intent(Intent.ACTION_MAIN), "C10001", "S-7f3a", "SN-0001", "AK-5c1e9d");
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class, launch).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(logo.getString(R.string.network_exception), shadowOf(dialog).getMessage().toString());

		shadowOf(cm).setActiveNetworkInfo(connected);
		// The neutral button is the retry. With the network back, the launch continues to the main
		// screen.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		next(logo, MainActivity.class);
	}

	@Test
	public void aHomeMenuItemOpensItsScreen() throws Exception {
		MainActivity main = startMain();
		main.findViewById(R.id.btn_home_1).performClick();
		HomeActivity home = next(main, HomeActivity.class);
		LinearLayout items = (LinearLayout) home.findViewById(R.id.ll_home);
		// ll_home holds rows of items, and the first item of the first row is the price entry.
		LinearLayout price = (LinearLayout) ((LinearLayout) items.getChildAt(0)).getChildAt(0);
		assertEquals("PCB计价", ((TextView) price.findViewById(R.id.tv_text)).getText().toString());

		// Only the press is sent, as for every home menu item in these tests.
		price.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		next(home, PcbPriceIndexActivity.class);
	}

	@Test
	public void moreShowsTheCustomerAndChecksTheVersion() throws Exception {
		MainActivity main = startMain();
		main.findViewById(R.id.btn_more).performClick();
		final MoreActivity more = next(main, MoreActivity.class);
		final TextView level = (TextView) more.findViewById(R.id.tv_customer_level);
		// The level and the points come from a request, so the test waits for the level before
		// checking the points.
		waitFor(() -> level.getText().toString().endsWith("金牌"));
		assertEquals("1200", ((TextView) more.findViewById(R.id.tv_basic_points)).getText().toString());

		ListView bottom = (ListView) more.findViewById(R.id.lv_more_2);
		// Row 2 of the lower list checks the version. With no newer version on the stub, the
		// answer is a toast.
		bottom.performItemClick(bottom.getChildAt(2), 2, 2);
		waitFor(() -> more.getString(R.string.version_current_note).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aboutShowsTheVersionAndNumberedDescriptions() throws Exception {
		MainActivity main = startMain();
		main.findViewById(R.id.btn_more).performClick();
		MoreActivity more = next(main, MoreActivity.class);
		ListView bottom = (ListView) more.findViewById(R.id.lv_more_2);
		// Row 3 of the lower list opens About.
		bottom.performItemClick(bottom.getChildAt(3), 3, 3);
		AboutActivity about = next(more, AboutActivity.class);

		assertEquals("当前版本：V" + VersionInfo.getLocalVersionName(about),
				((TextView) about.findViewById(R.id.tv_version)).getText().toString());
		LinearLayout descriptions = (LinearLayout) about.findViewById(R.id.ll_description);
		// About shows four rows before the descriptions, then one row for each comma-separated
		// entry of app_descs.
		assertEquals(4 + about.getString(R.string.app_descs).split(",").length, descriptions.getChildCount());
		// Child 4 is therefore the first description, numbered from 1.
		assertTrue(((TextView) descriptions.getChildAt(4)).getText().toString().startsWith("1、在线查询PCB价格"));
	}
}
