/*
 * A horizontal row of star ImageViews that shows a float rating as full, half and empty drawables.
 * The count, size, drawables, starting rating and step type come from styled attributes. When
 * indicator is true, tapping a star sets a new rating through setRating. setRating redraws every
 * star and tells the listener.
 */
package com.mivato.jlc.ui.module;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mivato.jlc.ui.ResourceIds;

import java.math.BigDecimal;

public class MyRatingBar extends LinearLayout {

    /**
     * The value matches the integer attribute at index 8. FULL is the default, and any other
     * number makes fromValue throw.
     */
    public enum RatingType {
        FULL(1), HALF(0);
        int value;

        RatingType(int value) {
            this.value = value;
        }

        public static RatingType fromValue(int value) {
            for (RatingType type : RatingType.values()) {
                if (type.value == value)
                    return type;
            }
            throw new IllegalArgumentException();
        }
    }

    private int starNum;
    private Drawable emptyDrawable;
    private Drawable halfDrawable;
    private Drawable fullDrawable;
    private float starSize;
    private float starPadding;
    private boolean indicator;
    private float rating;
    private RatingType ratingType;

    public MyRatingBar(Context context) {
        super(context);
        init(context, null, 0);
    }

    public MyRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Defaults are 5 stars, a star size of 15 px, no padding and a rating of 0.
        final TypedArray array = getContext().obtainStyledAttributes(attrs, ResourceIds.PublicAttrs.MyRatingBar, defStyle, 0);
        starNum = array.getInteger(7, 5);
        starPadding = array.getDimension(5, 0);
        starSize = array.getDimension(6, 15);
        emptyDrawable = array.getDrawable(0);
        halfDrawable = array.getDrawable(2);
        fullDrawable = array.getDrawable(1);
        indicator = array.getBoolean(3, false);
        rating = array.getFloat(4, 0);
        this.ratingType = RatingType.fromValue(array.getInt(8, 1));
        array.recycle();

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // setStarNum and setStarSize only change fields, so stars that are already built keep
        // their count and size.
        for (int i = 0; i < starNum; i++) {
            ImageView imageView = createStarView(context);
            imageView.setOnClickListener(starClickListener);
            addView(imageView);
        }
        setRating(rating);
    }

    private OnClickListener starClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps change the rating only while indicator is true.
            if (indicator) {
                // index of the last star that is at least partly filled
                int flag = (int) rating;
                // Both values pass through strings in BigDecimal to get an exact fraction, for
                // example "2.5" minus "2" gives 0.5. With a rating of 3.0, flag drops from 3 to 2,
                // the third star.
                if (new BigDecimal(Float.toString(rating)).subtract(new BigDecimal(Integer.toString(flag))).floatValue() == 0) {
                    flag--;
                }
                // With a rating of 3.0, tapping index 4 gives 5 and tapping index 0 gives 1.
                // Tapping index 2 in HALF mode switches between 2.5 and 3. In FULL mode, tapping
                // that star changes nothing.
                if (indexOfChild(v) > flag) {
                    setRating(indexOfChild(v) + 1);
                } else if (indexOfChild(v) == flag) {
                    if (ratingType != RatingType.FULL) {
                        ImageView imageView = (ImageView) v;
                        // The star's current drawable is matched against the half drawable by
                        // constant state.
                        Drawable.ConstantState cs = imageView.getDrawable().getCurrent().getConstantState();
                        if (cs.equals(halfDrawable.getConstantState())) {
                            setRating(indexOfChild(v) + 1);
                        } else {
                            setRating(indexOfChild(v) + 0.5f);
                        }
                    }
                } else {
                    setRating(indexOfChild(v) + 1);
                }
            }
        }
    };

    private ImageView createStarView(Context context) {
        ImageView imageView = new ImageView(context);
        // Each star is a square of the rounded star size, with the padding used as its right
        // margin.
        LinearLayout.LayoutParams params = new LayoutParams(Math.round(starSize), Math.round(starSize));
        params.setMargins(0, 0, Math.round(starPadding), 0);
        imageView.setLayoutParams(params);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageDrawable(emptyDrawable);
        imageView.setMinimumWidth(10);
        imageView.setMaxHeight(10);
        return imageView;
    }

    /**
     * The listener gets the new value before the field and views change, so getRating inside the
     * callback still returns the old rating. For 3.5 of 5 stars, stars 0 to 2 are full, 3 and 4
     * are cleared, then star 3 is set to half. Any fraction above zero, such as 3.2, shows a half
     * star.
     */
    public void setRating(float rating) {
        if (ratingChangedListener != null) {
            ratingChangedListener.onRatingChanged(rating);
        }

        this.rating = rating;
        int intNum = (int) rating;
        float floatNum = new BigDecimal(Float.toString(rating))
                .subtract(new BigDecimal(Integer.toString(intNum))).floatValue();

        for (int i = 0; i < intNum; i++) {
            ImageView imageView = (ImageView) getChildAt(i);
            imageView.setImageDrawable(fullDrawable);
        }

        for (int i = intNum; i < starNum; i++) {
            ImageView imageView = (ImageView) getChildAt(i);
            imageView.setImageDrawable(emptyDrawable);
        }

        if (floatNum > 0) {
            ImageView imageView = (ImageView) getChildAt(intNum);
            imageView.setImageDrawable(halfDrawable);
        }
    }

    public float getRating() {
        return rating;
    }

    /**
     * When null, rating changes are not reported.
     */
    private OnRatingChangedListener ratingChangedListener;

    public void setOnRatingChangedListener(OnRatingChangedListener ratingChangedListener) {
        this.ratingChangedListener = ratingChangedListener;
    }

    public void setStarNum(int starNum) {
        this.starNum = starNum;
    }

    public void setStarSize(float starSize) {
        this.starSize = starSize;
    }

    /**
     * Turns editing by tapping stars on or off.
     */
    public void setIndicator(boolean indicator) {
        this.indicator = indicator;
    }

    public interface OnRatingChangedListener {
        void onRatingChanged(float rating);
    }
}
