/*
 * Fills in a complaint about one steel order, given by the orderId extra, with an attachment
 * picked through FileActivity, and uploads it with UploadTask. submit checks the four text fields
 * and copies them and the attachment value into complainForm. After a confirmation it calls
 * uploadComplain, which keeps the running task in uploadTask. render is called both with upload
 * progress and with the final result. Progress updates the loading text and returns early. The
 * result reports success or failure, re-enables navigation, and clears uploadTask and any open
 * quit dialog. While uploadTask is set, back asks before cancelling the upload.
 */
package com.mivato.jlc.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.ComplainDetail;
import com.mivato.jlc.entity.SteelInfo;
import com.mivato.jlc.logic.RequestParamBuilder;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.listener.OnTouchDownListener;
import com.mivato.jlc.ui.module.AttachWale;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.upload.UploadTask;
import com.mivato.jlc.util.utils.StringUtils;

import java.util.Map;

public class CmplSteelFillActivity extends BaseActivity
{
    //布局界面元素
    private EditText subjectInput;
    private EditText contentInput;
    private EditText linkerNameInput;
    private EditText linkerPhoneInput;
    private TextView loadingView;
    private AttachWale attachView;
    private Button confirmButton;
    private Button cancelButton;
    
    //页面操作数据
    private ComplainDetail complainForm;
    /**
     * Non-null from uploadComplain until render gets the final reply or the user cancels in back.
     * back uses it to choose between asking and finishing.
     */
    private UploadTask uploadTask;
    /**
     * Holds the quit confirmation opened by back, so render can close it if the upload ends while
     * the dialog is still showing.
     */
    private Dialog confirmDialog;
    
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.cmpl_steel_fill);
        
        //初始化界面元素
        subjectInput = (EditText) super.findViewById(R.id.txt_complain_subject);
        contentInput = (EditText) super.findViewById(R.id.txt_complain_content);
        linkerNameInput = (EditText) super.findViewById(R.id.txt_linker_name);
        linkerPhoneInput = (EditText) super.findViewById(R.id.txt_linker_phone);
        attachView = (AttachWale) super.findViewById(R.id.aw_file);
        loadingView = (TextView) super.findViewById(R.id.tv_loading);
        confirmButton = (Button) super.findViewById(R.id.btn_confirm);
        cancelButton = (Button) super.findViewById(R.id.btn_cancel);
        
        //注册事件处理
        attachView.setOnTouchDownListener(new OnTouchDownListener()
        {
            public boolean onTouchDown(View v, MotionEvent event)
            {
                chooseAttachment();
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
     * Handles only the picker started by chooseAttachment with request code 1001, and only when it
     * answers with result code 1001. Any other result leaves the attachment field as it was.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 1001 && resultCode == 1001)
        {
            String result = data.getStringExtra("file");
            showAttachPath(result);
        }
    }
    
    /**
     * The form is built around a SteelInfo for the order id from the intent; orderId must be a
     * numeric string, or Integer.parseInt throws. Type 1002 is set here, where the staff form uses
     * 1003.
     */
    public void init()
    {
        //根据传递的参数初始化对象
        Intent intent = super.getIntent();
        complainForm = new ComplainDetail();
        complainForm.setSteelInfo(new SteelInfo(Integer.parseInt(intent.getStringExtra("orderId"))));
        complainForm.setComplainType(1002);

        //停止加载动画
        DialogUtils.hideLoading(this);
    }

    /**
     * A non-null args[3] marks a progress report. In that case args[2] and args[3] are the amount
     * sent and the total, both as Long. Otherwise args[2] is the result string.
     */
    public void render(Object[] args)
    {
        //获取返回消息值
        String sessionState = (String)args[1];
        if(sessionState.equals("session_valid"))
        {
            if(args[3] != null)
            {
                long sum = (Long)args[2];
                long size = (Long)args[3];
                if(sum == size)
                {
                    loadingView.setText(R.string.note_file_upload_done);
                }
                else
                {
                    // Each value is cast to int and then divided by 1024; for example, sum 5120
                    // and size 10240 show 5 and 10. Progress returns early, so navigation stays
                    // disabled and loading stays visible.
                    loadingView.setText(super.getString(R.string.note_file_upload_ing, (int)sum/1024, (int)size/1024));
                }
                
                //上传进度更新，直接返回
                return;
            }
            //获取返回消息值
            String result = (String)args[2];
            if(result.equals("success"))
            {
                //提交成功
                Toast.makeText(this, R.string.note_submit_success, Toast.LENGTH_SHORT).show();
                // super.back runs BaseActivity's version, not the override below, so no quit
                // question appears; the steps after this block still run.
                super.back();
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
        //清空临时值
        uploadTask = null;
        // With uploadTask cleared and any pending quit dialog closed, a later back finishes the
        // screen straight away instead of asking about an upload that has ended.
        if(confirmDialog != null)
        {
            confirmDialog.cancel();
            confirmDialog = null;
        }
    }

    public void refresh()
    {
        clearForm();
    }
    
    /**
     * Returns true whether it finishes or asks. Confirming cancels the task and restores the
     * interface but does not finish; with uploadTask then null, the next back finishes the screen.
     */
    public boolean back()
    {
        if(uploadTask != null)
        {
            //有上传任务时，需要确认是否结束
            confirmDialog = DialogUtils.showConfirm(this, R.string.confirm_submit_quit, new ConfirmCallback()
            {
                // uploadTask is checked again inside the callback because render may have cleared
                // it while the dialog was open.
                public void onConfirm(Context context)
                {
                    //取消上传任务
                    if(uploadTask != null)
                    {
                        uploadTask.cancel(true);
                        //启用界面导航按钮
                        TitleHeader.setNavigationEnabled(CmplSteelFillActivity.this, null, true);
                        //停止加载动画
                        DialogUtils.hideLoading(CmplSteelFillActivity.this);
                        //清空临时值
                        uploadTask = null;
                    }
                }
            });
        }
        else
        {
            super.finish();
        }
        return true;
    }

    /**
     * showAttachPath(null) puts the prompt text back into the attachment field.
     */
    private void clearForm()
    {
        subjectInput.setText("");
        contentInput.setText("");
        linkerNameInput.setText("");
        linkerPhoneInput.setText("");
        showAttachPath(null);
    }
    
    /**
     * Checks subject, content, linker name and phone in that order, and stops at the first empty
     * one with its prompt and focus. The attachment is read but not checked.
     */
    private void submit()
    {
        //隐藏虚拟键盘
        DialogUtils.hideKeyboard(this);
        
        //验证输入数据是否有效
        final String subject = subjectInput.getText().toString();
        final String content = contentInput.getText().toString();
        final String linkerName = linkerNameInput.getText().toString();
        final String linkerPhone = linkerPhoneInput.getText().toString();
        // The attachment is not checked. When none is chosen, the field shows the prompt text set
        // by showAttachPath and its value is null, so the complaint is sent without a file.
        String attachPath = attachView.getValue();
        if(StringUtils.isEmpty(subject))
        {
            Toast.makeText(this, R.string.prompt_complain_subject, Toast.LENGTH_SHORT).show();
            subjectInput.requestFocus();
            return;
        }
        else if(StringUtils.isEmpty(content))
        {
            Toast.makeText(this, R.string.prompt_complain_content, Toast.LENGTH_SHORT).show();
            contentInput.requestFocus();
            return;
        }
        else if(StringUtils.isEmpty(linkerName))
        {
            Toast.makeText(this, R.string.prompt_linker_name, Toast.LENGTH_SHORT).show();
            linkerNameInput.requestFocus();
            return;
        }
        else if(StringUtils.isEmpty(linkerPhone))
        {
            Toast.makeText(this, R.string.prompt_link_phone, Toast.LENGTH_SHORT).show();
            linkerPhoneInput.requestFocus();
            return;
        }
        
        //设置相关参数
        complainForm.setSubject(subject);
        complainForm.setContent(content);
        complainForm.setLinkerName(linkerName);
        complainForm.setLinkerPhone(linkerPhone);
        complainForm.setAttach(attachPath);
        
        //确认提交
        DialogUtils.showConfirm(this, R.string.confirm_submit, complainForm.getAttachPath(), new ConfirmCallback()
        {
            public void onConfirm(Context context)
            {
                uploadComplain();
            }
        });
    }

    /**
     * Calls BaseActivity's back directly, so the cancel button bypasses this class's back override
     * and its upload check.
     */
    private void goBack()
    {
        super.back();
    }
    
    /**
     * The parameters come from complainForm through RequestParamBuilder. Without an attachment
     * path, the second URL, the field name and the file path are all passed as null, while the
     * first URL argument is always the same action path. With a path, the file goes under the
     * field name attach_file.
     */
    private void uploadComplain()
    {
        //禁用界面导航按钮
        TitleHeader.setNavigationEnabled(this, null, false);
        //动画效果
        DialogUtils.showLoading(this);
        //构建参数
        Map<String, String> params = RequestParamBuilder.buildComplainParams(this, complainForm);
        
        //添加RPC请求附加
        String remoteUrl = "/phone/PhoneAfterSaleOpreationAction!phoneHelperInsertComplaintRecord.action";
        String fileName = "attach_file";
        String filePath = complainForm.getAttachPath();
        if(StringUtils.isEmpty(filePath))
        {
            filePath = null;
            remoteUrl = null;
            fileName = null;
        }
        
        //执行RPC请求
        uploadTask = UploadTask.start(this, 5102, "/phone/PhoneAfterSaleOpreationAction!phoneHelperInsertComplaintRecord.action", remoteUrl, fileName, filePath, params);
    }

    /**
     * Passes the current field value as the starting path, 10240 under the key size, and rar and
     * zip as types. Request code 1001 is the one onActivityResult checks.
     */
    private void chooseAttachment()
    {
        Intent intent = new Intent(this, FileActivity.class);
        intent.putExtra("path", attachView.getValue());
        intent.putExtra("size", 10240);
        intent.putExtra("types", new String[]{"rar","zip"});
        super.startActivityForResult(intent, 1001);
    }

    /**
     * A null path shows the prompt_choose_attach text in the field instead of a file path, so this
     * method never sets the field to null.
     */
    private void showAttachPath(String filePath)
    {
        if(filePath != null)
        {
            attachView.setValue(filePath);
        }
        else
        {
            attachView.setValue(super.getString(R.string.prompt_choose_attach));
        }
    }

}
