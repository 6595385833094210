/*
 * Lets the user pick a delivery region, in-province or out-of-province, and then an express
 * company, and returns the choice. init takes the previous ExpressInfo from the intent, creating
 * an empty one if there is none, and sends a request. When that request succeeds, render loads
 * both company lists from CacheQuery, checks the stored region and draws its companies. One shared
 * click listener serves the two region views and every company row, telling them apart by group.
 * Tapping a region redraws the list, and tapping a company writes both choices into
 * selectedExpress and finishes with RESULT_CODE_EXPRESS.
 */
package com.mivato.jlc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.InvoiceType;
import com.mivato.jlc.logic.CacheQuery;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ChoiceItem;
import com.mivato.jlc.model.ExpressInfo;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.module.ImageCheck;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.ListUtils;

import java.util.List;

/**
 * 快递公司
 */
public class ExpressActivity extends BaseActivity {

    public static final int RESULT_CODE_EXPRESS = 1001;

    /**
     * 选中的地区
     */
    private ImageCheck provinceInView;
    private ImageCheck provinceOutView;

    /**
     * 快递公司容器
     */
    private LinearLayout companyContainer;

    /**
     * 服务端返回的快递公司
     */
    private List<InvoiceType> outList, inList;

    /**
     * 原始快递信息
     */
    private ExpressInfo selectedExpress;

    /**
     * 子项点击事件
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // Only ImageCheck views are given this listener, so the cast holds for region and
            // company rows alike.
            ImageCheck itemView = (ImageCheck) view;
            //地区选择完毕
            if (itemView.getGroup().equals(R.id.ll_province_inout)) {
                // Passing null as the selected company leaves every row of the newly drawn list
                // unchecked.
                ExpressActivity.this.renderCompanies(itemView.getValue(), null);
            }
            //公司选择完毕
            else if (itemView.getGroup().equals(R.id.ll_express_companys)) {
                //获取选择项
                ChoiceItem provinceChoice = (ChoiceItem) ImageCheck.getCheckedValues(ExpressActivity.this, R.id.ll_province_inout).get(0);
                // Takes the first checked value of each group; the company group has at least the
                // row just tapped.
                ChoiceItem companyChoice = (ChoiceItem) ImageCheck.getCheckedValues(ExpressActivity.this, R.id.ll_express_companys).get(0);

                //返回快递信息
                ExpressActivity.this.selectedExpress.setProvinceValue(provinceChoice.getValue());
                ExpressActivity.this.selectedExpress.setProvinceLabel(provinceChoice.getLabel());
                ExpressActivity.this.selectedExpress.setCompanyValue(companyChoice.getValue());
                ExpressActivity.this.selectedExpress.setCompanyLabel(companyChoice.getLabel());
                // The area field is set to the same value as the province.
                ExpressActivity.this.selectedExpress.setArea(provinceChoice.getValue());

                Intent intent = new Intent();
                intent.putExtra("express", ExpressActivity.this.selectedExpress);
                // Returns the ExpressInfo received through the intent, or the new one from init,
                // now updated in place.
                ExpressActivity.this.setResult(RESULT_CODE_EXPRESS, intent);
                ExpressActivity.this.finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.express);
        this.provinceInView = (ImageCheck) super.findViewById(R.id.ic_province_in);
        this.provinceOutView = (ImageCheck) super.findViewById(R.id.ic_province_out);
        this.companyContainer = (LinearLayout) super.findViewById(R.id.ll_express_companys);
        this.provinceInView.setOnClickListener(this.itemClickListener);
        this.provinceOutView.setOnClickListener(this.itemClickListener);
        this.init();
    }

    @Override
    public void init() {
        // render reads selectedExpress, so init has to run before any answer arrives.
        this.selectedExpress = (ExpressInfo) super.getIntent().getSerializableExtra("express");
        if (this.selectedExpress == null) {
            this.selectedExpress = new ExpressInfo();
        }
        TitleHeader.setNavigationEnabled(this, null, false);
        DialogUtils.showLoading(this);
        //发送异步请求
        RequestDispatcher.dispatch(this, new ServerRequest(9001, 1002));
    }

    @Override
    public void render(Object[] data) {
        String status = (String) data[1];
        if (status.equals("session_valid")) {
            //初始化快递公司列表
            Integer dataType = super.getIntent().getIntExtra("dataType", 11);
            // Both lists are filled before any drawing, because renderCompanies later switches
            // between them by region without querying again.
            this.inList = CacheQuery.queryItems(this, dataType, 27, "in");
            this.outList = CacheQuery.queryItems(this, dataType, 27, "out");

            //区域复选
            if ("out".equals(this.selectedExpress.getProvinceValue())) {
                // Only the value "out" checks the out-of-province view; any other value, including
                // null for a new ExpressInfo, checks the in-province one, matching
                // renderCompanies, which also treats non-"out" as in-province.
                this.provinceOutView.setChecked(true);
            } else {
                this.provinceInView.setChecked(true);
            }

            //初始化快递公司
            this.renderCompanies(this.selectedExpress.getProvinceValue(), this.selectedExpress.getCompanyValue());
        }
        //通信异常
        else if (status.equals("communicate_error")) {
            // On failure the lists stay unloaded, so no companies are drawn.
            Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
        }
        //系统异常
        else {
            Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
        }

        TitleHeader.setNavigationEnabled(this, null, true);
        DialogUtils.hideLoading(this);
    }

    @Override
    public void refresh() {
        this.init();
    }

    /**
     * 渲染快递公司
     */
    private void renderCompanies(String province, String selectedCompany) {
        // Clears the previous rows first, so switching region replaces the list instead of
        // appending to it.
        this.companyContainer.removeAllViews();
        List<InvoiceType> companies = "out".equals(province) ? this.outList : this.inList;
        if (ListUtils.isNotEmpty(companies)) {
            int count = companies.size();
            for (int i = 0; i < count; i++) {
                ImageCheck company = (ImageCheck) LayoutInflater.from(this).inflate(R.layout.express_item, null);
                this.companyContainer.addView(company);
                InvoiceType product = companies.get(i);
                company.setLabel(product.getName());
                company.setValue(product.getValue());
                company.setGroup(R.id.ll_express_companys);
                company.setOnClickListener(this.itemClickListener);
                // A row is checked only when its value equals selectedCompany, so a null selection
                // checks none.
                company.setChecked(company.getValue().equals(selectedCompany));

                // Dividers go only between rows: 3 companies give rows at 0, 1 and 2 with dividers
                // after 0 and 1.
                if (i < count - 1) {
                    View line = LayoutInflater.from(this).inflate(R.layout.express_line, null);
                    this.companyContainer.addView(line);
                }

                //设置背景
                DialogUtils.setItemBackground(company, i, count);
            }
        }
    }
}
