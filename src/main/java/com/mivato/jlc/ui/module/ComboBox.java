/*
 * A read-only text field that lets the user pick one InvoiceType entry, either from a full-screen
 * sliding PopupWindow (mode 1) or from a single-choice dialog. Items come from the XML entries,
 * from CacheQuery through loadItems or selectLoadedItems, or from setItems. The selected index
 * (select), its value and the shown text are kept in step by setSelect and setValue, which clear
 * all three when the target is missing. vkeep holds a value that resetValue restores. A touch
 * opens the chooser; a picked entry updates the selection first and then notifies the
 * OnItemSelectedListener.
 */
package com.mivato.jlc.ui.module;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.entity.InvoiceType;
import com.mivato.jlc.logic.CacheQuery;
import com.mivato.jlc.model.ChoiceItem;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.ui.ResourceIds;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.DensityUtils;
import com.mivato.jlc.util.utils.ListUtils;
import com.mivato.jlc.util.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ComboBox extends EditText {

    /**
     * Static reference, shared by every instance, to the box whose popup was shown last; showPopup
     * sets it and nothing here clears it.
     */
    public static ComboBox current;
    /**
     * Root of the popup content, built on the first showPopup. Its tag holds the PopupWindow, so a
     * non-null parcelView means the popup already exists.
     */
    private View parcelView;
    private View titleView;
    private View promptView;
    private View itemsView;

    private String value;
    /**
     * Value snapshot that resetValue restores; it is set at construction and by loadItems and
     * selectLoadedItems.
     */
    private String vkeep;
    private String nhint;
    private CharSequence[] rescs;
    /**
     * Index into items of the selected entry, or -1 for none; setSelect and setValue keep it
     * consistent with value.
     */
    private Integer select;
    private String title;
    /**
     * Side for the arrow drawable: 0 left, 1 top, 2 right (the default), 3 bottom; any other
     * number attaches no drawable.
     */
    private int drawablePosition;
    private Drawable drawable;
    /**
     * 1 opens the sliding popup on touch; any other number opens the choice dialog.
     */
    private int mode;

    private List<InvoiceType> items;

    public ComboBox(final Context context, AttributeSet attrs) {

        super(context, attrs);
        // Indices passed to the getters are positions in the attribute arrays from ResourceIds;
        // the shared array gives the initial value and the combo-box array gives the rest.
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.PublicAttrs.attrs_public_define);
        this.value = a.getString(0);
        a.recycle();
        a = context.obtainStyledAttributes(attrs, ResourceIds.PublicAttrs.attrs_combo_box);
        this.nhint = a.getString(2);
        this.rescs = a.getTextArray(3);
        // A missing select attribute reads as -1, which later clears the selection rather than
        // picking the first item.
        this.select = a.getInteger(4, -1);
        this.drawablePosition = a.getInt(1, 2);
        this.drawable = a.getDrawable(5);
        this.mode = a.getInt(0, 0);
        this.title = a.getString(6);
        a.recycle();

        // With no key listener the keyboard cannot change the text; only setSelect, setValue and
        // the choosers set it.
        super.setKeyListener(null);

        // Bounds need the laid-out height, so the arrow is attached after the first layout. The
        // listener removes itself at once so that later layouts do not repeat this.
        super.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                ComboBox.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int h = ComboBox.this.getHeight();
                Drawable d = ComboBox.this.drawable == null ?
                        ComboBox.this.getResources().getDrawable(R.drawable.icon_arrow_down_gray) :
                        ComboBox.this.drawable;
                // The icon box runs from 1dp left of the origin to the view height and is 2dp
                // shorter than that height; for a 120px-high view at 3px per dp that gives (-3, 0,
                // 120, 114).
                d.setBounds(-DensityUtils.dpToPx(context, 1), 0, h, h -
                        DensityUtils.dpToPx(context, 2));
                // The four branches follow setCompoundDrawables' left, top, right, bottom argument
                // order.
                if (ComboBox.this.drawablePosition == 0) {
                    ComboBox.this.setCompoundDrawables(d, null, null, null);
                } else if (ComboBox.this.drawablePosition == 1) {
                    ComboBox.this.setCompoundDrawables(null, d, null, null);
                } else if (ComboBox.this.drawablePosition == 2) {
                    ComboBox.this.setCompoundDrawables(null, null, d, null);
                } else if (ComboBox.this.drawablePosition == 3) {
                    ComboBox.this.setCompoundDrawables(null, null, null, d);
                }
            }
        });

        super.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acting on ACTION_UP opens the chooser once per tap, and returning false still
                // lets EditText handle the event.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // With no items, a toast shows nhint, or the stock error string when nhint is
                    // null or empty, instead of opening an empty chooser.
                    if (ListUtils.isEmpty(ComboBox.this.getItems())) {
                        String tvw = ComboBox.this.getNhint();
                        if (StringUtils.isEmpty(tvw)) {
                            tvw = ComboBox.this.getResources().getString(R.string.data_choose_error);
                        }
                        Toast.makeText(ComboBox.this.getContext(), tvw, Toast.LENGTH_SHORT).show();
                    } else if (ComboBox.this.mode == 1) {
                        ComboBox.this.showPopup();
                    } else {
                        showChoiceDialog(ComboBox.this, ComboBox.this.title);
                    }
                }
                return false;
            }
        });

        // Consuming long presses keeps EditText's text selection and context menu from starting.
        super.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        this.items = new ArrayList<InvoiceType>();

        // Each entry must contain a comma, otherwise entries[1] throws; for "a,b" the item is
        // built as new InvoiceType("b", "a").
        if (this.rescs != null) {
            for (CharSequence res : this.rescs) {
                String[] entries = String.valueOf(res).split(",");
                this.items.add(new InvoiceType(entries[1], entries[0]));
            }
        }

        // A value attribute wins over select. Since select is never null here, the else branch
        // runs whenever there is no value, and the default -1 leaves the box empty.
        if (this.value != null) {
            this.setValue(this.value);
        } else if (this.select != null) {
            this.setSelect(this.select);
        }

        // Records the value as resolved by setValue or setSelect, which is null when nothing
        // matched.
        this.vkeep = this.value;
    }

    /**
     * Replaces items with the query result and selects the first one, or clears the box when the
     * result is empty. That value is then stored as the reset point.
     */
    public void loadItems(Integer f, Integer l, String... argsSql) {
        this.setItems(CacheQuery.queryItems(getContext(), f, l, argsSql));
        this.setSelect(0);
        this.setVkeep(this.value);
    }

    /**
     * Keeps the queried items whose value appears in sc, in sc's order, and selects the last
     * checked one. For sc values [A, C] with C checked and a query returning [A, B, C], the list
     * becomes [A, C], bl is 1 and C is selected. With no checked match bl stays 0, so the first
     * kept item is selected. Zero or one kept item disables the box.
     */
    public void selectLoadedItems(List<ChoiceItem> sc, Integer f, Integer l, String... argsSql) {
        Integer bl = 0;
        List<InvoiceType> au = new ArrayList<InvoiceType>();
        List<InvoiceType> su = CacheQuery.queryItems(super.getContext(), f, l, argsSql);
        if (sc != null && sc.size() > 0) {
            for (int i = 0; i < sc.size(); i++) {
                for (int k = 0; k < su.size(); k++) {
                    if (sc.get(i).getValue().equals(su.get(k).getValue())) {
                        au.add(su.get(k));
                        if (sc.get(i).isChecked()) {
                            bl = au.size() - 1;
                            value = sc.get(i).getValue();
                        }
                    }
                }
            }
        }
        if (au.size() <= 1) {
            super.setEnabled(false);
        }
        this.setItems(au);
        this.setSelect(bl);
        this.setVkeep(value);
    }

    public void resetValue() {
        this.setValue(this.vkeep);
    }

    /**
     * Builds the popup on first use, shows it over the window and slides its content in. The box
     * stays disabled until dismissPopup, and a disabled view's OnTouchListener is not called, so
     * touches cannot reopen the popup in the meantime.
     */
    private void showPopup() {

        // With an empty list and a non-empty hint, the hint is shown and nothing opens.
        if (ListUtils.isEmpty(items)) {
            String tvw = null;
            if (this.nhint == null) {
                tvw = super.getResources().getString(R.string.data_choose_error);
            } else {
                tvw = this.nhint;
            }
            if (StringUtils.isNotEmpty(tvw)) {
                Toast.makeText(super.getContext(), tvw, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        this.setEnabled(false);

        if (this.parcelView == null) {
            // List rows start 46dp plus DialogUtils' top offset below the popup's top edge. That
            // padded strip belongs to rootView, so tapping it dismisses the popup.
            int topMargin = DensityUtils.dpToPx(super.getContext(), 46);

            final View rootView = LayoutInflater.from(super.getContext()).inflate(R.layout.module_combo_box, null);
            rootView.setPadding(0, topMargin + DialogUtils.getTopOffset(this), 0, 0);
            PopupWindow popupWindow = new PopupWindow(rootView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            // Taps that reach the root outside the list close the popup.
            rootView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissPopup();
                }
            });
            this.parcelView = rootView.findViewById(R.id.rl_combo_parcel);
            this.titleView = rootView.findViewById(R.id.tv_combo_title);
            this.itemsView = rootView.findViewById(R.id.lv_combo_items);
            this.promptView = rootView.findViewById(R.id.tv_combo_prompt);

            // Keeping the window as a tag lets dismissPopup and later showPopup calls reach it
            // without another field.
            this.parcelView.setTag(popupWindow);

            // Applies a title that was set before the popup existed.
            this.setTitle(this.title);

            ((ListView) this.itemsView).setAdapter(new BaseAdapter() {
                // Row padding works out to 25dp on the left (five times 5dp), 8dp at top and
                // bottom, and 5dp on the right.
                int la = DensityUtils.dpToPx(ComboBox.this.getContext(), 5);
                int mla = DensityUtils.dpToPx(ComboBox.this.getContext(), 8);
                // Row background colours: hl for the selected index and cl for all other rows.
                int hl = ComboBox.this.getContext().getResources().getColor(R.color.combo_list_highlight_color);
                int cl = ComboBox.this.getContext().getResources().getColor(R.color.combo_list_bg_color);

                @Override
                public int getCount() {
                    // Reads ComboBox.this.items on every call rather than a copy.
                    return ComboBox.this.items.size();
                }

                public Object getItem(int position) {
                    return this.getItemAt(position);
                }

                public long getItemId(int position) {
                    return position;
                }

                // The ListView recycles rows as Buttons. Colour, tag and text are reset on every
                // call because a reused row may have shown another position, and the tag carries
                // the position that itemClickListener reads.
                public View getView(int position, View view, final ViewGroup parent) {
                    Button itemBtn = null;
                    if (view == null) {
                        itemBtn = new Button(ComboBox.this.getContext());
                        itemBtn.setSingleLine(true);
                        itemBtn.setEllipsize(TextUtils.TruncateAt.END);
                        itemBtn.setPadding(this.la * 5, this.mla, this.la, this.mla);
                        itemBtn.setBackgroundResource(R.drawable.cont_box_bg_1);
                        itemBtn.setGravity(Gravity.LEFT);
                        itemBtn.setOnClickListener(this.itemClickListener);
                        view = itemBtn;
                    } else {
                        itemBtn = ((Button) view);
                    }
                    // select is unboxed for the comparison, so -1 highlights no row.
                    itemBtn.setBackgroundColor(ComboBox.this.select == position ? this.hl : this.cl);
                    itemBtn.setTag(position);
                    itemBtn.setText(this.getItemAt(position).getName());
                    return view;
                }

                public InvoiceType getItemAt(int position) {
                    return ComboBox.this.items.get(position);
                }

                // A single listener serves every row and finds the tapped item through the row's
                // position tag.
                private OnClickListener itemClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Button b = null;
                        int childCount = ((ListView) ComboBox.this.itemsView).getChildCount();
                        for (int f = 0; f < childCount; f++) {
                            b = (Button) (((ListView) ComboBox.this.itemsView).getChildAt(f));
                        }
                        // Closing first re-enables the box before its text and value change. The
                        // listener is told last, once the new value is in place.
                        dismissPopup();
                        ComboBox.this.setSelect(((int) v.getTag()));
                        InvoiceType iv = ComboBox.this.getItems().get(((int) v.getTag()));
                        ComboBox.this.setText(iv.getName());
                        ComboBox.this.setValue(iv.getValue());
                        if (ComboBox.this.getOnItemSelectedListener() != null) {
                            ComboBox.this.getOnItemSelectedListener().onItemSelected(ComboBox.this, iv);
                        }
                    }
                };
            });
        }

        ((ListView) this.itemsView).setSelection(this.select < 2 ? 0 : (this.select - 2));

        ((PopupWindow) (this.parcelView.getTag())).showAtLocation(this, Gravity.NO_GRAVITY, 0, 0);
        // The setSelection above scrolls so the selected row is third from the top: select 5
        // starts the list at row 3, while 0, 1 or -1 start at row 0. This box is then recorded as
        // the one with the open popup.
        ComboBox.current = this;

        // slide the list in from the left edge of the screen
        TranslateAnimation translateAnimation = new TranslateAnimation(
                -DialogUtils.getScreenSize(super.getContext())[0],
                0,
                0,
                0
        );
        // Lasts 180 ms; only parcelView moves, while the window itself appears at once.
        translateAnimation.setDuration(180);
        this.parcelView.startAnimation(translateAnimation);
    }

    /**
     * Pre-checks the entry whose value equals the current value, using -1 when the value is null
     * or unmatched. Picking an entry applies it, notifies the listener and cancels the dialog.
     */
    @SuppressWarnings("deprecation")
    private static void showChoiceDialog(final ComboBox box, String title) {
        DialogHelper.AlertDialogBuilder dc = new DialogHelper.AlertDialogBuilder(box.getContext());

        if (StringUtils.isNotEmpty(title)) {
            dc.setTitle(title);
        } else {
            dc.setTitle(box.getContext().getString(R.string.note_choose));
        }

        int selectitem = -1;
        String[] listItemTx = new String[box.getItems().size()];
        for (int f = 0, l = box.getItems().size(); f < l; f++) {
            InvoiceType iv = box.getItems().get(f);
            listItemTx[f] = iv.getName();
            // If several items share the value, the last one is checked.
            if (box.getValue() != null && box.getValue().equals(iv.getValue())) {
                selectitem = f;
            }
        }
        dc.setSingleChoiceItems(listItemTx, selectitem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InvoiceType inv = box.getItems().get(which);
                box.setText(inv.getName());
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
     * Linear scan that returns the first item with an equal value; it returns null for a null
     * value, an empty list or no match.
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
     * A null or unknown value clears the box, leaving value null, select -1 and the text empty.
     */
    public void setValue(String value) {
        InvoiceType it = findItemByValue(this.items, value);
        if (it != null) {
            this.value = value;
            this.select = this.items.indexOf(it);
            this.setText(it.getName());
        } else {
            this.value = null;
            this.select = -1;
            this.setText("");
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
     * Null or any index outside 0..items.size()-1 clears the box; with three items, setSelect(3)
     * leaves value null and select -1.
     */
    public void setSelect(Integer select) {
        if (select == null || select < 0 || select >= this.items.size()) {
            this.value = null;
            this.select = -1;
            this.setText("");
        } else {
            InvoiceType it = this.items.get(select);
            this.value = it.getValue();
            this.select = select;
            this.setText(it.getName());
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
     * Only swaps the list; select, value and text keep their old state until setSelect or setValue
     * is called, as loadItems does.
     */
    public void setItems(List<InvoiceType> items) {
        this.items = items;
    }

    /**
     * Before the popup is built only the field changes, and showPopup applies it later. A null
     * title shows the stock note_choose string.
     */
    public void setTitle(String title) {
        this.title = title;
        if (this.titleView != null) {
            ((TextView) this.titleView).setText(this.title == null ?
                    super.getResources().getString(R.string.note_choose) :
                    this.title);
        }
    }

    /**
     * Always re-enables the box, even when no popup is open; it returns true only when it closed a
     * popup that was showing.
     */
    public boolean dismissPopup() {
        this.setEnabled(true);
        if (this.parcelView != null) {
            PopupWindow pw = ((PopupWindow) this.parcelView.getTag());
            if (pw != null && pw.isShowing()) {
                pw.dismiss();
                return true;
            }
        }
        return false;
    }

    private OnItemSelectedListener onItemSelectedListener;

    /**
     * Fired only when the user picks an entry in the popup or the dialog; setValue, setSelect and
     * setSelectByValue never fire it.
     */
    public static interface OnItemSelectedListener {
        void onItemSelected(ComboBox box, InvoiceType item);
    }

    public OnItemSelectedListener getOnItemSelectedListener() {
        return onItemSelectedListener;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    /**
     * Unlike setValue, a value with no match leaves the current selection as it is; the first
     * match wins.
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
