/*
 * A ListView that calls a load-more callback when the scroll state changes while the last item is
 * visible.
 */
package com.mivato.jlc.ui.module;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

public class LoadMoreListView extends ListView {

    public LoadMoreListView(Context context) {
        super(context);
        initScrollListener();
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollListener();
    }

    public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrollListener();
    }

    /**
     * Every constructor calls this. Calling setOnScrollListener elsewhere replaces the listener
     * and stops the load-more check.
     */
    public void initScrollListener() {
        this.setOnScrollListener(scrollListener);
    }

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // The check runs on every scroll state change, such as touch scroll, fling and idle,
            // so one gesture that ends at the bottom can call onLoadMore more than once.
            if (view.getLastVisiblePosition() == view.getCount() - 1) {
                if (loadMoreListener != null) {
                    loadMoreListener.onLoadMore();
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    /**
     * When null, reaching the end does nothing.
     */
    private OnLoadMoreListener loadMoreListener;

    public OnLoadMoreListener getOnLoadMoreListener() {
        return loadMoreListener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
