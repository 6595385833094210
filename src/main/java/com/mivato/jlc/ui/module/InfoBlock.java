/*
 * Inflates the info_block layout into itself and fills its five text fields, using the given
 * contact info and the customer code held in preferences.
 */
package com.mivato.jlc.ui.module;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivato.jlc.entity.ContactInfo;
import com.mivato.jlc.data.PreferenceUtil;
import com.mivato.jlc.ui.R;

public class InfoBlock extends LinearLayout {

    /**
     * Kept for reading string resources and preferences.
     */
    private Context context;

    public InfoBlock(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        View rootView = LayoutInflater.from(context).inflate(R.layout.info_block, null);
        addView(rootView);
    }

    /**
     * The customer code comes from the "customer_code" preference, not from contactInfo. The three
     * points values are turned into text with toString, so each must be non-null.
     */
    public void showCustomerInfo(ContactInfo contactInfo) {
        ((TextView) super.findViewById(R.id.tv_customer_code))
                .setText(this.context.getString(R.string.tag_customer_code) + PreferenceUtil.getValue(this.context, "customer_code"));
        ((TextView) super.findViewById(R.id.tv_customer_level))
                .setText(this.context.getString(R.string.tag_customer_level) + contactInfo.getCustomerLevel());
        ((TextView) super.findViewById(R.id.tv_basic_points))
                .setText(contactInfo.getBasicPoints().toString());
        ((TextView) super.findViewById(R.id.tv_consume_points))
                .setText(contactInfo.getConsumePoints().toString());
        ((TextView) super.findViewById(R.id.tv_points_rmb))
                .setText(contactInfo.getPointsRmb().toString());
    }
}
