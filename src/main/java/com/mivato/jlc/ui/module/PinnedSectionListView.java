/*
 * Paints the header row of the section holding the first visible row on top of a ListView, and
 * pushes it up as the next header scrolls in. The view installs its own scroll listener, and every
 * scroll recomputes the pinned row and its offset in updatePinned. createPinned builds and
 * measures that header through the adapter, and dispatchDraw paints it over the children with an
 * optional shadow. Data changes and adapter swaps drop the pinned view so it is rebuilt from
 * current data. Touches that start on the pinned header are held back and become an item click
 * unless the finger moves beyond the touch slop.
 */
package com.mivato.jlc.ui.module;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mivato.jlc.util.utils.DensityUtils;

/**
 * 分组列表：当前分组的标题行固定在列表顶部，下一个标题行上来时把它推走。
 * 适配器须实现 PinnedSectionListAdapter，说明哪些行类型是分组标题。
 */
public class PinnedSectionListView extends ListView {

	/**
	 * 分组列表适配器
	 */
	public interface PinnedSectionListAdapter extends ListAdapter {
		/**
		 * 该行类型是否为要固定在顶部的分组标题
		 */
		boolean isItemViewTypePinned(int viewType);
	}

	/**
	 * Set through the overridden setOnScrollListener; the internal listener forwards every call to
	 * it before updating the pinned header.
	 */
	private OnScrollListener delegateScrollListener;	// 使用者自己的滚动监听
	/**
	 * Any change or invalidation of the adapter data drops the pinned view, because it was built
	 * from the old row; the next scroll builds it again.
	 */
	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			dropPinned();
		}

		@Override
		public void onInvalidated() {
			dropPinned();
		}
	};
	private ListAdapter observedAdapter;

	private View pinnedView;	// 固定在顶部的标题行
	private int pinnedPosition = -1;	// 该标题行在列表中的位置
	private int pinnedViewType = -1;	// 该标题行的行类型
	/**
	 * Zero while no next header overlaps; negative by the overlap otherwise, and used both for
	 * drawing and for hit-testing touches.
	 */
	private int pinnedOffset;	// 标题行向上推移的距离（不大于 0）

	private boolean shadowVisible = true;
	private boolean needHideWhenOnlyOneVisiableItem = true;
	private final GradientDrawable shadow;
	private final int shadowHeight;

	private final int touchSlop;
	/**
	 * A copy obtained with MotionEvent.obtain, so it must be recycled through clearDownEvent when
	 * no longer needed.
	 */
	private MotionEvent downEvent;	// 落在固定标题上的按下事件

	public PinnedSectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		shadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[]{0x50000000, 0x00000000});
		// The shadow gradient is drawn 8 dp tall, converted to pixels for this display.
		shadowHeight = DensityUtils.dpToPx(context, 8);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Calls the super method directly because the overridden setter only stores a delegate;
		// this keeps the internal listener installed whatever the caller sets later.
		super.setOnScrollListener(scrollListener);
	}

	/**
	 * 固定标题下方是否画阴影（缺省画）
	 */
	public void setShadowVisible(boolean visible) {
		this.shadowVisible = visible;
		invalidate();
	}

	/**
	 * 屏幕上只有一行时是否不显示固定标题（缺省不显示）
	 */
	public void setNeedHideWhenOnlyOneVisiableItem(boolean need) {
		this.needHideWhenOnlyOneVisiableItem = need;
		// Recomputes at once from the current first visible row and child count, so the change
		// shows without waiting for a scroll.
		updatePinned(getFirstVisiblePosition(), getChildCount());
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// Replaces the delegate only; the internal scroll listener stays attached to the list.
		this.delegateScrollListener = l;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Unregisters from the previous adapter so its later changes no longer drop this list's
		// pinned header.
		if (observedAdapter != null) {
			observedAdapter.unregisterDataSetObserver(dataObserver);
		}
		observedAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataObserver);
		}
		// Dropped before the new adapter is set, so a header built from the old adapter is never
		// drawn over the new rows.
		dropPinned();
		super.setAdapter(adapter);
	}

	private final OnScrollListener scrollListener = new OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (delegateScrollListener != null) {
				delegateScrollListener.onScrollStateChanged(view, scrollState);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (delegateScrollListener != null) {
				delegateScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
			updatePinned(firstVisibleItem, visibleItemCount);
		}
	};

	/**
	 * 行是否为分组标题（页头、页脚不是）
	 */
	private boolean isPinned(int position) {
		ListAdapter adapter = getAdapter();
		// Headers or footers added to the list wrap the adapter in a HeaderViewListAdapter, and
		// only the wrapped adapter implements PinnedSectionListAdapter.
		ListAdapter inner = adapter instanceof HeaderViewListAdapter
				? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
		if (!(inner instanceof PinnedSectionListAdapter) || position < 0 || position >= adapter.getCount()) {
			return false;
		}
		// The view type comes from the outer adapter, which gives header and footer rows a
		// negative type; the viewType >= 0 test keeps them from being pinned.
		int viewType = adapter.getItemViewType(position);
		return viewType >= 0 && ((PinnedSectionListAdapter) inner).isItemViewTypePinned(viewType);
	}

	/**
	 * 按第一可见行找出所属分组的标题，并算出被下一个标题推走的距离
	 */
	private void updatePinned(int firstVisible, int visibleCount) {
		// No adapter, no children, or a single visible row while hiding is enabled all remove the
		// pinned header.
		if (getAdapter() == null || getChildCount() == 0
				|| (needHideWhenOnlyOneVisiableItem && visibleCount <= 1)) {
			dropPinned();
			return;
		}
		int section = -1;
		// Walks back from the first visible row to the nearest header; if rows 3 to 9 form a
		// section with its header at 3 and row 6 is first visible, section becomes 3.
		for (int p = firstVisible; p >= 0; p--) {
			if (isPinned(p)) {
				section = p;
				break;
			}
		}
		// 没有所属分组，或标题行本身正好在顶部时不用固定
		if (section < 0 || (section == firstVisible && getChildAt(0).getTop() >= getPaddingTop())) {
			dropPinned();
			return;
		}
		// A header is rebuilt only when the section changes or the view was dropped; scrolling
		// within one section reuses it.
		if (section != pinnedPosition || pinnedView == null) {
			createPinned(section);
		}
		// 下一个分组标题顶到固定标题时把它往上推
		pinnedOffset = 0;
		// With top padding 0 and a 40 px header, a next header whose top is at 25 px gives an
		// offset of 25 - 40 = -15, moving the pinned header up 15 px.
		int pinnedBottom = getPaddingTop() + pinnedView.getHeight();
		for (int i = 1; i < getChildCount(); i++) {
			if (isPinned(firstVisible + i)) {
				int top = getChildAt(i).getTop();
				if (top < pinnedBottom) {
					pinnedOffset = top - pinnedBottom;
				}
				// Only the first header below the top row matters, so the scan stops there even
				// when it does not overlap.
				break;
			}
		}
		invalidate();
	}

	/**
	 * 用适配器生成标题行的视图并量好大小
	 */
	private void createPinned(int position) {
		int viewType = getAdapter().getItemViewType(position);
		// The old pinned view is offered for reuse only when it has the same view type, so the
		// adapter never gets a view of the wrong kind.
		View view = getAdapter().getView(position, viewType == pinnedViewType ? pinnedView : null, this);
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// An explicit positive height is measured exactly; otherwise the row sizes itself, which
		// covers wrap_content and missing layout params.
		int heightSpec = params != null && params.height > 0
				? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
		// Laid out at the origin because it is never attached to the list; dispatchDraw moves the
		// canvas to place it.
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		pinnedView = view;
		pinnedPosition = position;
		pinnedViewType = viewType;
	}

	private void dropPinned() {
		// pinnedViewType is kept on purpose, so createPinned can still reuse a view of the same
		// type on the next build.
		if (pinnedView != null) {
			pinnedView = null;
			pinnedPosition = -1;
			pinnedOffset = 0;
			invalidate();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first so the pinned header and its shadow cover the real rows
		// beneath.
		super.dispatchDraw(canvas);
		if (pinnedView == null) {
			return;
		}
		int left = getPaddingLeft();
		int top = getPaddingTop() + pinnedOffset;
		canvas.save();
		// Clipping starts at the top padding, so the part pushed above it by a negative offset is
		// not drawn into the padding area.
		canvas.clipRect(left, getPaddingTop(), left + pinnedView.getWidth(),
				getPaddingTop() + pinnedView.getHeight() + (shadowVisible ? shadowHeight : 0));
		canvas.translate(left, top);
		pinnedView.draw(canvas);
		if (shadowVisible) {
			shadow.setBounds(0, pinnedView.getHeight(), pinnedView.getWidth(), pinnedView.getHeight() + shadowHeight);
			shadow.draw(canvas);
		}
		canvas.restore();
	}

	/**
	 * 点在固定标题上视为点该标题行；一旦滑动则交给列表滚动
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A press on the pinned header is consumed and copied, so the rows underneath do not react
		// while it may still become a click.
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN && pinnedView != null && onPinned(ev)) {
			clearDownEvent();
			downEvent = MotionEvent.obtain(ev);
			return true;
		}
		if (downEvent != null) {
			// Small moves within the touch slop keep the press on the header.
			if (action == MotionEvent.ACTION_MOVE && Math.abs(ev.getY() - downEvent.getY()) <= touchSlop) {
				return true;
			}
			// Release while the header still exists becomes a click on the header's real position
			// in the list.
			if (action == MotionEvent.ACTION_UP && pinnedView != null) {
				clearDownEvent();
				performItemClick(pinnedView, pinnedPosition, getAdapter().getItemId(pinnedPosition));
				return true;
			}
			// 滑动或取消：补发按下事件，交给列表处理
			if (action != MotionEvent.ACTION_CANCEL) {
				// Replays the saved press so the list starts its own gesture from there; the
				// current move or up then follows below.
				super.dispatchTouchEvent(downEvent);
			}
			clearDownEvent();
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Hit test against where the header is drawn, including the push-up offset.
	 */
	private boolean onPinned(MotionEvent ev) {
		int top = getPaddingTop() + pinnedOffset;
		return ev.getY() >= top && ev.getY() < top + pinnedView.getHeight()
				&& ev.getX() >= getPaddingLeft() && ev.getX() < getPaddingLeft() + pinnedView.getWidth();
	}

	private void clearDownEvent() {
		if (downEvent != null) {
			// Releases the copy made by MotionEvent.obtain.
			downEvent.recycle();
			downEvent = null;
		}
	}
}
