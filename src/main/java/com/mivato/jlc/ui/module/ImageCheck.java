/*
 * A check control that pairs a label with a RadioButton, keeping its state in its own fields and
 * copying it onto the button. A touch that ends in ACTION_UP asks setChecked to flip the state,
 * then calls the stored click listener. The static lookups walk the view tree under the container
 * whose id equals the group value and collect the ImageChecks with that same group. In single
 * mode, checking one item clears the other items in its group. Multi mode toggles freely, while
 * single mode lets an item be unchecked only when blank is true.
 */
package com.mivato.jlc.ui.module;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mivato.jlc.model.ChoiceItem;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.ui.ResourceIds;
import com.mivato.jlc.util.log.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class ImageCheck extends LinearLayout {

    private RadioButton radioButton;
    private TextView labelView;

    private String label;
    private String value;
    /**
     * In single mode, only this flag lets setChecked(false) clear the item.
     */
    private Boolean blank;
    private Boolean checked;
    /**
     * Picks the checkbox or radio background once, in the constructor; setMulti later changes only
     * how setChecked behaves.
     */
    private Boolean multi;
    private Boolean disabled;
    /**
     * A resource id, or -1 when the attribute is absent; setChecked clears peers only when it is
     * above zero.
     */
    private Integer group;

    /**
     * Kept here rather than passed to View, so it is called only from the touch listener on
     * ACTION_UP.
     */
    private OnClickListener clickListener;

    public ImageCheck(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The styleable arrays are read by fixed position, so these indices must follow the order
        // of the attribute arrays in ResourceIds.
        TypedArray a1 = context.obtainStyledAttributes(attrs, ResourceIds.PublicAttrs.attrs_public_define);
        value = a1.getString(0);
        a1.recycle();

        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.PublicAttrs.attrs_image_check);
        label = a.getString(4);
        group = a.getResourceId(3, -1);
        multi = a.getBoolean(5, false);

        blank = a.getBoolean(0, false);
        checked = a.getBoolean(1, false);
        disabled = a.getBoolean(2, false);
        a.recycle();

        // The layout is inflated with no parent, so its layout params are set by hand before it is
        // added.
        View rootView = LayoutInflater.from(context).inflate(R.layout.image_check, null);
        rootView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(rootView);

        labelView = (TextView) rootView.findViewById(R.id.tv_label);
        radioButton = (RadioButton) rootView.findViewById(R.id.rb_value);

        radioButton.setBackgroundResource(multi ? R.drawable.checkbox_simple : R.drawable.radio_simple);

        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The touch listener returns false so the event goes on to other handlers. The
                // listener fires even when setChecked leaves the state as it was, for example when
                // a checked single-mode item is tapped.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    ImageCheck imageCheck = (ImageCheck) v;
                    imageCheck.setChecked(!imageCheck.getChecked());
                    if (imageCheck.getOnClickListener() != null) {
                        imageCheck.getOnClickListener().onClick(v);
                    }
                }
                return false;
            }
        });

        labelView.setText(label);
        // The initial checked state is put on the button directly, so items checked from XML do
        // not clear their peers.
        radioButton.setChecked(checked);
        radioButton.setEnabled(!disabled);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the button and the view are updated; the disabled field keeps its value.
        radioButton.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    /**
     * Searches depth first, in child order. An ImageCheck is matched but its own children are not
     * searched.
     */
    private static void collectByGroup(ViewGroup parent, List<ImageCheck> list, Integer group) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View childView = parent.getChildAt(i);
            if (childView instanceof ImageCheck) {
                ImageCheck check = (ImageCheck) childView;
                if (group.equals(check.getGroup())) {
                    list.add(check);
                }
            } else if (childView instanceof ViewGroup) {
                collectByGroup((ViewGroup) childView, list, group);
            }
        }
    }

    /**
     * The context must be an Activity. A failed cast, a missing container or any other exception
     * is logged, and the method returns whatever was collected so far, often nothing.
     */
    public static List<ImageCheck> findByGroup(final Context context, Integer group) {
        List<ImageCheck> list = new ArrayList<ImageCheck>();
        try {
            // the group id is also the id of the container view holding the checks
            collectByGroup((ViewGroup) ((Activity) context).findViewById(group), list, group);
        } catch (Exception ex) {
            LogUtil.error("MainService", "异常已捕获 - ImageCheck根据组查找时出错", ex);
        }
        return list;
    }

    /**
     * Gives a label and value pair for each checked item, in tree order.
     */
    public static List<ChoiceItem> getCheckedValues(Context context, Integer group) {
        List<ChoiceItem> list = new ArrayList<ChoiceItem>();
        for (ImageCheck imageCheck : findByGroup(context, group)) {
            if (imageCheck.getChecked())
                list.add(new ChoiceItem(imageCheck.getLabel(), imageCheck.getValue()));
        }
        return list;
    }

    public static List<ImageCheck> getCheckedItems(Context context, Integer group) {
        List<ImageCheck> list = new ArrayList<ImageCheck>();
        for (ImageCheck imageCheck : findByGroup(context, group)) {
            if (imageCheck.getChecked())
                list.add(imageCheck);
        }
        return list;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
        this.labelView.setText(this.label);
    }

    /**
     * The field keeps plain text while the view shows the styled text.
     */
    public void setLabel(Spanned label) {
        this.label = label.toString();
        this.labelView.setText(label);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Integer getGroup() {
        return group;
    }

    public void setGroup(Integer group) {
        this.group = group;
    }

    public Boolean getMulti() {
        return multi;
    }

    public void setMulti(Boolean multi) {
        this.multi = multi;
    }

    public Boolean getBlank() {
        return blank;
    }

    public void setBlank(Boolean blank) {
        this.blank = blank;
    }

    public Boolean getChecked() {
        return checked;
    }

    public Boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
        radioButton.setEnabled(!this.disabled);
    }

    /**
     * Example in single mode: A is checked and B is tapped, so B.setChecked(true) checks B and
     * clears A. Tapping B again calls setChecked(false), which does nothing unless blank is set.
     * Checking an item that is already checked does nothing.
     */
    public void setChecked(Boolean checked) {
        if (getMulti()) {
            this.checked = checked;
            radioButton.setChecked(checked);
        } else {
            if (checked) {
                if (!getChecked()) {
                    this.checked = true;
                    radioButton.setChecked(true);
                    // single choice: uncheck the other members of the group
                    if (getGroup() > 0) {
                        for (ImageCheck imageCheck : findByGroup(getContext(), getGroup())) {
                            if (!imageCheck.equals(this)) {
                                // Peers are cleared by writing their fields directly, so their own
                                // rules and listeners are not run.
                                imageCheck.checked = false;
                                imageCheck.radioButton.setChecked(false);
                            }
                        }
                    }
                }
            } else {
                if (getBlank()) {
                    this.checked = false;
                    radioButton.setChecked(false);
                }
            }
        }
    }

    public OnClickListener getOnClickListener() {
        return clickListener;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        this.clickListener = listener;
    }
}
