/*
 * Feedback screen. submitAdvice rejects empty text, asks for confirmation, then disables both
 * buttons and sends command 9102 with the content. render reports the outcome, clears the text
 * only on "success", and re-enables the buttons for every flag. init is empty, so nothing is
 * loaded when the screen opens, and refresh only clears the text.
 */
package com.mivato.jlc.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.StringUtils;

public class AdviceActivity extends BaseActivity {

	private Button mSubmitBt;

	private Button mCancelBt;

	private EditText mContentEt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.advice);

		mContentEt = (EditText) super.findViewById(R.id.txt_content);
		mSubmitBt = (Button) super.findViewById(R.id.btn_submit);
		mSubmitBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submitAdvice();
			}
		});
		mCancelBt = (Button) super.findViewById(R.id.btn_cancel);
		mCancelBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cancel calls finish directly rather than back(), so no TitleHeader popup is
				// dismissed here.
				AdviceActivity.this.finish();
			}
		});
	}

	@Override
	public void init() {
	}

	@Override
	public void render(Object[] params) {
		String flag = (String) params[1];

		if (flag.equals("session_valid")) {
			String result = (String) params[2];
			// Putting the literal first means a null result counts as a failure instead of
			// throwing.
			if ("success".equals(result)) {
				Toast.makeText(this, R.string.advice_submit_success,
						Toast.LENGTH_LONG).show();
				clearContent();
			} else {
				Toast.makeText(this, R.string.advice_submit_fail,
						Toast.LENGTH_SHORT).show();
			}
		} else if (flag.equals("communicate_error")) {
			Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT)
					.show();
		} else {
			Toast.makeText(this, R.string.system_server_error,
					Toast.LENGTH_SHORT).show();
		}
		// This undoes the disabling done in onConfirm for every outcome, including communication
		// and server errors.
		mSubmitBt.setEnabled(true);
		mCancelBt.setEnabled(true);
	}

	@Override
	public void refresh() {
		clearContent();
	}

	private void clearContent() {
		mContentEt.setText("");
	}

	private void submitAdvice() {
		DialogUtils.hideKeyboard(this);
		// The text is captured once here, so the confirm callback sends exactly what was
		// validated, even if the field is edited while the dialog is open.
		final String content = mContentEt.getText().toString();
		if (StringUtils.isEmpty(content)) {
			Toast.makeText(this, R.string.prompt_advice_null, Toast.LENGTH_SHORT)
					.show();
			mContentEt.requestFocus();
			return;
		}

		DialogUtils.showConfirm(this, R.string.confirm_submit_advice,
				new ConfirmCallback() {
					@Override
					public void onConfirm(Context context) {
						// Disabling both buttons blocks a second submission or leaving the screen
						// until render runs.
						mSubmitBt.setEnabled(false);
						mCancelBt.setEnabled(false);

						ServerRequest request = new ServerRequest(9102, 1002);
						request.put("content", content);
						RequestDispatcher.dispatch(AdviceActivity.this, request);
					}
				});
	}

}
