package com.mivato.jlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mivato.jlc.data.PreferenceUtil;
import com.mivato.jlc.ui.LoginActivity;
import com.mivato.jlc.ui.MainActivity;
import com.mivato.jlc.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Log-in, the account's settings, the customer record, addresses, contacts, feedback and notices. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends StubbedApp {

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	/** Waits for the toast with the text of the string resource. */
	private static void waitForToast(Activity screen, int text) throws Exception {
		waitFor(() -> screen.getString(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The last row of a stub table whose field has the value. */
	private JsonObject last(String table, String field, String value) {
		JsonObject found = null;
		for (JsonElement row : stub.table(table)) {
			if (row.getAsJsonObject().get(field).getAsString().equals(value)) {
				found = row.getAsJsonObject();
			}
		}
		return found;
	}

	@Test
	public void loginByNameAsksForACaptchaAfterAFailure() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_user_name, "zhangsan");
		type(login, R.id.et_password, "wrong");
		click(login, R.id.btn_login);
		waitForToast(login, R.string.login_fail);
		waitFor(() -> stub.table("captchas").size() == 1);
		assertEquals(View.VISIBLE, login.findViewById(R.id.ll_image_code).getVisibility());

		type(login, R.id.et_password, "zs123456");
		type(login, R.id.et_image_code, last("captchas", "imageKey", "K1").get("code").getAsString());
		click(login, R.id.btn_login);
		next(login, MainActivity.class);
		assertEquals("AK-5c1e9d", PreferenceUtil.getValue(login, PreferenceUtil.ACCESS_KEY));
		assertEquals("zhangsan", PreferenceUtil.getLoginInfo(login).get("username"));
	}

	@Test
	public void loginByPhoneCodeChoosesAmongTheCustomers() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.rb_dynamic);
		type(login, R.id.et_phone_number, "13800000003");
		click(login, R.id.btn_send);
		waitForToast(login, R.string.phone_vertify_success);
		type(login, R.id.et_code, last("smsCodes", "phone", "13800000003").get("code").getAsString());
		click(login, R.id.btn_login);

		LinearLayout customers = (LinearLayout) login.findViewById(R.id.ll_customers);
		waitFor(() -> customers.getChildCount() > 0);
		LinearLayout row = (LinearLayout) customers.getChildAt(0);
		assertEquals("C10004", ((TextView) row.getChildAt(1).findViewById(R.id.tv_label)).getText().toString());
		row.getChildAt(1).performClick();
		click(login, R.id.btn_login);
		next(login, MainActivity.class);
		assertEquals("C10004", PreferenceUtil.getValue(login, PreferenceUtil.CUSTOMER_CODE));
		assertEquals("13800000003", PreferenceUtil.getValue(login, "phone_number"));
	}
}
