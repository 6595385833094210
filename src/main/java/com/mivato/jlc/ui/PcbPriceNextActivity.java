/*
 * Second step of the PCB quote. It shows a summary of the order from the "pcb" extra, loads option
 * lists through a server request, collects board options and an optional invoice type, and
 * forwards the updated order to PcbPriceDoneActivity. The reply handled in render decides whether
 * the order counts as online. That choice picks the item group for each combo box, hides the
 * panel-number rows, and decides whether the finish date comes from the reply or from a list.
 * Invoice state lives in view tags: invoiceInfoRow holds the cached list of invoice types, and
 * invoiceNoteText holds the selected InvoiceType. The picker and submitForm both read these tags.
 */
package com.mivato.jlc.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.InvoiceType;
import com.mivato.jlc.entity.PcbOrder;
import com.mivato.jlc.logic.CacheQuery;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.ui.module.ComboBox;
import com.mivato.jlc.ui.module.ImageCheck;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.NumberUtils;
import com.mivato.jlc.util.utils.StringUtils;

import java.util.Arrays;
import java.util.List;

public class PcbPriceNextActivity extends BaseActivity {

	/**
	 * Read again from the intent on each init; submitForm writes the chosen options into it before
	 * passing it on.
	 */
	private PcbOrder pcb;
	
	private EditText stencilNumberEdit;
	private ComboBox stencilPlyBox;
	private ComboBox adornColorBox;
	private ComboBox charfontColorBox;
	private ComboBox adornBestrowBox;
	private ComboBox adornPutBox;
	private ComboBox testProductBox;
	private ComboBox achieveDateBox;
	
	private TableRow numberItemRow;
	private TableRow numberLineRow;
	private TableRow invoiceLineRow;
	private TableRow invoiceInfoRow;
	
	private ImageCheck isInvoiceCheck;
	private TextView invoiceNoteText;
	
	private Button calculateButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.pcb_price_next);
		
		// 初始化控件
		stencilNumberEdit = (EditText)super.findViewById(R.id.txt_stencil_number);
		stencilPlyBox = (ComboBox)super.findViewById(R.id.cb_stencil_ply);
		adornColorBox = (ComboBox)super.findViewById(R.id.cb_adorn_color);
		charfontColorBox = (ComboBox)super.findViewById(R.id.cb_charfont_color);
		adornBestrowBox = (ComboBox)super.findViewById(R.id.cb_adorn_bestrow);
		adornPutBox = (ComboBox)super.findViewById(R.id.cb_adorn_put);
		testProductBox = (ComboBox)super.findViewById(R.id.cb_test_product);
		achieveDateBox = (ComboBox)super.findViewById(R.id.cb_achieve_date);
		
		numberItemRow = (TableRow)super.findViewById(R.id.tr_number_item);
		numberLineRow = (TableRow)super.findViewById(R.id.tr_number_line);
		
		isInvoiceCheck = (ImageCheck)super.findViewById(R.id.ic_is_invoice);
		invoiceLineRow = (TableRow)super.findViewById(R.id.tr_invtype_line);
		invoiceInfoRow = (TableRow)super.findViewById(R.id.tr_invtype_info);
		invoiceNoteText = (TextView)super.findViewById(R.id.tv_invtype_note);
		
		calculateButton = (Button)super.findViewById(R.id.btn_calculate);
		
		// 初始化事件
		adornColorBox.setOnItemSelectedListener(adornColorListener);
		isInvoiceCheck.setOnClickListener(invoiceCheckListener);
		invoiceInfoRow.setOnTouchListener(invoiceInfoTouchListener);
		
		calculateButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				PcbPriceNextActivity.this.submitForm();
			}
		});
		
		// 初始化
		this.init();
	}
	
	/**
	 * 页面返回事件
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 1001 carries the chosen InvoiceType under "invtype"; any other result leaves the
		// current selection unchanged.
		if(requestCode == 1001){
			switch(resultCode) {
			case 1001:
				this.setInvoiceType((InvoiceType)data.getSerializableExtra("invtype"));
				break;
			}
		}
	}
	
	/**
	 * 初始化页面
	 */
	@Override
	public void init() {
		// 获取PCB实体
		pcb = (PcbOrder)super.getIntent().getSerializableExtra("pcb");
		
		// 显示订单摘要
		TextView stencilCountText = (TextView)super.findViewById(R.id.tv_stencil_count);
		// getCount, getLayer, getWidth and getLength are dereferenced here, so the order must
		// arrive with all four set, as PcbPriceIndexActivity does before it starts this screen.
		stencilCountText.setText(pcb.getCount().toString());
		
		TextView stencilLayerText = (TextView)super.findViewById(R.id.tv_stencil_layer);
		stencilLayerText.setText(pcb.getLayer().toString());
		
		TextView stencilWidthText = (TextView)super.findViewById(R.id.tv_stencil_width);
		stencilWidthText.setText(pcb.getWidth().toString()+super.getString(R.string.tag_centimeter));
		
		TextView stencilLengthText = (TextView)super.findViewById(R.id.tv_stencil_length);
		stencilLengthText.setText(pcb.getLength().toString()+super.getString(R.string.tag_centimeter));
		
		// 取消导航标题
		TitleHeader.setNavigationEnabled(this, null, false);
		// 显示加载
		DialogUtils.showLoading(this);
		// 异步更新下单数据
		ServerRequest serverRequest = new ServerRequest(2101, 1002);
		serverRequest.put("pcb", pcb);
		// The reply comes back through render, which is the only place that re-enables navigation
		// and hides the loading dialog.
		RequestDispatcher.dispatch(this, serverRequest);
	}
	
	/**
	 * 渲染下单数据
	 */
	@Override
	public void render(Object[] singleValues) {
		// Index 1 of the reply holds the status string; only "session_valid" loads the lists.
		String returnCode = (String)singleValues[1];
		
		if(returnCode.equals("session_valid")) {
			// 第三个返回值为"0"时按在线下单处理
			boolean isOnline = singleValues[2].equals("0");
			
			// 加载下单下拉框
			this.stencilPlyBox.loadItems(isOnline ? 12 : 11, 12);
			this.adornColorBox.loadItems(isOnline ? 12 : 11, 16);
			this.charfontColorBox.loadItems(isOnline ? 12 : 11, 17);
			this.adornBestrowBox.loadItems(isOnline ? 12 : 11, 18);
			this.adornPutBox.loadItems(isOnline ? 12 : 11, 19);
			this.testProductBox.loadItems(isOnline ? 12 : 11, 20);
			// Invoice types are not shown in a box. They are kept as the row's tag until
			// openInvoiceTypePicker hands them to the picker.
			this.invoiceInfoRow.setTag(CacheQuery.queryItems(this, isOnline ? 12 : 11, 22));
			
			// 在线下单时隐藏拼板数，否则显示
			this.numberItemRow.setVisibility(isOnline ? TableRow.GONE : TableRow.VISIBLE);
			this.numberLineRow.setVisibility(isOnline ? TableRow.GONE : TableRow.VISIBLE);
			// 如果在线订单，则设置达成日期来自发送数据，否则需动态加载下拉框
			if(isOnline) {
				// Index 3 is read, as an InvoiceType, only for online orders.
				InvoiceType invoiceType = (InvoiceType)singleValues[3];
				if(invoiceType == null) {
					// 还没有达成日期，允许用户自选
					this.achieveDateBox.setVisibility(TableRow.VISIBLE);
					this.achieveDateBox.loadItems(12, 39, String.valueOf(pcb.getLayer()));
				}else {
					// 已经有了达成日期，直接使用
					this.achieveDateBox.setItems(Arrays.asList(new InvoiceType[]{ invoiceType }));
					this.achieveDateBox.setVkeep(invoiceType.getValue());
					this.achieveDateBox.setValue(invoiceType.getValue());
				}
			}else {
				// Other orders load the date list with the layer count passed as text, so the
				// choices depend on the layer picked in the first step.
				this.achieveDateBox.loadItems(11, 21, String.valueOf(pcb.getLayer()));
			}
		}else if(returnCode.equals("communicate_error")) {
			Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
		}else {
			Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
		}
		
		// 恢复导航标题
		TitleHeader.setNavigationEnabled(this, null, true);
		// 隐藏加载
		DialogUtils.hideLoading(this);
	}
	
	/**
	 * 刷新页面
	 */
	@Override
	public void refresh() {
		// Resets the fields before init so that they are back at their defaults when the options
		// reload.
		this.resetForm();
		this.init();
	}
	
	/**
	 * 重置表单
	 */
	private void resetForm() {
		// 重置文本框
		this.stencilNumberEdit.setText("1");
		
		// 重置下拉框
		this.stencilPlyBox.resetValue();
		this.adornColorBox.resetValue();
		this.charfontColorBox.resetValue();
		this.adornBestrowBox.resetValue();
		this.adornPutBox.resetValue();
		this.testProductBox.resetValue();
		this.achieveDateBox.resetValue();
		
		// 重置发票
		this.isInvoiceCheck.setChecked(false);
		// The check is cleared first, so toggleInvoice takes its hide branch and does not open the
		// picker.
		this.toggleInvoice();
		this.setInvoiceType(null);
		
		// 重置下拉项
		this.updateFontColorOptions();
	}
	
	/**
	 * 提交表单
	 */
	private void submitForm() {
		DialogUtils.hideKeyboard(this);
		
		String stencilNumber = this.stencilNumberEdit.getText().toString();
		String ply = this.stencilPlyBox.getValue();
		String adornColor = this.adornColorBox.getValue();
		String charfontColor = this.charfontColorBox.getValue();
		String adornBestrow = this.adornBestrowBox.getValue();
		String adornPut = this.adornPutBox.getValue();
		String testProduct = this.testProductBox.getValue();
		String achieveDate = this.achieveDateBox.getValue();
		
		// 验证表单
		if(StringUtils.isEmpty(stencilNumber)) {
			Toast.makeText(this, R.string.prompt_stencil_number, Toast.LENGTH_SHORT).show();
			this.stencilNumberEdit.requestFocus();
		}else if(StringUtils.isEmpty(ply)) {
			Toast.makeText(this, R.string.prompt_stencil_ply, Toast.LENGTH_SHORT).show();
			this.stencilPlyBox.requestFocus();
		}else if(StringUtils.isEmpty(adornColor)) {
			Toast.makeText(this, R.string.prompt_adorn_color, Toast.LENGTH_SHORT).show();
			this.adornColorBox.requestFocus();
		}else if(StringUtils.isEmpty(charfontColor)) {
			Toast.makeText(this, R.string.prompt_charfont_color, Toast.LENGTH_SHORT).show();
			this.charfontColorBox.requestFocus();
		}else if(StringUtils.isEmpty(adornBestrow)) {
			Toast.makeText(this, R.string.prompt_adorn_bestrow, Toast.LENGTH_SHORT).show();
			this.adornBestrowBox.requestFocus();
		}else if(StringUtils.isEmpty(adornPut)) {
			Toast.makeText(this, R.string.prompt_adorn_put, Toast.LENGTH_SHORT).show();
			this.adornPutBox.requestFocus();
		}else if(StringUtils.isEmpty(testProduct)) {
			Toast.makeText(this, R.string.prompt_test_product, Toast.LENGTH_SHORT).show();
			this.testProductBox.requestFocus();
		}else if(StringUtils.isEmpty(achieveDate)) {
			Toast.makeText(this, R.string.prompt_achieve_date, Toast.LENGTH_SHORT).show();
			this.achieveDateBox.requestFocus();
		}else {
			// 验证发票参数
			String invoiceNote = "\u4e0d\u8981";
			// When the invoice box is ticked, the note becomes the selected type's value; when it
			// is unticked, the literal default above is kept.
			if(this.isInvoiceCheck.getChecked()) {
				InvoiceType invoiceType = (InvoiceType)this.invoiceNoteText.getTag();
				
				// A ticked box without a chosen type stops the submit here and reopens the picker.
				if(invoiceType == null) {
					Toast.makeText(this, R.string.prompt_invoice_type, Toast.LENGTH_SHORT).show();
					this.openInvoiceTypePicker();
					return;
				}else {
					invoiceNote = invoiceType.getValue();
				}
			}
			
			// 更新订单实体
			pcb.setStencilNumber(Integer.parseInt(stencilNumber));
			pcb.setPly(NumberUtils.parseNumber(ply, 1));
			pcb.setAdornColor(adornColor);
			pcb.setCharfontColor(charfontColor);
			pcb.setAdornBestrow(adornBestrow);
			pcb.setAdornPut(adornPut);
			pcb.setTestProduct(testProduct);
			pcb.setAchieveDate(achieveDate);
			pcb.setInvoiceNote(invoiceNote);
			
			// 跳往下一页
			super.startActivity(new Intent(this, PcbPriceDoneActivity.class).putExtra("pcb", pcb));
		}
	}
	
	/**
	 * 更新字符颜色，当调整相关颜色时联动更新
	 */
	private void updateFontColorOptions() {
		// 更新字符颜色为反色效果
		Resources res = this.getResources();
		// Compares the base color box's displayed text, not its value, with the white label. A
		// white base relabels the first character option as black, and any other base relabels it
		// as white. The label is changed on the list returned by getItems, so the character box
		// must already hold items.
		String black = res.getString(R.string.label_black);
		String white = res.getString(R.string.label_white);
		
		List<InvoiceType> cfoptions = this.charfontColorBox.getItems();
		
		if(this.adornColorBox.getText().toString().equals(white)) {
			cfoptions.get(0).setLabel(black);
		}else {
			cfoptions.get(0).setLabel(white);
		}
		
		// Selecting index 0 shows the relabeled option and replaces any earlier character color
		// choice.
		this.charfontColorBox.setSelect(0);
	}
	
	/**
	 * 颜色变化事件监听器
	 */
	private ComboBox.OnItemSelectedListener adornColorListener = new ComboBox.OnItemSelectedListener() {
		/**
		 * 选择颜色后更新字符颜色选项
		 */
		public void onItemSelected(ComboBox spinner, InvoiceType item) {
			// Filters by view id, so only the base color box triggers the relabel.
			switch(spinner.getId()) {
			case R.id.cb_adorn_color:
				PcbPriceNextActivity.this.updateFontColorOptions();
				break;
			}
		}
	};
	
	/**
	 * 复选框选择监听器
	 */
	private OnClickListener invoiceCheckListener = new OnClickListener() {
		public void onClick(View v) {
			// toggleInvoice acts on whatever getChecked returns at this point in the click.
			if(v instanceof ImageCheck) {
				switch(((ImageCheck)v).getId()) {
				case R.id.ic_is_invoice:
					PcbPriceNextActivity.this.toggleInvoice();
					break;
				}
			}
		}
	};
	
	/**
	 * 发票信息触摸监听器
	 */
	private OnTouchListener invoiceInfoTouchListener = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			// Opens the picker when the finger is released; returning false leaves the rest of the
			// touch to the row.
			if(event.getAction() == MotionEvent.ACTION_UP) {
				switch(v.getId()) {
				case R.id.tr_invtype_info:
					PcbPriceNextActivity.this.openInvoiceTypePicker();
					break;
				}
			}
			return false;
		}
	};
	
	/**
	 * 显示/隐藏发票
	 */
	private void toggleInvoice() {
		// Ticked shows the invoice rows, uses the middle background and opens the picker at once.
		// Unticked hides the rows, uses the bottom background and clears the chosen type.
		if(this.isInvoiceCheck.getChecked()) {
			this.invoiceLineRow.setVisibility(TableRow.VISIBLE);
			this.invoiceInfoRow.setVisibility(TableRow.VISIBLE);
			this.isInvoiceCheck.setBackgroundResource(R.drawable.list_color_middle);
			this.openInvoiceTypePicker();
		}else {
			this.invoiceLineRow.setVisibility(TableRow.GONE);
			this.invoiceInfoRow.setVisibility(TableRow.GONE);
			this.isInvoiceCheck.setBackgroundResource(R.drawable.list_color_bottom);
			this.setInvoiceType(null);
		}
	}
	
	/**
	 * 打开发票类型选择页面
	 */
	private void openInvoiceTypePicker() {
		Intent intent = new Intent(this, InvoiceTypeActivity.class);
		
		// The current choice is sent as its value under "invtype", and the cached list as an
		// Object array under "invtypes". Each is sent only when it exists.
		InvoiceType selectedInvoice = (InvoiceType)this.invoiceNoteText.getTag();
		
		if(selectedInvoice != null) {
			intent.putExtra("invtype", selectedInvoice.getValue());
		}
		
		// This tag is set only by a successful render, so before that it is null and no list goes
		// to the picker.
		List<InvoiceType> invoiceInfos = (List<InvoiceType>)this.invoiceInfoRow.getTag();
		
		if(invoiceInfos != null) {
			intent.putExtra("invtypes", invoiceInfos.toArray());
		}
		
		intent.putExtra("goData", true);
		
		// Request code 1001 is the one matched in onActivityResult.
		super.startActivityForResult(intent, 1001);
	}
	
	/**
	 * 设置选中发票类型
	 */
	private void setInvoiceType(InvoiceType invoiceInfo) {		
		// The tag holds the chosen type, and submitForm and openInvoiceTypePicker read it back.
		// The text only shows the type's name in black, or the gray prompt when the type is null.
		if(invoiceInfo != null) {
			this.invoiceNoteText.setText(invoiceInfo.getName());
			this.invoiceNoteText.setTextColor(super.getResources().getColor(R.color.black));
			this.invoiceNoteText.setTag(invoiceInfo);
		}else {
			this.invoiceNoteText.setText(R.string.prompt_invoice_type);
			this.invoiceNoteText.setTextColor(super.getResources().getColor(R.color.gray));
			this.invoiceNoteText.setTag(null);
		}
	}

}
