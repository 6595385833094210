/*
 * Searches a component catalog page by page. loadComponents sends request 2222 with the adapter's
 * Page and the current filter map. render fills the list and, on a fresh load, also fills the
 * standard and category combo boxes from results[2] and results[3]. The search button rebuilds the
 * filter map from the inputs and starts from a reset page, while refresh reuses the last filters.
 * The adapter's load-more callback fetches the next page and sets loadingMore so that render keeps
 * the current rows. filter shows or hides the search panel.
 */
package com.mivato.jlc.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.Component;
import com.mivato.jlc.entity.InvoiceType;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.Page;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.adapter.ComponentsAdapter;
import com.mivato.jlc.ui.listener.LoadMoreListener;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.ListUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmtComponentsActivity extends BaseActivity implements View.OnClickListener,LoadMoreListener<Component> {

    private ListView componentList;
    private View searchPanel;
    private EditText keywordInput;
    private EditText valueInput;
    private ComboBox standardBox;
    private ComboBox categoryBox;
    private ComponentsAdapter componentAdapter;
    /**
     * Stays null until the first search, so earlier loads pass null as the filter. setConditions
     * rebuilds it on each search.
     */
    private Map<String, String> conditions;
    private boolean loadingMore = false; //是否正在加载更多元件列表项



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.support_components_list);

        this.searchPanel = super.findViewById(R.id.ll_search);
        this.componentList = (ListView)super.findViewById(R.id.lv_components);
        this.keywordInput = (EditText)super.findViewById(R.id.et_keyword);
        this.valueInput = (EditText)super.findViewById(R.id.et_component_value);
        this.standardBox = (ComboBox)super.findViewById(R.id.cb_standard);
        this.categoryBox = (ComboBox)super.findViewById(R.id.cb_category);
        super.findViewById(R.id.btn_search).setOnClickListener(this);

        this.componentAdapter = new ComponentsAdapter(this,this.componentList);
        this.componentAdapter.setOnLoadMoreListener(this);
        this.componentList.setAdapter(componentAdapter);

        init();
    }

    @Override
    public void init() {
        DialogUtils.showLoading(SmtComponentsActivity.this);
        loadComponents();
        // Cleared after dispatch, so the response to this load is treated as a fresh list.
        this.loadingMore = false;
    }

    private void loadComponents(){
        // Navigation is locked here, and render unlocks it in every branch. Callers show the
        // loading dialog themselves before calling this.
        TitleHeader.setNavigationEnabled(this,null,false);
        ServerRequest request = new ServerRequest(2222,1002);
        request.put("page", componentAdapter.getPage());
        request.put("conditions", this.getConditions());
        RequestDispatcher.dispatch(this, request);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void render(Object[] results) {
        String msg = ((String) results[1]);
        int protocolNumber = (Integer) results[0];
        if(msg.equals("session_valid")) {
            if(2222 == protocolNumber) {
                // The combo boxes are refilled only on a fresh list, not when a further page is
                // appended.
                if(!this.loadingMore) {
                    componentAdapter.getPage().clear();
                    if(results[2] != null && results[2] instanceof List<?>) {
                        List<InvoiceType> standards = (List<InvoiceType>) results[2];
                        standardBox.setItems(standards);
                        // The first entry is selected only when no standard filter is in effect.
                        // This means that while a standard filter is applied, the box is not
                        // forced back to its first entry.
                        if(this.conditions == null || this.conditions.get("standard") == null) {
                            standardBox.setSelect(0);
                        }
                    }
                    if(results[3] != null && results[3] instanceof List<?>) {
                        List<InvoiceType> prices = (List<InvoiceType>) results[3];
                        categoryBox.setItems(prices);
                        // Same rule for the category box, keyed by "ic_category" as written by
                        // setConditions.
                        if(this.conditions == null || this.conditions.get("ic_category") == null) {
                            categoryBox.setSelect(0);
                        }
                    }
                }
                componentAdapter.getPage().applyLoaded();
                componentAdapter.notifyDataSetChanged();
            }
        } else {
            // The adapter hears of the failure only when the failed request was the component
            // query.
            if(protocolNumber == 2222) componentAdapter.onLoadFailed();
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
        // Unlike the search button, this keeps the filter map as it was, so a refresh repeats the
        // last search from its first page.
        this.componentAdapter.getPage().reset();
        init();
    }

    @Override
    public void onClick(View view) {
        // Paging is reset and fresh filters are read from the inputs before loading, so results
        // start from the first page of the new search.
        DialogUtils.showLoading(this);
        this.loadingMore = false;
        componentAdapter.getPage().reset();
        setConditions();
        loadComponents();
    }

    @Override
    public void onLoadMore(Button button, Page<Component> page) {
        loadComponents();
        // Set after dispatch so that render keeps the existing rows. init or a new search clears
        // it again.
        this.loadingMore = true;
    }




    @Override
    public void filter() {
        if(this.searchPanel.getVisibility() == View.VISIBLE) {
            this.searchPanel.setVisibility(View.GONE);
        } else {
            this.searchPanel.setVisibility(View.VISIBLE);
        }
    }

    public Map<String, String> getConditions() {
        return conditions;
    }

    public void setConditions() {
        // The map is cleared and refilled each time, so nothing from an earlier search carries
        // over except what the inputs still hold.
        if(this.conditions == null) conditions = new HashMap<String, String>();
        conditions.clear();
        ListUtils.putIfNotEmpty(this.conditions, "keyword", this.keywordInput.getText().toString());
        ListUtils.putIfNotEmpty(this.conditions, "standard", this.standardBox.getValue());
        ListUtils.putIfNotEmpty(this.conditions, "ic_category", this.categoryBox.getValue());
        ListUtils.putIfNotEmpty(this.conditions, "ic_value", this.valueInput.getText().toString());
    }
}
