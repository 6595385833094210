/*
 * A view that paints a filled triangle chosen by the shapeType attribute. The default type draws a
 * right triangle in the bottom-right half over a fixed background drawable. The other type draws
 * an upward isosceles triangle in blue. For the default type, setBackgroundColor changes the
 * triangle's fill instead of the view background.
 */
package com.mivato.jlc.ui.module;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.mivato.jlc.ui.R;
import com.mivato.jlc.ui.ResourceIds;

/**
 * 三角形
 */
public class TrigonView extends View {

    /**
     * Used only by the ORG shape; changed through setBackgroundColor.
     */
    private int fillColor = Color.WHITE;
    private int type;

    public TrigonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.attrs_trigon_view);
        // Attribute index 0 is shapeType; when it is absent, the ORG shape is used.
        this.type = a.getInt(0, ShapeType.ORG.value);
        a.recycle();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Any value other than the two enum values draws nothing beyond the base view.
        if (this.type == ShapeType.BLU.value) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(super.getContext().getResources().getColor(R.color.btn_blue_normal));
            paint.setStyle(Paint.Style.FILL);

            Path path = new Path();
            // Integer division places the apex at the centre, rounded down, e.g. x=20 for width
            // 41.
            path.moveTo(getWidth() / 2, 0); // 此点为多边形的起点
            path.lineTo(getWidth(), getHeight());
            path.lineTo(0, getHeight());
            path.close(); // 使这些点构成封闭的多边形

            canvas.drawPath(path, paint);
        } else if (this.type == ShapeType.ORG.value) {
            // This is called on every draw, so the drawable stays behind the triangle.
            super.setBackgroundResource(R.drawable.box_corner_as_north);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(this.fillColor);
            paint.setStyle(Paint.Style.FILL);

            Path path = new Path();
            // The corners (w,0), (w,h) and (0,h) give the right angle at the bottom-right, e.g.
            // (40,0), (40,20), (0,20) for a 40x20 view.
            path.moveTo(getWidth(), 0); // 此点为多边形的起点
            path.lineTo(getWidth(), getHeight());
            path.lineTo(0, getHeight());
            path.close(); // 使这些点构成封闭的多边形

            canvas.drawPath(path, paint);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        if (this.type == ShapeType.ORG.value) {
            this.fillColor = color;
        } else {
            super.setBackgroundColor(color);
        }
    }

    /**
     * 三角形样式，value 为属性 shapeType 的取值
     */
    public enum ShapeType {
        /** 右下直角三角形（缺省） */
        ORG(0),
        /** 向上的等腰三角形，蓝色 */
        BLU(1);

        public final int value;

        ShapeType(int value) {
            this.value = value;
        }
    }
}
