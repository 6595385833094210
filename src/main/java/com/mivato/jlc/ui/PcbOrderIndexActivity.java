/*
 * Collects layer, width, length and quantity for a PCB order, or reuses an earlier order passed in
 * as "backOrderPcb" with its layer and dimensions locked, then sends it for a limit check before
 * moving on. Startup sends a request through RequestDispatcher, and render handles each reply from
 * an output array whose slot 0 is the request code and slot 1 the session status. That reply
 * either fills the layer combo box or, for the 2227 check, opens PcbOrderNextActivity with the
 * returned order. The quantity is never typed: it is picked in ScountActivity and comes back
 * through onActivityResult under code 1001.
 */
package com.mivato.jlc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.PcbOrder;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.NumberUtils;
import com.mivato.jlc.util.utils.StringUtils;

public class PcbOrderIndexActivity extends BaseActivity {
    private ComboBox layerSelector;
    private TextView widthText;
    private TextView lengthText;
    private TextView countText;
    private Button nextButton;
    private Button cancelButton;
    /**
     * Set only when the intent carries "backOrderPcb"; while non-null, submitOrder updates and
     * resends this object instead of building a new one.
     */
    private PcbOrder backOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.pcb_order_index);
        this.layerSelector = (ComboBox) super.findViewById(R.id.cb_stencil_layer);
        this.widthText = (TextView) super.findViewById(R.id.txt_stencil_width);
        this.lengthText = (TextView) super.findViewById(R.id.txt_stencil_length);
        this.countText = (TextView) super.findViewById(R.id.txt_stencil_count);
        // With no key listener the field takes no keyboard input, so the count can only be set
        // through the picker opened on touch.
        this.countText.setKeyListener(null);
        this.countText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The picker opens on finger-up only, and returning false still lets the view run
                // its normal touch handling.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    PcbOrderIndexActivity.this.openScountPicker();
                }
                return false;
            }
        });
        this.countText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Consuming the long click keeps the view's default long-press handling from
                // running.
                return true;
            }
        });
        this.nextButton = (Button) super.findViewById(R.id.btn_next);
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PcbOrderIndexActivity.this.submitOrder();
            }
        });

        this.cancelButton = (Button) super.findViewById(R.id.btn_cancel);
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PcbOrderIndexActivity.this.finish();
            }
        });
        this.init();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result with code 1001 on both sides carries a new count; any other return,
        // including a cancel, leaves the text as it was.
        if (requestCode == 1001 && resultCode == 1001) {
            String value = data.getStringExtra("scount");
            this.countText.setText(value);
        }

        // Re-enables the controls disabled by openScountPicker and by the empty-count path of
        // submitOrder, whatever the result was.
        this.nextButton.setEnabled(true);
        this.countText.setEnabled(true);
    }

    @Override
    public void init() {
        // A back order fixes layer and dimensions: they are shown but disabled, and submitOrder
        // skips their validation.
        if (this.getIntent().getSerializableExtra("backOrderPcb") != null) {
            this.backOrder = (PcbOrder) this.getIntent().getSerializableExtra("backOrderPcb");
            this.widthText.setText(String.valueOf(backOrder.getWidth()));
            this.lengthText.setText(String.valueOf(backOrder.getLength()));
            this.layerSelector.setText(String.valueOf(backOrder.getLayer()));
            this.widthText.setEnabled(false);
            this.lengthText.setEnabled(false);
            this.layerSelector.setEnabled(false);
            TitleHeader.setTitleResource(this, R.string.title_pcb_back_order);
        }
        // Navigation stays disabled and the loading dialog stays up until render runs, which
        // reverses both for every outcome.
        TitleHeader.setNavigationEnabled(this, null, false);
        DialogUtils.showLoading(this);
        ServerRequest request = new ServerRequest(9001, 1002);
        RequestDispatcher.dispatch(this, request);
    }

    @Override
    public void render(Object[] output) {
        // Slots read here: [0] request code and [1] session status; a 2227 reply also has [2] a
        // success flag, [3] the checked order and [4] an optional message.
        int requestCode = (Integer) output[0];
        String result = (String) output[1];
        if (result.equals("session_valid")) {
            if (requestCode == 2227) { // PCB订单限制判断
                if ("success".equals(output[2])) {
                    PcbOrder order = (PcbOrder) output[3];//获取数据
                    Intent intent = new Intent(this, PcbOrderNextActivity.class).putExtra("pcb", order);  //打开下一步
                    super.startActivity(intent);
                }
                // The message is shown whether or not the check succeeded, so a successful reply
                // can also carry a notice.
                String message = (String) output[4];//获取提示信息
                if (StringUtils.isNotEmpty(message)) {
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else if (this.getIntent().getSerializableExtra("backOrderPcb") == null) {
                this.layerSelector.loadItems(10, 10); //加载板层下拉框数据
            }
        } else if (result.equals("communicate_error")) {
            Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
        }

        TitleHeader.setNavigationEnabled(this, null, true);
        DialogUtils.hideLoading(this);
    }

    @Override
    public void refresh() {
        this.resetFields();
        this.init();
    }

    private void openScountPicker() {
        // Disabled so more touches cannot open a second picker before the result returns; the
        // current text goes along as "checked".
        this.countText.setEnabled(false);
        Intent intent = new Intent(this, ScountActivity.class);
        intent.putExtra("checked", this.countText.getText().toString());
        super.startActivityForResult(intent, 1001);
    }

    /**
     * refresh calls this before init sends the startup request again.
     */
    private void resetFields() {
        this.layerSelector.resetValue();
        this.widthText.setText("");
        this.lengthText.setText("");
        this.countText.setText("");
    }

    private void submitOrder() {
        DialogUtils.hideKeyboard(this);
        String layer = this.layerSelector.getValue();
        String widthValue = this.widthText.getText().toString();
        String lengthValue = this.lengthText.getText().toString();
        String countValue = this.countText.getText().toString();

        // Fields are checked in the order layer, width, length, and the first empty one is focused
        // and stops the submit.
        if (this.getIntent().getSerializableExtra("backOrderPcb") == null) {
            if (StringUtils.isEmpty(layer)) {
                Toast.makeText(this, R.string.prompt_stencil_layer, Toast.LENGTH_SHORT).show();
                this.layerSelector.requestFocus();
                return;
            }

            if (StringUtils.isEmpty(widthValue)) {
                Toast.makeText(this, R.string.prompt_stencil_width, Toast.LENGTH_SHORT).show();
                this.widthText.requestFocus();
                return;
            }

            if (StringUtils.isEmpty(lengthValue)) {
                Toast.makeText(this, R.string.prompt_stencil_length, Toast.LENGTH_SHORT).show();
                this.lengthText.requestFocus();
                return;
            }
        }

        // An empty count always blocks the submit and opens the picker directly, with Next
        // disabled until the picker returns.
        if (StringUtils.isEmpty(countValue)) {
            Toast.makeText(this, R.string.prompt_stencil_count, Toast.LENGTH_SHORT).show();
            this.countText.requestFocus();
            this.nextButton.setEnabled(false);

            this.openScountPicker();
            return;
        }

        if (backOrder != null) {
            // For a back order only the order-side dimensions and the counts change; the layer,
            // width and length loaded with the order stay as they were.
            backOrder.setOrderLength(NumberUtils.parseNumber(lengthValue));
            backOrder.setOrderWidth(NumberUtils.parseNumber(widthValue));
            backOrder.setOrderCount(Integer.valueOf(countValue));
            backOrder.setCount(Integer.valueOf(countValue));
            pcbOrderLimit(backOrder);
        } else {
            PcbOrder pcb = new PcbOrder();
            pcb.setLayer(Integer.valueOf(layer));
            pcb.setWidth(NumberUtils.parseNumber(widthValue));
            pcb.setLength(NumberUtils.parseNumber(lengthValue));
            pcb.setCount(Integer.valueOf(countValue));
            // A new order copies its count and dimensions into the order-side fields too, so both
            // kinds of order reach the limit check with them set.
            pcb.setOrderCount(pcb.getCount());
            pcb.setOrderLength(pcb.getLength());
            pcb.setOrderWidth(pcb.getWidth());
            pcbOrderLimit(pcb);
        }
    }

    /**
     * Sends the order under request code 2227; the reply is handled in the 2227 branch of render.
     */
    public void pcbOrderLimit(PcbOrder pcb) {
        DialogUtils.showLoading(this);
        ServerRequest request = new ServerRequest(2227, 1002);
        request.put("pcb", pcb);
        RequestDispatcher.dispatch(this, request);
    }
}
