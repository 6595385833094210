/*
 * Runs a multi-step Android screen that picks a stencil option for a PCB order and returns it to
 * the caller as a StencilInfo extra with result code 1001. onCreate reads the board count, length,
 * width, a backOrder flag and any earlier StencilInfo from the intent, then init shows a loading
 * indicator and dispatches a request. render, given a result whose second element is
 * "session_valid", loads numeric limits from cached code lists, lists the stencil types as
 * checkable rows and reveals the type section. Choosing a type either returns at once, opens a
 * total-count input, or moves to a step where horizontal and vertical row counts are entered,
 * checked against size limits, and turned into a per-panel quantity that selects either a
 * two-count set section or a four-option panel section. The current step lives in view visibility,
 * not a field, and each cancel button steps back by swapping it; computeSizes and findSetCounts
 * are shared by the steps to derive panel sizes and candidate quantities.
 */
package com.mivato.jlc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.InvoiceType;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.model.StencilInfo;
import com.mivato.jlc.logic.CacheQuery;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.ui.module.ImageCheck;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.ListUtils;
import com.mivato.jlc.util.utils.NumberUtils;
import com.mivato.jlc.util.utils.StringUtils;

import java.math.BigDecimal;
import java.util.List;

/**
 * 模板方案选择
 */
public class PcbOrderStencilActivity extends BaseActivity {
	/** 模板选择结果码 */
	public static final int RESULT_CODE_STENCIL = 1001;

	/**
	 * Selection passed in by the caller, or an empty StencilInfo when none was sent; it only
	 * presets checks and inputs, while every submit path builds a new StencilInfo for the result.
	 */
	private StencilInfo stencil;

	/**
	 * When true, render keeps only the stencilOne and stencilThree types and relabels them from
	 * string resources.
	 */
	private boolean backOrder;
	/**
	 * 数量
	 */
	private int count;
	/**
	 * 板子长、宽
	 */
	private float x, y;
	/** 工艺边 */
	private int tederValue;
	/**
	 * 板子长宽尺寸
	 */
	private int xymin, xymax;
	/**
	 * 规格标准
	 */
	private int gagem, gagen;
	/**
	 * 连拼总数标准
	 */
	private int circaNum;
	/** 第一项 */
	private LinearLayout llStencilType;
	/** 方案选择区 */
	private LinearLayout llStencil_a0;
	/** 2号模板选项区 */
	private LinearLayout llStencil_a1;
	/** 2号模板选项区 */
	private LinearLayout llStencil_a2;
	/** 需求层次总数输入框 */
	private EditText txtTotalCount;
	/** 确认按钮 */
	private Button btnConfirm_0;
	/** 取消按钮 */
	private Button btnCancel_0;
	/** 第二项 */
	private LinearLayout llStencilSize;
	/** 横向排数提示 */
	private TextView tvNumberX;
	/** 纵向排数提示 */
	private TextView tvNumberY;
	/** 横向排数 */
	private EditText txtNumberX;
	/** 纵向排数 */
	private EditText txtNumberY;
	/** 确认按钮 */
	private Button btnConfirm_1;
	/** 取消按钮 */
	private Button btnCancel_1;
	/** 排版信息 */
	private LinearLayout llStencilCount;
	/** 尺寸信息区 */
	private LinearLayout llStencil_c0;
	/** 单连拼尺寸信息区 */
	private LinearLayout llStencil_c1;
	/** 连拼方式 */
	private LinearLayout llStencil_c2;
	/**
	 * tvStencil_c0 shows the "count / rows = quantity" line; tvStencil_c1 is shown or hidden
	 * together with the llStencil_c2 choice row.
	 */
	private TextView tvStencil_c0, tvStencil_c1;
	/**
	 * 备注信息
	 */
	private EditText txtStencilRemark;
	/** 确认按钮 */
	private Button btnConfirm_2;
	/** 取消按钮 */
	private Button btnCancel_2;
	/** 模板选择 */
	private LinearLayout llStencilAdd;
	/** 模板尺寸信息 */
	private LinearLayout llStencil_d0;
	/** 尺寸信息 */
	private TextView tvStencil_d0;
	/** 确认按钮 */
	private Button btnConfirm_3;
	/** 取消按钮 */
	private Button btnCancel_3;

	/**
	 * Made visible by loadStencilDetails and hidden again by render only when the type list has
	 * rows.
	 */
	private TextView tvEmpty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must hold every id looked up below, including the ll_stencil_b0,
		// ll_stencil_c2 and ll_stencil_dd check groups that later code indexes by position (two,
		// two and four entries).
		super.setContentView(R.layout.pcb_order_stencil);

		// 第一项
		this.llStencilType = (LinearLayout) super.findViewById(R.id.ll_stencil_aa);

		this.llStencil_a0 = (LinearLayout) super.findViewById(R.id.ll_stencil_a0);

		this.llStencil_a1 = (LinearLayout) super.findViewById(R.id.ll_stencil_a1);

		this.llStencil_a2 = (LinearLayout) super.findViewById(R.id.ll_stencil_a2);

		this.txtTotalCount = (EditText) super.findViewById(R.id.txt_total_count);

		this.btnConfirm_0 = (Button) super.findViewById(R.id.btn_confirm_0);

		this.btnCancel_0 = (Button) super.findViewById(R.id.btn_cancel_0);

		// 第二项
		this.llStencilSize = (LinearLayout) super.findViewById(R.id.ll_stencil_bb);

		this.tvNumberX = (TextView) super.findViewById(R.id.tv_number_x);

		this.tvNumberY = (TextView) super.findViewById(R.id.tv_number_y);

		this.txtNumberX = (EditText) super.findViewById(R.id.txt_number_x);

		this.txtNumberY = (EditText) super.findViewById(R.id.txt_number_y);

		this.btnConfirm_1 = (Button) super.findViewById(R.id.btn_confirm_1);

		this.btnCancel_1 = (Button) super.findViewById(R.id.btn_cancel_1);

		// 第三项
		this.llStencilCount = (LinearLayout) super.findViewById(R.id.ll_stencil_cc);

		this.llStencil_c0 = (LinearLayout) super.findViewById(R.id.ll_stencil_c0);

		this.llStencil_c1 = (LinearLayout) super.findViewById(R.id.ll_stencil_c1);

		this.llStencil_c2 = (LinearLayout) super.findViewById(R.id.ll_stencil_c2);

		this.tvStencil_c0 = (TextView) super.findViewById(R.id.tv_stencil_c0);

		this.tvStencil_c1 = (TextView) super.findViewById(R.id.tv_stencil_c1);

		this.txtStencilRemark = (EditText) super.findViewById(R.id.txt_stencil_remark);

		this.btnConfirm_2 = (Button) super.findViewById(R.id.btn_confirm_2);

		this.btnCancel_2 = (Button) super.findViewById(R.id.btn_cancel_2);

		// 第四项
		this.llStencilAdd = (LinearLayout) super.findViewById(R.id.ll_stencil_dd);

		this.llStencil_d0 = (LinearLayout) super.findViewById(R.id.ll_stencil_d0);

		this.tvStencil_d0 = (TextView) super.findViewById(R.id.tv_stencil_d0);

		this.btnConfirm_3 = (Button) super.findViewById(R.id.btn_confirm_3);

		this.btnCancel_3 = (Button) super.findViewById(R.id.btn_cancel_3);

		this.tvEmpty = (TextView) super.findViewById(R.id.tv_empty);

		// Each confirm button submits or advances its section and each cancel button steps back by
		// swapping visibility; the cancel of the type section leaves the screen.
		this.btnConfirm_0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 台板提交
				submitTotalCount();
			}
		});

		this.btnCancel_0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 关闭页面
				closeActivity();
			}
		});

		this.btnConfirm_1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 制作方案提交
				submitSizeOrder();
			}
		});

		// showSizeSection returns from the row-count section to the type section.
		this.btnCancel_1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 回到第一步
				showSizeSection();
			}
		});

		this.btnConfirm_2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 制作数量提交
				submitCountOrder();
			}
		});

		this.btnCancel_2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 回到上一步
				showCountSection();
			}
		});

		this.btnConfirm_3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 模板选择提交
				submitCustomOrder();
			}
		});

		this.btnCancel_3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 回到上一步
				showCustomSection();
			}
		});

		// Missing extras default to 0 and false.
		this.count = super.getIntent().getIntExtra("count", 0);
		this.x = super.getIntent().getFloatExtra("length", 0);
		this.y = super.getIntent().getFloatExtra("width", 0);
		this.backOrder = super.getIntent().getBooleanExtra("backOrder", false);

		// Without a caller-supplied selection a blank instance is used, so later code can read its
		// fields without a null check on the object.
		this.stencil = (StencilInfo) super.getIntent().getSerializableExtra("stencil");
		this.stencil = (this.stencil == null) ? new StencilInfo() : this.stencil;

		// init runs only after the extras are read, since render and loadStencilDetails use count,
		// x, y, backOrder and stencil.
		this.init();
	}

	@Override
	public void init() {
		// Navigation stays disabled and the loading indicator shown until render re-enables and
		// hides them, which it does for every result code.
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);

		ServerRequest request = new ServerRequest(9001, 1002);
		RequestDispatcher.dispatch(this, request);
	}

	@Override
	public void render(Object[] result) {
		// Only session_valid rebuilds the screen; any other code leaves the sections as they were
		// and just shows a toast.
		final String resultCode = (String) result[1];
		if(resultCode.equals("session_valid")){
			// Must run before the type rows are built: it hides every section, shows tvEmpty and
			// loads the limits and default row counts the later steps read.
			this.loadStencilDetails();

			/**模板服务*/
			List<InvoiceType> serviceCodes = CacheQuery.queryItems(this, 12, 14);
			// The backOrder loop below reads this list while refilling serviceCodes, which it
			// clears first.
			List<InvoiceType> stencilServices = CacheQuery.queryItems(this, 12, 14);

			// 已下单
			if(this.backOrder){
				// Only matching items are re-added, in cache order; renaming changes the
				// InvoiceType objects themselves, which also become the row tags.
				serviceCodes.clear();

				for(int i = 0; i < stencilServices.size(); i++){
					if("stencilOne".equals(stencilServices.get(i).getValue())){
						stencilServices.get(i).setName(super.getString(R.string.tag_stencil_type_1));
						serviceCodes.add(stencilServices.get(i));
					}else if("stencilThree".equals(stencilServices.get(i).getValue())){
						stencilServices.get(i).setName(super.getString(R.string.tag_stencil_type_2));
						serviceCodes.add(stencilServices.get(i));
					}
				}
			}

			// 第一项
			this.llStencil_a0.removeAllViews();

			if(ListUtils.isNotEmpty(serviceCodes)){
				for(int i = 0, len = serviceCodes.size(); i < len; i++){
					// Each item becomes an ImageCheck tagged with its InvoiceType so
					// checkClickListener can route on its value; a divider goes between rows but
					// not after the last.
					ImageCheck check = (ImageCheck) LayoutInflater.from(this).inflate(R.layout.pcb_order_stencil_item, null);
					this.llStencil_a0.addView(check);

					InvoiceType serviceInfo = serviceCodes.get(i);
					check.setTag(serviceInfo);
					// Full-width commas in the name become ASCII commas in the label.
					String label = serviceInfo.getName().replaceAll("，", ",");
					check.setLabel(label);
					check.setValue(serviceInfo.getValue());
					// The group id is what checkClickListener compares against ll_stencil_a0 to
					// decide whether a click selects a type.
					check.setGroup(R.id.ll_stencil_a0);
					check.setOnClickListener(this.checkClickListener);
					// Pre-checks the row whose value equals the incoming stencil type.
					check.setChecked(check.getValue().equals(this.stencil.getStencilType()));

					if(i < (len - 1)){
						// 添加分割线
						View line = LayoutInflater.from(this).inflate(R.layout.pcb_order_stencil_line, null);
						this.llStencil_a0.addView(line);
					}

					DialogUtils.setItemBackground(check, i, len);
				}

				// Revealed only when at least one row exists; otherwise tvEmpty stays as the
				// visible content.
				this.llStencilType.setVisibility(View.VISIBLE);
				this.tvEmpty.setVisibility(View.GONE);
			}
		}else if(resultCode.equals("communicate_error")){
			Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
		}

		// Runs for every result code, undoing what init disabled.
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}

	@Override
	public void refresh() {
		// Repeats init, which disables navigation and dispatches the same request again.
		this.init();
	}

	/**
	 * 台板提交
	 * 
	 */
	private void submitTotalCount(){
		// Only emptiness of the field is checked; the type comes from the first checked row of the
		// type list, so a row must already be checked.
		String totalCount = this.txtTotalCount.getText().toString();

		if(StringUtils.isEmpty(totalCount)){
			Toast.makeText(this, R.string.prompt_total_count, Toast.LENGTH_SHORT).show();
			this.txtTotalCount.requestFocus();
		}else{
			StencilInfo stencil = new StencilInfo();
			// This path sets only type, name and total count; rows, sizes and border stay unset.
			ImageCheck check = (ImageCheck) ImageCheck.getCheckedItems(this, R.id.ll_stencil_a0).get(0);
			stencil.setStencilType(check.getValue());
			stencil.setStencilName(check.getLabel());
			stencil.setTotalCount(Integer.parseInt(totalCount));
			this.returnStencilResult(stencil);
		}
	}

	private void closeActivity(){
		// Leaves through BaseActivity.back without calling setResult here.
		super.back();
	}

	/**
	 * 制作方案提交
	 * 
	 */
	private void submitSizeOrder(){
		// Checks run in order: a border choice, then non-empty X and Y row fields; the first
		// failure shows a toast, focuses the field where there is one, and stops.
		List<ImageCheck> borders = ImageCheck.getCheckedItems(this, R.id.ll_stencil_b0);
		String strX = this.txtNumberX.getText().toString();
		String strY = this.txtNumberY.getText().toString();

		if(ListUtils.isEmpty(borders)){
			Toast.makeText(this, R.string.prompt_technic_border, Toast.LENGTH_SHORT).show();
		}else if(StringUtils.isEmpty(strX)){
			// 提示输入数字
			Toast.makeText(this, R.string.prompt_stencil_number, Toast.LENGTH_SHORT).show();
			this.txtNumberX.requestFocus();
		}else if(StringUtils.isEmpty(strY)){
			// 提示输入数字
			Toast.makeText(this, R.string.prompt_stencil_number, Toast.LENGTH_SHORT).show();
			this.txtNumberY.requestFocus();
		}else{
			// 判断尺寸
			Object[] size = this.computeSizes();
			// Limits apply to whole-panel sizes from computeSizes, border included; e.g. length 30
			// with 4 rows is 120 before any border.
			float sizeX = ((BigDecimal) size[0]).floatValue();
			float sizeY = ((BigDecimal) size[1]).floatValue();

			// Minimum checks come before maximum ones and X before Y, so only the first violated
			// bound is reported.
			if(sizeX < this.xymin){
				// 横向不能小于最小值
				Toast.makeText(this, super.getString(R.string.prompt_length_min, this.xymin), Toast.LENGTH_SHORT).show();
				this.txtNumberX.requestFocus();
			}else if(sizeY < this.xymin){
				// 纵向不能小于最小值
				Toast.makeText(this, super.getString(R.string.prompt_width_min, this.xymin), Toast.LENGTH_SHORT).show();
				this.txtNumberY.requestFocus();
			}else if(sizeX > this.xymax){
				// 横向不能大于最大值
				Toast.makeText(this, super.getString(R.string.prompt_length_max, this.xymax), Toast.LENGTH_SHORT).show();
				this.txtNumberX.requestFocus();
			}else if(sizeY > this.xymax){
				// 纵向不能大于最大值
				Toast.makeText(this, super.getString(R.string.prompt_width_max, this.xymax), Toast.LENGTH_SHORT).show();
				this.txtNumberY.requestFocus();
			}else{
				// 尺寸合格
				int numberX = Integer.parseInt(strX);
				int numberY = Integer.parseInt(strY);
				// The cast makes the division float so the quantity keeps its fraction; e.g. count
				// 100 with 2 x 5 rows gives 10, and with 7 x 1 rows about 14.29 before rounding.
				float total = (float) this.count / (numberX * numberY);
				BigDecimal number = NumberUtils.round(total);

				// The rounded quantity, truncated by intValue, is compared with circaNum: at or
				// above it the set-count section opens, below it the panel section; e.g. with
				// circaNum 20 a quantity of 10 goes to the panel section.
				if(number.intValue() >= this.circaNum){
					// 尺寸选择
					this.showSetOptions(numberX, numberY, number);
				}else{
					// 直接制作
					this.showCustomOptions(numberX, numberY, number);
				}
			}
		}
	}

	/**
	 * 返回第一步
	 */
	private void showSizeSection(){
		this.llStencilType.setVisibility(View.VISIBLE);
		this.llStencilSize.setVisibility(View.GONE);
	}

	/**
	 * 制作数量提交
	 * 
	 */
	private void submitCountOrder(){
		// 获取参数
		StencilInfo stencil = this.buildStencilFromInputs();
		// The tag holds counts[0], stored by showSetOptions when both candidate counts were equal;
		// when the choice row is visible the checked value below replaces it.
		stencil.setTotalCount((Integer) this.llStencilCount.getTag());

		if(this.llStencil_c2.getVisibility() == View.VISIBLE){
			// 获取连拼选择
			List<ImageCheck> jlcs = ImageCheck.getCheckedItems(this, R.id.ll_stencil_c2);

			if(ListUtils.isEmpty(jlcs)){
				Toast.makeText(this, R.string.prompt_jlc_count, Toast.LENGTH_SHORT).show();
				return;
			}

			// The chosen value is the set count string written by showSetOptions.
			stencil.setTotalCount(Integer.parseInt(jlcs.get(0).getValue()));
		}

		// Marks the result as coming from the set-count path; submitCustomOrder sets false
		// instead.
		stencil.setPanel(true);
		stencil.setRemark(this.txtStencilRemark.getText().toString());

		// 返回模板信息
		this.returnStencilResult(stencil);
	}

	/**
	 * 退回上一步
	 * 
	 */
	private void showCountSection(){
		this.llStencilSize.setVisibility(View.VISIBLE);
		this.llStencilCount.setVisibility(View.GONE);
	}

	/**
	 * 模板选择提交
	 * 
	 */
	private void submitCustomOrder(){
		// 获取拼板选择
		List<ImageCheck> jlcs = ImageCheck.getCheckedItems(this, R.id.ll_stencil_dd);

		// A panel option must be chosen before anything is built.
		if(ListUtils.isEmpty(jlcs)){
			Toast.makeText(this, R.string.prompt_stencil_type, Toast.LENGTH_SHORT).show();
			return;
		}

		StencilInfo stencil = this.buildStencilFromInputs();
		stencil.setPanel(false);
		// Option values come from showCustomOptions: 0 for single, the two looked-up counts, then
		// circaNum.
		stencil.setTotalCount(Integer.parseInt(jlcs.get(0).getValue()));

		// Flags follow the fixed option order from showCustomOptions: index 0 single, 1 or 2 a set
		// count, 3 the circaNum count.
		List<ImageCheck> checks = ImageCheck.findByGroup(this, R.id.ll_stencil_dd);
		stencil.setSingle(checks.get(0).getChecked());
		stencil.setSetPanel(checks.get(1).getChecked() || checks.get(2).getChecked());
		stencil.setCircaPanel(checks.get(3).getChecked());

		// Choosing single drops the built rows, sizes and flags and returns a plain stencilOne
		// type and name; if several cached items have that value the last wins, and if none has it
		// the built stencil is returned unchanged.
		if(stencil.isSingle()){
			List<InvoiceType> serviceCodes = CacheQuery.queryItems(this, 12, 14);
			for(InvoiceType service : serviceCodes){
				if(service.getValue().equals("stencilOne")){
					stencil = new StencilInfo();
					stencil.setStencilType(service.getValue());
					stencil.setStencilName(service.getName());
				}
			}
		}

		this.returnStencilResult(stencil);
	}

	/**
	 * 退回尺寸选择
	 *
	 */
	private void showCustomSection(){
		this.llStencilSize.setVisibility(View.VISIBLE);
		this.llStencilAdd.setVisibility(View.GONE);
	}

	/**
	 * 默认值加载
	 */
	private void loadStencilDetails(){
		// Every section and both type detail areas start hidden so render can reveal just the type
		// section.
		this.llStencilType.setVisibility(View.GONE);
		this.llStencilSize.setVisibility(View.GONE);
		this.llStencilCount.setVisibility(View.GONE);
		this.llStencilAdd.setVisibility(View.GONE);

		this.llStencil_a1.setVisibility(View.GONE);
		this.llStencil_a2.setVisibility(View.GONE);

		this.tvEmpty.setVisibility(View.VISIBLE);
		/**各种参数*/
		List<InvoiceType> serviceCodes = CacheQuery.queryItems(this, 12, 15);
		for (InvoiceType codeInfo : serviceCodes) {
			String codeName = codeInfo.getName();
			String codeValue = codeInfo.getValue();
			if (codeName.equals("teder")){//工艺边
				this.tederValue = Integer.parseInt(codeValue);
			}else if(codeName.equals("xymin")){//最小边长
				this.xymin = Integer.parseInt(codeValue);
			}else if(codeName.equals("xymax")){//最大边长
				this.xymax = Integer.parseInt(codeValue);
			}else if(codeName.equals("gagem")){
				this.gagem = Integer.parseInt(codeValue);
			}else if(codeName.equals("gagen")){
				this.gagen = Integer.parseInt(codeValue);
			}else if(codeName.equals("circa")){
				this.circaNum = Integer.parseInt(codeValue);
			}
		}
		/**显示计算出来的数值*/
 		int lineX = 1;
		// When the board side is below gagem, the default row count is the smallest n with n * x
		// >= gagen, found by truncating then adding 1 if short; e.g. gagen 100 and x 30 give 3,
		// then 90 < 100 makes it 4. A side at or above gagem keeps 1 row.
		if (this.x < this.gagem) {
			lineX = (int) (this.gagen / this.x) ;
			if ((lineX)* this.x < this.gagen) {
				lineX += 1;
			}
		}
		// The same rule applies to the width.
		int lineY = 1;
		if (this.y < this.gagem) {
			lineY = (int) (this.gagen / this.y) ;
			if ((lineY)* this.y < this.gagen) {
				lineY += 1;
			}
		}

		String strX = String.valueOf(lineX);
		String strY = String.valueOf(lineY);
		this.txtNumberX.setText(strX);
		this.txtNumberY.setText(strY);
		// Labels show the rounded single-board length and width beside the row fields.
		this.tvNumberX.setText(super.getString(R.string.tag_stencil_number_s, NumberUtils.round(this.x).toString()));
		this.tvNumberY.setText(super.getString(R.string.tag_stencil_number_s, NumberUtils.round(this.y).toString()));

		// Restores the border choice by position, index 0 for yes and 1 for no; any other saved
		// value leaves the checks as the layout has them.
		List<ImageCheck> borders = ImageCheck.findByGroup(this, R.id.ll_stencil_b0);

		if("yes".equals(this.stencil.getBorder())){
			borders.get(0).setChecked(true);
		}else if("no".equals(this.stencil.getBorder())){
			borders.get(1).setChecked(true);
		}

		// Saved row counts override the computed defaults.
		if(this.stencil.getNumberX() != null){
			this.txtNumberX.setText(this.stencil.getNumberX().toString());
		}

		if(this.stencil.getNumberY() != null){
			this.txtNumberY.setText(this.stencil.getNumberY().toString());
		}

		// The total-count field is refilled only for a saved stencilTwo selection with a count.
		if("stencilTwo".equals(this.stencil.getStencilType()) && (this.stencil.getTotalCount() != null)){
			this.txtTotalCount.setText(this.stencil.getTotalCount().toString());
		}
	}

	/**
	 * 模板信息返回
	 * 
	 * @param stencil 模板信息
	 */
	private void returnStencilResult(StencilInfo stencil){
		// The result code is 1001 rather than RESULT_OK, so the caller has to test for
		// RESULT_CODE_STENCIL to read the extra.
		Intent intent = new Intent();
		intent.putExtra("stencil", stencil);
		super.setResult(PcbOrderStencilActivity.RESULT_CODE_STENCIL, intent);

		super.finish();
	}

	/**
	 * 显示2号模板尺寸选择
	 * 
	 */
	private void showStencilTwoDetail(InvoiceType serviceInfo){
		// Shows the two stencilTwo areas and stays on the type section, where btnConfirm_0 submits
		// the total count.
		this.llStencil_a1.setVisibility(View.VISIBLE);
		this.llStencil_a2.setVisibility(View.VISIBLE);
	}

	/**
	 * 显示3号模板制作
	 * 
	 */
	private void showStencilThreeOptions(InvoiceType serviceInfo){
		// 不选择模板尺寸
		this.llStencil_a1.setVisibility(View.GONE);
		this.llStencil_a2.setVisibility(View.GONE);

		// 隐藏模板选择
		this.llStencilType.setVisibility(View.GONE);
		// 显示模板尺寸
		this.llStencilSize.setVisibility(View.VISIBLE);

		// The values yes and no written here are what computeSizes tests and what
		// buildStencilFromInputs stores as the border; the yes label includes tederValue.
		List<ImageCheck> borders = ImageCheck.findByGroup(this, R.id.ll_stencil_b0);
		borders.get(0).setLabel(super.getString(R.string.text_need_border, this.tederValue));
		borders.get(0).setValue("yes");

		borders.get(1).setLabel(super.getString(R.string.text_need_not));
		borders.get(1).setValue("no");
	}

	/**
	 * 选择1号模板
	 * 
	 */
	private void selectStencilOne(InvoiceType serviceInfo){
		// 不选择模板尺寸
		this.llStencil_a1.setVisibility(View.GONE);
		this.llStencil_a2.setVisibility(View.GONE);

		// The type is returned at once, with no rows, sizes or counts.
		StencilInfo stencil = new StencilInfo();
		stencil.setStencilType(serviceInfo.getValue());
		stencil.setStencilName(serviceInfo.getName());
		this.returnStencilResult(stencil);
	}

	/**
	 * 显示尺寸选择
	 * 
	 * @param numberX 横向数量
	 * @param numberY 纵向数量
	 * @param number 单片数量
	 */
	private void showSetOptions(int numberX, int numberY, BigDecimal number){
		// The first three children of llStencil_c0 are filled by index with length, width and
		// count; further children are left untouched.
		int len = this.llStencil_c0.getChildCount();

		for(int i = 0; i < len; i++){
			TextView tvInfo = (TextView) this.llStencil_c0.getChildAt(i);

			if(i == 0){
				tvInfo.setText(super.getString(R.string.text_length_s, NumberUtils.round(this.x).toString()));
			}else if(i == 1){
				tvInfo.setText(super.getString(R.string.text_width_s, NumberUtils.round(this.y).toString()));
			}else if(i == 2){
				tvInfo.setText(super.getString(R.string.text_count_d, this.count));
			}
		}

		// 判断尺寸
		Object[] size = this.computeSizes();

		// Whether a border was added switches the size rows between vertical and horizontal
		// layout.
		this.llStencil_c1.setOrientation(((Boolean) size[2]) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		int size_len = this.llStencil_c1.getChildCount();

		for(int i = 0; i < size_len; i++){
			TextView tvSize = (TextView) this.llStencil_c1.getChildAt(i);

			if(i == 0){
				tvSize.setText(super.getString(R.string.text_length_s, size[3].toString()));
			}else if(i == 1){
				tvSize.setText(super.getString(R.string.text_width_s, size[4].toString()));
			}
		}

		// 单片数量提示信息
		String info = this.count + " / " + (numberX * numberY) + " = " + number;
		// e.g. count 100 with 2 x 2 rows shows "100 / 4 = " followed by the rounded quantity.
		this.tvStencil_c0.setText(super.getString(R.string.text_seta_s, info));

		// 获取制作数量
		int[] counts = this.findSetCounts(number, true);

		// {0, 0} means no cached value fitted or the lookup failed, and the user stays on the
		// row-count section. Equal counts need no choice, so the row is hidden and the single
		// count is kept in the section's tag for submitCountOrder.
		if(counts[0] == 0 && counts[1] == 0){
			Toast.makeText(this, R.string.prompt_stencil_error, Toast.LENGTH_SHORT).show();
		}else{
			this.llStencilSize.setVisibility(View.GONE);
			this.llStencilCount.setVisibility(View.VISIBLE);

			if(counts[0] != counts[1]){
				this.tvStencil_c1.setVisibility(View.VISIBLE);
				this.llStencil_c2.setVisibility(View.VISIBLE);

				List<ImageCheck> checks = ImageCheck.findByGroup(this, R.id.ll_stencil_c2);
				// Each label shows the set count and that count times the rows per panel, e.g. 10
				// and 10 * 2 * 5 = 100; both start unchecked so the user has to choose.
				checks.get(0).setLabel(super.getString(R.string.text_setb_d, counts[0], counts[0] * numberX * numberY));
				checks.get(0).setValue(String.valueOf(counts[0]));
				checks.get(0).setChecked(false);

				checks.get(1).setLabel(super.getString(R.string.text_setb_d, counts[1], counts[1] * numberX * numberY));
				checks.get(1).setValue(String.valueOf(counts[1]));
				checks.get(1).setChecked(false);
			}else{
				this.tvStencil_c1.setVisibility(View.GONE);
				this.llStencil_c2.setVisibility(View.GONE);

				this.llStencilCount.setTag(counts[0]);
			}
		}

		// The remark is cleared every time this step is entered, even when the lookup failed.
		this.txtStencilRemark.setText("");
	}

	/**
	 * 显示拼板选择
	 * 
	 * @param numberX 横向数量
	 * @param numberY 纵向数量
	 * @param number 单片数量
	 */
	private void showCustomOptions(int numberX, int numberY, BigDecimal number){
		Object[] size = this.computeSizes();
		// Same size display as showSetOptions, written into llStencil_d0.
		this.llStencil_d0.setOrientation(((Boolean) size[2]) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		int size_len = this.llStencil_d0.getChildCount();

		for(int i = 0; i < size_len; i++){
			TextView tvSize = (TextView) this.llStencil_d0.getChildAt(i);

			if(i == 0){
				tvSize.setText(super.getString(R.string.text_length_s, size[3].toString()));
			}else if(i == 1){
				tvSize.setText(super.getString(R.string.text_width_s, size[4].toString()));
			}
		}

		// 单片数量提示信息
		this.tvStencil_d0.setText(super.getString(R.string.text_setc_s, number.toString(), this.circaNum));

		// Four options in fixed order: single with value 0, the two counts from findSetCounts,
		// then circaNum; all start unchecked.
		List<ImageCheck> customs = ImageCheck.findByGroup(this, R.id.ll_stencil_dd);

		customs.get(0).setLabel(super.getString(R.string.text_stencil_single));
		customs.get(0).setValue(String.valueOf(0));
		customs.get(0).setChecked(false);

		// false makes an exact match return the next cached value as the second count; if the
		// lookup fails both set options show 0.
		int[] counts = this.findSetCounts(number, false);

		customs.get(1).setLabel(super.getString(R.string.text_setb_d, counts[0], counts[0] * numberX * numberY));
		customs.get(1).setValue(String.valueOf(counts[0]));
		customs.get(1).setChecked(false);

		customs.get(2).setLabel(super.getString(R.string.text_setb_d, counts[1], counts[1] * numberX * numberY));
		customs.get(2).setValue(String.valueOf(counts[1]));
		customs.get(2).setChecked(false);

		customs.get(3).setLabel(super.getString(R.string.text_setb_d, this.circaNum, this.circaNum * numberX * numberY));
		customs.get(3).setValue(String.valueOf(this.circaNum));
		customs.get(3).setChecked(false);

		// 尺寸选择
		this.llStencilSize.setVisibility(View.GONE);
		// 拼板选择
		this.llStencilAdd.setVisibility(View.VISIBLE); 
	}

	/**
	 * 获取制造数量
	 * 
	 * @param total 全部/单片
	 * @param valueOrSet 数量/拼板
	 * @return 数量
	 */
	private int[] findSetCounts(BigDecimal total, boolean valueOrSet){
		// 小单片 大连拼 制作数量
		int min = 0, max = 0;

		// The walk stops at the first cached value equal to or greater than total, so the pair
		// brackets total when the list is ascending; an empty list returns {0, 0}.
		try{
			// 查询单片制作数量
			List<InvoiceType> codeInfos = CacheQuery.queryItems(this, 10, 11);
			for(int i = 0, len = codeInfos.size(); i < len; i++){
				String codeValue = codeInfos.get(i).getValue();
				// setScale(2) without a rounding mode throws for values with more than two
				// decimals, and BigDecimal.equals also compares scale, so an exact match needs
				// total at scale 2: 10.00 matches 10, but 10.0 would not.
				BigDecimal value = new BigDecimal(codeValue).setScale(2);

				if(total.equals(value)){
					// 数量一致
					min = value.intValue();
					max = value.intValue();

					// For panels the second count becomes the next entry; when the match is the
					// last entry the index error falls to the catch and gives {0, 0}.
					if(!valueOrSet){
						// 如果拼板则进入下一个数量
						codeValue = codeInfos.get(i + 1).getValue();
						max = Integer.parseInt(codeValue);
					}

					break;
				}else if(total.floatValue() < value.floatValue()){
					if(i > 0){
						// 选择上一个作为小单片
						codeValue = codeInfos.get(i - 1).getValue();
						min = Integer.parseInt(codeValue);

						max = value.intValue(); 
					}else{
						// 选择第二个作为大连拼
						min = Integer.parseInt(codeInfos.get(0).getValue());
						max = Integer.parseInt(codeInfos.get(1).getValue());
					}

					break;
				}
			}
		}catch(Exception e){
			// Any parse or index failure, including a one-item list on the index-0 branch, resets
			// both counts, so a half-set pair is never returned.
			min = 0;
			max = 0;
		}

		return new int[] {min, max};
	}

	/**
	 * 构建模板信息，计算尺寸
	 * @return 模板信息
	 */
	private StencilInfo buildStencilFromInputs(){
		// 获取参数
		StencilInfo stencil = new StencilInfo();

		// Requires a checked row in both the type and border groups; get(0) on an empty list
		// throws.
		ImageCheck selected = (ImageCheck) ImageCheck.getCheckedItems(this, R.id.ll_stencil_a0).get(0);
		stencil.setStencilType(selected.getValue());
		stencil.setStencilName(selected.getLabel());

		// 获取工艺边
		selected = (ImageCheck) ImageCheck.getCheckedItems(this, R.id.ll_stencil_b0).get(0);
		stencil.setBorder(selected.getValue());

		// 横向排数
		int lines_x = Integer.parseInt(this.txtNumberX.getText().toString());
		stencil.setNumberX(lines_x);

		// 纵向排数
		int lines_y = Integer.parseInt(this.txtNumberY.getText().toString());
		stencil.setNumberY(lines_y);

		// 判断尺寸
		Object[] size = this.computeSizes();

		// Length and width are whole-panel sizes, border included when chosen.
		stencil.setLength((BigDecimal) size[0]);
		stencil.setWidth((BigDecimal) size[1]);

		return stencil;
	}

	/**
	 * 获取换算的尺寸
	 * 
	 * @return 0-横向,1-纵向,2-是否加工艺边,3-横向显示串,4-纵向显示串
	 */
	private Object[] computeSizes(){
		// 横向排数
		int lines_x = Integer.parseInt(this.txtNumberX.getText().toString());
		// 纵向排数
		int lines_y = Integer.parseInt(this.txtNumberY.getText().toString());

		// 横向尺寸
		BigDecimal size_x = NumberUtils.round(this.x * lines_x);
		// 纵向尺寸
		BigDecimal size_y = NumberUtils.round(this.y * lines_y);

		List<ImageCheck> borders = ImageCheck.getCheckedItems(this, R.id.ll_stencil_b0);
		// Only the first checked border item decides, by the yes or no value set in
		// showStencilThreeOptions.
		boolean addBorder = "yes".equals(borders.get(0).getValue());
		String tips_x = "";
		String tips_y = "";

		if(addBorder){
			// The border adds 2 * tederValue / 10, rounded; e.g. tederValue 5 adds 1. It goes on
			// the shorter side, or on X when equal: X 120 and Y 100 put it on Y, giving 101.
			BigDecimal border = NumberUtils.round((this.tederValue * 2) / 10.0f);

			if(size_x.floatValue() <= size_y.floatValue()){
				size_x = size_x.add(border);
				tips_x = "+" + border + this.getString(R.string.text_technic_border);
			}else{
				size_y = size_y.add(border);
				tips_y = "+" + border + this.getString(R.string.text_technic_border);
			}
		}

		// 组装尺寸显示串
		String sizeShowX = NumberUtils.round(this.x) + "x" + lines_x + tips_x + "=" + size_x;
		// Each string reads board size x rows, any border suffix, then = panel size, e.g. 20x5, +1
		// and the border label, =101.
		String sizeShowY = NumberUtils.round(this.y) + "x" + lines_y + tips_y + "=" + size_y;

		Object[] sizes = new Object[] {size_x, size_y, addBorder, sizeShowX, sizeShowY};
		return sizes;
	}

	/**
	 * 选择模板类型
	 */
	private View.OnClickListener checkClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			ImageCheck check = (ImageCheck) v;
			// getGroup returns an object, unwrapped here; only clicks in the type group act.
			int group = check.getGroup().intValue();

			if(group == R.id.ll_stencil_a0){
				InvoiceType serviceInfo = (InvoiceType) check.getTag();
				
				// stencilTwo and stencilThree open further inputs; every other value, stencilOne
				// included, returns a result at once.
				if("stencilTwo".equals(serviceInfo.getValue())){
					PcbOrderStencilActivity.this.showStencilTwoDetail(serviceInfo);
				}else if("stencilThree".equals(serviceInfo.getValue())){
					PcbOrderStencilActivity.this.showStencilThreeOptions(serviceInfo);
				}else{
					PcbOrderStencilActivity.this.selectStencilOne(serviceInfo);
				}
			}
		}
	};
}
