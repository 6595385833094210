/*
 * Exercises the third-party service screens and the points screens against the stub. It lists and
 * filters services, shows the fee popup for a provider's contact, buys by amount through to
 * payment, and rates and refunds a bought service. It also settles sold services, lists point
 * records and exchanges points, and covers refusals made on the device, by the server or by a
 * stopped server. Screens come from the first home menu through StubbedApp.home and open, and list
 * contents are read from the paged adapter behind each list. Rows are bound anew through getView
 * so their buttons can be clicked without layout, and results are checked in the stub's tables.
 */
package com.mivato.jlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mivato.jlc.entity.ServiceOrder;
import com.mivato.jlc.ui.BuyPcbProjectServiceActivity;
import com.mivato.jlc.ui.BuyServiceActivity;
import com.mivato.jlc.ui.DefrayActivity;
import com.mivato.jlc.ui.HomeActivity;
import com.mivato.jlc.ui.IntegralConsumeRecordActivity;
import com.mivato.jlc.ui.IntegralRmbRecordActivity;
import com.mivato.jlc.ui.PointExchangeActivity;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.ui.ServiceBbsActivity;
import com.mivato.jlc.ui.ServiceListActivity;
import com.mivato.jlc.ui.ThirdServiceEvaluateActivity;
import com.mivato.jlc.ui.ThirdServiceRecordActivity;
import com.mivato.jlc.ui.ThirdServiceRecordDetailActivity;
import com.mivato.jlc.ui.ThirdServiceRefundApplyActivity;
import com.mivato.jlc.ui.ThirdServiceSaleRecordActivity;
import com.mivato.jlc.ui.adapter.PagedListAdapter;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.jlc.ui.module.MyRatingBar;
import com.mivato.stub.StubServer;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Third-party services (browse, buy, records, sales) and points (records, exchange). */
@RunWith(RobolectricTestRunner.class)
public class ThirdServiceTest extends StubbedApp {

	/** The list's adapter once it shows this many rows. */
	@SuppressWarnings("unchecked")
	private static <T> PagedListAdapter<T> rows(Activity screen, int listId, int count) throws Exception {
		ListView list = (ListView) screen.findViewById(listId);
		// The list wraps its adapter in a HeaderViewListAdapter for the footer. The paged adapter
		// inside counts records only, and the unchecked cast relies on the caller's element type.
		PagedListAdapter<T> adapter = (PagedListAdapter<T>) ((HeaderViewListAdapter) list.getAdapter())
				.getWrappedAdapter();
		waitFor(() -> adapter.getCount() == count);
		return adapter;
	}

	/** A view of a list row, bound as the list shows it. */
	private static View row(Activity screen, int listId, int position, int viewId) {
		ListView list = (ListView) screen.findViewById(listId);
		// getView with no recycled view binds a new row on every call, so two calls give two
		// separate views of the same record.
		View row = list.getAdapter().getView(position, null, list);
		// A viewId of 0 returns the whole row, for clicks on the row itself.
		return viewId == 0 ? row : row.findViewById(viewId);
	}

	private static String text(Object view) {
		return ((TextView) view).getText().toString();
	}

	private static PopupWindow popup() {
		// The latest popup the app has shown, or null if none has been shown yet.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private JsonObject serviceOrder(int orderId) {
		return StubServer.find(stub.table("serviceOrders"), "orderId", String.valueOf(orderId));
	}

	@Test
	public void servicesAreListedByTypeCityKeywordAndProvider() throws Exception {
		HomeActivity home = home(R.id.btn_home_0);
		ServiceListActivity layouts = open(home, "Layout设计", ServiceListActivity.class);
		PagedListAdapter<ServiceOrder> services = rows(layouts, R.id.lv_services, 3);
		assertEquals("单面板Layout设计", services.getItem(0).getServiceName());
		assertEquals("四层板Layout设计", text(row(layouts, R.id.lv_services, 2, R.id.tv_service_name)));

		// a provider's contact costs a fee until the customer has paid an order of the service
		row(layouts, R.id.lv_services, 2, R.id.btn_contact_info).performClick();
		// Waits for a showing popup that has the fee view.
		waitFor(() -> popup() != null && popup().getContentView().findViewById(R.id.tv_need_pay_money) != null);
		// The fee for this provider's contact is 5.
		assertEquals("5", text(popup().getContentView().findViewById(R.id.tv_need_pay_money)));

		((TextView) layouts.findViewById(R.id.cet_keyword)).setText("DDR");
		// The search reloads the same adapter, so services is read again afterwards.
		layouts.findViewById(R.id.btn_search).performClick();
		// The keyword leaves one service, matched here by its provider.
		waitFor(() -> services.getCount() == 1 && "广州芯线设计".equals(services.getItem(0).getFacilitator()));

		// Clicking the row content opens the service's forum page.
		row(layouts, R.id.lv_services, 0, R.id.ll_item_content).performClick();
		ServiceBbsActivity forum = next(layouts, ServiceBbsActivity.class);
		assertEquals("广东 广州", text(forum, R.id.dt_location));
		WebView page = (WebView) forum.findViewById(R.id.webview);
		// The page is expected to load about:blank.
		waitFor(() -> "about:blank".equals(page.getUrl()));
		forum.findViewById(R.id.dt_link_info).performClick();
		// The link info popup shows the provider's QQ number once it has loaded.
		waitFor(() -> "20012".equals(text(popup().getContentView().findViewById(R.id.tv_facilitator_qq))));

		// open goes back to the same home screen, which stays usable after the first screen was
		// opened from it.
		BuyPcbProjectServiceActivity pcb = open(home, "购买PCB工程服务", BuyPcbProjectServiceActivity.class);
		PagedListAdapter<ServiceOrder> projects = rows(pcb, R.id.lv_services, 2);
		((TextView) pcb.findViewById(R.id.cet_address)).setText("杭州");
		// The city filter leaves one of the two projects.
		pcb.findViewById(R.id.btn_search).performClick();
		waitFor(() -> projects.getCount() == 1);
		assertEquals("示例工程组", text(row(pcb, R.id.lv_services, 0, R.id.tv_facilitator_name)));
	}

	@Test
	public void aServiceBoughtByAmountIsPricedAndGoesToPayment() throws Exception {
		BuyPcbProjectServiceActivity pcb = open(home(R.id.btn_home_0), "购买PCB工程服务", BuyPcbProjectServiceActivity.class);
		rows(pcb, R.id.lv_services, 2);
		// Row 1 is clicked as a whole, which opens buying for that service.
		row(pcb, R.id.lv_services, 1, 0).performClick();
		BuyServiceActivity buy = next(pcb, BuyServiceActivity.class);
		// The provider name marks the service as loaded, and the customer name is prefilled.
		waitFor(() -> "深圳快板工程部".equals(text(buy, R.id.tv_facilitator)));
		assertEquals("张三", text(buy, R.id.et_customer_name));

		((TextView) buy.findViewById(R.id.et_buy_amount)).setText("3");
		// Typing 3 units reprices at once to 150.0, that is 50 per unit.
		assertEquals("150.0", text(buy, R.id.tv_total_money));
		buy.findViewById(R.id.btn_confirm).performClick();
		confirm();
		// The payment screen is started with the new order's id, which the stub sets to 8.
		Intent[] pay = new Intent[1];
		waitFor(() -> (pay[0] = shadowOf(buy).getNextStartedActivity()) != null);
		assertEquals(DefrayActivity.class.getName(), pay[0].getComponent().getClassName());
		assertEquals("8", pay[0].getStringExtra("orderId"));
		JsonObject order = serviceOrder(8);
		// The stored total matches the 150 shown on screen.
		assertEquals(150, order.get("totalMoney").getAsInt());
		assertEquals("C10001", order.get("customer_code").getAsString());
		assertEquals("张三", order.getAsJsonObject("buyer").get("name").getAsString());
	}

	@Test
	public void aServiceRecordIsRatedAndARefundAsked() throws Exception {
		ThirdServiceRecordActivity records = open(home(R.id.btn_home_0), "历史服务记录", ThirdServiceRecordActivity.class);
		// There are four records before filtering.
		PagedListAdapter<ServiceOrder> orders = rows(records, R.id.lv_services, 4);
		((ComboBox) records.findViewById(R.id.cb_pay_state)).setValue("wait");
		records.findViewById(R.id.btn_search).performClick();
		waitFor(() -> orders.getCount() == 1);
		// Filtering for wait leaves one record, whose button then offers to pay.
		assertEquals(records.getString(R.string.service_row_pay), text(row(records, R.id.lv_services, 0,
				R.id.btn_pay_or_evaluate)));

		((ComboBox) records.findViewById(R.id.cb_pay_state)).setValue("");
		((ComboBox) records.findViewById(R.id.cb_evaluate_state)).setValue("no");
		// The pay filter is cleared before filtering for records not yet rated. Three remain, with
		// order 1 last.
		records.findViewById(R.id.btn_search).performClick();
		waitFor(() -> orders.getCount() == 3 && orders.getItem(2).getOrderId() == 1);
		// The last row's button opens the rating for order 1.
		row(records, R.id.lv_services, 2, R.id.btn_pay_or_evaluate).performClick();
		ThirdServiceEvaluateActivity evaluate = next(records, ThirdServiceEvaluateActivity.class);
		((TextView) evaluate.findViewById(R.id.et_evaluate_content)).setText("代码质量好");
		((MyRatingBar) evaluate.findViewById(R.id.ratingbar)).setRating(4);
		evaluate.findViewById(R.id.btn_submit).performClick();
		confirm();
		waitFor(() -> evaluate.isFinishing());
		// The rating of 4 is stored as evaluateScore.
		assertEquals(4, serviceOrder(1).get("evaluateScore").getAsInt());

		// The same row, clicked as a whole, opens its details.
		row(records, R.id.lv_services, 2, 0).performClick();
		ThirdServiceRecordDetailActivity detail = next(records, ThirdServiceRecordDetailActivity.class);
		waitFor(() -> "FW000001".equals(text(detail, R.id.tv_order_code)));
		assertEquals("代码质量好", text(detail, R.id.tv_evaluate_content));
		detail.findViewById(R.id.btn_refund).performClick();
		ThirdServiceRefundApplyActivity refund = next(detail, ThirdServiceRefundApplyActivity.class);
		// The refund amount starts at 3000.0, and 1000 is asked instead.
		assertEquals("3000.0", text(refund, R.id.cet_refund_money));
		((TextView) refund.findViewById(R.id.cet_refund_money)).setText("1000");
		((TextView) refund.findViewById(R.id.et_refund_reason)).setText("只完成了一部分");
		refund.findViewById(R.id.btn_submit).performClick();
		confirm();
		waitFor(() -> refund.isFinishing());
		assertEquals(1000, serviceOrder(1).get("refundMoney").getAsInt());
		// Once a refund has been asked, the order cannot be refunded again.
		assertFalse(serviceOrder(1).get("canRefund").getAsBoolean());
	}

	@Test
	public void salesAreListedAndSettled() throws Exception {
		ThirdServiceSaleRecordActivity sales = open(home(R.id.btn_home_0), "第三方服务记录", ThirdServiceSaleRecordActivity.class);
		PagedListAdapter<ServiceOrder> orders = rows(sales, R.id.lv_services, 3);
		// Three sold orders, with FW000006 first.
		assertEquals("FW000006", orders.getItem(0).getOrderCode());
		View settle = sales.findViewById(R.id.btn_deposit);
		// Settling stays disabled until a row is chosen.
		assertFalse(settle.isEnabled());
		((CheckBox) row(sales, R.id.lv_services, 1, R.id.cb_choose)).setChecked(true);
		((CheckBox) row(sales, R.id.lv_services, 2, R.id.cb_choose)).setChecked(true);
		// Ticking rows 1 and 2, which are orders 4 and 5 in the checks below, enables settling.
		assertTrue(settle.isEnabled());
		settle.performClick();
		confirm();
		waitForToast(sales.getString(R.string.deposit_apply_success));
		assertEquals("apply", serviceOrder(4).get("depositStatus").getAsString());
		assertEquals("apply", serviceOrder(5).get("depositStatus").getAsString());
		// Clicking a sold row starts no screen.
		row(sales, R.id.lv_services, 2, 0).performClick();
		assertNull(shadowOf(sales).getNextStartedActivity());
	}

	@Test
	public void pointRecordsAreListedAndPointsExchanged() throws Exception {
		HomeActivity home = home(R.id.btn_home_0);
		IntegralConsumeRecordActivity consumed = open(home, "消费积分记录", IntegralConsumeRecordActivity.class);
		// There are five point changes before filtering. The minus filter leaves two, the first a
		// 700-point deduction.
		PagedListAdapter<?> changes = rows(consumed, R.id.lv_record, 5);
		((ComboBox) consumed.findViewById(R.id.cb_change_types)).setValue("minus");
		consumed.findViewById(R.id.btn_search).performClick();
		waitFor(() -> changes.getCount() == 2);
		assertEquals("-700积分", text(row(consumed, R.id.lv_record, 0, R.id.tv_change_points)));

		IntegralRmbRecordActivity cashBack = open(home, "积分返现记录", IntegralRmbRecordActivity.class);
		rows(cashBack, R.id.lv_record, 2);
		// The second cash-back record shows ￥5.
		assertEquals("￥5", text(row(cashBack, R.id.lv_record, 1, R.id.tv_points_rmb)));

		PointExchangeActivity exchange = open(home, "积分兑换", PointExchangeActivity.class);
		// The exchange screen first loads the 300 consumable points.
		waitFor(() -> "300".equals(text(exchange, R.id.tv_consume_points)));
		((TextView) exchange.findViewById(R.id.et_exchange_points)).setText("200");
		exchange.findViewById(R.id.btn_confirm).performClick();
		// Exchanging 200 of 300 leaves 100, both on screen and in the customer record.
		waitFor(() -> "100".equals(text(exchange, R.id.tv_consume_points)));
		assertEquals(exchange.getString(R.string.note_exchange_success), ShadowToast.getTextOfLatestToast());
		assertEquals("14", text(exchange, R.id.tv_points_rmb));
		JsonObject customer = StubServer.find(stub.table("customers"), "customer_code", "C10001");
		assertEquals(100, customer.get("consumePoints").getAsInt());
		// integralRecords holds 7 entries after the exchange.
		assertEquals(7, stub.table("integralRecords").size());
	}

	@Test
	public void wrongInputIsRefusedAndServerRefusalsOrOutagesShown() throws Exception {
		HomeActivity home = home(R.id.btn_home_0);
		// own service: refused by the server, the buy screen closes
		ServiceListActivity layouts = open(home, "Layout设计", ServiceListActivity.class);
		rows(layouts, R.id.lv_services, 3);
		// Row 0 is the customer's own service. The server refuses it, and the buy screen closes
		// itself.
		row(layouts, R.id.lv_services, 0, R.id.btn_buy_service).performClick();
		BuyServiceActivity own = next(layouts, BuyServiceActivity.class);
		waitForToast("不能购买自己的服务");
		assertTrue(own.isFinishing());

		// money typed for a project: none is refused before any request
		row(layouts, R.id.lv_services, 1, R.id.btn_buy_service).performClick();
		BuyServiceActivity buy = next(layouts, BuyServiceActivity.class);
		waitFor(() -> "广州芯线设计".equals(text(buy, R.id.tv_facilitator)));
		// Confirm with no service money is refused on the device with a prompt.
		buy.findViewById(R.id.btn_confirm).performClick();
		assertEquals(buy.getString(R.string.tip_write_service_money), ShadowToast.getTextOfLatestToast());
		// The order count is kept, to show at the end that no order was created.
		int orders = stub.table("serviceOrders").size();
		((TextView) buy.findViewById(R.id.et_service_money)).setText("600");
		// For a project the total is the typed money itself, here 600.
		assertEquals("600", text(buy, R.id.tv_total_money));

		// refund above the order's total: the server's reason is shown
		ThirdServiceRecordActivity records = open(home, "历史服务记录", ThirdServiceRecordActivity.class);
		rows(records, R.id.lv_services, 4);
		// Row 3 of the unfiltered records is order 1, which is checked below.
		row(records, R.id.lv_services, 3, 0).performClick();
		ThirdServiceRecordDetailActivity detail = next(records, ThirdServiceRecordDetailActivity.class);
		// Waits for the details and for the refund button to be shown.
		waitFor(() -> text(detail, R.id.tv_order_code).length() > 0
				&& detail.findViewById(R.id.btn_refund).getVisibility() == View.VISIBLE);
		detail.findViewById(R.id.btn_refund).performClick();
		ThirdServiceRefundApplyActivity refund = next(detail, ThirdServiceRefundApplyActivity.class);
		((TextView) refund.findViewById(R.id.cet_refund_money)).setText("5000");
		((TextView) refund.findViewById(R.id.et_refund_reason)).setText("不满意");
		refund.findViewById(R.id.btn_submit).performClick();
		confirm();
		// 5000 is above the order's total, so the server refuses with its reason, and the order
		// stays refundable.
		waitForToast("退款金额须大于0且不超过服务金额");
		assertTrue(serviceOrder(1).get("canRefund").getAsBoolean());

		// points: none typed is refused before any request, more than held by the server
		PointExchangeActivity exchange = open(home, "积分兑换", PointExchangeActivity.class);
		waitFor(() -> "300".equals(text(exchange, R.id.tv_consume_points)));
		// Confirm with no points typed is refused before any request.
		exchange.findViewById(R.id.btn_confirm).performClick();
		assertEquals(exchange.getString(R.string.prompt_exchange_points), ShadowToast.getTextOfLatestToast());
		((TextView) exchange.findViewById(R.id.et_exchange_points)).setText("301");
		// 301 is one more than the 300 held, and the server refuses it.
		exchange.findViewById(R.id.btn_confirm).performClick();
		waitForToast("可兑换的消费积分不足");

		// With the stub stopped, the same press fails with the communication error.
		stub.stop();
		exchange.findViewById(R.id.btn_confirm).performClick();
		waitForToast(exchange.getString(R.string.communicate_error));
		// None of the refused or failed steps changed the orders or the points.
		assertEquals(orders, stub.table("serviceOrders").size());
		assertEquals(300, StubServer.find(stub.table("customers"), "customer_code", "C10001").get("consumePoints")
				.getAsInt());
	}
}
