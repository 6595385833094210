/*
 * A ListView turned into a wheel picker. Items from a WheelArrayAdapter are wrapped by the inner
 * RowAdapter, which adds topPad blank rows above and bottomPad below. As a result, scrolling list
 * position p to the top puts item p on the middle row. While the user scrolls, the scroll listener
 * recomputes the selection from the middle row; when scrolling stops, settle snaps to a whole row.
 * Each selection change restyles the visible rows and gives the child wheel the list that
 * childData maps to the new item.
 */
package com.mivato.jlc.ui.module.wheelview.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mivato.jlc.ui.module.wheelview.adapter.WheelArrayAdapter;
import com.mivato.jlc.util.utils.DensityUtils;

import java.util.List;
import java.util.Map;

/**
 * 滚轮选择器：竖直滚动的列表，显示 wheelSize 行，正中一行为选中项；停止滚动时对齐到整行。
 * 可连接一个子滚轮，选中项变化时子滚轮换成该项对应的数据（如省、市联动）。
 */
public class WheelView<T> extends ListView {

	/**
	 * 皮肤：Common 在选中行上下各画一条分隔线，None 不画
	 */
	public enum WheelSkin {
		Common, None
	}

	/**
	 * 文字样式（字号单位 sp）
	 */
	public static class WheelStyle {
		public int textSize = 16;
		public int textColor = Color.GRAY;
		public int selectedTextSize = 18;
		public int selectedTextColor = Color.BLACK;
	}

	/** 每行高度（dip） */
	private static final int ROW_HEIGHT_DIP = 30;

	/**
	 * Fixed row height in pixels. onMeasure makes the view exactly wheelSize rows tall, and both
	 * indexAtMiddle and settle assume every row has this height.
	 */
	private final int rowHeight;
	private int wheelSize = 5;	// 显示的行数
	private WheelSkin skin = WheelSkin.Common;
	private WheelStyle style = new WheelStyle();
	private final Paint linePaint = new Paint();

	private WheelArrayAdapter<T> wheelAdapter;
	private final RowAdapter rowAdapter = new RowAdapter();
	/**
	 * Forwards changes in the item adapter to the padded row adapter, which is the adapter the
	 * ListView actually observes.
	 */
	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			rowAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * This is an index into wheelAdapter's items, not a list position.
	 */
	private int selection = -1;	// 选中项下标，没有数据时为 -1
	/**
	 * Kept so that onScroll can tell a user scroll apart from layout passes.
	 */
	private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

	private WheelView<Object> childWheel;
	private Map<T, ? extends List<?>> childData;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		rowHeight = DensityUtils.dpToPx(context, ROW_HEIGHT_DIP);
		linePaint.setColor(Color.LTGRAY);
		linePaint.setStrokeWidth(Math.max(1, DensityUtils.dpToPx(context, 1)));
		setDivider(null);
		setDividerHeight(0);
		setSelector(new ColorDrawable(Color.TRANSPARENT));
		setCacheColorHint(Color.TRANSPARENT);
		setVerticalScrollBarEnabled(false);
		setOverScrollMode(OVER_SCROLL_NEVER);
		setWheelAdapter(new WheelArrayAdapter<T>(context));
		// The list is always backed by rowAdapter; setWheelAdapter only swaps the source behind
		// it.
		super.setAdapter(rowAdapter);
		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int state) {
				scrollState = state;
				if (state == SCROLL_STATE_IDLE) {
					settle();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// 只在用户滚动时按位置改选中项；程序设定的选中项不受布局影响
				if (scrollState != SCROLL_STATE_IDLE) {
					selectIndex(indexAtMiddle());
				}
			}
		});
	}

	/**
	 * 设置显示各项的适配器（数据由 setWheelData 给出）
	 */
	public void setWheelAdapter(WheelArrayAdapter<T> adapter) {
		if (this.wheelAdapter != null) {
			this.wheelAdapter.unregisterDataSetObserver(dataObserver);
		}
		this.wheelAdapter = adapter;
		adapter.registerDataSetObserver(dataObserver);
		rowAdapter.notifyDataSetChanged();
	}

	public void setSkin(WheelSkin skin) {
		this.skin = skin;
		invalidate();
	}

	public void setStyle(WheelStyle style) {
		this.style = style;
		refreshRows();
	}

	/**
	 * 显示的行数（宜为奇数，正中一行为选中项）
	 */
	public void setWheelSize(int size) {
		// Sizes below 1 become 1. Example: size 5 gives topPad 2 and bottomPad 2; size 4 gives
		// topPad 2 and bottomPad 1, so the selected row sits one row below centre.
		this.wheelSize = Math.max(1, size);
		rowAdapter.notifyDataSetChanged();
		if (selection >= 0) {
			// Scrolls again with the new padding so the selected item stays on the middle row.
			super.setSelection(selection);
		}
		requestLayout();
	}

	/**
	 * 换成新数据并选中第一项（null 或空列表时无选中项）
	 */
	public void setWheelData(List<T> data) {
		wheelAdapter.setData(data);
		// Cleared first so that selectIndex(0) inside setSelection always counts as a change. That
		// makes it restyle the rows and reload the child even when item 0 was already selected.
		selection = -1;
		if (wheelAdapter.getCount() > 0) {
			setSelection(0);
		} else {
			// 没有选中项，子滚轮也清空
			updateChild();
		}
	}

	/**
	 * 选中项，没有数据时为 null
	 */
	public T getSelectionItem() {
		// Range-checked against the adapter too, since the adapter's data can change without
		// selection being reset.
		return selection >= 0 && selection < wheelAdapter.getCount() ? wheelAdapter.getItem(selection) : null;
	}

	/**
	 * 选中第 position 项并滚到正中；超出范围时不变
	 */
	@Override
	public void setSelection(int position) {
		// The null check covers calls made before the adapter field is set. Out-of-range positions
		// leave both the selection and the scroll unchanged.
		if (wheelAdapter == null || position < 0 || position >= wheelAdapter.getCount()) {
			return;
		}
		selectIndex(position);
		// 第 position 行滚到顶部时，它之后的第 topPad 行（即该项）正好在正中
		super.setSelection(position);
	}

	/**
	 * 各项对应的子滚轮数据
	 */
	public void setChildData(Map<T, ? extends List<?>> childData) {
		this.childData = childData;
	}

	/**
	 * 连接子滚轮，并让它显示当前选中项的数据
	 */
	@SuppressWarnings("unchecked")
	public void setChildWheel(WheelView<?> child) {
		this.childWheel = (WheelView<Object>) child;
		updateChild();
	}

	@SuppressWarnings("unchecked")
	private void updateChild() {
		if (childWheel != null && childData != null) {
			T item = getSelectionItem();
			// A null item (no selection) or an item with no entry in childData passes null to the
			// child. The child then clears itself and, in turn, its own child.
			childWheel.setWheelData(item == null ? null : (List<Object>) childData.get(item));
		}
	}

	private void selectIndex(int index) {
		// Returning early on an unchanged index keeps onScroll, which fires on every scroll step,
		// from restyling rows and reloading the child each time.
		if (index == selection) {
			return;
		}
		selection = index;
		refreshRows();
		updateChild();
	}

	private int topPad() {
		return wheelSize / 2;
	}

	private int bottomPad() {
		return wheelSize - 1 - wheelSize / 2;
	}

	/**
	 * 正中一行对应的项：第一可见行露出不到一半时算下一行
	 */
	private int indexAtMiddle() {
		if (getChildCount() == 0 || wheelAdapter.getCount() == 0) {
			return selection;
		}
		// hidden is the number of pixels of the first visible row that lie above the top padding.
		// Example: with rowHeight 90, hidden 50 picks the next position, while hidden 40 keeps the
		// first.
		int hidden = getPaddingTop() - getChildAt(0).getTop();
		// Item p sits topPad rows below list position p, which is exactly the middle row when p is
		// at the top. So the top position, rounded by how much of it is hidden, is already the
		// item index.
		int index = getFirstVisiblePosition() + (hidden > rowHeight / 2 ? 1 : 0);
		return Math.max(0, Math.min(index, wheelAdapter.getCount() - 1));
	}

	/**
	 * 停止滚动后定下选中项，并对齐到整行
	 */
	private void settle() {
		if (getChildCount() == 0 || wheelAdapter.getCount() == 0) {
			return;
		}
		selectIndex(indexAtMiddle());
		// top is 0 or negative: the offset of the first visible row from the padding edge.
		int top = getChildAt(0).getTop() - getPaddingTop();
		if (top != 0) {
			// If more than half the row is hidden, the view scrolls forward by the visible
			// remainder (rowHeight + top) so the next row reaches the top; otherwise it scrolls
			// back by -top. Example: rowHeight 90 and top -60 scroll 30 forward; top -20 scrolls
			// 20 back.
			smoothScrollBy(-top > rowHeight / 2 ? rowHeight + top : top, 100);
		}
	}

	/**
	 * 按选中状态重设可见各行的文字样式
	 */
	private void refreshRows() {
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			// Visible child i is list position first + i, so its item index is that value minus
			// topPad. Padding rows get out-of-range indexes and are plain Views, so applyStyle
			// skips them.
			applyStyle(getChildAt(i), first + i - topPad());
		}
	}

	private void applyStyle(View row, int index) {
		if (!(row instanceof TextView)) {
			return;
		}
		boolean selected = index == selection;
		TextView text = (TextView) row;
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, selected ? style.selectedTextSize : style.textSize);
		text.setTextColor(selected ? style.selectedTextColor : style.textColor);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height is forced to exactly wheelSize rows plus padding, whatever the parent offers;
		// the width is measured normally.
		int height = rowHeight * wheelSize + getPaddingTop() + getPaddingBottom();
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (skin == WheelSkin.Common) {
			// The lines are drawn above and below the middle row, which starts topPad rows below
			// the top padding.
			float top = getPaddingTop() + rowHeight * topPad();
			canvas.drawLine(0, top, getWidth(), top, linePaint);
			canvas.drawLine(0, top + rowHeight, getWidth(), top + rowHeight, linePaint);
		}
	}

	/**
	 * 列表实际显示的行：上下各补若干空行，使首末项也能滚到正中
	 */
	private class RowAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Example: 10 items with wheelSize 5 give 2 + 10 + 2 = 14 list rows.
			return wheelAdapter == null ? 0 : wheelAdapter.getCount() + topPad() + bottomPad();
		}

		@Override
		public Object getItem(int position) {
			int index = position - topPad();
			return index >= 0 && index < wheelAdapter.getCount() ? wheelAdapter.getItem(index) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types keep the ListView from passing an item TextView to a padding row, or
			// the reverse, as convertView.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			int index = position - topPad();
			return index >= 0 && index < wheelAdapter.getCount() ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int index = position - topPad();
			View row;
			if (getItemViewType(position) == 0) {
				row = wheelAdapter.getView(index, convertView, parent);
				// Styling here covers rows created during scrolling, since refreshRows reaches
				// only the rows already on screen.
				applyStyle(row, index);
			} else {
				row = convertView != null ? convertView : new View(parent.getContext());
			}
			// Every row is forced to rowHeight, which the middle-row arithmetic depends on.
			row.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight));
			return row;
		}
	}
}
