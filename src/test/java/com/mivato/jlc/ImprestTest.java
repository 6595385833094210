/*
 * Robolectric tests drive the imprest account screens against the stub server that StubbedApp
 * provides, and check both the text the screens show and the rows left in the stub's tables. Each
 * flow opens a screen from the first home menu by its label, types into fields and clicks. After a
 * submit it calls confirm() and then waits, because answers arrive asynchronously: for a toast,
 * for a field to fill or for the screen to finish. SMS codes are read back from the stub's
 * smsCodes table, so verification steps complete without a phone. Tests steer the server by
 * editing stub rows in place or by stopping it.
 */
package com.mivato.jlc;

import static com.mivato.jlc.DefrayTest.handBack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mivato.jlc.entity.InvoiceType;
import com.mivato.jlc.ui.DefrayOnlineDoneActivity;
import com.mivato.jlc.ui.DefrayPreviewActivity;
import com.mivato.jlc.ui.ImprestAccountActivity;
import com.mivato.jlc.ui.ImprestAccountEditActivity;
import com.mivato.jlc.ui.ImprestBalanceTipActivity;
import com.mivato.jlc.ui.ImprestDepositRecordActivity;
import com.mivato.jlc.ui.ImprestInquireActivity;
import com.mivato.jlc.ui.ImprestInquireDetailsActivity;
import com.mivato.jlc.ui.ImprestJournalActivity;
import com.mivato.jlc.ui.ImprestRefundAccountActivity;
import com.mivato.jlc.ui.ImprestDefrayOnlineActivity;
import com.mivato.jlc.ui.ImprestTransferActivity;
import com.mivato.jlc.ui.ModifyDefrayPasswordActivity;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.ui.UpdatePayAmountActivity;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The imprest (prepaid) account: its settings, top-ups and records. */
@RunWith(RobolectricTestRunner.class)
public class ImprestTest extends StubbedApp {

	/**
	 * Row of customer C10001 in imprestAccounts, the account every screen here loads. Tests read
	 * it to see what a save stored, and add properties to it to change what the server answers
	 * next.
	 */
	private JsonObject account() {
		return StubServer.find(stub.table("imprestAccounts"), "customer_code", "C10001");
	}

	/** The SMS code that the stub sent to the phone for the purpose. */
	private String smsCode(String phone, String type) {
		// Scans the table in order and returns the first code that matches both phone and purpose,
		// so when several codes exist for the same pair the earliest row wins.
		for (com.google.gson.JsonElement row : stub.table("smsCodes")) {
			JsonObject code = row.getAsJsonObject();
			if (code.get("phone").getAsString().equals(phone) && code.get("vertifyType").getAsString().equals(type)) {
				return code.get("code").getAsString();
			}
		}
		// Failing here names the phone, instead of typing a null code into the field and failing
		// later with a less clear message.
		throw new AssertionError("no code sent to " + phone);
	}

	/**
	 * The starting values come from the stub: a balance of 500.00, a no-password limit of 50.00, a
	 * bank account number and a balance tip threshold of 100.
	 */
	@Test
	public void theAccountShowsAndItsBankAccountAndBalanceTipAreChanged() throws Exception {
		ImprestAccountActivity account = open(home(R.id.btn_home_0), "我的备用金账户", ImprestAccountActivity.class);
		// The balance field stays empty until the account request answers, so waiting on it means
		// the assertions below see loaded values.
		waitFor(() -> text(account, R.id.tv_account_balance).length() > 0);
		assertEquals("500.00元", text(account, R.id.tv_account_balance));
		assertEquals("免密支付额度：50.00", text(account, R.id.tv_pay_amount));
		assertEquals("6222020200001234567", text(account, R.id.tv_account_number));

		// btn_modifiy opens the bank account edit screen with the account's phone already filled
		// in.
		account.findViewById(R.id.btn_modifiy).performClick();
		ImprestAccountEditActivity edit = next(account, ImprestAccountEditActivity.class);
		assertEquals("13800000001", text(edit, R.id.tv_phone_number));
		type(edit, R.id.tv_account_number, "6217000011112222333");
		edit.findViewById(R.id.btn_send).performClick();
		waitForToast(edit.getString(R.string.phone_vertify_success));
		// The code is the one the stub stored for this phone under update_deposit when btn_send
		// was pressed, so the send toast has to be awaited first.
		type(edit, R.id.et_vertify_code, smsCode("13800000001", "update_deposit"));
		edit.findViewById(R.id.btn_confirm).performClick();
		confirm();
		// The edit screen finishes only after the server has accepted the change. Only then is its
		// result handed back to the account screen, which shows the new number once it has
		// reloaded.
		waitFor(() -> edit.isFinishing());
		handBack(account, edit);
		waitFor(() -> text(account, R.id.tv_account_number).equals("6217000011112222333"));
		assertEquals("6217000011112222333", account().get("accountNumber").getAsString());

		account.findViewById(R.id.btn_set_notices).performClick();
		ImprestBalanceTipActivity tip = next(account, ImprestBalanceTipActivity.class);
		// The tip screen starts with the stored threshold. The stub saves 200 as "200.00", and the
		// account screen shows it as a phrase with the whole number.
		assertEquals("100", text(tip, R.id.etBalance));
		type(tip, R.id.etBalance, "200");
		tip.findViewById(R.id.btn_save).performClick();
		confirm();
		waitFor(() -> tip.isFinishing());
		handBack(account, tip);
		waitFor(() -> text(account, R.id.tv_tip_money).equals("少于200元时"));
		assertEquals("200.00", account().get("tipMoney").getAsString());
		// Holds only if the code used for the bank account change is no longer in smsCodes once it
		// has been used.
		assertTrue(stub.table("smsCodes").size() == 0);
	}

	/**
	 * The pay password and the no-password limit each need their own code sent to 13800000001,
	 * under different purpose strings.
	 */
	@Test
	public void thePayPasswordAndTheNoPasswordLimitAreChangedWithSmsCodes() throws Exception {
		ModifyDefrayPasswordActivity password = open(home(R.id.btn_home_0), "修改支付密码", ModifyDefrayPasswordActivity.class);
		// Waiting for the phone means the send below goes out only after the identity request has
		// answered.
		waitFor(() -> text(password, R.id.tv_identity_phone).equals("13800000001"));
		password.findViewById(R.id.btn_send).performClick();
		waitForToast(password.getString(R.string.phone_vertify_success));
		type(password, R.id.et_verify_code, smsCode("13800000001", "set_change_pay_password"));
		type(password, R.id.et_new_password, "246810");
		type(password, R.id.et_con_password, "246810");
		password.findViewById(R.id.btn_confirm).performClick();
		confirm();
		waitFor(() -> password.isFinishing());
		// The stub keeps the new password as typed, so the check compares the plain digits.
		assertEquals("246810", account().get("payPassword").getAsString());

		// the limit, from the payment preview that needs the password from it up
		startMain();
		// The preview is built directly, with the extras that start it for order P2026120001,
		// after startMain() has brought up the main screen. It offers btn_update_pay_amount for
		// changing the limit.
		DefrayPreviewActivity preview = Robolectric.buildActivity(DefrayPreviewActivity.class, new Intent()
				.putExtra("orderId", "P2026120001").putExtra("orderType", "1").putExtra("defrayType", "preview")).setup().get();
		waitFor(() -> text(preview, R.id.tv_account_balance).length() > 0);
		preview.findViewById(R.id.btn_update_pay_amount).performClick();
		UpdatePayAmountActivity limit = next(preview, UpdatePayAmountActivity.class);
		limit.findViewById(R.id.btn_send).performClick();
		waitForToast(limit.getString(R.string.phone_vertify_success));
		type(limit, R.id.et_verify_code, smsCode("13800000001", "jlc_update_no_pwd_pay"));
		// On this screen et_con_password holds the new limit, 200, which the stub stores as
		// "200.00".
		type(limit, R.id.et_con_password, "200");
		// Unlike the other flows, no confirm() follows. The limit screen reports success with a
		// toast and has already finished by then.
		limit.findViewById(R.id.btn_confirm).performClick();
		waitForToast("操作成功");
		assertTrue(limit.isFinishing());
		// Once the result is handed back the preview stays open, so the payment can go on under
		// the new limit.
		handBack(preview, limit);
		assertFalse(preview.isFinishing());
		assertEquals("200.00", account().get("payAmount").getAsString());
	}

	/** Picks the box's item with the value, as its choice list does. */
	private static void choose(ComboBox box, String value) {
		// The value must be among the box's items; otherwise item is null and getName throws.
		InvoiceType item = ComboBox.findItemByValue(box.getItems(), value);
		box.setText(item.getName());
		box.setValue(item.getValue());
		// Calling the listener directly runs the screen's own reaction to a choice, such as
		// filling tv_into_account_name from the chosen receiving account. A box without a listener
		// would throw here.
		box.getOnItemSelectedListener().onItemSelected(box, item);
	}

	@Test
	public void anOnlineTopUpWaitsForThePaymentAndABankTransferIsRegistered() throws Exception {
		ImprestDefrayOnlineActivity online = open(home(R.id.btn_home_0), "在线快捷支付", ImprestDefrayOnlineActivity.class);
		// The tip carries the fee rate of 0.6% from which the amounts below are derived.
		waitFor(() -> text(online, R.id.tv_tip_alipay).equals("手续费：0.6%"));
		type(online, R.id.et_recharge_money, "100");
		online.findViewById(R.id.btn_confirm).performClick();
		confirm();
		DefrayTest.waitForLoaded();
		// The stub records the charge as a payment row with target recharge. Adding 0.6% of 100 to
		// 100 gives 100.60.
		JsonObject payment = StubServer.find(stub.table("payments"), "target", "recharge");
		assertEquals("100.60", payment.get("money").getAsString());
		// The balance stays at 500.00 until the payment is paid.
		assertEquals("500.00", account().get("balance").getAsString());

		// Setting state to paid on the stub's row lets the second confirm find the payment
		// completed and credit it.
		payment.addProperty("state", "paid");
		online.findViewById(R.id.btn_confirm).performClick();
		confirm();
		waitForToast(online.getString(R.string.note_recharge_success));
		// Only the 100 is credited, so 500 + 100 = 600.00. The 0.60 fee goes into the new deposit
		// record with id 5.
		assertEquals("600.00", account().get("balance").getAsString());
		assertEquals("0.60", StubServer.find(stub.table("depositRecords"), "id", "5").get("handlingCharge").getAsString());

		ImprestTransferActivity transfer = open(home(R.id.btn_home_0), "网银转账", ImprestTransferActivity.class);
		// The recharge phone is filled from the account asynchronously, so amounts are typed only
		// after it appears.
		waitFor(() -> text(transfer, R.id.txt_recharge_phone).equals("13800000001"));
		type(transfer, R.id.txt_recharge_money, "300");
		// The type public_pay_money and the receiving bank account are picked as a user would pick
		// them. The second choice fills the receiving account name.
		choose((ComboBox) transfer.findViewById(R.id.cb_recharge_type), "public_pay_money");
		choose((ComboBox) transfer.findViewById(R.id.cb_into_bank_name), "44050100000000001234");
		assertEquals("电路板制造有限公司", text(transfer, R.id.tv_into_account_name));
		transfer.findViewById(R.id.btn_confirm).performClick();
		confirm();
		// Once the transfer is registered, the done screen shows the amount to transfer (300.06
		// for a 300 top-up), the receiving bank and the account number.
		DefrayOnlineDoneActivity done = next(transfer, DefrayOnlineDoneActivity.class);
		assertEquals("300.06", text(done, R.id.tv_need_recharge_money));
		assertEquals("公司对公账户（基本户）", text(done, R.id.tv_create_bank));
		assertEquals("44050100000000001234", text(done, R.id.tv_user_account));
		// Id 6 is the record after the id 5 created by the online top-up earlier in this test. The
		// transfer record holds the 300.00 and waits for approval.
		JsonObject record = StubServer.find(stub.table("depositRecords"), "id", "6");
		assertEquals("300.00", record.get("rechargeMoney").getAsString());
		assertEquals("待审核", record.get("approveStatus").getAsString());
	}

	/**
	 * Both dates are typed as text into the date fields before the search button, so the request
	 * carries both bounds.
	 */
	private static void search(Activity screen, int startId, String start, int endId, String end) {
		type(screen, startId, start);
		type(screen, endId, end);
		screen.findViewById(R.id.btn_search).performClick();
	}

	@Test
	public void theRecordsAreListedByTheirFilters() throws Exception {
		ImprestInquireActivity inquire = open(home(R.id.btn_home_0), "余额查询", ImprestInquireActivity.class);
		ListView recharges = (ListView) inquire.findViewById(R.id.lv_inquire);
		((ComboBox) inquire.findViewById(R.id.cb_approve_status)).setValue("pass");
		// Only approved recharges of November 2026 are asked for, and one row in the stub matches.
		search(inquire, R.id.db_deal_time_start, "2026-11-01", R.id.db_deal_time_end, "2026-11-30");
		waitFor(() -> rows(recharges) == 1);
		row(recharges, 0).performClick();
		ImprestInquireDetailsActivity details = next(inquire, ImprestInquireDetailsActivity.class);
		waitFor(() -> text(details, R.id.tv_recharge_money).equals("200.00元"));
		// The handling charge of 1.20 is 0.6% of the 200.00 recharge. tr_need_money is hidden for
		// this record.
		assertEquals("1.20元", text(details, R.id.tv_handling_charge));
		assertEquals(View.GONE, details.findViewById(R.id.tr_need_money).getVisibility());

		ImprestJournalActivity journal = open(home(R.id.btn_home_0), "我的备用金流水", ImprestJournalActivity.class);
		ListView changes = (ListView) journal.findViewById(R.id.lv_journal);
		((ComboBox) journal.findViewById(R.id.cb_change_type)).setValue("pay");
		search(journal, R.id.db_change_time_start, "2026-11-01", R.id.db_change_time_end, "2026-11-30");
		waitFor(() -> rows(changes) == 1);
		// November holds one pay change, after which the balance was 380.00.
		assertEquals("余额：￥380.00", ((TextView) row(changes, 0).findViewById(R.id.tv_balance)).getText().toString());

		// a second page keeps the state filter
		for (int i = 0; i < 11; i++) {
			// deepCopy keeps record 3 itself unchanged. Eleven pending copies are one more than a
			// page of 10, which forces a second page.
			JsonObject waiting = StubServer.find(stub.table("depositRecords"), "id", "3").deepCopy();
			waiting.addProperty("approveStatus", "待审核");
			stub.table("depositRecords").add(waiting);
		}
		ImprestDepositRecordActivity deposits = open(home(R.id.btn_home_0), "充值记录", ImprestDepositRecordActivity.class);
		ListView records = (ListView) deposits.findViewById(R.id.lv_record);
		// Before any filter the first page is full at 10 rows.
		waitFor(() -> rows(records) == 10);
		((ComboBox) deposits.findViewById(R.id.cb_deposit_status)).setValue("wait");
		// Searching with status wait reloads page 1. waitForLoaded lets that request finish before
		// the footer is clicked.
		deposits.findViewById(R.id.btn_search).performClick();
		DefrayTest.waitForLoaded();
		// Position 10 is the load-more row that follows the ten records, and clicking it asks for
		// page 2.
		row(records, 10).performClick();
		waitFor(() -> rows(records) > 10);
		// Ten rows from page 1 plus the eleventh pending copy from page 2 give 11. The status 待审核
		// in that last row shows that page 2 was asked for with the filter.
		assertEquals(11, rows(records));
		assertEquals("待审核", ((TextView) row(records, 10).findViewById(R.id.tv_approve_status)).getText().toString());

	}

	@Test
	public void emptyInputIsRefusedAndTheServersRefusalsAndOutageAreShown() throws Exception {
		ImprestDefrayOnlineActivity online = open(home(R.id.btn_home_0), "在线快捷支付", ImprestDefrayOnlineActivity.class);
		// Waiting for the wxpay tip means the screen has loaded, so the click below tests the
		// empty amount rather than a screen still loading.
		waitFor(() -> text(online, R.id.tv_tip_wxpay).length() > 0);
		online.findViewById(R.id.btn_confirm).performClick();
		assertEquals(online.getString(R.string.prompt_recharge_money), ShadowToast.getTextOfLatestToast());
		// No payment row exists, so the empty amount was refused before any request.
		assertEquals(0, stub.table("payments").size());

		// the server asks for a refund account that the screen did not know of: it is taken and sent
		account().addProperty("refundRequired", true);
		// With refundRequired now set on the account, the first confirm of this wxpay top-up leads
		// to the refund account screen, together with a toast asking for refund details.
		type(online, R.id.et_recharge_money, "80");
		online.findViewById(R.id.dc_wxpay).performClick();
		online.findViewById(R.id.btn_confirm).performClick();
		confirm();
		ImprestRefundAccountActivity refund = next(online, ImprestRefundAccountActivity.class);
		assertEquals(online.getString(R.string.note_write_refund_info), ShadowToast.getTextOfLatestToast());
		type(refund, R.id.et_account_name, "张三");
		type(refund, R.id.et_phone, "13800000001");
		// This first confirm has no account number yet, so the refund screen stays open.
		refund.findViewById(R.id.btn_confirm).performClick();
		assertFalse(refund.isFinishing());
		type(refund, R.id.et_account_number, "6222020200001234567");
		refund.findViewById(R.id.btn_confirm).performClick();
		// The refund details are handed back and the top-up is submitted again. The payment row
		// then carries defrayType wxpay and the refund details under cashAccount.
		handBack(online, refund);
		online.findViewById(R.id.btn_confirm).performClick();
		confirm();
		DefrayTest.waitForLoaded();
		JsonObject payment = StubServer.find(stub.table("payments"), "target", "recharge");
		assertEquals("wxpay", payment.get("defrayType").getAsString());
		assertEquals("张三", payment.getAsJsonObject("cashAccount").get("accountName").getAsString());

		ImprestTransferActivity transfer = open(home(R.id.btn_home_0), "网银转账", ImprestTransferActivity.class);
		waitFor(() -> text(transfer, R.id.txt_recharge_phone).length() > 0);
		// A lone "." is refused by the transfer screen with hint_input_recharge_money2 before any
		// request.
		type(transfer, R.id.txt_recharge_money, ".");
		transfer.findViewById(R.id.btn_confirm).performClick();
		assertEquals(transfer.getString(R.string.hint_input_recharge_money2), ShadowToast.getTextOfLatestToast());

		// Once the server is stopped, the next submit on the online screen ends in
		// communicate_error.
		stub.stop();
		online.findViewById(R.id.btn_confirm).performClick();
		confirm();
		waitForToast(online.getString(R.string.communicate_error));
		// the account's buttons do nothing while no account is loaded
		ImprestAccountActivity account = Robolectric.buildActivity(ImprestAccountActivity.class).setup().get();
		// The account screen is built after the stop, so its load fails and it holds no account.
		// waitForLoaded lets that failure happen before the clicks.
		DefrayTest.waitForLoaded();
		account.findViewById(R.id.btn_modifiy).performClick();
		account.findViewById(R.id.btn_set_notices).performClick();
		account.findViewById(R.id.btn_update_pay_number).performClick();
		// None of the three buttons started a screen.
		assertNull(shadowOf(account).getNextStartedActivity());
	}
}
