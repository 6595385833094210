/*
 * Robolectric tests drive the PCB order screens of the second home menu against the stub server.
 * They cover the order list with its filters, paging, totals and checkout; editing; details with
 * cancel and delete; back orders; delivery addresses; production schedules; and the checks screens
 * make before and after asking the server. Lists first show only recent dates, so tests move stub
 * orders 101 to 110 to today before opening one. Menu items open by touch. Screens that start
 * payment or other forms are checked through the started intent. Results are handed back with
 * receiveResult so that a list reloads.
 */
package com.mivato.jlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mivato.jlc.entity.PcbOrder;
import com.mivato.jlc.logic.CacheQuery;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.ui.DefrayActivity;
import com.mivato.jlc.ui.HomeActivity;
import com.mivato.jlc.ui.MainActivity;
import com.mivato.jlc.ui.PcbAddressEditActivity;
import com.mivato.jlc.ui.PcbAddressListActivity;
import com.mivato.jlc.ui.PcbBackOrderActivity;
import com.mivato.jlc.ui.PcbOrderAuditActivity;
import com.mivato.jlc.ui.PcbOrderDetailsActivity;
import com.mivato.jlc.ui.PcbOrderEditActivity;
import com.mivato.jlc.ui.PcbOrderIndexActivity;
import com.mivato.jlc.ui.PcbOrderListActivity;
import com.mivato.jlc.ui.PcbPriceIndexActivity;
import com.mivato.jlc.ui.PcbProduceDetailsActivity;
import com.mivato.jlc.ui.PcbScheduleDetailsActivity;
import com.mivato.jlc.ui.PcbScheduleListActivity;
import com.mivato.jlc.ui.LogisticActivity;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.ui.SteelOrderIndexActivity;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.jlc.ui.module.DateBox;
import com.mivato.jlc.util.utils.DateUtils;
import com.mivato.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

/** PCB order management: the order list, editing, details, back orders, delivery addresses and production. */
@RunWith(RobolectricTestRunner.class)
public class PcbOrderManagementTest extends StubbedApp {

	/** A day counted back from today, as the screens' date boxes hold it. */
	private static String day(int back) {
		// DateUtils.addDays with a negative count goes back that many days from now. Formatting as
		// yyyy-MM-dd matches what the date boxes hold, so day(0) is today.
		return DateUtils.format(DateUtils.addDays(new Date(), -back), "yyyy-MM-dd");
	}

	/** The stub's PCB orders 101-110 placed today (the lists show yesterday and today at first). */
	private void dateOrdersToday() {
		for (int id = 101; id <= 110; id++) {
			// The 09:00 time on today's date keeps these orders inside the range the lists ask for
			// when they open.
			order(String.valueOf(id)).addProperty("orderDate", day(0) + " 09:00:00");
		}
	}

	/** The order list from its home menu item, showing the account's 9 orders of today. */
	private PcbOrderListActivity openOrderList() throws Exception {
		// This must run before the list opens, because the list asks for its rows as soon as it
		// starts.
		dateOrdersToday();
		// Item 3 of the PCB home menu is the order list.
		PcbOrderListActivity list = openFromHome(3, PcbOrderListActivity.class);
		ListView orders = (ListView) list.findViewById(R.id.lv_order);
		// Waiting for 9 rows means the first page has arrived before a test clicks any row.
		waitFor(() -> rows(orders) == 9);
		return list;
	}

	/**
	 * Looks an order up by customerOrderId in pcbOrders. Once the order is deleted it finds none,
	 * as the delete test checks.
	 */
	private JsonObject order(String id) {
		return StubServer.find(stub.table("pcbOrders"), "customerOrderId", id);
	}

	/** The PCB/SMT home menu (home_array_1), opened from the main screen. */
	private HomeActivity pcbHome() throws Exception {
		// btn_home_1 on the main screen opens the PCB home menu.
		MainActivity main = startMain();
		main.findViewById(R.id.btn_home_1).performClick();
		return next(main, HomeActivity.class);
	}

	/** Opens the item of the home menu at this index. */
	private static <T extends Activity> T open(HomeActivity home, int index, Class<T> screen) throws Exception {
		// ll_home holds one row layout per menu item, and the first child of each row is the item
		// that reacts to touch.
		View item = ((LinearLayout) ((LinearLayout) home.findViewById(R.id.ll_home)).getChildAt(index)).getChildAt(0);
		// The item starts its screen on ACTION_DOWN, so a touch is dispatched instead of
		// performClick.
		touch(item, MotionEvent.ACTION_DOWN);
		return next(home, screen);
	}

	private <T extends Activity> T openFromHome(int index, Class<T> screen) throws Exception {
		return open(pcbHome(), index, screen);
	}

	private static void touch(View view, int action) {
		// The event has down time, event time and coordinates of zero and carries only the given
		// action.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	/** The intent an activity started last, without starting the screen. */
	private static Intent started(Activity from) throws Exception {
		// A one-element array lets the lambda store the intent, since lambdas capture only
		// effectively final locals. getNextStartedActivity takes each intent off the queue, so
		// each call of started sees a newer one.
		Intent[] intent = new Intent[1];
		waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
		return intent[0];
	}

	@Test
	public void orderListFiltersPagesTotalsAndPays() throws Exception {
		dateOrdersToday();
		// Moving 108 ten days back leaves 8 of the account's orders on today. With the nine copies
		// of 104 added below, today's list holds 17: 10 on the first page and 7 on the second.
		order("108").addProperty("orderDate", day(10) + " 09:00:00");
		for (int i = 1; i <= 9; i++) {
			JsonObject copy = order("104").deepCopy();
			// The copies get ids 201 to 209 and keep 104's other fields, such as its account, date
			// and status.
			copy.addProperty("customerOrderId", 200 + i);
			stub.table("pcbOrders").add(copy);
		}
		PcbOrderListActivity list = openFromHome(3, PcbOrderListActivity.class);
		ListView orders = (ListView) list.findViewById(R.id.lv_order);
		// today's 17 orders of this account, 10 a page
		waitFor(() -> rows(orders) == 10);
		// With 10 rows loaded, the adapter's position 10 is the footer, a load-more row that stays
		// visible while more orders remain.
		View more = ((HeaderViewListAdapter) orders.getAdapter()).getView(10, null, orders);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		waitFor(() -> rows(orders) == 17);

		// finished orders of the last 20 days
		((ComboBox) list.findViewById(R.id.cb_order_status)).setValue("5");
		((DateBox) list.findViewById(R.id.db_order_date_start)).setText(day(20));
		// Status 5, with a start 20 days back, reaches 108, which is now 10 days old. Two finished
		// orders match.
		list.findViewById(R.id.btn_search).performClick();
		waitFor(() -> rows(orders) == 2);
		assertEquals("motor_ctrl.rar", ((TextView) row(orders, 1).findViewById(R.id.tv_file_name)).getText().toString());

		((ComboBox) list.findViewById(R.id.cb_order_status)).setValue("2");
		list.findViewById(R.id.btn_search).performClick();
		// Status 2 leaves three orders. Ticking the first two sums their amounts to 205.50 and
		// puts the count on the checkout button. endsWith skips the currency prefix.
		waitFor(() -> rows(orders) == 3);
		row(orders, 0).findViewById(R.id.tr_check).performClick();
		row(orders, 1).findViewById(R.id.tr_check).performClick();
		assertTrue(text(list, R.id.tv_total_money).endsWith("205.50"));
		assertEquals(list.getString(R.string.text_checkout) + " (2)", text(list, R.id.btn_confirm));

		// the second order has an audit result: it is shown first
		list.findViewById(R.id.btn_confirm).performClick();
		// Checking out 101 and 102 opens the audit screen for 102 first, because it carries an
		// audit result.
		confirm();
		PcbOrderAuditActivity audit = next(list, PcbOrderAuditActivity.class);
		assertEquals("102", audit.getIntent().getStringExtra("customerOrderId"));
		waitFor(() -> "板厚改为1.2mm，价格已调整".equals(text(audit, R.id.tv_audit_result)));

		// Unticking row 1 leaves 101 alone. Checkout then starts the pay screen with its id, and
		// the stub gives the order a confirmTime.
		row(orders, 1).findViewById(R.id.tr_check).performClick();
		list.findViewById(R.id.btn_confirm).performClick();
		Intent pay = started(list);
		assertEquals(DefrayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("101", pay.getStringExtra("orderId"));
		assertTrue(order("101").has("confirmTime"));
		// the pay screen prices the order handed on
		DefrayActivity defray = Robolectric.buildActivity(DefrayActivity.class, pay).setup().get();
		// Built by hand from that intent, the pay screen prices 101 at ￥120.00.
		waitFor(() -> "￥120.00".equals(text(defray, R.id.tv_month_money)));

		// a stencil order from the ticked order
		list.findViewById(R.id.btn_make_steel).performClick();
		// The stencil button hands the ticked order's file name to the stencil order form, without
		// the test running that form.
		Intent steel = started(list);
		assertEquals(SteelOrderIndexActivity.class.getName(), steel.getComponent().getClassName());
		assertEquals("power_board.zip", steel.getStringExtra("pcbFileNames"));
	}
	@Test
	public void editingAnOrderSavesItsCountAndPrice() throws Exception {
		PcbOrderListActivity list = openOrderList();
		ListView orders = (ListView) list.findViewById(R.id.lv_order);
		// Row 3 is order 104, usb_hub.zip, with a count of 5.
		row(orders, 3).findViewById(R.id.tr_check).performClick();
		list.findViewById(R.id.btn_update_order).performClick();
		PcbOrderEditActivity edit = next(list, PcbOrderEditActivity.class);
		assertEquals("usb_hub.zip", text(edit, R.id.tv_pcb_file));
		assertEquals("5", text(edit, R.id.txt_count));

		((EditText) edit.findViewById(R.id.txt_count)).setText("10");
		((EditText) edit.findViewById(R.id.txt_order_remark)).setText("加急");
		edit.findViewById(R.id.btn_confirm).performClick();
		confirm();
		waitFor(() -> edit.isFinishing());
		// RESULT_CODE_EDIT is what makes the list reload. Handing it back below refreshes row 3.
		assertEquals(PcbOrderEditActivity.RESULT_CODE_EDIT, shadowOf(edit).getResultCode());
		assertEquals("加急", order("104").get("orderRemark").getAsString());

		shadowOf(list).receiveResult(edit.getIntent(), PcbOrderEditActivity.RESULT_CODE_EDIT, null);
		// Details show 66 for 104 with a count of 5, so doubling the count shows ￥132.00 in the
		// row.
		waitFor(() -> "￥132.00".equals(((TextView) row(orders, 3).findViewById(R.id.tv_pay_money)).getText().toString()));
	}
	@Test
	public void orderDetailsCancelDeleteFileAndDelete() throws Exception {
		PcbOrderListActivity list = openOrderList();
		ListView orders = (ListView) list.findViewById(R.id.lv_order);
		// A click on the row itself opens details, whereas tr_check only ticks the row.
		row(orders, 3).performClick();
		PcbOrderDetailsActivity details = next(list, PcbOrderDetailsActivity.class);
		waitFor(() -> "66元".equals(text(details, R.id.tv_total_money)));
		// The address line joins its parts with spaces, and the second part is the street.
		assertEquals("福田区深南大道1号", text(details, R.id.tv_address_details).split(" ")[1]);

		details.findViewById(R.id.btn_delete_file).performClick();
		confirm();
		waitForToast(details.getString(R.string.note_delete_success));
		// Deleting the file clears the order's fileName in the stub, while the order itself stays.
		assertEquals("", order("104").get("fileName").getAsString());
		details.findViewById(R.id.btn_cancel).performClick();
		confirm();
		waitFor(() -> details.isFinishing());
		// RESULT_CODE_HANDLE after a cancel makes the list reload, so row 3 then shows the
		// cancelled status.
		assertEquals(PcbOrderDetailsActivity.RESULT_CODE_HANDLE, shadowOf(details).getResultCode());
		assertEquals("已取消", order("104").get("orderStatus").getAsString());
		shadowOf(list).receiveResult(details.getIntent(), PcbOrderDetailsActivity.RESULT_CODE_HANDLE, null);
		waitFor(() -> "已取消".equals(((TextView) row(orders, 3).findViewById(R.id.tv_order_status)).getText().toString()));

		row(orders, 3).performClick();
		PcbOrderDetailsActivity again = next(list, PcbOrderDetailsActivity.class);
		// The stub refuses a second cancel with this message, and the screen stays open for
		// delete.
		again.findViewById(R.id.btn_cancel).performClick();
		confirm();
		waitForToast("订单已进入生产，不能撤销");
		again.findViewById(R.id.btn_delete).performClick();
		confirm();
		waitFor(() -> again.isFinishing());
		// After the delete, the order is gone from pcbOrders.
		assertNull(order("104"));
	}
	@Test
	public void backOrderOpensTheOrderFormWithTheFinishedOrder() throws Exception {
		dateOrdersToday();
		// older than the three months that the list shows first
		order("107").addProperty("orderDate", day(200) + " 09:00:00");
		PcbBackOrderActivity back = openFromHome(2, PcbBackOrderActivity.class);
		ListView orders = (ListView) back.findViewById(R.id.lv_back_order);
		waitFor(() -> rows(orders) > 0);
		((EditText) back.findViewById(R.id.et_pcb_file_name)).setText("driver");
		((ComboBox) back.findViewById(R.id.cb_order_date)).setValue("0");
		// The file name filter driver, with date choice 0, narrows the rows to 107's
		// led_driver.zip.
		back.findViewById(R.id.btn_search).performClick();
		waitFor(() -> rows(orders) == 1);
		assertEquals("led_driver.zip", ((TextView) row(orders, 0).findViewById(R.id.tv_file_name)).getText().toString());

		row(orders, 0).findViewById(R.id.btn_back_order).performClick();
		// The back-order button starts the PCB order form with the finished order serialized under
		// backOrderPcb. The order carries its id, file name and width.
		Intent form = started(back);
		assertEquals(PcbOrderIndexActivity.class.getName(), form.getComponent().getClassName());
		PcbOrder order = (PcbOrder) form.getSerializableExtra("backOrderPcb");
		assertEquals(Integer.valueOf(107), order.getBackOrder());
		assertEquals("led_driver.zip", order.getBackFileName());
		assertEquals(12, order.getWidth().intValue());
	}
	@Test
	public void deliveryAddressOfAnOrderIsChanged() throws Exception {
		dateOrdersToday();
		HomeActivity home = pcbHome();
		// the price screen fills the choice lists (express companies) as it opens
		open(home, 0, PcbPriceIndexActivity.class);
		waitFor(() -> !CacheQuery.queryItems(home, 11, 27, "in").isEmpty());
		// Item 5 of the menu is the address list, with one row for each of today's 9 orders.
		PcbAddressListActivity addresses = open(home, 5, PcbAddressListActivity.class);
		ListView orders = (ListView) addresses.findViewById(R.id.lv_address);
		waitFor(() -> rows(orders) == 9);
		row(orders, 0).performClick();
		PcbAddressEditActivity edit = next(addresses, PcbAddressEditActivity.class);
		EditText receiver = (EditText) edit.findViewById(R.id.txt_receiver_name);
		waitFor(() -> "张三".equals(receiver.getText().toString()));
		// The express box shows the name for the company value express_normal that order 101
		// holds. Saving keeps that value unchanged.
		assertEquals("普通快递", text(edit, R.id.cb_express));

		receiver.setText("王五");
		((EditText) edit.findViewById(R.id.txt_address_details)).setText("南山区科技园2号");
		edit.findViewById(R.id.btn_confirm).performClick();
		confirm();
		waitFor(() -> edit.isFinishing());
		// The receiver is saved into the order's receiverInfo in the stub.
		JsonObject saved = order("101").getAsJsonObject("receiverInfo");
		assertEquals("王五", saved.get("receiverName").getAsString());
		assertEquals("express_normal", order("101").getAsJsonObject("express").get("companyValue").getAsString());
		// Handing RESULT_CODE_EDIT back makes the list reload row 0 with the new address.
		shadowOf(addresses).receiveResult(edit.getIntent(), PcbAddressEditActivity.RESULT_CODE_EDIT, null);
		waitFor(() -> ((TextView) row(orders, 0).findViewById(R.id.tv_address_details)).getText().toString().contains("南山区科技园2号"));
	}
	@Test
	public void scheduleDetailsTraceTheParcelAndProductionShowsEachProduceOrder() throws Exception {
		dateOrdersToday();
		// Item 4 opens the schedule list with two orders, the second of them shipped.
		PcbScheduleListActivity schedules = openFromHome(4, PcbScheduleListActivity.class);
		ListView orders = (ListView) schedules.findViewById(R.id.lv_schedule);
		waitFor(() -> rows(orders) == 2);
		assertEquals("已发货", ((TextView) row(orders, 1).findViewById(R.id.tv_produce_status)).getText().toString());
		row(orders, 1).performClick();
		PcbScheduleDetailsActivity schedule = next(schedules, PcbScheduleDetailsActivity.class);
		// Details carry the parcel number and the inside number, and tv_view_express opens the
		// parcel trace.
		waitFor(() -> "SF1234567890".equals(text(schedule, R.id.tv_express_no)));
		assertEquals("JL5002", text(schedule, R.id.tv_inside_number));
		schedule.findViewById(R.id.tv_view_express).performClick();
		LogisticActivity logistic = next(schedule, LogisticActivity.class);
		assertEquals("特快专递", text(logistic, R.id.tv_logistic_company));
		LinearLayout things = (LinearLayout) logistic.findViewById(R.id.ll_things);
		// The trace has four entries, and the last one records the signature.
		waitFor(() -> things.getChildCount() == 4);
		assertTrue(((TextView) things.getChildAt(3).findViewById(R.id.tv_thing)).getText().toString().endsWith("已签收，签收人：张三"));

		// the production of an order, from its details
		Intent intent = new Intent().putExtra("orderType", "1").putExtra("customerOrderId", "105");
		// Details of order 105 are built directly, with orderType 1 and its id.
		PcbOrderDetailsActivity details = Robolectric.buildActivity(PcbOrderDetailsActivity.class, intent).setup().get();
		waitFor(() -> text(details, R.id.tv_total_money).length() > 0);
		// Unlike the menu items, ll_produce reacts to ACTION_UP, and it opens the production
		// screen.
		touch(details.findViewById(R.id.ll_produce), MotionEvent.ACTION_UP);
		PcbProduceDetailsActivity produce = next(details, PcbProduceDetailsActivity.class);
		LinearLayout produceOrders = (LinearLayout) produce.findViewById(R.id.ll_produce);
		// There are three produce orders. The first one's values are shown at first, and touching
		// the third switches the fields to its values.
		waitFor(() -> produceOrders.getChildCount() == 3);
		assertEquals("2", text(produce, R.id.tv_stencil_layer));
		touch(produceOrders.getChildAt(2), MotionEvent.ACTION_UP);
		waitFor(() -> "4".equals(text(produce, R.id.tv_stencil_layer)));
		assertEquals("2oz", text(produce, R.id.tv_copper_deep));

		// one order's schedule, asked for from its row in the order list, opens at once
		PcbOrderListActivity list = Robolectric.buildActivity(PcbOrderListActivity.class).setup().get();
		// Built without the menu, the list still shows today's 9 orders because dateOrdersToday
		// ran above.
		ListView listed = (ListView) list.findViewById(R.id.lv_order);
		waitFor(() -> rows(listed) == 9);
		// btn_order_action of row 4 opens the schedule list for that order alone.
		row(listed, 4).findViewById(R.id.btn_order_action).performClick();
		PcbScheduleListActivity one = next(list, PcbScheduleListActivity.class);
		// With a single order, the schedule list starts its details with wipId 5001 and finishes
		// itself.
		waitFor(() -> one.isFinishing());
		assertEquals("5001", started(one).getStringExtra("wipId"));
	}
	@Test
	public void rulesAndErrorsOfTheOrderScreens() throws Exception {
		PcbOrderListActivity list = openOrderList();
		ListView orders = (ListView) list.findViewById(R.id.lv_order);
		// With nothing ticked, checkout is refused with prompt_choose_limit before any request.
		list.findViewById(R.id.btn_confirm).performClick();
		assertEquals(list.getString(R.string.prompt_choose_limit), ShadowToast.getTextOfLatestToast());
		// a sample and a batch order are not paid together; an order not awaiting confirmation not at all
		row(orders, 0).findViewById(R.id.tr_check).performClick();
		row(orders, 2).findViewById(R.id.tr_check).performClick();
		list.findViewById(R.id.btn_confirm).performClick();
		// Rows 0 and 2 together are refused with prompt_pay_merge. Unticking 2 and ticking 3 then
		// gives prompt_not_allow_pay.
		assertEquals(list.getString(R.string.prompt_pay_merge), ShadowToast.getTextOfLatestToast());
		row(orders, 2).findViewById(R.id.tr_check).performClick();
		row(orders, 3).findViewById(R.id.tr_check).performClick();
		list.findViewById(R.id.btn_confirm).performClick();
		assertEquals(list.getString(R.string.prompt_not_allow_pay), ShadowToast.getTextOfLatestToast());

		// the server refuses to change an order in production
		list.findViewById(R.id.dc_checkall).performClick();
		// The second check-all click clears what the first one ticked, so only row 4 is ticked
		// next.
		list.findViewById(R.id.dc_checkall).performClick();
		row(orders, 4).findViewById(R.id.tr_check).performClick();
		list.findViewById(R.id.btn_update_order).performClick();
		// Row 4 is in production, so the server answers the update with this message.
		waitForToast("只有待审核和请确认的订单可以修改");

		// an empty count is refused before any request
		Intent intent = new Intent().putExtra("pcb", RequestDispatcher.GSON.fromJson(order("104"), PcbOrder.class));
		PcbOrderEditActivity edit = Robolectric.buildActivity(PcbOrderEditActivity.class, intent).setup().get();
		((EditText) edit.findViewById(R.id.txt_count)).setText("");
		edit.findViewById(R.id.btn_confirm).performClick();
		assertEquals(edit.getString(R.string.prompt_stencil_count), ShadowToast.getTextOfLatestToast());
		// getLatestDialog must be non-null here. It is no longer showing, so the empty count
		// started no request.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// a count longer than it can hold is cut where it is typed
		((EditText) edit.findViewById(R.id.txt_count)).setText("12345678901");
		// The count field holds at most 9 characters, so of 12345678901 only the first nine
		// remain.
		assertEquals("123456789", text(edit, R.id.txt_count));

		// searches start at most 60 days back
		((DateBox) list.findViewById(R.id.db_order_date_start)).setText(day(61));
		// day(61) is one day beyond the 60-day limit, so the search is refused with
		// date_search_limit before any request.
		list.findViewById(R.id.btn_search).performClick();
		assertEquals(list.getString(R.string.date_search_limit), ShadowToast.getTextOfLatestToast());

		stub.stop();
		((DateBox) list.findViewById(R.id.db_order_date_start)).setText(day(1));
		// With the server stopped, a valid start date gets past the limit check, and the search
		// fails with communicate_error.
		list.findViewById(R.id.btn_search).performClick();
		waitForToast(list.getString(R.string.communicate_error));
		// The rows already shown stay on screen, so the count is still 9.
		assertEquals(9, rows(orders));
	}
}
