/*
 * Shows a service order passed in by the caller and collects a refund amount and reason, then
 * submits the refund request after confirmation. init reads the "service" extra into serviceOrder,
 * fills the labels and fills the amount field with the full total. On submit, validateInput checks
 * the amount and then the reason, and copies both onto serviceOrder; the confirm callback then
 * dispatches that order. render closes the screen with RESULT_OK on "success"; otherwise it shows
 * the server's message or a generic failure.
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
import com.mivato.jlc.ui.module.ClearableEditText;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.NumberUtils;
import com.mivato.jlc.util.utils.StringUtils;

/**
 * 第三方服务退款申请界面
 */
public class ThirdServiceRefundApplyActivity extends BaseActivity implements OnClickListener {
    private TextView facilitatorText;
    private TextView serviceTypeText;
    private TextView buyDateText;
    private TextView moneyText;
    private EditText reasonInput;
    /**
     * Pre-filled with the full order total, and the user may edit it.
     */
    private ClearableEditText refundMoneyInput; // 退款金额输入框

    // 提交按钮
    private Button submitButton;

    // 订单对象
    private ServiceOrder serviceOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.third_service_refund);
        this.bindViews();
        this.submitButton.setOnClickListener(this);
        // Both submit and cancel are routed to onClick, which switches on the view id.
        super.findViewById(R.id.btn_cancel).setOnClickListener(this);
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
        reasonInput = (EditText) super.findViewById(R.id.et_refund_reason);
        refundMoneyInput = (ClearableEditText) super.findViewById(R.id.cet_refund_money);
        submitButton = (Button) super.findViewById(R.id.btn_submit);
        // The reason field gets focus as soon as the screen opens.
        reasonInput.requestFocus();
    }

    @Override
    public void init() {
        DialogUtils.showLoading(this);
        DialogUtils.hideLoading(this);
        // Expects a ServiceOrder under "service"; if it is missing, the following lines throw.
        ServiceOrder service = (ServiceOrder) this.getIntent().getSerializableExtra("service");
        this.serviceOrder = service;
        facilitatorText.setText(service.getFacilitatorName());
        serviceTypeText.setText(service.getServiceType());
        buyDateText.setText(service.getOrderDate());
        moneyText.setText(this.getString(R.string.money_sign)
                + String.valueOf(service.getTotalMoney().doubleValue()));
        // For a total of 80, the field starts as "80.0".
        refundMoneyInput.setText(String.valueOf(service.getTotalMoney().doubleValue()));
    }

    @Override
    public void render(Object[] params) {
        int type = (Integer) params[0];
        // Only a valid session is handled; any other state just releases the dialog and navigation
        // below, with no toast.
        if ("session_valid".equals(params[1])) {

            if ("success".equals(params[2])) {
                Toast.makeText(this, this.getString(R.string.note_submit_success),
                        Toast.LENGTH_LONG).show();
                // The detail screen checks for RESULT_OK on request code 10000 before it reloads.
                this.setResult(Activity.RESULT_OK);
                this.finish();
            } else {
                // params[3] holds the server's message; when it is empty, the generic failure text
                // is shown.
                String msg = (String) params[3];
                if (StringUtils.isNotEmpty(msg)) {
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, this.getString(R.string.note_submit_fail), Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
        // Always runs, so the lock set in onConfirm is released after every reply.
        DialogUtils.hideLoading(this);
        TitleHeader.setNavigationEnabled(this, true, true);
    }

    @Override
    public void refresh() {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_submit:
                if (!this.validateInput()) {
                    return;
                }
                // 弹出确认对话框
                DialogUtils.showConfirm(this, R.string.confirm_refund, false, new ConfirmCallback() {
                    @Override
                    public void onConfirm(Context ctx) {
                        DialogUtils.showLoading(ThirdServiceRefundApplyActivity.this);
                        // Navigation is locked until the reply reaches render.
                        TitleHeader.setNavigationEnabled(ThirdServiceRefundApplyActivity.this, null, false);
                        ServerRequest request = new ServerRequest(8011, 1002);
                        // 退款信息
                        request.put("service", serviceOrder);
                        RequestDispatcher.dispatch(ThirdServiceRefundApplyActivity.this, request);
                    }
                });
                break;
            case R.id.btn_cancel: // 返回
                // back is inherited from BaseActivity; no result is set, so the caller does not
                // reload.
                this.back();
                break;
        }

    }

    /**
     * 验证
     */
    private boolean validateInput() {
        // Starts false and only becomes true in the last branch; checks run in order (amount, then
        // reason), and the first empty field takes focus.
        boolean valid = false;
        // 退款金额非空判断
        if (StringUtils.isEmpty(refundMoneyInput.getText().toString())) {
            Toast.makeText(this, this.getString(R.string.write_refund_money), Toast.LENGTH_LONG)
                    .show();
            refundMoneyInput.requestFocus();
        }
        // 退款原因非空判断
        else if (StringUtils.isEmpty(reasonInput.getText().toString())) {
            Toast.makeText(this, this.getString(R.string.note_write_refund_reason),
                    Toast.LENGTH_LONG).show();
            reasonInput.requestFocus();
        }
        // 验证无误，填充
        else {
            // The text is converted with NumberUtils.parseNumber; it is not compared with the
            // order total here.
            serviceOrder.setRefundMoney(NumberUtils.parseNumber(refundMoneyInput.getText().toString()));
            serviceOrder.setRefundReason(reasonInput.getText().toString());
            valid = true;
        }
        return valid;
    }

}
