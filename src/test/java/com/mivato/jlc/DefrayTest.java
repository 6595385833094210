/*
 * Drives order and supplement payment under Robolectric against the stub server. DefrayActivity
 * shows the amount for each payment way, and a touch on a row chooses it. Paying then goes one of
 * three ways: through a preview screen and the pay password for the imprest balance, through a
 * refund-account screen and a payment record the test marks paid for Alipay, or through the WeChat
 * result broadcast. Each screen's result is handed back to the screen that started it, because the
 * payment goes on only when that result arrives. Checks cover texts, toasts and finishing state,
 * and the stub's defrayOrders, debtOrders, payments and imprestAccounts tables.
 */
package com.mivato.jlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mivato.jlc.ui.DefrayActivity;
import com.mivato.jlc.ui.DefrayPreviewActivity;
import com.mivato.jlc.ui.SupplementDefrayActivity;
import com.mivato.jlc.ui.SupplementDetailsActivity;
import com.mivato.jlc.ui.SupplementListActivity;
import com.mivato.jlc.ui.SupplementPreviewActivity;
import com.mivato.stub.StubServer;
import com.mivato.jlc.ui.ImprestRefundAccountActivity;
import com.mivato.jlc.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Paying orders (imprest balance, Alipay, WeChat) and supplements. */
@RunWith(RobolectricTestRunner.class)
public class DefrayTest extends StubbedApp {

	/** The order's payment screen, as an order list opens it. */
	private DefrayActivity openDefray(String orderId, String orderType) throws Exception {
		startMain();
		// The payment screen is built straight from the extras an order list passes: the order id,
		// or several joined by commas, and its order type.
		final DefrayActivity defray = Robolectric.buildActivity(DefrayActivity.class,
				new Intent().putExtra("orderId", orderId).putExtra("orderType", orderType)).setup().get();
		// The amounts arrive from the server, so a non-empty imprest amount means the reply has
		// been shown.
		waitFor(() -> text(defray, R.id.tv_imprest_money).length() > 0);
		return defray;
	}

	/** A finger lifted on the view, as the pay rows take their choice. */
	static void touch(View view) {
		// The rows take their choice from a lifted finger, so an up event is sent rather than a
		// click.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** Waits until the reply has come and the loading dialog is gone. */
	static void waitForLoaded() throws Exception {
		// getLatestDialog must have returned a dialog by now; the loading dialog closes when the
		// reply is handled.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Hands the screen's result back to the screen that started it. */
	static void handBack(Activity from, Activity started) {
		// The intent names the started screen's class; its result code and data are copied as
		// Android would return them.
		shadowOf(from).receiveResult(new Intent(from, started.getClass()), shadowOf(started).getResultCode(),
				shadowOf(started).getResultIntent());
	}

	@Test
	public void anOrderIsPaidFromTheImprestBalanceWithThePayPassword() throws Exception {
		DefrayActivity defray = openDefray("P2026120001", "1");
		assertEquals("￥115.00", text(defray, R.id.tv_imprest_money));
		assertEquals("￥120.00", text(defray, R.id.tv_month_money));
		assertEquals("￥18.00", text(defray, R.id.tv_express_money));
		assertEquals("￥120.72", text(defray, R.id.tv_alipay_money));
		assertEquals("￥121.20", text(defray, R.id.tv_wxpay_money));

		touch(defray.findViewById(R.id.rl_imprest_pay));
		defray.findViewById(R.id.btn_confirm).performClick();
		DefrayPreviewActivity preview = next(defray, DefrayPreviewActivity.class);
		// The preview shows the account balance once it loads, and the total to be paid.
		waitFor(() -> text(preview, R.id.tv_account_balance).startsWith("500.00"));
		assertEquals("138.00 元", text(preview, R.id.tv_total_money));

		((TextView) preview.findViewById(R.id.txt_defray_password)).setText("666888");
		preview.findViewById(R.id.btn_confirm).performClick();
		confirm();
		waitFor(() -> preview.isFinishing());
		// Handing the preview's result back makes the payment screen finish with
		// RESULT_CODE_DEFRAY.
		handBack(defray, preview);
		assertTrue(defray.isFinishing());
		assertEquals(DefrayActivity.RESULT_CODE_DEFRAY, shadowOf(defray).getResultCode());
		assertEquals("done", StubServer.find(stub.table("defrayOrders"), "orderId", "P2026120001").get("payState").getAsString());
		// The balance falls from 500.00 to 385.00, the 115.00 shown for the imprest way.
		assertEquals("385.00", StubServer.find(stub.table("imprestAccounts"), "customer_code", "C10001").get("balance").getAsString());
	}

	@Test
	public void anOrderPaidWithAnotherIsRefusedAlone() throws Exception {
		// Order 101 alone is opened first, so it still shows as unpaid when order 102 is paid
		// together with it.
		DefrayActivity alone = openDefray("101", "1");
		DefrayActivity both = openDefray("101,102", "1");
		// The combined screen shows one month amount for both orders.
		assertEquals("￥205.50", text(both, R.id.tv_month_money));
		touch(both.findViewById(R.id.rl_month_pay));
		both.findViewById(R.id.btn_confirm).performClick();
		confirm();
		waitFor(() -> both.isFinishing());

		touch(alone.findViewById(R.id.rl_month_pay));
		alone.findViewById(R.id.btn_confirm).performClick();
		confirm();
		// The server refuses order 101 as already paid, and that screen stays open.
		waitForToast("订单已支付");
		assertFalse(alone.isFinishing());
	}

	@Test
	public void alipayAsksForARefundAccountAndStaysUnpaidUntilPaid() throws Exception {
		DefrayActivity defray = openDefray("S2026120002", "2");
		touch(defray.findViewById(R.id.rl_alipay));
		defray.findViewById(R.id.btn_confirm).performClick();
		// Choosing Alipay first asks for a refund account, and its result is handed back before
		// paying.
		ImprestRefundAccountActivity refund = next(defray, ImprestRefundAccountActivity.class);
		((TextView) refund.findViewById(R.id.et_account_name)).setText("张三");
		((TextView) refund.findViewById(R.id.et_account_number)).setText("6222020200001234567");
		((TextView) refund.findViewById(R.id.et_phone)).setText("13800000001");
		refund.findViewById(R.id.btn_confirm).performClick();
		handBack(defray, refund);

		defray.findViewById(R.id.btn_confirm).performClick();
		confirm();
		// The first attempt writes a payment record carrying the amount and the refund account.
		// The order stays unpaid and the screen open while that record is not paid.
		waitForLoaded();
		JsonObject payment = stub.table("payments").get(0).getAsJsonObject();
		assertEquals("60.36", payment.get("money").getAsString());
		assertEquals("张三", payment.getAsJsonObject("cashAccount").get("accountName").getAsString());
		assertFalse(defray.isFinishing());

		// Marking the stub's payment record paid lets the next confirm find it paid, mark the
		// order done and finish.
		payment.addProperty("state", "paid");
		defray.findViewById(R.id.btn_confirm).performClick();
		confirm();
		waitFor(() -> defray.isFinishing());
		assertEquals("done", StubServer.find(stub.table("defrayOrders"), "orderId", "S2026120002").get("payState").getAsString());
		assertEquals("alipay", StubServer.find(stub.table("defrayOrders"), "orderId", "S2026120002").get("defrayType").getAsString());
	}

	/**
	 * WeChat's pay result broadcast, as Android hands it to the receiver that the screen registered
	 * (with the screen as the context; Robolectric would hand over its base context).
	 */
	static void wxPayBack(Activity screen, int errCode) {
		// The broadcast carries the action the WeChat receiver registers for, and errCode holds
		// the payment result.
		Intent result = new Intent("com.mivato.jlc.ui.receiver.WXPayBackReceiver").putExtra("errCode", errCode);
		// Every receiver registered for that action gets the intent, with the screen as context.
		for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (wrapper.getIntentFilter().hasAction(result.getAction())) {
				wrapper.getBroadcastReceiver().onReceive(screen, result);
			}
		}
	}

	@Test
	public void aSupplementIsPaidByWeChatFromTheList() throws Exception {
		SupplementListActivity supplements = open(home(R.id.btn_home_0), "补扣款管理", SupplementListActivity.class);
		ListView list = (ListView) supplements.findViewById(R.id.lv_order);
		// The supplement list holds three rows. Row 2 is payable, row 0 has its pay button hidden,
		// and row 1 opens to already-paid details.
		waitFor(() -> rows(list) == 3);
		View payable = row(list, 2);
		assertEquals("power-supply.zip", ((TextView) payable.findViewById(R.id.tv_file_name)).getText().toString());
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.btn_pay).getVisibility());
		row(list, 1).performClick();
		SupplementDetailsActivity details = next(supplements, SupplementDetailsActivity.class);
		assertEquals("已支付", text(details, R.id.tv_defray_state));
		assertEquals("钢网尺寸大于下单尺寸", text(details, R.id.tv_debt_reason));

		// The view of row 2 was bound before the details screen opened; its pay button opens the
		// supplement payment screen.
		payable.findViewById(R.id.btn_pay).performClick();
		SupplementDefrayActivity defray = next(supplements, SupplementDefrayActivity.class);
		waitFor(() -> text(defray, R.id.tv_wxpay_money).length() > 0);
		assertEquals("￥35.00", text(defray, R.id.tv_imprest_money));
		assertEquals("￥35.35", text(defray, R.id.tv_wxpay_money));
		touch(defray.findViewById(R.id.rl_wxpay));
		defray.findViewById(R.id.btn_confirm).performClick();
		confirm();
		waitForLoaded();
		// The WeChat attempt writes a payment record targeted at supplement 1. The screen stays
		// open until the result broadcast comes.
		JsonObject payment = StubServer.find(stub.table("payments"), "target", "supply:1");
		assertEquals("35.35", payment.get("money").getAsString());
		assertFalse(defray.isFinishing());

		// WeChat pays and tells the app through its broadcast
		payment.addProperty("state", "paid");
		// errCode 0 with the record marked paid makes the screen confirm the payment and finish.
		wxPayBack(defray, 0);
		waitFor(() -> defray.isFinishing());
		handBack(supplements, defray);
		// Handing the result back makes the list reload, and row 2 then hides its pay button.
		waitFor(() -> row(list, 2).findViewById(R.id.btn_pay).getVisibility() == View.GONE);
		assertEquals("done", StubServer.find(stub.table("debtOrders"), "supplyId", "1").get("payState").getAsString());
	}

	@Test
	public void emptyInputIsRefusedAndTheServersRefusalsAndOutageAreShown() throws Exception {
		startMain();
		SupplementDefrayActivity supplement = Robolectric.buildActivity(SupplementDefrayActivity.class,
				new Intent().putExtra("supplyId", "1")).setup().get();
		waitFor(() -> text(supplement, R.id.tv_imprest_money).length() > 0);
		touch(supplement.findViewById(R.id.rl_imprest_pay));
		supplement.findViewById(R.id.btn_confirm).performClick();
		SupplementPreviewActivity preview = next(supplement, SupplementPreviewActivity.class);
		assertEquals("35.00 元", text(preview, R.id.tv_debt_money));
		// With no password, a prompt toast is shown, and no confirmation or loading dialog is
		// showing.
		preview.findViewById(R.id.btn_confirm).performClick();
		assertEquals(preview.getString(R.string.prompt_defray_password), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

		((TextView) preview.findViewById(R.id.txt_defray_password)).setText("000000");
		preview.findViewById(R.id.btn_confirm).performClick();
		confirm();
		waitForToast("支付密码错误");
		// A wrong password clears the field and changes nothing: the balance stays at 500.00 and
		// the supplement stays waiting.
		assertEquals("", text(preview, R.id.txt_defray_password));
		assertEquals("500.00", StubServer.find(stub.table("imprestAccounts"), "customer_code", "C10001").get("balance").getAsString());
		assertEquals("wait", StubServer.find(stub.table("debtOrders"), "supplyId", "1").get("payState").getAsString());

		DefrayActivity defray = openDefray("V2026120003", "3");
		// Pressing confirm with no payment way chosen gives a prompt toast and sends no request.
		defray.findViewById(R.id.btn_confirm).performClick();
		assertEquals(defray.getString(R.string.prompt_choose_defray), ShadowToast.getTextOfLatestToast());
		touch(defray.findViewById(R.id.rl_imprest_pay));
		// The imprest balance is too small for this order, so the server's refusal text is shown
		// and no preview screen is started.
		defray.findViewById(R.id.btn_confirm).performClick();
		waitForToast("预存款余额不足，当前余额 500.00 元");
		assertEquals(null, shadowOf(defray).getNextStartedActivity());

		// With the stub stopped, an Alipay attempt shows the communication error and the screen
		// stays open.
		stub.stop();
		touch(defray.findViewById(R.id.rl_alipay));
		defray.findViewById(R.id.btn_confirm).performClick();
		confirm();
		waitForToast(defray.getString(R.string.communicate_error));
		assertFalse(defray.isFinishing());
	}
}
