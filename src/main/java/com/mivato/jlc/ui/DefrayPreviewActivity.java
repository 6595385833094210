/*
 * Shows a payment preview for an order and submits the payment. init reads orderId and orderType
 * from the launching intent and sends one request, and render fills in the amounts when that
 * request answers. render also decides whether a password and a cash account are needed. The
 * confirm button goes through confirm, which checks the password, then the account, then asks for
 * confirmation before submitPayment sends a second request whose answer also arrives in render.
 * init and submitPayment both disable navigation and show the loading dialog, and render undoes
 * both on every status.
 */
package com.mivato.jlc.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.CashAccount;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.StringUtils;

import java.math.BigDecimal;

/**
 * 支付预览
 */
public class DefrayPreviewActivity extends BaseActivity {

    /**
     * Result code set on the intent returned after a successful payment, carrying the extra
     * message = success.
     */
    public static final int RESULT_CODE_PREVIEW = 1001;

    /**
     * Used as the request code when opening the update-amount screen and as the second argument of
     * both ServerRequests built here.
     */
    public static final int REQUEST_UPDATE_PAY_AMOUNT = 1002;

    /**
     * 订单类型
     */
    String orderType;

    /**
     * 总金额
     */
    private TextView totalMoneyView;
    /**
     * 实付金额
     */
    private TextView copeMoneyView;
    /**
     * 余额
     */
    private TextView balanceView;
    /**
     * 支付总金額標籤
     */
    private TextView payMoneyTagView;
    /**
     * 支付密码
     */
    private EditText passwordInput;
    /**
     * 修改支付金额按钮
     */
    private Button updateAmountButton;
    /**
     * 确定按钮
     */
    private Button confirmButton;

    /**
     * 取消按钮
     */
    private Button cancelButton;

    /**
     * 确认支付时,客户输入的支付密码
     */
    String password;

    /**
     * 是否需要选择提现账户
     */
    private boolean needsCashAccount;

    /**
     * 是否需要输入支付密码
     */
    private boolean passwordRequired = true;

    /**
     * 传给修改支付金额页面的手机号
     */
    private String colligationPhone;

    /**
     * 提现账户
     */
    private CashAccount cashAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.defray_preview);
        this.totalMoneyView = (TextView) super.findViewById(R.id.tv_total_money);
        this.copeMoneyView = (TextView) super.findViewById(R.id.tv_cope_money);
        this.balanceView = (TextView) super.findViewById(R.id.tv_account_balance);
        this.payMoneyTagView = (TextView) super.findViewById(R.id.tv_tag_pay_money);
        this.passwordInput = (EditText) super.findViewById(R.id.txt_defray_password);
        this.confirmButton = (Button) super.findViewById(R.id.btn_confirm);
        this.cancelButton = (Button) super.findViewById(R.id.btn_cancel);
        this.updateAmountButton = (Button) super.findViewById(R.id.btn_update_pay_amount);

        //事件绑定
        this.confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DefrayPreviewActivity.this.confirm();
            }
        });

        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DefrayPreviewActivity.this.goBack();
            }
        });

        this.updateAmountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DefrayPreviewActivity.this.openUpdatePayAmount();
            }
        });

        // Runs after all listeners are bound, so the buttons already work when the async answer
        // reaches render.
        this.init();
    }

    /**
     * 初始化
     */
    @Override
    public void init() {
        Intent intent = super.getIntent();
        String orderId = intent.getStringExtra("orderId");
        this.orderType = intent.getStringExtra("orderType");

        //设置标题
        if ("3".equals(orderType)) {
            TitleHeader.setTitleResource(this, R.string.label_buy_service);
        } else {
            // When orderType is not "3", the value "2" selects the steel order title and any other
            // value selects the PCB title.
            TitleHeader.setTitleResource(this, this.orderType.equals("2") ? R.string.title_steel_order_confirm : R.string.title_pcb_order_confirm);
        }
        TitleHeader.setNavigationEnabled(this, null, false);
        DialogUtils.showLoading(this);

        //创建请求
        ServerRequest request = new ServerRequest(3102,
                DefrayPreviewActivity.REQUEST_UPDATE_PAY_AMOUNT);
        // orderId is only read from the intent, never stored; submitPayment reads it from the
        // intent again.
        request.put("orderId", orderId);
        request.put("orderType", this.orderType);

        //发送异步请求
        RequestDispatcher.dispatch(this, request);
    }

    @Override
    public void render(Object[] data) {
        // data[1] holds the status, and data[0] is the request code, matched against 3102 and
        // 3105, the numbers init and submitPayment pass to ServerRequest.
        String status = (String) data[1];
        if (status.equals("session_valid")) {
            int requestCode = (Integer) data[0];
            if (requestCode == 3102) {
                // Payload order for 3102 is fixed: 2 amount payable, 3 total, 4 balance, 5
                // cash-account flag, 6 password threshold, 7 phone.
                BigDecimal copeMoney = (BigDecimal) data[2];
                BigDecimal totalMoney = (BigDecimal) data[3];
                BigDecimal balance = (BigDecimal) data[4];
                if ("3".equals(orderType)) {
                    // For orderType "3" the whole row holding the total is hidden rather than just
                    // emptied, and the pay label is switched to the total-money text.
                    View parent = (View) this.totalMoneyView.getParent();
                    parent.setVisibility(View.GONE);
                    this.payMoneyTagView.setText(this.getString(R.string.tag_total_money));
                } else {
                    this.totalMoneyView.setText(Html.fromHtml(super.getString(R.string.label_yuan_red, totalMoney.toString())));
                }
                this.copeMoneyView.setText(Html.fromHtml(super.getString(R.string.label_yuan_red, copeMoney.toString())));
                this.balanceView.setText(Html.fromHtml(super.getString(R.string.label_yuan_red, balance.toString())));

                // The raw BigDecimal values are kept as view tags alongside the formatted HTML
                // text.
                this.totalMoneyView.setTag(totalMoney);
                this.copeMoneyView.setTag(copeMoney);

                //是否需要选择提现账户
                this.needsCashAccount = (Boolean) data[5];

                //密码阈值检测
                BigDecimal payPasswordLimitMoney = (BigDecimal) data[6];
                this.colligationPhone = (String) data[7];
                // BigDecimal.compareTo returns -1 only when the amount payable is strictly below
                // the threshold, e.g. 50.00 against 100.00 disables the password, while 100.00
                // against 100.00 keeps it required; render only ever clears the flag.
                if (copeMoney.compareTo(payPasswordLimitMoney) == -1) {
                    this.passwordRequired = false;
                    this.passwordInput.setEnabled(false);
                }
            } else if (requestCode == 3105) {
                String message = (String) data[2];
                // Any reply other than "success" is treated as the error text to show, and the
                // password field is cleared for a retry.
                if (message.equals("success")) {
                    Toast.makeText(this, R.string.note_operate_success, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.putExtra("message", "success");
                    super.setResult(RESULT_CODE_PREVIEW, intent);
                    super.finish();
                } else {
                    this.passwordInput.setText("");
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
            }
        }
        //通信异常
        else if (status.equals("communicate_error")) {
            Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
        }
        //系统异常
        else {
            Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
        }
        // Runs after every branch, including errors, to pair with the disable and loading calls in
        // init and submitPayment.
        TitleHeader.setNavigationEnabled(this, null, true);
        DialogUtils.hideLoading(this);
    }

    @Override
    public void refresh() {
        // Refreshing resends the 3102 request, so amounts and flags are read again from the
        // server.
        this.init();
    }

    /**
     * 确定处理
     */
    private void confirm() {
        DialogUtils.hideKeyboard(this);
        // Stored in a field so the anonymous ConfirmCallback can pass it to submitPayment after
        // the dialog is accepted.
        this.password = this.passwordInput.getText().toString();
        // Checks run in order: missing password first, then missing cash account, and only when
        // both pass is the confirm dialog shown.
        if (this.passwordRequired && StringUtils.isBlank(this.password)) {
            Toast.makeText(this, R.string.prompt_defray_password, Toast.LENGTH_SHORT).show();
            this.passwordInput.requestFocus();
        } else if (this.needsCashAccount && this.cashAccount == null) {
            // Request code 1000 is the one onActivityResult matches to take the chosen account, so
            // the next confirm tap skips this step.
            Intent intent = new Intent(this, ImprestRefundAccountActivity.class);
            this.startActivityForResult(intent, 1000);
        } else {
            DialogUtils.showConfirm(this, R.string.confirm_order_defray, new ConfirmCallback() {
                public void onConfirm(Context context) {
                    DefrayPreviewActivity.this.submitPayment(DefrayPreviewActivity.this.password);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK keeps the previous account; the update-amount screen's
        // result (no data) does not reload amounts.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            // The replaced cashAccount is what confirm checks and what submitPayment sends.
            this.cashAccount = (CashAccount) data.getSerializableExtra("cashAccount");
        }
    }

    /**
     * 提交付款
     *
     * @param password 客户输入的支付密码
     */
    private void submitPayment(String password) {
        TitleHeader.setNavigationEnabled(this, null, false);
        DialogUtils.showLoading(this);

        //创建请求
        ServerRequest request = new ServerRequest(3105,
                DefrayPreviewActivity.REQUEST_UPDATE_PAY_AMOUNT);

        // orderId, orderType and defrayType come from the launching intent, not from the 3102
        // reply.
        Intent intent = this.getIntent();
        request.put("orderId", intent.getStringExtra("orderId"));
        request.put("orderType", intent.getStringExtra("orderType"));
        // Both money fields are sent as the fixed string "0".
        request.put("onlineMoney", "0");    //线上支付
        request.put("expressMoney", "0");    //快递费
        request.put("defrayType", intent.getStringExtra("defrayType"));
        request.put("defrayPassword", password);
        // May be null when no cash account was needed.
        request.put("cashAccount", this.cashAccount);

        //发送异步请求
        RequestDispatcher.dispatch(this, request);
    }

    /**
     * 返回
     */
    private void goBack() {
        super.back();
    }

    /**
     * 打开修改支付金额页面
     */
    private void openUpdatePayAmount() {
        Intent intent = new Intent(this, UpdatePayAmountActivity.class);
        // colligationPhone stays null until render has handled a 3102 reply.
        intent.putExtra("colligationPhone", this.colligationPhone);
        this.startActivityForResult(intent, DefrayPreviewActivity.REQUEST_UPDATE_PAY_AMOUNT);
    }
}
