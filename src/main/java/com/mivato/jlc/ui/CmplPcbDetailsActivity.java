/*
 * Shows one complaint, fetched with the complainId and complainType intent extras, and lets the
 * user submit a judge option for it. init sends request 5104, and render fills the complaint,
 * reply and judge sections from the returned ComplainDetail. Each judge option button leads
 * through optionClickListener and submitJudge to request 5105. A successful 5105 makes render call
 * refresh, which runs init again, so the page reloads while the loading dialog stays up and
 * navigation stays disabled.
 */
package com.mivato.jlc.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.ComplainDetail;
import com.mivato.jlc.entity.InvoiceType;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.logic.CacheQuery;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.DateUtils;
import com.mivato.jlc.util.utils.StringUtils;

import java.util.List;

/**
 * <p>投诉PCB信息的详细界面对应的Activity。
 */
public class CmplPcbDetailsActivity extends BaseActivity {
	
	/**
	 * Hidden when the complaint has no reply time; shown otherwise.
	 */
	private TableLayout replyTable;
	
	private LinearLayout judgeLayout;
	
	private LinearLayout replyLayout;
	
	private LinearLayout judgeOptionsLayout;
	
	private TextView judgeNoteView;
	
	private TextView judgeInfoView;
	
	/**
	 * This row and replyLayout are shown one at a time: the row shows "--" when the reply text is
	 * empty, and the layout holds one item per reply otherwise.
	 */
	private TableRow replyInfoRow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.cmpl_pcb_details);
		
		this.replyTable = (TableLayout) super.findViewById(R.id.tl_complain_reply);
		this.replyInfoRow = (TableRow) super.findViewById(R.id.tr_reply_info);
		this.replyLayout = (LinearLayout) super.findViewById(R.id.ll_reply_info);
		this.judgeLayout = (LinearLayout) super.findViewById(R.id.ll_complain_judge);
		this.judgeOptionsLayout = (LinearLayout) super.findViewById(R.id.ll_judge_info);
		this.judgeNoteView = (TextView) super.findViewById(R.id.tv_judge_note);
		this.judgeInfoView = (TextView) super.findViewById(R.id.tv_judge_info);
		
		this.init();
	}

	@Override
	public void init() {
		
		Intent intent = super.getIntent();
		
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		
		ServerRequest serverRequest = new ServerRequest(5104, 1002);
		// Both extras must be decimal integer strings, because Integer.parseInt throws
		// NumberFormatException on anything else, including null.
		serverRequest.put("complainId", Integer.parseInt(intent.getStringExtra("complainId")));
		serverRequest.put("complainType", Integer.parseInt(intent.getStringExtra("complainType")));
		
		RequestDispatcher.dispatch(this, serverRequest);
	}

	@Override
	public void render(Object[] data) {
		
		// Only a successful 5105 sets this, and at the end of render it chooses between reloading
		// and ending the loading state.
		boolean needRefresh = false;
		int svrNo = (Integer) data[0];
		String flag = (String) data[1];
		
		// 数据处理。
		if (flag.equals("session_valid")) {
			if (svrNo == 5104) {
				
				ComplainDetail complainDetail = (ComplainDetail) data[2];
				
				TextView fileNameView = (TextView) super.findViewById(R.id.tv_file_name);
				// This field shows the order's facilitator.
				fileNameView.setText(complainDetail.getOrder().getFacilitator());
				
				TextView orderDateView = (TextView) super.findViewById(R.id.tv_order_date);
				orderDateView.setText(DateUtils.format(complainDetail.getOrder().getCreateTime(), "yyyy-MM-dd HH:mm"));
				
				TextView subjectView = (TextView) super.findViewById(R.id.tv_complain_subject);
				subjectView.setText(complainDetail.getSubject());
				
				TextView complainTimeView = (TextView) super.findViewById(R.id.tv_complain_time);
				complainTimeView.setText(DateUtils.format(complainDetail.getComplainTime(), "yyyy-MM-dd HH:mm"));
				
				TextView complainContentView = (TextView) super.findViewById(R.id.tv_complain_content);
				complainContentView.setText(complainDetail.getContent());
				
				TextView linkerNameView = (TextView) super.findViewById(R.id.tv_linker_name);
				linkerNameView.setText(complainDetail.getLinkerName());
				
				TextView linkerPhoneView = (TextView) super.findViewById(R.id.tv_linker_phone);
				linkerPhoneView.setText(complainDetail.getLinkerPhone());
				
				TextView complainStatusView = (TextView) super.findViewById(R.id.tv_complain_status);
				complainStatusView.setText(complainDetail.getStatus());
				
				final TextView attachView = (TextView) super.findViewById(R.id.tv_complain_attach);
				// The label is wrapped in an underline tag so that it looks like a link.
				attachView.setText(Html.fromHtml("<u>" + super.getString(R.string.text_view_attach) + "</u>"));
				attachView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(CmplPcbDetailsActivity.this, AttachActivity.class);
						intent.putExtra("attachType", 1001);
						// The attachment screen receives the complaint id as an int, together with
						// attach type 1001.
						intent.putExtra("attachNumber", Integer.parseInt(CmplPcbDetailsActivity.this.getIntent().getStringExtra("complainId")));
						CmplPcbDetailsActivity.this.startActivity(intent);
					}
				});
				
				// A reply time marks that a reply exists; without one the whole reply table is
				// hidden.
				if (complainDetail.getReplyTime() != null) {
					
					this.replyTable.setVisibility(View.VISIBLE);
					
					TextView replyTimeView = (TextView) super.findViewById(R.id.tv_reply_time);
					replyTimeView.setText(DateUtils.format(complainDetail.getReplyTime(), "yyyy-MM-dd HH:mm"));
					
					if (StringUtils.isEmpty(complainDetail.getReplyContent())) {
						this.replyInfoRow.setVisibility(View.VISIBLE);
						this.replyLayout.setVisibility(View.GONE);
						TextView replyContentView = (TextView) super.findViewById(R.id.tv_reply_content);
						replyContentView.setText("--");
					} else {
						this.replyLayout.setVisibility(View.VISIBLE);
						this.replyInfoRow.setVisibility(View.GONE);
						// Clearing first stops a reload from stacking the old replies under the
						// new ones.
						this.replyLayout.removeAllViews();
						
						// Replies are separated by a double break tag, and each piece starts with
						// a 19-character time: a 30-character piece gives characters 0 to 18 as
						// the time and the remaining 11, trimmed, as the text.
						String[] contentItems = complainDetail.getReplyContent().split("<br/><br/>");
						for (String contentItem : contentItems) {
							LinearLayout replyItem = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.cmpl_pcb_details_reply, null);
							this.replyLayout.addView(replyItem);
							TextView timeTextView = (TextView) replyItem.findViewById(R.id.tv_time);
							timeTextView.setText(contentItem.substring(0, 19));
							TextView contentTextView = (TextView) replyItem.findViewById(R.id.tv_content);
							contentTextView.setText(contentItem.substring(19).trim());
						}	
					}
				} else {
					this.replyTable.setVisibility(View.GONE);
				}
				
				// An empty judge hides the section, "valid" offers choices, and any other value is
				// a judge already given and is shown as plain text.
				if (StringUtils.isNotEmpty(complainDetail.getJudge())) {
					
					this.judgeLayout.setVisibility(View.VISIBLE);
					
					if ("valid".equals(complainDetail.getJudge())) {
						this.judgeOptionsLayout.setVisibility(View.VISIBLE);
						this.judgeInfoView.setVisibility(View.GONE);
						this.judgeNoteView.setText(R.string.note_your_judge);
						
						// Old rows are removed first so that a reload does not duplicate the
						// options.
						this.judgeOptionsLayout.removeAllViews();
						// The choices come from CacheQuery, not from the 5104 response.
						List<InvoiceType> options = CacheQuery.queryItems(this, 10, 28);
						int optionCount = options.size();
						
						for (int i = 0 ; i < optionCount ; i++) {
							LinearLayout jugdeOptionItem = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.cmpl_pcb_details_item, null);
							this.judgeOptionsLayout.addView(jugdeOptionItem);
							
							InvoiceType queryItem = options.get(i);
							
							TextView labelView = (TextView) jugdeOptionItem.findViewById(R.id.tv_label);
							Button chooseView = (Button) jugdeOptionItem.findViewById(R.id.btn_choose);
							
							labelView.setText(queryItem.getLabel());
							// The option is stored as the button's tag so that the one shared
							// listener can tell which choice was pressed.
							chooseView.setTag(queryItem);
							chooseView.setOnClickListener(this.optionClickListener);
							
							// A separator goes between rows but not after the last one, so 3
							// options give 2 lines.
							if (i < optionCount - 1) {
								LinearLayout jugdeOptionLine = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.cmpl_pcb_details_line, null);
								this.judgeOptionsLayout.addView(jugdeOptionLine);
							}
						}
					} else {
						this.judgeOptionsLayout.setVisibility(View.GONE);
						this.judgeInfoView.setVisibility(View.VISIBLE);
						this.judgeNoteView.setText(R.string.label_your_judge);
						this.judgeInfoView.setText(complainDetail.getJudge());
					}
				} else {
					this.judgeLayout.setVisibility(View.GONE);
				}
			} else if (svrNo == 5105) {
				String result = (String) data[2];
				if (result.equals("success")) {
					Toast.makeText(CmplPcbDetailsActivity.this, R.string.note_submit_success, Toast.LENGTH_SHORT).show();
					needRefresh = true;
				} else {
					// On failure the result string itself is shown as the message.
					Toast.makeText(CmplPcbDetailsActivity.this, result, Toast.LENGTH_SHORT).show();
					needRefresh = false;
				}
			}
		} else {
			if (flag.equals("communicate_error")) {
				Toast.makeText(CmplPcbDetailsActivity.this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(CmplPcbDetailsActivity.this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
			}
		}
		
		// refresh calls init, which shows the loading dialog again, so the loading state and the
		// disabled navigation carry straight into the reload.
		if (needRefresh) {
			this.refresh();
		} else {
			TitleHeader.setNavigationEnabled(this, null, true);
			DialogUtils.hideLoading(this);
		}
	}
	
	@Override
	public void refresh() {
		
		this.init();
	}
	
	private OnClickListener optionClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Reads the InvoiceType that render attached to the pressed button.
			final InvoiceType option = (InvoiceType) v.getTag();
			CmplPcbDetailsActivity.this.submitJudge(option);
		}
	};
	
	/**
	 * Asks for confirmation first; only onConfirm disables navigation, shows loading and sends
	 * 5105 with the same complaint id and type as init, plus the code of the chosen option.
	 */
	private void submitJudge(final InvoiceType option) {
		
		DialogUtils.showConfirm(this, R.string.confirm_submit, new ConfirmCallback() {
			
			@Override
			public void onConfirm(Context context) {
				TitleHeader.setNavigationEnabled(CmplPcbDetailsActivity.this, null, false);
				DialogUtils.showLoading(CmplPcbDetailsActivity.this);
				
				ServerRequest serverRequest = new ServerRequest(5105, 1002);
				
				Intent intent = CmplPcbDetailsActivity.this.getIntent();
				
				serverRequest.put("complainId", Integer.parseInt(intent.getStringExtra("complainId")));
				serverRequest.put("complainType", Integer.parseInt(intent.getStringExtra("complainType")));
				serverRequest.put("complainJudge", option.getCode());
				
				RequestDispatcher.dispatch(CmplPcbDetailsActivity.this, serverRequest);
			}
		});
	}
}
