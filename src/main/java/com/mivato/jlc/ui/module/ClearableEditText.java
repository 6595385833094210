/*
 * An EditText that shows a clear icon at its right end only while it has focus and holds text, and
 * empties the text when the icon is tapped. A text watcher and a focus listener both call
 * setDrawable to keep the icon in step with those two conditions.
 */
package com.mivato.jlc.ui.module;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.mivato.jlc.ui.R;

/**
 * 业务说明：带删除按钮的输入框
 */

public class ClearableEditText extends EditText {

    Drawable clearIcon;

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ClearableEditText(Context context) {
        super(context);
        initView(context);
    }

    public void initView(Context context) {
        clearIcon = context.getResources().getDrawable(R.drawable.icon_clear);
        // Bounds must be set because setCompoundDrawables draws with the drawable's own bounds.
        clearIcon.setBounds(0, 0, clearIcon.getMinimumWidth(), clearIcon.getMinimumHeight());              // 设置删除图标，指定大小

        super.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable e) {
                setDrawable(ClearableEditText.this.hasFocus());
            }
        });

        // Only one focus listener can be registered, so a later setOnFocusChangeListener call
        // replaces this one; the icon would then update only on text changes.
        super.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                setDrawable(hasFocus);
            }
        });
        // Starts with no icon, whatever the initial text is.
        setDrawable(false); 
    }

    /**
     * 设置删除键图标
     */
    public void setDrawable(boolean hasFocus) {
        if (this.length() > 0 && hasFocus) {
            this.setCompoundDrawables(null, null, clearIcon, null);
        } else {
            this.setCompoundDrawables(null, null, null, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 2 is the right drawable, which is non-null only while setDrawable is showing the
        // icon.
        Drawable drawable = getCompoundDrawables()[2];
        if (drawable != null && event.getAction() == MotionEvent.ACTION_UP) {
            // getWidth() and getX() are both in this view's own coordinates, so the hit test
            // matches wherever the view is placed on the screen.
            int xLocation = getWidth() - this.getPaddingRight() - drawable.getBounds().width();
            // A tap at or right of the icon's left edge clears the text: width 300, right padding
            // 10 and icon width 40 give a threshold of 250. The event still goes to the superclass
            // afterwards.
            if (event.getX() >= xLocation) {
                this.setText("");
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void finalize() throws Throwable {
        this.clearIcon = null;
        super.finalize();
    }
}
