/*
 * Loads one service order by the "orderId" extra and shows buyer, provider, payment, review and
 * refund information. init shows the loading dialog, locks navigation and dispatches the detail
 * request. render keeps the returned order and passes it to showOrder, which fills the labels and
 * hides optional rows when their data is empty. The refund button opens the refund screen with the
 * loaded order under request code 10000, and a RESULT_OK reply reloads the detail. Tapping the
 * provider's QQ number opens a chat link through a chooser.
 */
package com.mivato.jlc.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.ServiceOrder;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.ui.module.MyRatingBar;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.StringUtils;

/**
 * 第三方服务记录详情界面
 */
public class ThirdServiceRecordDetailActivity extends BaseActivity implements OnClickListener {

    /**
     * Buyer section; the name and service type labels are given a label-and-colon prefix in
     * showOrder.
     */
    private TextView yourNameText;
    private TextView phoneText;
    private TextView serviceTypeText;
    private TextView payStateText;

    /**
     * Provider contact rows; the phone and QQ rows are hidden when those values are empty.
     */
    private TextView facilitatorNameText;
    private TextView facilitatorPhoneText;
    private TextView facilitatorQqText;

    private TextView orderCodeText;
    private TextView payDateText;
    private TextView orderDateText;
    private TextView totalMoneyText;

    /**
     * Review text, shown only when the order has a score above zero.
     */
    private TextView evaluateContentText;

    /**
     * Refund state and audit remark, shown only when a refund state exists.
     */
    private TextView refundStateText;
    private TextView refundRemarkText;

    /**
     * Display-only here; it is set from the stored score.
     */
    private MyRatingBar ratingBar; // 评价评分

    /**
     * Shown or hidden by canRefund on each showOrder call.
     */
    private Button refundButton; // 申请退款按钮

    // 订单对象
    private ServiceOrder order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.third_service_record_detail);
        this.bindViews();
        // Listeners are attached before init, so they are in place by the time the first reply
        // arrives.
        this.bindListeners();
        this.init();
    }

    /**
     * 组件绑定
     */
    private void bindViews() {
        yourNameText = (TextView) super.findViewById(R.id.tv_your_name);
        phoneText = (TextView) super.findViewById(R.id.tv_phone_number);
        serviceTypeText = (TextView) super.findViewById(R.id.tv_service_type);
        payStateText = (TextView) super.findViewById(R.id.tv_pay_state);

        facilitatorNameText = (TextView) super.findViewById(R.id.tv_facilitator_name);
        facilitatorPhoneText = (TextView) super.findViewById(R.id.tv_facilitator_phone);
        facilitatorQqText = (TextView) super.findViewById(R.id.tv_facilitator_qq);

        orderCodeText = (TextView) super.findViewById(R.id.tv_order_code);
        orderDateText = (TextView) super.findViewById(R.id.tv_order_date);
        payDateText = (TextView) super.findViewById(R.id.tv_pay_date);
        totalMoneyText = (TextView) super.findViewById(R.id.tv_service_total_money);

        evaluateContentText = (TextView) super.findViewById(R.id.tv_evaluate_content);

        refundStateText = (TextView) super.findViewById(R.id.tv_refund_state);
        refundRemarkText = (TextView) super.findViewById(R.id.tv_refund_audio_remark);

        ratingBar = (MyRatingBar) super.findViewById(R.id.ratingbar);
        refundButton = (Button) super.findViewById(R.id.btn_refund);
    }

    /**
     * 事件监听绑定
     */
    private void bindListeners() {
        refundButton.setOnClickListener(this);
        facilitatorQqText.setOnClickListener(this);
    }

    /**
     * Optional sections are toggled on the parent view, so a row's label hides along with its
     * value.
     */
    private void showOrder(ServiceOrder data) {
        yourNameText.setText(this.getString(R.string.label_your_name)
                + this.getString(R.string.label_colon) + data.getBuyer().getName());
        phoneText.setText(data.getBuyer().getPhone());
        serviceTypeText.setText(this.getString(R.string.label_service_category)
                + this.getString(R.string.label_colon) + data.getServiceType());
        // Pay state is parsed as HTML, so markup in the value is rendered, not shown as text.
        payStateText.setText(Html.fromHtml(data.getPayState()));

        facilitatorNameText.setText(data.getFacilitatorName());
        // An empty phone hides the whole parent row instead of showing a blank value.
        if (StringUtils.isNotEmpty(data.getFacilitatorPhone())) {
            ((View) facilitatorPhoneText.getParent()).setVisibility(View.VISIBLE);
            facilitatorPhoneText.setText(data.getFacilitatorPhone());
        } else {
            ((View) facilitatorPhoneText.getParent()).setVisibility(View.GONE);
        }

        if (StringUtils.isNotEmpty(data.getFacilitatorQq())) {
            ((View) facilitatorQqText.getParent()).setVisibility(View.VISIBLE);
            facilitatorQqText.setText(data.getFacilitatorQq());
        } else {
            ((View) facilitatorQqText.getParent()).setVisibility(View.GONE);
        }

        orderCodeText.setText(data.getOrderCode());
        orderDateText.setText(data.getOrderDate());
        // An unpaid order has no pay date and shows "-" instead.
        payDateText.setText(StringUtils.isNotEmpty(data.getPayDate()) ? data.getPayDate() : "-");
        // The total is formatted through the text_money_s string resource using its doubleValue,
        // so 30 becomes "30.0" in the template.
        totalMoneyText.setText(this.getString(R.string.text_money_s,
                String.valueOf(data.getTotalMoney().doubleValue())));

        // A score of zero or below counts as no review, and both the rating row and the content
        // row are hidden.
        if (data.getEvaluateScore() > 0) { // 存在评分
            ((View) ratingBar.getParent()).setVisibility(View.VISIBLE);
            ((View) evaluateContentText.getParent()).setVisibility(View.VISIBLE);
            ratingBar.setRating(data.getEvaluateScore());
            evaluateContentText.setText(data.getEvaluateContent());
        } else {
            ((View) ratingBar.getParent()).setVisibility(View.GONE);
            ((View) evaluateContentText.getParent()).setVisibility(View.GONE);
        }

        // The refund state is also parsed as HTML; an empty audit remark shows as "-".
        if (StringUtils.isNotEmpty(data.getRefundState())) {
            ((View) refundStateText.getParent()).setVisibility(View.VISIBLE);
            ((View) refundRemarkText.getParent()).setVisibility(View.VISIBLE);
            refundStateText.setText(Html.fromHtml(data.getRefundState()));
            refundRemarkText.setText(StringUtils.isNotEmpty(data.getRefundAuditRemark())
                    ? data.getRefundAuditRemark() : "-");
        } else {
            ((View) refundStateText.getParent()).setVisibility(View.GONE);
            ((View) refundRemarkText.getParent()).setVisibility(View.GONE);
        }

        // Visibility is set on each call, so a reload after a refund can hide the button again.
        if (data.canRefund()) {
            refundButton.setVisibility(View.VISIBLE);
        } else {
            refundButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void init() {
        DialogUtils.showLoading(this);
        // Navigation stays locked until render re-enables it.
        TitleHeader.setNavigationEnabled(this, null, false);
        // The extra is read as a String, which matches how the record list puts it.
        String orderId = this.getIntent().getStringExtra("orderId");
        ServerRequest request = new ServerRequest(8009, 1002);
        request.put("orderId", orderId);
        RequestDispatcher.dispatch(this, request);
    }

    @Override
    public void render(Object[] params) {
        // params[0] is the reply type, params[1] the session state and params[2] the loaded order.
        int type = (Integer) params[0];
        if ("session_valid".equals(params[1])) {
            if (type == 8009) { // 订单详情
                // A null order leaves the views and the order field as they were.
                if (params[2] != null) {
                    this.order = (ServiceOrder) params[2];
                    this.showOrder(this.order);
                }
            }
        } else if ("communicate_error".equals(params[1])) {// 通信故障
            Toast.makeText(this, this.getString(R.string.communicate_error), Toast.LENGTH_LONG)
                    .show();
        }
        // Runs for every reply, including ones that do not match the request type.
        DialogUtils.hideLoading(this);
        // 渲染标题栏
        TitleHeader.setNavigationEnabled(this, true, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10000 is the refund request; a RESULT_OK from that screen fetches the order again, so
        // the refund state and button are updated.
        if (requestCode == 10000 && resultCode == Activity.RESULT_OK) {
            this.refresh();
        }
    }

    @Override
    public void refresh() {
        // A reload is just a new detail request through init.
        this.init();
    }

    /**
     * 处理点击事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_refund:// 退款
                Intent refundIntent = new Intent(this, ThirdServiceRefundApplyActivity.class);
                // Sends the order stored by render, which the refund screen reads as the "service"
                // extra.
                refundIntent.putExtra("service", this.order);
                this.startActivityForResult(refundIntent, 10000);
                break;
            case R.id.tv_facilitator_qq: // QQ 聊天
                // The number is read back from the tapped label, which showOrder filled; an empty
                // label does nothing.
                if (StringUtils.isNotEmpty(((TextView) v).getText().toString())) {
                    String url = "mqqwpa://im/chat?chat_type=wpa&uin="
                            + ((TextView) v).getText().toString() + "&version=1";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (intent != null) {
                        // The chooser lets the user pick which installed app handles the chat
                        // link.
                        this.startActivity(Intent.createChooser(intent, "请选择"));
                    }
                }
                break;
        }
    }
}
