/*
 * Lets the user change a payment amount limit after confirming a code sent by SMS. The phone
 * number comes from the "colligationPhone" extra. Tapping send disables the send button and
 * dispatches request 6010; its reply either re-enables the button or starts a SendCodeTimer
 * countdown. Confirm checks both inputs and dispatches request 6022, and render finishes with
 * RESULT_OK only when the reply text equals the success message. Every reply ends by re-enabling
 * navigation and hiding the loading dialog.
 */
package com.mivato.jlc.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.SendCodeTimer;

public class UpdatePayAmountActivity extends BaseActivity {

    private TextView identityPhoneView;
    private Button sendButton; // 发送验证码
    private EditText verifyCodeEdit; // 验证码
    private EditText confirmPasswordEdit; // 修改限额
    /**
     * Countdown for the send button, built from the wait time carried in a 6010 reply.
     */
    private SendCodeTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_update_pay_amount);
        initViews();
        init();
    }

    private void initViews() {
        identityPhoneView = (TextView) super.findViewById(R.id.tv_identity_phone);
        sendButton = (Button) super.findViewById(R.id.btn_send);
        Button confirmButton = (Button) super.findViewById(R.id.btn_confirm);
        Button cancelButton = (Button) super.findViewById(R.id.btn_cancel);
        verifyCodeEdit = (EditText) super.findViewById(R.id.et_verify_code);
        confirmPasswordEdit = (EditText) super.findViewById(R.id.et_con_password);

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendVerifyCode(v);
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitUpdate();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Both fields must be non-empty; an empty one shows a toast and nothing is sent. The amount is
     * sent as the typed string, with no number parsing here.
     */
    private void submitUpdate() {
        String vertifyCode = verifyCodeEdit.getText().toString();
        String payAmount = confirmPasswordEdit.getText().toString();
        if (TextUtils.isEmpty(verifyCodeEdit.getText())) {
            Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(confirmPasswordEdit.getText())) {
            Toast.makeText(this, "修改额度不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        DialogUtils.showLoading(this);
        ServerRequest request = new ServerRequest(6022, 1002);
        request.put("phoneCheckCode", vertifyCode);
        request.put("payAmount", payAmount);
        RequestDispatcher.dispatch(UpdatePayAmountActivity.this, request);
    }

    /**
     * The parameter is the clicked view and shadows the sendButton field; both refer to btn_send.
     * Nothing is sent while the phone view is empty, which is the case when the intent had no
     * phone extra.
     */
    private void sendVerifyCode(View sendButton) {
        String phoneNumber = identityPhoneView.getText().toString();
        if (TextUtils.isEmpty(identityPhoneView.getText())) {
            return;
        }

        // Made unclickable and greyed before dispatch so repeated taps cannot request several
        // codes; render decides when it becomes clickable again.
        sendButton.setClickable(false);
        sendButton.setBackgroundResource(R.drawable.btn_corner_gray_send);
        ((Button) sendButton).setTextColor(getResources().getColor(R.color.gray_16));

        ServerRequest request = new ServerRequest(6010, 1002);
        request.put("phoneNumber", phoneNumber);
        request.put("vertifyType", "jlc_update_no_pwd_pay");
        RequestDispatcher.dispatch(this, request);
    }

    @Override
    public void init() {
        String phoneNumber = getIntent().getStringExtra("colligationPhone");
        if (!TextUtils.isEmpty(phoneNumber)) {
            identityPhoneView.setText(phoneNumber);
        }
    }

    @Override
    public void refresh() {
    }

    @Override
    public void render(Object[] result) {
        // result[0] is the request number, result[1] the status and result[2] the server message.
        // A 6010 reply also carries a Long wait time in result[3].
        String status = (String) result[1];
        int reqestNumber = (Integer) result[0];
        if (status.equals("session_valid")) {
            if (reqestNumber == 6010) {
                String feedback = (String) result[2];
                if ("success".equals(feedback)) {
                    Toast.makeText(UpdatePayAmountActivity.this, R.string.phone_vertify_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(UpdatePayAmountActivity.this, feedback, Toast.LENGTH_SHORT).show();
                }

                // Zero seconds allows an immediate resend. Otherwise the countdown runs for
                // seconds * 1000 ms with 1000 ms ticks, so 60 gives a 60000 ms timer.
                long seconds = (Long) result[3];
                if (seconds == 0) {
                    sendButton.setClickable(true);
                } else {
                    countDownTimer = new SendCodeTimer(this, seconds * 1000, 1000, sendButton);
                    countDownTimer.start();
                }
            } else if (reqestNumber == 6022) {
                String updateState = (String) result[2];
                // Success is recognised only by an exact match on this message. On a match,
                // RESULT_OK is set before finish so the starting activity gets it; any other text
                // is shown as a toast and the page stays open.
                if ("操作成功".equals(updateState)) {
                    Toast.makeText(UpdatePayAmountActivity.this, updateState, Toast.LENGTH_SHORT).show();
                    /*刷新*/
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(UpdatePayAmountActivity.this, updateState, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (status.equals("communicate_error")) {
            // Re-enabling here covers failures of either request, so a failed code send can be
            // retried.
            sendButton.setClickable(true);
            Toast.makeText(UpdatePayAmountActivity.this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
        } else {
            sendButton.setClickable(true);
            Toast.makeText(UpdatePayAmountActivity.this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
        }
        TitleHeader.setNavigationEnabled(this, null, true);
        DialogUtils.hideLoading(this);
    }

}
