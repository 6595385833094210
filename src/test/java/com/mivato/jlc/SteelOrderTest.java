/*
 * Walks stencil orders end to end against the stub server. It fills and prices the order form,
 * uploads the file and saves, and meets the checks that first send the customer to the invoice
 * data or the pay password. It then covers the order list with details, cancel and audit, back
 * orders, receiver changes, schedules, PDF problems and confirmation, and refusals and a stopped
 * server. Screens come from the second home menu and are chained with StubbedApp.next. Answers of
 * pickers and child screens are fed back by hand through pick and returnTo, and outcomes are read
 * from the stub's JSON tables, which the tests also edit to set up each case.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mivato.jlc.entity.InvoiceType;
import com.mivato.jlc.entity.SteelInfo;
import com.mivato.jlc.entity.SteelOrderItem;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ExpressInfo;
import com.mivato.jlc.ui.HomeActivity;
import com.mivato.jlc.ui.InvoiceDetailsActivity;
import com.mivato.jlc.ui.MainActivity;
import com.mivato.jlc.ui.ModifyDefrayPasswordActivity;
import com.mivato.jlc.ui.PdfDealDetailActivity;
import com.mivato.jlc.ui.PdfProblemActivity;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.ui.SteelAddressEditActivity;
import com.mivato.jlc.ui.SteelAddressListActivity;
import com.mivato.jlc.ui.SteelBackOrderActivity;
import com.mivato.jlc.ui.SteelConfirmPdfActivity;
import com.mivato.jlc.ui.SteelOrderAuditActivity;
import com.mivato.jlc.ui.SteelOrderDetailsActivity;
import com.mivato.jlc.ui.SteelOrderDoneActivity;
import com.mivato.jlc.ui.SteelOrderIndexActivity;
import com.mivato.jlc.ui.SteelOrderListActivity;
import com.mivato.jlc.ui.SteelOrderSuccessActivity;
import com.mivato.jlc.ui.SteelScheduleDetailsActivity;
import com.mivato.jlc.ui.SteelScheduleListActivity;
import com.mivato.jlc.ui.SteelStandardListActivity;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Stencil orders: placing one, the order list and details, back orders, addresses, schedules and the PDF. */
@RunWith(RobolectricTestRunner.class)
public class SteelOrderTest extends StubbedApp {

	/** The stencil home menu's item (0: 钢网下单 ... 5: 确认PDF), opened from the main screen. */
	private <T extends Activity> T openMenu(int item, Class<T> screen) throws Exception {
		MainActivity main = startMain();
		main.findViewById(R.id.btn_home_2).performClick();
		HomeActivity home = next(main, HomeActivity.class);
		LinearLayout items = (LinearLayout) home.findViewById(R.id.ll_home);
		// Each row of ll_home holds one item here, and its first child is the touchable entry, so
		// item selects the row.
		View entry = ((LinearLayout) items.getChildAt(item)).getChildAt(0);
		// Only the press is sent, as for the home menu items elsewhere.
		entry.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		return next(home, screen);
	}

	/**
	 * Sends both press and release, unlike the home menu items, which get only the press.
	 */
	private static void touch(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** Hands what a picker the screen started would return back to the screen. */
	private static void pick(Activity screen, int resultCode, Intent data) throws Exception {
		// A one-slot array lets the lambda hand out the intent it took, since a lambda can capture
		// only effectively final locals.
		final Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the loop keeps the first intent
		// that shows up.
		waitFor(() -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
		// receiveResult matches the started intent to its request and calls the screen's
		// onActivityResult with the given code and data.
		shadowOf(screen).receiveResult(started[0], resultCode, data);
	}

	/** Hands the result of a finished screen back to the screen that started it. */
	private static void returnTo(Activity parent, Activity child) {
		// The child must have finished itself, so that its result code and result intent are the
		// ones it set.
		assertTrue(child.isFinishing());
		// The child's own launch intent identifies the request, so the parent takes the result as
		// the answer to what it started.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private static String text(View list, int row, int id) {
		// getChildAt counts laid-out children, not adapter positions, so the list must have been
		// laid out first, as rows does.
		return ((TextView) ((ListView) list).getChildAt(row).findViewById(id)).getText().toString();
	}

	private static ExpressInfo express(String province, String company, String label) {
		ExpressInfo express = new ExpressInfo();
		express.setProvinceValue(province);
		express.setCompanyValue(company);
		express.setCompanyLabel(label);
		return express;
	}


	/** Moves the stencil orders' dates to now, a minute apart in the order given, so the lists' default dates hold them. */
	private void today(int... orderIds) {
		// For today(1, 2, 3), order 1 is dated now, order 2 one minute earlier and order 3 two
		// minutes earlier, so a list sorted newest first shows them in that order.
		long now = System.currentTimeMillis();
		for (int i = 0; i < orderIds.length; i++) {
			// Edits the order object in the stub table in place, and the next list request is
			// expected to carry the new date.
			StubServer.find(stub.table("steelOrders"), "orderId", String.valueOf(orderIds[i])).addProperty("orderDate",
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now - i * 60000L)));
		}
	}

	/** The list's rows once that many have loaded. */
	private static ListView rows(Activity screen, int id, int count) throws Exception {
		final ListView list = (ListView) screen.findViewById(id);
		// Footer rows such as a load-more row are subtracted, so only records are counted.
		waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == count);
		// A ListView creates row views only during layout. Measuring and laying it out at 480 by
		// 2000 pixels gives room for every row the tests expect, so getChildAt returns them.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list;
	}

	private static JsonObject order(StubServer stub, int orderId) {
		// orderId is matched as a string.
		return StubServer.find(stub.table("steelOrders"), "orderId", String.valueOf(orderId));
	}

	private static void toast(Activity screen, int message) throws Exception {
		// The message id is resolved on each poll and compared with the text of the latest toast.
		waitFor(() -> screen.getString(message).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The order form with its first standard, two stencils, their processes and an express in the province. */
	private SteelOrderIndexActivity orderForm() throws Exception {
		// The receipt title is filled from the server, so its text marks the form as loaded.
		final SteelOrderIndexActivity index = openMenu(0, SteelOrderIndexActivity.class);
		waitFor(() -> text(index, R.id.txt_receipt_title).length() > 0);
		touch(index.findViewById(R.id.tr_standard));
		final SteelStandardListActivity standards = next(index, SteelStandardListActivity.class);
		final LinearLayout list = (LinearLayout) standards.findViewById(R.id.ll_standard);
		// The standard list is expected to hold four rows once it has loaded.
		waitFor(() -> list.getChildCount() == 4);
		// The second child of the first row is the touchable standard, and it gets both press and
		// release.
		touch(((LinearLayout) list.getChildAt(0)).getChildAt(1));
		// The standards screen finishes with its choice, and that choice is handed back to the
		// form.
		returnTo(index, standards);
		((EditText) index.findViewById(R.id.txt_steel_number)).setText("2");
		((ComboBox) index.findViewById(R.id.cb_packing_type)).setValue("纸箱包装");
		((ComboBox) index.findViewById(R.id.cb_polishing_process)).setValue("电解抛光");
		((ComboBox) index.findViewById(R.id.cb_steel_purpose)).setValue("锡膏印刷");
		((ComboBox) index.findViewById(R.id.cb_need_mark)).setValue("Mark点半刻");
		((ComboBox) index.findViewById(R.id.cb_project_desire)).setValue("normal");
		// The express row starts a picker, and pick answers it with result code 1001 and an
		// express for province in with normal delivery.
		touch(index.findViewById(R.id.tr_express));
		pick(index, 1001, new Intent().putExtra("express", express("in", "express_normal", "普通快递")));
		return index;
	}

	@Test
	public void placeAStencilOrderWithItsFile() throws Exception {
		final SteelOrderIndexActivity index = orderForm();
		// The receipt title and the receiver come from the stub's data for the handed-over
		// account.
		assertEquals("深圳市示例电子有限公司", text(index, R.id.txt_receipt_title));
		assertEquals("张三", text(index, R.id.tv_receiver_name));
		assertEquals("370*470mm(有效面积190*290mm)", text(index, R.id.tv_standard));
		// Pricing passes every check and opens the done screen.
		index.findViewById(R.id.btn_calculate).performClick();

		final SteelOrderDoneActivity done = next(index, SteelOrderDoneActivity.class);
		// The money comes from a request, so the express money's text marks the reply as rendered.
		waitFor(() -> text(done, R.id.tv_express_money).length() > 0);
		assertEquals("￥100", text(done, R.id.tv_online_money));
		assertEquals("￥10", text(done, R.id.tv_express_money));

		File file = File.createTempFile("board", ".zip");
		// 20000 zero bytes give the upload a non-empty file of a fixed size.
		Files.write(file.toPath(), new byte[20000]);
		// Pressing the file row starts the file picker, whose answer pick supplies.
		done.findViewById(R.id.aw_file).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		pick(done, 1001, new Intent().putExtra("file", file.getPath()));
		done.findViewById(R.id.btn_save).performClick();
		// Saving asks for confirmation first.
		confirm();
		next(done, SteelOrderSuccessActivity.class);

		// The saved order is found by the temp file's name, which createTempFile makes unique.
		JsonObject order = StubServer.find(stub.table("steelOrders"), "steelFileName", file.getName());
		assertEquals("待审核", order.get("orderStatus").getAsString());
		// The amount is the online money plus the express money: 100 + 10 = 110.
		assertEquals(110, order.get("amount").getAsInt());
		assertEquals(2, order.get("steelNumber").getAsInt());
		assertEquals("normal", order.get("projectDesire").getAsString());
	}

	@Test
	public void theOrderCheckAsksForTheInvoiceDataAndThePayPassword() throws Exception {
		// a VAT invoice, while the saved invoice data lacks the bank and the pay password lacks
		SteelOrderIndexActivity index = orderForm();
		// The invoice toggle starts a picker for the invoice type.
		touch(index.findViewById(R.id.ic_is_invoice));
		// The chosen type is built from JSON with the shared Gson, with the code zzhi_month.
		pick(index, 1001, new Intent().putExtra("invtype", RequestDispatcher.GSON.fromJson("{\"code\": \"zzhi_month\"}", InvoiceType.class)));
		JsonObject invoice = StubServer.find(stub.table("invoiceInfos"), "customer_code", "C10001");
		// Without bank, the saved invoice data is incomplete for this invoice type.
		invoice.remove("bank");
		JsonObject account = StubServer.find(stub.table("imprestAccounts"), "customer_code", "C10001");
		// Without payPassword, the prepaid account has no pay password.
		account.remove("payPassword");
		index.findViewById(R.id.btn_calculate).performClick();
		// Incomplete invoice data sends the customer to the invoice details screen, with a toast
		// that says why.
		next(index, InvoiceDetailsActivity.class);
		toast(index, R.string.note_perfect_invoice);

		// Restoring the bank clears the first check, so the next press meets the pay password
		// check.
		invoice.addProperty("bank", "招商银行深圳科技园支行");
		index.findViewById(R.id.btn_calculate).performClick();
		next(index, ModifyDefrayPasswordActivity.class);
		toast(index, R.string.note_set_defray_password);

		account.addProperty("payPassword", "666888");
		// With both present, the pricing goes through.
		index.findViewById(R.id.btn_calculate).performClick();
		next(index, SteelOrderDoneActivity.class);
	}

	@Test
	public void orderListDetailsCancelAndAudit() throws Exception {
		// Orders 1, 2 and 3 are dated into the list's default range, with order 1 newest.
		today(1, 2, 3);
		final SteelOrderListActivity list = openMenu(2, SteelOrderListActivity.class);
		final ListView rows = rows(list, R.id.lv_order, 3);
		// The last row, order 3 by date, offers the confirm action that is used at the end.
		assertEquals("确认订单", ((Button) rows.getChildAt(2).findViewById(R.id.btn_order_action)).getText().toString());

		rows.getChildAt(0).performClick();
		final SteelOrderDetailsActivity details = next(list, SteelOrderDetailsActivity.class);
		waitFor(() -> text(details, R.id.tv_steel_standard).length() > 0);
		// Order 1 has a file before the delete.
		assertEquals("led_top.zip", order(stub, 1).get("steelFileName").getAsString());
		details.findViewById(R.id.btn_delete_file).performClick();
		confirm();
		toast(details, R.string.note_delete_success);
		// Deleting the file leaves an empty name, not a removed field.
		assertEquals("", order(stub, 1).get("steelFileName").getAsString());
		details.findViewById(R.id.btn_cancel).performClick();
		confirm();
		// Cancelling closes the details screen once the reply arrives.
		waitFor(() -> details.isFinishing());
		assertEquals("已取消", order(stub, 1).get("orderStatus").getAsString());
		// The closed details are handed back to the list, which then reloads.
		returnTo(list, details);
		// Waits until adapter item 0 holds the new status, then lays the list out again through
		// rows so that row 0's view shows it.
		waitFor(() -> "已取消".equals(((SteelInfo) rows.getAdapter().getItem(0)).getOrderStatus()));
		rows(list, R.id.lv_order, 3);
		assertEquals("已取消", text(rows, 0, R.id.tv_order_status));

		// Order 3's action asks first and then opens the audit screen.
		rows.getChildAt(2).findViewById(R.id.btn_order_action).performClick();
		confirm();
		final SteelOrderAuditActivity audit = next(list, SteelOrderAuditActivity.class);
		// The audit result is loaded from the server, hence the wait on its text.
		waitFor(() -> text(audit, R.id.tv_audit_result).startsWith("钢网尺寸"));
		assertEquals("王五", text(audit, R.id.tv_receiver_name));
	}

	@Test
	public void backOrderPlacesTheFinishedOrderAgain() throws Exception {
		// Only order 6 is dated into range, so it is the one row expected in the back order list.
		today(6);
		SteelBackOrderActivity backOrders = openMenu(1, SteelBackOrderActivity.class);
		rows(backOrders, R.id.lv_back_order, 1).getChildAt(0).findViewById(R.id.btn_back_order).performClick();
		// The back order opens the form prefilled from order 6, including its standard.
		final SteelOrderIndexActivity index = next(backOrders, SteelOrderIndexActivity.class);
		waitFor(() -> text(index, R.id.txt_receipt_title).length() > 0);
		assertEquals("370*470mm(有效面积190*290mm)", text(index, R.id.tv_standard));
		((EditText) index.findViewById(R.id.txt_steel_number)).setText("3");
		touch(index.findViewById(R.id.tr_express));
		// This time a fast express, with three stencils.
		pick(index, 1001, new Intent().putExtra("express", express("in", "express_fast", "特快专递")));
		index.findViewById(R.id.btn_calculate).performClick();

		final SteelOrderDoneActivity done = next(index, SteelOrderDoneActivity.class);
		// The done screen shows the file carried over from order 6 instead of asking for one.
		assertEquals("keyboard.zip", text(done, R.id.tv_back_file_name));
		waitFor(() -> text(done, R.id.tv_online_money).length() > 0);
		done.findViewById(R.id.btn_save).performClick();
		confirm();
		next(done, SteelOrderSuccessActivity.class);

		// The new order is the one whose backOrderId refers to order 6.
		JsonObject order = StubServer.find(stub.table("steelOrders"), "backOrderId", "6");
		assertEquals(6, order.get("backOrderId").getAsInt());
		assertEquals("keyboard.zip", order.get("steelFileName").getAsString());
		// The amount the stub charges for three stencils with fast express.
		assertEquals(170, order.get("amount").getAsInt());
	}

	@Test
	public void changeTheReceiverOfAnOrder() throws Exception {
		// Only order 2 is dated into range, so it is the single row of the address list.
		today(2);
		final SteelAddressListActivity list = openMenu(4, SteelAddressListActivity.class);
		rows(list, R.id.lv_address, 1).getChildAt(0).performClick();
		final SteelAddressEditActivity edit = next(list, SteelAddressEditActivity.class);
		// The order code is loaded, so its text marks the edit screen as filled.
		waitFor(() -> text(edit, R.id.tv_order_code).length() > 0);
		assertEquals("张三", text(edit, R.id.txt_receiver_name));
		((EditText) edit.findViewById(R.id.txt_receiver_name)).setText("钱七");
		((EditText) edit.findViewById(R.id.txt_address_details)).setText("福田区深南大道8号");
		// Confirm asks first, and the screen closes after the stub has saved.
		edit.findViewById(R.id.btn_confirm).performClick();
		confirm();
		waitFor(() -> edit.isFinishing());

		// The new receiver is saved under receiverInfo, with the address as details.
		JsonObject receiver = order(stub, 2).getAsJsonObject("receiverInfo");
		assertEquals("钱七", receiver.get("receiverName").getAsString());
		assertEquals("福田区深南大道8号", receiver.get("details").getAsString());
		returnTo(list, edit);
		final ListView rows = (ListView) list.findViewById(R.id.lv_address);
		// Once the reload reaches the adapter, item 0 has the new name, and the row is laid out
		// again to read it.
		waitFor(() -> "钱七".equals(((SteelInfo) rows.getAdapter().getItem(0)).getReceiverInfo().getReceiverName()));
		assertEquals("钱七", text(rows(list, R.id.lv_address, 1), 0, R.id.tv_receiver_name));
	}

	@Test
	public void scheduleListAndDetails() throws Exception {
		// Orders 5, 6 and 1 are dated into range, but only two rows are expected, so one of them
		// is not listed.
		today(5, 6, 1);
		SteelScheduleListActivity list = openMenu(3, SteelScheduleListActivity.class);
		rows(list, R.id.lv_steel_schedule, 2).getChildAt(0).performClick();
		final SteelScheduleDetailsActivity details = next(list, SteelScheduleDetailsActivity.class);
		waitFor(() -> text(details, R.id.tv_order_code).length() > 0);
		assertEquals("main_board.zip", text(details, R.id.tv_pcb_file));
		assertEquals("生产中", text(details, R.id.tv_produce_status));
		// The production section is expected to hold three child views.
		assertEquals(3, ((LinearLayout) details.findViewById(R.id.ll_produce)).getChildCount());
	}

	@Test
	public void reportAProblemWithThePdfThenConfirmIt() throws Exception {
		today(4, 5);
		// Orders 4 and 5 are dated into range and are expected as the two rows.
		final SteelConfirmPdfActivity pdfs = openMenu(5, SteelConfirmPdfActivity.class);
		ListView rows = rows(pdfs, R.id.lv_order, 2);
		// Row 0 is order 4, whose problem is stored under id 4 below.
		rows.getChildAt(0).findViewById(R.id.btn_submit).performClick();
		PdfProblemActivity problem = next(pdfs, PdfProblemActivity.class);
		((EditText) problem.findViewById(R.id.txt_remark)).setText("焊盘开口偏小");
		problem.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> problem.isFinishing());
		// The remark is stored in steelPdfProblems under id 4.
		assertEquals("焊盘开口偏小", StubServer.find(stub.table("steelPdfProblems"), "id", "4").get("remark").getAsString());
		returnTo(pdfs, problem);

		// The same row's confirm asks first. Then order 4 is marked as confirmed and its status
		// changes.
		rows.getChildAt(0).findViewById(R.id.btn_confirm).performClick();
		confirm();
		toast(pdfs, R.string.note_confirm_pdf);
		assertEquals("yes", order(stub, 4).get("confirmStatus").getAsString());
		assertEquals("生产中", order(stub, 4).get("orderStatus").getAsString());

		rows.getChildAt(0).findViewById(R.id.tr_orderDetails).performClick();
		PdfDealDetailActivity deal = next(pdfs, PdfDealDetailActivity.class);
		// The deal records list two entries, and the second ends with the problem just reported.
		ListView records = rows(deal, R.id.lv_deal, 2);
		assertTrue(((TextView) records.getChildAt(1).findViewById(R.id.tv_text)).getText().toString().endsWith("焊盘开口偏小"));
	}

	@Test
	public void rulesRefusalsAndALostServer() throws Exception {
		final SteelOrderIndexActivity index = openMenu(0, SteelOrderIndexActivity.class);
		waitFor(() -> text(index, R.id.txt_receipt_title).length() > 0);
		// Pricing with no stencil count is refused on the device: a prompt, and no screen is
		// started.
		index.findViewById(R.id.btn_calculate).performClick();
		assertEquals(index.getString(R.string.prompt_steel_number), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(index).getNextStartedActivity());

		// The PDF problem screen is built directly, with order 4 read from the stub through Gson
		// as its pdf extra.
		Intent pdf = new Intent().putExtra("pdf", RequestDispatcher.GSON.fromJson(order(stub, 4), SteelOrderItem.class));
		PdfProblemActivity problem = Robolectric.buildActivity(PdfProblemActivity.class, pdf).setup().get();
		problem.findViewById(R.id.btn_submit).performClick();
		// An empty remark is refused before any request, so the problem table keeps its three
		// entries.
		assertEquals(problem.getString(R.string.prompt_pdf_problem), ShadowToast.getTextOfLatestToast());
		assertEquals(3, stub.table("steelPdfProblems").size());

		Intent confirming = new Intent().putExtra("orderId", "2");
		// The details screen is opened directly for order 2, whose status the delete below must
		// leave unchanged.
		final SteelOrderDetailsActivity details = Robolectric.buildActivity(SteelOrderDetailsActivity.class, confirming).setup().get();
		waitFor(() -> text(details, R.id.tv_steel_standard).length() > 0);
		details.findViewById(R.id.btn_delete).performClick();
		confirm();
		// The server refuses to delete an order in this status, and its message is shown as a
		// toast.
		waitFor(() -> "只能删除待审核或已撤销的订单".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("请确认", order(stub, 2).get("orderStatus").getAsString());

		// With the stub stopped, the cancel request fails with a communication error toast, and
		// the screen stays open.
		stub.stop();
		details.findViewById(R.id.btn_cancel).performClick();
		confirm();
		toast(details, R.string.communicate_error);
		assertFalse(details.isFinishing());
	}
}
