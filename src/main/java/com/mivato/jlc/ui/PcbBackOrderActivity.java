/*
 * Lists orders of status 5 that can be ordered again, filtered by a preset date range and an
 * optional PCB file name. init rebuilds the conditions map from the widgets and sends it with the
 * adapter's page as function 2103. Load-more sends the same map for the next page, and loadingMore
 * tells render whether to clear the page first. Pressing a row's back-order button sends function
 * 2114, and a successful reply opens PcbOrderIndexActivity with the returned order. Tapping
 * anywhere else on a row opens that order's details.
 */
package com.mivato.jlc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.PcbOrder;
import com.mivato.jlc.model.Page;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.ui.adapter.BackOrderAdapter;
import com.mivato.jlc.ui.listener.ItemClickListener;
import com.mivato.jlc.ui.listener.LoadMoreListener;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.StringUtils;
import com.mivato.jlc.util.utils.DateUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * PCB返单列表
 *
 */
public class PcbBackOrderActivity extends BaseActivity
{
    private EditText pcbFileNameEdit;
    private ListView orderList;
    
    private LinearLayout searchLayout;
    private ComboBox dateBox;
    private BackOrderAdapter adapter;
    /**
     * Set by load-more and cleared by init; render reads it only for 2103 replies.
     */
    private boolean loadingMore=false;
    /**
     * Query conditions shared by init and load-more. orderStatus is always 5, and the optional
     * keys are removed when their filter is empty.
     */
    private Map<String, String> conditions=new HashMap<String, String>();

    /**{@inheritDoc}*/
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.pcb_back_order);

        pcbFileNameEdit=(EditText)findViewById(R.id.et_pcb_file_name);
        orderList=(ListView)findViewById(R.id.lv_back_order);
        searchLayout=(LinearLayout)findViewById(R.id.ll_search);
        dateBox=(ComboBox)findViewById(R.id.cb_order_date);
        
        // 添加事件响应
        findViewById(R.id.btn_search).setOnClickListener(searchClickListener);
        // Both buttons share searchClickListener, which tells them apart by view id. The field is
        // initialized when the activity object is constructed, so it already exists here even
        // though it is declared further down.
        findViewById(R.id.btn_reset).setOnClickListener(searchClickListener);

        adapter=new BackOrderAdapter(this,orderList);
        adapter.setOnItemClickListener(new ItemClickListener()
        {
        	@Override
            public void onItemClick(View view,Object value)
            {
            	onItemAction(view,(PcbOrder)value);
            }
        	
        	public void onItemAction(View view,PcbOrder order)
        	{
        		// The row's back-order button sends a 2114 request for that order; any other view
        		// on the row opens the details screen.
        		if(view.getId()==R.id.btn_back_order)
        		{
        			// 0. 设置导航栏为不可用状态
                    TitleHeader.setNavigationEnabled(PcbBackOrderActivity.this,null,false);
                    // 1. 弹出加载对话框
                    DialogUtils.showLoading(PcbBackOrderActivity.this);
                    // 2. 执行下单处理
                    // 2.1 构建请求对象
                    ServerRequest request=new ServerRequest(2114,1002);
                    // The order id is sent as a string under the key orderId, not customerOrderId.
                    request.put("orderId",String.valueOf(order.getCustomerOrderId()));
                    request.put("orderType",order.getOrderType());
                    // 2.2 委派处理
                    RequestDispatcher.dispatch(PcbBackOrderActivity.this,request);
        		}
        		else
        		{
        			Intent intent=new Intent(PcbBackOrderActivity.this,PcbOrderDetailsActivity.class);
                    intent.putExtra("orderType",order.getOrderType());
                    // Uses the same two extras as the address edit screen, with the id as a
                    // string.
                    intent.putExtra("customerOrderId",String.valueOf(order.getCustomerOrderId()));
                    // 2. 启动订单详情界面
        			PcbBackOrderActivity.this.startActivity(intent);
        		}
        	}
        });
        adapter.setOnLoadMoreListener(new LoadMoreListener<PcbOrder>()
        {
            @Override
            public void onLoadMore(Button button,Page<PcbOrder> currentPage)
            {
                // 0. 设置导航栏为不可用状态
                TitleHeader.setNavigationEnabled(PcbBackOrderActivity.this,null,false);
                // 1. 无需弹出加载对话框
                // 2. 执行加载处理
                // 2.1 构建请求对象 2103:查询订单列表
                ServerRequest request=new ServerRequest(2103,1002);
                request.put("page",currentPage);
                request.put("conditions",getConditions());
                // 2.2 委派处理
                RequestDispatcher.dispatch(PcbBackOrderActivity.this,request);
                
                // Marks the request as load-more so render keeps the rows already on the page.
                loadingMore=true;
            }
        });
        orderList.setAdapter(adapter);

        // resetFilterFields replaces index 0 at once by selecting index 2, so that is the range
        // the first init queries.
        dateBox.setSelect(0);
        resetFilterFields();

        init();
    }

    /**
     * 重置所有查询条件
     */
    private void resetFilterFields()
    {
        // The default date preset is the combo box's third item, and the file name filter starts
        // empty.
        dateBox.setSelect(2);
        pcbFileNameEdit.setText("");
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
        // getDateRange gives the end date at index 0 and the start date at index 1 for the chosen
        // preset; orderDateEnd is set without any emptiness check.
        String[] dates=DateUtils.getDateRange(dateBox.getValue());
        if(StringUtils.isNotEmpty(dates[1]))
        {
            // If the start date is empty, the previous orderDateStart value is removed below.
            conditions.put("orderDateStart",dates[1]);
        }
        else
        {
            conditions.remove("orderDateStart");
        }
        conditions.put("orderDateEnd",dates[0]);
        // Status 5 is fixed; this screen never queries any other status.
        conditions.put("orderStatus","5");
        
        // The file name filter is sent only when the field is not empty; clearing the field
        // removes the old key so it no longer narrows the search.
        if(StringUtils.isNotEmpty(pcbFileNameEdit.getText().toString()))
        {
            conditions.put("pcb_file_name",pcbFileNameEdit.getText().toString());
        }
        else if(conditions.containsKey("pcb_file_name"))
        {
            conditions.remove("pcb_file_name");
        }
    }

    /**{@inheritDoc}*/
    @Override
    public void filter()
    {
        if(searchLayout.getVisibility()==View.VISIBLE)
        {
            searchLayout.setVisibility(View.GONE);
        }
        else
        {
            searchLayout.setVisibility(View.VISIBLE);
        }
    }

    /**{@inheritDoc}*/
    @Override
    public void init()
    {
        // Conditions are rebuilt from the widgets on every init, so the first load and every
        // refresh use the fields as currently shown, while load-more reuses the last stored map.
        setConditions();
        // 0. 设置导航栏为不可用状态
        TitleHeader.setNavigationEnabled(this,null,false);
        // 1. 弹出加载对话框
        DialogUtils.showLoading(this);
        // 2. 执行加载处理
        // 2.1 构建请求对象 2103:查询订单列表
        ServerRequest request=new ServerRequest(2103,1002);
        request.put("page",adapter.getPage());
        request.put("conditions",getConditions());
        // 2.2 委派处理
        RequestDispatcher.dispatch(this,request);
        
        this.loadingMore=false;
    }

    /**{@inheritDoc}*/
    @Override
    public void render(Object[] data)
    {
        String error=(String)data[1];
        // data[0] identifies the reply: 2103 is the list, 2114 the back-order request.
        int functionNumber=(Integer)data[0];
        if(error.equals("session_valid"))
        {
        	if(functionNumber==2103)
        	{//2103:查询订单列表
	            // For a list reply, a full reload clears the old rows before applyLoaded;
	            // load-more keeps them.
	            if(!loadingMore)
	            {
	                adapter.getPage().clear();
	            }
	            adapter.getPage().applyLoaded();
	            adapter.notifyDataSetChanged();
        	}
        	else if(functionNumber==2114)
        	{//2114:下单
        		String result=(String)data[2];
        		if("success".equals(result))
        		{
        			// On success data[3] carries the order, which is passed on as the backOrderPcb
        			// extra; this screen is not finished and stays underneath.
        			PcbOrder order=(PcbOrder)data[3];
                    
                    Intent intent=new Intent(PcbBackOrderActivity.this,PcbOrderIndexActivity.class);
                    intent.putExtra("backOrderPcb",order);
                    startActivity(intent);
        		}
        		else
        		{
        			// Otherwise data[2] is the server's message, shown in a long toast.
        			Toast.makeText(this,(String)data[2],Toast.LENGTH_LONG).show();
        		}
        	}
        }
        else
        {
        	// Only a failed list load marks the adapter as failed; a failed 2114 gets only the
        	// toast.
        	if(functionNumber==2103)
        	{//2103:查询订单列表
        		adapter.onLoadFailed();
        	}
    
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
        // Clears the paging state before init rebuilds the conditions and queries again.
        adapter.getPage().reset();
        init();
    }
    
    // --------------------------------------
    // 以下为事件响应处理方法或类
    private View.OnClickListener searchClickListener=new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Search applies the current fields. Reset first restores the default preset and an
            // empty file name. In both cases init calls setConditions again, which reads the same
            // values.
            if(v.getId()==R.id.btn_search)
            {
                setConditions();
                refresh();
            }
            else if(v.getId()==R.id.btn_reset)
            {
                resetFilterFields();
                setConditions();
                refresh();
            }
        }
    };
}
