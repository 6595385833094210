/*
 * Screen for changing the payment password with an SMS verification code. init shows the loading
 * dialog, disables title navigation and requests the bound phone number (6016). The send button
 * requests a code (6010) for that number. Confirm validates the inputs and, after the user
 * confirms, submits the code and new password (6015). Every answer returns through render, which
 * branches on data[0], then re-enables navigation and hides the loading dialog.
 */
package com.mivato.jlc.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.SendCodeTimer;
import com.mivato.jlc.util.utils.StringUtils;

public class ModifyDefrayPasswordActivity extends BaseActivity {
    private TextView phoneText;
    private Button sendButton;
    private EditText verifyCodeEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;
    /**
     * Created afresh for each code reply that reports remaining wait time, and given sendButton to
     * drive the resend countdown.
     */
    private SendCodeTimer sendCodeTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.defray_password);
        this.phoneText = (TextView) super.findViewById(R.id.tv_identity_phone);
        this.sendButton = (Button) super.findViewById(R.id.btn_send);
        this.verifyCodeEdit = (EditText) super.findViewById(R.id.et_verify_code);
        this.newPasswordEdit = (EditText) super.findViewById(R.id.et_new_password);
        this.confirmPasswordEdit = (EditText) super.findViewById(R.id.et_con_password);
        this.sendButton.setOnClickListener(this.clickListener);
        super.findViewById(R.id.btn_confirm).setOnClickListener(this.clickListener);
        super.findViewById(R.id.btn_cancel).setOnClickListener(this.clickListener);
        this.init();
    }

    @Override
    public void init() {
        DialogUtils.showLoading(this);
        TitleHeader.setNavigationEnabled(this, null, false);
        RequestDispatcher.dispatch(this, new ServerRequest(6016, 1002));
    }

    @Override
    public void render(Object[] data) {
        // data[0] is the request code, data[1] the state string, data[2] the result payload, and
        // for 6010 data[3] is the remaining wait in seconds as a Long. data[1] must be non-null
        // because equals is called on it.
        String requestState = (String) data[1];
        int requestCode = (Integer) data[0];
        if (requestState.equals("session_valid")) {
            if (requestCode == 6010) {
                String verifyCode = (String) data[2];
                if ("success".equals(verifyCode)) {
                    Toast.makeText(this, R.string.phone_vertify_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, verifyCode, Toast.LENGTH_SHORT).show();
                }

                // Zero makes the send button clickable again right away. Any other value, for
                // example 60, becomes a 60000 ms timer ticking every 1000 ms on the send button.
                long remainTime = (Long) data[3];
                if (remainTime == 0L) {
                    this.sendButton.setClickable(true);
                } else {
                    this.sendCodeTimer = new SendCodeTimer(this, remainTime * 1000L,
                            1000L, this.sendButton);
                    this.sendCodeTimer.start();
                }
            } else if (requestCode == 6015) {
                String resultString = (String) data[2];
                if ("success".equals(resultString)) {
                    Toast.makeText(this, R.string.password_modify_success,
                            Toast.LENGTH_SHORT).show();
                    super.finish();
                } else {
                    Toast.makeText(this, resultString, Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == 6016) {
                String phoneNumber = (String) data[2];
                this.phoneText.setText(phoneNumber);
            }
        } else if (requestState.equals("communicate_error")) {
            // The send button is made clickable again on communication or server errors, so a
            // failed code request can be retried.
            this.sendButton.setClickable(true);
            Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
        } else {
            this.sendButton.setClickable(true);
            Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
        }

        // Runs for every response, errors included, so the loading dialog shown by init or by the
        // confirm callback is cleared.
        TitleHeader.setNavigationEnabled(this, null, true);
        DialogUtils.hideLoading(this);
    }

    /**
     * Clears only the three input fields; the phone number text is left as is.
     */
    @Override
    public void refresh() {
        this.confirmPasswordEdit.setText("");
        this.newPasswordEdit.setText("");
        this.verifyCodeEdit.setText("");
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_cancel:// 取消按钮
                    ModifyDefrayPasswordActivity.this.finish();
                    break;

                case R.id.btn_confirm:// 确定按钮
                    submitNewPassword();
                    break;

                case R.id.btn_send:// 发送验证码按钮
                    // Disables and grays the button at once, so repeated taps do not send more
                    // code requests while a reply is pending. The number sent is whatever
                    // phoneText shows, which is empty until the 6016 reply has arrived.
                    v.setClickable(false);
                    v.setBackgroundResource(R.drawable.btn_corner_gray_send);
                    ((Button) v).setTextColor(ModifyDefrayPasswordActivity.this.getResources().getColor(R.color.gray_16));
                    ServerRequest request = new ServerRequest(6010, 1002);
                    request.put("vertifyType", "set_change_pay_password");
                    request.put("phoneNumber", ModifyDefrayPasswordActivity.this.phoneText.getText().toString());
                    RequestDispatcher.dispatch(ModifyDefrayPasswordActivity.this, request);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 提交新密码
     */
    private void submitNewPassword() {
        // Checks in a fixed order: empty new password, empty confirmation, mismatch, length under
        // 6, then empty code. The first failure shows a toast and focuses the relevant field. For
        // example, "12345" entered twice triggers the length prompt on the new-password field.
        DialogUtils.hideKeyboard(this);

        final String verifyCode = this.verifyCodeEdit.getText().toString();
        final String newPassword = this.newPasswordEdit.getText().toString();
        String newPasswordCheck = this.confirmPasswordEdit.getText().toString();

        if (StringUtils.isEmpty(newPassword)) {
            Toast.makeText(this, R.string.prompt_new_password, Toast.LENGTH_SHORT).show();
            this.newPasswordEdit.requestFocus();
        } else if (StringUtils.isEmpty(newPasswordCheck)) {
            Toast.makeText(this, R.string.prompt_con_password, Toast.LENGTH_SHORT).show();
            this.confirmPasswordEdit.requestFocus();
        } else if (!newPassword.equals(newPasswordCheck)) {
            Toast.makeText(this, R.string.prompt_pwd_notsame, Toast.LENGTH_SHORT).show();
            this.confirmPasswordEdit.requestFocus();
        } else if (newPassword.length() < 6) {
            Toast.makeText(this, R.string.prompt_pwd_length, Toast.LENGTH_SHORT).show();
            this.newPasswordEdit.requestFocus();
        } else if (StringUtils.isEmpty(verifyCode)) {
            Toast.makeText(this, R.string.prompt_vertify, Toast.LENGTH_SHORT).show();
            this.verifyCodeEdit.requestFocus();
        } else {
            DialogUtils.showConfirm(this, R.string.confirm_password, new ConfirmCallback() {
                @Override
                public void onConfirm(Context context) {
                    DialogUtils.showLoading(ModifyDefrayPasswordActivity.this);
                    // The request is dispatched only after the user confirms. The loading dialog
                    // shown just before is hidden in render.
                    ServerRequest request = new ServerRequest(6015, 1002);
                    request.put("verifyCode", verifyCode);
                    request.put("newPassWord", newPassword);
                    RequestDispatcher.dispatch(ModifyDefrayPasswordActivity.this, request);
                }
            });
        }
    }
}
