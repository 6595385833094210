/*
 * Lets the user choose which notice types they receive by text message. init sends request 9204,
 * and render turns the returned NoticeCustom list into one checkable row per type, storing each
 * type in the row's CheckBox tag. Saving asks for confirmation first. It then reads those tags
 * back from every checked row and sends them as one comma-joined string with request 9205. A
 * success answer triggers refresh, which reloads the list, and every request locks title
 * navigation and shows a loading dialog that render clears in each branch.
 */
package com.mivato.jlc.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.NoticeCustom;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.StringUtils;

import java.util.List;

public class SmsSettingActivity extends BaseActivity{

    private ScrollView scheduleScroll; //审单进度容器
    private LinearLayout noticeContainer; //通知设置项容器
    private Button saveButton;// 保存按钮
    private Button backButton;// 返回按钮
    private TextView emptyView;// 空视图

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.sms_setting);
        this.scheduleScroll =  (ScrollView) super.findViewById(R.id.sv_schedule);
        this.noticeContainer = (LinearLayout) super.findViewById(R.id.ll_notice_customs);
        this.saveButton = (Button) super.findViewById(R.id.btn_notice_sava);
        this.backButton = (Button) super.findViewById(R.id.btn_back);
        this.emptyView = (TextView) super.findViewById(R.id.tv_empty);
        this.saveButton.setOnClickListener(new View.OnClickListener() {
           @Override
            public void onClick(View view) {
               DialogUtils.showConfirm(SmsSettingActivity.this, R.string.confirm_save,new ConfirmCallback() {
                    @Override
                    public void onConfirm(Context context) {
                        // Builds the value from the tags set in showNotices. For example, checked
                        // rows tagged 1 and 3 give "1,3", and with nothing checked an empty string
                        // is sent.
                        String checkList = "";
                        int count = noticeContainer.getChildCount();
                        for (int i = 0; i < count; i++){
                            View view = noticeContainer.getChildAt(i);
                            // Every child of noticeContainer is a row inflated by showNotices, so
                            // each one holds this CheckBox.
                            CheckBox checkBox = (CheckBox)view.findViewById(R.id.ic_notice_check);
                            if (checkBox.isChecked()){
                                if (checkList.length() != 0){
                                    checkList+=",";
                                }
                                checkList += checkBox.getTag();
                            }
                        }
                        // Navigation stays locked and the loading dialog stays up until render
                        // handles the 9205 answer.
                        TitleHeader.setNavigationEnabled(SmsSettingActivity.this,null,false);
                        DialogUtils.showLoading(SmsSettingActivity.this);
                        ServerRequest request = new ServerRequest(9205,1002);
                        request.put("allowTypes",checkList);
                        RequestDispatcher.dispatch(SmsSettingActivity.this,request);
                    }
                });
           }
        });
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        init();
    }

    @Override
    public void init() {
        TitleHeader.setNavigationEnabled(this,null,false);
        DialogUtils.showLoading(this);
        ServerRequest request = new ServerRequest(9204,1002);
        RequestDispatcher.dispatch(this,request);
    }

    @Override
    public void render(Object[] results) {
        // results holds the protocol number at index 0, a status string at index 1 and the payload
        // from index 2. Only "session_valid" comes with usable data.
        String msg = ((String) results[1]);
        int protocolNumber = (Integer) results[0];
        if(msg.equals("session_valid")) {
            if(9204 == protocolNumber) {
                // A null list hides the scroll area and shows the empty view in its place.
                if(results[2] != null) {
                    List<NoticeCustom> customs = (List<NoticeCustom>) results[2];
                    showNotices(customs);
                    this.scheduleScroll.setVisibility(View.VISIBLE);
                    this.emptyView.setVisibility(View.GONE);
                } else {
                    this.scheduleScroll.setVisibility(View.GONE);
                    this.emptyView.setVisibility(View.VISIBLE);
                }
            }else if(9205 == protocolNumber) {
                String result = (String ) results[2];
                // Any answer other than "success" is shown to the user as the message text itself.
                // On success the list is reloaded so the boxes show what the server now holds.
                if (result.equals("success")){
                    this.refresh();
                    Toast.makeText(this, R.string.note_save_success, Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
                }
            }
        } else if(msg.equals("communicate_error")) {
            this.scheduleScroll.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.VISIBLE);
            Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
        } else {
            this.scheduleScroll.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.VISIBLE);
            Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
        }
        // Runs after every branch, so the lock and dialog set by init or by the save handler are
        // cleared whatever the outcome.
        TitleHeader.setNavigationEnabled(this,null,true);
        DialogUtils.hideLoading(this);
    }


    private void showNotices(List<NoticeCustom> customs){
        // Old rows are removed first so that a reload after saving does not add a second copy of
        // each row.
        this.noticeContainer.removeAllViews();
        for(int i = 0 ; i < customs.size(); i++) {
            View itemView = LayoutInflater.from(this).inflate(R.layout.sms_setting_item,null);
            // The background shape depends on position. A lone row is rounded on all sides;
            // otherwise the first row gets the top shape, the last the bottom and the rest the
            // middle. For example, three items at indices 0, 1 and 2 get top, middle and bottom.
            if (customs.size() == 1) {
                itemView.setBackgroundResource(R.drawable.list_color_round);
            } else {
                if (i == 0) {
                    itemView.setBackgroundResource(R.drawable.list_color_top);
                } else if (i == customs.size() - 1) {
                    itemView.setBackgroundResource(R.drawable.list_color_bottom);
                } else {
                    itemView.setBackgroundResource(R.drawable.list_color_middle);
                }
            }
            TextView titleView = (TextView) itemView.findViewById(R.id.tv_custom_title);
            final CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.ic_notice_check);
            titleView.setText(customs.get(i).getTitle());
            if (StringUtils.isNotEmpty(customs.get(i).getMemo())){
            }
            checkBox.setChecked(customs.get(i).isAllowed());
            // The tag carries the notice type that the save handler joins into allowTypes.
            checkBox.setTag(customs.get(i).getType());
            // Tapping anywhere on the row toggles its box, not only the box itself.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });

            // The divider line is hidden under the last row only.
            itemView.findViewById(R.id.line_nocice).setVisibility(i != customs.size() -1 ? View.VISIBLE : View.GONE);
            this.noticeContainer.addView(itemView);
        }

    }



    @Override
    public void refresh() {
        // Reloads the list from the server; it is called after a successful save.
        init();
    }
}
