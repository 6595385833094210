/*
 * Shows a paged list of orders whose receiving address can be edited, filtered by an order date
 * range and a status. setConditions copies the filter widgets into the shared conditions map. init
 * and the load-more listener both send that map with the adapter's page as function 2112. The
 * loadingMore flag tells render whether to clear the page before applying the results. Tapping an
 * order opens PcbAddressEditActivity for a result, and a successful edit refreshes the list.
 */
package com.mivato.jlc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.PcbOrder;
import com.mivato.jlc.model.Page;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.ui.adapter.AddressListAdapter;
import com.mivato.jlc.ui.listener.ItemClickListener;
import com.mivato.jlc.ui.listener.LoadMoreListener;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.jlc.ui.module.DateBox;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PcbAddressListActivity extends BaseActivity
{
    private ListView orderList;
    private LinearLayout searchLayout;
    private Button searchButton;
    private Button resetButton;
    private AddressListAdapter adapter;
    private DateBox startDateBox;
    private DateBox endDateBox;
    /**
     * True while the last request was a load-more, so render keeps the rows already on the page
     * instead of clearing them.
     */
    private boolean loadingMore=false;
    private ComboBox statusBox;
    /**
     * Filter values sent with every 2112 request. Only setConditions changes them, so edits to the
     * widgets have no effect until the user searches or resets.
     */
    private Map<String, String> conditions=new HashMap<String, String>();

    /**{@inheritDoc}*/
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.pcb_address_list);

        searchLayout=(LinearLayout)findViewById(R.id.ll_search);
        searchButton=(Button)findViewById(R.id.btn_search);
        resetButton=(Button)findViewById(R.id.btn_reset);
        statusBox=(ComboBox)findViewById(R.id.cb_order_status);
        startDateBox=(DateBox)findViewById(R.id.db_order_date_start);
        endDateBox=(DateBox)findViewById(R.id.db_order_date_end);
        orderList=(ListView)findViewById(R.id.lv_address);
        adapter=new AddressListAdapter(this,orderList);
        orderList.setAdapter(adapter);
        
        // 设置点击打开编辑界面
        adapter.setOnItemClickListener(new ItemClickListener()
        {
            @Override
            public void onItemClick(View view,Object value)
            {
                // 修改收货地址
            	openEditor(view,(PcbOrder)value);
            }
            
            /**
             * 修改收货地址
             * @param view
             * @param value
             */
            public void openEditor(View view,PcbOrder value)
            {
                Intent intent=new Intent(PcbAddressListActivity.this,PcbAddressEditActivity.class);
                intent.putExtra("orderType",value.getOrderType());
                // customerOrderId is passed as a string, which the edit screen turns back into a
                // number with Integer.parseInt.
                intent.putExtra("customerOrderId",value.getCustomerOrderId().toString());
			    // onActivityResult checks for request code 1001 together with RESULT_CODE_EDIT.
			    PcbAddressListActivity.this.startActivityForResult(intent,1001);
            }
        });
        adapter.setOnLoadMoreListener(new LoadMoreListener<PcbOrder>()
        {
            // Load-more uses the adapter's current page and the stored conditions, shows no
            // loading dialog, and marks the request so render keeps the existing rows.
            @Override
            public void onLoadMore(Button button,Page<PcbOrder> currentPage)
            {
                // 0. 设置导航栏为不可用状态
                TitleHeader.setNavigationEnabled(PcbAddressListActivity.this,null,false);
                // 1. 无需弹出加载对话框
                // 2. 执行加载处理
                // 2.1 构建请求对象 2112：查询收货列表
                ServerRequest request=new ServerRequest(2112,1002);
                request.put("page",currentPage);
                request.put("conditions",getConditions());
                // 2.2 委派处理
                RequestDispatcher.dispatch(PcbAddressListActivity.this,request);
                
                loadingMore=true;
            }
        });
        
        searchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	Date now=new Date();
            	Date start=startDateBox.getDateValue();
            	// A start date more than 60 days away by DateUtils.daysBetween is rejected with a
            	// toast, and the previous conditions stay in force.
            	if(DateUtils.daysBetween(now,start)>60)
            	{
            		Toast.makeText(PcbAddressListActivity.this,getString(R.string.date_search_limit),Toast.LENGTH_SHORT).show();
            	}
            	else
            	{
	                setConditions();
	                refresh();
            	}
            }
        });
        resetButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                resetFilters();
                setConditions();
                refresh();
            }
        });
        
        // The filters default to yesterday through today with the status reset, and they are
        // copied into conditions before the first query.
        resetFilters();
        setConditions();
        init();
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        // Only a successful save in the edit screen reloads the list; any other result leaves it
        // as it is.
        if(requestCode==1001&&resultCode==PcbAddressEditActivity.RESULT_CODE_EDIT)
        {   // 更新成功后。刷新列表
            refresh();
        }
    }

    /**{@inheritDoc}*/
    @Override
    public void init()
    {
        // 0. 设置导航栏为不可用状态
        TitleHeader.setNavigationEnabled(this,null,false);
        // 1. 弹出加载对话框
        DialogUtils.showLoading(this);
        // 2. 执行加载处理
        // 2.1 构建请求对象 2112：查询收货列表
        ServerRequest request=new ServerRequest(2112,1002);
        request.put("page",adapter.getPage());
        request.put("conditions",getConditions());
        // 2.2 委派处理
        RequestDispatcher.dispatch(this,request);
        
        // Marks this as a fresh query, so render clears the page before applying the results.
        loadingMore=false;
    }
    
    /**{@inheritDoc}*/
    @Override
    public void render(Object[] data)
    {
        String error=(String)data[1];
        if(error.equals("session_valid"))
        {
            // render does not check the function number, because this screen sends only 2112.
            if(!loadingMore)
            {
                // On a full reload the old rows are cleared first; on load-more they are kept
                // before applyLoaded runs.
                adapter.getPage().clear();
            }
            adapter.getPage().applyLoaded();
            adapter.notifyDataSetChanged();
        }
        else
        {
            // On any failure the adapter is told the load failed; the toast depends on whether the
            // status is communicate_error.
            adapter.onLoadFailed();
    
            if(error.equals("communicate_error"))
            {
                Toast.makeText(this,R.string.communicate_error,Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(this,R.string.system_server_error,Toast.LENGTH_SHORT).show();
            }
        }
        // 0. 设置导航栏为有效
        TitleHeader.setNavigationEnabled(this,null,true);
        // 1. 取消加载对话框
        DialogUtils.hideLoading(this);
    }

    /**{@inheritDoc}*/
    @Override
    public void refresh()
    {
        // Resets the paging state before the new request. Conditions are reused as last stored and
        // are not read again from the widgets.
        adapter.getPage().reset();
        init();
    }

    /**{@inheritDoc}*/
    @Override
    public void filter()
    {
        // Toggles the search panel between shown and gone.
        if(searchLayout.getVisibility()==View.VISIBLE)
        {
            searchLayout.setVisibility(View.GONE);
        }
        else
        {
            searchLayout.setVisibility(View.VISIBLE);
        }
    }
    
    // ---------------------------------
    // 以下为私有方法和私有类
    
    /**
     * 重置查询条件
     */
    private void resetFilters()
    {
        Date now=new Date();
        // Default range: start one day before today, end today, both formatted as yyyy-MM-dd.
        startDateBox.setText(DateUtils.format(DateUtils.addDays(now,-1),"yyyy-MM-dd"));
        endDateBox.setText(DateUtils.format(now,"yyyy-MM-dd"));
        statusBox.resetValue();
    }

    /**
     * 获取查询条件
     * @return 查询条件
     */
    public Map<String, String> getConditions()
    {
        return conditions;
    }

    /**
     * 设置查询条件
     */
    public void setConditions()
    {
        // Copies the date texts as shown and the status value into conditions, overwriting the
        // previous entries.
        conditions.put("orderDateStart",startDateBox.getText().toString());
        conditions.put("orderDateEnd",endDateBox.getText().toString());
        conditions.put("orderStatus",statusBox.getValue());
    }
}
