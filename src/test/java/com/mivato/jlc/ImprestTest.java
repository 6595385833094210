package com.mivato.jlc;

import static com.mivato.jlc.DefrayTest.confirm;
import static com.mivato.jlc.DefrayTest.handBack;
import static com.mivato.jlc.DefrayTest.openMenu;
import static com.mivato.jlc.DefrayTest.text;
import static com.mivato.jlc.DefrayTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mivato.jlc.ui.ImprestAccountActivity;
import com.mivato.jlc.ui.ImprestAccountEditActivity;
import com.mivato.jlc.ui.ImprestBalanceTipActivity;
import com.mivato.jlc.ui.R;
import com.mivato.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The imprest (prepaid) account: its settings, top-ups and records. */
@RunWith(RobolectricTestRunner.class)
public class ImprestTest extends StubbedApp {

	private JsonObject account() {
		return StubServer.find(stub.table("imprestAccounts"), "customer_code", "C10001");
	}

	/** The SMS code that the stub sent to the phone for the purpose. */
	private String smsCode(String phone, String type) {
		for (com.google.gson.JsonElement row : stub.table("smsCodes")) {
			JsonObject code = row.getAsJsonObject();
			if (code.get("phone").getAsString().equals(phone) && code.get("vertifyType").getAsString().equals(type)) {
				return code.get("code").getAsString();
			}
		}
		throw new AssertionError("no code sent to " + phone);
	}

	private static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	@Test
	public void theAccountShowsAndItsBankAccountAndBalanceTipAreChanged() throws Exception {
		ImprestAccountActivity account = next(openMenu("我的备用金账户"), ImprestAccountActivity.class);
		waitFor(() -> text(account, R.id.tv_account_balance).length() > 0);
		assertEquals("500.00元", text(account, R.id.tv_account_balance));
		assertEquals("免密支付额度：50.00", text(account, R.id.tv_pay_amount));
		assertEquals("6222020200001234567", text(account, R.id.tv_account_number));

		account.findViewById(R.id.btn_modifiy).performClick();
		ImprestAccountEditActivity edit = next(account, ImprestAccountEditActivity.class);
		assertEquals("13800000001", text(edit, R.id.tv_phone_number));
		type(edit, R.id.tv_account_number, "6217000011112222333");
		edit.findViewById(R.id.btn_send).performClick();
		waitForToast(edit.getString(R.string.phone_vertify_success));
		type(edit, R.id.et_vertify_code, smsCode("13800000001", "update_deposit"));
		edit.findViewById(R.id.btn_confirm).performClick();
		confirm();
		waitFor(() -> edit.isFinishing());
		handBack(account, edit);
		waitFor(() -> text(account, R.id.tv_account_number).equals("6217000011112222333"));
		assertEquals("6217000011112222333", account().get("accountNumber").getAsString());

		account.findViewById(R.id.btn_set_notices).performClick();
		ImprestBalanceTipActivity tip = next(account, ImprestBalanceTipActivity.class);
		assertEquals("100", text(tip, R.id.etBalance));
		type(tip, R.id.etBalance, "200");
		tip.findViewById(R.id.btn_save).performClick();
		confirm();
		waitFor(() -> tip.isFinishing());
		handBack(account, tip);
		waitFor(() -> text(account, R.id.tv_tip_money).equals("少于200元时"));
		assertEquals("200.00", account().get("tipMoney").getAsString());
		assertTrue(stub.table("smsCodes").size() == 0);
	}
}
