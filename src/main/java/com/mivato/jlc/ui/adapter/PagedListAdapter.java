/*
 * Base class for the package's paged lists. Records live in a single Page owned by the adapter,
 * and a footer button asks LoadMoreListener for the next page. The constructor adds that footer to
 * the given ListView, so each adapter must be built for the ListView it will be set on. A footer
 * click disables the button and hands it and the page to the listener. Only notifyDataSetChanged
 * or onLoadFailed enable the button again, so each load must end with one of them. Subclasses
 * override getItemLayout and bindView, and use reportClicks to pass taps on.
 */
package com.mivato.jlc.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mivato.jlc.model.Page;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.ui.listener.ItemClickListener;
import com.mivato.jlc.ui.listener.LoadMoreListener;

/**
 * 分页列表适配器：行数据保存在 Page 中，列表末尾有“加载更多”按钮，还有下一页时显示。
 * 子类用 getItemLayout/bindView 决定每行显示的内容；本类的缺省行显示记录的文字。
 */
public class PagedListAdapter<T> extends BaseAdapter {

	protected final Context context;
	protected final LayoutInflater inflater;
	/**
	 * Owned here and never replaced. Callers change it through getPage and then call
	 * notifyDataSetChanged.
	 */
	private final Page<T> page = new Page<T>();
	private final Button moreButton;
	private LoadMoreListener<T> loadMoreListener;
	protected ItemClickListener<T> itemClickListener;

	public PagedListAdapter(Context context, ListView listView) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		// Inflated against the ListView for its layout params but not attached (false), because
		// addFooterView attaches it.
		this.moreButton = (Button) inflater.inflate(R.layout.list_more, listView, false);
		this.moreButton.setVisibility(View.GONE);
		this.moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (loadMoreListener != null) {
					// Disabled while loading so repeated taps don't ask for the same page twice.
					// With no listener set, a tap changes nothing.
					moreButton.setEnabled(false);
					moreButton.setText(R.string.label_loading);
					loadMoreListener.onLoadMore(moreButton, page);
				}
			}
		});
		// Added as not selectable (false), so taps reach the button's own listener and not the
		// ListView's item click.
		listView.addFooterView(moreButton, null, false);
	}

	public Page<T> getPage() {
		return page;
	}

	public void setOnLoadMoreListener(LoadMoreListener<T> loadMoreListener) {
		this.loadMoreListener = loadMoreListener;
	}

	public void setOnItemClickListener(ItemClickListener<T> itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	/**
	 * 加载失败：已显示的行保留，“加载更多”按钮可再次点击以重试同一页
	 */
	public void onLoadFailed() {
		moreButton.setEnabled(true);
		moreButton.setText(R.string.label_load_failed);
		// The button also shows while the page is still empty, so a failed first load leaves a
		// retry button. After a partial list with no further pages it hides.
		moreButton.setVisibility(page.hasMore() || page.getRecords().isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * 清空列表
	 */
	public void clear() {
		page.clear();
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		// Every data change puts the footer back in its idle state, so a subclass override must
		// call super to keep this behavior.
		moreButton.setEnabled(true);
		moreButton.setText(R.string.label_load_more);
		moreButton.setVisibility(page.hasMore() ? View.VISIBLE : View.GONE);
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return page.getRecords().size();
	}

	@Override
	public T getItem(int position) {
		return page.getRecords().get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids change whenever records shift.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A reused view goes to bindView as it is, so bindView must set every field and listener
		// it touches.
		View view = convertView != null ? convertView : inflater.inflate(getItemLayout(), parent, false);
		bindView(view, getItem(position), position);
		return view;
	}

	/**
	 * 点击这些控件时把该行的记录交给 ItemClickListener
	 *
	 * @return 设在这些控件上的监听器，另做别事的监听器可在最后调用它报告点击
	 */
	protected View.OnClickListener reportClicks(final T item, View... targets) {
		// One listener is shared by all targets and passes on the clicked view, so the screen can
		// tell which control was hit. It reads itemClickListener when the click happens.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemClickListener != null) {
					itemClickListener.onItemClick(v, item);
				}
			}
		};
		for (View target : targets) {
			target.setOnClickListener(listener);
		}
		return listener;
	}

	/**
	 * 行布局
	 */
	protected int getItemLayout() {
		return R.layout.list_text_item;
	}

	/**
	 * 把一条记录填入行
	 */
	protected void bindView(View view, T item, int position) {
		((TextView) view.findViewById(R.id.tv_text)).setText(String.valueOf(item));
	}
}
