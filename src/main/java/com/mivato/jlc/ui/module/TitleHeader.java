/*
 * Builds a title bar from a layout, configured once from XML attributes, with back, filter and
 * navigation buttons that call back into the hosting BaseActivity. The navigation button toggles a
 * popup menu. The popup is created on first use and cached in that button's tag, and its items
 * refresh the activity or return to MainActivity. The last shown popup is kept in a static field,
 * so dismissActivePopup can close it from anywhere. Static helpers look up header views by id in
 * an Activity to change the title, enabled state and visibility after inflation.
 */
package com.mivato.jlc.ui.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.ui.MainActivity;
import com.mivato.jlc.ui.R;
import com.mivato.jlc.ui.ResourceIds;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.DensityUtils;

/**
 * 标题头
 */
public class TitleHeader extends FrameLayout {

    /**
     * Shared by all headers: holds whichever nave popup was shown last, across instances and
     * activities.
     */
    private static PopupWindow activePopup;
    /**
     * Popup for this header; the same object is also stored as the nave button's tag.
     */
    private PopupWindow navePopup;
    private String titleText;
    private Boolean hideBack;
    private Boolean hideNave;
    private Boolean showFilter;

    public TitleHeader(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // Styleable indexes: 0 hideBack, 1 hideNave, 2 showFilter, 3 title text; each boolean
        // defaults to false.
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.attrs_title_header);
        titleText = a.getString(3);
        hideBack = a.getBoolean(0, false);
        hideNave = a.getBoolean(1, false);
        showFilter = a.getBoolean(2, false);
        a.recycle();
        View header = LayoutInflater.from(context).inflate(R.layout.title_header, null);
        addView(header);
        TextView tvTitle = header.findViewById(R.id.tv_title_note);
        // Equal padding on both sides keeps the title centred. It doubles to 90dp when the filter
        // button is shown, e.g. leaving room for two buttons on one side.
        if (showFilter) {
            int padding = DensityUtils.dpToPx(context, 90.0F);
            tvTitle.setPadding(padding, 0, padding, 0);
        } else {
            int padding = DensityUtils.dpToPx(context, 45.0F);
            tvTitle.setPadding(padding, 0, padding, 0);
        }
        tvTitle.setText(titleText);
        final ImageButton back = header.findViewById(R.id.ib_title_back);
        final ImageButton naveButton = header.findViewById(R.id.ib_title_nave);
        ImageButton filter = header.findViewById(R.id.ib_search);
        if (hideBack) {
            back.setVisibility(GONE);
        }
        if (hideNave) {
            naveButton.setVisibility(GONE);
        }
        if (showFilter) {
            filter.setVisibility(VISIBLE);
        }
        // Shared by back, filter and the popup's refresh and home items. Every branch casts the
        // context to BaseActivity, so the header must be hosted by one.
        final OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A LinearLayout sender closes the popup cached on the nave button's tag before
                // its action runs, and clears the shared reference.
                if (view instanceof LinearLayout) {
                    ((PopupWindow) naveButton.getTag()).dismiss();
                    activePopup = null;
                }
                switch (view.getId()) {
                    case R.id.ib_title_back:
                        ((BaseActivity) context).back();
                        break;
                    case R.id.ib_search:
                        ((BaseActivity) context).filter();
                        break;
                    case R.id.ll_refresh:
                        ((BaseActivity) context).refresh();
                        break;
                    case R.id.ll_home:
                        // With CLEAR_TOP, an existing MainActivity in the task is brought forward
                        // and the activities above it are finished.
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        };
        back.setOnClickListener(listener);
        filter.setOnClickListener(listener);
        // Acts as a toggle: a second tap while the popup is showing dismisses it instead of
        // showing it again.
        naveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (navePopup != null && navePopup.isShowing()) {
                    navePopup.dismiss();
                } else {
                    // No tag means this is the first open, so the popup is built. Later opens
                    // reuse the cached instance.
                    if (view.getTag() == null) {
                        LayoutInflater inflater = LayoutInflater.from(context);
                        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.nave, null);
                        layout.setPadding(0, 0, DensityUtils.dpToPx(context, 7.0F), 0);
                        navePopup = new PopupWindow(layout, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Outside-touchable plus focusable lets taps outside the popup, or the
                        // back key, dismiss it.
                        navePopup.setOutsideTouchable(true);
                        navePopup.setFocusable(true);
                        view.setTag(navePopup);
                        // Clears any listeners that came with the inflated children. Refresh and
                        // home are wired again below, after this loop, so the loop must stay
                        // first.
                        int count = layout.getChildCount();
                        for (int i = 0; i < count; i++) {
                            layout.getChildAt(i).setOnClickListener(null);
                        }
                        // A tap on the popup's own background just closes it.
                        layout.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((PopupWindow) view.getTag()).dismiss();
                            }
                        });
                        View refresh = layout.findViewById(R.id.ll_refresh);
                        refresh.setOnClickListener(listener);
                        View home = layout.findViewById(R.id.ll_home);
                        home.setOnClickListener(listener);
                    } else {
                        // Keeps navePopup in step with the cached popup, which matters when the
                        // field is null but the tag is set.
                        navePopup = (PopupWindow) view.getTag();
                    }
                    // The position depends on the anchor's current screen location, so it is
                    // recomputed on every show.
                    int[] xy = computePopupPosition(view, navePopup.getContentView());
                    navePopup.showAtLocation(view, Gravity.TOP | Gravity.LEFT, xy[0], xy[1]);
                    // Records the popup for dismissActivePopup.
                    activePopup = navePopup;
                }
            }
        });
    }

    /**
     * Right-aligns the popup to the screen edge and places it below the anchor, or above it when
     * there is not enough room. Example: screen 1080x1920, anchor at y=100 with height 48, popup
     * 300x200: 1920-100-48=1772 is at least 200, so the result is (780, 148). With the anchor at
     * y=1800, 72<200, so the result is (780, 1600).
     */
    private static int[] computePopupPosition(View anchor, View popup) {
        int[] xy = new int[2];
        int[] anchorXy = new int[2];
        anchor.getLocationOnScreen(anchorXy);
        int h = anchor.getHeight();
        int screenWidth = DialogUtils.getScreenSize(anchor.getContext())[0];
        int screenHeight = DialogUtils.getScreenSize(anchor.getContext())[1];
        // MeasureSpec.UNSPECIFIED is 0, so both specs mean size 0 with no limit, and the popup
        // measures to its natural size before it is shown.
        popup.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int popHeight = popup.getMeasuredHeight();
        int popWidth = popup.getMeasuredWidth();
        boolean isUp = (screenHeight - anchorXy[1] - h < popHeight);
        if (isUp) {
            // popup position up
            xy[0] = screenWidth - popWidth;
            xy[1] = anchorXy[1] - popHeight;
        } else {
            // popup position down
            xy[0] = screenWidth - popWidth;
            xy[1] = anchorXy[1] + h;
        }
        return xy;
    }

    /**
     * The popup stays referenced after dismissal; dismissing an already closed popup has no
     * further effect.
     */
    public static void dismissActivePopup() {
        if (activePopup != null) {
            activePopup.dismiss();
        }
    }

    /**
     * Requires an Activity context and changes the first view with the title id in its layout.
     */
    public static void setTitleResource(Context context, int resId) {
        TextView view = ((Activity) context).findViewById(R.id.tv_title_note);
        view.setText(context.getString(resId));
    }

    /**
     * A null argument leaves that button's enabled state unchanged.
     */
    public static void setNavigationEnabled(Context context, Boolean backEnabled, Boolean naveEnabled) {
        if (backEnabled != null) {
            ((ImageButton) ((Activity) context).findViewById(R.id.ib_title_back)).setEnabled(backEnabled);
        }
        if (naveEnabled != null) {
            ((ImageButton) ((Activity) context).findViewById(R.id.ib_title_nave)).setEnabled(naveEnabled);
        }
    }

    /**
     * Null leaves that item unchanged. Back and nave are toggled between VISIBLE and GONE
     * directly.
     */
    public static void setHeaderVisibility(Context context, Boolean showBack, Boolean showNave, Boolean showFilter) {
        if (showBack != null) {
            ((ImageButton) ((Activity) context).findViewById(R.id.ib_title_back)).setVisibility(showBack ? VISIBLE : GONE);
        }
        if (showNave != null) {
            ((ImageButton) ((Activity) context).findViewById(R.id.ib_title_nave)).setVisibility(showNave ? VISIBLE : GONE);
        }
        // For the filter, the flag is passed to the header with id title_header through
        // setShowFilter, which only stores it.
        if (showFilter != null) {
            TitleHeader titleHeader = ((Activity) context).findViewById(R.id.title_header);
            titleHeader.setShowFilter(showFilter);
        }
    }

    public String getTitleText() {
        return titleText;
    }

    /**
     * These setters only store values. The view was built from the constructor's values, so
     * calling them does not redraw the header.
     */
    public void setTitleText(String text) {
        this.titleText = text;
    }

    public Boolean getHideBack() {
        return hideBack;
    }

    public void setHideBack(Boolean hideBack) {
        this.hideBack = hideBack;
    }

    public Boolean getHideNave() {
        return hideNave;
    }

    public void setHideNave(Boolean hideNave) {
        this.hideNave = hideNave;
    }

    public Boolean getShowFilter() {
        return showFilter;
    }

    public void setShowFilter(Boolean showFilter) {
        this.showFilter = showFilter;
    }

}
