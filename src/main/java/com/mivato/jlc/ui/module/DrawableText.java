/*
 * A TextView whose compound drawables take a fixed size from XML attributes rather than their
 * intrinsic size. The attribute constructor reads the width, the height and four drawables and
 * hands them to applyDrawables, which DrawableCheck also uses for its own attributes.
 */
package com.mivato.jlc.ui.module;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mivato.jlc.ui.ResourceIds;

public class DrawableText extends TextView {

    private int iconWidth;
    private int iconHeight;
    private Drawable drawableStart;
    private Drawable drawableTop;
    private Drawable drawableEnd;
    private Drawable drawableBottom;

    public DrawableText(Context context) {
        super(context);
    }

    public DrawableText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.PublicAttrs.attrs_drawable_text);

        this.iconWidth = a.getDimensionPixelSize(5, 0);
        this.iconHeight = a.getDimensionPixelSize(1, 0);
        this.drawableStart = a.getDrawable(2);
        this.drawableTop = a.getDrawable(4);
        this.drawableEnd = a.getDrawable(3);
        this.drawableBottom = a.getDrawable(0);

        a.recycle();
        applyDrawables(context, this.iconWidth, this.iconHeight, this.drawableStart, this.drawableTop, this.drawableEnd, this.drawableBottom, this);
    }

    /**
     * Gives each non-null drawable the bounds (0, 0, iconWidth, iconHeight), so a 24 by 24 setting
     * draws every icon 24 pixels square whatever its source size. A missing size attribute reads
     * as 0 and leaves that dimension empty. setCompoundDrawables then places the drawables left,
     * top, right and bottom, and a null leaves that side bare.
     */
    protected static void applyDrawables(Context context, int iconWidth, int iconHeight, Drawable drawableStart, Drawable drawableTop, Drawable drawableEnd, Drawable drawableBottom, TextView textView) {
        if (drawableStart != null) {
            drawableStart.setBounds(0, 0, iconWidth, iconHeight);
        }
        if (drawableTop != null) {
            drawableTop.setBounds(0, 0, iconWidth, iconHeight);
        }
        if (drawableEnd != null) {
            drawableEnd.setBounds(0, 0, iconWidth, iconHeight);
        }
        if (drawableBottom != null) {
            drawableBottom.setBounds(0, 0, iconWidth, iconHeight);
        }

        textView.setCompoundDrawables(drawableStart, drawableTop, drawableEnd, drawableBottom);
    }

}
