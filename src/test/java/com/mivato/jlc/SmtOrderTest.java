/*
 * Drives the SMT screens, reached from the home menu opened through btn_home_1, against the stub
 * server. It covers a panel list whose row click toasts that row's file name, a schedule that
 * draws its technic nodes and a progress track, and a component list. That list filters by
 * category and pages in more rows through a footer. The last test enlarges the stub's components
 * table and then stops the server, so the footer's load of more rows fails.
 */
package com.mivato.jlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mivato.jlc.ui.HomeActivity;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.ui.SmtComponentsActivity;
import com.mivato.jlc.ui.SmtPcbOrderListActivity;
import com.mivato.jlc.ui.SmtScheduleDetailActivity;
import com.mivato.jlc.ui.SmtToolsActivity;
import com.mivato.jlc.ui.module.ComboBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** SMT orders: the panels, the schedule and the components. */
@RunWith(RobolectricTestRunner.class)
public class SmtOrderTest extends StubbedApp {

	@Test
	public void thePanelsListShowsTheFileOfARow() throws Exception {
		SmtPcbOrderListActivity panels = open(home(R.id.btn_home_1), "SMT订单", SmtPcbOrderListActivity.class);
		final ListView panelList = (ListView) panels.findViewById(R.id.lv_smt_pcb_order);
		// The list fills after loading, and the stub holds three panels.
		waitFor(() -> rows(panelList) == 3);
		// Row 1 is the second panel, and clicking it toasts its file name.
		panelList.performItemClick(row(panelList, 1), 1, 1);
		assertEquals("smt-board-b.zip", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theScheduleShowsTheTechnicNodesAndTheTrack() throws Exception {
		final SmtScheduleDetailActivity schedule = open(home(R.id.btn_home_1), "SMT进度", SmtScheduleDetailActivity.class);
		waitFor(() -> "SMT1001".equals(text(schedule, R.id.tv_order_code)));
		assertEquals("SF1001", text(schedule, R.id.tv_express_no));
		// the title row, four nodes and three lines between them
		assertEquals(8, ((LinearLayout) schedule.findViewById(R.id.ll_technic)).getChildCount());
		// Child 3 is the second node: the title is child 0, the first node child 1, a line child 2
		// and the second node child 3.
		assertEquals("12-13 09:00", ((TextView) ((LinearLayout) schedule.findViewById(R.id.ll_technic)).getChildAt(3)
				.findViewById(R.id.tv_tpd_time)).getText().toString());
		final LinearLayout track = (LinearLayout) schedule.findViewById(R.id.ll_track);
		// the track runs to the last node done, where the bubble tells it is in production
		waitFor(() -> track.getChildCount() == 2);
		assertEquals(schedule.getString(R.string.technic_prod_ing), text(schedule, R.id.tv_bubble));
		schedule.findViewById(R.id.tv_view_express).performClick();
		// The express number is passed on to the screen that shows the express.
		assertEquals("SF1001", shadowOf(schedule).getNextStartedActivity().getStringExtra("expressNo"));
	}

	@Test
	public void componentsAreFilteredAndAFailedLoadOfMoreIsTriedAgain() throws Exception {
		HomeActivity home = home(R.id.btn_home_1);
		final SmtComponentsActivity components = open(home, "合作物料", SmtComponentsActivity.class);
		final ListView list = (ListView) components.findViewById(R.id.lv_components);
		// With no filter, all six components are listed.
		waitFor(() -> rows(list) == 6);
		ComboBox category = (ComboBox) components.findViewById(R.id.cb_category);
		assertEquals("全部", category.getText().toString());
		category.setValue("电容");
		components.findViewById(R.id.btn_search).performClick();
		// After the search, only the two capacitor rows remain.
		waitFor(() -> rows(list) == 2);
		assertEquals("C14663", ((TextView) row(list, 0).findViewById(R.id.tv_component_code)).getText().toString());
		// The combo keeps the chosen category after the search.
		assertEquals("电容", category.getText().toString());
		open(home, "合作器材", SmtToolsActivity.class);

		// Copying the first five of the six rows makes eleven in all, more than the ten the list
		// shows at first.
		for (int i = 0; i < 5; i++) {
			stub.table("components").add(stub.table("components").get(i).deepCopy());
		}
		final SmtComponentsActivity all = open(home, "合作物料", SmtComponentsActivity.class);
		final ListView parts = (ListView) all.findViewById(R.id.lv_components);
		waitFor(() -> rows(parts) == 10);
		// The stub stops before the footer is pressed, so the load of more rows fails.
		stub.stop();
		// Position 10, just after the ten data rows, is the load-more footer.
		final TextView more = (TextView) parts.getAdapter().getView(10, null, parts);
		more.performClick();
		waitFor(() -> all.getString(R.string.label_load_failed).equals(more.getText().toString()));
		assertEquals(all.getString(R.string.communicate_error), ShadowToast.getTextOfLatestToast());
		// The footer stays enabled after the failure, so the load can be tried again.
		assertTrue(more.isEnabled());
	}
}
