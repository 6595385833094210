/*
 * Walks the launch path once and prints what it sees rather than asserting anything.
 * LogoActivity's version check either raises an update dialog, and then the run follows it to
 * VersionActivity and stops, or it moves on to MainActivity. From the main screen, each of the
 * three home menus is opened and its item labels printed. Last comes More, once its customer level
 * has loaded.
 */
package com.mivato.jlc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivato.jlc.ui.HomeActivity;
import com.mivato.jlc.ui.LogoActivity;
import com.mivato.jlc.ui.MainActivity;
import com.mivato.jlc.ui.MoreActivity;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.ui.VersionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: the app under Robolectric (its host here) against the stub server,
 * from MyApplication and the launcher through to the main screen, its home menus and More,
 * printing each screen it reaches. Not one of the tests (surefire runs it only by name).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends StubbedApp {

	private static void print(Activity screen, String what) {
		System.out.println("[screen] " + screen.getClass().getSimpleName() + ": " + what);
	}

	@Test
	public void start() throws Exception {
		// The stub's URL is printed so that requests can be matched to it.
		System.out.println("[stub] " + stub.getUrl());
		// The launch intent carries the values given to handOver, used as they stand.
		Intent launch = handOver(new Intent(Intent.ACTION_MAIN), "C10001", "S-7f3a", "SN-0001", "AK-5c1e9d");
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class, launch).setup().get();
		print(logo, "version check");
		// Waits for whichever comes first: an update dialog or the next screen.
		waitFor(() -> ShadowDialog.getLatestDialog() != null || shadowOf(logo).peekNextStartedActivity() != null);
		if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
			AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
			print(logo, "offers the update (" + shadowOf(offer).getMessage() + ")");
			offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			VersionActivity version = next(logo, VersionActivity.class);
			print(version, "latest " + text(version, R.id.tv_latest_version));
			// The main screen is never reached after the update offer, so the run ends here.
			return;
		}
		MainActivity main = next(logo, MainActivity.class);
		print(main, "main screen");
		for (int id : new int[] { R.id.btn_home_0, R.id.btn_home_1, R.id.btn_home_2 }) {
			main.findViewById(id).performClick();
			// Each home button opens its own HomeActivity, read here from the main screen.
			HomeActivity home = next(main, HomeActivity.class);
			LinearLayout items = (LinearLayout) home.findViewById(R.id.ll_home);
			StringBuilder names = new StringBuilder();
			for (int i = 0; i < items.getChildCount(); i++) {
				names.append(i > 0 ? ", " : "").append(((TextView) items.getChildAt(i).findViewById(R.id.tv_text)).getText());
			}
			print(home, text(home, R.id.tv_title_note) + ": " + names);
		}
		main.findViewById(R.id.btn_more).performClick();
		final MoreActivity more = next(main, MoreActivity.class);
		// The level text starts as its tag alone and grows once the customer's level is appended
		// after it.
		waitFor(() -> text(more, R.id.tv_customer_level).length() > more.getString(R.string.tag_customer_level).length());
		print(more, text(more, R.id.tv_customer_code) + ", " + text(more, R.id.tv_customer_level));
	}
}
