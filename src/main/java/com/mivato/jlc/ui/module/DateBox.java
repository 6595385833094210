/*
 * A read-only text field that holds a date as yyyy-MM-dd text. A tap opens a DatePickerDialog that
 * starts at the parsed text, or at today when the text is empty. The picked date is written back
 * as text and then passed on to an optional OnDateSetListener, and getDateValue turns the text
 * back into a Date at midnight.
 */
package com.mivato.jlc.ui.module;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.mivato.jlc.util.utils.DateUtils;
import com.mivato.jlc.util.utils.StringUtils;

import java.sql.Timestamp;
import java.util.Date;

public class DateBox extends EditText {

    private Context context;
    private DatePickerDialog.OnDateSetListener onDateSetListener;

    public DateBox(Context context, AttributeSet attrs) {

        super(context, attrs);
        this.context = context;
        // With no key listener the keyboard cannot edit the text; it changes only through the
        // picker or setText.
        super.setKeyListener(null);
        super.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    showDatePicker();
                }
                return false;
            }
        });

        super.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    private void showDatePicker() {
        Date date = getDateValue();
        if (date == null) {
            date = new Date();
        }

        // getYear adds back the 1900 offset, and getMonth is already zero-based as the dialog
        // expects.
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The Date constructor takes years since 1900 and a zero-based month, which
                // matches DatePicker's zero-based monthOfYear; month index 0 prints as 01.
                Date date = new Date(year - 1900, monthOfYear, dayOfMonth);
                DateBox.this.setText(DateUtils.format(date, "yyyy-MM-dd"));
                if (DateBox.this.getOnDateSetListener() != null) {
                    // The outer listener gets the picker's raw values after the text is already
                    // set.
                    DateBox.this.getOnDateSetListener().onDateSet(view, year, monthOfYear, dayOfMonth);
                }
            }
        }, date.getYear() + 1900, date.getMonth(), date.getDate());
        datePickerDialog.show();
    }

    /**
     * Empty text gives null. Otherwise " 00:00:00" is appended and Timestamp.valueOf parses the
     * result, which needs the yyyy-[m]m-[d]d form and throws IllegalArgumentException for any
     * other text.
     */
    public Date getDateValue() {
        String svalue = this.getText().toString();

        if (!StringUtils.isNotEmpty(svalue)) {
            return null;
        } else {
            svalue = svalue + " 00:00:00";
            return Timestamp.valueOf(svalue);
        }
    }

    public DatePickerDialog.OnDateSetListener getOnDateSetListener() {
        return onDateSetListener;
    }

    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener onDateSetListener) {
        this.onDateSetListener = onDateSetListener;
    }

}
