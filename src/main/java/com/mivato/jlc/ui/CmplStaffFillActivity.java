/*
 * Collects a staff complaint from five text fields, checks that each is filled, and after a
 * confirmation sends it to the server as request 5102 with the shared complainForm. The
 * dispatcher's reply comes back through render, which reports the outcome. On success it opens the
 * staff complaint record screen and clears the fields. In every case it re-enables navigation and
 * hides the loading animation. Touching the staff layout also opens the record screen. init must
 * run before submit because it creates complainForm and sets its type to 1003, the type the record
 * screen queries.
 */
package com.mivato.jlc.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.ComplainDetail;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.listener.OnTouchDownListener;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.StringUtils;

public class CmplStaffFillActivity extends BaseActivity
{
    //布局界面元素
    private LinearLayout staffLayout;
    private EditText complainUserInput;
    private EditText complainContentInput;
    private EditText adviceInput;
    private EditText linkerNameInput;
    private EditText linkerPhoneInput;
    private Button confirmButton;
    private Button cancelButton;
    
    //页面操作数据
    private ComplainDetail complainForm;
    
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.cmpl_staff_fill);
        
        //初始化界面元素
        staffLayout = (LinearLayout) super.findViewById(R.id.ll_staff);
        complainUserInput = (EditText) super.findViewById(R.id.txt_complain_user);
        complainContentInput = (EditText) super.findViewById(R.id.txt_complain_content);
        adviceInput = (EditText) super.findViewById(R.id.txt_complain_advice);
        linkerNameInput = (EditText) super.findViewById(R.id.txt_linker_name);
        linkerPhoneInput = (EditText) super.findViewById(R.id.txt_linker_phone);
        confirmButton = (Button) super.findViewById(R.id.btn_confirm);
        cancelButton = (Button) super.findViewById(R.id.btn_cancel);
        
        //注册事件处理
        staffLayout.setOnTouchListener(new OnTouchDownListener()
        {
            public boolean onTouchDown(View v, MotionEvent event)
            {
                openRecord();
                return false;
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                submit();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                goBack();
            }
        });
        
        //初始化数据
        init();
    }

    /**
     * Creates the form object that submit fills and sends. It runs only from onCreate, so the same
     * object is reused for later submissions, with its five text values overwritten each time.
     */
    public void init()
    {
        //初始化提交表单
        complainForm = new ComplainDetail();
        // Type 1003 is the same complainType that CmplStaffRecordActivity puts in its query.
        complainForm.setComplainType(1003);
        
        //停止加载动画
        DialogUtils.hideLoading(this);
    }

    /**
     * Receives the dispatcher's reply: args[1] is the session state, and when it is
     * "session_valid", args[2] is the result string. Only "success" counts as success; any other
     * result shows the failure toast. Other session states choose between a communication-error
     * message and a server-error message.
     */
    public void render(Object[] args)
    {
        //获取返回消息值
        String sessionState = (String)args[1];
        if(sessionState.equals("session_valid"))
        {
            String result = (String)args[2];
            if(result.equals("success"))
            {
                //提交成功
                Toast.makeText(this, R.string.note_submit_success, Toast.LENGTH_SHORT).show();
                // On success the record screen is opened first, and then the inputs are cleared
                // for a next complaint.
                openRecord();
                //清空输入框
                refresh();
            }
            else
            {
                //提交失败
                Toast.makeText(this, R.string.note_submit_fail, Toast.LENGTH_SHORT).show();
            }
        }
        else if(sessionState.equals("communicate_error"))
        {
            Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
        }
        else
        {
            Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
        }
        
        //启用界面导航按钮
        TitleHeader.setNavigationEnabled(this, null, true);
        //停止加载动画
        DialogUtils.hideLoading(this);
    }
    
    /**
     * Only the text inputs are cleared. complainForm keeps the last submitted values until the
     * next submit overwrites them.
     */
    public void refresh()
    {
        clearForm();
    }
    
    private void clearForm()
    {
        complainUserInput.setText("");
        complainContentInput.setText("");
        adviceInput.setText("");
        linkerNameInput.setText("");
        linkerPhoneInput.setText("");
    }
    
    /**
     * Checks the fields in on-screen order and stops at the first empty one, so each attempt shows
     * one prompt and focuses that field. For example, with the user filled in but the content
     * empty, only prompt_complain_content appears and the content box gets focus.
     */
    private void submit()
    {
        //隐藏虚拟键盘
        DialogUtils.hideKeyboard(this);
        
        //验证输入数据是否有效
        String complainUser = complainUserInput.getText().toString();
        String complainContent = complainContentInput.getText().toString();
        String complainAdvice = adviceInput.getText().toString();
        String linkerName = linkerNameInput.getText().toString();
        String linkerPhone = linkerPhoneInput.getText().toString();
        if(StringUtils.isEmpty(complainUser))
        {
            Toast.makeText(this, R.string.prompt_complain_user, Toast.LENGTH_SHORT).show();
            complainUserInput.requestFocus();
            return;
        }
        else if(StringUtils.isEmpty(complainContent))
        {
            Toast.makeText(this, R.string.prompt_complain_content, Toast.LENGTH_SHORT).show();
            complainContentInput.requestFocus();
            return;
        }
        else if(StringUtils.isEmpty(complainAdvice))
        {
            Toast.makeText(this, R.string.prompt_your_advice, Toast.LENGTH_SHORT).show();
            adviceInput.requestFocus();
            return;
        }
        else if(StringUtils.isEmpty(linkerName))
        {
            Toast.makeText(this, R.string.prompt_your_name, Toast.LENGTH_SHORT).show();
            linkerNameInput.requestFocus();
            return;
        }
        else if(StringUtils.isEmpty(linkerPhone))
        {
            Toast.makeText(this, R.string.prompt_your_phone, Toast.LENGTH_SHORT).show();
            linkerPhoneInput.requestFocus();
            return;
        }
        
        //设置相关参数
        complainForm.setUser(complainUser);
        complainForm.setContent(complainContent);
        complainForm.setAdvice(complainAdvice);
        complainForm.setLinkerName(linkerName);
        complainForm.setLinkerPhone(linkerPhone);

        //确认提交
        DialogUtils.showConfirm(this, R.string.confirm_submit, new ConfirmCallback()
        {
            public void onConfirm(Context context)
            {
                //禁用界面导航按钮
                TitleHeader.setNavigationEnabled(CmplStaffFillActivity.this, null, false);
                //动画效果
                DialogUtils.showLoading(CmplStaffFillActivity.this);
                //提交投诉
                ServerRequest request = new ServerRequest(5102, 1002);
                request.put("complain", complainForm);
                RequestDispatcher.dispatch(CmplStaffFillActivity.this, request);
            }
        });
    }
    
    private void goBack()
    {
        super.back();
    }
    
    /**
     * Used both by the touch on the staff layout and by a successful submit.
     */
    private void openRecord()
    {
        Intent complainRecord = new Intent(this, CmplStaffRecordActivity.class);
        super.startActivity(complainRecord);
    }

}
