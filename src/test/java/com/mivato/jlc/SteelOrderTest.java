package com.mivato.jlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mivato.jlc.logic.CacheQuery;
import com.mivato.jlc.model.ExpressInfo;
import com.mivato.jlc.ui.HomeActivity;
import com.mivato.jlc.ui.MainActivity;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.ui.SteelOrderDoneActivity;
import com.mivato.jlc.ui.SteelOrderIndexActivity;
import com.mivato.jlc.ui.SteelOrderSuccessActivity;
import com.mivato.jlc.ui.SteelStandardListActivity;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.stub.StubServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Stencil orders: placing one, the order list and details, back orders, addresses, schedules and the PDF. */
@RunWith(RobolectricTestRunner.class)
public class SteelOrderTest extends StubbedApp {

	/** The stencil home menu's item (0: 钢网下单 ... 5: 确认PDF), opened from the main screen. */
	private <T extends Activity> T openMenu(int item, Class<T> screen) throws Exception {
		MainActivity main = startMain();
		// the choice lists as the device holds them once a screen has loaded them (request 9001)
		CacheQuery.save(main, new JSONArray(stub.table("choices").toString()));
		main.findViewById(R.id.btn_home_2).performClick();
		HomeActivity home = next(main, HomeActivity.class);
		LinearLayout items = (LinearLayout) home.findViewById(R.id.ll_home);
		View entry = ((LinearLayout) items.getChildAt(item)).getChildAt(0);
		entry.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		return next(home, screen);
	}

	private static void touch(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** Hands what a picker the screen started would return back to the screen. */
	private static void pick(Activity screen, int resultCode, Intent data) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
		shadowOf(screen).receiveResult(started[0], resultCode, data);
	}

	/** Hands the result of a finished screen back to the screen that started it. */
	private static void returnTo(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private static void confirmDialog() throws Exception {
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static ExpressInfo express(String province, String company, String label) {
		ExpressInfo express = new ExpressInfo();
		express.setProvinceValue(province);
		express.setCompanyValue(company);
		express.setCompanyLabel(label);
		return express;
	}

	@Test
	public void placeAStencilOrderWithItsFile() throws Exception {
		final SteelOrderIndexActivity index = openMenu(0, SteelOrderIndexActivity.class);
		waitFor(() -> text(index, R.id.txt_receipt_title).length() > 0);
		assertEquals("深圳市示例电子有限公司", text(index, R.id.txt_receipt_title));
		assertEquals("张三", text(index, R.id.tv_receiver_name));

		touch(index.findViewById(R.id.tr_standard));
		final SteelStandardListActivity standards = next(index, SteelStandardListActivity.class);
		final LinearLayout list = (LinearLayout) standards.findViewById(R.id.ll_standard);
		waitFor(() -> list.getChildCount() == 4);
		touch(((LinearLayout) list.getChildAt(0)).getChildAt(1));
		returnTo(index, standards);
		assertEquals("370*470mm(有效面积190*290mm)", text(index, R.id.tv_standard));

		((EditText) index.findViewById(R.id.txt_steel_number)).setText("2");
		((ComboBox) index.findViewById(R.id.cb_packing_type)).setValue("纸箱包装");
		((ComboBox) index.findViewById(R.id.cb_polishing_process)).setValue("电解抛光");
		((ComboBox) index.findViewById(R.id.cb_steel_purpose)).setValue("锡膏印刷");
		((ComboBox) index.findViewById(R.id.cb_need_mark)).setValue("Mark点半刻");
		((ComboBox) index.findViewById(R.id.cb_project_desire)).setValue("normal");
		touch(index.findViewById(R.id.tr_express));
		pick(index, 1001, new Intent().putExtra("express", express("in", "express_normal", "普通快递")));
		index.findViewById(R.id.btn_calculate).performClick();

		final SteelOrderDoneActivity done = next(index, SteelOrderDoneActivity.class);
		waitFor(() -> text(done, R.id.tv_express_money).length() > 0);
		assertEquals("￥100", text(done, R.id.tv_online_money));
		assertEquals("￥10", text(done, R.id.tv_express_money));

		File file = File.createTempFile("board", ".zip");
		Files.write(file.toPath(), new byte[20000]);
		done.findViewById(R.id.aw_file).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		pick(done, 1001, new Intent().putExtra("file", file.getPath()));
		done.findViewById(R.id.btn_save).performClick();
		confirmDialog();
		next(done, SteelOrderSuccessActivity.class);

		JsonObject order = StubServer.find(stub.table("steelOrders"), "steelFileName", file.getName());
		assertEquals("待审核", order.get("orderStatus").getAsString());
		assertEquals(110, order.get("amount").getAsInt());
		assertEquals(2, order.get("steelNumber").getAsInt());
		assertEquals("normal", order.get("projectDesire").getAsString());
	}
}
