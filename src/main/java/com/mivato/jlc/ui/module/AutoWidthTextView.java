/*
 * Shrinks the text size of a TextView by one pixel per draw while the text measures wider than the
 * space inside the padding; the size never grows back.
 */
package com.mivato.jlc.ui.module;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * 文字宽度超出控件时逐步缩小字号
 */

public class AutoWidthTextView extends TextView {

    private float adjustedTextSize;
    private Paint paint;

    public AutoWidthTextView(Context context) {
        super(context);
    }

    public AutoWidthTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoWidthTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void adjustTextSize(String str, int viewWidth) {
        if (viewWidth > 0) {
            paint = new Paint();
            paint.set(getPaint());
            // For example, a width of 200 px with 10 px padding on each side leaves 180 px for
            // text.
            int textPaddingWidth = viewWidth - getPaddingLeft() - getPaddingRight();
            Rect rect = new Rect();
            paint.getTextBounds(str, 0, str.length(), rect);
            int textWidth = rect.width();
            adjustedTextSize = getTextSize();
            if (textWidth > textPaddingWidth) {
                adjustedTextSize = adjustedTextSize - 1;
            }
            // A changed size makes the TextView lay out and draw again, so onDraw repeats the
            // check until the text fits; an unchanged size ends the cycle.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, adjustedTextSize);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int viewWidth = this.getWidth();
        adjustTextSize(getText().toString(), viewWidth);
    }

}
