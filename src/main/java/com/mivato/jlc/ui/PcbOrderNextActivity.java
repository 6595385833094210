/*
 * Runs the second step of a PCB order form. It reads the PcbOrder passed in the launching intent,
 * asks the server for that order's options, fills combo boxes and rows from the reply, and opens
 * child screens for stencil, layer ranks, express, invoice type, steel, address and contact, whose
 * results come back through onActivityResult. Each picked object is kept as the tag of a note
 * view, and validateAndSubmit reads those tags back. validateAndSubmit checks the form in a fixed
 * order, copies the values into the shared order and sends it with submitOrder. render handles the
 * load reply (2101), the submit reply (2118) and replies with code 2108, then re-enables
 * navigation. Back orders (getBackOrder() non-null) lock some fields and compare edits against the
 * stored values before submitting.
 */
package com.mivato.jlc.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.InvoiceInfo;
import com.mivato.jlc.entity.InvoiceType;
import com.mivato.jlc.entity.ContactInfo2;
import com.mivato.jlc.entity.PcbOrder;
import com.mivato.jlc.entity.SteelInfo;
import com.mivato.jlc.entity.ReceiverInfo;
import com.mivato.jlc.logic.CacheQuery;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ExpressInfo;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.model.StencilInfo;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.jlc.ui.module.ImageCheck;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.ListUtils;
import com.mivato.jlc.util.utils.NumberUtils;
import com.mivato.jlc.util.utils.StringUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

/**
 * 电路板订单页面的第二部分
 */
public class PcbOrderNextActivity extends BaseActivity {

	/**
	 * The order being edited, read from the "pcb" extra in onCreate. Every setter call in this
	 * class changes this one object, which is sent with both server requests and forwarded to
	 * PcbOrderDoneActivity.
	 */
	private PcbOrder order;
	
	// 基本信息布局
	private TextView stencilAfterText;
	private TextView orderTypeText;
	private TextView stencilCountText;
	private TextView stencilLayerText;
	private TextView stencilWidthText;
	private TextView stencilLengthText;
	private TextView smtNeedText;
	private TableRow layerLineRow;
	private TableRow numberItemRow;
	private TableRow numberLineRow;
	
	// 选项布局
	private TableRow layerInfoRow;
	private TextView layerNoteText;
	private TableRow stencilInfoRow;
	private TextView stencilNoteText;
	private TableRow stencilLineRow;
	private TableRow expressRow;
	private TextView expressText;
	private ImageCheck posCuscodeText;
	private ImageCheck addDateInPieceText;
	private ImageCheck smtNeedText2;
	private ImageCheck receiptNeedText;
	private ImageCheck isInvoiceText;
	private TableRow invtypeInfoRow;
	private TextView invtypeNoteText;
	private TableRow invtypeLineRow;
	private ImageCheck steelNeedText;
	private TableRow steelLineRow;
	private TableRow steelInfoRow;
	private TextView steelNoteText;
	private TableRow invoiceLineRow;
	private TableRow invoiceInfoRow;
	private TableRow deductLineRow;
	private LinearLayout addressLayout;
	private LinearLayout linkLayout;
	private TextView addressNoteText;
	private TextView linkNoteText;
	private TextView achieveDateText;
	private TableLayout addressInfoTable;
	private TableLayout linkInfoTable;
	
	// 订单内容布局
	private ComboBox packingTypeBox;
	private ComboBox codeOutBox;
	private ComboBox stencilPlyBox;
	private ComboBox adornColorBox;
	private ComboBox charfontColorBox;
	private ComboBox adornBestrowBox;
	private ComboBox adornPutBox;
	private ComboBox testProductBox;
	private ComboBox achieveDateBox;
	private EditText stencilNumberEdit;
	private ImageCheck needBookText;
	private ImageCheck deductTypeText;
	private ImageCheck isBindText;
	private EditText invoiceTitleEdit;
	private EditText receiptTitleEdit;
	private EditText remarkEdit;
	private EditText taxCodeEdit;
	private EditText invoiceAddressEdit;
	private EditText invoicePhoneEdit;
	private EditText bankEdit;
	private EditText accountEdit;
	private Button calculateButton;
	
	/**
	 * The stencil ply value the user last confirmed on a back order. The ply listener set in
	 * reset() compares each new pick with it and reselects it when the change dialog is cancelled.
	 */
	private String stencilPlyValue;
	
	/**
	 * Set from data[10] of the 2101 reply, and only for back orders. When true, the stencil row is
	 * shown and validateAndSubmit requires a stencil before submitting.
	 */
	private boolean isBackOrder;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Views and listeners are bound before the order is read, because reset() writes into
		// those views. reset() runs before init(), so the count and size rows already show the
		// passed order while the request is pending.
		super.setContentView(R.layout.pcb_order_next);
		bindViews();
		bindListeners();
		order = (PcbOrder)super.getIntent().getSerializableExtra("pcb");
		reset();
		init();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Each request code matches one startActivityForResult call below: 1001 layer ranks, 1002
		// stencil, 1003 express, 1004 invoice type, 1005 steel, 1006 address, 1007 link, 1008
		// invoice details. Result code 1001 marks an accepted pick; any other result leaves the
		// form as it was.
		if(requestCode == 1001) {
			if(resultCode == 1001) {
				String[] layerRankList = (String[])data.getSerializableExtra("ranks");
				setLayerRankText(layerRankList);
			}
		} else if(requestCode == 1002) {
			if(resultCode == 1001) {
				StencilInfo stencil = (StencilInfo)data.getSerializableExtra("stencil");
				setStencilInfo(stencil);
			}
		} else if(requestCode == 1003) {
			if(resultCode == 1001) {
				ExpressInfo express = (ExpressInfo)data.getSerializableExtra("express");
				setExpressInfo(express);
			}
		} else if(requestCode == 1004) {
			if(resultCode == 1001) {
				InvoiceType invtype = (InvoiceType)data.getSerializableExtra("invtype");
				InvoiceInfo invoice = (InvoiceInfo)data.getSerializableExtra("invoice");
				// The invoice reply carries both the invoice details and the chosen type.
				// setInvoiceInfo shows or hides the tax detail table, and setInvoiceTypeInfo sets
				// the type note, its tag and the title rows.
				setInvoiceInfo(invoice);
				setInvoiceTypeInfo(invtype);
			}
		} else if(requestCode == 1005) {
			if(resultCode == 1001) {
				String result = data.getStringExtra("message");
				// A "forbid" message from the steel screen unchecks the steel option.
				// toggleSteelFields then hides the steel rows and clears any stored SteelInfo, so
				// submission no longer asks for steel.
				if("forbid".equals(result)) {
					steelNeedText.setChecked(false);
					toggleSteelFields();
				} else {
					SteelInfo steel = (SteelInfo)data.getSerializableExtra("steel");
					setSteelInfo(steel);
				}
			}
		} else if(requestCode == 1006) {
			if(resultCode == 1001) {
				ReceiverInfo address = (ReceiverInfo)data.getSerializableExtra("address");
				setAddressInfo(address);
			}
		} else if(requestCode == 1007) {
			if(resultCode == 1001) {
				ContactInfo2 link = (ContactInfo2)data.getSerializableExtra("link");
				setLinkInfo(link);
			}
		} else if(requestCode == 1008) {
			if(resultCode == 1001) {
				String result = data.getStringExtra("message");
				// handleResultMessage resubmits the order only when the invoice details screen
				// reports "success". Any other message leaves the order unsent.
				handleResultMessage(result);
			}
		}
	}


	@Override
	public void init() {
		// Navigation is disabled and a loading dialog is shown until render runs for the reply.
		// Request 2101 carries the current order, and render uses its reply to fill the option
		// lists. refresh() and a reloading stencil in setStencilInfo call this again.
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		ServerRequest request = new ServerRequest(2101, 1002);
		request.put("pcb", order);
		RequestDispatcher.dispatch(this, request);
	}
	
	@Override
	public void render(Object[] data) {

		// data[0] is the request code and data[1] the outcome type. Only "session_valid" replies
		// are read further; the other outcomes just show a toast. All paths end by restoring
		// navigation and hiding the loading dialog.
		String requestType = (String)data[1];
		if (requestType.equals("session_valid")) {
			int requestCode = (Integer)data[0];
			if (requestCode == 2101) {
				// For 2101, data[2] is stored on the order as its submit state.
				order.setSubmitState((String)data[2]);
				
				// An orderType of "0" is treated as a batch order everywhere in this class. The
				// first loadItems argument is 12 for batch and 11 otherwise, so every option list
				// comes from the set that matches the order type.
				boolean isBatch = "0".equals(order.getOrderType());
				packingTypeBox.loadItems(isBatch?12:11, 23);
				stencilPlyBox.loadItems(isBatch?12:11, 12);
				adornColorBox.loadItems(isBatch?12:11, 16);
				charfontColorBox.loadItems(isBatch?12:11, 17);
				adornPutBox.loadItems(isBatch?12:11, 19);
				// The test product list also takes the layer count, as a string, as a third
				// argument.
				testProductBox.loadItems(isBatch?12:11, 38, order.getLayer().toString());
	    		if (order.getBackOrder() == null) {
		    		// The adorn bestrow list is only loaded for normal orders. For back orders,
		    		// reset() has already put the stored value in the box and disabled it.
		    		adornBestrowBox.loadItems(isBatch?12:11, 18);

	        		// Layer rank rows appear only for 4- or 6-layer boards. The stencil row takes
	        		// the top-rounded background when it is the first visible row, and the middle
	        		// background when the layer row sits above it.
	        		int visible = isLayerRankRequired() ? View.VISIBLE : View.GONE;
					layerLineRow.setVisibility(visible);
					layerInfoRow.setVisibility(visible);
	    			stencilLineRow.setVisibility(isBatch ? View.VISIBLE : View.GONE);
	    			stencilInfoRow.setVisibility(isBatch ? View.VISIBLE : View.GONE);
	    			stencilInfoRow.setBackgroundResource(visible == View.GONE ? R.drawable.list_color_top : R.drawable.list_color_middle);
	    		} else {
	    			// 回炉订单显示
	    			isBackOrder = (Boolean)data[10];
	    			// For a back order, data[10] alone decides whether the stencil row is shown.
	    			// The unboxing assumes the reply holds a Boolean at that index.
	    			int rowVisible = isBackOrder ? View.VISIBLE : View.GONE;
	    			stencilLineRow.setVisibility(rowVisible);
	    			stencilInfoRow.setVisibility(rowVisible);
	    			stencilInfoRow.setBackgroundResource(rowVisible == View.GONE ? R.drawable.list_color_top : R.drawable.list_color_middle);
	    			
	    			// 处理只显示数值的问题
	        		NumberFormat format = new DecimalFormat("0.0");
	        		// The ply is formatted with one decimal so it matches the item values; for
	        		// example 1.6 gives "1.6" and 2 gives "2.0". The selected value then becomes
	        		// the confirmed ply that the back-order listener compares against.
	        		stencilPlyBox.setSelectByValue(format.format(order.getStencilPly()));
	        		stencilPlyValue = stencilPlyBox.getValue();
	        		
	        		adornColorBox.setValue(order.getAdornColor());
	        		// refreshColorOptions rewrites the first charfont item and selects it, based
	        		// on the adorn colour just set. The stored charfont value is set after that
	        		// call, so the stored value wins over the automatic selection.
	        		refreshColorOptions();
	        		charfontColorBox.setValue(order.getCharfontColor());
	        		adornPutBox.setValue(order.getAdornPut());
	        		testProductBox.setValue(order.getTestProduct());
	    		}
	    		codeOutBox.loadItems(isBatch?12:11, 32);
	    		
	    		// The invoice type list is cached in this row's tag. startInvoiceTypeActivity
	    		// passes it on as the "invtypes" extra.
	    		invtypeInfoRow.setTag(CacheQuery.queryItems(this, isBatch?12:11, 22));
	    		orderTypeText.setText(isBatch ? R.string.label_order_batch : R.string.label_order_examp);
	    		// The number row and its divider are shown only for non-batch orders.
	    		numberItemRow.setVisibility(isBatch ? View.GONE : View.VISIBLE);
	    		numberLineRow.setVisibility(isBatch ? View.GONE : View.VISIBLE);
	
	    		// Non-batch orders always pick the achieve date from list 21 of set 11. Batch
	    		// orders use a fixed value from data[3] when present, shown as text with the value
	    		// in the tag; otherwise they pick from list 39 of set 12. validateAndSubmit reads
	    		// whichever of the two views is visible.
	    		if (!isBatch) {
	    			achieveDateText.setVisibility(View.GONE);
	    			achieveDateBox.setVisibility(View.VISIBLE);
	    			achieveDateBox.loadItems(11, 21, String.valueOf(order.getLayer()));
	    		} else {
	    			InvoiceType invtype = (InvoiceType)data[3];
	    			if (invtype == null) {
	    				achieveDateText.setVisibility(View.GONE);
	    				achieveDateBox.setVisibility(View.VISIBLE);
	    				achieveDateBox.loadItems(12, 39, String.valueOf(order.getLayer()));
	    			} else {
	    				achieveDateText.setVisibility(View.VISIBLE);
	    				achieveDateBox.setVisibility(View.GONE);
	    				achieveDateText.setText(invtype.getName());
	    				achieveDateText.setTag(invtype.getValue());
	    			}
	    		}
	    		
		    	// data[11] shows or hides both the SMT label and the view two levels above the SMT
		    	// check, which holds the whole option row.
		    	boolean isSteel = (Boolean)data[11];
	    		if (isSteel) {
	    			smtNeedText.setVisibility(View.VISIBLE);
	    			((View)smtNeedText2.getParent().getParent()).setVisibility(View.VISIBLE);
	    		} else {
	    			smtNeedText.setVisibility(View.GONE);
	    			((View)smtNeedText2.getParent().getParent()).setVisibility(View.GONE);
	    		}
	    		
	    		// data[12] decides whether the add-date check is offered at all.
	    		boolean isAdd = (Boolean)data[12];
	    		if (isAdd) {
	    			addDateInPieceText.setVisibility(View.VISIBLE);
	    		} else {
	    			addDateInPieceText.setVisibility(View.GONE);
	    		}
			
	    		// data[4] and data[5] prefill the invoice and receipt titles. data[6] and data[7]
	    		// are the default address and contact; a null value leaves the prompt text
	    		// showing.
	    		invoiceTitleEdit.setText((String)data[4]);
	    		receiptTitleEdit.setText((String)data[5]);
	    		setAddressInfo((ReceiverInfo)data[6]);
	    		setLinkInfo((ContactInfo2)data[7]);
	    		
	    		// A null data[8] counts as false and hides the deduct check and its divider.
	    		// data[9] is kept in the check's tag, and showDeductTypeNotice inserts it into the
	    		// notice text.
	    		Boolean value = (Boolean)data[8] != null ? (Boolean)data[8] : false;
	    		deductTypeText.setVisibility(value ? View.VISIBLE : View.GONE);
	    		deductLineRow.setVisibility(value ? View.VISIBLE : View.GONE);
	    		deductTypeText.setTag(data[9]);
			} else if (requestCode == 2108) {
				// For 2108, a "forbid" message in data[5] is checked first and opens the invoice
				// address screen. Otherwise, a "success" result with bind state "yes" goes to the
				// password screen when data[4] is "nullity", or else to the done screen. Any other
				// bind state or result text is shown as a toast.
				String resultType = data[2].toString();
				String bindState = (String)data[3];
				String resultMessage = (String)data[5];
				
				if(resultMessage.equals("forbid")) {
					startInvoiceModifiedActivity();
					Toast.makeText(this, R.string.note_perfect_invoice_address, Toast.LENGTH_SHORT).show();
				}
				else if (resultType.equals("success")) {
					if ("yes".equals(bindState)) {
						Object isZeroPayment = data[4];
						if ("nullity".equals(isZeroPayment)) {
							Toast.makeText(this, getString(R.string.note_set_defray_password), Toast.LENGTH_LONG).show();
							super.startActivity(new Intent(this, ModifyDefrayPasswordActivity.class));
						} else {
							super.startActivity(new Intent(this, PcbOrderDoneActivity.class).putExtra("pcb", order));
						}
					} else {
						Toast.makeText(this, bindState, Toast.LENGTH_LONG).show();
					}
				} else if (resultType.equals("forbid")) {
					startInvoiceDetailsActivity();
					Toast.makeText(this, R.string.note_perfect_invoice, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, resultType, Toast.LENGTH_SHORT).show();
				}
			}else if (requestCode == 2118) {
				// The 2118 submit reply. On success, a non-empty message is shown in a dialog, and
				// the done screen opens only after it is confirmed. On failure the cases are tried
				// in order: address "forbid", then bill "forbid", then a "nullity" zero-payment
				// flag, then a plain message toast.
				String billInfo = data[2].toString();
				String isZeroPayment = (String)data[3];
				String addressResult = (String)data[4];
				String result = (String)data[5];
				String message = (String)data[6];
				if("success".equals(result)) {
					// 提示信息，有信息提示，没信息跳转
					if(StringUtils.isNotEmpty(message)) {
						DialogUtils.showDialog(this, android.R.drawable.ic_dialog_info, R.string.notice, message, "", "", false, null, new ConfirmCallback() {
							@Override
							public void onConfirm(Context context) {
								// PcbOrderNextActivity.super reaches the activity's own
								// startActivity from inside the anonymous callback. The same order
								// object is forwarded as "pcb".
								PcbOrderNextActivity.super.startActivity(new Intent(PcbOrderNextActivity.this, PcbOrderDoneActivity.class).putExtra("pcb", order));
							}
						});
					} else {
						super.startActivity(new Intent(this, PcbOrderDoneActivity.class).putExtra("pcb", order));
					}
				}else {
					if("forbid".equals(addressResult)) {
						startInvoiceModifiedActivity();
						Toast.makeText(this, R.string.note_perfect_invoice_address, Toast.LENGTH_SHORT).show();
					}else if ("forbid".equals(billInfo)) {
						// startInvoiceDetailsActivity reads the invoice type from
						// invtypeNoteText's tag. Its "success" result comes back under code 1008
						// and resubmits the order.
						startInvoiceDetailsActivity();
						Toast.makeText(this, R.string.note_perfect_invoice, Toast.LENGTH_SHORT).show();
					}else if ("nullity".equals(isZeroPayment)) {
						Toast.makeText(this, getString(R.string.note_set_defray_password), Toast.LENGTH_LONG).show();
						super.startActivity(new Intent(this, ModifyDefrayPasswordActivity.class));
					}else if(StringUtils.isNotEmpty(message)) {
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				}
			}
		} else if (requestType.equals("communicate_error")) {
			Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
		}
		// This runs for every outcome, including communication errors, so the screen is never left
		// locked after a reply.
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}

	@Override
	public void refresh() {
		// Clears the form, including the stencil and remark (checkback false), then asks the
		// server again for the option lists.
		resetForm(false);
		init();
	}
	
	/**
	 * checkback true is passed by setStencilInfo during a reload, so the stencil and remark it has
	 * just written are kept. For back orders the locked fields keep the values reset() gave them,
	 * and only the shared part below is cleared.
	 */
	private void resetForm(boolean checkback) {
		if (order.getBackOrder() == null) {
			adornColorBox.resetValue();
			charfontColorBox.resetValue();
			adornPutBox.resetValue();
			stencilNumberEdit.setText("1");
			stencilPlyBox.resetValue();
			if(!checkback){
				// setStencilInfo(null) also calls reset(), which restores the displayed count and
				// size to the requested values.
				setStencilInfo(null);
				remarkEdit.setText("");
			}
			refreshColorOptions();
		}
		packingTypeBox.resetValue();
		codeOutBox.resetValue();
		testProductBox.resetValue();
		achieveDateBox.resetValue();
		invoiceTitleEdit.setText("");
		receiptTitleEdit.setText("");
		adornColorBox.resetValue();
		charfontColorBox.resetValue();
		adornPutBox.resetValue();
		
		// Each check is cleared before its notice method runs. The notice methods only show a
		// dialog when their check is set, so no dialog appears here. toggleInvoiceFields and
		// toggleSteelFields take their unchecked branch, which hides their rows and clears their
		// tags.
		setLayerRankText(null);
		posCuscodeText.setChecked(false);
		showPosCuscodeNotice();
		isBindText.setChecked(false);
		showIsBindNotice();
		deductTypeText.setChecked(false);
		showDeductTypeNotice();
		needBookText.setChecked(false);
		showNeedBookNotice();
		setExpressInfo(null);
		isInvoiceText.setChecked(false);
		toggleInvoiceFields();
		setInvoiceTypeInfo(null);
		steelNeedText.setChecked(false);
		toggleSteelFields();
		setSteelInfo(null);
		setAddressInfo(null);
		setLinkInfo(null);
	}
	
	public void reset() {
		
		// Shows the requested count and size, and hides the "after" marker that a stencilThree
		// panel choice turns on.
		stencilCountText.setText(order.getCount().toString());
		stencilLayerText.setText(order.getLayer().toString());
		stencilLengthText.setText(order.getLength().toString() + super.getString(R.string.tag_centimeter));
		stencilWidthText.setText(order.getWidth().toString() + super.getString(R.string.tag_centimeter));
		stencilAfterText.setVisibility(View.GONE);
		
		// 处理项目回炉
		if (order.getBackOrder() != null) {
			layerLineRow.setVisibility(View.GONE);
			layerInfoRow.setVisibility(View.GONE);
			stencilNumberEdit.setText("1");
			stencilNumberEdit.setEnabled(false);
			adornColorBox.setText(order.getAdornColor());
			adornPutBox.setText(order.getAdornPut());
			charfontColorBox.setText(order.getCharfontColor());
			adornBestrowBox.setText(order.getAdornBestrow());
			adornBestrowBox.setEnabled(false);
    		stencilPlyBox.setText(order.getStencilPly().toString());
			// This listener is only installed for back orders. Picking the confirmed value again
			// does nothing. A different value asks for confirmation: confirm makes it the new
			// confirmed value, and cancel reselects the previous one.
			stencilPlyBox.setOnItemSelectedListener(new ComboBox.OnItemSelectedListener() {
				@Override
				public void onItemSelected(ComboBox box, final InvoiceType model) {
					if(!model.getValue().equals(stencilPlyValue)){
						Spanned content = Html.fromHtml(String.format(getString(R.string.tip_confirm_change_layer, model.getValue()), ""));
						DialogUtils.showDialog(PcbOrderNextActivity.this, android.R.drawable.ic_dialog_info, R.string.notice, content, R.string.label_confirm_space1, R.string.label_cancel_space1, false, null, new ConfirmCallback() {
							@Override
							public void onConfirm(Context context) {
								stencilPlyValue = model.getValue();
							}
							@Override
							public void onCancel(Context context) {
								stencilPlyBox.setSelectByValue(stencilPlyValue);
							}
						});
					}
				}
			});
    		// 添加备注
    		if(StringUtils.isNotEmpty(order.getRemark())){
    			remarkEdit.setText(order.getRemark());
    		}
    		// Actual count, length and width go back to the requested values on every path.
    		// setStencilInfo overrides them only for stencilThree panels.
    		TitleHeader.setTitleResource(this, R.string.title_pcb_back_order);
		} else {
			order.setActualCount(order.getCount());
			order.setActualLength(order.getLength());
			order.setActualWidth(order.getWidth());
		}
		
		// 初始化数据
		order.setActualCount(order.getCount());
		order.setActualLength(order.getLength());
		order.setActualWidth(order.getWidth());
	}
	
	private void bindViews() {
		
		// Every field is looked up here once, and each cast relies on the layout declaring that id
		// with that view type. This must run before bindListeners and reset, which use these
		// fields.
		stencilAfterText = (TextView)super.findViewById(R.id.tv_stencil_after);
		orderTypeText = (TextView)super.findViewById(R.id.tv_order_type);
		stencilCountText = (TextView)super.findViewById(R.id.tv_stencil_count);
		stencilLayerText = (TextView)super.findViewById(R.id.tv_stencil_layer);
		stencilWidthText = (TextView)super.findViewById(R.id.tv_stencil_width);
		stencilLengthText = (TextView)super.findViewById(R.id.tv_stencil_length);
		smtNeedText = (TextView)super.findViewById(R.id.tv_smt_need);
		numberItemRow = (TableRow)super.findViewById(R.id.tr_number_item);
		numberLineRow = (TableRow)super.findViewById(R.id.tr_number_line);
		layerLineRow = (TableRow)super.findViewById(R.id.tr_layer_line);
		
		layerInfoRow = (TableRow)super.findViewById(R.id.tr_layer_info);
		layerNoteText = (TextView)super.findViewById(R.id.tv_layer_note);
		stencilLineRow = (TableRow)super.findViewById(R.id.tr_stencil_line);
		stencilInfoRow = (TableRow)super.findViewById(R.id.tr_stencil_info);
		stencilNoteText = (TextView)super.findViewById(R.id.tv_stencil_note);
		expressRow = (TableRow)super.findViewById(R.id.tr_express);
		expressText = (TextView)super.findViewById(R.id.tv_express);
		posCuscodeText = (ImageCheck)super.findViewById(R.id.ic_pos_cuscode);
		addDateInPieceText = (ImageCheck)super.findViewById(R.id.ic_add_date_in_piece);
		smtNeedText2 = (ImageCheck)super.findViewById(R.id.ic_smt_need);
		receiptNeedText = (ImageCheck)super.findViewById(R.id.ic_receipt_need);
		isInvoiceText = (ImageCheck)super.findViewById(R.id.ic_is_invoice);
		invtypeLineRow = (TableRow)super.findViewById(R.id.tr_invtype_line);
		invtypeInfoRow = (TableRow)super.findViewById(R.id.tr_invtype_info);
		invtypeNoteText = (TextView)super.findViewById(R.id.tv_invtype_note);
		steelNeedText = (ImageCheck)super.findViewById(R.id.ic_steel_need);
		steelLineRow = (TableRow)super.findViewById(R.id.tr_steel_line);
		steelInfoRow = (TableRow)super.findViewById(R.id.tr_steel_info);
		steelNoteText = (TextView)super.findViewById(R.id.tv_steel_note);
		invoiceLineRow = (TableRow)super.findViewById(R.id.tr_invoice_line);
		invoiceInfoRow = (TableRow)super.findViewById(R.id.tr_invoice_info);
		deductLineRow = (TableRow)super.findViewById(R.id.tr_deduct_line);
		addressLayout = (LinearLayout)super.findViewById(R.id.ll_address);
		addressInfoTable = (TableLayout)super.findViewById(R.id.tl_address_info);
		addressNoteText = (TextView)super.findViewById(R.id.tv_address_note);
		linkLayout = (LinearLayout)super.findViewById(R.id.ll_link);
		linkInfoTable = (TableLayout)super.findViewById(R.id.tl_link_info);
		linkNoteText = (TextView)super.findViewById(R.id.tv_link_note);
		achieveDateText = (TextView)super.findViewById(R.id.tv_achieve_date);
		
		packingTypeBox = (ComboBox)super.findViewById(R.id.cb_packing_type);
		codeOutBox = (ComboBox)super.findViewById(R.id.cb_code_out);
		stencilPlyBox = (ComboBox)super.findViewById(R.id.cb_stencil_ply);
		adornColorBox = (ComboBox)super.findViewById(R.id.cb_adorn_color);
		charfontColorBox = (ComboBox)super.findViewById(R.id.cb_charfont_color);
		adornBestrowBox = (ComboBox)super.findViewById(R.id.cb_adorn_bestrow);
		adornPutBox = (ComboBox)super.findViewById(R.id.cb_adorn_put);
		testProductBox = (ComboBox)super.findViewById(R.id.cb_test_product);
		achieveDateBox = (ComboBox)super.findViewById(R.id.cb_achieve_date);
		needBookText = (ImageCheck)super.findViewById(R.id.ic_need_book);
		deductTypeText = (ImageCheck)super.findViewById(R.id.ic_deduct_type);
		isBindText = (ImageCheck)super.findViewById(R.id.ic_is_bind);
		stencilNumberEdit = (EditText)super.findViewById(R.id.txt_stencil_number);
		invoiceTitleEdit = (EditText)super.findViewById(R.id.txt_invoice_title);
		receiptTitleEdit = (EditText)super.findViewById(R.id.txt_receipt_title);
		remarkEdit = (EditText)super.findViewById(R.id.txt_remark);
		taxCodeEdit = (EditText)super.findViewById(R.id.txt_taxcode);
		invoiceAddressEdit = (EditText)super.findViewById(R.id.txt_address);
		invoicePhoneEdit = (EditText)super.findViewById(R.id.txt_phone);
		bankEdit = (EditText)super.findViewById(R.id.txt_bank);
		accountEdit = (EditText)super.findViewById(R.id.txt_account);
		calculateButton = (Button)super.findViewById(R.id.btn_calculate);
	}

	private void bindListeners() {
		
		// Checks share checkClickListener and tappable rows share rowTouchListener. Both dispatch
		// on the view id, so a new check or row needs a matching case there.
		adornColorBox.setOnItemSelectedListener(adornColorListener);
		posCuscodeText.setOnClickListener(checkClickListener);
		deductTypeText.setOnClickListener(checkClickListener);
		isBindText.setOnClickListener(checkClickListener);
		isInvoiceText.setOnClickListener(checkClickListener);
		needBookText.setOnClickListener(checkClickListener);
		addDateInPieceText.setOnClickListener(checkClickListener);
		expressRow.setOnTouchListener(rowTouchListener);
		stencilInfoRow.setOnTouchListener(rowTouchListener);
		layerInfoRow.setOnTouchListener(rowTouchListener);
		steelNeedText.setOnClickListener(checkClickListener);
		invtypeInfoRow.setOnTouchListener(rowTouchListener);
		smtNeedText2.setOnClickListener(checkClickListener);
		steelInfoRow.setOnTouchListener(rowTouchListener);
		addressLayout.setOnTouchListener(rowTouchListener);
		linkLayout.setOnTouchListener(rowTouchListener);
		calculateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validateAndSubmit();
			}
		});
	}

	private ComboBox.OnItemSelectedListener adornColorListener = new ComboBox.OnItemSelectedListener() {

		@Override
		public void onItemSelected(ComboBox box, InvoiceType data) {
			// The id test lets this listener be attached to other boxes without effect. Only an
			// adorn colour pick recomputes the charfont options.
			if (box.getId() == R.id.cb_adorn_color) {
				refreshColorOptions();
			}
		}
	};
	
	private View.OnClickListener checkClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Dispatches on the clicked check's id and reads its current state. Checks not listed
			// in the switch, such as the receipt check, have no side effects and are only read
			// when the order is submitted.
			if (v instanceof ImageCheck) {
				switch (((ImageCheck)v).getId()) {
				case R.id.ic_pos_cuscode:
					showPosCuscodeNotice();
					break;
				case R.id.ic_is_bind:
					showIsBindNotice();
					break;
				case R.id.ic_add_date_in_piece:
					// Setting the add-date check asks for confirmation, and cancelling unchecks it
					// again. Unchecking shows nothing.
					if(addDateInPieceText.getChecked()){
						DialogUtils.showConfirm(PcbOrderNextActivity.this, R.string.notice_add_date_in_piece, false, new ConfirmCallback(){
							@Override
							public void onConfirm(Context context) {
							}

							@Override
							public void onCancel(Context context) {
								addDateInPieceText.setChecked(false);
								super.onCancel(context);
							}
						});
					}
					break;
				case R.id.ic_deduct_type:
					showDeductTypeNotice();
					break;
				case R.id.ic_need_book:
					showNeedBookNotice();
					break;
				case R.id.ic_is_invoice:
					toggleInvoiceFields();
					break;
				case R.id.ic_steel_need:
					toggleSteelFields();
					break;
				case R.id.ic_smt_need:
					// SMT and steel exclude each other; checkSmtSteel keeps them consistent.
					checkSmtSteel();
					break;
				}
			}
		}
	};
	
	private View.OnTouchListener rowTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// A row opens its picker when the finger lifts. Returning false lets the touch
			// continue to the view's other handlers.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				switch (v.getId()) {
				case R.id.tr_layer_info:
					startLayerActivity();
					break;
				case R.id.tr_stencil_info:
					startStencilActivity();
					break;
				case R.id.tr_express:
					startExpressActivity();
					break;
				case R.id.tr_invtype_info:
					startInvoiceTypeActivity();
					break;
				case R.id.tr_steel_info:
					startSteelActivity();
					break;
				case R.id.ll_address:
					startAddressActivity();
					break;
				case R.id.ll_link:
					startLinkActivity();
					break;
				}
			}
			return false;
		}
	};
	
	private void validateAndSubmit() {
		
		// Checks run in a fixed order. The first failure shows a toast, focuses the field or opens
		// its picker, and stops. Order fields are written as checks pass, so a failed attempt can
		// leave earlier values already set on the order.
		DialogUtils.hideKeyboard(this);
		
	    final String invoiceTitle = invoiceTitleEdit.getText().toString();
	    final String receiptNeed = receiptTitleEdit.getText().toString();
	    final String remark = remarkEdit.getText().toString();

		// Only normal orders validate the stencil number, adorn bestrow, layer ranks and the batch
		// stencil. Integer.parseInt throws NumberFormatException for text that is not a whole
		// number.
		if (this.order.getBackOrder() == null) {
			final String number = stencilNumberEdit.getText().toString();
			if (StringUtils.isEmpty(number)) {
				Toast.makeText(this, R.string.prompt_stencil_number, Toast.LENGTH_SHORT).show();
				stencilNumberEdit.requestFocus();
				return;
			}
			this.order.setStencilNumber(Integer.parseInt(number));
			
			String rank = adornBestrowBox.getValue();
			if (StringUtils.isEmpty(rank)) {
				Toast.makeText(this, R.string.prompt_adorn_bestrow, Toast.LENGTH_SHORT).show();
				adornBestrowBox.requestFocus();
				return;
			}
			this.order.setAdornBestrow(rank);
			
			if (isLayerRankRequired()) {
				// The tag holds the rank array stored by setLayerRankText, and null means no ranks
				// have been picked yet. The displayed rank text is what gets sent.
				String[] rankList = (String[])layerNoteText.getTag();
				if (rankList == null) {
					Toast.makeText(this, R.string.prompt_layer_rank, Toast.LENGTH_SHORT).show();
					startLayerActivity();
					return;
				}
				this.order.setLayerRank(layerNoteText.getText().toString());
			}
			
			if (isBatchOrder() && order.getStencil() == null) {
				Toast.makeText(this, R.string.prompt_stencil_type, Toast.LENGTH_SHORT).show();
				startStencilActivity();
				return;
			}
		
		} else {
			// For back orders a stencil is required only when the load reply set isBackOrder.
			if(isBackOrder && order.getStencil() == null) {
				Toast.makeText(this, R.string.prompt_stencil_type, Toast.LENGTH_SHORT).show();
				startStencilActivity();
				return;
			}
		}
		
		final String adornColor = adornColorBox.getValue();
		final String charfontColor = charfontColorBox.getValue();
		final String adornPut = adornPutBox.getValue();
		if (StringUtils.isEmpty(adornColor)) {
			Toast.makeText(this, R.string.prompt_adorn_color, Toast.LENGTH_SHORT).show();
			adornColorBox.requestFocus();
		} else if (StringUtils.isEmpty(charfontColor)) {
			Toast.makeText(this, R.string.prompt_charfont_color, Toast.LENGTH_SHORT).show();
			charfontColorBox.requestFocus();
		} else if (StringUtils.isEmpty(adornPut)) {
			Toast.makeText(this, R.string.prompt_adorn_put, Toast.LENGTH_SHORT).show();
			adornPutBox.requestFocus();
		} else if (StringUtils.isEmpty(receiptNeed)) {
			Toast.makeText(this, R.string.prompt_receipt_title, Toast.LENGTH_SHORT).show();
			receiptTitleEdit.requestFocus();
		} else {
			this.order.setInvoiceTitle(invoiceTitle);
			this.order.setReceiptTitle(receiptNeed);
			this.order.setRemark(remark);
			
			final String codeOut = codeOutBox.getValue();
			final String packingType = packingTypeBox.getValue();
			final String stencilPly = stencilPlyBox.getValue();
			final String testProduct = testProductBox.getValue();
			// A fixed achieve date keeps its value in the text view's tag; otherwise the box's
			// selection is used.
			String achieveDate = achieveDateText.getVisibility() == View.VISIBLE ? achieveDateText.getTag().toString() : achieveDateBox.getValue();
			String invoiceType = "";
			if (StringUtils.isEmpty(stencilPly)) {
				Toast.makeText(this, R.string.prompt_stencil_ply, Toast.LENGTH_SHORT).show();
				stencilPlyBox.requestFocus();
			} else if (StringUtils.isEmpty(packingType)) {
				Toast.makeText(this, R.string.prompt_packing_type, Toast.LENGTH_SHORT).show();
				packingTypeBox.requestFocus();
			} else if (StringUtils.isEmpty(testProduct)) {
				Toast.makeText(this, R.string.prompt_test_product, Toast.LENGTH_SHORT).show();
				testProductBox.requestFocus();
			} else if (StringUtils.isEmpty(achieveDate) && "1".equals(this.order.getOrderType())) {
				Toast.makeText(this, R.string.prompt_achieve_date, Toast.LENGTH_SHORT).show();
				achieveDateBox.requestFocus();
			} else {
				// Invoice type is required only when the invoice check is set. Otherwise
				// invoiceType stays empty and no InvoiceInfo is attached here.
				if (isInvoiceText.getChecked()) {
					InvoiceType invtype = (InvoiceType)invtypeNoteText.getTag();
					if (invtype == null) {
						Toast.makeText(this, R.string.prompt_invoice_type, Toast.LENGTH_SHORT).show();
						startInvoiceTypeActivity();
						return;
					}
					
					// Types whose remark is "hand" also need an invoice title, which matches
					// setInvoiceTypeInfo showing the title rows only for them.
					if ("hand".equals(invtype.getRemark()) && StringUtils.isEmpty(invoiceTitle)) {
						Toast.makeText(this, R.string.prompt_invoice_title, Toast.LENGTH_SHORT).show();
						invoiceTitleEdit.requestFocus();
						return;
					}
					
					invoiceType = invtype.getValue();
					InvoiceInfo invoice = new InvoiceInfo();
					// For the two invoice type values compared here, a tax code is always
					// required. Address, phone, bank and account are required only for the first
					// of the two, as tracked by flag. Only these types attach an InvoiceInfo to
					// the order.
					if ("17%增值税发票随货发".equals(invtype.getValue()) 
							|| "机打普票随货发".equals(invtype.getValue())) {
						String taxCode = taxCodeEdit.getText().toString();
						if (StringUtils.isEmpty(taxCode)) {
							Toast.makeText(this, R.string.prompt_taxcode, Toast.LENGTH_SHORT).show();
							taxCodeEdit.requestFocus();
							return;
						} else {
							boolean flag = "17%增值税发票随货发".equals(invtype.getValue());
							String address = invoiceAddressEdit.getText().toString();
							String phone = invoicePhoneEdit.getText().toString();
							String bank = bankEdit.getText().toString();
							String account = accountEdit.getText().toString();
							if (StringUtils.isEmpty(address) && flag) {
								Toast.makeText(this, R.string.prompt_addrest, Toast.LENGTH_SHORT).show();
								invoiceAddressEdit.requestFocus();
								return;
							}
							if (StringUtils.isEmpty(phone) && flag) {
								Toast.makeText(this, R.string.prompt_phone, Toast.LENGTH_SHORT).show();
								invoicePhoneEdit.requestFocus();
								return;
							}
							if (StringUtils.isEmpty(bank) && flag) {
								Toast.makeText(this, R.string.prompt_account_bank, Toast.LENGTH_SHORT).show();
								bankEdit.requestFocus();
								return;
							}
							if (StringUtils.isEmpty(account) && flag) {
								Toast.makeText(this, R.string.prompt_account_number, Toast.LENGTH_SHORT).show();
								accountEdit.requestFocus();
								return;
							}
							invoice.setAddress(address);
							invoice.setPhone(phone);
							invoice.setBank(bank);
							invoice.setAccount(account);
							invoice.setTaxCode(taxCode);
							this.order.setInvoice(invoice);
						}
					}
				}
				
				if(addDateInPieceText.getChecked()){
					order.setAddDateInPiece(true);
				}else {
					order.setAddDateInPiece(false);
				}
				if(smtNeedText2.getChecked()){
					order.setSmtNeed(true);
				}else {
					order.setSmtNeed(false);
				}
				if(receiptNeedText.getChecked()){
					order.setReceiptNeed(true);
				}else {
					order.setReceiptNeed(false);
				}	
				
				this.order.setPackingType(packingType);
				// The code-out box value "yes" becomes true; any other value, including empty,
				// becomes false.
				this.order.setCodeOut("yes".equals(codeOut));
				this.order.setAchieveDate(achieveDate);
				this.order.setInvoiceType(invoiceType);
				this.order.setPosCuscode(posCuscodeText.getChecked());
				this.order.setBind(isBindText.getChecked());
				if(deductTypeText.getVisibility() == View.VISIBLE){
					// The deduct type is sent as "yes" only when the check is visible and set, and
					// as an empty string in every other case.
					String deductType = deductTypeText.getChecked() ? "yes":"";
					this.order.setDeductType(deductType);
				}else {
					this.order.setDeductType("");
				}
				this.order.setNeedBook(needBookText.getChecked());
				// The express choice comes from expressText's tag, which setExpressInfo keeps.
				this.order.setExpress((ExpressInfo)expressText.getTag());
				if (this.order.getExpress() == null) {
					Toast.makeText(this, R.string.prompt_freight_mode, Toast.LENGTH_SHORT).show();
					startExpressActivity();
				} else {
					this.order.setSteelNeed(steelNeedText.getChecked());
					if (this.order.isSteelNeed()) {
						this.order.setSteel((SteelInfo)steelNoteText.getTag());
						if (this.order.getSteelInfo() == null) {
							Toast.makeText(this, R.string.prompt_steel, Toast.LENGTH_SHORT).show();
							startSteelActivity();
							return;
						}
					}
					
					// An address must be picked, and it must have province, city, details,
					// receiver name and phone; otherwise submission stops with a toast.
					ReceiverInfo address = (ReceiverInfo)addressNoteText.getTag();
					this.order.setReceiverInfo(address);
					if (this.order.getReceiverInfo() == null) {
						Toast.makeText(this, R.string.prompt_address, Toast.LENGTH_SHORT).show();
						startAddressActivity();
					} else if (StringUtils.isEmpty(address.getProvince()) || StringUtils.isEmpty(address.getCity())
							|| StringUtils.isEmpty(address.getDetails()) || StringUtils.isEmpty(address.getReceiverName())
							|| StringUtils.isEmpty(address.getPhone())) {
						Toast.makeText(this, R.string.prompt_finish_address, Toast.LENGTH_SHORT).show();
					} else {
						// The contact must exist and have an order link name and phone. The
						// technic contact fields are not checked.
						this.order.setContactInfo((ContactInfo2)linkNoteText.getTag());
						if (this.order.getContactInfo() == null) {
							Toast.makeText(this, R.string.prompt_link, Toast.LENGTH_SHORT).show();
							startLinkActivity();
						} else if (StringUtils.isEmpty(this.order.getContactInfo().getOrderLinkName())
								|| StringUtils.isEmpty(this.order.getContactInfo().getOrderLinkPhone())) {
							Toast.makeText(this, R.string.prompt_finish_link, Toast.LENGTH_SHORT).show();
						} else {
							// An express with an empty area accepts only addresses with an empty
							// province, and an express with an area needs a non-empty province. A
							// mismatch shows the limit toast, filled with label_province_in or
							// label_province_out.
							if(order.getExpress().getArea().equals("")) {
								if(!order.getReceiverInfo().getProvince().equals("")) {
									Toast.makeText(this, super.getString(R.string.express_address_limit, super.getString(R.string.label_province_in)), Toast.LENGTH_SHORT).show();
									return;
								}
							} else {
								if(order.getReceiverInfo().getProvince().equals("")) {
									Toast.makeText(this, super.getString(R.string.express_address_limit, super.getString(R.string.label_province_out)), Toast.LENGTH_SHORT).show();
									return;
								}
							}
							// For back orders, each edited value is compared with the value stored
							// on the order. The ply is converted with NumberUtils.toDecimal at
							// scale 2 and compared with compareTo, so "1.6" and 1.60 count as
							// equal. The collected labels decide between submitting at once and
							// asking for confirmation first.
							if (order.getBackOrder() != null) {
								final StringBuffer capSB = new StringBuffer("");
								String[] caps = new String[] { "", 
										"", "", "",
										"" };
								
								// 与回炉源订单逐项比较
								if (NumberUtils.toDecimal(stencilPly, 2).compareTo(order.getStencilPly()) != 0) {
									capSB.append(caps[0]).append("");
								}
								if (!adornColor.equals(order.getAdornColor())) {
									capSB.append(caps[1]).append("");
								}
								if (!charfontColor.equals(order.getCharfontColor())) {
									capSB.append(caps[2]).append("");
								}
								if (!adornPut.equals(order.getAdornPut())) {
									capSB.append(caps[3]).append("");
								}
								if (!testProduct.equals(order.getTestProduct())) {
									capSB.append(caps[4]).append("");
								}
								// 订单回炉且未修改
								if(StringUtils.isEmpty(capSB.toString())){
									order.setAdornColor(adornColor);
									order.setCharfontColor(charfontColor);
									order.setAdornPut(adornPut);
									// The ply is stored on the order at scale 1. The values are
									// copied onto the order only just before submitOrder, so a
									// cancelled dialog leaves them untouched.
									order.setStencilPly(NumberUtils.toDecimal(stencilPly, 1));
									order.setTestProduct(testProduct);
									submitOrder();
								} else {
									Spanned content = Html.fromHtml(getString(R.string.prompt_back_original, capSB.substring(0, capSB.length() -1).toString()));
									DialogUtils.showDialog(this, android.R.drawable.ic_dialog_info, R.string.notice, content, R.string.label_confirm_space1, R.string.label_cancel_space1, false, null, new ConfirmCallback() {
										@Override
										public void onConfirm(Context context) {
											order.setAdornColor(adornColor);
											order.setCharfontColor(charfontColor);
											order.setAdornPut(adornPut);
											order.setStencilPly(NumberUtils.toDecimal(stencilPly, 1));
											order.setTestProduct(testProduct);
											submitOrder();
										}

										@Override
										public void onCancel(Context context) {
										}
									});
								}
							} else {
								// Normal orders copy the chosen colours, placement, ply and test
								// product and submit without a comparison.
								order.setAdornColor(adornColor);
								order.setCharfontColor(charfontColor);
								order.setAdornPut(adornPut);
								order.setStencilPly(NumberUtils.toDecimal(stencilPly, 1));
								order.setTestProduct(testProduct);
								submitOrder();
							}
						}
					}
				}
			}
	    }
	}
	
	private void submitOrder() {
		// Request 2118 carries the isInvoice flag and the whole order, and render handles its
		// reply. handleResultMessage also calls this to resubmit after the invoice details screen.
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		ServerRequest request = new ServerRequest(2118, 1002);
		request.put("isInvoice", order.isInvoice());
		request.put("pcb", order);
		RequestDispatcher.dispatch(this, request);
	}
	
	private boolean isLayerRankRequired() {
		
		// Only 4- and 6-layer boards need layer ranks; for example, a 2-layer board skips the rank
		// row and its check.
		return order.getLayer().intValue() == 4 || order.getLayer().intValue() == 6;
	}
	
	private boolean isBatchOrder() {
		
		return "0".equals(order.getOrderType());
	}
	
	/**
	 * Sets the first charfont item to the colour that contrasts with the adorn colour, then
	 * selects it. For example, an adorn text equal to label_white makes the first item black; any
	 * other text makes it white. The item list is changed in place, and an empty list leaves
	 * everything as it was.
	 */
	private void refreshColorOptions() {
		String black = getResources().getString(R.string.label_black);
		String white = getResources().getString(R.string.label_white);
		List<InvoiceType> items = charfontColorBox.getItems();
		if(ListUtils.isNotEmpty(items)){
			if (adornColorBox.getText().toString().equals(white)) {
				items.get(0).setName(black);
				items.get(0).setValue(black);
			} else {
				items.get(0).setName(white);
				items.get(0).setValue(white);
			}
			charfontColorBox.setSelect(0);
		}
	}
	
	private void showIsBindNotice() {
		// When the bind check is set, shows the bind notice. Confirming keeps the check, and
		// cancelling unchecks it.
		if (isBindText.getChecked()) {
			DialogUtils.showDialog(this, android.R.drawable.ic_dialog_info, R.string.notice, R.string.note_is_bind, R.string.text_need_bind, R.string.text_need_notbind, false, null, new ConfirmCallback() {
				@Override
				public void onConfirm(Context context) {
				}

				@Override
				public void onCancel(Context context) {
					isBindText.setChecked(false);
				}});
		}
	}

	private void showDeductTypeNotice() {
		boolean isChecked  = deductTypeText.getChecked();
		// The deduct tag from data[9] is inserted into the HTML notice. String.valueOf turns a
		// missing tag into the text "null".
		Spanned spanned = Html.fromHtml(super
				.getString(R.string.note_deduct_type, String.valueOf(deductTypeText.getTag())));
		if (isChecked) {
			DialogUtils.showDialog(this, android.R.drawable.ic_dialog_info, R.string.notice, spanned, R.string.label_confirm_space1, R.string.label_cancel_space1, false, null,
					new ConfirmCallback() {
						@Override
						public void onConfirm(Context context) {
						}

						@Override
						public void onCancel(Context context) {
							deductTypeText.setChecked(false);
						}
					});
		}
	}

	private void showNeedBookNotice() {
		// Shows the book notice only when the check is set; cancelling unchecks it.
		if (needBookText.getChecked()) {
			DialogUtils.showDialog(this, android.R.drawable.ic_dialog_info, R.string.notice, R.string.note_need_book, R.string.text_need_yes, R.string.text_need_not, false,
					null, new ConfirmCallback() {
						@Override
						public void onConfirm(Context context) {
						}

						@Override
						public void onCancel(Context context) {
							needBookText.setChecked(false);
						}
					});
		}
	}
	
	private void showPosCuscodeNotice() {
		boolean isChecked = posCuscodeText.getChecked();
		String notice = super.getString(R.string.remark_pos_cuscode);
		// Same confirm/cancel rule as the other notices: only the cancel choice unchecks
		// posCuscodeText.
		if (isChecked) {
			DialogUtils.showDialog(this, android.R.drawable.ic_dialog_info, R.string.notice, R.string.note_pos_cuscode, R.string.note_accept_rule, R.string.note_refuse_rule, false,
					null, new ConfirmCallback() {
						@Override
						public void onConfirm(Context context) {
						}
						@Override
						public void onCancel(Context context) {
							posCuscodeText.setChecked(false);
						}});
		}
	}
	
	private void toggleInvoiceFields() {
		// Setting the invoice check opens the invoice type picker at once. Clearing it hides the
		// type rows and the tax detail table and drops the chosen type.
		if (isInvoiceText.getChecked()) {
			invtypeLineRow.setVisibility(View.VISIBLE);
			invtypeInfoRow.setVisibility(View.VISIBLE);
			startInvoiceTypeActivity();
		} else {
			invtypeLineRow.setVisibility(View.GONE);
			invtypeInfoRow.setVisibility(View.GONE);
			super.findViewById(R.id.tr_invinfo_line).setVisibility(View.GONE);
			super.findViewById(R.id.tl_invoice).setVisibility(View.GONE);
			setInvoiceTypeInfo(null);
		}
	}
	
	private void toggleSteelFields() {
		// Setting the steel check opens the steel picker, and the check's background changes to
		// the top-rounded drawable so it joins the rows shown below it. Clearing it hides those
		// rows and removes the SteelInfo.
		if (steelNeedText.getChecked()) {
			steelLineRow.setVisibility(View.VISIBLE);
			steelInfoRow.setVisibility(View.VISIBLE);
			steelNeedText.setBackgroundResource(R.drawable.list_color_top);
			startSteelActivity();
		} else {
			steelLineRow.setVisibility(View.GONE);
			steelInfoRow.setVisibility(View.GONE);
			steelNeedText.setBackgroundResource(R.drawable.list_color_round);
			setSteelInfo(null);
		}
	}
	
	private void checkSmtSteel() {
		
		// Setting SMT while steel is checked asks for confirmation. Confirm clears and disables
		// steel, and cancel unchecks SMT again. Setting SMT with steel unchecked just disables
		// steel, and clearing SMT enables steel again.
		if (smtNeedText2.getChecked()) {
			if (steelNeedText.getChecked()) {
              DialogUtils.showConfirm(this, R.string.smt_steel_limit, false, new ConfirmCallback() {
        			@Override
        			public void onConfirm(Context context) {
        				steelNeedText.setChecked(false);
        				steelNeedText.setEnabled(false);
        				toggleSteelFields();
        			}
        			@Override
        			public void onCancel(Context context) {
        				smtNeedText2.setChecked(false);
        				super.onCancel(context);
        			}
        			});
			} else {
				steelNeedText.setEnabled(false);
			}
		} else {
			steelNeedText.setEnabled(true);
		}
	}
	
	private void startLayerActivity() {
		
		// Passes the layer count and any ranks picked earlier, so the rank screen can show the
		// current choice.
		Intent intent = new Intent(this, PcbOrderLayerActivity.class);
		intent.putExtra("layer", order.getLayer());
		String[] rankList = (String[])layerNoteText.getTag();
		if (rankList != null) {
			intent.putExtra("ranks", rankList);
		}
		super.startActivityForResult(intent, 1001);
	}
	
	private void startStencilActivity() {
		
		Intent intent = new Intent(this, PcbOrderStencilActivity.class);
		intent.putExtra("count", order.getCount());
		// Length and width are sent as floats. The backOrder flag and any chosen stencil let the
		// stencil screen match the current state.
		intent.putExtra("length", order.getLength().floatValue());
		intent.putExtra("width", order.getWidth().floatValue());
		intent.putExtra("backOrder", order.getBackOrder() != null);
		StencilInfo stencil = order.getStencil();
		if (stencil != null) {
			intent.putExtra("stencil", stencil);
		}
		super.startActivityForResult(intent, 1002);
	}
	
	private void startExpressActivity() {
		
		Intent intent = new Intent(this, ExpressActivity.class);
		ExpressInfo express = (ExpressInfo)expressText.getTag();
		if (express != null) {
			intent.putExtra("express", express);
		}
		// dataType is 11 for orderType "1" and 12 otherwise, the same split the option lists use.
		intent.putExtra("dataType", "1".equals(order.getOrderType()) ? 11 : 12);
		super.startActivityForResult(intent, 1003);
	}
	
	private void startInvoiceTypeActivity() {
		
		Intent intent = new Intent(this, InvoiceTypeActivity.class);
		InvoiceType invoiceType = (InvoiceType)invtypeNoteText.getTag();
		if (invoiceType != null) {
			intent.putExtra("invtype", invoiceType.getValue());
		}
		// The list cached by render is sent as an array. It is absent when no 2101 reply has
		// arrived yet.
		List<InvoiceType> invoiceTypeList = (List<InvoiceType>)invtypeInfoRow.getTag();
		if (invoiceTypeList != null) {
			intent.putExtra("invtypes", invoiceTypeList.toArray());
		}
		intent.putExtra("orderType", order.getOrderType());
		super.startActivityForResult(intent, 1004);
	}
	
	private void startSteelActivity() {
		
		Intent intent = new Intent(this, PcbOrderSteelActivity.class);
		SteelInfo steel = (SteelInfo)steelNoteText.getTag();
		if (steel != null) {
			intent.putExtra("steel", steel);
		}
		super.startActivityForResult(intent, 1005);
	}
	
	private void startAddressActivity() {
		
		Intent intent = new Intent(this, AddressActivity.class);
		ReceiverInfo address = (ReceiverInfo)addressNoteText.getTag();
		if (address != null) {
			intent.putExtra("addressId", address.getId());
		}
		super.startActivityForResult(intent, 1006);
	}
	
	private void startLinkActivity() {
		
		Intent intent = new Intent(this, LinkActivity.class);
		ContactInfo2 link = (ContactInfo2)linkNoteText.getTag();
		if (link != null) {
			intent.putExtra("linkId", link.getId());
		}
		super.startActivityForResult(intent, 1007);
	}
	
	private void startInvoiceDetailsActivity() {
		Intent intent = new Intent(this, InvoiceDetailsActivity.class);
		// Reads the remark of the chosen invoice type, so a type must already be stored in
		// invtypeNoteText's tag.
		intent.putExtra("remark", ((InvoiceType)invtypeNoteText.getTag()).getRemark());
		super.startActivityForResult(intent, 1008);
	}
	
	private void startInvoiceModifiedActivity(){
		Intent intent = new Intent(this, InvoiceModifiedActivity.class);
		// onActivityResult has no branch for 1009, so whatever this screen returns is not read
		// here.
		super.startActivityForResult(intent, 1009);
	}
	
	private void setLayerRankText(String[] ranks) {
		
		if (ranks != null) {
			// Shows the last non-null entry, checking in turn the last element, then index 5, 3
			// and 1. For example, a 7-entry array with index 6 null and index 5 set shows
			// ranks[5]. The whole array is kept as the tag so the picker can reopen with it.
			String rank = ranks[ranks.length - 1];
			if (rank == null) {
				rank = ranks[5];
			}
			if (rank == null) {
				rank = ranks[3];
			}
			if (rank == null) {
				rank = ranks[1];
			}
			layerNoteText.setText(rank);
			layerNoteText.setTextColor(super.getResources().getColor(R.color.black));
			layerNoteText.setTag(ranks);
		} else {
			// A null array puts the gray prompt back and clears the tag, which makes
			// validateAndSubmit treat the ranks as missing.
			layerNoteText.setText(R.string.prompt_layer_rank);
			layerNoteText.setTextColor(super.getResources().getColor(R.color.gray));
			layerNoteText.setTag(null);
		}
	}
	
	private void setStencilInfo(StencilInfo stencil) {
		
		if (stencil != null) {
			stencilNoteText.setText(stencil.getStencilName());
			stencilNoteText.setTextColor(super.getResources().getColor(R.color.black));
			// The chosen stencil is stored on the order as soon as it arrives, before the remark
			// is rebuilt.
			order.setStencil(stencil);
			String remakrContent = remarkEdit.getText().toString();
			 // Only the first "{" and the first "}" are used. The text between them is removed
			 // when both are present; for example "{A}note" becomes "note".
			 int leftBrackets = remakrContent.indexOf("{");
			 int rightBrackets = remakrContent.indexOf("}");
			 		if (leftBrackets > -1 && rightBrackets > -1) {
			 			remakrContent = remakrContent.substring(0, remakrContent.indexOf("{"))
			 					 + remakrContent.substring(remakrContent.indexOf("}") + 1);
			 		}
			String content;
			// For stencilThree panels the actual count and size come from the stencil, the
			// displayed values switch to them, and the "after" marker is shown. The remark is
			// built from a template chosen by the border flag.
			if (stencil.getStencilType().equals("stencilThree")) {
				order.setActualCount(stencil.getTotalCount());
				order.setActualLength(stencil.getLength());
				order.setActualWidth(stencil.getWidth());
				stencilCountText.setText(order.getActualCount().toString());
				stencilLengthText.setText(order.getActualLength().toString() + super.getString(R.string.tag_centimeter));
				stencilWidthText.setText(order.getActualWidth().toString() + super.getString(R.string.tag_centimeter));
				stencilAfterText.setVisibility(View.VISIBLE);
				int standard = stencil.getBorder().equals("yes") ? R.string.remark_stencil_tby : R.string.remark_stencil_tbn;
				// 拼接备注
				int orderNum = stencil.getNumberX();
				int actualNum = stencil.getNumberY();
				// The rank is appended after ";;" only when it is non-empty.
				String stencilRank = StringUtils.isEmpty(stencil.getRank()) ? "" : ";;" + stencil.getRank();
				content = super.getString(standard, orderNum, actualNum, order.getLength().toString(), orderNum, order.getWidth().toString(), actualNum, stencilRank);
				// 需重新加载时重置表单并重新请求
				if(!stencil.isMerge() && stencil.isReload()) {
					// A reload that is not merged clears the form, keeping the stencil and remark,
					// and asks the server again. The old remark text is then not appended.
					resetForm(true);
					init();
				}else { 
					content += remakrContent;
				}
			} else {
				// Other stencil types wrap the stencil name in braces in front of the remark, so
				// the next choice can strip it again. reset() then restores the requested count
				// and size.
				content = "{" + stencil.getStencilName() + "}" + remakrContent;
				reset();
			}
			remarkEdit.setText(content);
		} else {
			stencilNoteText.setText(R.string.prompt_stencil_type);
			stencilNoteText.setTextColor(super.getResources().getColor(R.color.gray));
			// Clearing the stencil also resets the displayed and actual sizes to the requested
			// values.
			order.setStencil((StencilInfo)null);
			reset();
		}
	}
	
	private void setExpressInfo(ExpressInfo express) {
		
		if (express != null) {
			// Displays the company and province labels joined by "/". The tag keeps the full
			// ExpressInfo that validateAndSubmit and the express picker read.
			expressText.setText(express.getCompanyLabel() + "/" + express.getProvinceLabel());
			expressText.setTextColor(super.getResources().getColor(R.color.black));
			expressText.setTag(express);
		} else {
			expressText.setText(R.string.prompt_freight_mode);
			expressText.setTextColor(super.getResources().getColor(R.color.gray));
			expressText.setTag(null);
		}
	}
	
	private void setInvoiceTypeInfo(InvoiceType invtype) {
		
		int visible = View.GONE;
		if (invtype != null) { 
			invtypeNoteText.setText(invtype.getName());
			invtypeNoteText.setTextColor(super.getResources().getColor(R.color.black));
			invtypeNoteText.setTag(invtype);
			// The invoice title rows show only for types whose remark is "hand". A null type hides
			// them and puts the gray prompt back.
			visible = "hand".equals(invtype.getRemark()) ? View.VISIBLE : View.GONE;
		} else {
			invtypeNoteText.setText(R.string.prompt_invoice_type);
			invtypeNoteText.setTextColor(super.getResources().getColor(R.color.gray));
			invtypeNoteText.setTag(null);
		}
		invoiceLineRow.setVisibility(visible);
		invoiceInfoRow.setVisibility(visible);
	}
	
	private void setSteelInfo(SteelInfo steel) {
		
		if (steel != null) {
			// Shows the standard name, the steel count and a unit suffix. The tag keeps the
			// SteelInfo read at submission and when reopening the picker.
			String text = steel.getStandardName() + "/" + steel.getSteelNumber() + super.getString(R.string.tag_entry);
			steelNoteText.setText(text);
			steelNoteText.setTextColor(super.getResources().getColor(R.color.black));
			steelNoteText.setTag(steel);
		} else {
			steelNoteText.setText(R.string.prompt_steel);
			steelNoteText.setTextColor(super.getResources().getColor(R.color.gray));
			steelNoteText.setTag(null);
		}
	}
	
	private void setAddressInfo(ReceiverInfo address) {
		
		// Shows either the filled address table or the prompt, never both. The tag keeps the
		// ReceiverInfo used for validation and to pass its id to the address picker.
		if (address != null) {
			((TextView)super.findViewById(R.id.tv_receiver_name)).setText(address.getReceiverName());
			((TextView)super.findViewById(R.id.tv_link_phone)).setText(address.getPhone());
			((TextView)super.findViewById(R.id.tv_address_details))
					.setText(address.getProvince() + address.getCity() + " " + address.getDetails());
			addressNoteText.setVisibility(View.GONE);
			addressInfoTable.setVisibility(View.VISIBLE);
			addressNoteText.setTag(address);
		} else {
			addressNoteText.setVisibility(View.VISIBLE);
			addressInfoTable.setVisibility(View.GONE);
			addressNoteText.setTag(null);
		}
	}
	
	private void setLinkInfo(ContactInfo2 link) {
		
		// Same pattern as the address: the contact table or the prompt is shown, and the tag keeps
		// the ContactInfo2 that is checked at submission.
		if (link != null) {
			((TextView)super.findViewById(R.id.tv_order_link_name)).setText(link.getOrderLinkName());
			((TextView)super.findViewById(R.id.tv_order_link_phone)).setText(link.getOrderLinkPhone());
			((TextView)super.findViewById(R.id.tv_technic_link_name)).setText(link.getTechnicLinkName());
			((TextView)super.findViewById(R.id.tv_technic_link_phone)).setText(link.getTechnicLinkPhone());
			linkNoteText.setVisibility(View.GONE);
			linkInfoTable.setVisibility(View.VISIBLE);
			linkNoteText.setTag(link);
		} else {
			linkNoteText.setVisibility(View.VISIBLE);
			linkInfoTable.setVisibility(View.GONE);
			linkNoteText.setTag(null);
		}
	}
	
	private void setInvoiceInfo(InvoiceInfo invoice) {
		
		// Reads the type from the InvoiceInfo itself, so invoice and its type must be non-null.
		// The tax detail table is shown and filled only for the two invoice type values compared
		// here.
		if ("17%增值税发票随货发".equals(invoice.getInvoiceType().getValue()) 
				|| "机打普票随货发".equals(invoice.getInvoiceType().getValue())) {
			super.findViewById(R.id.tr_invinfo_line).setVisibility(View.VISIBLE);
			super.findViewById(R.id.tl_invoice).setVisibility(View.VISIBLE);
			
			taxCodeEdit.setText(invoice.getTaxCode());
			invoiceAddressEdit.setText(invoice.getAddress());
			invoicePhoneEdit.setText(invoice.getPhone());
			bankEdit.setText(invoice.getBank());
			accountEdit.setText(invoice.getAccount());
		} else {
			super.findViewById(R.id.tr_invinfo_line).setVisibility(View.GONE);
			super.findViewById(R.id.tl_invoice).setVisibility(View.GONE);
		}
	}
	
	private void handleResultMessage(String result) {
		// Only a "success" message from the invoice details screen triggers a new submission of
		// the current order.
		if("success".equals(result)){
			// 重新提交
			submitOrder();
		}
	}
}
