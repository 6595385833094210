/*
 * Robolectric tests drive the invoice screens against the stub server. They cover saving invoice
 * details and the invoice title, asking for an invoice over the amounts not yet invoiced, listing
 * what was invoiced, and following requests down to the invoice file. Screens open from the first
 * home menu by label. After a submit and confirm(), tests wait for the screen's toast and then
 * check the stub's invoiceInfos, invoiceTitles and invoices rows for customer C10001. Downloads go
 * to a per-test temporary folder through AppConfig.downloadDir. The last test covers refusals made
 * before any request, refusals by the server, and a stopped server.
 */
package com.mivato.jlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.mivato.jlc.config.AppConfig;
import com.mivato.jlc.ui.HomeActivity;
import com.mivato.jlc.ui.InvoiceDetailsActivity;
import com.mivato.jlc.ui.InvoiceInfoVerifyActivity;
import com.mivato.jlc.ui.InvoiceModifiedActivity;
import com.mivato.jlc.ui.InvoiceNotifyActivity;
import com.mivato.jlc.ui.InvoiceOpenDetailsActivity;
import com.mivato.jlc.ui.InvoiceOpenProgressActivity;
import com.mivato.jlc.ui.InvoiceProgressInfoActivity;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.stub.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Invoices: details and title, asking for an invoice, what was invoiced and the progress of requests. */
@RunWith(RobolectricTestRunner.class)
public class InvoiceTest extends StubbedApp {

	/**
	 * JUnit creates and removes this folder around each test. Tests that download point
	 * AppConfig.downloadDir at it before opening any screen.
	 */
	@Rule
	public TemporaryFolder downloads = new TemporaryFolder();

	/**
	 * Row of customer C10001 in the named stub table, read after a save to see what the server
	 * stored.
	 */
	private JsonObject own(String table) {
		return StubServer.find(stub.table(table), "customer_code", "C10001");
	}

	@Test
	public void invoiceDetailsAndTitleAreEditedAndSaved() throws Exception {
		HomeActivity home = home(R.id.btn_home_0);
		final InvoiceDetailsActivity details = open(home, "已开发票信息", InvoiceDetailsActivity.class);
		// Typing starts only after the stored details have filled the form.
		waitFor(() -> "91440300MA5DXXXX1K".equals(text(details, R.id.txt_taxcode)));
		type(details, R.id.txt_taxcode, "91440300MA5DZZZZ9X");
		type(details, R.id.txt_bank, "建设银行深圳分行");
		details.findViewById(R.id.btn_confirm).performClick();
		confirm();
		waitFor(() -> details.getString(R.string.note_save_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("91440300MA5DZZZZ9X", own("invoiceInfos").get("taxCode").getAsString());
		assertEquals("建设银行深圳分行", own("invoiceInfos").get("bank").getAsString());

		final InvoiceModifiedActivity title = open(home, "发票抬头", InvoiceModifiedActivity.class);
		final ComboBox province = (ComboBox) title.findViewById(R.id.cb_address_province);
		ComboBox city = (ComboBox) title.findViewById(R.id.cb_address_city);
		// The stored title has loaded once its street detail appears, so the province and city
		// boxes hold their saved values too.
		waitFor(() -> "南山区科技园1号".equals(text(title, R.id.txt_address_details)));
		assertEquals("广东", province.getValue());
		assertEquals("深圳", city.getValue());
		// picking another province offers its cities
		province.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// The ACTION_UP touch on the province box opened its choice dialog. The item is clicked at
		// the position of 浙江 within the box's items.
		AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(choices).clickOnItem(province.getItems().indexOf(ComboBox.findItemByValue(province.getItems(), "浙江")));
		// Choosing a province reloads the city box, which then holds 杭州.
		assertEquals("杭州", city.getValue());
		type(title, R.id.txt_address_details, "西湖区文三路8号");
		// Both screens show note_save_success after a save. The earlier toast is cleared so the
		// wait below cannot match the details screen's toast at once.
		ShadowToast.reset();
		title.findViewById(R.id.btn_confirm).performClick();
		confirm();
		waitFor(() -> title.getString(R.string.note_save_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("杭州", own("invoiceTitles").get("city").getAsString());
		assertEquals("西湖区文三路8号", own("invoiceTitles").get("details").getAsString());
	}

	@Test
	public void anInvoiceIsAskedForOverTheAmountsNotInvoiced() throws Exception {
		final InvoiceNotifyActivity notify = open(home(R.id.btn_home_0), "通知开票申请", InvoiceNotifyActivity.class);
		// The totals come from the stub's orders not yet invoiced: 2270.5 in all, 1300 of it for
		// SMT.
		waitFor(() -> "￥2270.5".equals(text(notify, R.id.tv_zzhi_total_money)));
		assertEquals("￥1300", text(notify, R.id.tv_zzhi_smt_money));
		// btn_jida is hidden for this account, while btn_zzhi opens the verification screen below.
		assertEquals(View.GONE, notify.findViewById(R.id.btn_jida).getVisibility());
		assertTrue(text(notify, R.id.tv_attention_2).contains("电子发票"));

		notify.findViewById(R.id.btn_zzhi).performClick();
		final InvoiceInfoVerifyActivity verify = next(notify, InvoiceInfoVerifyActivity.class);
		// The delivery way is shown before the company details have loaded.
		assertEquals("顺丰快递,寄付", text(verify, R.id.tv_receive_way));
		waitFor(() -> "深圳市示例电子有限公司".equals(text(verify, R.id.tv_company_name)));
		// tv_invoice_list_yes makes the request carry isTaxList yes.
		verify.findViewById(R.id.tv_invoice_list_yes).performClick();
		verify.findViewById(R.id.btn_confirm).performClick();
		confirm();
		waitFor(() -> verify.isFinishing());
		assertEquals(verify.getString(R.string.note_operate_success), ShadowToast.getTextOfLatestToast());
		JsonObject record = StubServer.find(stub.table("invoices"), "id", "9004");
		// compareTo ignores scale, so 2270.5 and 2270.50 compare equal, where BigDecimal.equals
		// would not.
		assertEquals(0, record.get("invoiceMoney").getAsBigDecimal().compareTo(new java.math.BigDecimal("2270.50")));
		assertEquals("yes", record.get("isTaxList").getAsString());

		// back on the notice, nothing is left to invoice
		shadowOf(notify).receiveResult(new Intent(notify, InvoiceInfoVerifyActivity.class), Activity.RESULT_OK, null);
		// Handing back RESULT_OK makes the notice reload. With everything invoiced, the total is
		// ￥0 and btn_zzhi is hidden.
		waitFor(() -> notify.findViewById(R.id.btn_zzhi).getVisibility() == View.GONE);
		assertEquals("￥0", text(notify, R.id.tv_zzhi_total_money));
	}

	@Test
	public void invoicedDetailsAndRequestProgressWithTheInvoiceFile() throws Exception {
		// This is set before the screens open, so the download below lands in the temporary
		// folder.
		AppConfig.downloadDir = downloads.getRoot().getAbsolutePath();
		HomeActivity home = home(R.id.btn_home_0);
		final InvoiceOpenDetailsActivity invoiced = open(home, "商家开票信息", InvoiceOpenDetailsActivity.class);
		final ListView list = (ListView) invoiced.findViewById(R.id.lv_list);
		type(invoiced, R.id.db_order_date_start, "2026-11-01");
		type(invoiced, R.id.db_order_date_end, "2026-12-31");
		((ComboBox) invoiced.findViewById(R.id.cb_order_status)).setValue("zzhi");
		// The filter spans November and December 2026 with status zzhi. Two rows match, and the
		// second is ￥300.
		invoiced.findViewById(R.id.btn_search).performClick();
		waitFor(() -> rows(list) == 2);
		assertEquals("￥300", text(row(list, 1), R.id.tv_total_money));

		final InvoiceOpenProgressActivity progress = open(home, "开票情况", InvoiceOpenProgressActivity.class);
		final ListView records = (ListView) progress.findViewById(R.id.lv_list);
		waitFor(() -> rows(records) == 2);
		row(records, 0).findViewById(R.id.tv_look_up).performClick();
		final InvoiceProgressInfoActivity info = next(progress, InvoiceProgressInfoActivity.class);
		// The receiver address joins province, city, district and street into one line.
		waitFor(() -> "广东深圳南山区科技园1号".equals(text(info, R.id.txt_receiver_address)));
		assertEquals("755912345610001", text(info, R.id.txt_account));

		row(records, 0).findViewById(R.id.btn_download).performClick();
		confirm();
		// The saved file is named after record 9001, with .pdf added.
		File file = new File(downloads.getRoot(), "9001.pdf");
		// The done toast carries the file's absolute path, so the expected text is built from the
		// same path.
		waitFor(() -> progress.getString(R.string.note_download_done, file.getAbsolutePath())
				.equals(ShadowToast.getTextOfLatestToast()));
		// Reading the bytes as text checks that the saved file begins with the PDF header %PDF.
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").startsWith("%PDF"));
	}

	@Test
	public void requiredFieldsServerRefusalsAndALostServer() throws Exception {
		AppConfig.downloadDir = downloads.getRoot().getAbsolutePath();
		HomeActivity home = home(R.id.btn_home_0);
		final InvoiceDetailsActivity details = open(home, "已开发票信息", InvoiceDetailsActivity.class);
		waitFor(() -> text(details, R.id.txt_company).length() > 0);
		// a required field left empty: refused before any request
		type(details, R.id.txt_company, "");
		details.findViewById(R.id.btn_confirm).performClick();
		assertEquals(details.getString(R.string.prompt_company), ShadowToast.getTextOfLatestToast());
		// latest == null covers a run in which no dialog was ever made. Either way no dialog is
		// showing.
		Dialog latest = ShadowDialog.getLatestDialog();
		assertTrue(latest == null || !latest.isShowing());
		// a tax code the server refuses
		type(details, R.id.txt_company, "示例公司");
		type(details, R.id.txt_taxcode, "123");
		details.findViewById(R.id.btn_confirm).performClick();
		confirm();
		// The stub refuses tax code 123. The screen shows note_save_fail and the stored tax code
		// stays unchanged.
		waitFor(() -> details.getString(R.string.note_save_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("91440300MA5DXXXX1K", own("invoiceInfos").get("taxCode").getAsString());

		// an issued invoice whose file the server lacks
		final InvoiceOpenProgressActivity progress = open(home, "开票情况", InvoiceOpenProgressActivity.class);
		final ListView records = (ListView) progress.findViewById(R.id.lv_list);
		waitFor(() -> rows(records) == 2);
		// Record 1 is issued, but the stub has no file for it, so the download ends in
		// note_download_noexist.
		row(records, 1).findViewById(R.id.btn_download).performClick();
		confirm();
		waitFor(() -> progress.getString(R.string.note_download_noexist).equals(ShadowToast.getTextOfLatestToast()));

		stub.stop();
		// With the server stopped, the same save ends in communicate_error instead of a refusal.
		details.findViewById(R.id.btn_confirm).performClick();
		confirm();
		waitFor(() -> details.getString(R.string.communicate_error).equals(ShadowToast.getTextOfLatestToast()));
		InvoiceNotifyActivity notify = open(home, "通知开票申请", InvoiceNotifyActivity.class);
		// The notice's load fails, and btn_zzhi then starts nothing.
		DefrayTest.waitForLoaded();
		notify.findViewById(R.id.btn_zzhi).performClick();
		assertNull(shadowOf(notify).getNextStartedActivity());
	}
}
