/*
 * Shows one service order passed in by the launching screen and lets the user write a review and
 * give a star rating, then sends it to the server. onCreate binds the views, wires the submit
 * button and calls init, which reads the "service" extra into serviceOrder and fills the labels. A
 * click validates the input, copies the text and the rounded rating onto that same serviceOrder,
 * asks for confirmation and dispatches it. render reports the outcome; only a "success" result
 * sets RESULT_OK and closes the screen, so the caller can reload.
 */
package com.mivato.jlc.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.ServiceOrder;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.module.MyRatingBar;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.StringUtils;

/**
 * 第三方服务评价界面
 */
public class ThirdServiceEvaluateActivity extends BaseActivity implements OnClickListener {
    /**
     * Read-only labels, filled once from the order in init.
     */
    private TextView facilitatorText;
    private TextView serviceTypeText;
    private TextView buyDateText;
    private TextView moneyText;
    private EditText contentInput;
    /**
     * Its float rating is rounded to a whole score only when the review is submitted.
     */
    private MyRatingBar ratingBar;

    // 提交按钮
    private Button submitButton;

    // 订单对象
    private ServiceOrder serviceOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.third_service_evaluate);
        this.bindViews();
        // The submit button is the only view routed to onClick, so onClick does not check the view
        // id.
        this.submitButton.setOnClickListener(this);
        this.init();
    }

    /**
     * 组件绑定
     */
    private void bindViews() {
        facilitatorText = (TextView) super.findViewById(R.id.tv_facilitator);
        serviceTypeText = (TextView) super.findViewById(R.id.tv_service_type);
        buyDateText = (TextView) super.findViewById(R.id.tv_buy_date);
        moneyText = (TextView) super.findViewById(R.id.tv_service_money);
        contentInput = (EditText) super.findViewById(R.id.et_evaluate_content);
        ratingBar = (MyRatingBar) super.findViewById(R.id.ratingbar);
        submitButton = (Button) super.findViewById(R.id.btn_submit);
    }

    @Override
    public void init() {
        // Expects a ServiceOrder under "service"; if it is missing, service is null and the next
        // line throws.
        ServiceOrder service = (ServiceOrder) this.getIntent().getSerializableExtra("service");
        this.serviceOrder = service;
        facilitatorText.setText(service.getFacilitatorName());
        serviceTypeText.setText(service.getServiceType());
        buyDateText.setText(service.getOrderDate());
        // The price label is the money sign followed by doubleValue of the total, so a total of 30
        // shows as "30.0".
        moneyText.setText(this.getString(R.string.money_sign)
                + String.valueOf(service.getTotalMoney().doubleValue()));
    }

    @Override
    public void render(Object[] params) {
        int type = (Integer) params[0];
        // params[1] carries the session state and params[2] the result word; a valid session with
        // any other result shows the failure toast and keeps the screen open for another try.
        if ("session_valid".equals(params[1])) {

            if ("success".equals(params[2])) {
                Toast.makeText(this, this.getString(R.string.note_submit_success),
                        Toast.LENGTH_LONG).show();
                // The record list refreshes only when request code 1000 comes back with RESULT_OK.
                this.setResult(Activity.RESULT_OK);
                this.finish();
            } else {
                Toast.makeText(this, this.getString(R.string.note_submit_fail), Toast.LENGTH_LONG)
                        .show();
            }
        } else if ("communicate_error".equals(params[1])) {// 通信故障

            Toast.makeText(this, this.getString(R.string.communicate_error), Toast.LENGTH_LONG)
                    .show();

        }
        // Runs on every path, so the loading dialog and the navigation lock set in onConfirm are
        // released whatever the reply.
        DialogUtils.hideLoading(this);
        TitleHeader.setNavigationEnabled(this, true, true);
    }

    @Override
    public void refresh() {
    }

    @Override
    public void onClick(View view) {
        // validateInput has already shown its toast; nothing is confirmed or sent.
        if (!this.validateInput()) {
            return;
        }
        // 弹出确认对话框
        DialogUtils.showConfirm(this, R.string.confirm_evalute, false, new ConfirmCallback() {
            @Override
            public void onConfirm(Context ctx) {
                DialogUtils.showLoading(ThirdServiceEvaluateActivity.this);
                // Navigation stays disabled until render turns it back on.
                TitleHeader.setNavigationEnabled(ThirdServiceEvaluateActivity.this, null, false);
                ServerRequest request = new ServerRequest(8010, 1002);
                // 评价内容信息
                request.put("service", serviceOrder);
                RequestDispatcher.dispatch(ThirdServiceEvaluateActivity.this, request);
            }
        });
    }

    /**
     * 验证
     */
    private boolean validateInput() {
        // The order is only changed when the content is non-empty, so a rejected attempt leaves
        // serviceOrder as it was.
        boolean valid = true;
        // 非空判断
        if (StringUtils.isEmpty(contentInput.getText().toString())) {
            Toast.makeText(this, this.getString(R.string.note_evaluate_content), Toast.LENGTH_LONG)
                    .show();
            valid = false;
        }
        // 验证通过，填充评价内容
        else {
            serviceOrder.setEvaluateContent(contentInput.getText().toString());
            // Math.round turns a float rating into an int, for example 3.5 becomes 4 and 2.4
            // becomes 2.
            serviceOrder.setEvaluateScore(Math.round(ratingBar.getRating()));
        }
        return valid;
    }

}
