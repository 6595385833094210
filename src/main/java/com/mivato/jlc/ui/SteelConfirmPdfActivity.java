/*
 * Shows a paged list of steel stencil orders fetched with action 2216, filtered by an order-date
 * range and a file name, and lets the user act on each row. Confirming a row uploads action 2217
 * with the order id and settle type; the other row buttons open the problem-submission, PDF
 * detail, attachment or order detail screens. The `render` method handles the results of both
 * actions. The shared `loadingMore` flag tells it whether to replace or extend the list. The
 * `conditions` map is refilled from the search inputs by `setConditions` before each list request.
 */
package com.mivato.jlc.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.data.PreferenceUtil;
import com.mivato.jlc.entity.SteelOrderItem;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.Page;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.adapter.PdfOrderAdapter;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.listener.ItemClickListener;
import com.mivato.jlc.ui.listener.LoadMoreListener;
import com.mivato.jlc.ui.module.DateBox;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.upload.UploadTask;
import com.mivato.jlc.util.utils.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 钢网确认PDF.
 */
public class SteelConfirmPdfActivity extends BaseActivity {
    private EditText fileNameEdit;
    private ListView orderList;
    private PdfOrderAdapter pdfAdapter;


    private LinearLayout searchLayout;
    private DateBox startDateBox;
    private DateBox endDateBox;


    /**
     * True only while the latest 2216 request came from the load-more button, so `render` appends
     * to the page instead of clearing it.
     */
    private boolean loadingMore = false;
    /**
     * The same map object is put into every list request; `setConditions` overwrites its three
     * keys in place rather than building a new map.
     */
    private Map<String, String> conditions = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.steel_confirm_pdf);

        this.fileNameEdit = (EditText) super.findViewById(R.id.et_file_name);
        this.orderList = (ListView) super.findViewById(R.id.lv_order);

        this.searchLayout = (LinearLayout) super.findViewById(R.id.ll_search);
        this.startDateBox = (DateBox)super.findViewById(R.id.db_order_date_start);
        this.endDateBox = (DateBox)super.findViewById(R.id.db_order_date_end);

        super.findViewById(R.id.btn_search).setOnClickListener(buttonClickListener);
        super.findViewById(R.id.btn_reset).setOnClickListener(buttonClickListener);

        pdfAdapter = new PdfOrderAdapter(this, orderList);
        pdfAdapter.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, Object object) {

                handleItemClick(view, (SteelOrderItem)object);
            }

            /**
             * 处理某行点击事件.
             * @param view
             *            被点击的控件
             * @param entity
             *            包含item数据的实体
             */
            public void handleItemClick(View view, final SteelOrderItem entity) {
                // Branches on the id of the clicked child view; any other id, including a tap on
                // the row itself, falls through to the order detail screen.
                if (view.getId() == R.id.btn_confirm) {// 确认
                    DialogUtils.showDialog(SteelConfirmPdfActivity.this, android.R.drawable.ic_dialog_info, R.string.notice_confirm_pdf,
                            R.string.note_confirm_pdf_drc, R.string.note_contiue_confirm, R.string.note_reconfirm,  false, null, new ConfirmCallback() {
                                @Override
                                public void onConfirm(Context context) {
                                    TitleHeader.setNavigationEnabled(SteelConfirmPdfActivity.this, null, false);// 标题栏<--正在通讯
                                    DialogUtils.showLoading(SteelConfirmPdfActivity.this);
                                    //提交数据
                                    Map<String, String> params = PreferenceUtil.getUserParams(SteelConfirmPdfActivity.this);
                                    // The local item is marked confirmed before the upload is
                                    // sent; `render` calls `refresh` after the 2217 result in both
                                    // success and failure, which reloads the list either way.
                                    entity.setConfirmStatus("yes");
                                    params.put("order_id", String.valueOf(entity.getOrderId()));
                                    params.put("settle_type", entity.getSettleType());
                                    // Action 2217 is the code `render` checks to recognise this
                                    // upload's result.
                                    UploadTask.start(SteelConfirmPdfActivity.this, 2217, "/phone/PhoneSteelmeshOpreationAction!submitSteelmeshPdf.action", null, null, null, params);
                                }

                                @Override
                                public void onCancel(Context context) {

                                }
                            });

                } else if (view.getId() == R.id.btn_submit) {// 提交
                    Intent intent = new Intent(SteelConfirmPdfActivity.this, PdfProblemActivity.class);
                    intent.putExtra("pdf", entity);
                    // `onActivityResult` refreshes on `RESULT_OK` without checking the request
                    // code, so 1000 is not examined there.
                    SteelConfirmPdfActivity.this.startActivityForResult(intent, 1000);

                } else if (view.getId() == R.id.tr_orderDetails) {
                    Intent intent = new Intent(SteelConfirmPdfActivity.this, PdfDealDetailActivity.class);
                    intent.putExtra("orderId", String.valueOf(entity.getOrderId()));
                    SteelConfirmPdfActivity.this.startActivity(intent);

                } else if (view.getId() == R.id.tv_project_file) {
                    Intent intent = new Intent(SteelConfirmPdfActivity.this, AttachActivity.class);
                    intent.putExtra("attachType", entity.getAttachType());
                    intent.putExtra("attachNumber", entity.getOrderId());
                    SteelConfirmPdfActivity.this.startActivity(intent);
                } else {
                    Intent intent = new Intent(SteelConfirmPdfActivity.this, SteelOrderDetailsActivity.class);
                    intent.putExtra("orderId", String.valueOf(entity.getOrderId()));
                    SteelConfirmPdfActivity.this.startActivity(intent);
                }
            }
        });

        pdfAdapter.setOnLoadMoreListener(new LoadMoreListener<SteelOrderItem>() {
            @Override
            public void onLoadMore(Button moreBtn, Page<SteelOrderItem> page) {
                TitleHeader.setNavigationEnabled(SteelConfirmPdfActivity.this, null, false);
                // Uses the same action 2216 as `init` but with the page handed in by the adapter,
                // and sets `loadingMore` so the result is appended.
                ServerRequest request = new ServerRequest(2216, 1002);
                request.put("page", page);
                request.put("conditions", getConditions());
                RequestDispatcher.dispatch(SteelConfirmPdfActivity.this, request);
                loadingMore = true;
            }
        });
        this.orderList.setAdapter(pdfAdapter);

        // Default dates must be in the inputs before `init` reads them through `setConditions`.
        resetConditions();
        init();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(Activity.RESULT_OK == resultCode) {
            refresh();// 刷新列表
        }
    }

    /* 重置搜索条件  */
    private void resetConditions() {
        Date now = new Date();
        // The default range runs from the day before today up to today, both formatted as
        // yyyy-MM-dd.
        startDateBox.setText(DateUtils.format(DateUtils.addDays(now, -1), "yyyy-MM-dd"));
        endDateBox.setText(DateUtils.format(now, "yyyy-MM-dd"));
        fileNameEdit.setText("");
    }
    public Map<String, String> getConditions() {
        return this.conditions;
    }

    public void setConditions() {
        conditions.put("orderDateStart", this.startDateBox.getText().toString());
        conditions.put("orderDateEnd", this.endDateBox.getText().toString());
        conditions.put("steelFileName", this.fileNameEdit.getText().toString());
    }

    @Override
    public void filter() {
        // Toggles the search panel between shown and gone each time it is called.
        if (this.searchLayout.getVisibility() == View.VISIBLE) {
            this.searchLayout.setVisibility(View.GONE);
        } else {
            this.searchLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void init() {
        // Re-reads the inputs on every load, so edits typed into the search fields are applied
        // even without pressing search.
        setConditions();
        TitleHeader.setNavigationEnabled(this, null, false);// 标题栏<--正在通讯
        DialogUtils.showLoading(this);

        ServerRequest request = new ServerRequest(2216, 1002);// 请求参数
        request.put("page", pdfAdapter.getPage());
        request.put("conditions", getConditions());
        RequestDispatcher.dispatch(this, request);
        // Clears the load-more flag so the next 2216 result replaces the list rather than
        // extending it.
        loadingMore = false;
    }

    @Override
    public void render(Object[] params) {
        // `params[0]` is the action code and `params[1]` the status string; for 2217 `params[2]`
        // is either "success" or a message to show.
        String result = (String) params[1];
        int action = (Integer) params[0];

        if (result.equals("session_valid")) {
            if (action == 2216) {
                if (!loadingMore) {
                    // A fresh load discards the old items before the loaded ones are applied; a
                    // load-more keeps them.
                    pdfAdapter.getPage().clear();
                }
                pdfAdapter.getPage().applyLoaded();

                pdfAdapter.notifyDataSetChanged();// 用于列表控件
            } else if(action == 2217) {
                if("success".equals(params[2])) {
                    Toast.makeText(SteelConfirmPdfActivity.this, R.string.note_confirm_pdf, Toast.LENGTH_LONG).show();
                    refresh();// 刷新列表
                } else {
                    refresh();// 刷新列表
                    Toast.makeText(SteelConfirmPdfActivity.this, (String)params[2], Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Only failed list loads are reported to the adapter; a failed confirm upload just
            // shows the toast.
            if (action == 2216) pdfAdapter.onLoadFailed();
            if (result.equals("communicate_error")) {
                Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
            }
        }

        // Navigation is re-enabled and the loading dialog hidden in every outcome, success or
        // error.
        TitleHeader.setNavigationEnabled(this, null, true);// 标题栏<--通讯结束
        DialogUtils.hideLoading(this);
    }

    @Override
    public void refresh() {
        // Resets the page first so `init` asks for the first page again.
        this.pdfAdapter.getPage().reset();
        init();
    }

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.btn_search) {
                setConditions();
                refresh();
            } else if (view.getId() == R.id.btn_reset) {
                // Defaults are written into the inputs and then copied into `conditions`, so the
                // reload uses the default range and an empty file name.
                resetConditions();
                setConditions();
                refresh();
            }
        }
    };

}
