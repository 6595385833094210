/*
 * Offers a fixed menu of board quantities in a grid. The constructor turns each count into an
 * InvoiceType whose value and name are the same decimal string. getView highlights the cell whose
 * value equals the current quantity. Grid clicks go to whichever ItemClickListener was set last.
 * The grid listener is attached in the constructor and reads the field only at click time, so the
 * listener may be set before or after the grid is shown.
 */
package com.mivato.jlc.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.mivato.jlc.entity.InvoiceType;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.ui.listener.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 板子数量选择的网格适配器：每格一个可选数量，当前数量高亮；点击一格交给界面。
 */
public class ScountAdapter extends BaseAdapter {

	/** 可选的板子数量（片） */
	private static final int[] COUNTS = {5, 10, 15, 20, 25, 30, 40, 50, 75, 100, 125, 150, 200, 250, 300, 350,
			400, 450, 500, 600, 700, 800, 900, 1000, 1500, 2000, 3000};

	private final Context context;
	private final LayoutInflater inflater;
	private final List<InvoiceType> items = new ArrayList<InvoiceType>();
	/** 当前数量，高亮显示 */
	private final String checked;
	private ItemClickListener<InvoiceType> itemClickListener;

	/**
	 * @param gridView 显示本适配器的网格，点击其中一格时通知 {@link #setOnItemClickListener} 的监听器
	 * @param checked 当前数量，可为空
	 */
	public ScountAdapter(Context context, GridView gridView, String checked) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.checked = checked;
		// Value and name are both the count as text, for example 75 becomes ("75", "75"), so the
		// highlight test later compares plain strings.
		for (int count : COUNTS) {
			String value = String.valueOf(count);
			items.add(new InvoiceType(value, value));
		}
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicks that arrive before setOnItemClickListener, or after it was given null,
				// are dropped.
				if (itemClickListener != null) {
					itemClickListener.onItemClick(view, getItem(position));
				}
			}
		});
	}

	public void setOnItemClickListener(ItemClickListener<InvoiceType> itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public InvoiceType getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the cell the grid hands back when there is one; the cast requires the root of
		// item_scount to be a TextView.
		TextView view = (TextView) (convertView != null ? convertView : inflater.inflate(R.layout.item_scount, parent, false));
		InvoiceType item = getItem(position);
		view.setText(item.getName());
		// When checked is null, String.equals returns false and no cell is highlighted; a value
		// such as "80" that is not in COUNTS also highlights nothing.
		boolean current = item.getValue().equals(checked);
		// Both colours are set on every call because a reused cell may still carry the highlight
		// of the position it showed before.
		view.setBackgroundColor(context.getResources().getColor(current ? R.color.blue_22 : R.color.white));
		view.setTextColor(context.getResources().getColor(current ? R.color.white : R.color.black));
		return view;
	}
}
