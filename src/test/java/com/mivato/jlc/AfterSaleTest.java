/*
 * Drives the after-sale screens end to end under Robolectric against the stub server from
 * StubbedApp. Each test opens a screen from the home menu and waits for its list or details to
 * load. It then acts through clicks and typed text, and checks both the widgets and the stub's
 * JSON tables that the server writes. Helpers read list rows through the paged adapter and fill
 * the fields that PCB and stencil complaint forms share. Tests that use an order list's default
 * range must date the stub order to today before the screen opens. Results between screens are
 * handed back with receiveResult, so the receiving screen reacts as it would on a real device.
 */
package com.mivato.jlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mivato.jlc.ui.AfterSaleRemarkActivity;
import com.mivato.jlc.ui.CmplPcbDetailsActivity;
import com.mivato.jlc.ui.CmplPcbFillActivity;
import com.mivato.jlc.ui.CmplPcbOrderActivity;
import com.mivato.jlc.ui.CmplPcbRecordActivity;
import com.mivato.jlc.ui.CmplStaffDetailsActivity;
import com.mivato.jlc.ui.CmplStaffFillActivity;
import com.mivato.jlc.ui.CmplStaffRecordActivity;
import com.mivato.jlc.ui.CmplSteelDetailsActivity;
import com.mivato.jlc.ui.CmplSteelFillActivity;
import com.mivato.jlc.ui.CmplSteelOrderActivity;
import com.mivato.jlc.ui.CmplSteelRecordActivity;
import com.mivato.jlc.ui.HomeActivity;
import com.mivato.jlc.ui.QcLackDetailsActivity;
import com.mivato.jlc.ui.QcLackRecordActivity;
import com.mivato.jlc.ui.QcLackRefundActivity;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.ui.RefundRecordActivity;
import com.mivato.jlc.ui.adapter.PagedListAdapter;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.jlc.util.utils.DateUtils;
import com.mivato.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

/** After-sale: complaints of PCB and stencil orders and of staff, shortfall refunds, refund records and remarks. */
@RunWith(RobolectricTestRunner.class)
public class AfterSaleTest extends StubbedApp {

	/** The list's adapter, once it shows the number of rows given. */
	private static PagedListAdapter<?> rows(Activity screen, int list, int count) throws Exception {
		// The caller must pass the id of a ListView; any other view fails the cast.
		ListView view = (ListView) screen.findViewById(list);
		// The list wraps its adapter in a HeaderViewListAdapter, so the paged adapter is reached
		// through getWrappedAdapter; the cast fails if the list has no header or footer view.
		PagedListAdapter<?> adapter = (PagedListAdapter<?>) ((HeaderViewListAdapter) view.getAdapter()).getWrappedAdapter();
		// The wait is for the exact count, so a list that still holds an earlier or unfinished
		// load is not accepted.
		waitFor(() -> adapter.getCount() == count);
		return adapter;
	}

	/** Waits until the first load is done, so that a search that follows is the last reply. */
	private static void loaded() throws Exception {
		// The loading dialog stays up while a request is out. Once it is closed, the first load's
		// reply has arrived and cannot overwrite the results of a search made after it.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Row i of the list as the adapter binds it. */
	private static View row(Activity screen, int list, int count, int i) throws Exception {
		// Passing a null convertView makes the adapter bind a fresh row for position i, so its
		// fields can be read without the list laying itself out.
		return rows(screen, list, count).getView(i, null, (ListView) screen.findViewById(list));
	}

	/** Fills a PCB or stencil complaint form and sends it, the file (if chosen before) with it. */
	private static void fileComplaint(Activity fill, String subject, String content) throws Exception {
		type(fill, R.id.txt_complain_subject, subject);
		type(fill, R.id.txt_complain_content, content);
		type(fill, R.id.txt_linker_name, "张三");
		type(fill, R.id.txt_linker_phone, "13800000001");
		// Pressing the button alone sends nothing; confirm() then accepts the confirmation, and
		// only after that is the complaint posted.
		fill.findViewById(R.id.btn_confirm).performClick();
		confirm();
	}

	private static void waitForToast(Activity screen, int message) throws Exception {
		// The toast comes from an asynchronous reply, so the latest toast is polled until it
		// matches the resource text.
		waitFor(() -> screen.getString(message).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Dates the stub's order to today, so that the order list's default range (yesterday to today) holds it. */
	private void orderedToday(String table, String field, String id) {
		// This changes the stub's row in place, so it must run before the order screen opens and
		// makes its first request.
		StubServer.find(stub.table(table), field, id).addProperty("orderDate",
				DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
	}

	/**
	 * Returns the row that a submit has just appended. On an empty table rows.get(-1) throws
	 * IndexOutOfBoundsException.
	 */
	private JsonObject lastRow(String table) {
		JsonArray rows = stub.table(table);
		return rows.get(rows.size() - 1).getAsJsonObject();
	}

	@Test
	public void aPcbOrderComplaintIsFiledWithItsFileAndARepliedOneIsRated() throws Exception {
		// Without today's date, order 79501 would fall outside the default range and row(...)
		// would never see one row.
		orderedToday("pcbOrders", "produceOrderId", "79501");
		HomeActivity home = home(R.id.btn_home_0);
		CmplPcbOrderActivity orders = open(home, "PCB投诉申请", CmplPcbOrderActivity.class);
		// The default range holds exactly this one order, at position 0.
		View order = row(orders, R.id.lv_order, 1, 0);
		assertEquals("power_board.zip", text(order, R.id.tv_file_name));
		order.findViewById(R.id.btn_complain).performClick();

		CmplPcbFillActivity fill = next(orders, CmplPcbFillActivity.class);
		// A 20000-byte temporary file gives the form a real file of known size to upload; its
		// generated name is checked later against attachFile.
		File zip = File.createTempFile("gerber", ".zip");
		Files.write(zip.toPath(), new byte[20000]);
		// The attach area reacts to a touch-down, not a click, and starts the file picker for a
		// result.
		fill.findViewById(R.id.ll_attach).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Intent picker = shadowOf(fill).getNextStartedActivityForResult().intent;
		// The picker's reply is faked with request code 1001 and the chosen path in the "file"
		// extra.
		shadowOf(fill).receiveResult(picker, 1001, new Intent().putExtra("file", zip.getPath()));
		fileComplaint(fill, "焊盘脱落", "回流焊后两个焊盘脱落");
		// The form finishes only after the server has accepted the complaint.
		waitFor(fill::isFinishing);
		assertEquals(fill.getString(R.string.note_submit_success), ShadowToast.getTextOfLatestToast());
		// The new complaint is the last row, linked to the order by its order code and storing the
		// uploaded file's name.
		JsonObject filed = lastRow("complainDetails");
		assertEquals("焊盘脱落", filed.get("subject").getAsString());
		assertEquals(zip.getName(), filed.get("attachFile").getAsString());
		assertEquals("Y2611-9501", filed.getAsJsonObject("order").get("orderCode").getAsString());

		CmplPcbRecordActivity records = open(home, "PCB投诉记录", CmplPcbRecordActivity.class);
		assertEquals("焊盘脱落", text(row(records, R.id.lv_complain, 1, 0), R.id.tv_subject));
		// Moving the start date back to 2000-01-01 widens the search. The list then grows from 1
		// to 4 rows, and row 2 is an older complaint that has replies.
		type(records, R.id.db_complain_time_start, "2000-01-01");
		records.findViewById(R.id.btn_search).performClick();
		View replied = row(records, R.id.lv_complain, 4, 2);
		assertEquals("板子有短路", text(replied, R.id.tv_subject));
		replied.performClick();

		CmplPcbDetailsActivity details = next(records, CmplPcbDetailsActivity.class);
		// The details load after the screen opens, so the test waits for the subject before it
		// reads the replies.
		waitFor(() -> "板子有短路".equals(text(details, R.id.tv_complain_subject)));
		LinearLayout replies = (LinearLayout) details.findViewById(R.id.ll_reply_info);
		assertEquals(2, replies.getChildCount());
		assertEquals("确认为蚀刻问题，已安排重做。", text(replies.getChildAt(1), R.id.tv_content));
		LinearLayout options = (LinearLayout) details.findViewById(R.id.ll_judge_info);
		// The rating area holds five options. The first is chosen and confirmed, and the choice is
		// posted for complaint 1.
		assertEquals(5, options.getChildCount());
		options.getChildAt(0).findViewById(R.id.btn_choose).performClick();
		confirm();
		TextView judged = (TextView) details.findViewById(R.id.tv_judge_info);
		waitFor(() -> "满意".equals(judged.getText().toString()));
		// Once rated, the options are hidden, so a complaint cannot be rated twice from this
		// screen.
		assertEquals(View.GONE, options.getVisibility());
		assertEquals("满意", StubServer.find(stub.table("complainDetails"), "complainId", "1").get("judge").getAsString());
	}

	@Test
	public void aStencilOrderComplaintIsFiledAndShownInItsRecords() throws Exception {
		// Stencil order 9602 is dated into the default range, as in the PCB test.
		orderedToday("steelOrders", "orderId", "9602");
		HomeActivity home = home(R.id.btn_home_0);
		CmplSteelOrderActivity orders = open(home, "钢网投诉申请", CmplSteelOrderActivity.class);
		View order = row(orders, R.id.lv_order, 1, 0);
		assertEquals("G2612-9602", text(order, R.id.tv_order_code));
		order.findViewById(R.id.btn_complain).performClick();

		CmplSteelFillActivity fill = next(orders, CmplSteelFillActivity.class);
		fileComplaint(fill, "钢网厚度不对", "要 0.12mm，收到 0.15mm");
		waitFor(fill::isFinishing);
		JsonObject filed = lastRow("complainDetails");
		// Stencil complaints are stored with complainType 1002 and the order under steelInfo
		// rather than order.
		assertEquals(1002, filed.get("complainType").getAsInt());
		assertEquals("G2612-9602", filed.getAsJsonObject("steelInfo").get("orderCode").getAsString());
		// No file was chosen, so the posted complaint has no attachFile key at all.
		assertFalse(filed.has("attachFile"));

		CmplSteelRecordActivity records = open(home, "钢网投诉记录", CmplSteelRecordActivity.class);
		View complaint = row(records, R.id.lv_complain, 1, 0);
		assertEquals("G2612-9602", text(complaint, R.id.tv_order_code));
		complaint.performClick();
		CmplSteelDetailsActivity details = next(records, CmplSteelDetailsActivity.class);
		TextView file = (TextView) details.findViewById(R.id.tv_file_name);
		// The file name comes from the complaint's order on the server and is shown once the
		// details load.
		waitFor(() -> "steel_bottom.zip".equals(file.getText().toString()));
		assertEquals("待处理", text(details, R.id.tv_complain_status));
		// A complaint with no reply yet is pending, and its reply table is hidden.
		assertEquals(View.GONE, details.findViewById(R.id.tl_complain_reply).getVisibility());
	}

	@Test
	public void aStaffComplaintIsFiledAndTheRecordsOpenWithIt() throws Exception {
		CmplStaffFillActivity fill = open(home(R.id.btn_home_0), "员工投诉", CmplStaffFillActivity.class);
		type(fill, R.id.txt_complain_user, "赵工程师");
		type(fill, R.id.txt_complain_content, "文件问题三天没有答复");
		type(fill, R.id.txt_complain_advice, "一天内答复");
		type(fill, R.id.txt_linker_name, "张三");
		type(fill, R.id.txt_linker_phone, "13800000001");
		fill.findViewById(R.id.btn_confirm).performClick();
		confirm();

		// A successful staff complaint opens the staff records screen and clears the form behind
		// it.
		CmplStaffRecordActivity records = next(fill, CmplStaffRecordActivity.class);
		assertEquals("", ((EditText) fill.findViewById(R.id.txt_complain_user)).getText().toString());
		// The new complaint is first of the three rows, and its subject is the complained user.
		View complaint = row(records, R.id.lv_complain, 3, 0);
		assertEquals("赵工程师", text(complaint, R.id.tv_subject));
		assertEquals("赵工程师", lastRow("complainDetails").get("complainUser").getAsString());
		complaint.performClick();
		CmplStaffDetailsActivity details = next(records, CmplStaffDetailsActivity.class);
		TextView advice = (TextView) details.findViewById(R.id.tv_complain_advice);
		waitFor(() -> "一天内答复".equals(advice.getText().toString()));
	}

	@Test
	public void aShortfallIsRefundedAndTheRecordsShowItSettled() throws Exception {
		QcLackRecordActivity records = open(home(R.id.btn_home_0), "钢网差异/缺料", QcLackRecordActivity.class);
		View lacking = row(records, R.id.lv_lack, 2, 0);
		assertEquals("待处理", text(lacking, R.id.tv_settle_status));
		lacking.performClick();

		QcLackDetailsActivity details = next(records, QcLackDetailsActivity.class);
		TextView lackNumber = (TextView) details.findViewById(R.id.tv_lack_number);
		// Waiting for the lack number shows that the details have loaded before a settle type is
		// chosen.
		waitFor(() -> "3".equals(lackNumber.getText().toString()));
		LinearLayout types = (LinearLayout) details.findViewById(R.id.ll_type);
		assertEquals("退款", text(types.getChildAt(0), R.id.tv_label));
		types.getChildAt(0).findViewById(R.id.btn_choose).performClick();

		QcLackRefundActivity refund = next(details, QcLackRefundActivity.class);
		LinearLayout refundTypes = (LinearLayout) refund.findViewById(R.id.ll_type);
		// The refund types arrive from the server; the first of the three is taken with a
		// lifted-finger touch.
		waitFor(() -> refundTypes.getChildCount() == 3);
		refundTypes.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		type(refund, R.id.txt_remark, "尽快退款");
		refund.findViewById(R.id.btn_confirm).performClick();
		confirm();
		waitFor(refund::isFinishing);
		JsonObject refunded = lastRow("refundRecords");
		// The posted record carries the refund money and the chosen type's label as text.
		assertEquals("90.00", refunded.get("refundMoney").getAsString());
		assertEquals("退回预存款", refunded.get("refundType").getAsString());

		// The refund screen's result is handed to the details screen, which then shows the settle
		// result and hides the settle types.
		shadowOf(details).receiveResult(refund.getIntent(), shadowOf(refund).getResultCode(), shadowOf(refund).getResultIntent());
		TextView result = (TextView) details.findViewById(R.id.tv_settle_result);
		waitFor(() -> "退款 90.00 元，退回预存款".equals(result.getText().toString()));
		assertEquals(View.GONE, types.getVisibility());
		// Leaving the details sets its result. Handing that result to the records makes the list
		// reload, and row 0 then shows as settled.
		details.back();
		shadowOf(records).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
		waitFor(() -> "已处理".equals(text(row(records, R.id.lv_lack, 2, 0), R.id.tv_settle_status)));
	}

	@Test
	public void refundRecordsAndAfterSaleRemarksAreSearched() throws Exception {
		HomeActivity home = home(R.id.btn_home_0);
		RefundRecordActivity refunds = open(home, "退款记录", RefundRecordActivity.class);
		// The first load must finish before the search, or its late reply would replace the
		// filtered list.
		loaded();
		type(refunds, R.id.db_time_start, "2000-01-01");
		// The dates and the file-name filter narrow the list to the one refund whose file matches
		// "motor".
		type(refunds, R.id.txt_file_name, "motor");
		refunds.findViewById(R.id.btn_search).performClick();
		View refund = row(refunds, R.id.lv_refund_record, 1, 0);
		assertEquals("￥120.5", text(refund, R.id.tv_refund_money));
		assertEquals("退款中", text(refund, R.id.tv_refund_status));

		AfterSaleRemarkActivity remarks = open(home, "售后评价", AfterSaleRemarkActivity.class);
		loaded();
		type(remarks, R.id.db_order_date_start, "2000-01-01");
		((ComboBox) remarks.findViewById(R.id.cb_order_status)).setValue("no");
		remarks.findViewById(R.id.btn_search).performClick();
		// A remark row joins order code, time and status on one line, then the remark text on the
		// next.
		assertEquals("G2611-9601  2026-11-29 15:45  未处理\n希望钢网包装再加固一些",
				text(row(remarks, R.id.lv_remark, 1, 0), R.id.tv_text));
	}

	@Test
	public void formsAreCheckedAndServerRefusalsAndOutagesShown() throws Exception {
		// an empty required field is refused before any request
		CmplStaffFillActivity staff = open(home(R.id.btn_home_0), "员工投诉", CmplStaffFillActivity.class);
		type(staff, R.id.txt_complain_user, "赵工程师");
		// The count taken here is compared at the end, so neither the refused staff form nor the
		// refused PCB complaint may add a row.
		int complaints = stub.table("complainDetails").size();
		staff.findViewById(R.id.btn_confirm).performClick();
		// The content is empty, so a prompt toast is shown. No dialog at all means neither a
		// confirmation nor a loading dialog appeared.
		assertEquals(staff.getString(R.string.prompt_complain_content), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		// a refund needs its type
		Intent order = new Intent(RuntimeEnvironment.getApplication(), QcLackRefundActivity.class).putExtra("orderType", "2")
				.putExtra("customerOrderId", "69502").putExtra("produceOrderId", "79502").putExtra("settleType", "退款");
		QcLackRefundActivity refund = Robolectric.buildActivity(QcLackRefundActivity.class, order).setup().get();
		waitFor(() -> ((LinearLayout) refund.findViewById(R.id.ll_type)).getChildCount() == 3);
		refund.findViewById(R.id.btn_confirm).performClick();
		assertEquals(refund.getString(R.string.prompt_refund_type), ShadowToast.getTextOfLatestToast());

		// the server refuses a complaint of an order that is not the caller's
		Intent other = new Intent(RuntimeEnvironment.getApplication(), CmplPcbFillActivity.class)
				.putExtra("orderType", "1").putExtra("produceOrderId", "79504");
		CmplPcbFillActivity fill = Robolectric.buildActivity(CmplPcbFillActivity.class, other).setup().get();
		fileComplaint(fill, "孔径偏小", "装不进螺丝");
		// The server refuses order 79504. The form shows the server error and stays open, so the
		// user can change it.
		waitForToast(fill, R.string.system_server_error);
		assertFalse(fill.isFinishing());
		assertEquals(complaints, stub.table("complainDetails").size());

		// with the server down the list says so
		stub.stop();
		Intent records = new Intent(RuntimeEnvironment.getApplication(), CmplStaffRecordActivity.class);
		CmplStaffRecordActivity list = Robolectric.buildActivity(CmplStaffRecordActivity.class, records).setup().get();
		waitForToast(list, R.string.communicate_error);
	}
}
