/*
 * A ScrollView that reports every scroll-position change to an optional OnScrollListener, passing
 * the new and previous horizontal and vertical offsets. Touch handling is left to ScrollView.
 */
package com.mivato.jlc.ui.module;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {

    private OnScrollListener onScrollListener;

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context) {
        super(context);
    }

    /**
     * Arguments arrive as new left, new top, old left, old top, in the same order as
     * onScrollChanged.
     */
    public static interface OnScrollListener {
        void onScrolled(int l, int t, int ol, int ot);
    }

    public OnScrollListener getOnScrollListener() {
        return onScrollListener;
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int ol, int ot) {
        // Nothing is reported while no listener is set.
        if (this.onScrollListener != null) {
            this.onScrollListener.onScrolled(l, t, ol, ot);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        switch (me.getAction()) {
            case MotionEvent.ACTION_UP:
                break;
        }
        return super.onTouchEvent(me);
    }
}
