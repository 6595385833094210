/*
 * Robolectric tests that drive the account screens the way a user would, by clicking views,
 * typing, and answering dialogs with confirm. Each test then checks both what the screens show and
 * what the stub server's tables hold. Screens are reached through the home menu, the More menu, or
 * an activity built directly from an intent, and next steps from one started activity to the
 * following one. A finished screen's result is delivered to its caller by hand through
 * returnResult, so a caller reloads only after that step. Loading happens after a screen starts,
 * so conditions are polled with waitFor rather than asserted at once.
 */
package com.mivato.jlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mivato.jlc.data.PreferenceUtil;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebView;
import com.mivato.jlc.entity.ContactInfo2;
import com.mivato.jlc.entity.ReceiverInfo;
import com.mivato.jlc.ui.AddressActivity;
import com.mivato.jlc.ui.AddressEditActivity;
import com.mivato.jlc.ui.AdviceActivity;
import com.mivato.jlc.entity.Notice;
import com.mivato.jlc.logic.AppBootstrap;
import com.mivato.jlc.logic.core.MainService;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.ui.BindingActivity;
import com.mivato.jlc.ui.ContactActivity;
import com.mivato.jlc.ui.InfoActivity;
import com.mivato.jlc.ui.InfoEditActivity;
import com.mivato.jlc.ui.LinkActivity;
import com.mivato.jlc.ui.LinkEditActivity;
import com.mivato.jlc.ui.LogoActivity;
import com.mivato.jlc.ui.MoreActivity;
import com.mivato.jlc.ui.MainActivity;
import com.mivato.jlc.ui.NoticeActivity;
import com.mivato.jlc.ui.NoticeCustomActivity;
import com.mivato.jlc.ui.PasswordActivity;
import com.mivato.jlc.ui.RetrievePwdActivity;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.ui.SmsSettingActivity;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.jlc.ui.module.ImageCheck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Log-in, the account's settings, the customer record, addresses, contacts, feedback and notices. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends StubbedApp {

	/**
	 * A missing id makes findViewById return null, so the call throws a NullPointerException
	 * instead of failing an assertion.
	 */
	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	/** Waits for the toast with the text of the string resource. */
	private static void waitForToast(Activity screen, int text) throws Exception {
		// Any latest toast with the same text passes, even one left over from an earlier step;
		// toggleAndSave clears the toast record before its save for that reason.
		waitFor(() -> screen.getString(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Opens a screen from the main screen's first home menu (客户中心) by its item's text. */
	private static <T extends Activity> T fromHome(String text, Class<T> screen) throws Exception {
		// Items are matched by their visible label in the menu behind btn_home_0, so a changed
		// label breaks every test that opens a screen this way.
		return open(home(R.id.btn_home_0), text, screen);
	}

	/** Opens a screen from More by its menu list and position. */
	private static <T extends Activity> T fromMore(int list, int position, Class<T> screen) throws Exception {
		// Each call starts the main screen again before opening More.
		MainActivity main = startMain();
		click(main, R.id.btn_more);
		MoreActivity more = next(main, MoreActivity.class);
		ListView menu = (ListView) more.findViewById(list);
		// The row view passed is the child currently laid out at that position, and the position
		// is reused as the id argument.
		menu.performItemClick(menu.getChildAt(position), position, position);
		return next(more, screen);
	}

	/** Hands the result that a screen finished with back to the screen that started it. */
	private static void returnResult(Activity caller, Activity callee) {
		// The check fails here if the callee saved but never called finish, instead of handing the
		// caller whatever result code is set.
		assertTrue(callee.isFinishing());
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(),
				shadowOf(callee).getResultIntent());
	}

	/** Checks the list row (of ll_address or ll_link) at the position, as a tap on it does. */
	private static View check(LinearLayout rows, int position) {
		// The check is set directly rather than tapped; the row is returned so its ImageCheck can
		// be read, and delete uses that check's value as the record id.
		View row = rows.getChildAt(position);
		((ImageCheck) row.findViewById(R.id.ic_choose)).setChecked(true);
		return row;
	}

	/**
	 * Deletes the row at the position of the address or contact list, as the user does: it leaves
	 * the list and the stub's table.
	 */
	private void delete(Activity screen, LinearLayout rows, int position, String table) throws Exception {
		// The id is read before the click because the row is gone from the list once the delete
		// succeeds.
		String id = ((ImageCheck) check(rows, position).findViewById(R.id.ic_choose)).getValue();
		// With 3 rows before the delete, exactly 2 must remain afterwards, as in the address test.
		int count = rows.getChildCount();
		click(screen, R.id.btn_delete);
		confirm();
		waitForToast(screen, R.string.note_delete_success);
		assertEquals(count - 1, rows.getChildCount());
		// A null from last means no row in the table still carries that id.
		assertNull(last(table, "id", id));
	}

	/**
	 * Opens the address or contact list as an order screen does, with the id of the record it
	 * holds, and confirms the row checked from it: the result handed back.
	 */
	private static Intent pick(Activity from, Class<? extends Activity> screen, String extra, int id, int rows)
			throws Exception {
		// The screen is built from an intent that carries the current record's id, so it opens in
		// picking mode rather than from the home menu.
		Activity pick = Robolectric.buildActivity(screen, new Intent(from, screen).putExtra(extra, id)).setup().get();
		waitFor(() -> ((LinearLayout) pick.findViewById(rows)).getChildCount() > 0);
		click(pick, R.id.btn_confirm);
		// 1001 is the result code the list screens set on a confirmed pick; the chosen record
		// travels in the result intent as a serializable extra.
		assertEquals(1001, shadowOf(pick).getResultCode());
		return shadowOf(pick).getResultIntent();
	}

	/** The last row of a stub table whose field has the value. */
	private JsonObject last(String table, String field, String value) {
		// Every row is scanned and a later match overwrites an earlier one, so the last match
		// wins, and null is returned when nothing matches; a row lacking the field throws at
		// getAsString.
		JsonObject found = null;
		for (JsonElement row : stub.table(table)) {
			if (row.getAsJsonObject().get(field).getAsString().equals(value)) {
				found = row.getAsJsonObject();
			}
		}
		return found;
	}

	@Test
	public void theWebLoginPageLeavesTheAccountInItsCookie() throws Exception {
		// The sign-in screen is built on its own, without the main screen.
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		// a key other than back leaves the sign-in page open
		logo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(logo.isFinishing());
		String page = "https://www.shop.example/phone/PhoneLoginAction!orderHelperLogin.action";
		// The cookies for the login page and for the passport host are set before onPageFinished
		// is called by hand, so the page client finds them when the page is reported finished.
		CookieManager cookies = CookieManager.getInstance();
		cookies.setCookie(page, "loginedPhoneUser={\"customer_code\":\"c10002\",\"secret_code\":\"S-9b2c\","
				+ "\"serial_number\":\"SN-0002\",\"access_key\":\"AK-8d4f2a\"}");
		cookies.setCookie("https://passport.shop.example", "CASTGC=TGT-2-sign-in");
		WebView web = (WebView) logo.findViewById(R.id.web_login);
		web.getWebViewClient().onPageFinished(web, page);

		next(logo, MainActivity.class);
		// The customer code from the cookie, c10002, is stored upper-cased as C10002.
		assertEquals("C10002", PreferenceUtil.getValue(logo, PreferenceUtil.CUSTOMER_CODE));
		assertEquals("yes", PreferenceUtil.getValue(logo, PreferenceUtil.AUTO_LOGIN));
		// The stored cookie string includes the passport host's CASTGC value, not only the login
		// page's cookie.
		assertTrue(PreferenceUtil.getValue(logo, PreferenceUtil.COOKIE).contains("CASTGC=TGT-2-sign-in"));
		assertNotNull("the notice service is started", startedService(MainService.class));
	}

	@Test
	public void bindingOpensItsPage() throws Exception {
		BindingActivity binding = fromHome("手机绑定", BindingActivity.class);
		android.webkit.WebView page = (android.webkit.WebView) binding.findViewById(R.id.webview);
		// The page loads after the screen has started, so the test polls until a URL has been
		// recorded.
		waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
		// C10001 is the customer whose session these tests run under, as the other assertions in
		// this class also show.
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("bindingPhoneNumberInit.action?customer_code=C10001"));
		// the log-in keys go only over an encrypted connection
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://"));
	}

	@Test
	public void backFromThePasswordPageBeforeAnyLinkLeavesIt() throws Exception {
		RetrievePwdActivity retrieve = Robolectric.buildActivity(RetrievePwdActivity.class).setup().get();
		android.webkit.WebView page = (android.webkit.WebView) retrieve.findViewById(R.id.webview);
		// a form posted on the first page gives the page a history without a followed link
		shadowOf(page).setCanGoBack(true);
		retrieve.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back closes the screen even though the page reports that it can go back.
		assertTrue(retrieve.isFinishing());
	}

	/** Changes the password to "new-secret" from the home menu, giving the old one; the answer is shown. */
	private static PasswordActivity changePassword(String old, int answer) throws Exception {
		PasswordActivity password = fromHome("修改密码", PasswordActivity.class);
		type(password, R.id.txt_old_password, old);
		type(password, R.id.txt_new_password, "new-secret");
		type(password, R.id.txt_con_password, "new-secret");
		click(password, R.id.btn_confirm);
		// The change is sent only after its confirmation dialog is accepted.
		confirm();
		// The answer is the string resource of the toast the test expects, so one helper covers
		// both the accepted change and the refused one.
		waitForToast(password, answer);
		return password;
	}

	@Test
	public void passwordChangeNeedsTheOldPassword() throws Exception {
		// zs123456 is the stored password for C10001, the same value that
		// serverRefusalsAndAServerDownShow checks is kept after a refusal.
		PasswordActivity password = changePassword("zs123456", R.string.password_modify_success);
		assertEquals("C10001", text(password, R.id.tv_customer_code));
		// The accounts table now holds the new password, which shows the request reached the
		// server.
		assertEquals("new-secret", last("accounts", "customer_code", "C10001").get("password").getAsString());
	}

	@Test
	public void theEditedCustomerRecordShowsOnReturn() throws Exception {
		InfoActivity info = fromHome("基本信息", InfoActivity.class);
		// The record arrives from the server after the screen opens; the company name shows once
		// it has loaded.
		waitFor(() -> text(info, R.id.tv_company_name).equals("深圳市示例电子有限公司"));
		click(info, R.id.btn_edit);
		InfoEditActivity edit = next(info, InfoEditActivity.class);
		waitFor(() -> text(edit, R.id.txt_linker_name).equals("张三"));
		type(edit, R.id.txt_company_name, "深圳市新名电子有限公司");
		click(edit, R.id.btn_confirm);
		confirm();
		// The edit screen finishes only after the save is accepted.
		waitFor(edit::isFinishing);
		assertEquals("深圳市新名电子有限公司", last("customers", "customer_code", "C10001").get("companyName").getAsString());

		// The info screen reloads only when it receives the edit's result, so without this step
		// the old name would remain on screen.
		returnResult(info, edit);
		waitFor(() -> text(info, R.id.tv_company_name).equals("深圳市新名电子有限公司"));
	}

	@Test
	public void addressesAreAddedMadeDefaultDeletedAndPicked() throws Exception {
		AddressActivity addresses = fromHome("地址管理", AddressActivity.class);
		LinearLayout rows = (LinearLayout) addresses.findViewById(R.id.ll_address);
		// The address list starts with two addresses for this customer.
		waitFor(() -> rows.getChildCount() == 2);
		assertEquals("广东广州 天河区示例大道8号", ((TextView) rows.getChildAt(1).findViewById(R.id.tv_address_details))
				.getText().toString());
		// Opened from the home menu, the screen has nothing to pick, so its confirm button is
		// hidden; pick opens it in the mode that uses that button.
		assertEquals(View.GONE, addresses.findViewById(R.id.btn_confirm).getVisibility());

		click(addresses, R.id.btn_insert);
		AddressEditActivity edit = next(addresses, AddressEditActivity.class);
		type(edit, R.id.txt_receiver_name, "陈九");
		type(edit, R.id.txt_link_phone, "13900000009");
		ComboBox province = (ComboBox) edit.findViewById(R.id.cb_address_province);
		province.setValue("湖南");
		// The selection listener is called by hand after setValue, so whatever the choice of
		// province drives runs as if the user had chosen it; the saved city comes out as 长沙.
		province.getOnItemSelectedListener().onItemSelected(province, ComboBox.findItemByValue(province.getItems(), "湖南"));
		type(edit, R.id.txt_address_details, "岳麓区示例路9号");
		click(edit, R.id.btn_confirm);
		confirm();
		waitFor(edit::isFinishing);
		JsonObject added = last("receivers", "receiverName", "陈九");
		assertEquals("长沙", added.get("city").getAsString());
		// The form never asks for a customer code, yet the new record carries C10001 from the
		// session.
		assertEquals("C10001", added.get("customer_code").getAsString());
		returnResult(addresses, edit);
		// The third row appears only after the edit's result has been delivered.
		waitFor(() -> rows.getChildCount() == 3);

		check(rows, 2);
		click(addresses, R.id.btn_default);
		confirm();
		waitForToast(addresses, R.string.note_operate_success);
		// Only the new default shows its mark; the old default's mark is INVISIBLE, so it keeps
		// its place in the row.
		assertEquals(View.VISIBLE, rows.getChildAt(2).findViewById(R.id.tv_default).getVisibility());
		assertEquals(View.INVISIBLE, rows.getChildAt(0).findViewById(R.id.tv_default).getVisibility());
		// added is the object held in the stub's table, so it shows the change without a fresh
		// lookup.
		assertTrue(added.get("default").getAsBoolean());
		assertFalse(last("receivers", "id", "1").get("default").getAsBoolean());

		((ImageCheck) rows.getChildAt(2).findViewById(R.id.ic_choose)).setChecked(false);
		// Row 2 was unchecked just before this call, so row 1 is the only row checked when delete
		// runs.
		delete(addresses, rows, 1, "receivers");

		// Address 1 is passed as the current choice, and confirming hands back 张三's address.
		Intent picked = pick(addresses, AddressActivity.class, "addressId", 1, R.id.ll_address);
		assertEquals("张三", ((ReceiverInfo) picked.getSerializableExtra("address")).getReceiverName());
	}

	@Test
	public void contactsAreEditedDeletedAndPicked() throws Exception {
		LinkActivity links = fromHome("联系人管理", LinkActivity.class);
		LinearLayout rows = (LinearLayout) links.findViewById(R.id.ll_link);
		waitFor(() -> rows.getChildCount() == 2);
		// Update edits the checked row, so row 1 is checked first.
		check(rows, 1);
		click(links, R.id.btn_update);
		LinkEditActivity edit = next(links, LinkEditActivity.class);
		// The edit form opens already filled from the checked row.
		assertEquals("13900000008", text(edit, R.id.txt_order_link_phone));
		type(edit, R.id.txt_technic_link_name, "周十");
		type(edit, R.id.txt_technic_link_phone, "13900000010");
		((ImageCheck) edit.findViewById(R.id.ic_defaulted)).setChecked(true);
		click(edit, R.id.btn_confirm);
		confirm();
		waitFor(edit::isFinishing);
		// Making contact 2 the default clears the default mark from contact 1 in the table.
		JsonObject edited = last("contacts", "id", "2");
		assertEquals("周十", edited.get("technicLinkName").getAsString());
		assertTrue(edited.get("default").getAsBoolean());
		assertFalse(last("contacts", "id", "1").get("default").getAsBoolean());
		returnResult(links, edit);
		// The list row changes only after the edit's result has been delivered.
		waitFor(() -> ((TextView) rows.getChildAt(1).findViewById(R.id.tv_technic_link_name)).getText().toString()
				.equals("周十"));
		assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.tv_default).getVisibility());

		delete(links, rows, 0, "contacts");

		// Picking with contact 2 hands back 孙八 as the order contact name.
		Intent picked = pick(links, LinkActivity.class, "linkId", 2, R.id.ll_link);
		assertEquals("孙八", ((ContactInfo2) picked.getSerializableExtra("link")).getOrderLinkName());
	}

	@Test
	public void feedbackIsKeptAndTheContactPeopleShown() throws Exception {
		// Position 1 of lv_more_2 is the feedback screen, and position 0 of the same list is the
		// contact screen.
		AdviceActivity advice = fromMore(R.id.lv_more_2, 1, AdviceActivity.class);
		type(advice, R.id.txt_content, "希望增加订单导出功能");
		click(advice, R.id.btn_submit);
		confirm();
		waitForToast(advice, R.string.advice_submit_success);
		// The content box is cleared after a successful submit.
		assertEquals("", text(advice, R.id.txt_content));
		assertEquals("C10001", last("advices", "content", "希望增加订单导出功能").get("customer_code").getAsString());

		ContactActivity contact = fromMore(R.id.lv_more_2, 0, ContactActivity.class);
		// The contact details load from the server, so the test waits for the QQ number before
		// reading the other fields.
		waitFor(() -> text(contact, R.id.tv_pcb_business_qq).equals("800000001"));
		assertEquals("冯经理", text(contact, R.id.tv_staff_complain_person));
	}

	@Test
	public void noticesArePagedAndDeleted() throws Exception {
		List<Notice> received = new ArrayList<Notice>();
		for (int id = 1; id <= 12; id++) {
			received.add(RequestDispatcher.GSON.fromJson("{\"id\":" + id + ",\"type\":1003,\"title\":\"PCB订单审核通过\","
					+ "\"content\":\"订单 Y5-" + id + " 已审核通过\"}", Notice.class));
		}
		// The twelve notices are saved in the app's own store through AppBootstrap.saveNotices,
		// not on the stub server, and the notice list reads them from there.
		AppBootstrap.saveNotices(RuntimeEnvironment.getApplication(), received);
		NoticeActivity notices = fromMore(R.id.lv_more_1, 0, NoticeActivity.class);
		ListView list = (ListView) notices.findViewById(R.id.lv_notice);
		// The first page holds ten notices plus one footer row that carries the load-more button.
		waitFor(() -> list.getAdapter().getCount() == 10 + 1);
		// Position 10 is the footer, so getView returns the button itself.
		Button more = (Button) list.getAdapter().getView(10, null, list);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		// After loading more, all 12 notices show plus the footer, and the button hides because
		// nothing is left to load.
		waitFor(() -> list.getAdapter().getCount() == 12 + 1);
		assertEquals(View.GONE, more.getVisibility());

		// The top row is notice 12, since once it is deleted notice 11 comes first, so the list
		// puts the newest notice first.
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_delete).performClick();
		confirm();
		waitForToast(notices, R.string.note_delete_success);
		// After the delete the list reloads one page: ten rows plus the footer, while 11 notices
		// remain in the store.
		waitFor(() -> list.getAdapter().getCount() == 10 + 1);
		assertEquals(11, AppBootstrap.countNotices(notices));
		View top = list.getAdapter().getView(0, null, list);
		assertEquals("订单 Y5-11 已审核通过", ((TextView) top.findViewById(R.id.tv_content)).getText().toString());
	}

	/** Taps the setting rows at the positions and saves them. */
	private static void toggleAndSave(Activity screen, LinearLayout rows, int... positions) throws Exception {
		for (int position : positions) {
			// A click on a row toggles that row's check.
			rows.getChildAt(position).performClick();
		}
		// From the second save on, note_save_success could still be the latest toast, so the
		// record is cleared to make sure waitForToast sees this save's toast.
		ShadowToast.reset();
		click(screen, R.id.btn_notice_sava);
		confirm();
		waitForToast(screen, R.string.note_save_success);
	}

	@Test
	public void noticeAndSmsSettingsAreSaved() throws Exception {
		// Position 1 of lv_more_1 opens the notice settings; position 0 of the same list opens the
		// notice list.
		NoticeCustomActivity custom = fromMore(R.id.lv_more_1, 1, NoticeCustomActivity.class);
		LinearLayout rows = (LinearLayout) custom.findViewById(R.id.ll_notice_customs);
		waitFor(() -> rows.getChildCount() == 3);
		assertFalse(((CheckBox) rows.getChildAt(2).findViewById(R.id.ic_notice_check)).isChecked());
		// Toggling rows 0 and 2 turns type 1002 off and type 1006 on.
		toggleAndSave(custom, rows, 0, 2);
		assertFalse(last("noticeCustoms", "type", "1002").get("allowed").getAsBoolean());
		assertTrue(last("noticeCustoms", "type", "1006").get("allowed").getAsBoolean());

		// Position 2 of lv_more_0 opens the SMS settings, which have three rows like the notice
		// settings.
		SmsSettingActivity sms = fromMore(R.id.lv_more_0, 2, SmsSettingActivity.class);
		LinearLayout smsRows = (LinearLayout) sms.findViewById(R.id.ll_notice_customs);
		waitFor(() -> smsRows.getChildCount() == 3);
		// Only row 1 is toggled, which turns type 2 on, while type 3 is left alone and stays
		// allowed.
		toggleAndSave(sms, smsRows, 1);
		assertTrue(last("smsSettings", "type", "2").get("allowed").getAsBoolean());
		assertTrue(last("smsSettings", "type", "3").get("allowed").getAsBoolean());
	}

	@Test
	public void serverRefusalsAndAServerDownShow() throws Exception {
		// A wrong old password gets the password_modify_nullity toast and leaves the stored
		// password unchanged.
		PasswordActivity password = changePassword("not-the-old-one", R.string.password_modify_nullity);
		assertEquals("zs123456", last("accounts", "customer_code", "C10001").get("password").getAsString());

		// Contact id 3 with 李四's details is opened straight in the edit screen; the server forbids
		// the save and the stored name stays 李四.
		ContactInfo2 foreign = new ContactInfo2();
		foreign.setId(3);
		foreign.setOrderName("李四");
		foreign.setOrderPhone("13800000002");
		LinkEditActivity edit = Robolectric.buildActivity(LinkEditActivity.class,
				new Intent(password, LinkEditActivity.class).putExtra("link", foreign)).setup().get();
		type(edit, R.id.txt_order_link_name, "冒名");
		click(edit, R.id.btn_confirm);
		confirm();
		waitForToast(edit, R.string.note_save_forbid);
		assertEquals("李四", last("contacts", "id", "3").get("orderLinkName").getAsString());

		// Once the stub server is stopped, the same save fails on the connection and shows
		// communicate_error instead of a server message.
		stub.stop();
		click(edit, R.id.btn_confirm);
		confirm();
		waitForToast(edit, R.string.communicate_error);
	}
}
