/*
 * Lists the user's purchased service orders page by page, filtered by pay state and evaluate
 * state, and opens evaluation, payment or detail screens for a row. init marks a fresh load, shows
 * the loading dialog and calls requestRecords. requestRecords sends both combo values together
 * with the adapter's Page. render either clears the Page and applies the new rows, or appends them
 * when isLoadingMore is set by onLoadMore. Returning from evaluation with RESULT_OK, or from
 * payment with result 1002, reloads from the first page.
 */
package com.mivato.jlc.ui;

import android.app.Activity;
import android.content.Intent;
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
import com.mivato.jlc.ui.adapter.ServiceRecordAdapter;
import com.mivato.jlc.ui.listener.ItemClickListener;
import com.mivato.jlc.ui.listener.LoadMoreListener;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;

/**
 * 技术服务记录查询界面
 */
public class ThirdServiceRecordActivity extends BaseActivity implements OnClickListener,
        ItemClickListener<ServiceOrder>, LoadMoreListener<ServiceOrder> {
    // 记录列表适配器
    private ServiceRecordAdapter recordAdapter;

    // 支付状态下拉框
    private ComboBox payStateBox;
    // 评价状态下拉框
    private ComboBox evaluateStateBox;

    // 搜索面板
    private View searchPanel;
    // 服务列表
    private ListView listView;

    // 是否正在加载更多,标记用于区分是初始加载还是加载更多
    private boolean isLoadingMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.third_service_records);
        this.bindViews();
        super.findViewById(R.id.btn_search).setOnClickListener(this);
        // The adapter must exist before init, because requestRecords reads its Page.
        this.recordAdapter = new ServiceRecordAdapter(this, this.listView);
        this.recordAdapter.setOnItemClickListener(this);
        this.recordAdapter.setOnLoadMoreListener(this);
        // The adapter is wired as both the item-click and load-more source, so row buttons and
        // paging come back into this activity.
        this.listView.setAdapter(this.recordAdapter);
        this.init();
    }

    /**
     * 组件绑定
     */
    private void bindViews() {
        payStateBox = (ComboBox) super.findViewById(R.id.cb_pay_state);
        evaluateStateBox = (ComboBox) super.findViewById(R.id.cb_evaluate_state);
        searchPanel = super.findViewById(R.id.ll_search);
        listView = (ListView) super.findViewById(R.id.lv_services);
    }

    @Override
    public void init() {
        // A fresh load resets the flag, so render clears old rows instead of appending to them.
        this.isLoadingMore = false;
        DialogUtils.showLoading(this);
        this.requestRecords();
    }

    /**
     * 请求服务记录
     */
    private void requestRecords() {
        // Filter values are read on every request, so each "load more" page uses whatever the
        // combos show at that moment.
        String payState = payStateBox.getValue();
        String evaluateState = evaluateStateBox.getValue();
        ServerRequest request = new ServerRequest(8008, 1002);
        // 设置请求参数
        request.put("payState", payState);
        request.put("evaluateState", evaluateState);
        // The Page object itself is sent; render reads no rows from params and calls applyLoaded
        // on this same Page.
        request.put("page", this.recordAdapter.getPage());
        RequestDispatcher.dispatch(this, request);
    }

    @Override
    public void render(Object[] params) {
        int type = (Integer) params[0];
        if ("session_valid".equals(params[1])) {
            if (type == 8008) { // 订单列表
                // Only a fresh load clears the rows; "load more" keeps the rows already shown and
                // adds the new ones after them.
                if (!this.isLoadingMore) {
                    // 非加载更多，清空当前数据
                    this.recordAdapter.getPage().clear();
                }
                // 有新增数据
                this.recordAdapter.getPage().applyLoaded();
                this.recordAdapter.notifyDataSetChanged();
            }
        }// 回话失效
        else {
            // Any state other than session_valid counts as a failed list load and is passed to the
            // adapter; only a communication error also shows a toast.
            if (type == 8008) { // 订单列表,重置下一页
                this.recordAdapter.onLoadFailed();
            }
            if ("communicate_error".equals(params[1])) {// 通信故障
                Toast.makeText(this, this.getString(R.string.communicate_error), Toast.LENGTH_LONG)
                        .show();
            }
        }
        // Runs on every reply, so the loading dialog never stays up.
        TitleHeader.setNavigationEnabled(this, true, true);
        DialogUtils.hideLoading(this);
    }

    @Override
    public void refresh() {
        // Resetting the Page before init makes the new request start from the first page.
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
        // The search button is the only view routed here, so applying new filters always starts
        // again from the first page.
        this.recordAdapter.getPage().reset();
        this.init();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1000 is the evaluation screen, which reports RESULT_OK; 1001 is payment, checked for
        // result 1002. Any other result leaves the list unchanged.
        if (1000 == requestCode && Activity.RESULT_OK == resultCode) {
            this.refresh();
        } else if (1001 == requestCode && 1002 == resultCode) {
            this.refresh();
        }
    }

    @Override
    public void onItemClick(View view, ServiceOrder data) {
        switch (view.getId()) {
            case R.id.btn_pay_or_evaluate:// 支付或评价
                // Evaluation wins when an order allows both; when it allows neither, the click
                // does nothing.
                if (data.canEvaluate()) { // 评价
                    Intent intent = new Intent(this, ThirdServiceEvaluateActivity.class);
                    intent.putExtra("service", data);
                    this.startActivityForResult(intent, 1000); // 启动评价界面
                } else if (data.canPay()) { // 支付订单
                    Intent intent = new Intent(this, DefrayActivity.class);
                    // The id is sent as a String, and the order type "3" goes with it to the
                    // payment screen.
                    intent.putExtra("orderId", String.valueOf(data.getOrderId()));
                    intent.putExtra("orderType", "3");
                    this.startActivityForResult(intent, 1001);
                }
                break;
            case R.id.ll_record_item:// 详情
                Intent detailIntent = new Intent(this, ThirdServiceRecordDetailActivity.class);
                detailIntent.putExtra("orderId", String.valueOf(data.getOrderId()));
                // Started without a result code, so nothing done on the detail screen reloads this
                // list.
                this.startActivity(detailIntent); // 启动详情界面
                break;
        }
    }

    @Override
    public void onLoadMore(Button loadMoreBtn, Page<ServiceOrder> page) {
        // Set before the request so that render appends instead of clearing.
        this.isLoadingMore = true;
        this.requestRecords();
    }

}
