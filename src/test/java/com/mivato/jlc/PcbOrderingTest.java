/*
 * Robolectric tests that walk the PCB pricing and ordering screens against the stub server. They
 * size a board, step through the option and picker screens, and compare fees, stored orders and
 * uploaded bytes with what the stub computes and keeps. Screens are chained with next, and each
 * picker's result is delivered by answer, so a form sees a choice only after answer has run. Rows,
 * checks and pickers are driven with tap, which sends raw touch events. Some tests edit stub
 * tables between calls so that the server's replies change.
 */
package com.mivato.jlc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mivato.jlc.entity.PcbOrder;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.StencilInfo;
import com.mivato.jlc.ui.AttachActivity;
import com.mivato.jlc.ui.ExpressActivity;
import com.mivato.jlc.ui.FileActivity;
import com.mivato.jlc.ui.InvoiceDetailsActivity;
import com.mivato.jlc.ui.InvoiceModifiedActivity;
import com.mivato.jlc.ui.InvoiceTypeActivity;
import com.mivato.jlc.ui.ModifyDefrayPasswordActivity;
import com.mivato.jlc.ui.PcbOrderDoneActivity;
import com.mivato.jlc.ui.PcbOrderIndexActivity;
import com.mivato.jlc.ui.PcbOrderListActivity;
import com.mivato.jlc.ui.PcbOrderLayerActivity;
import com.mivato.jlc.ui.PcbOrderNextActivity;
import com.mivato.jlc.ui.PcbOrderStencilActivity;
import com.mivato.jlc.ui.PcbOrderSuccessActivity;
import com.mivato.jlc.ui.PcbPriceDoneActivity;
import com.mivato.jlc.ui.PcbPriceIndexActivity;
import com.mivato.jlc.ui.PcbPriceNextActivity;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.ui.ScountActivity;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.jlc.ui.module.ImageCheck;

import com.mivato.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** PCB pricing and ordering: price a board, place an order with its file, an order's attachments. */
@RunWith(RobolectricTestRunner.class)
public class PcbOrderingTest extends StubbedApp {

	/** The screen that the home menu item with this label opens, from the first home menu. */
	private static <T extends Activity> T fromHome(String label, Class<T> screen) throws Exception {
		// Labels are matched among the items of the menu behind btn_home_1.
		return open(home(R.id.btn_home_1), label, screen);
	}

	/** Hands the picker's result back to the screen that started it. */
	private static void answer(Activity caller, Activity picker) {
		// Unlike a finish check, this hands back whatever result code and intent the picker has
		// set at that moment.
		shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
	}

	/** A finger down and up on the view: the rows, checks and pickers of these screens act on one or the other. */
	private static void tap(View view) {
		// Both events use time 0 and the point (0, 0), so only the action tells the down apart
		// from the up.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** Picks a new file, in the folder that FileActivity (started from the caller) shows, and hands it back. */
	private static void pickFile(Activity caller, String name, String content) throws Exception {
		FileActivity picker = next(caller, FileActivity.class);
		// txt_path shows the folder the browser lists; the file is written there so that it
		// appears when the list is refreshed.
		File file = new File(text(picker, R.id.txt_path), name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		picker.refresh();
		// the list lays out its new rows on the next frame
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ListView files = (ListView) picker.findViewById(R.id.lv_file);
		// Rows are matched by the full path that each ImageCheck shows as its label; if no row
		// matches, nothing is chosen before confirm.
		for (int i = 0; i < files.getChildCount(); i++) {
			if (file.getPath().equals(((ImageCheck) files.getChildAt(i).findViewById(R.id.ic_path)).getLabel())) {
				files.performItemClick(files.getChildAt(i), i, i);
			}
		}
		picker.findViewById(R.id.btn_confirm).performClick();
		answer(caller, picker);
	}

	/** Chooses the second company within the province for the order form. */
	private static void chooseExpress(PcbOrderNextActivity form) throws Exception {
		// A tap on the express row opens the company list.
		tap(form.findViewById(R.id.tr_express));
		final ExpressActivity express = next(form, ExpressActivity.class);
		final LinearLayout companies = (LinearLayout) express.findViewById(R.id.ll_express_companys);
		waitFor(() -> companies.getChildCount() > 0);
		// Child 2 of the list is the choice that the order test later shows as 普通快递/省内.
		tap(companies.getChildAt(2));
		answer(form, express);
	}

	/** Waits for the layer choices, picks 2 layers and types the board's size in cm. */
	private static void size(Activity screen, String width, String length) throws Exception {
		final ComboBox layer = (ComboBox) screen.findViewById(R.id.cb_stencil_layer);
		// The combo has a value only once its choices have loaded, and the test waits for that.
		waitFor(() -> layer.getValue() != null);
		layer.setValue("2");
		type(screen, R.id.txt_stencil_width, width);
		type(screen, R.id.txt_stencil_length, length);
	}

	@Test
	public void pricingShowsTheFeesTheServerComputes() throws Exception {
		PcbPriceIndexActivity index = fromHome("PCB计价", PcbPriceIndexActivity.class);
		size(index, "10", "10");
		index.findViewById(R.id.btn_next).performClick();
		ScountActivity scount = next(index, ScountActivity.class);
		((GridView) scount.findViewById(R.id.grid_view)).performItemClick(null, 7, 7);
		// Grid position 7 hands back a count of 50.
		answer(index, scount);
		assertEquals("50", text(index, R.id.txt_stencil_count));

		index.findViewById(R.id.btn_next).performClick();
		final PcbPriceNextActivity options = next(index, PcbPriceNextActivity.class);
		final ComboBox delivery = (ComboBox) options.findViewById(R.id.cb_achieve_date);
		// The delivery combo fills after the options load.
		waitFor(() -> delivery.getValue() != null);
		// 0.5 m2 is a sample order: the panel count shows, delivery by the layers
		assertEquals(View.VISIBLE, options.findViewById(R.id.tr_number_item).getVisibility());
		assertEquals("48小时（常规）", delivery.getText().toString());

		options.findViewById(R.id.btn_calculate).performClick();
		final PcbPriceDoneActivity done = next(options, PcbPriceDoneActivity.class);
		waitFor(() -> text(done, R.id.tv_online_money).length() > 0);
		// engineering 50 + boards 0.5 m2 x 400 + test 50 x 0.05; express adds half the boards
		assertEquals("￥252.5", text(done, R.id.tv_online_money));
		// 10 x 10 cm x 50 boards is 5000 cm², or 0.5 m²; 0.5 x 400 = 200 for the boards, 50 + 200
		// + 2.5 = 252.5 online, and express adds 100, half of the board fee, giving 352.5.
		assertEquals("￥352.5", text(done, R.id.tv_express_money));
		TableLayout online = (TableLayout) done.findViewById(R.id.tl_online);
		assertEquals(6, online.getChildCount());
		// Row 2 of the online fee table is the board fee, and its name starts with 板费.
		assertTrue(((TextView) online.getChildAt(2).findViewById(R.id.tv_name)).getText().toString().startsWith("板费"));
	}

	/** The order form of 20 boards of 8 x 5 cm, with the invoice type at that place of the list and an express chosen. */
	private static PcbOrderNextActivity orderForm(int invoiceType) throws Exception {
		PcbOrderIndexActivity index = fromHome("PCB下单", PcbOrderIndexActivity.class);
		size(index, "8", "5");
		type(index, R.id.txt_stencil_count, "20");
		index.findViewById(R.id.btn_next).performClick();
		final PcbOrderNextActivity form = next(index, PcbOrderNextActivity.class);
		// The receipt title fills once the form has loaded the customer's data, so the form is
		// ready after this wait.
		waitFor(() -> text(form, R.id.txt_receipt_title).length() > 0);
		type(form, R.id.txt_stencil_number, "1");
		tap(form.findViewById(R.id.ic_is_invoice));
		final InvoiceTypeActivity invoices = next(form, InvoiceTypeActivity.class);
		final LinearLayout types = (LinearLayout) invoices.findViewById(R.id.ll_invoice);
		// The invoice screen lists five types, and the index passed in selects one of them.
		waitFor(() -> types.getChildCount() == 5);
		// Child 1 of each type row is the view that takes the tap.
		tap(((ViewGroup) types.getChildAt(invoiceType)).getChildAt(1));
		answer(form, invoices);
		chooseExpress(form);
		return form;
	}

	@Test
	public void theFormHandsOnTheSizesAndLayerRankThatItShows() throws Exception {
		PcbOrderIndexActivity index = fromHome("PCB下单", PcbOrderIndexActivity.class);
		size(index, "8", "5");
		((ComboBox) index.findViewById(R.id.cb_stencil_layer)).setValue("4");
		type(index, R.id.txt_stencil_count, "20");
		index.findViewById(R.id.btn_next).performClick();
		final PcbOrderNextActivity form = next(index, PcbOrderNextActivity.class);
		waitFor(() -> text(form, R.id.txt_receipt_title).length() > 0);
		type(form, R.id.txt_stencil_number, "1");
		// The express is chosen before the stencil and layer pickers are used.
		chooseExpress(form);

		// a panel made by the factory shows its sizes; single boards bring back the board's own
		StencilInfo panel = new StencilInfo();
		panel.setStencilType("stencilThree");
		panel.setStencilName("由工厂拼板，按拼板出货");
		panel.setBorder("no");
		panel.setNumberX(2);
		panel.setNumberY(2);
		panel.setTotalCount(5);
		panel.setLength(new BigDecimal("10"));
		panel.setWidth(new BigDecimal("16"));
		tap(form.findViewById(R.id.tr_stencil_info));
		PcbOrderStencilActivity picker = next(form, PcbOrderStencilActivity.class);
		// The stencil picker's result is delivered by hand: a 2 x 2 panel of 10 x 16 cm with a
		// total of 5.
		shadowOf(form).receiveResult(picker.getIntent(), PcbOrderStencilActivity.RESULT_CODE_STENCIL,
				new Intent().putExtra("stencil", panel));
		assertEquals("5", text(form, R.id.tv_stencil_count));
		tap(form.findViewById(R.id.tr_stencil_info));
		final PcbOrderStencilActivity types = next(form, PcbOrderStencilActivity.class);
		final LinearLayout options = (LinearLayout) types.findViewById(R.id.ll_stencil_a0);
		waitFor(() -> options.getChildCount() > 0);
		// The first option of the first group brings back the board's own count, 20, and length, 5
		// cm.
		tap(options.getChildAt(0));
		answer(form, types);
		assertEquals("20", text(form, R.id.tv_stencil_count));
		assertEquals("5cm", text(form, R.id.tv_stencil_length));

		// a 4-layer board asks for its layer order; the one shown is the one handed on
		form.findViewById(R.id.btn_calculate).performClick();
		final PcbOrderLayerActivity layers = next(form, PcbOrderLayerActivity.class);
		final LinearLayout ranks = (LinearLayout) layers.findViewById(R.id.ll_layer_0);
		waitFor(() -> ranks.getChildCount() > 0);
		tap(ranks.getChildAt(0));
		answer(form, layers);
		assertEquals("不需要指定层序，按文件中的层序生产", text(form, R.id.tv_layer_note));
		// Once a rank is set, calculate goes on to the done screen.
		form.findViewById(R.id.btn_calculate).performClick();
		PcbOrder order = (PcbOrder) next(form, PcbOrderDoneActivity.class).getIntent().getSerializableExtra("pcb");
		// The rank is read from the order's Gson JSON tree, so the value checked is the serialized
		// field.
		assertEquals("不需要指定层序，按文件中的层序生产",
				RequestDispatcher.GSON.toJsonTree(order).getAsJsonObject().get("layerRank").getAsString());
		assertEquals(20, order.getActualCount().intValue());
	}

	@Test
	public void anOrderWithItsFileIsStoredForTheOrderList() throws Exception {
		final PcbOrderNextActivity form = orderForm(1);
		// The receiver filled in is 张三.
		assertEquals("张三", text(form, R.id.tv_receiver_name));
		assertEquals(form.getString(R.string.label_order_examp), text(form, R.id.tv_order_type));
		// a VAT invoice brings the customer's saved invoice data into the form
		assertEquals(View.VISIBLE, form.findViewById(R.id.tl_invoice).getVisibility());
		assertEquals("91440300MA5DXXXX1K", text(form, R.id.txt_taxcode));
		assertEquals("普通快递/省内", text(form, R.id.tv_express));

		form.findViewById(R.id.btn_calculate).performClick();
		final PcbOrderDoneActivity done = next(form, PcbOrderDoneActivity.class);
		waitFor(() -> text(done, R.id.tv_online_money).length() > 0);
		// engineering 50 + boards at least 50 + test 20 x 0.05, and 17% tax
		assertEquals("￥118.17", text(done, R.id.tv_online_money));

		// A tap on the attachment area opens the file browser, which pickFile answers.
		tap(done.findViewById(R.id.ll_attach));
		pickFile(done, "gerber.zip", "G04 board*");
		done.findViewById(R.id.btn_save).performClick();
		confirm();
		PcbOrderSuccessActivity success = next(done, PcbOrderSuccessActivity.class);
		success.findViewById(R.id.btn_view).performClick();
		final PcbOrderListActivity list = next(success, PcbOrderListActivity.class);
		ListView orderList = (ListView) list.findViewById(R.id.lv_order);
		// The order list's adapter wraps its rows with header or footer views, so the rows are
		// read from the wrapped adapter.
		final ListAdapter rows = ((HeaderViewListAdapter) orderList.getAdapter()).getWrappedAdapter();
		waitFor(() -> rows.getCount() > 0);
		// The new order is the last row.
		View row = rows.getView(rows.getCount() - 1, null, orderList);
		assertEquals("gerber.zip", ((TextView) row.findViewById(R.id.tv_file_name)).getText().toString());
		assertEquals("待审核", ((TextView) row.findViewById(R.id.tv_order_status)).getText().toString());
		JsonArray orders = stub.table("pcbOrders");
		JsonObject order = orders.get(orders.size() - 1).getAsJsonObject();
		// The stored order keeps the invoice type as text.
		assertEquals("17%增值税发票随货发", order.get("invoiceType").getAsString());
		// The stub keeps uploaded bytes keyed by file name, so the upload is checked by its
		// content.
		assertEquals("G04 board*", new String(stub.files.get("gerber.zip"), StandardCharsets.UTF_8));
	}

	@Test
	public void theOrderCheckAsksForWhatTheCallersDataLacks() throws Exception {
		// a monthly VAT invoice, while the invoice title's mailing address, the tax code and the pay password lack
		PcbOrderNextActivity form = orderForm(3);
		// The stub rows are changed after the form has loaded, so only the check that calculate
		// runs meets the gaps.
		JsonObject title = StubServer.find(stub.table("invoiceTitles"), "customer_code", "C10001");
		title.remove("details");
		StubServer.find(stub.table("invoiceInfos"), "customer_code", "C10001").remove("taxCode");
		JsonObject account = StubServer.find(stub.table("imprestAccounts"), "customer_code", "C10001");
		account.remove("payPassword");
		form.findViewById(R.id.btn_calculate).performClick();
		// The missing mailing address is reported first, so calculate opens the invoice title
		// screen with its toast.
		next(form, InvoiceModifiedActivity.class);
		assertEquals(form.getString(R.string.note_perfect_invoice_address), ShadowToast.getTextOfLatestToast());

		// With the address restored, the same check moves on to the missing tax code.
		title.addProperty("details", "南山区科技园1号");
		form.findViewById(R.id.btn_calculate).performClick();
		InvoiceDetailsActivity details = next(form, InvoiceDetailsActivity.class);
		assertEquals(form.getString(R.string.note_perfect_invoice), ShadowToast.getTextOfLatestToast());
		waitFor(() -> text(details, R.id.txt_company).length() > 0);
		type(details, R.id.txt_taxcode, "91440300MA5DXXXX1K");
		details.findViewById(R.id.btn_confirm).performClick();
		confirm();
		waitFor(() -> details.isFinishing());
		// the form asks again with the saved data
		answer(form, details);
		// Only the pay password is missing now, so its screen opens.
		next(form, ModifyDefrayPasswordActivity.class);
		assertEquals(form.getString(R.string.note_set_defray_password), ShadowToast.getTextOfLatestToast());

		account.addProperty("payPassword", "666888");
		form.findViewById(R.id.btn_calculate).performClick();
		// With nothing missing, calculate reaches the done screen.
		next(form, PcbOrderDoneActivity.class);
	}

	@Test
	public void anAttachmentIsDownloadedUploadedAndDeleted() throws Exception {
		// The main screen is started first, before the attachment screen is built directly from an
		// intent.
		startMain();
		Intent open = new Intent(RuntimeEnvironment.getApplication(), AttachActivity.class)
				.putExtra("attachType", 1001).putExtra("attachNumber", 1);
		final AttachActivity attach = Robolectric.buildActivity(AttachActivity.class, open).setup().get();
		final LinearLayout list = (LinearLayout) attach.findViewById(R.id.ll_attach);
		// The stub holds two attachments for this type and number.
		waitFor(() -> list.getChildCount() == 2);

		tap(list.getChildAt(0).findViewById(R.id.ic_choose));
		attach.findViewById(R.id.btn_download).performClick();
		confirm();
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("下载完成"));
		// The toast's text after the full-width colon is the path where the download was saved.
		String saved = ShadowToast.getTextOfLatestToast().toString().split("：")[1];
		// The saved bytes must match the stub's copy of the file exactly.
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/files/board-photos.zip").toPath()),
				Files.readAllBytes(new File(saved).toPath()));

		attach.findViewById(R.id.btn_upload).performClick();
		// Upload shows a panel whose attachment area opens the file browser.
		tap(attach.findViewById(R.id.aw_file).findViewById(R.id.ll_attach));
		pickFile(attach, "warped.zip", "photos");
		type(attach, R.id.txt_remark, "翘曲");
		attach.findViewById(R.id.btn_confirm).performClick();
		confirm();
		waitFor(() -> list.getChildCount() == 3);
		JsonObject added = StubServer.find(stub.table("attachments"), "fileName", "warped.zip");
		assertEquals("翘曲", added.get("remark").getAsString());
		// "photos" is 6 bytes in UTF-8, the size the server recorded.
		assertEquals(6, added.get("fileSize").getAsInt());

		tap(list.getChildAt(2).findViewById(R.id.ic_choose));
		attach.findViewById(R.id.btn_delete).performClick();
		confirm();
		waitFor(() -> list.getChildCount() == 2);
		// find returns null once the row has left the attachments table.
		assertEquals(null, StubServer.find(stub.table("attachments"), "fileName", "warped.zip"));
	}

	@Test
	public void aBackOrderIsStoredWithItsEarlierFile() throws Exception {
		// The main screen is started first, before the order screen is built directly from an
		// intent.
		startMain();
		// the earlier order made again, as the back order list hands it on
		PcbOrder earlier = RequestDispatcher.GSON.fromJson("{\"backOrder\": 9501, \"orderType\": \"1\", \"layer\": 2,"
				+ " \"width\": 8, \"length\": 5, \"stencilPly\": 1.6, \"adornColor\": \"绿色\", \"charfontColor\": \"白色\","
				+ " \"adornPut\": \"有铅喷锡\", \"adornBestrow\": \"过孔盖油\", \"testProduct\": \"飞针测试\","
				+ " \"backFileName\": \"power_board.zip\"}", PcbOrder.class);
		Intent open = new Intent(RuntimeEnvironment.getApplication(), PcbOrderIndexActivity.class)
				.putExtra("backOrderPcb", earlier);
		PcbOrderIndexActivity index = Robolectric.buildActivity(PcbOrderIndexActivity.class, open).setup().get();
		// The index screen fills its fields from the earlier order carried in the backOrderPcb
		// extra.
		assertEquals("8", text(index, R.id.txt_stencil_width));
		type(index, R.id.txt_stencil_count, "30");
		index.findViewById(R.id.btn_next).performClick();
		final PcbOrderNextActivity form = next(index, PcbOrderNextActivity.class);
		waitFor(() -> text(form, R.id.txt_receipt_title).length() > 0);
		// The earlier order's 1.6 thickness is shown with its unit, 1.6mm.
		assertEquals("1.6mm", text(form, R.id.cb_stencil_ply));
		chooseExpress(form);

		form.findViewById(R.id.btn_calculate).performClick();
		final PcbOrderDoneActivity done = next(form, PcbOrderDoneActivity.class);
		waitFor(() -> text(done, R.id.tv_online_money).length() > 0);
		assertEquals("power_board.zip", text(done, R.id.tv_back_file_name));
		done.findViewById(R.id.btn_save).performClick();
		confirm();
		// The success screen is told that this was a back order.
		assertTrue(next(done, PcbOrderSuccessActivity.class).getIntent().getBooleanExtra("isBackOrder", false));
		JsonArray orders = stub.table("pcbOrders");
		JsonObject order = orders.get(orders.size() - 1).getAsJsonObject();
		// The stored order reuses the earlier file name with the new count of 30.
		assertEquals("power_board.zip", order.get("fileName").getAsString());
		assertEquals(30, order.get("count").getAsInt());
	}

	@Test
	public void theOrderFormRefusesEmptyFieldsAndShowsRefusalsAndNetworkErrors() throws Exception {
		final PcbOrderIndexActivity index = fromHome("PCB下单", PcbOrderIndexActivity.class);
		size(index, "", "5");
		type(index, R.id.txt_stencil_count, "20");
		index.findViewById(R.id.btn_next).performClick();
		// The empty width is caught on the screen before any request is made, so the toast is
		// checked at once without waiting.
		assertEquals(index.getString(R.string.prompt_stencil_width), ShadowToast.getTextOfLatestToast());

		// the server refuses a side over 50 cm; the form stays
		type(index, R.id.txt_stencil_width, "60");
		index.findViewById(R.id.btn_next).performClick();
		// The server's own refusal text is shown as the toast.
		waitFor(() -> "板子单边不能超过50cm".equals(ShadowToast.getTextOfLatestToast()));

		type(index, R.id.txt_stencil_width, "8");
		// With the stub server stopped, the next request fails on the connection.
		stub.stop();
		index.findViewById(R.id.btn_next).performClick();
		waitFor(() -> index.getString(R.string.communicate_error).equals(ShadowToast.getTextOfLatestToast()));
		// None of the three attempts started another screen.
		assertEquals(null, shadowOf(index).getNextStartedActivity());
	}
}
