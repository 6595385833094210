package com.mivato.jlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.mivato.jlc.ui.DefrayActivity;
import com.mivato.jlc.ui.HomeActivity;
import com.mivato.jlc.ui.PastePicShowActivity;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.ui.SMTOrderListActivity;
import com.mivato.jlc.ui.SmtCompareResultActivity;
import com.mivato.jlc.ui.SmtComponentsActivity;
import com.mivato.jlc.ui.SmtOrderDetailsActivity;
import com.mivato.jlc.ui.SmtPcbOrderListActivity;
import com.mivato.jlc.ui.SmtReplaceComponentActivity;
import com.mivato.jlc.ui.SmtScheduleDetailActivity;
import com.mivato.jlc.ui.SmtToolsActivity;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.jlc.util.utils.DateUtils;
import com.mivato.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

/** SMT orders: the order list and its checkout, the panels, details, pictures, schedule and components. */
@RunWith(RobolectricTestRunner.class)
public class SmtOrderTest extends StubbedApp {

	/** Dates the caller's SMT orders today, inside the list's default range. */
	private void dateOrdersToday() {
		String today = DateUtils.format(new Date(), "yyyy-MM-dd") + " 08:00:00";
		for (JsonElement row : stub.table("smtOrders")) {
			int id = row.getAsJsonObject().get("id").getAsInt();
			if (id <= 3) {
				row.getAsJsonObject().addProperty("orderDate", today);
			}
		}
	}

	@Test
	public void theOrderListChecksOutAnOrderAndThePanelsList() throws Exception {
		dateOrdersToday();
		HomeActivity home = home(R.id.btn_home_1);
		final SMTOrderListActivity orders = open(home, "贴片订单", SMTOrderListActivity.class);
		final ListView list = (ListView) orders.findViewById(R.id.lv_order);
		waitFor(() -> rows(list) == 3);
		assertEquals("SMT1001", ((TextView) row(list, 0).findViewById(R.id.tv_order_code)).getText().toString());

		row(list, 0).findViewById(R.id.tr_check).performClick();
		assertTrue(text(orders, R.id.tv_total_money).contains("200.50"));
		orders.findViewById(R.id.btn_confirm).performClick();
		Intent defray = waitForStart(orders);
		assertEquals(DefrayActivity.class.getName(), defray.getComponent().getClassName());
		assertEquals("5101", defray.getStringExtra("orderId"));
		assertEquals("1", defray.getStringExtra("orderType"));

		// the second order's PCB order was changed in review: confirming opens its details
		row(list, 1).findViewById(R.id.btn_order_confirm).performClick();
		confirm();
		Intent details = waitForStart(orders);
		assertEquals(SmtOrderDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("2", details.getStringExtra("smtId"));

		SmtPcbOrderListActivity panels = open(home, "SMT订单", SmtPcbOrderListActivity.class);
		final ListView panelList = (ListView) panels.findViewById(R.id.lv_smt_pcb_order);
		waitFor(() -> rows(panelList) == 3);
		panelList.performItemClick(row(panelList, 1), 1, 1);
		assertEquals("smt-board-b.zip", ShadowToast.getTextOfLatestToast());
	}

	private static Intent waitForStart(Activity from) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		return started[0];
	}

	@Test
	public void detailsShowTheOrderFeesAndPictureAndTheComparison() throws Exception {
		dateOrdersToday();
		SMTOrderListActivity orders = open(home(R.id.btn_home_1), "贴片订单", SMTOrderListActivity.class);
		final ListView list = (ListView) orders.findViewById(R.id.lv_order);
		waitFor(() -> rows(list) == 3);
		row(list, 0).findViewById(R.id.tl_order).performClick();
		final SmtOrderDetailsActivity details = next(orders, SmtOrderDetailsActivity.class);
		final LinearLayout fees = (LinearLayout) details.findViewById(R.id.ll_cost_container);
		waitFor(() -> "SMT1001".equals(text(details, R.id.tv_order_code)));
		assertEquals("10SET", text(details, R.id.tv_paste_num));
		assertEquals("广东省深圳市南山区科技园1号", text(details, R.id.tv_receive_address));
		assertEquals(3, fees.getChildCount());
		assertTrue(((TextView) fees.getChildAt(2).findViewById(R.id.tv_name)).getText().toString().startsWith("钢网费"));

		TextView navCost = (TextView) details.findViewById(R.id.tv_nave_cost_info);
		navCost.performClick();
		assertEquals(details.getResources().getColor(R.color.blue_22), navCost.getCurrentTextColor());

		details.findViewById(R.id.btn_show_pic).performClick();
		final PastePicShowActivity picture = next(details, PastePicShowActivity.class);
		final uk.co.senab.photoview.PhotoView photo = (uk.co.senab.photoview.PhotoView) picture.findViewById(R.id.pv_pic);
		// the loaded picture (4 pixels wide) in place of the placeholder
		waitFor(() -> ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 4);

		details.findViewById(R.id.btn_show_compare_result).performClick();
		final SmtCompareResultActivity compare = next(details, SmtCompareResultActivity.class);
		final ListView lines = (ListView) compare.findViewById(R.id.lv_compare_result);
		// five lines in three sections
		waitFor(() -> rows(lines) == 8);
		((EditText) compare.findViewById(R.id.et_keyword)).setText("usb");
		compare.findViewById(R.id.btn_find).performClick();
		waitFor(() -> rows(lines) == 2);
		assertEquals("J1", ((TextView) row(lines, 1).findViewById(R.id.tv_designator)).getText().toString());

		details.findViewById(R.id.btn_cancel_order).performClick();
		confirm();
		waitFor(() -> details.isFinishing());
		assertEquals(details.getString(R.string.note_cancle_success), ShadowToast.getTextOfLatestToast());
		assertEquals(1001, shadowOf(details).getResultCode());
		assertEquals("已取消", StubServer.find(stub.table("pcbOrders"), "customerOrderId", "5101").get("orderStatus").getAsString());
	}

	@Test
	public void theScheduleShowsTheTechnicNodesAndTheTrack() throws Exception {
		dateOrdersToday();
		HomeActivity home = home(R.id.btn_home_1);
		final SmtScheduleDetailActivity schedule = open(home, "SMT进度", SmtScheduleDetailActivity.class);
		waitFor(() -> "SMT1001".equals(text(schedule, R.id.tv_order_code)));
		assertEquals("SF1001", text(schedule, R.id.tv_express_no));
		// the title row, four nodes and three lines between them
		assertEquals(8, ((LinearLayout) schedule.findViewById(R.id.ll_technic)).getChildCount());
		assertEquals("12-13 09:00", ((TextView) ((LinearLayout) schedule.findViewById(R.id.ll_technic)).getChildAt(3)
				.findViewById(R.id.tv_tpd_time)).getText().toString());
		final LinearLayout track = (LinearLayout) schedule.findViewById(R.id.ll_track);
		// the track runs to the last node done, where the bubble tells it is in production
		waitFor(() -> track.getChildCount() == 2);
		assertEquals(schedule.getString(R.string.technic_prod_ing), text(schedule, R.id.tv_bubble));
		schedule.findViewById(R.id.tv_view_express).performClick();
		assertEquals("SF1001", waitForStart(schedule).getStringExtra("expressNo"));

		// an order not scheduled yet shows the empty note
		SMTOrderListActivity orders = open(home, "贴片订单", SMTOrderListActivity.class);
		final ListView list = (ListView) orders.findViewById(R.id.lv_order);
		waitFor(() -> rows(list) == 3);
		row(list, 1).findViewById(R.id.btn_order_schedule).performClick();
		final SmtScheduleDetailActivity empty = next(orders, SmtScheduleDetailActivity.class);
		waitFor(() -> empty.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, empty.findViewById(R.id.sv_schedule).getVisibility());
	}

	@Test
	public void componentsAreFilteredAndReplacementsSearched() throws Exception {
		HomeActivity home = home(R.id.btn_home_1);
		final SmtComponentsActivity components = open(home, "合作物料", SmtComponentsActivity.class);
		final ListView list = (ListView) components.findViewById(R.id.lv_components);
		waitFor(() -> rows(list) == 6);
		ComboBox category = (ComboBox) components.findViewById(R.id.cb_category);
		assertEquals("全部", category.getText().toString());
		category.setValue("电容");
		components.findViewById(R.id.btn_search).performClick();
		waitFor(() -> rows(list) == 2);
		assertEquals("C14663", ((TextView) row(list, 0).findViewById(R.id.tv_component_code)).getText().toString());
		assertEquals("电容", category.getText().toString());

		final SmtReplaceComponentActivity replace = open(home, "物料替代", SmtReplaceComponentActivity.class);
		final ListView parts = (ListView) replace.findViewById(R.id.lv_components);
		waitFor(() -> rows(parts) == 6);
		((EditText) replace.findViewById(R.id.et_keyword)).setText("stm32");
		replace.findViewById(R.id.btn_search).performClick();
		waitFor(() -> rows(parts) == 1);
		assertEquals("LQFP-48", ((TextView) row(parts, 0).findViewById(R.id.tv_footprint)).getText().toString());

		open(home, "合作器材", SmtToolsActivity.class);
	}

	@Test
	public void checkoutRulesRefusalsAndALostServer() throws Exception {
		dateOrdersToday();
		final SMTOrderListActivity orders = open(home(R.id.btn_home_1), "贴片订单", SMTOrderListActivity.class);
		final ListView list = (ListView) orders.findViewById(R.id.lv_order);
		waitFor(() -> rows(list) == 3);
		// nothing checked, or orders of two types: refused before any request
		orders.findViewById(R.id.btn_confirm).performClick();
		assertEquals(orders.getString(R.string.data_choose_limit), ShadowToast.getTextOfLatestToast());
		row(list, 0).findViewById(R.id.tr_check).performClick();
		row(list, 2).findViewById(R.id.tr_check).performClick();
		orders.findViewById(R.id.btn_confirm).performClick();
		assertEquals(orders.getString(R.string.prompt_pay_merge), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(orders).getNextStartedActivity());

		// paid meanwhile: the server's note is shown
		StubServer.find(stub.table("pcbOrders"), "customerOrderId", "5101").addProperty("orderStatus", "已付款");
		row(list, 0).findViewById(R.id.btn_order_confirm).performClick();
		waitFor(() -> "订单5101不是请确认状态，不能付款".equals(ShadowToast.getTextOfLatestToast()));

		// an order shipped already is not cancelled
		row(list, 2).findViewById(R.id.tl_order).performClick();
		final SmtOrderDetailsActivity shipped = next(orders, SmtOrderDetailsActivity.class);
		waitFor(() -> "SMT1003".equals(text(shipped, R.id.tv_order_code)));
		shipped.findViewById(R.id.btn_cancel_order).performClick();
		confirm();
		waitFor(() -> "订单已进入生产，不能撤销".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("已发货", StubServer.find(stub.table("pcbOrders"), "customerOrderId", "5103").get("orderStatus").getAsString());

		// an order the server does not hold
		stub.table("smtOrders").remove(0);
		row(list, 0).findViewById(R.id.tl_order).performClick();
		final SmtOrderDetailsActivity details = next(orders, SmtOrderDetailsActivity.class);
		waitFor(() -> details.getString(R.string.system_server_error).equals(ShadowToast.getTextOfLatestToast()));

		// a failed load of more parts can be tried again
		for (int i = 0; i < 5; i++) {
			stub.table("components").add(stub.table("components").get(i).deepCopy());
		}
		SmtComponentsActivity components = open(home(R.id.btn_home_1), "合作物料", SmtComponentsActivity.class);
		final ListView parts = (ListView) components.findViewById(R.id.lv_components);
		waitFor(() -> rows(parts) == 10);
		stub.stop();
		final TextView more = (TextView) parts.getAdapter().getView(10, null, parts);
		more.performClick();
		waitFor(() -> components.getString(R.string.label_load_failed).equals(more.getText().toString()));
		assertEquals(components.getString(R.string.communicate_error), ShadowToast.getTextOfLatestToast());
		assertTrue(more.isEnabled());
	}
}
