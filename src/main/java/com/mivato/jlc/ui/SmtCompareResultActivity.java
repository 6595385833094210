/*
 * Shows a paged list of comparison results for one SMT order, whose id arrives in the "smtOrderId"
 * extra. init sends request 2226 with the adapter's Page, the order id and any typed keyword.
 * render clears that page unless more is being loaded, calls applyLoaded and redraws the list.
 * refresh and the find button start over from a reset page with loadingMore cleared. The adapter's
 * load-more callback sets loadingMore so that rows already shown are kept.
 */
package com.mivato.jlc.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.CompareResult;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.Page;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.adapter.CompareResultAdapter;
import com.mivato.jlc.ui.listener.LoadMoreListener;
import com.mivato.jlc.ui.module.PinnedSectionListView;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.StringUtils;

public class SmtCompareResultActivity extends BaseActivity implements View.OnClickListener,LoadMoreListener<CompareResult> {

    private PinnedSectionListView resultList; //对比列表项
    private EditText keywordInput; //输入关键字

    private CompareResultAdapter resultAdapter; // 对比结果适配器对象
    /**
     * Once onLoadMore sets it, it stays true until refresh clears it.
     */
    private boolean loadingMore; // 是否正在加载更多对比列表项


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.smt_compare_result_list);
        this.keywordInput = (EditText) super.findViewById(R.id.et_keyword);
        this.resultList = (PinnedSectionListView) super.findViewById(R.id.lv_compare_result);
        resultList.setShadowVisible(false);
        resultList.setNeedHideWhenOnlyOneVisiableItem(false);
        super.findViewById(R.id.btn_find).setOnClickListener(this);
        this.resultAdapter = new CompareResultAdapter(resultList,this);
        this.resultList.setAdapter(resultAdapter);
        resultAdapter.setOnLoadMoreListener(this);
        init();
    }

    @Override
    public void init() {
        TitleHeader.setNavigationEnabled(this,null,false);
        DialogUtils.showLoading(this);
        ServerRequest request = new ServerRequest(2226,1002);
        String smtOrderId = this.getIntent().getStringExtra("smtOrderId");
        // An empty keyword is left out of the request rather than sent blank.
        if(StringUtils.isNotEmpty(keywordInput.getText().toString()))request.put("keyword", keywordInput.getText().toString());
        // The same Page object is both sent with the request and filled by render, so paging state
        // lives in the adapter.
        request.put("page", resultAdapter.getPage());
        request.put("smtOrderId", smtOrderId);
        RequestDispatcher.dispatch(this, request);
    }

    @Override
    public void render(Object[] results) {
        String msg = ((String) results[1]);
        int protocolNumber = (Integer) results[0];
        if(msg.equals("session_valid")) {
            if(2226 == protocolNumber) {
                // A fresh search drops the old rows. When loading more, the rows already shown are
                // kept.
                if(!this.loadingMore) resultAdapter.getPage().clear();
                resultAdapter.getPage().applyLoaded();
                resultAdapter.notifyDataSetChanged();
            }
        } else {
            // The adapter hears of the failure only when the failed request was the result query.
            if(2226 == protocolNumber) resultAdapter.onLoadFailed();
            if(msg.equals("communicate_error")) {
                Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
            }
        }
        TitleHeader.setNavigationEnabled(this,null,true);
        DialogUtils.hideLoading(this);
    }

    @Override
    public void refresh() {
        this.loadingMore = false;
        resultAdapter.getPage().reset();
        init();
    }


    @Override
    public void onClick(View view) {
        // The find button only has to restart the search, because init reads the keyword again on
        // every request.
        refresh();
    }

    @Override
    public void onLoadMore(Button button, Page<CompareResult> page) {
        init();
        // The flag is set after dispatch. render reads it when the response is handled, to decide
        // whether to keep the current rows.
        this.loadingMore = true;
    }
}
