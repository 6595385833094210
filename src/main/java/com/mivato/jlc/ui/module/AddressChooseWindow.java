/*
 * A two-wheel picker for a province and a city, with an "all" entry added at the top. initView
 * inflates the layout, styles both wheels with seven visible rows and builds a slide-in animation.
 * loadData fills the province wheel from AreaDataProvider and hands the city map and city wheel to
 * it. Clicks on the close and confirm views go to the single listener stored by
 * setOnClickListener, and getProvince and getCity read the current selections.
 */
package com.mivato.jlc.ui.module;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivato.jlc.ui.R;
import com.mivato.jlc.ui.module.wheelview.adapter.WheelArrayAdapter;
import com.mivato.jlc.ui.module.wheelview.widget.WheelView;
import com.mivato.jlc.util.utils.AreaDataProvider;
import com.mivato.jlc.util.utils.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddressChooseWindow extends LinearLayout implements View.OnClickListener {

    private WheelView provinceWheel;
    private WheelView cityWheel;
    private TextView titleView;

    private OnClickListener clickListener;
    private Animation slideAnimation;
    private List<String> provinceList;
    private List<String> cityList;
    /**
     * Maps each province name to its cities, including the added "all" label, which maps to a list
     * holding only that label.
     */
    private HashMap<String, List<String>> cityMap;

    public AddressChooseWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView(context);
    }

    public AddressChooseWindow(Context context) {
        super(context);
        this.initView(context);
    }

    public void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View mainView = inflater.inflate(R.layout.address_choose_window, this, false);
        titleView = (TextView) mainView.findViewById(R.id.tv_title);
        provinceWheel = (WheelView) mainView.findViewById(R.id.wv_province);
        provinceWheel.setWheelAdapter(new WheelArrayAdapter<String>(context));
        provinceWheel.setSkin(WheelView.WheelSkin.None);
        provinceWheel.setWheelSize(7);

        // Moves the window from a y offset of seven 30 dp rows up to 0 over 300 ms; if dpToPx
        // returns 60, the start offset is 420 px.
        slideAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, DensityUtils.dpToPx(context, 30) * 7, Animation.ABSOLUTE, 0);
        slideAnimation.setDuration(300);

        WheelView.WheelStyle wheelStyle = new WheelView.WheelStyle();
        wheelStyle.textSize = 16;
        wheelStyle.textColor = getResources().getColor(R.color.gray);
        wheelStyle.selectedTextSize = 18;
        wheelStyle.selectedTextColor = getResources().getColor(R.color.black);
        provinceWheel.setStyle(wheelStyle);

        cityWheel = (WheelView) mainView.findViewById(R.id.wv_city);
        cityWheel.setWheelAdapter(new WheelArrayAdapter<String>(context));
        cityWheel.setSkin(WheelView.WheelSkin.None);
        cityWheel.setStyle(wheelStyle);
        cityWheel.setWheelSize(7);

        mainView.findViewById(R.id.tv_close).setOnClickListener(this);
        mainView.findViewById(R.id.tv_confirm_choose).setOnClickListener(this);
        loadData();
        addView(mainView);
    }

    private void loadData() {
        super.getResources().getStringArray(R.array.province_array);

        provinceList = new ArrayList<String>();
        cityMap = new HashMap<String, List<String>>();

        provinceList.addAll(AreaDataProvider.getInstance(getContext()).getProvinces());
        cityMap.putAll(AreaDataProvider.getInstance(getContext()).getCityMap());

        String label = getResources().getString(R.string.label_all);
        // The "all" label goes first in the province list and gets a one-item city list, so the
        // city wheel has data when it is selected.
        provinceList.add(0, label);
        List<String> list = new ArrayList<String>();
        list.add(label);
        cityMap.put(label, list);


        provinceWheel.setWheelData(provinceList);

        // The city wheel starts with the cities of whatever item the province wheel reports as
        // selected once its data is set.
        String wheelSelItem = (String) provinceWheel.getSelectionItem();
        cityWheel.setWheelData(cityMap.get(wheelSelItem));

        cityList = cityMap.get(wheelSelItem);
        // Handing the map and the city wheel to the province wheel links the two wheels.
        this.provinceWheel.setChildData(cityMap);
        this.provinceWheel.setChildWheel(cityWheel);
    }

    @Override
    public void onClick(View v) {
        if (this.clickListener != null) {
            this.clickListener.onClick(v);
        }
    }

    /**
     * Stores the listener instead of registering it on this layout, so it receives only the close
     * and confirm clicks; callers tell these apart by the view's id.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        this.clickListener = l;
    }

    public void setTitleStr(String titleStr) {
        this.titleView.setText(titleStr);
    }

    /**
     * province must be a key of cityMap, because its city list is read before indexOf runs on it;
     * the window then slides in.
     */
    public void selectAddress(String province, String city) {
        this.provinceWheel.setSelection(this.provinceList.indexOf(province));

        cityList = cityMap.get(province);
        this.cityWheel.setSelection(this.cityList.indexOf(city));

        this.startAnimation(this.slideAnimation);
    }

    public String getProvince() {
        return (String) this.provinceWheel.getSelectionItem();
    }

    public String getCity() {
        return (String) this.cityWheel.getSelectionItem();
    }

}
