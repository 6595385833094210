package com.mivato.jlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.mivato.jlc.ui.HomeActivity;
import com.mivato.jlc.ui.MainActivity;
import com.mivato.jlc.ui.PcbPriceDoneActivity;
import com.mivato.jlc.ui.PcbPriceIndexActivity;
import com.mivato.jlc.ui.PcbPriceNextActivity;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.ui.ScountActivity;
import com.mivato.jlc.ui.module.ComboBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PCB pricing and ordering: price a board, place an order with its file, an order's attachments. */
@RunWith(RobolectricTestRunner.class)
public class PcbOrderingTest extends StubbedApp {

	/** The screen that the home menu item with this label opens, from the first home menu. */
	private static <T extends Activity> T fromHome(String label, Class<T> screen) throws Exception {
		MainActivity main = startMain();
		main.findViewById(R.id.btn_home_1).performClick();
		HomeActivity home = next(main, HomeActivity.class);
		LinearLayout rows = (LinearLayout) home.findViewById(R.id.ll_home);
		for (int i = 0; i < rows.getChildCount(); i++) {
			LinearLayout row = (LinearLayout) rows.getChildAt(i);
			for (int k = 0; k < row.getChildCount(); k++) {
				View item = row.getChildAt(k);
				TextView text = (TextView) item.findViewById(R.id.tv_text);
				if (text != null && label.contentEquals(text.getText())) {
					item.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
					return next(home, screen);
				}
			}
		}
		throw new AssertionError("no home menu item " + label);
	}

	/** Hands the picker's result back to the screen that started it. */
	private static void answer(Activity caller, Activity picker) {
		shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
	}

	private static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void pricingShowsTheFeesTheServerComputes() throws Exception {
		PcbPriceIndexActivity index = fromHome("PCB计价", PcbPriceIndexActivity.class);
		final ComboBox layer = (ComboBox) index.findViewById(R.id.cb_stencil_layer);
		waitFor(() -> layer.getValue() != null);
		layer.setValue("2");
		type(index, R.id.txt_stencil_width, "10");
		type(index, R.id.txt_stencil_length, "10");
		index.findViewById(R.id.btn_next).performClick();
		ScountActivity scount = next(index, ScountActivity.class);
		((GridView) scount.findViewById(R.id.grid_view)).performItemClick(null, 7, 7);
		answer(index, scount);
		assertEquals("50", text(index, R.id.txt_stencil_count));

		index.findViewById(R.id.btn_next).performClick();
		final PcbPriceNextActivity options = next(index, PcbPriceNextActivity.class);
		final ComboBox delivery = (ComboBox) options.findViewById(R.id.cb_achieve_date);
		waitFor(() -> delivery.getValue() != null);
		// 0.5 m2 is a sample order: the panel count shows, delivery by the layers
		assertEquals(View.VISIBLE, options.findViewById(R.id.tr_number_item).getVisibility());
		assertEquals("48小时（常规）", delivery.getText().toString());

		options.findViewById(R.id.btn_calculate).performClick();
		final PcbPriceDoneActivity done = next(options, PcbPriceDoneActivity.class);
		waitFor(() -> text(done, R.id.tv_online_money).length() > 0);
		// engineering 50 + boards 0.5 m2 x 400 + test 50 x 0.05; express adds half the boards
		assertEquals("￥252.5", text(done, R.id.tv_online_money));
		assertEquals("￥352.5", text(done, R.id.tv_express_money));
		TableLayout online = (TableLayout) done.findViewById(R.id.tl_online);
		assertEquals(6, online.getChildCount());
		assertTrue(((TextView) online.getChildAt(2).findViewById(R.id.tv_name)).getText().toString().startsWith("板费"));
	}
}
