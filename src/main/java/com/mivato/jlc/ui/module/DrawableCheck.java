/*
 * A CheckBox that sizes its compound drawables from XML. It reads an icon width, an icon height
 * and up to four drawables, and DrawableText.applyDrawables gives each drawable the same box and
 * attaches it. The one-argument constructor reads no attributes and attaches nothing.
 */
package com.mivato.jlc.ui.module;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.mivato.jlc.ui.ResourceIds;

public class DrawableCheck extends CheckBox {

    private int iconWidth;
    private int iconHeight;
    private Drawable drawableStart;
    private Drawable drawableTop;
    private Drawable drawableEnd;
    private Drawable drawableBottom;

    public DrawableCheck(Context context) {
        super(context);
    }

    public DrawableCheck(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.PublicAttrs.attrs_drawable_text);

        // A missing width or height reads as 0.
        this.iconWidth = a.getDimensionPixelSize(5, 0);
        this.iconHeight = a.getDimensionPixelSize(1, 0);
        this.drawableStart = a.getDrawable(2);
        this.drawableTop = a.getDrawable(4);
        this.drawableEnd = a.getDrawable(3);
        this.drawableBottom = a.getDrawable(0);

        a.recycle();
        DrawableText.applyDrawables(context, this.iconWidth, this.iconHeight, this.drawableStart, this.drawableTop, this.drawableEnd, this.drawableBottom, this);
    }

}
