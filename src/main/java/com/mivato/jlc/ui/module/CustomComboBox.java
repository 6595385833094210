/*
 * Layout-based counterpart of ComboBox. It keeps the same selection state (items, select, value,
 * vkeep) but shows no text of its own and always chooses through a platform AlertDialog. Items
 * come from the XML entries or from setItems, and setSelect and setValue keep select and value in
 * step, clearing both when the target is missing. A tap opens the dialog, and a pick updates value
 * and select before notifying the OnItemSelectedListener.
 */
package com.mivato.jlc.ui.module;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mivato.jlc.entity.InvoiceType;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.ui.ResourceIds;
import com.mivato.jlc.util.utils.DensityUtils;
import com.mivato.jlc.util.utils.ListUtils;
import com.mivato.jlc.util.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CustomComboBox extends LinearLayout {

    private String value;
    private String nhint;
    private CharSequence[] rescs;
    /**
     * Index of the selected item, or -1 for none; it is read with getInteger's -1 default, so it
     * is never null after construction.
     */
    private Integer select;

    /**
     * Value snapshot taken at construction and replaced only through setVkeep.
     */
    private String vkeep;
    private List<InvoiceType> items;

    public CustomComboBox(final Context context, AttributeSet attrs) {

        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.PublicAttrs.attrs_public_define);
        this.value = a.getString(0);
        a.recycle();
        a = context.obtainStyledAttributes(attrs, ResourceIds.PublicAttrs.attrs_combo_box);
        this.nhint = a.getString(2);
        this.rescs = a.getTextArray(3);
        this.select = a.getInteger(4, -1);
        a.recycle();

        super.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                CustomComboBox.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int h = CustomComboBox.this.getHeight();
                Drawable divaArrowDown = CustomComboBox.this.getResources().getDrawable(R.drawable.arrow_down);
                divaArrowDown.setBounds(-DensityUtils.dpToPx(context, 1), 0, h, h -
                        DensityUtils.dpToPx(context, 2));
            }
        });

        // Opens the dialog on ACTION_UP; with no items it shows nhint, or the stock error string,
        // as a toast instead.
        super.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (ListUtils.isEmpty(CustomComboBox.this.getItems())) {
                        String tvw = CustomComboBox.this.getNhint();
                        if (StringUtils.isEmpty(tvw)) {
                            tvw = CustomComboBox.this.getResources().getString(R.string.data_choose_error);
                        }
                        Toast.makeText(CustomComboBox.this.getContext(), tvw, Toast.LENGTH_SHORT).show();
                    } else {
                        showChoiceDialog(CustomComboBox.this);
                    }
                }
                return false;
            }
        });

        // Setting a long-click listener also makes the layout long-clickable, so it takes
        // ACTION_DOWN and then receives the ACTION_UP the touch listener waits for. Returning true
        // swallows the long press itself.
        super.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        this.items = new ArrayList<InvoiceType>();

        // Same entry format as ComboBox: each entry needs a comma, and "a,b" yields new
        // InvoiceType("b", "a").
        if (this.rescs != null) {
            for (CharSequence res : this.rescs) {
                String[] entries = String.valueOf(res).split(",");
                this.items.add(new InvoiceType(entries[1], entries[0]));
            }
        }

        // value wins over select. Since select is never null here, its -1 default clears the
        // selection.
        if (this.value != null) {
            this.setValue(this.value);
        } else if (this.select != null) {
            this.setSelect(this.select);
        }

        this.vkeep = this.value;
    }

    /**
     * Titled with note_choose and the platform dialer icon. The item whose value equals the
     * current value is pre-checked, and -1 checks none. A pick updates value and select, fires the
     * listener and cancels the dialog.
     */
    @SuppressWarnings("deprecation")
    private static void showChoiceDialog(final CustomComboBox box) {
        AlertDialog.Builder dc = new AlertDialog.Builder(box.getContext());

        dc.setTitle(R.string.note_choose);

        dc.setIcon(android.R.drawable.ic_dialog_dialer);

        int selectitem = -1;
        String[] listItemTx = new String[box.getItems().size()];
        for (int f = 0, l = box.getItems().size(); f < l; f++) {
            InvoiceType iv = box.getItems().get(f);
            listItemTx[f] = iv.getName();
            if (box.getValue() != null && box.getValue().equals(iv.getValue())) {
                selectitem = f;
            }
        }
        dc.setSingleChoiceItems(listItemTx, selectitem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InvoiceType inv = box.getItems().get(which);
                box.setValue(inv.getValue());
                if (box.getOnItemSelectedListener() != null) {
                    box.getOnItemSelectedListener().onItemSelected(box, inv);
                }
                dialog.cancel();
            }
        });
        dc.show();
    }

    /**
     * Returns the first item with an equal value; it returns null for a null value, an empty list
     * or no match.
     */
    public static InvoiceType findItemByValue(List<InvoiceType> items, String value) {
        if (value == null || !ListUtils.isNotEmpty(items)) {
            return null;
        } else {
            for (InvoiceType it : items) {
                if (value.equals(it.getValue())) {
                    return it;
                }
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }

    /**
     * No match clears value and sets select to -1. Nothing on screen changes, because this view
     * shows no text.
     */
    public void setValue(String value) {
        InvoiceType it = findItemByValue(this.items, value);
        if (it != null) {
            this.value = value;
            this.select = this.items.indexOf(it);
        } else {
            this.value = null;
            this.select = -1;
        }
    }

    public String getVkeep() {
        return vkeep;
    }

    public void setVkeep(String vkeep) {
        this.vkeep = vkeep;
    }

    public String getNhint() {
        return nhint;
    }

    public void setNhint(String nhint) {
        this.nhint = nhint;
    }

    public Integer getSelect() {
        return select;
    }

    /**
     * Null or out-of-range indices clear the selection; with two items, setSelect(2) yields value
     * null and select -1.
     */
    public void setSelect(Integer select) {
        if (select == null || select < 0 || select >= this.items.size()) {
            this.value = null;
            this.select = -1;
        } else {
            InvoiceType it = this.items.get(select);
            this.value = it.getValue();
            this.select = select;
        }
    }

    public CharSequence[] getRescs() {
        return rescs;
    }

    public void setRescs(CharSequence[] rescs) {
        this.rescs = rescs;
    }

    public List<InvoiceType> getItems() {
        return items;
    }

    /**
     * Replaces the list without touching select or value; call setSelect or setValue afterwards to
     * bring them back in step.
     */
    public void setItems(List<InvoiceType> items) {
        this.items = items;
    }

    private OnItemSelectedListener onItemSelectedListener;

    /**
     * Fired only from the dialog, never by setValue, setSelect or setSelectByValue.
     */
    public static interface OnItemSelectedListener {
        void onItemSelected(CustomComboBox box, InvoiceType item);
    }

    public OnItemSelectedListener getOnItemSelectedListener() {
        return onItemSelectedListener;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    /**
     * A value with no matching item leaves the selection unchanged.
     */
    public void setSelectByValue(String value) {
        for (int f = 0; f < this.items.size(); f++) {
            InvoiceType it = this.items.get(f);
            if (it.getValue().equals(value)) {
                this.setSelect(f);
                break;
            }
        }
    }

}
