/*
 * Shows the details of one third-party service sales order fetched from the server. onCreate looks
 * up the views and calls init. init shows a loading dialog, disables title navigation and
 * dispatches request 8013 with the "orderId" extra. render binds the returned order through
 * bindOrder and then always hides the loading dialog and re-enables navigation. A RESULT_OK result
 * for request code 10000 runs the whole fetch again through refresh.
 */
package com.mivato.jlc.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.ServiceOrder;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.module.MyRatingBar;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.StringUtils;

/**
 * 业务说明：第三方服务销售记录明细
 */

public class ThirdServiceSalesRecordDetailActivity extends BaseActivity {

    private TextView serviceTypeView;
    private TextView payStateView;
    private TextView orderCodeView;
    private TextView orderDateView;
    private TextView servicePriceView;
    private TextView buyAmountView;
    private TextView totalMoneyView;
    private TextView depositStateView;
    private TextView depositAudioStateView;
    private TextView refundStateView;
    private TextView refundAudioRemarkView;
    private TextView evaluateContentView;
    private MyRatingBar ratingBar;

    /**
     * Holds the order from the last reply that had status session_valid, number 8013 and a
     * non-null payload.
     */
    private ServiceOrder orderDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.third_service_sales_record_detail);
        initViews();
        init();
    }

    private void initViews() {
        serviceTypeView = (TextView) super.findViewById(R.id.tv_service_type);
        payStateView = (TextView) super.findViewById(R.id.tv_pay_state);
        orderCodeView = (TextView) super.findViewById(R.id.tv_order_code);
        orderDateView = (TextView) super.findViewById(R.id.tv_order_date);
        servicePriceView = (TextView) super.findViewById(R.id.tv_service_price);
        buyAmountView = (TextView) super.findViewById(R.id.tv_buy_amount);
        totalMoneyView = (TextView) super.findViewById(R.id.tv_service_total_money);

        ratingBar = (MyRatingBar) super.findViewById(R.id.ratingbar);
        evaluateContentView = (TextView) super.findViewById(R.id.tv_evaluate_content);
        depositStateView = (TextView) super.findViewById(R.id.tv_deposit_state);
        depositAudioStateView = (TextView) super.findViewById(R.id.tv_deposit_audio_state);
        refundStateView = (TextView) super.findViewById(R.id.tv_refund_state);
        refundAudioRemarkView = (TextView) super.findViewById(R.id.tv_refund_audio_remark);
    }

    /**
     * Fills the top rows unconditionally and shows each optional section (rating, deposit, refund)
     * only when its data is present. It toggles the parent row of each view, so the label and
     * value hide together. Money goes through doubleValue, so a price of 12.50 becomes "12.5"
     * inside the text_money_s format.
     */
    private void bindOrder(ServiceOrder order) {
        serviceTypeView.setText(getString(R.string.label_service_category) + getString(R.string.label_colon) + order.getServiceCategory());
        // Pay, deposit and refund states are all parsed as HTML, so markup in them is rendered
        // rather than shown as text.
        payStateView.setText(Html.fromHtml(order.getPayState()));
        orderCodeView.setText(order.getOrderCode());
        orderDateView.setText(order.getOrderDate());
        servicePriceView.setText(getString(R.string.text_money_s, String.valueOf(order.getServicePrice().doubleValue())));
        buyAmountView.setText(String.valueOf(order.getBuyAmount()));
        totalMoneyView.setText(getString(R.string.text_money_s, String.valueOf(order.getTotalMoney().doubleValue())));

        // A score of zero or less counts as not yet evaluated and hides both the rating row and
        // the comment row.
        if (order.getEvaluateScore() > 0) {       // 评价
            ((View) ratingBar.getParent()).setVisibility(View.VISIBLE);
            ((View) evaluateContentView.getParent()).setVisibility(View.VISIBLE);
            ratingBar.setRating(order.getEvaluateScore());
            evaluateContentView.setText(order.getEvaluateContent());
        } else {
            ((View) ratingBar.getParent()).setVisibility(View.GONE);
            ((View) evaluateContentView.getParent()).setVisibility(View.GONE);
        }

        if (StringUtils.isNotEmpty(order.getDepositState())) {     // 保证金
            ((View) depositStateView.getParent()).setVisibility(View.VISIBLE);
            ((View) depositAudioStateView.getParent()).setVisibility(View.VISIBLE);
            depositStateView.setText(Html.fromHtml(order.getDepositState()));
            // An empty audit state shows "-" so that the visible row never looks blank.
            depositAudioStateView.setText(StringUtils.isNotEmpty(order.getDepositAuditState()) ? order.getDepositAuditState() : "-");
        } else {
            ((View) depositStateView.getParent()).setVisibility(View.GONE);
            ((View) depositAudioStateView.getParent()).setVisibility(View.GONE);
        }

        // Refund rows follow the deposit rule: they appear only when a refund state exists, and
        // "-" stands in for an empty audit remark.
        if (StringUtils.isNotEmpty(order.getRefundState())) {             // 退款状态
            ((View) refundStateView.getParent()).setVisibility(View.VISIBLE);
            ((View) refundAudioRemarkView.getParent()).setVisibility(View.VISIBLE);
            refundStateView.setText(Html.fromHtml(order.getRefundState()));
            refundAudioRemarkView.setText(StringUtils.isNotEmpty(order.getRefundAuditRemark()) ? order.getRefundAuditRemark() : "-");
        } else {
            ((View) refundStateView.getParent()).setVisibility(View.GONE);
            ((View) refundAudioRemarkView.getParent()).setVisibility(View.GONE);
        }
    }

    @Override
    public void init() {
        // The loading dialog and the disabled navigation stay in place until render handles the
        // reply.
        DialogUtils.showLoading(this);
        TitleHeader.setNavigationEnabled(this, null, false);

        String orderId = getIntent().getStringExtra("orderId");
        // render matches this same request number when it reads the reply.
        ServerRequest request = new ServerRequest(8013, 1002);
        request.put("orderId", orderId);
        RequestDispatcher.dispatch(this, request);
    }

    @Override
    public void render(Object[] result) {
        // result[0] is the request number, result[1] the status string and result[2] the payload.
        // A null payload leaves the previous content on screen.
        int protocolNumber = (Integer) result[0];
        if ("session_valid".equals(result[1])) {
            if (protocolNumber == 8013 && result[2] != null) {
                orderDetail = (ServiceOrder) result[2];
                bindOrder(orderDetail);
            }
        } else if ("communicate_error".equals(result[1])) {
            Toast.makeText(ThirdServiceSalesRecordDetailActivity.this, getString(R.string.communicate_error), Toast.LENGTH_LONG).show();
        }
        // Runs for every status, including ones other than the two checked above, so no reply
        // leaves the loading dialog open.
        DialogUtils.hideLoading(this);
        TitleHeader.setNavigationEnabled(this, true, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 10000 with RESULT_OK reloads the order; any other result keeps the
        // current data.
        if (requestCode == 10000) {
            if (resultCode == Activity.RESULT_OK) {
                refresh();
            }
        }
    }

    @Override
    public void refresh() {
        init();
    }
}
