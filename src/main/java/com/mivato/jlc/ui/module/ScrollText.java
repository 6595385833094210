/*
 * A single-line TextView that truncates with a marquee and reports itself as always focused, so
 * the marquee scrolls without needing real focus.
 */
package com.mivato.jlc.ui.module;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 滚动文本
 */
public class ScrollText extends TextView {

    public ScrollText(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setSingleLine(true);
        super.setEllipsize(TextUtils.TruncateAt.MARQUEE);
    }

    /**
     * TextView runs its marquee animation only while the view is focused or selected, so returning
     * true keeps the text scrolling.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
