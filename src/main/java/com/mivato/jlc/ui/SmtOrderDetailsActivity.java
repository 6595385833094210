/*
 * Shows the details of one SMT order, whose id arrives in the "smtId" extra, and lets the user
 * cancel it or open its paste pictures and comparison results. init sends request 2220. render
 * fills the SMT order, linked PCB order, contact and receiver fields and rebuilds the fee rows,
 * and it also reports the answer to a 2302 cancel request. Four nav labels and four content
 * sections are kept in step both ways: tapping a label scrolls to its section, and scrolling by
 * touch recolors the label of the section in view. navScrollEnabled records which of the two
 * started the current movement.
 */
package com.mivato.jlc.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.ContactInfo2;
import com.mivato.jlc.entity.FeeItem;
import com.mivato.jlc.entity.PcbOrder;
import com.mivato.jlc.entity.ReceiverInfo;
import com.mivato.jlc.entity.SmtOrder;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.module.CustomScrollView;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.DateUtils;
import com.mivato.jlc.util.utils.DensityUtils;
import com.mivato.jlc.util.utils.ListUtils;

import java.util.ArrayList;
import java.util.List;

public class SmtOrderDetailsActivity extends BaseActivity implements View.OnClickListener {
    //	专业下单贴片订单信息
    private SmtOrder order;// 贴片订单对象
    private TextView orderCode;// 订单号文本
    private TextView pasteNum;// 贴片数量文本
    private TextView pasteLayer;// 贴片层数文本
    private TextView smtOrderDate;// 下单日期文本
    private TextView expectDate;// 期望上线日期文本
    private TextView invoiceType;// 发票类别文本
    private TextView orderRemark;// 下单备注文本
    private TextView verifyRemark;// 分析备注文本

    //	PCB订单信息
    private TextView orderType;// 订单类型文本
    private TextView deliveryNum;// 发货数量文本
    private TextView stencilWidth;// 钢网宽度文本
    private TextView stencilLength;// 钢网长度文本
    private TextView pcbOrderTime;// 制板时间文本
    private TextView littleUnitSize;// 小单元尺寸文本
    private TextView stencilType;// 钢网类型文本
    private TextView afterStencilSize;// SMT后尺寸文本
    private TextView isStandard;// 电路版是否符合标准文本
    private TextView deliveryDate;// 要求货到日期文本

    //	接收信息
    private TextView linkName;// 联系人文本
    private TextView linkerPhone;// 联系人电话文本
    private TextView receiver;// 接收人文本
    private TextView receiverPhone;// 接收人电话文本
    private TextView receiveAddress;// 接收地址文本

    private LinearLayout costContainer;// 费用项容器

    private CustomScrollView contentScroll; // 自定义滚动布局

    /**
     * Holds the four labels for recoloring. Their order here does not matter, because
     * changeChoosedNavItem compares them by reference.
     */
    private List<TextView> navItems; // 导航项列表

    private View smtOrderSection; // 贴片订单视图
    private View pcbOrderSection; // PCB订单视图
    private View expressSection; // 快递信息视图
    private View costSection; // 费用信息视图

    private TextView navExpressInfo;// 快递信息按钮
    private TextView navCostInfo;// 费用信息按钮

    private TextView navSmtOrderInfo;// 贴片订单按钮
    private TextView navPcbOrderInfo;// PCB订单按钮
    /**
     * True after a nav tap, when the view scrolls to the chosen section. It becomes false once the
     * user touches the content, and from then on the scroll position picks the label.
     */
    private boolean navScrollEnabled = true;

    /**
     * Shared by all four nav labels. The tapped label decides which section changeChoosedNavItem
     * colors and scrolls to.
     */
    private View.OnClickListener navClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TextView navItem = (TextView) view;
            navScrollEnabled = true;
            changeChoosedNavItem(navItem,navScrollEnabled);
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smt_order_detail);
        this.contentScroll = (CustomScrollView) super.findViewById(R.id.sv_content);
        this.costContainer = (LinearLayout) super.findViewById(R.id.ll_cost_container);
        // Sections are taken by position inside the scroll view's first child, so the layout must
        // keep them in the order SMT, PCB, express, cost.
        this.smtOrderSection = ((ViewGroup)this.contentScroll.getChildAt(0)).getChildAt(0);
        this.pcbOrderSection = ((ViewGroup)this.contentScroll.getChildAt(0)).getChildAt(1);
        this.expressSection = ((ViewGroup)this.contentScroll.getChildAt(0)).getChildAt(2);
        this.costSection = ((ViewGroup)this.contentScroll.getChildAt(0)).getChildAt(3);
        this.orderCode = (TextView) super.findViewById(R.id.tv_order_code);
        this.pasteNum = (TextView) super.findViewById(R.id.tv_paste_num);
        this.pasteLayer = (TextView) super.findViewById(R.id.tv_paste_layer);
        this.smtOrderDate = (TextView) super.findViewById(R.id.tv_smt_order_date);
        this.expectDate = (TextView) super.findViewById(R.id.tv_expect_date);
        this.invoiceType = (TextView) super.findViewById(R.id.tv_invoice_type);
        this.orderRemark = (TextView) super.findViewById(R.id.tv_order_remark);
        this.verifyRemark = (TextView) super.findViewById(R.id.tv_verify_remark);
        this.orderType = (TextView) super.findViewById(R.id.tv_order_type);
        this.deliveryNum = (TextView) super.findViewById(R.id.tv_delivery_num);
        this.stencilWidth = (TextView) super.findViewById(R.id.tv_stencil_width);
        this.stencilLength = (TextView) super.findViewById(R.id.tv_stencil_length);
        this.pcbOrderTime = (TextView) super.findViewById(R.id.tv_pcb_order_time);
        this.littleUnitSize = (TextView) super.findViewById(R.id.tv_little_unit_size);
        this.stencilType = (TextView) super.findViewById(R.id.tv_stencil_type);
        this.afterStencilSize = (TextView) super.findViewById(R.id.tv_after_stencil_size);
        this.isStandard = (TextView) super.findViewById(R.id.tv_is_standard);
        this.deliveryDate = (TextView) super.findViewById(R.id.tv_delivery_date);

        this.linkName = (TextView) super.findViewById(R.id.tv_order_link_name);
        this.linkerPhone = (TextView) super.findViewById(R.id.tv_linker_phone);
        this.receiver = (TextView) super.findViewById(R.id.tv_order_receiver);
        this.receiverPhone = (TextView) super.findViewById(R.id.tv_receiver_phone);
        this.receiveAddress = (TextView) super.findViewById(R.id.tv_receive_address);

        this.navSmtOrderInfo = (TextView) super.findViewById(R.id.tv_nave_smt_orderinfo);
        this.navPcbOrderInfo = (TextView) super.findViewById(R.id.tv_nave_pcb_orderInfo);
        this.navExpressInfo = (TextView) super.findViewById(R.id.tv_nave_express_info);
        this.navCostInfo = (TextView) super.findViewById(R.id.tv_nave_cost_info);

        // The same listener serves every label; it tells them apart by the view it receives.
        this.navCostInfo.setOnClickListener(this.navClickListener);
        this.navExpressInfo.setOnClickListener(this.navClickListener);
        this.navPcbOrderInfo.setOnClickListener(this.navClickListener);
        this.navSmtOrderInfo.setOnClickListener(this.navClickListener);

        this.navItems = new ArrayList<TextView>();
        this.navItems.add(this.navCostInfo);
        this.navItems.add(this.navExpressInfo);
        this.navItems.add(this.navPcbOrderInfo);
        this.navItems.add(this.navSmtOrderInfo);

        super.findViewById(R.id.btn_show_pic).setOnClickListener(this);
        super.findViewById(R.id.btn_cancel_order).setOnClickListener(this);
        super.findViewById(R.id.btn_show_compare_result).setOnClickListener(this);

        // Returning false leaves the touch to the scroll view. The listener only notes that the
        // user, not a nav tap, is now moving the content.
        this.contentScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    navScrollEnabled = false;
                }
                return false;
            }
        });
        this.contentScroll.setOnScrollListener(new CustomScrollView.OnScrollListener() {
            @Override
            public void onScrolled(int l, int t, int oldl, int oldt) {
                // While a scroll started by a nav tap is running, this is skipped, so the tapped
                // label stays highlighted.
                if (!navScrollEnabled) {
                    int currentTop = contentScroll.getScrollY();
                    TextView navItem;
                    navItem = null;
                    // Sections are tested from the bottom up and the first match wins. A section
                    // counts as current once the scroll position passes its top minus half its
                    // height. For example, with the cost section at top 1200 and height 400, any
                    // scrollY above 1000 selects cost. If no threshold is passed, navItem stays
                    // null and every label turns black.
                    if (currentTop > costSection.getTop() - costSection.getMeasuredHeight() / 2) {
                        navItem = navCostInfo;
                    } else if (currentTop > expressSection.getTop() - expressSection.getMeasuredHeight() / 2) {
                        navItem = navExpressInfo;
                    } else if (currentTop > pcbOrderSection.getTop() - pcbOrderSection.getMeasuredHeight() / 2) {
                        navItem = navPcbOrderInfo;
                    } else if (currentTop > smtOrderSection.getTop() - smtOrderSection.getMeasuredHeight() / 2) {
                        navItem = navSmtOrderInfo;
                    }
                    // Passing false makes the call recolor only. Without that, each scroll event
                    // would start a smooth scroll to a section top while the user is still
                    // dragging.
                    changeChoosedNavItem(navItem,navScrollEnabled);
                }
            }
        });
        init();

    }

    @Override
    public void init() {
        // The loading dialog and the navigation lock stay in place until render handles the 2220
        // answer.
        DialogUtils.showLoading(SmtOrderDetailsActivity.this);
        TitleHeader.setNavigationEnabled(this,null,false);
        ServerRequest request = new ServerRequest(2220,1002);
        String smtId = getIntent().getStringExtra("smtId");
        request.put("smtId", smtId);
        RequestDispatcher.dispatch(this, request);
    }

    @Override
    public void render(Object[] results) {
        String msg = ((String) results[1]);
        if(msg.equals("session_valid")) {
            int protocolNumber = (Integer) results[0];
            if(2220 == protocolNumber) {
                // The order is kept for the button handlers, which do nothing until it is set.
                this.order = (SmtOrder) results[2];
                // The PCB order, its receiver and its contact are read without null checks, so
                // render expects all three to be present in a 2220 payload.
                PcbOrder pcbOrder = this.order.getPcbOrder();
                ReceiverInfo receiver = pcbOrder.getReceiverInfo();
                ContactInfo2 contact = pcbOrder.getContactInfo();
                this.orderCode.setText(this.order.getOrderCode());
                // Counts get a "SET" suffix, and every date on this screen is formatted as
                // year-month-day with 24-hour time.
                this.pasteNum.setText(this.order.getPasteNum() + "SET");
                this.pasteLayer.setText(this.order.getPasteLayer());
                this.smtOrderDate.setText(DateUtils.format(order.getOrderDate(), "yyyy-MM-dd HH:mm:ss"));
                this.expectDate.setText(DateUtils.format(order.getExpectDate(), "yyyy-MM-dd HH:mm:ss"));
                this.invoiceType.setText(pcbOrder.getInvoiceType());
                this.orderRemark.setText(this.order.getOrderRemark());
                this.verifyRemark.setText(this.order.getVerifyRemark());
                this.orderType.setText(pcbOrder.getOrderType());
                this.deliveryNum.setText(pcbOrder.getDeliveryNum() + "SET");
                // Stencil width and length are shown with the unit text appended from resources.
                this.stencilWidth.setText(pcbOrder.getStencilWidth() + getString(R.string.tag_smt_stencil_size_unit));
                this.stencilLength.setText(pcbOrder.getStencilLength() + getString(R.string.tag_smt_stencil_size_unit));

                this.pcbOrderTime.setText(DateUtils.format(pcbOrder.getOrderTime(),"yyyy-MM-dd HH:mm:ss"));
                this.littleUnitSize.setText(pcbOrder.getLittleUnitSize());
                this.afterStencilSize.setText(pcbOrder.getAfterStencilSize());
                this.stencilType.setText(pcbOrder.getStencilType());
                this.isStandard.setText(pcbOrder.getIsStandard());
                this.deliveryDate.setText(DateUtils.format(pcbOrder.getDeliveryDate(),"yyyy-MM-dd HH:mm:ss"));

                this.linkName.setText(contact.getOrderLinkName());
                this.linkerPhone.setText(contact.getOrderLinkPhone());
                this.receiver.setText(receiver.getReceiverName());
                this.receiverPhone.setText(receiver.getPhone());
                this.receiveAddress.setText(receiver.getDetails());
                List<FeeItem> fees = this.order.getFees();
                // Cleared first so that a repeated render does not stack old fee rows under new
                // ones.
                costContainer.removeAllViews();
                if(ListUtils.isNotEmpty(fees)) {
                    for(int i = 0, j = fees.size(); i< j; i++) {
                        FeeItem fee = fees.get(i);
                        View feeItem = LayoutInflater.from(this).inflate(R.layout.pcb_order_details_item, null);
                        TextView tvName = (TextView) feeItem.findViewById(R.id.tv_name);
                        // Adds 5dp of top and bottom padding to the name, converted to pixels for
                        // the screen density.
                        tvName.setPadding(0,DensityUtils.dpToPx(this,5F),0,DensityUtils.dpToPx(this,5F));
                        // The name is followed by a colon from resources, so each row reads as
                        // name, colon, amount.
                        tvName.setText(fee.getName() + super.getString(R.string.colon_sign));
                        TextView tvValue = (TextView) feeItem.findViewById(R.id.tv_value);
                        // Each fee row shows the amount followed by the currency label. Rows are
                        // appended to costContainer after it has been cleared.
                        tvValue.setText(fee.getValue() + super.getString(R.string.label_yuan));
                        costContainer.addView(feeItem);
                    }
                }
            } else if(2302 == protocolNumber) {
                String result = (String) results[2];
                // "success".equals is written so that a null result falls to the else branch
                // instead of failing here.
                if("success".equals(result)) {
                    Toast.makeText(this, R.string.note_cancle_success, Toast.LENGTH_SHORT).show();
                    // the order list opened for an audit reloads on 1001
                    setResult(1001);
                    finish();
                } else {
                    // Any other answer is shown to the user as the message text itself.
                    Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
                }
            }
        } else if(msg.equals("communicate_error")) {
            Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
        }
        // Runs after every branch, so the lock and loading dialog set by init or by the cancel
        // handler are cleared.
        TitleHeader.setNavigationEnabled(this,null,true);
        DialogUtils.hideLoading(this);
    }

    @Override
    public void refresh() {
        init();
    }

    /**
     * Colors the matching label blue and every other label black, comparing by reference, so a
     * null navItem leaves all of them black. Only when isNavScrollEnabled is true does the method
     * also smoothly scroll to the matching section.
     */
    public void changeChoosedNavItem(TextView navItem,boolean isNavScrollEnabled) {
        for(TextView item : this.navItems) {
            if(navItem == item) {
                item.setTextColor(super.getResources().getColor(R.color.blue_22));
            } else {
                item.setTextColor(super.getResources().getColor(R.color.black));
            }
        }
        if(isNavScrollEnabled) {
            View contentItem;
            if(navItem == this.navSmtOrderInfo) {
                contentItem = this.smtOrderSection;
            } else if(navItem == this.navPcbOrderInfo) {
                contentItem = this.pcbOrderSection;
            } else if(navItem == this.navExpressInfo) {
                contentItem = this.expressSection;
            } else {
                // Any label not matched above, which here is the cost label, maps to the cost
                // section.
                contentItem = this.costSection;
            }
            // getTop is measured within the scroll view's child, which is the same coordinate
            // space that smoothScrollTo uses.
            int itemTop = contentItem.getTop();
            this.contentScroll.smoothScrollTo(0, itemTop);
        }
    }

    @Override
    public void onClick(View view) {
        // Every button is ignored until a 2220 response has set the order.
        if(this.order == null) {
            return;
        }
        switch(view.getId()) {
            case R.id.btn_show_pic:{
                Intent viewPasteIntent = new Intent(this,PastePicShowActivity.class);
                // Both pages get the SMT order id as a string: under "smtId" here and under
                // "smtOrderId" for the comparison screen.
                viewPasteIntent.putExtra("smtId",String.valueOf(this.order.getId()));
                startActivity(viewPasteIntent);
                break;
            }
            case R.id.btn_cancel_order:{
                // Nothing is sent unless the user confirms. The answer reaches render as protocol
                // 2302.
                DialogUtils.showConfirm(this, R.string.confirm_order_candel, new ConfirmCallback() {
                    @Override
                    public void onConfirm(Context context) {
                        TitleHeader.setNavigationEnabled(SmtOrderDetailsActivity.this,null,false);
                        DialogUtils.showLoading(SmtOrderDetailsActivity.this);
                        ServerRequest request = new ServerRequest(2302,1002);
                        // The cancel request names the linked PCB order, by its order type and
                        // customer order id, rather than the SMT order id.
                        request.put("order_type", order.getPcbOrder().getOrderType());
                        request.put("order_id", String.valueOf(order.getPcbOrder().getCustomerOrderId()));
                        RequestDispatcher.dispatch(SmtOrderDetailsActivity.this, request);
                    }
                });
                break;
            }
            case R.id.btn_show_compare_result:{
                Intent compareIntent = new Intent(this,SmtCompareResultActivity.class);
                compareIntent.putExtra("smtOrderId",String.valueOf(this.order.getId()));
                startActivity(compareIntent);
                break;
            }
        }
    }
}
