/*
 * Lists staff complaints (type 1003) in pages through RecordAdapter. init requests the page held
 * by the adapter as request 5103, and the adapter's load-more callback sends the same request with
 * the Page object it hands over. The loadingMore flag records which of the two was sent last, so
 * render knows whether to replace or append. On a valid session render applies the loaded page;
 * otherwise it tells the adapter the load failed. In both cases it re-enables navigation and hides
 * loading. Tapping an item opens the detail screen with its id and type.
 */
package com.mivato.jlc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.ComplainDetail;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.Page;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.adapter.RecordAdapter;
import com.mivato.jlc.ui.listener.ItemClickListener;
import com.mivato.jlc.ui.listener.LoadMoreListener;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;

public class CmplStaffRecordActivity extends BaseActivity
{
    //布局UI组件
    private ListView recordList;
    private RecordAdapter recordAdapter;
    
    //页面逻辑流程控制
    private boolean loadingMore = false;
    
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.cmpl_staff_record);
        
        //初始化布局UI组件
        recordList = (ListView) super.findViewById(R.id.lv_complain);
        recordAdapter = new RecordAdapter(this, recordList);
        recordList.setAdapter(recordAdapter);
        
        //注册事件处理
        recordAdapter.setOnItemClickListener(new ItemClickListener()
        {
            public void onItemClick(View view, Object item)
            {
                openDetails(view, (ComplainDetail) item);
            }
            // Both extras are passed as strings through toString, so getComplainId and
            // getComplainType must be non-null, and the detail screen receives them as text.
            public void openDetails(View view, ComplainDetail item)
            {
                Intent details = new Intent(CmplStaffRecordActivity.this, CmplStaffDetailsActivity.class);
                //给Intent附加投诉标识和投诉类型
                details.putExtra("complainId", item.getComplainId().toString());
                details.putExtra("complainType", item.getComplainType().toString());
                startActivity(details);
            }
        });
        recordAdapter.setOnLoadMoreListener(new LoadMoreListener<ComplainDetail>()
        {
            // Unlike init, this shows no loading animation, though render still hides one when the
            // reply comes.
            public void onLoadMore(Button button, Page<ComplainDetail> item)
            {
                //禁用界面导航按钮
                TitleHeader.setNavigationEnabled(CmplStaffRecordActivity.this, null, false);
                //加载更多数据
                ServerRequest request = new ServerRequest(5103, 1002);
                request.put("page", item);
                request.put("complainType", 1003);
                RequestDispatcher.dispatch(CmplStaffRecordActivity.this, request);
                loadingMore = true;
            }
        });
        
        //初始化数据
        init();
    }

    /**
     * Sends the adapter's current Page as the query. After refresh has reset it, this is the reset
     * page.
     */
    public void init()
    {
        //禁用界面导航按钮
        TitleHeader.setNavigationEnabled(this, null, false);
        //动画效果
        DialogUtils.showLoading(this);
        ServerRequest request = new ServerRequest(5103, 1002);
        request.put("page", recordAdapter.getPage());
        //查询员工投诉
        request.put("complainType", 1003);
        RequestDispatcher.dispatch(this, request);
        // Set to false so the coming reply replaces the list instead of adding to it.
        loadingMore = false;
    }
    
    /**
     * Only the session state in args[1] is read here. The new rows come from the adapter's Page
     * through applyLoaded.
     */
    public void render(Object[] args)
    {
        //获取返回消息值
        String sessionState = (String)args[1];
        if(sessionState.equals("session_valid"))
        {
            //加载数据更新页面
            if(!loadingMore)
            {
                // For a first load or a refresh, the old rows are dropped so they are not shown
                // twice.
                recordAdapter.getPage().clear();
            }
            recordAdapter.getPage().applyLoaded();
            recordAdapter.notifyDataSetChanged();
        }
        else
        {
            // Any state other than "session_valid" goes through onLoadFailed before the message,
            // for both communication and server errors.
            recordAdapter.onLoadFailed();
            if(sessionState.equals("communicate_error"))
            {
                Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
            }
        }
        
        //启用界面导航按钮
        TitleHeader.setNavigationEnabled(this, null, true);
        //停止加载动画
        DialogUtils.hideLoading(this);
    }
    
    /**
     * The Page is reset before init, so init sends the reset page and, with loadingMore false, the
     * reply replaces the list.
     */
    public void refresh()
    {
        recordAdapter.getPage().reset();
        init();
    }

}
