/*
 * Shows one steel-order complaint, identified by the complainId and complainType string extras,
 * and lets the user rate how it was handled. init sends request 5104 for the detail, and render
 * fills the text views, the reply list and the rating area from it. A rating button goes through
 * judgeClickListener to submitJudge, which after a confirmation sends request 5105 with the chosen
 * value. render tells the two replies apart by args[0]. After a successful rating, render calls
 * refresh, which reruns init so the screen loads again.
 */
package com.mivato.jlc.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.ComplainDetail;
import com.mivato.jlc.entity.InvoiceType;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.logic.CacheQuery;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.DateUtils;
import com.mivato.jlc.util.utils.StringUtils;

import java.util.List;

public class CmplSteelDetailsActivity extends BaseActivity
{
    //布局UI组件
    private TableLayout replyTable;
    private TableRow replyInfoRow;
    private LinearLayout replyInfoLayout;
    private LinearLayout judgeLayout;
    private LinearLayout judgeInfoLayout;
    private TextView judgeNoteView;
    private TextView judgeInfoView;

    //点击处理
    private View.OnClickListener judgeClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            InvoiceType item = (InvoiceType) v.getTag();
            submitJudge(item);
        }
    };
    
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.cmpl_steel_details);
        
        //初始化布局UI组件
        replyTable = (TableLayout) super.findViewById(R.id.tl_complain_reply);
        replyInfoRow = (TableRow) super.findViewById(R.id.tr_reply_info);
        replyInfoLayout = (LinearLayout) super.findViewById(R.id.ll_reply_info);
        judgeLayout = (LinearLayout) super.findViewById(R.id.ll_complain_judge);
        judgeInfoLayout = (LinearLayout) super.findViewById(R.id.ll_judge_info);
        judgeNoteView = (TextView) super.findViewById(R.id.tv_judge_note);
        judgeInfoView = (TextView) super.findViewById(R.id.tv_judge_info);
        
        //初始化数据
        init();
    }
    
    /**
     * Both extras must be numeric strings: Integer.parseInt throws NumberFormatException on null
     * or non-numeric text. Navigation is disabled and loading is shown here, and render undoes
     * both unless it reloads.
     */
    public void init()
    {
        Intent intent = super.getIntent();
        //禁用界面导航按钮
        TitleHeader.setNavigationEnabled(this, null, false);
        //动画效果
        DialogUtils.showLoading(this);
        ServerRequest request = new ServerRequest(5104, 1002);
        //查询投诉信息明细
        request.put("complainId", Integer.parseInt(intent.getStringExtra("complainId")));
        request.put("complainType", Integer.parseInt(intent.getStringExtra("complainType")));
        RequestDispatcher.dispatch(this, request);
    }
    
    /**
     * args[0] is the request id, args[1] the session state and args[2] the payload: a
     * ComplainDetail for 5104, or a result string for 5105. reload is set to true only by a
     * successful 5105 reply.
     */
    public void render(Object[] args)
    {
        boolean reload = false;
        //获取返回消息值
        int requestId = (Integer) args[0];
        String sessionState = (String)args[1];
        if(sessionState.equals("session_valid"))
        {
            if(requestId == 5104)
            {
                //加载数据更新页面
                ComplainDetail detail = (ComplainDetail)args[2];
                ((TextView)super.findViewById(R.id.tv_file_name)).setText(detail.getSteelInfo().getSteelFileName());
                ((TextView)super.findViewById(R.id.tv_order_date)).setText(DateUtils.format(detail.getSteelInfo().getOrderDate(), "yyyy-MM-dd HH:mm"));
                ((TextView)super.findViewById(R.id.tv_complain_subject)).setText(detail.getSubject());
                ((TextView)super.findViewById(R.id.tv_complain_time)).setText(DateUtils.format(detail.getComplainTime(), "yyyy-MM-dd HH:mm"));
                ((TextView)super.findViewById(R.id.tv_complain_content)).setText(detail.getContent());
                ((TextView)super.findViewById(R.id.tv_linker_name)).setText(detail.getLinkerName());
                ((TextView)super.findViewById(R.id.tv_linker_phone)).setText(detail.getLinkerPhone());
                ((TextView)super.findViewById(R.id.tv_complain_status)).setText(detail.getStatus());
                
                //设置查看附件超链接
                TextView view = ((TextView)super.findViewById(R.id.tv_complain_attach));
                // Html.fromHtml is used only to underline the label so it reads as a link.
                view.setText(Html.fromHtml("<u>" + getString(R.string.text_view_attach) + "</u>"));
                // The complaint id is read again from the launching intent and sent as
                // attachNumber, together with attachType 1001.
                view.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        Intent attach = new Intent(CmplSteelDetailsActivity.this, AttachActivity.class);
                        //传递参数
                        attach.putExtra("attachType", 1001);
                        Intent intent = getIntent();
                        attach.putExtra("attachNumber", Integer.parseInt(intent.getStringExtra("complainId")));
                        startActivity(attach);
                    }
                });
                
                // A null reply time hides the whole reply table. Otherwise the time is shown, and
                // the reply content decides between the placeholder row and the list of replies.
                if(detail.getReplyTime() != null)
                {
                    replyTable.setVisibility(View.VISIBLE);
                    ((TextView)super.findViewById(R.id.tv_reply_time)).setText(DateUtils.format(detail.getReplyTime(), "yyyy-MM-dd HH:mm"));

                    //判定是否有回复内容
                    if(StringUtils.isEmpty(detail.getReplyContent()))
                    {
                        //显示无任何回复状态
                        replyInfoRow.setVisibility(View.VISIBLE);
                        replyInfoLayout.setVisibility(View.GONE);
                        ((TextView)super.findViewById(R.id.tv_reply_content)).setText("--");
                    }
                    else
                    {
                        //显示回复内容信息
                        replyInfoLayout.setVisibility(View.VISIBLE);
                        // The placeholder row is hidden and old reply views are removed below,
                        // because render runs again after each reload and would otherwise add the
                        // replies twice.
                        replyInfoRow.setVisibility(View.GONE);
                        //清空原有信息
                        replyInfoLayout.removeAllViews();
                        //切割多次回复记录
                        String[] replyContents = detail.getReplyContent().split("<br/><br/>");
                        for(String replyContent : replyContents)
                        {
                            // Inflated with a null parent, so each reply row is a new view that is
                            // then added to the list.
                            LinearLayout itemLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.cmpl_steel_details_reply, null); 
                            replyInfoLayout.addView(itemLayout);
                            ((TextView)itemLayout.findViewById(R.id.tv_time)).setText(replyContent.substring(0, 19));
                            ((TextView)itemLayout.findViewById(R.id.tv_content)).setText(replyContent.substring(19).trim());
                        }        
                    }
                }
                else
                {
                    //隐藏投诉回复列表
                    replyTable.setVisibility(View.GONE);
                }
                
                //判定是否显示投诉建议选择项
                if(StringUtils.isNotEmpty(detail.getJudge()))
                {
                    //显示评价建议区域
                    judgeLayout.setVisibility(View.VISIBLE);
                    
                    //判定是否可以评价建议
                    if("valid".equals(detail.getJudge()))
                    {
                        //显示评价建议内容
                        judgeInfoLayout.setVisibility(View.VISIBLE);
                        // getJudge works as a three-way switch. Empty hides the rating area,
                        // "valid" shows the choice buttons, and any other text is taken as the
                        // rating already given and shown as it is.
                        judgeInfoView.setVisibility(View.GONE);
                        judgeNoteView.setText(R.string.note_your_judge);
                        //清空原有信息
                        judgeInfoLayout.removeAllViews();
                        // The choices come from CacheQuery called with 10 and 28, and each one
                        // becomes a label and a button.
                        List<InvoiceType> items = CacheQuery.queryItems(this, 10, 28);
                        int size = items.size();
                        // A separator follows every item except the last, so 3 items give 2 lines.
                        // If the query returns no items, the area stays empty.
                        for(int i=0; i<size; i++)
                        {
                            LinearLayout itemLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.cmpl_steel_details_item, null); 
                            judgeInfoLayout.addView(itemLayout);
                            //组装评价建议选择项
                            InvoiceType item = items.get(i);
                            TextView labelView = (TextView)itemLayout.findViewById(R.id.tv_label);
                            Button button = (Button)itemLayout.findViewById(R.id.btn_choose);
                            labelView.setText(item.getLabel());
                            // The tag carries the item to judgeClickListener, so one listener can
                            // serve all buttons.
                            button.setTag(item);
                            button.setOnClickListener(judgeClickListener);
                            //添加分隔线
                            if(i < size - 1)
                            {
                                LinearLayout lineLayout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.cmpl_steel_details_line, null);
                                judgeInfoLayout.addView(lineLayout);
                            }
                        }
                    }
                    else
                    {
                        //显示已评价建议内容
                        judgeInfoLayout.setVisibility(View.GONE);
                        judgeInfoView.setVisibility(View.VISIBLE);
                        judgeNoteView.setText(R.string.label_your_judge);
                        judgeInfoView.setText(detail.getJudge());
                    }
                }
                else
                {
                    //隐藏评价建议内容
                    judgeLayout.setVisibility(View.GONE);
                }
            }
            else if(requestId == 5105)
            {
                //评价提交结果
                String result = (String)args[2];
                // On failure, the server's result string itself is the toast text.
                if(result.equals("success"))
                {
                    Toast.makeText(this, R.string.note_submit_success, Toast.LENGTH_SHORT).show();
                    // A successful rating reloads the detail, so the page shows the server's new
                    // state.
                    reload = true;
                }
                else
                {
                    Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
                    reload = false;
                }
            }
        }
        else
        {
            // A failed session on either request leaves reload false, so the interface is
            // re-enabled below.
            if(sessionState.equals("communicate_error"))
            {
                Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
            }
        }
        
        // On reload, the loading animation and disabled navigation are left in place because
        // refresh calls init, which turns them on again; the next 5104 reply turns them off.
        if(reload)
        {
            //重新加载投诉数据
            refresh();
        }
        else
        {
            //启用界面导航按钮
            TitleHeader.setNavigationEnabled(this, null, true);
            //停止加载动画
            DialogUtils.hideLoading(this);
        }
    }
    
    public void refresh()
    {
        //重新加载投诉信息
        init();
    }
    
    /**
     * judge is final so the confirm callback can read it. The id and type are parsed from the
     * intent again, as in init, and the value sent is judge.getValue().
     */
    private void submitJudge(final InvoiceType judge)
    {
        //确认提交
        DialogUtils.showConfirm(this, R.string.confirm_submit, new ConfirmCallback()
        {
            public void onConfirm(Context context)
            {
                //禁用界面导航按钮
                TitleHeader.setNavigationEnabled(CmplSteelDetailsActivity.this, null, false);
                //动画效果
                DialogUtils.showLoading(CmplSteelDetailsActivity.this);
                //投诉评价建议
                ServerRequest request = new ServerRequest(5105, 1002);
                Intent intent = getIntent();
                request.put("complainId", Integer.parseInt(intent.getStringExtra("complainId")));
                request.put("complainType", Integer.parseInt(intent.getStringExtra("complainType")));
                request.put("complainJudge", judge.getValue());
                RequestDispatcher.dispatch(CmplSteelDetailsActivity.this, request);
            }
        });
    }

}
