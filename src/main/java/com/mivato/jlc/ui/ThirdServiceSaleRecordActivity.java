/*
 * Lists the service orders the user has sold, page by page, filtered by pay state and settlement
 * state, and lets the user request settlement for the checked rows. init marks a fresh load and
 * calls requestRecords, which sends both filters and the adapter's Page. render clears or appends
 * rows and handles the settlement reply, which on success reloads from the first page. The adapter
 * reports selection through onCheckChange, which styles and enables the settlement button; a fresh
 * list load turns it off again. The settlement button sends the selected order ids as one
 * comma-joined string.
 */
package com.mivato.jlc.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.ServiceOrder;
import com.mivato.jlc.model.Page;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.ui.adapter.SaleRecordAdapter;
import com.mivato.jlc.ui.adapter.SaleRecordAdapter.OnCheckChangeListener;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.listener.LoadMoreListener;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.StringUtils;

/**
 * 技术服务销售记录查询界面
 */
public class ThirdServiceSaleRecordActivity extends BaseActivity implements OnClickListener,
        OnCheckChangeListener, LoadMoreListener<ServiceOrder> {
    // 记录列表适配器
    private SaleRecordAdapter recordAdapter;

    // 支付状态下拉框
    private ComboBox payStateBox;
    // 结算状态下拉框
    private ComboBox depositStateBox;

    // 结算按钮
    private Button depositButton;

    // 搜索面板
    private View searchPanel;
    // 服务列表
    private ListView listView;

    // 是否正在加载更多,标记用于区分是初始加载还是加载更多
    private boolean isLoadingMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.third_service_sale_records);
        this.bindViews();
        super.findViewById(R.id.btn_search).setOnClickListener(this);
        // The settlement and search buttons share onClick, which switches on the view id.
        this.depositButton.setOnClickListener(this);
        this.recordAdapter = new SaleRecordAdapter(this, this.listView);
        // Check changes in the rows drive the settlement button's state through onCheckChange.
        this.recordAdapter.setOnCheckChangeListener(this);
        this.recordAdapter.setOnLoadMoreListener(this);
        this.listView.setAdapter(this.recordAdapter);
        this.init();
    }

    /**
     * 组件绑定
     */
    private void bindViews() {
        payStateBox = (ComboBox) super.findViewById(R.id.cb_pay_state);
        depositStateBox = (ComboBox) super.findViewById(R.id.cb_deposit_state);
        depositButton = (Button) super.findViewById(R.id.btn_deposit);
        // Disabled until the adapter reports a selection, so settlement cannot be confirmed with
        // nothing checked.
        depositButton.setEnabled(false);
        searchPanel = super.findViewById(R.id.ll_search);
        listView = (ListView) super.findViewById(R.id.lv_services);
    }

    @Override
    public void init() {
        // A fresh load resets the flag, so render clears the old rows.
        this.isLoadingMore = false;
        DialogUtils.showLoading(this);
        this.requestRecords();
    }

    /**
     * 请求销售记录
     */
    private void requestRecords() {
        String payState = payStateBox.getValue();
        String depositState = depositStateBox.getValue();
        // render handles list replies under type 8012 and settlement replies under type 8014.
        ServerRequest request = new ServerRequest(8012, 1002);
        // 设置请求参数
        request.put("payState", payState);
        request.put("depositState", depositState);
        // The Page itself is sent; render fills the list by calling applyLoaded on it without
        // reading rows from params.
        request.put("page", this.recordAdapter.getPage());
        RequestDispatcher.dispatch(this, request);
    }

    @Override
    public void render(Object[] params) {
        int type = (Integer) params[0];
        if ("session_valid".equals(params[1])) {
            if (type == 8012) { // 订单列表
                // A fresh load clears the rows, and with them any checked items, so the button is
                // reset to disabled here.
                if (!this.isLoadingMore) {
                    // 非加载更多，清空当前数据
                    this.recordAdapter.getPage().clear();
                    // 重置结算按钮状态
                    this.onCheckChange(false);
                }
                // 有新增数据
                this.recordAdapter.getPage().applyLoaded();
                this.recordAdapter.notifyDataSetChanged();
            } else if (type == 8014) { // 申请结算
                // params[3] holds the server's message; a failed settlement with an empty message
                // shows nothing.
                String errorMessage = (String) params[3];
                if ("success".equals(params[2])) {
                    Toast.makeText(this, this.getString(R.string.deposit_apply_success),
                            Toast.LENGTH_LONG).show();
                    // 刷新
                    this.refresh();
                } else if (StringUtils.isNotEmpty(errorMessage)) {
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }// 回话失效
        else {
            // Any state other than session_valid counts as a failed list load; only a
            // communication error also shows a toast.
            if (type == 8012) { // 订单列表,重置下一页
                this.recordAdapter.onLoadFailed();
            }
            if ("communicate_error".equals(params[1])) {// 通信故障
                Toast.makeText(this, this.getString(R.string.communicate_error), Toast.LENGTH_LONG)
                        .show();
            }
        }
        TitleHeader.setNavigationEnabled(this, true, true);
        DialogUtils.hideLoading(this);
    }

    @Override
    public void refresh() {
        // Resetting the Page before init makes the request start from page one.
        this.recordAdapter.getPage().reset();
        this.init();
    }

    @Override
    public void filter() {
        // 切换搜索面板显示状态
        if (searchPanel.getVisibility() == View.VISIBLE) {
            this.searchPanel.setVisibility(View.GONE);
        } else {
            this.searchPanel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_deposit:// 申请结算
                DialogUtils.showConfirm(this, R.string.confirm_deposit, false, new ConfirmCallback() {

                    @Override
                    public void onConfirm(Context ctx) {
                        DialogUtils.showLoading(ThirdServiceSaleRecordActivity.this);
                        TitleHeader.setNavigationEnabled(ThirdServiceSaleRecordActivity.this, null, false);
                        ServerRequest request = new ServerRequest(8014, 1002);
                        StringBuffer ids = new StringBuffer();
                        // The ids are joined with commas and the trailing comma is cut off, so
                        // orders 5 and 9 become "5,9,", which is trimmed to "5,9".
                        for (ServiceOrder data : recordAdapter.getSelectedItems()) {
                            ids.append(data.getOrderId() + ",");
                        }
                        request.put("orderIds",
                                ids.substring(0, ids.length() - 1));
                        RequestDispatcher.dispatch(ThirdServiceSaleRecordActivity.this, request);
                    }
                });
                break;
            case R.id.btn_search:
                // New filters always start from the first page.
                this.recordAdapter.getPage().reset();
                this.init();
                break;
        }
    }

    @Override
    public void onLoadMore(Button loadMoreBtn, Page<ServiceOrder> page) {
        // Set before the request so that render appends the page instead of clearing.
        this.isLoadingMore = true;
        this.requestRecords();
    }

    @Override
    public void onCheckChange(boolean isSelected) {
        // Switches background, text color and enabled state together, so the button always looks
        // the way it behaves.
        if (isSelected) {
            depositButton.setBackgroundResource(R.drawable.btn_blue_new);
            depositButton.setTextColor(this.getResources().getColor(R.color.white));
            depositButton.setEnabled(true);
        } else {
            depositButton.setBackgroundResource(R.drawable.btn_bg_gray);
            depositButton.setTextColor(this.getResources()
                    .getColor(R.color.list_gray_charactor_color));
            depositButton.setEnabled(false);
        }
    }

}
