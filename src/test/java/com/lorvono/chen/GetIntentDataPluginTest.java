/*
 * Tests GetIntentDataPlugin under Robolectric the way Cordova drives it. Each test writes the
 * login token and jump page into the "config_app" preferences with SharedPreferencesUtil, calls
 * execute, then reads what the plugin sent from the results list that the overriding callback
 * fills. The token is handed over once: after a successful call the next one reports an error.
 */
package com.lorvono.chen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;

import com.SharedPreferencesUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The plug-in as Cordova runs it: initialised with the host's CordovaInterface, then called by action. */
@RunWith(RobolectricTestRunner.class)
public class GetIntentDataPluginTest {

	private AppCompatActivity activity;
	private GetIntentDataPlugin plugin;
	private final List<PluginResult> results = new ArrayList<>();
	/**
	 * sendPluginResult is overridden so results land in the list in call order instead of going to
	 * a web view, which is null here.
	 */
	private final CallbackContext callback = new CallbackContext("GetIntentData1", null) {
		@Override
		public void sendPluginResult(PluginResult pluginResult) {
			results.add(pluginResult);
		}
	};

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(AppCompatActivity.class).get();
		plugin = new GetIntentDataPlugin();
		// A null web view and null preferences, since these tests only ever call execute.
		plugin.privateInitialize("GetIntentData", new CordovaInterfaceImpl(activity), null, null);
	}

	@Test
	public void tokenAndPageAreHandedOnceThenConsumed() throws Exception {
		SharedPreferencesUtil.set(activity, "config_app", "config_login_token", "tk-123");
		SharedPreferencesUtil.set(activity, "config_app", "config_jump_page_name", "orderList");

		assertTrue(plugin.execute("getIntentData", "[]", callback));
		// getStatus returns an int, hence the comparison with the enum's ordinal.
		assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
		// The message is a JSON array holding the token first and then the page name.
		assertEquals("[\"tk-123\",\"orderList\"]", results.get(0).getMessage());

		// the token was consumed: a second call errs
		assertTrue(plugin.execute("getIntentData", "[]", callback));
		assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(1).getStatus());
	}

	@Test
	public void tokenWithoutPageGivesTokenAlone() throws Exception {
		SharedPreferencesUtil.set(activity, "config_app", "config_login_token", "tk-9");

		plugin.execute("getIntentData", "[]", callback);
		// With no page stored, the array holds the token alone rather than an empty second entry.
		assertEquals("[\"tk-9\"]", results.get(0).getMessage());
	}

	@Test
	public void unknownActionIsRefused() throws Exception {
		assertFalse(plugin.execute("getOtherData", "[]", callback));
		// An unknown action makes execute return false and sends no result at all.
		assertTrue(results.isEmpty());
	}
}
