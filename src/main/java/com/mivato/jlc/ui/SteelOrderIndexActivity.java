/*
 * Drives the order form for a steel stencil: it loads form options from the server, collects the
 * user's choices, checks them, builds a SteelInfo and submits it. onCreate calls findViews,
 * bindListeners and init, and init sends request 2201, whose answer arrives in render and fills
 * the combo boxes, address, contact and deduct option. Row touches open picker activities under
 * request codes 1001–1007, and onActivityResult hands each picked value to a show method that
 * stores it as a view tag. submitOrder later reads those tags back, validates them in a fixed
 * order and calls submitToServer, which sends request 2228; render then handles that result. A
 * "backOrder" intent extra switches to an edit mode that reuses an existing SteelInfo and locks
 * its purpose and mark.
 */
package com.mivato.jlc.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.ContactInfo2;
import com.mivato.jlc.entity.InvoiceType;
import com.mivato.jlc.entity.PcbOrder;
import com.mivato.jlc.entity.ReceiverInfo;
import com.mivato.jlc.entity.SteelInfo;
import com.mivato.jlc.model.ExpressInfo;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.logic.CacheQuery;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.jlc.ui.module.ImageCheck;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.ListUtils;
import com.mivato.jlc.util.utils.StringUtils;

import java.util.List;

/**
 * 钢网下单主页
 */
public class SteelOrderIndexActivity extends BaseActivity {
	//钢网属性
	private TableRow standardRow, invtypeLineRow, invtypeInfoRow,
			expressRow, packingLineRow, packingInfoRow, projectLineRow, 
			projectInfoRow, deductLineRow;
	/**
	 * standardText shows the chosen standard name, or a gray prompt when none is chosen.
	 * expressText's tag holds the shipping method on display, and submitOrder takes that tag as
	 * the order's express.
	 */
	private TextView standardText, invtypeNoteText, expressText; //钢网标准文字说明
	private ImageCheck invoiceCheck; //钢网是否需要开发票
	private EditText steelNumberEdit; //钢网数量输入框
	private EditText receiptTitleEdit; //发票抬头输入框
	/**
	 * In backOrder mode steelPurposeBox and needMarkBox are filled from the order and disabled.
	 * The project desire rows are hidden when the server returns no desire items.
	 */
	private ComboBox polishingBox, packingTypeBox, steelPurposeBox,
	        needMarkBox, projectDesireBox;
	/**
	 * The visibility of expressIcon decides whether openExpressList does anything. Its tag keeps
	 * the user's own express choice, so showPcb(null) can restore that choice after a PCB link is
	 * dropped.
	 */
	private ImageView expressIcon; //钢网运输方式的图标
	
	//公用订单信息
	private ImageCheck
	        deductTypeCheck, //是否提成扣点单
	        differentPcbCheck, //是否有不同的pcb
	        deliverBillCheck, //是否需要提供出货资料
	        relatePcbCheck; //是否关联PCB订单
	/**
	 * Besides what the user types, this text also gets steelSizeRemark and allowMoveRemark
	 * appended. Both are later removed by searching for the exact fragment, so if the user edits a
	 * fragment it is no longer found and stays in the text.
	 */
	private EditText remarkEdit; //订单备注输入框
	
	//是否关联PCB
	private TableRow pcbLineRow, pcbInfoRow;
	/**
	 * pcbText's tag holds the linked PcbOrder. submitOrder reads it when relatePcbCheck is on, and
	 * openPcbList reads it to preselect an order.
	 */
	private TextView pcbText; //PCB订单说明文字
	
	//公用订单收货信息
	private LinearLayout addressLayout, linkLayout;
	/**
	 * addressNoteText's tag is the address on display, which is the PCB order's address while a
	 * PCB is linked. addressIcon's tag keeps the user's own address, from the server or from
	 * AddressActivity, so it can be restored.
	 */
	private TableLayout addressInfoTable, linkInfoTable;
	private ImageView addressIcon;
	private TextView addressNoteText, linkNoteText;
	
	//提交到服务器的钢网信息
	private SteelInfo order;
	/**
	 * This is the size remark that was last appended to remarkEdit. onActivityResult strips it
	 * with replace before appending a new one, so picking a standard again does not stack remarks.
	 * Example: text "noteA" with old remark "A" and new remark "B" becomes "note" and then
	 * "noteB".
	 */
	private String steelSizeRemark; //钢网标准中的尺寸备注
	/**
	 * Set by the allow/not-allow dialog in onDifferentPcbToggled, and stripped from remarkEdit
	 * once, at its first occurrence, when that box is unchecked.
	 */
	private String allowMoveRemark; //是否允许移动的备注
	
	//按钮
	private Button calculateButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.steel_order_index);
		// The order matters: bindListeners and init both dereference the fields that findViews
		// assigns, so findViews must run first.
		this.findViews();
		this.bindListeners();
		this.init();
	}
	
	/**
	 * Each view is cast to the class its field expects. An id whose layout view has a different
	 * class fails here with a ClassCastException.
	 */
	private void findViews() {
		//钢网属性
        standardRow = (TableRow) super.findViewById(R.id.tr_standard);
        standardText = (TextView) super.findViewById(R.id.tv_standard);
        invoiceCheck = (ImageCheck) super.findViewById(R.id.ic_is_invoice);
        invtypeLineRow = (TableRow) super.findViewById(R.id.tr_invtype_line);
        invtypeInfoRow = (TableRow) super.findViewById(R.id.tr_invtype_info);
        invtypeNoteText = (TextView) super.findViewById(R.id.tv_invtype_note);
        deductLineRow = (TableRow) super.findViewById(R.id.tr_deduct_line);
        expressRow = (TableRow) super.findViewById(R.id.tr_express);
        expressText = (TextView) super.findViewById(R.id.tv_express);
        expressIcon = (ImageView) super.findViewById(R.id.iv_express);
        steelNumberEdit = (EditText) super.findViewById(R.id.txt_steel_number);
        packingLineRow = (TableRow) super.findViewById(R.id.tr_packing_line);
        packingInfoRow = (TableRow) super.findViewById(R.id.tr_packing_info);
        projectLineRow = (TableRow) super.findViewById(R.id.tr_project_line);
        projectInfoRow = (TableRow) super.findViewById(R.id.tr_project_info);
        packingTypeBox = (ComboBox) super.findViewById(R.id.cb_packing_type);
        steelPurposeBox = (ComboBox) super.findViewById(R.id.cb_steel_purpose);
        needMarkBox = (ComboBox) super.findViewById(R.id.cb_need_mark);
        polishingBox = (ComboBox) super.findViewById(R.id.cb_polishing_process);
        projectDesireBox = (ComboBox) super.findViewById(R.id.cb_project_desire);
        receiptTitleEdit = (EditText) super.findViewById(R.id.txt_receipt_title);
        
		//公用收货信息
		addressLayout = (LinearLayout) super.findViewById(R.id.ll_address);
		addressIcon = (ImageView) super.findViewById(R.id.iv_address);
		addressInfoTable = (TableLayout) super.findViewById(R.id.tl_address_info);
		addressNoteText = (TextView) super.findViewById(R.id.tv_address_note);
		linkLayout = (LinearLayout) super.findViewById(R.id.ll_link);
		linkInfoTable = (TableLayout) super.findViewById(R.id.tl_link_info);
		linkNoteText = (TextView) super.findViewById(R.id.tv_link_note);
		
		//公用订单属性
        differentPcbCheck = (ImageCheck) super.findViewById(R.id.ic_has_different_pcb);
        deliverBillCheck = (ImageCheck) super.findViewById(R.id.ic_deliver_bill);
        deductTypeCheck = (ImageCheck) super.findViewById(R.id.ic_deduct_type);
        relatePcbCheck = (ImageCheck) super.findViewById(R.id.ic_relate_pcb);
        pcbLineRow = (TableRow) super.findViewById(R.id.tr_pcb_line);
        pcbInfoRow = (TableRow) super.findViewById(R.id.tr_pcb_info);
        pcbText = (TextView) super.findViewById(R.id.tv_pcb_note);
        remarkEdit = (EditText) super.findViewById(R.id.txt_remark);
        
        //按钮
        calculateButton = (Button) super.findViewById(R.id.btn_calculate);
	}
	
	private void bindListeners() {
		// Cell widths are known only after layout, so the padding alignment runs inside a global
		// layout callback. The listener removes itself first, because adjustColumnPadding adds to
		// the current padding and would grow the padding on every later layout pass.
		standardRow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				standardRow.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				SteelOrderIndexActivity.this.adjustColumnPadding();
			}
		});
		projectDesireBox.setOnItemSelectedListener(this.projectDesireListener);
		relatePcbCheck.setOnClickListener(this.checkClickListener);
		// One touch listener serves all picker rows and picks the action by view id. One click
		// listener serves the check boxes; deliverBillCheck has no listener and is only read at
		// submit time.
		standardRow.setOnTouchListener(this.rowTouchListener);
		differentPcbCheck.setOnClickListener(this.checkClickListener);
		deductTypeCheck.setOnClickListener(this.checkClickListener);
		invoiceCheck.setOnClickListener(this.checkClickListener);
		invtypeInfoRow.setOnTouchListener(this.rowTouchListener);
		expressRow.setOnTouchListener(this.rowTouchListener);
		pcbInfoRow.setOnTouchListener(this.rowTouchListener);
		addressLayout.setOnTouchListener(this.rowTouchListener);
		linkLayout.setOnTouchListener(this.rowTouchListener);
        calculateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SteelOrderIndexActivity.this.submitOrder();
            }
        });
	}
    
    /**
     * Every picker reports a real selection with resultCode 1001. Any other result code leaves the
     * form as it was. The request code tells which picker answered.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
        	if (resultCode == 1001) {
        		// The standard extra has the form "id,name", and showStandard splits it at the
        		// first comma.
        		String standard = data.getStringExtra("standard");
        		String steelSizeRemark = data.getStringExtra("steelSizeRemark");
        		//删除掉之前的钢网尺寸备注
        		if (StringUtils.isNotEmpty(this.steelSizeRemark)) {
        			// replace removes every occurrence of the old size remark, not just the first.
        			this.remarkEdit.setText(this.remarkEdit.getText().toString().replace(this.steelSizeRemark, ""));
        		}
        		//将钢网尺寸备注加上
        		if (StringUtils.isNotEmpty(steelSizeRemark)) {
        			// The field is updated only when a non-empty remark comes back, so that the
        			// next selection knows which text to strip.
        			this.steelSizeRemark = steelSizeRemark;
        			this.remarkEdit.setText(this.remarkEdit.getText().toString() + steelSizeRemark);
        		}
        		this.showStandard(standard);
        	}
        } else if (requestCode == 1003) {
            if (resultCode == 1001) {
                InvoiceType invtype = (InvoiceType) data.getSerializableExtra("invtype");
                this.showInvoiceType(invtype);
            }
        } else if (requestCode == 1002) {
        	if (resultCode == 1001) {
        		// The express is also stored on expressIcon so that it survives a later PCB link
        		// and unlink.
        		ExpressInfo express = (ExpressInfo) data.getSerializableExtra("express");
        		this.showExpress(express);
        		this.expressIcon.setTag(express);
            }
        } else if (requestCode == 1004) {
            if (resultCode == 1001) {
                // Choosing a PCB order also replaces the displayed express, the address and the
                // list of invoice types; see showPcb.
                PcbOrder pcbOrder = (PcbOrder) data.getSerializableExtra("pcb");
                this.showPcb(pcbOrder);
            }
        } else if (requestCode == 1005) {
            if (resultCode == 1001) {
                ReceiverInfo receiver = (ReceiverInfo) data.getSerializableExtra("address");
                this.showAddress(receiver);
                // As with express, the user's own address is remembered on addressIcon apart from
                // the address on display.
                this.addressIcon.setTag(receiver);
            }
        } else if (requestCode == 1006) {
            if (resultCode == 1001) {
                ContactInfo2 contact = (ContactInfo2) data.getSerializableExtra("link");
                this.showLink(contact);
            }
        } else if (requestCode == 1007) {
            if (resultCode == 1001) {
                // InvoiceDetailsActivity answers with a message, and only "success" sends the
                // current order again.
                this.onDialogResult(data.getStringExtra("message"));
            }
        }
    }
    
    @Override
    public void init() {
        // In backOrder mode the existing SteelInfo becomes this.order and supplies the standard,
        // purpose and mark. The project desire rows are hidden, and the title changes to the
        // back-order title.
        if (super.getIntent().getSerializableExtra("backOrder") != null) {
        	this.order = (SteelInfo) super.getIntent().getSerializableExtra("backOrder");
        	this.standardText.setText(this.order.getStandardName());
        	// Here the standard row is made clickable; in backOrder mode choosing a new standard
        	// replaces the one in the order.
        	this.standardRow.setClickable(true);
        	this.projectLineRow.setVisibility(View.GONE);
        	this.projectInfoRow.setVisibility(View.GONE);
        	this.needMarkBox.setText(this.order.getNeedMark());
        	this.needMarkBox.setEnabled(false);
        	this.steelPurposeBox.setText(this.order.getSteelPurpose());
        	this.steelPurposeBox.setEnabled(false);
            TitleHeader.setTitleResource(this, R.string.title_steel_back_order);
        }
        // Navigation is disabled and a loading indicator is shown until render answers request
        // 2201. render turns navigation back on and hides the loading indicator at its end.
        TitleHeader.setNavigationEnabled(this, null, false);
        DialogUtils.showLoading(this);
        RequestDispatcher.dispatch(this, new ServerRequest(2201, 1002));
    }
    
    @Override
    public void render(Object[] payloads) {
    	// payloads[0] is the request code and payloads[1] the status type. The meaning of the
    	// later indexes depends on the request code, as the branches below show.
    	String requestType = (String) payloads[1];
    	if (requestType.equals("session_valid")) {
            int requestCode = (Integer) payloads[0];
    		if (requestCode == 2201) {
    	    	String validation = (String) payloads[2];
    	    	// Any validation value other than "valid" is shown as the toast text itself, and
    	    	// the screen is left. The return skips the cleanup at the end of this method.
    	    	if (!"valid".equals(validation)) {
    	            Toast.makeText(this, validation, Toast.LENGTH_SHORT).show();
    	            this.back();
    	            return;
    	    	}
    	    	// The combo lists are loaded with these argument pairs. The first argument, 13, is
    	    	// the same for every list here, and openExpressList passes it as dataType.
    	    	this.packingTypeBox.loadItems(13,
    	    			23);
    	    	this.polishingBox.loadItems(13,
    	    			26);
    	    	// Only a new order loads the purpose and mark lists and the project desires. In
    	    	// backOrder mode those combos keep the values that init set.
    	    	if (super.getIntent().getSerializableExtra("backOrder") == null) {
    	        	this.steelPurposeBox.loadItems(13,
        	    			24);
    	        	this.needMarkBox.loadItems(13,
        	    			25);
        	        @SuppressWarnings("unchecked")
                    List<InvoiceType> desires = (List<InvoiceType>) payloads[4];
    	            // A null or empty desire list hides both project rows. submitOrder requires a
    	            // project desire only while its row is visible.
    	            this.projectLineRow.setVisibility(ListUtils.isEmpty(desires) ? View.GONE : View.VISIBLE);
    	            this.projectInfoRow.setVisibility(ListUtils.isEmpty(desires) ? View.GONE : View.VISIBLE);
        	        this.projectDesireBox.setItems(ListUtils.isEmpty(desires) ? null : desires);
    	    	} else {
    	    	    // In backOrder mode the order's saved polishing process is selected again when
    	    	    // it has one.
    	    	    if (StringUtils.isNotEmpty(this.order.getPolishingProcess())) {
    	    	        this.polishingBox.setValue(this.order.getPolishingProcess());
    	    	    }
    	    	}
    	    	// The tag holds the default invoice type list that openInvoiceTypeList passes on.
    	    	// showPcb swaps it for the linked PCB's list and restores this cached list on
    	    	// unlink.
    	    	this.invtypeInfoRow.setTag(CacheQuery.queryItems
    	    			(this, 13,
    	    					22));
    	    	// The packing rows follow payloads[3], and submitOrder requires a packing type
    	    	// only while they are visible.
    	    	Boolean packingEnabled = (Boolean) payloads[3];
    	    	this.packingLineRow.setVisibility(packingEnabled ? View.VISIBLE : View.GONE);
    	    	this.packingInfoRow.setVisibility(packingEnabled ? View.VISIBLE : View.GONE);
                this.receiptTitleEdit.setText((String) payloads[6]);
        		// The server's address is both shown and remembered on addressIcon, so it can be
        		// restored after a PCB is unlinked.
        		ReceiverInfo address = (ReceiverInfo) payloads[7];
        		this.showAddress(address);
        		this.addressIcon.setTag(address);
        		ContactInfo2 link = (ContactInfo2) payloads[8];
        		this.showLink(link);
        		// A null flag counts as false, which hides the deduct check and its line.
        		// payloads[10] is kept as the tag and becomes the format argument of the deduct
        		// notice.
        		Boolean deductEnabled = payloads[9] != null ? (Boolean) payloads[9] : false;
        		this.deductTypeCheck.setVisibility(deductEnabled ? View.VISIBLE : View.GONE);
        		this.deductLineRow.setVisibility(deductEnabled ? View.VISIBLE : View.GONE);
        		this.deductTypeCheck.setTag(payloads[10]);
    		} else if (requestCode == 2228) {
    			String validation = (String) payloads[2];
    			String submitResult = (String) payloads[3];
    			String defrayValidation = (String) payloads[4];
    			String message = (String) payloads[5];
    			if ("success".equals(validation)) {
    				// The SteelInfo that was just submitted is passed on as the "steel" extra.
    				super.startActivity(new Intent(this, SteelOrderDoneActivity.class).putExtra("steel", this.order));
    			} else if (submitResult.equals("forbid")) {
    				// InvoiceDetailsActivity is opened under request 1007, and its "success"
    				// answer resubmits the order through onDialogResult.
    				this.openInvoiceDetails();
    		        Toast.makeText(this, R.string.note_perfect_invoice, Toast.LENGTH_SHORT).show();
    			} else if ("nullity".equals(defrayValidation)) {
    				Toast.makeText(this, super.getString(R.string.note_set_defray_password),
    						Toast.LENGTH_LONG).show();
    				super.startActivity(new Intent(this, ModifyDefrayPasswordActivity.class));
    			}
    			if (StringUtils.isNotEmpty(message)) {
    				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    			}
    		}
    	} else if (requestType.equals("communicate_error")) {
    		// A communication failure shows a toast only; the form keeps all its values.
    		Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
    	} else {
    		Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
    	}
    	// Every branch, including the error branches, ends by re-enabling navigation and hiding
    	// the loading indicator.
    	TitleHeader.setNavigationEnabled(this, null, true);
    	DialogUtils.hideLoading(this);
    }
    
    @Override
    public void refresh() {
    	// The form is reset first, and init then fetches the options again, just as on first open.
    	this.resetForm();
    	this.init();
    }
    
    /**
     * 重置表单的状态
     */
    private void resetForm() {
    	// In backOrder mode the standard, purpose, mark and project desire keep the order's
    	// values.
    	if (super.getIntent().getSerializableExtra("backOrder") == null) {
	    	this.showStandard((String) null);
	        this.steelPurposeBox.resetValue();
        	this.needMarkBox.resetValue();
	        this.projectDesireBox.resetValue();
    	}
        this.steelNumberEdit.setText("");
    	this.packingTypeBox.resetValue();
    	this.polishingBox.resetValue();
    	this.receiptTitleEdit.setText("");
        this.deliverBillCheck.setChecked(false);
        this.relatePcbCheck.setChecked(false);
        // The toggle handlers are called directly after setChecked so the dependent rows follow
        // the new unchecked state. For relatePcb this hides the PCB rows and clears the link.
        this.onRelatePcbToggled();
        this.showPcb(null);
        this.deductTypeCheck.setChecked(false);
        // With the box just unchecked, showDeductDialog shows no dialog.
        this.showDeductDialog();
        this.invoiceCheck.setChecked(false);
        // Unchecked, this hides the invoice type rows and clears the type without opening the
        // picker.
        this.onInvoiceToggled();
        this.showInvoiceType(null);
        // These calls clear only the summaries on display. The own choices remembered on
        // expressIcon and addressIcon stay.
        this.showExpress(null);
        this.showAddress(null);
        this.showLink(null);
        this.remarkEdit.setText("");
    }
    
    /**
     * 弹出开提成扣点单弹窗
     */
    private void showDeductDialog() {
        // The notice dialog appears only when the box has just been checked. Cancel unchecks it
        // again and confirm leaves it checked.
        final boolean on = this.deductTypeCheck.getChecked();
        // The notice is an HTML string with the deduct check's tag, the value from render, put in
        // as its format argument.
        Spanned s2 = Html.fromHtml(super.getString(
        		R.string.note_deduct_type, String.valueOf(this.deductTypeCheck.getTag())));
        if (on) {
        	DialogUtils.showDialog(this, android.R.drawable.ic_dialog_info, R.string.notice, 
        			s2, R.string.label_confirm_space1, R.string.label_cancel_space1, 
        			false, null, new ConfirmCallback() {
                @Override
                public void onConfirm(Context context) {
                }

                @Override
                public void onCancel(Context context) {
                	SteelOrderIndexActivity.this.deductTypeCheck.setChecked(false);
                }
        	});
        }
    }
    
    /**
     * 提交钢网订单
     */
    private void submitOrder() {
        // The checks run in a fixed order. The first one that fails shows a toast, then focuses
        // the field or opens its picker, and stops. submitToServer is reached only when every
        // check passes.
        DialogUtils.hideKeyboard(this);
        //验证数据是否合法
        String steelNumber = this.steelNumberEdit.getText().toString();
        String packingType = this.packingTypeBox.getValue();
        String polishingProcess = this.polishingBox.getValue();
        // An empty count stops here. Text that is not a number is caught later, when it is parsed.
        if (StringUtils.isEmpty(steelNumber)) {
            Toast.makeText(this, R.string.prompt_steel_number, Toast.LENGTH_SHORT).show();
            this.steelNumberEdit.requestFocus();
        } else if (StringUtils.isEmpty(packingType) && 
        		this.packingInfoRow.getVisibility() == View.VISIBLE) {
            // A packing type is required only while the packing rows are visible, as render set
            // them from payloads[3].
            Toast.makeText(this, R.string.prompt_packing_type, Toast.LENGTH_SHORT).show();
            this.packingTypeBox.requestFocus();
        } else if (StringUtils.isEmpty(polishingProcess)) {
            Toast.makeText(this, R.string.prompt_polishing_process,
                    Toast.LENGTH_SHORT).show();
            this.polishingBox.requestFocus();
        } else {
            //验证特有数据
            Integer standardId = (Integer) this.standardRow.getTag();
            // The standard id comes from standardRow's tag, which showStandard sets; it is null
            // while no standard is chosen.
            String standardName = this.standardText.getText().toString();
            // A new order builds a fresh SteelInfo from the combos. In backOrder mode the
            // SteelInfo from the intent is reused, and only its standard is replaced if one was
            // picked.
            if (super.getIntent().getSerializableExtra("backOrder") == null) {
            	//包装、钢网特有信息
            	String purpose = this.steelPurposeBox.getValue();
            	String mark = this.needMarkBox.getValue();
                String projectDesire = this.projectDesireBox.getValue();
                if (StringUtils.isEmpty(projectDesire) &&
                		this.projectInfoRow.getVisibility() == View.VISIBLE) {
                	// A project desire is required only while its row is visible, which render
                	// decides from the desire list.
                	Toast.makeText(this, R.string.prompt_project_desire, Toast.LENGTH_SHORT).show();
                	this.projectDesireBox.requestFocus();
                	return;
                }
                if (standardId == null) {
                	Toast.makeText(this, R.string.prompt_steel_standard, Toast.LENGTH_SHORT).show();
                	this.openStandardList();
                	return;
                } 
                if (StringUtils.isEmpty(purpose)) {
                	Toast.makeText(this, R.string.prompt_steel_purpose, Toast.LENGTH_SHORT).show();
                    this.steelPurposeBox.requestFocus();
                    return;
                }
                if (StringUtils.isEmpty(mark)) {
                	Toast.makeText(this, R.string.prompt_need_mark, Toast.LENGTH_SHORT).show();
                    this.needMarkBox.requestFocus();
                    return;
                }
                // A new SteelInfo is built on every attempt, so nothing carries over from an
                // earlier submit that failed.
                this.order = new SteelInfo();
    	        this.order.setStandardId(standardId);
        	    this.order.setStandardName(standardName);
            	this.order.setSteelPurpose(purpose);
            	this.order.setNeedMark(mark);
            	this.order.setProjectDesire(projectDesire);
            } else {
            	//单独处理补填信息的状态
            	if (standardId != null) {
            		this.order.setStandardId(standardId);
                	this.order.setStandardName(standardName);
            	}
            }
            //公用数据
            try {
                // Integer.valueOf parses the text: "12" gives 12, while "12a" or a number above
                // Integer.MAX_VALUE lands in the catch block and stops the submit.
                this.order.setSteelNumber(Integer.valueOf(steelNumber));
            } catch (NumberFormatException e) {
                Toast.makeText(this, R.string.prompt_steel_number, Toast.LENGTH_SHORT).show();
                this.steelNumberEdit.requestFocus();
                return;
            }
        	this.order.setPackingType(packingType);
            this.order.setPolishingProcess(polishingProcess);
            // When the invoice box is unchecked, the literal default is sent as the invoice value.
            // When it is checked, a type must be chosen and its code is sent.
            String invoice = "不要";
            String title = this.receiptTitleEdit.getText().toString();
            if (this.invoiceCheck.getChecked()) {
				InvoiceType invType = (InvoiceType) this.invtypeNoteText.getTag();
				if (invType == null) {
					Toast.makeText(this, R.string.prompt_invoice_type, Toast.LENGTH_SHORT).show();
					this.openInvoiceTypeList();
					return;
				} 
				invoice = invType.getCode();
			}
            // A receipt title is required whether or not an invoice is wanted.
            if (StringUtils.isEmpty(title)) {
                Toast.makeText(this, R.string.prompt_receipt_title, Toast.LENGTH_SHORT).show();
                this.receiptTitleEdit.requestFocus();
            } else {
            	this.order.setInvoice(invoice);
            	this.order.setReceiptTitle(title);
            	//是否开提成扣点单
            	if (this.deductTypeCheck.getVisibility() == View.VISIBLE) {
                    this.order.setDeductType(this.deductTypeCheck.getChecked() ? "yes" : "no");
            	} else {
            		this.order.setDeductType("");
            	}
				//运输方式
            	this.order.setExpress((ExpressInfo) this.expressText.getTag());
                // A shipping method is required. While a PCB is linked, the express on display is
                // the PCB's, and openExpressList does nothing because the icon is hidden.
                if (this.order.getExpress() != null) {
                    //是否需要提供出货资料
                	this.order.setDeliverBill(this.deliverBillCheck.getChecked());
                	//是否关联PCB订单
                	this.order.setRelatePcb(this.relatePcbCheck.getChecked());
                	// When relatePcb is on, a linked PcbOrder must be chosen; if none is, the PCB
                	// picker opens instead of submitting.
                	if (this.order.isRelatePcb()) {
	                	//关联的pcb订单
	                	this.order.setPcbOrder((PcbOrder) this.pcbText.getTag());
	                	if (this.order.getPcbOrder() == null) {
	                		Toast.makeText(this, R.string.prompt_relate_pcb, Toast.LENGTH_SHORT).show();
	                        this.openPcbList();
	                        return;
	                	}
                	} 
                	//收货地址
                    ReceiverInfo addr = (ReceiverInfo) this.addressNoteText.getTag();
                    // The address is the one on display, so it is the PCB order's address while a
                    // PCB is linked.
                    this.order.setReceiverInfo(addr);
                    if (this.order.getReceiverInfo() == null) {
                    	Toast.makeText(this, R.string.prompt_address, Toast.LENGTH_SHORT).show();
                        this.openAddressList();
                    } else {
                    	// The province, city, details, receiver name and phone must all be
                    	// non-empty; any gap stops the submit without opening a picker.
                    	if (StringUtils.isEmpty(addr.getProvince()) || StringUtils.isEmpty(addr.getCity()) ||
                    			StringUtils.isEmpty(addr.getDetails()) || StringUtils.isEmpty(addr.getReceiverName()) ||
                    			StringUtils.isEmpty(addr.getPhone())) {
                            Toast.makeText(this, R.string.prompt_finish_address, Toast.LENGTH_SHORT).show();
                    		return;
                    	}
	                	//联系人
            			this.order.setContactInfo((ContactInfo2) this.linkNoteText.getTag());
            			if (this.order.getContactInfo() == null) {
            				Toast.makeText(this, R.string.prompt_link, Toast.LENGTH_SHORT).show();
		                	this.openLinkList();
	                	} else {
	                		// The order contact's name and phone are required. The technical
	                		// contact fields are not checked.
	                		if (StringUtils.isEmpty(this.order.getContactInfo().getOrderLinkName()) ||
	                				StringUtils.isEmpty(this.order.getContactInfo().getOrderLinkPhone())) {
   							    Toast.makeText(this, R.string.prompt_finish_link, Toast.LENGTH_SHORT).show();
		                		return;
		                	}
	                		//备注
                            String remark = this.remarkEdit.getText().toString();
                    		this.order.setRemark(remark);
                    		//省内快递只能寄往广东省，省外快递不能寄往广东省
                    		if (this.order.getExpress().getProvinceValue().equals("in")) {
                    			if (!DialogUtils.isLocalProvince(this.order.getReceiverInfo().getProvince())) {
                    				Toast.makeText(this, super.getString(R.string.express_address_limit, 
                    						super.getString(R.string.label_province_in)), Toast.LENGTH_SHORT).show();
                    				return;
                    			}
                    		} else {
                    			if (DialogUtils.isLocalProvince(this.order.getReceiverInfo().getProvince())) {
                    				Toast.makeText(this, super.getString(R.string.express_address_limit, 
                    						super.getString(R.string.label_province_out)), Toast.LENGTH_SHORT).show();
                    				return;
                    			}
                    		}
                    		// The order is sent only after all checks have passed.
                    		this.submitToServer();
						}
                    }
                } else {
                    Toast.makeText(this, R.string.prompt_freight_mode, Toast.LENGTH_SHORT).show();
                    this.openExpressList();
                }
            }
        }
    }
	
	/**
	 * 提交到服务器
	 */
	private void submitToServer() {
        // Navigation and the loading indicator wait for render to handle request 2228.
        // onDialogResult also calls this method, resending the same order without checking it
        // again.
        TitleHeader.setNavigationEnabled(SteelOrderIndexActivity.this, null, false);
        DialogUtils.showLoading(SteelOrderIndexActivity.this);
        // The order ids and order type from the intent are copied only when both are non-empty,
        // and the PCB file names are copied along with them.
        if (StringUtils.isNotEmpty(super.getIntent().getStringExtra("orderIds")) && 
        		StringUtils.isNotEmpty(super.getIntent().getStringExtra("orderType"))) {
        	this.order.setOrderIds(super.getIntent().getStringExtra("orderIds"));
        	this.order.setOrderType(super.getIntent().getStringExtra("orderType"));
        	this.order.setPcbFileNames(super.getIntent().getStringExtra("pcbFileNames"));
        }
        // The result arrives in render under request code 2228.
        ServerRequest request = new ServerRequest(2228, 1002);
        request.put("steel", this.order);
        RequestDispatcher.dispatch(this, request);
	}
    
    /**
     * 让下方的信息都和 钢网标准信息对齐
     */
    private void adjustColumnPadding() {
        // The shift is the width of the standard row's first cell minus that of the express row's
        // first cell. It is added to the left padding of the first cell of every row in the table
        // that holds invoiceCheck. Example: 300 px minus 240 px gives 60 px more on each row. The
        // loop casts each child of that table to TableRow.
        int left = this.standardRow.getChildAt(0).getWidth() - 
        		this.expressRow.getChildAt(0).getWidth();
        TableLayout table = (TableLayout) this.invoiceCheck.getParent().getParent();
        int rows = table.getChildCount();
        for (int i = 0; i < rows; i++) {
            View cell = ((TableRow) table.getChildAt(i)).getChildAt(0);
            cell.setPadding(cell.getPaddingLeft() + left, 
            		cell.getPaddingTop(), cell.getPaddingRight(), cell.getPaddingBottom());
        }
    }
    
    /**
     * Only an item whose remark is "yes" starts a chain of three confirm dialogs. A cancel at any
     * step resets the project desire, and the choice is kept only after all three confirms.
     */
    private ComboBox.OnItemSelectedListener projectDesireListener = 
    		new ComboBox.OnItemSelectedListener() {
        @Override
        public void onItemSelected(final ComboBox box, InvoiceType item) {
            if (box.getId() == R.id.cb_project_desire) {
                if ("yes".equals(item.getRemark())) {
                    DialogUtils.showConfirm(SteelOrderIndexActivity.this, R.string.text_project_note0, false, 
                            new ConfirmCallback() {
                                @Override
                                public void onConfirm(Context context) {
                                    DialogUtils.showConfirm(context, R.string.text_project_note1, false,
                                            new ConfirmCallback() {
                                                @Override
                                                public void onConfirm(Context context) {
                                                    DialogUtils.showConfirm(context, R.string.text_project_note2, false,
                                                            new ConfirmCallback() {
                                                                @Override
                                                                public void onConfirm(Context context) {
                                                                }
                                                                @Override
                                                                public void onCancel(Context context) {
                                                                    SteelOrderIndexActivity.this.projectDesireBox.resetValue();
                                                                }
                                                            });
                                                }
                                                @Override
                                                public void onCancel(Context context) {
                                                    SteelOrderIndexActivity.this.projectDesireBox.resetValue();
                                                }
                                            });
                                }
                                @Override
                                public void onCancel(Context context) {
                                    SteelOrderIndexActivity.this.projectDesireBox.resetValue();
                                }
                            });
                }
            }
        }
    };
    
    /**
     * Any view that is not an ImageCheck is ignored. Each check box id goes to its own handler,
     * which reads the box's checked state.
     */
    private View.OnClickListener checkClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!(v instanceof ImageCheck)) {
				return;
			}
			switch (((ImageCheck) v).getId()) {
			case R.id.ic_has_different_pcb: //是否有不同的pcb
				SteelOrderIndexActivity.this.onDifferentPcbToggled();
				break;
			case R.id.ic_is_invoice: //是否需要发票
				SteelOrderIndexActivity.this.onInvoiceToggled();
				break;
			case R.id.ic_deduct_type: //是否开提成扣点单 
				SteelOrderIndexActivity.this.showDeductDialog();
				break;
			case R.id.ic_relate_pcb: //是否关联PCB订单
				SteelOrderIndexActivity.this.onRelatePcbToggled();
				break;
			}
		}
	};

	/**
	 * A picker opens on ACTION_UP only. Returning false leaves the touch unconsumed, so the view
	 * still gets its normal touch handling.
	 */
	private android.view.View.OnTouchListener rowTouchListener = new android.view.View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				switch (v.getId()) {
				case R.id.tr_standard:
					SteelOrderIndexActivity.this.openStandardList();
					break;
				case R.id.tr_invtype_info:
					SteelOrderIndexActivity.this.openInvoiceTypeList();
					break;
				case R.id.tr_express:
					SteelOrderIndexActivity.this.openExpressList();
					break;
				case R.id.tr_pcb_info:
					SteelOrderIndexActivity.this.openPcbList();
					break;
				case R.id.ll_address:
					SteelOrderIndexActivity.this.openAddressList();
					break;
				case R.id.ll_link:
					SteelOrderIndexActivity.this.openLinkList();
					break;
				}
			}
			return false;
		}
	};
	
	/**
	 * 处理是否有不同的pcb的状态变化
	 */
	private void onDifferentPcbToggled() {
		boolean on = this.differentPcbCheck.getChecked();
		super.getString(R.string.remark_pos_cuscode);
		// Unchecked, the allow-move remark is cut out at its first occurrence. Example: remark
		// "abcX" with allowMoveRemark "X" gives index 3, so the result is "abc". Checked, a dialog
		// asks whether moving is allowed, and either answer appends the matching remark.
		if (!on) {
			//去掉之前加上的是否允许移动的备注
			String remark = this.remarkEdit.getText().toString();
			if (StringUtils.isNotEmpty(this.allowMoveRemark)) {
				int index = remark.indexOf(this.allowMoveRemark);
				if (index > -1) {
					this.remarkEdit.setText(remark.substring(0, index)
							+ remark.substring(index + this.allowMoveRemark.length()));
				}
			}
		} else {
			DialogUtils.showDialog(this, android.R.drawable.ic_dialog_info, 
					R.string.is_allow_move_distance, R.string.different_pcb_in_steel_tip,
					R.string.allow, R.string.not_allow, false, null, new ConfirmCallback() {
				@Override
				public void onConfirm(Context context) {
					SteelOrderIndexActivity.this.allowMoveRemark = SteelOrderIndexActivity.
							this.getString(R.string.allow_move_distance);
					SteelOrderIndexActivity.this.remarkEdit.setText(SteelOrderIndexActivity.
							this.remarkEdit.getText() + SteelOrderIndexActivity.this.allowMoveRemark);
				}
				
				@Override
				public void onCancel(Context context) {
					SteelOrderIndexActivity.this.allowMoveRemark = SteelOrderIndexActivity.
							this.getString(R.string.not_allow_move_distance);
					SteelOrderIndexActivity.this.remarkEdit.setText(SteelOrderIndexActivity.
							this.remarkEdit.getText() + SteelOrderIndexActivity.this.allowMoveRemark);
				}
			});
		}
	}
	
	/**
	 * 是否需要发票的勾选框状态变化时的处理
	 */
	private void onInvoiceToggled() {
        // Checking the box shows the invoice type rows and opens the type picker at once.
        // Unchecking hides the rows and clears the chosen type.
        if (this.invoiceCheck.getChecked()) {
            this.invtypeLineRow.setVisibility(View.VISIBLE);
            this.invtypeInfoRow.setVisibility(View.VISIBLE);
            this.openInvoiceTypeList();
        } else {
            this.invtypeLineRow.setVisibility(View.GONE);
            this.invtypeInfoRow.setVisibility(View.GONE);
            this.showInvoiceType(null);
        }
	}
	
	/**
	 * 处理是否关联pcb的状态变化
	 */
	private void onRelatePcbToggled() {
        // The check box's background switches between a middle and a bottom style as the PCB rows
        // appear or disappear. Unchecking clears the link through showPcb(null), which restores
        // the user's own express and address.
        if (this.relatePcbCheck.getChecked()) {
            this.pcbLineRow.setVisibility(View.VISIBLE);
            this.pcbInfoRow.setVisibility(View.VISIBLE);
            this.relatePcbCheck.setBackgroundResource(R.drawable.list_color_middle);
            this.openPcbList();
        } else {
            this.pcbLineRow.setVisibility(View.GONE);
            this.pcbInfoRow.setVisibility(View.GONE);
            this.relatePcbCheck.setBackgroundResource(R.drawable.list_color_bottom);
            this.showPcb(null);
        }
	}
    
    /**
     * 打开钢网标准列表界面
     */
    private void openStandardList() {
        // The current standard id is passed for preselection, together with the back-order id when
        // this.order has an order id.
        Intent i = new Intent(this, SteelStandardListActivity.class);
        Integer id = (Integer) this.standardRow.getTag();
        if (id != null) {
        	i.putExtra("standardId", id);
        }
        if (this.order != null && this.order.getOrderId() != null) {
        	i.putExtra("backOrderId", this.order.getOrderId().toString());
        }
        this.startActivityForResult(i, 1001);
    }
    
    /**
     * 打开选择发票界面
     */
    private void openInvoiceTypeList() {
        // The available invoice types come from invtypeInfoRow's tag: the cached list, or the
        // linked PCB's list. The current code is passed for preselection.
        Intent i = new Intent(this, InvoiceTypeActivity.class);
        InvoiceType invType = (InvoiceType) this.invtypeNoteText.getTag();
        if (invType != null) {
            i.putExtra("invtype", invType.getCode());
        }
        @SuppressWarnings("unchecked")
        List<InvoiceType> invoices = (List<InvoiceType>) this.invtypeInfoRow.getTag();
        if (invoices != null) {
            i.putExtra("invtypes", invoices.toArray());
        }
        i.putExtra("orderType", "2");
        this.startActivityForResult(i, 1003);
    }
    
    /**
     * 打开快递配置信息
     */
    private void openExpressList() {
        // Shipping can be picked only while expressIcon is visible; showExpress hides it when a
        // PCB is linked.
        if (this.expressIcon.getVisibility() == View.VISIBLE) {
        	Intent i = new Intent(this, ExpressActivity.class);
    		ExpressInfo express = (ExpressInfo) this.expressText.getTag();
    		if (express != null) {
    			i.putExtra("express", express);
    		}
    		i.putExtra("dataType", 13);
    		this.startActivityForResult(i, 1002);
        }
	}
    
    /**
     * 打开订单界面
     */
    private void openPcbList() {
        // When a PCB is already linked, its customer order id (as a string) and its order type are
        // passed for preselection.
        Intent i = new Intent(this, SteelOrderPcbActivity.class);
        PcbOrder pcbOrder = (PcbOrder) this.pcbText.getTag();
        if (pcbOrder != null) {
        	i.putExtra("customerOrderId", pcbOrder.getCustomerOrderId().toString());
        	i.putExtra("orderType", pcbOrder.getOrderType());
        }
        this.startActivityForResult(i, 1004);
    }
    
    /**
     * 打开收货地址信息
     */
    private void openAddressList() {
        // This is gated the same way as shipping: no address picker while a linked PCB supplies
        // the address.
        if (this.addressIcon.getVisibility() == View.VISIBLE) {
        	Intent i = new Intent(this, AddressActivity.class);
    		ReceiverInfo addr = (ReceiverInfo) this.addressNoteText.getTag();
    		if (addr != null) {
    			i.putExtra("addressId", addr.getId());
    		}
    		this.startActivityForResult(i, 1005);
        }
    }
    
    /**
     * 打开联系人信息
     */
    private void openLinkList() {
        // The contact picker is not gated by the PCB link. The current contact id is passed when
        // there is one.
        Intent i = new Intent(this, LinkActivity.class);
    	ContactInfo2 contact = (ContactInfo2) this.linkNoteText.getTag();
    	if (contact != null) {
    		i.putExtra("linkId", contact.getId());
    	}
    	this.startActivityForResult(i, 1006);
    }
    
    /**
     * 打开发票说明
     */
    private void openInvoiceDetails() {
    	// The remark of the chosen invoice type is passed on. Request 1007 answers through
    	// onDialogResult.
    	Intent i = new Intent(this, InvoiceDetailsActivity.class);
    	i.putExtra("remark", ((InvoiceType) this.invtypeNoteText.getTag()).getRemark());
    	this.startActivityForResult(i, 1007);
    }
    
    /**
	 * 显示钢网标准摘要
	 */
	private void showStandard(String standard) {
		// The text must hold an integer, a comma, then the name. Example: "12,Standard A" sets tag
		// 12 and shows "Standard A". null restores the gray prompt and clears the id.
		if (standard != null) {
			this.standardRow.setTag(Integer.parseInt(standard.substring(0, standard.indexOf(","))));
			this.standardText.setText(standard.substring(standard.indexOf(",") + 1));
            this.standardText.setTextColor(this.getResources().getColor(R.color.black));
		} else {
			this.standardRow.setTag(null);
            this.standardText.setText(R.string.prompt_steel_standard);
            this.standardText.setTextColor(this.getResources().getColor(R.color.gray));
		}
	}
    
    /**
     * 显示发票摘要
     */
    private void showInvoiceType(InvoiceType invoiceType) {
        // The tag holds the chosen InvoiceType, which submitOrder and openInvoiceTypeList read.
        // null shows the gray prompt.
        if (invoiceType != null) {
            this.invtypeNoteText.setText(invoiceType.getName());
            this.invtypeNoteText.setTextColor(this.getResources().getColor(R.color.black));
            this.invtypeNoteText.setTag(invoiceType);
            if ("hand".equals(invoiceType.getRemark())) {
            }
        } else {
            this.invtypeNoteText.setText(R.string.prompt_invoice_type);
            this.invtypeNoteText.setTextColor(this.getResources().getColor(R.color.gray));
            this.invtypeNoteText.setTag(null);
        }
    }
    
    /**
     * 显示快递摘要
     */
    private void showExpress(ExpressInfo express) {
        // On every call the lock state is recomputed from relatePcbCheck, so the check must
        // already hold its new value before this is called.
        if (this.relatePcbCheck.getChecked()) {
            this.expressRow.setBackgroundResource(R.drawable.list_color_middle_n);
            this.expressIcon.setVisibility(View.GONE);
        } else {
            this.expressRow.setBackgroundResource(R.drawable.list_color_middle);
            this.expressIcon.setVisibility(View.VISIBLE);
        }
        if (express != null) {
        	// The summary is shown as "company/province", built from the labels of the
        	// ExpressInfo.
        	this.expressText.setText(express.getCompanyLabel() + "/" + express.getProvinceLabel());
            this.expressText.setTextColor(this.getResources().getColor(R.color.black));
            this.expressText.setTag(express);
        } else {
        	this.expressText.setText(R.string.prompt_freight_mode);
            this.expressText.setTextColor(this.getResources().getColor(R.color.gray));
            this.expressText.setTag(null);
        }
    }
    
    /**
     * 显示订单摘要
     */
    private void showPcb(PcbOrder pcbOrder) {
        // A linked PCB supplies the express, the address and the invoice type list on display.
        // Unlinking restores the remembered own choices from the icon tags and the cached list
        // that render used.
        if (pcbOrder != null) {
        	this.pcbText.setText(pcbOrder.getDescription());
        	this.pcbText.setTextColor(this.getResources().getColor(R.color.black));
        	this.pcbText.setTag(pcbOrder);
        	this.showExpress(pcbOrder.getExpress());
        	this.showAddress(pcbOrder.getReceiverInfo());
			this.invtypeInfoRow.setTag(pcbOrder.getInvoiceTypes());
        } else {
        	this.pcbText.setText(R.string.prompt_relate_pcb);
        	this.pcbText.setTextColor(this.getResources().getColor(R.color.gray));
        	this.pcbText.setTag(null);
        	this.showExpress((ExpressInfo) this.expressIcon.getTag());
        	this.showAddress((ReceiverInfo) this.addressIcon.getTag());
        	this.invtypeInfoRow.setTag(CacheQuery.queryItems
        			(this, 13,
        					22));
        }
    }
    
    /**
     * 显示收货地址摘要
     */
	private void showAddress(ReceiverInfo address) {
        // While a PCB is linked, the address row gets the non-interactive border and its icon is
        // hidden, which blocks the address picker.
        if (this.relatePcbCheck.getChecked()) {
            this.addressLayout.setBackgroundResource(R.drawable.list_color_border_n);
            this.addressIcon.setVisibility(View.GONE);
		} else {
            this.addressLayout.setBackgroundResource(R.drawable.list_color_border);
            this.addressIcon.setVisibility(View.VISIBLE);
		}
		if (address != null) {
			((TextView) super.findViewById(R.id.tv_receiver_name)).setText(address.getReceiverName());
			((TextView) super.findViewById(R.id.tv_link_phone)).setText(address.getPhone());
			((TextView) super.findViewById(R.id.tv_address_details)).setText(
					address.getProvince() + address.getCity() + " " + address.getDetails());
			// Once an address is set, the filled table replaces the prompt, and the tag keeps the
			// address for submitOrder.
			this.addressNoteText.setVisibility(View.GONE);
			this.addressInfoTable.setVisibility(View.VISIBLE);
			this.addressNoteText.setTag(address);
		} else {
			this.addressNoteText.setVisibility(View.VISIBLE);
			this.addressInfoTable.setVisibility(View.GONE);
			this.addressNoteText.setTag(null);
		}
	}

	/**
	 * 显示联系人摘要
	 */
	private void showLink(ContactInfo2 link) {
		// The contact's name and phone for the order and for the technical side are filled in. The
		// tag holds the contact for submitOrder and openLinkList.
		if (link != null) {
			((TextView) super.findViewById(R.id.tv_order_link_name)).setText(link.getOrderLinkName());
			((TextView) super.findViewById(R.id.tv_order_link_phone)).setText(link.getOrderLinkPhone());
			((TextView) super.findViewById(R.id.tv_technic_link_name)).setText(link.getTechnicLinkName());
			((TextView) super.findViewById(R.id.tv_technic_link_phone)).setText(link.getTechnicLinkPhone());
			// The filled table is shown in place of the prompt. null shows the prompt and clears
			// the tag.
			this.linkNoteText.setVisibility(View.GONE);
			this.linkInfoTable.setVisibility(View.VISIBLE);
			this.linkNoteText.setTag(link);
		} else {
			this.linkNoteText.setVisibility(View.VISIBLE);
			this.linkInfoTable.setVisibility(View.GONE);
			this.linkNoteText.setTag(null);
		}
	}
	
	/**
	 * Only the message "success" resubmits this.order as it stands. Any other message leaves the
	 * form waiting for the user.
	 */
	private void onDialogResult(String message) {
		if ("success".equals(message)) {
			this.submitToServer();
		}
	}
}
