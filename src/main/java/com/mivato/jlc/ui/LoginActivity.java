/*
 * Runs the login screen, which offers a username-and-password form and a phone form that signs in
 * with a code requested by the send button, switched by normalRadio. The login button picks
 * loginByUsername, loginByCustomer or loginByPhone from normalLogin and showingCustomers; each
 * checks its fields, shows one shared progress dialog and hands a ServerRequest to
 * RequestDispatcher. Replies come back through render, which opens MainActivity on "success",
 * swaps the form for a list of customer codes on "existed", and otherwise shows a message and may
 * demand an image code. The flags showingCustomers and imageCodeRequired are read by render,
 * onResume and back to decide which image-code row is visible, and imageKey from the last image
 * reply travels with the next login request.
 */
package com.mivato.jlc.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.data.PreferenceUtil;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.DensityUtils;
import com.mivato.jlc.util.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LoginActivity extends BaseActivity {

	// 手机验证码
	private boolean normalLogin;// 是否为用户名密码登录
	/**
	 * Trimmed phone and code as last read by loginByPhone.
	 */
	private String phoneNumber;
	private String verifyCode;
	private Button sendButton;
	private EditText phoneInput;
	private EditText codeInput;
	private RadioButton normalRadio;
	private LinearLayout normalLoginBox;
	private LinearLayout dynamicLoginBox;
	/**
	 * Created by render whenever a send reply reports a nonzero number of seconds.
	 */
	private CountDownTimer countDownTimer;

	private LinearLayout loginBox;
	private LinearLayout customerBox;
	private LinearLayout customersLayout;
	private LinearLayout customerPasswordBox;
	/**
	 * One radio per customer code, rebuilt by showCustomers and emptied by back; loginByCustomer
	 * reads the checked one's tag.
	 */
	private List<RadioButton> customerButtons;
	/**
	 * Code of the checked customer radio; loginByPhone sends it as customerCode, so it is null
	 * before any list is shown and empty after back.
	 */
	private String selectedCustomerCode;
	private EditText customerPasswordInput;

	private ProgressDialog progressDialog;
	private Button loginButton;
	private Button findPwdButton;
	private Button registerButton;

	private EditText usernameInput;
	private EditText passwordInput;
	private ImageView imageCodeView;
	private ImageView imageCodeManyView;
	private EditText imageCodeInput;
	private EditText imageCodeManyInput;

	private String username;
	private String password;
	/**
	 * Key that came with the last image reply; login requests send it beside the typed code only
	 * while imageCodeRequired is true.
	 */
	private String imageKey;
	private String imageCodeText;

	private boolean showingCustomers;// 是否显示了客户信息
	private boolean imageCodeRequired = false;// 是否需要验证码

	/**
	 * Shared by both image-code views and the find-password and register buttons; tapping either
	 * image fetches a fresh picture, the buttons open their activities.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.image_code:
				case R.id.image_code_many:
					requestImageCode();
					break;
				case R.id.btn_find_pwd:
					startActivity(new Intent(LoginActivity.this,
							RetrievePwdActivity.class));
					break;
				case R.id.btn_register:
					startActivity(new Intent(LoginActivity.this,
							RegisterActivity.class));
					break;
				default:
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.login);

		loginButton = (Button) super.findViewById(R.id.btn_login);
		sendButton = (Button) super.findViewById(R.id.btn_send);
		findPwdButton = (Button) super.findViewById(R.id.btn_find_pwd);
		registerButton = (Button) super.findViewById(R.id.btn_register);
		customersLayout = (LinearLayout) super.findViewById(R.id.ll_customers);
		customerPasswordBox = (LinearLayout) super
				.findViewById(R.id.ll_customer_password);
		normalLoginBox = (LinearLayout) super.findViewById(R.id.ll_login_normal);
		dynamicLoginBox = (LinearLayout) super
				.findViewById(R.id.ll_login_dynamic);
		loginBox = (LinearLayout) super.findViewById(R.id.ll_login_box);
		customerBox = (LinearLayout) super.findViewById(R.id.ll_customer_box);
		normalRadio = (RadioButton) super.findViewById(R.id.rb_normal);
		usernameInput = (EditText) super.findViewById(R.id.et_user_name);
		passwordInput = (EditText) super.findViewById(R.id.et_password);
		imageCodeInput = (EditText) super.findViewById(R.id.et_image_code);
		imageCodeManyInput = (EditText) super.findViewById(R.id.et_image_code_many);
		phoneInput = (EditText) super.findViewById(R.id.et_phone_number);
		codeInput = (EditText) super.findViewById(R.id.et_code);
		customerPasswordInput = (EditText) super
				.findViewById(R.id.et_customer_password);
		loginButton = (Button) super.findViewById(R.id.btn_login);
		imageCodeView = (ImageView) super.findViewById(R.id.image_code);
		imageCodeManyView = (ImageView) super.findViewById(R.id.image_code_many);

		findPwdButton.setOnClickListener(clickListener);
		registerButton.setOnClickListener(clickListener);
		imageCodeView.setOnClickListener(clickListener);
		imageCodeManyView.setOnClickListener(clickListener);
		// Username mode has two steps: the first press sends the typed credentials, and once
		// render has shown customer codes the next press logs in with the chosen code.
		loginButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (normalLogin) {
					if (showingCustomers) {
						loginByCustomer();
					} else {
						loginByUsername();
					}
				} else {
					loginByPhone();
				}
			}
		});

		// Fires on both checking and unchecking, so unchecking normalRadio switches to phone mode
		// and swaps which login box is visible.
		normalRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button,
			                             boolean normal) {
				normalLogin = normal;
				normalLoginBox.setVisibility(normal ? View.VISIBLE
						: View.GONE);
				dynamicLoginBox.setVisibility(!normal ? View.VISIBLE
						: View.GONE);
			}

		});

		sendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String phone = phoneInput.getText().toString();
				if (StringUtils.isEmpty(phone)) {
					phoneInput.requestFocus();
					Toast.makeText(LoginActivity.this,
							R.string.prompt_phone_number, Toast.LENGTH_SHORT)
							.show();
				} else {
					// The button is greyed at once, before any reply; the countdown's onFinish in
					// render restores its look.
					v.setBackgroundResource(R.drawable.btn_corner_gray_send);
					((Button) v).setTextColor(getResources().getColor(
							R.color.gray_16));
					// Asks for a code of verify type "dynamic_login" for the entered phone; no
					// progress dialog is shown for this request.
					ServerRequest serverRequest = new ServerRequest(
							6010,
							1002);
					serverRequest.put("vertifyType", "dynamic_login");
					serverRequest.put("phoneNumber", phone);
					RequestDispatcher.dispatch(LoginActivity.this, serverRequest);
				}
			}
		});

		// 加载已经存储的登录信息
		Map<String, String> loginInfo = PreferenceUtil.getLoginInfo(this);
		usernameInput.setText(loginInfo.get("username"));
		passwordInput.setText(loginInfo.get("password"));
		// The phone number is kept under its own preference key, apart from the saved user name
		// and password.
		phoneInput.setText(PreferenceUtil.getValue(this, "phone_number"));

		// init runs last because it touches dynamicLoginBox, which must already be found.
		this.init();
	}

	// 初始化界面数据
	@Override
	public void init() {
		// Starts in username mode with no customer list and the phone box hidden; only a later
		// check change on normalRadio alters the mode.
		this.showingCustomers = false;
		this.normalLogin = true;
		this.dynamicLoginBox.setVisibility(View.GONE);
	}

	/**
	 * 请求验证码
	 */
	private void requestImageCode() {
		// The request has no fields; it is sent on tapping an image view and from render whenever
		// an image code becomes required.
		ServerRequest request = new ServerRequest(
				1007, 1001);
		RequestDispatcher.dispatch(this, request);
	}

	@Override
	protected void onResume() {
		// Restores the image-code row on return, using the customer list's row while that list is
		// shown and the form's row otherwise.
		if (showingCustomers) {
			super.findViewById(R.id.ll_many_image_code).setVisibility(
					imageCodeRequired ? View.VISIBLE : View.GONE);
		} else {
			super.findViewById(R.id.ll_image_code).setVisibility(
					imageCodeRequired ? View.VISIBLE : View.GONE);
		}
		super.onResume();
	}

	@Override
	public void render(Object[] pObjects) {
		// pObjects[0] holds the message type that selects the branch; the later slots differ per
		// type.
		int messageType = (Integer) pObjects[0];
		if (1001 == messageType) {
			// String.valueOf turns a null flag into "null", which falls through to the last branch
			// and is shown as is.
			String flag = String.valueOf(pObjects[1]);
			if ("success".equals(flag)) { // 登陆成功
				Intent intent = new Intent(this, MainActivity.class);
				// Clearing the top and finishing removes the login screen, so back from
				// MainActivity does not return here.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("START-INIT", "yes");
				super.startActivity(intent);
				finish();
			} else if ("existed".equals(flag)) { // 存在
				@SuppressWarnings("unchecked")
				List<String> customers = (List<String>) pObjects[2];
				// A null or empty list leaves the form as it was, with no message.
				if (customers != null && customers.size() > 0) {
					showingCustomers = true;
					// The customer list starts without an image code, even if the form needed one.
					imageCodeRequired = false;
					showCustomers(customers);
				}
			} else if ("noexist".equals(flag)) { // 不存在
				// A new image is fetched and required; focus goes to the image field of whichever
				// form is showing.
				requestImageCode();
				this.imageCodeRequired = true;
				if (showingCustomers) {
					imageCodeManyInput.requestFocus();
				} else {
					imageCodeInput.requestFocus();
				}
				Toast.makeText(this, super.getString(R.string.image_code_note),
						Toast.LENGTH_SHORT).show();
			} else if ("fail".equals(flag)) {
				requestImageCode();
				this.imageCodeRequired = true;
				Toast.makeText(this, R.string.login_fail, Toast.LENGTH_SHORT)
						.show();
			} else {
				// For any other flag the image is refreshed only if one was already required;
				// "forbid" and "error" become localized messages and any other flag text is shown
				// raw.
				if (imageCodeRequired)
					requestImageCode();

				if ("forbid".equals(flag)) {
					flag = getString(R.string.login_fail);
				} else if ("error".equals(flag)) {
					flag = getString(R.string.communicate_error);
				}
				Toast.makeText(this, flag, Toast.LENGTH_SHORT).show();
			}
		} else if (1002 == messageType) {
			// Handles "success" and "existed" as type 1001 does, except imageCodeRequired is left
			// untouched; every other flag falls back to login_fail, with "forbid" mapped to
			// login_fail_dynamic instead.
			String flag = String.valueOf(pObjects[1]);
			if ("success".equals(flag)) { // 登陆成功
				Intent intent = new Intent(this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("START-INIT", "yes");
				super.startActivity(intent);
				finish();
			} else if ("existed".equals(flag)) { // 存在
				@SuppressWarnings("unchecked")
				List<String> customers = (List<String>) pObjects[2];
				if (customers != null && customers.size() > 0) {
					showingCustomers = true;
					showCustomers(customers);
				}
			} else {
				String message = getString(R.string.login_fail);

				if ("forbid".equals(flag)) {
					message = getString(R.string.login_fail_dynamic);
				} else if ("error".equals(flag)) {
					message = getString(R.string.communicate_error);
				}

				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			}
		} else if (messageType == 6010) {// 动态验证码回复

			String flag = (String) pObjects[1];
			String message;
			if (flag.equals("session_valid")) {
				// On "session_valid" slot 2 holds a message: "success" is replaced by a localized
				// text, anything else is shown as received.
				message = (String) pObjects[2];
				if ("success".equals(message)) {
					message = getString(R.string.phone_vertify_success);
					Toast.makeText(LoginActivity.this, message,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(LoginActivity.this, message,
							Toast.LENGTH_SHORT).show();
				}

				// Slot 3 is a number of seconds: 0 re-enables the button at once, otherwise a
				// timer of seconds*1000 ms ticks each second; for 60 it runs 60000 ms and each
				// tick shows the remaining whole seconds in the label.
				Long seconds = (Long) pObjects[3];
				if (seconds == 0) {
					sendButton.setEnabled(true);
				} else {
					countDownTimer = new CountDownTimer(seconds * 1000, 1000) {

						@Override
						public void onTick(long millisUntilFinished) {
							// Each tick re-applies the disabled grey look, since onFinish is the
							// only place that undoes it.
							sendButton.setEnabled(false);
							sendButton.setText("重发("
									+ millisUntilFinished / 1000
									+ ")");
							sendButton
									.setBackgroundResource(R.drawable.btn_corner_gray_send);
							sendButton.setTextColor(getResources().getColor(
									R.color.gray_16));
						}

						@Override
						public void onFinish() {
							sendButton.setEnabled(true);
							sendButton.setText(getResources().getString(
									R.string.label_get_verify_code));
							sendButton.setTextColor(getResources().getColor(
									R.color.gray_13));
							// With the background drawable cleared, padding is set explicitly: 6
							// dp left and right, 3 dp top and bottom, converted to pixels.
							sendButton.setBackgroundDrawable(null);
							int sidePadding = DensityUtils.dpToPx(
									LoginActivity.this,
									6);
							int bottomPadding = DensityUtils.dpToPx(LoginActivity.this, 3);
							sendButton.setPadding(sidePadding, bottomPadding,
									sidePadding, bottomPadding);
						}
					};
					countDownTimer.start();
				}

			} else if (flag.equals("communicate_error")) {
				message = getString(R.string.communicate_error);
				Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(LoginActivity.this, R.string.system_server_error,
						Toast.LENGTH_SHORT).show();
			}
		} else if (1007 == messageType) {
			// Slot 2 carries the image bytes and slot 3 the key to send with the typed code.
			byte[] bytes = (byte[]) pObjects[2];
			imageKey = (String) pObjects[3];
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0,
					bytes.length);
			// The picture goes to the image view of the form being shown.
			if (showingCustomers) {
				imageCodeManyView.setImageBitmap(bitmap);
			} else {
				imageCodeView.setImageBitmap(bitmap);
			}
		}

		// After every reply the visible image-code row is brought in line with the flags, as in
		// onResume.
		if (showingCustomers) {
			super.findViewById(R.id.ll_many_image_code).setVisibility(
					imageCodeRequired ? View.VISIBLE : View.GONE);
		} else {
			super.findViewById(R.id.ll_image_code).setVisibility(
					imageCodeRequired ? View.VISIBLE : View.GONE);
		}

		// The progress dialog is cancelled after any reply, including image and send replies.
		if (progressDialog != null) {
			progressDialog.cancel();
		}
	}

	/**
	 * Hides the login form and lays the codes out two per row in customersLayout, preselecting the
	 * first; calling it again rebuilds the list from scratch.
	 */
	private void showCustomers(List<String> customers) {
		customerButtons = new ArrayList<RadioButton>();
		loginBox.setVisibility(View.GONE);
		customerBox.setVisibility(View.VISIBLE);

		LayoutParams wp = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		final LayoutParams lineParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(this, 1));

		// Tapping an item toggles its radio, but a checked radio stays checked, so a choice cannot
		// be cleared by tapping.
		OnClickListener itemClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewGroup viewGroup = (ViewGroup) v;
				RadioButton customerRadio = (RadioButton) viewGroup
						.findViewById(R.id.rb_value);
				if (customerRadio.isChecked()) {// 单选不能取消
					for (int i = 0; i < customerButtons.size(); i++) {
						if (customerButtons.get(i).isChecked()) {
							customerRadio.setChecked(true);
						}
					}
				} else {
					customerRadio.setChecked(!customerRadio.isChecked());
				}
			}
		};
		// Keeps a single selection: checking a radio records its tag as selectedCustomerCode,
		// unchecks every radio including itself, then checks it again.
		OnCheckedChangeListener checkedListener = new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
			                             boolean isChecked) {
				if (isChecked) {// 单选
					selectedCustomerCode = String.valueOf(buttonView.getTag());
					for (int i = 0; i < customerButtons.size(); i++) {
						customerButtons.get(i).setChecked(false);
					}
					buttonView.setChecked(isChecked);
				} else {
					buttonView.setChecked(isChecked);
				}
			}
		};

		customersLayout.removeAllViews();
		LinearLayout lineLayout = null;
		for (int i = 0; i < customers.size(); i++) {
			String customerCode = customers.get(i);
			// Even indexes open a new row followed by a 1 dp divider, so five codes give rows of
			// two, two and one.
			if (i % 2 == 0) {
				// 偶数为新行
				View lineView = new View(this);
				lineView.setLayoutParams(lineParams);
				lineView.setBackgroundColor(super.getResources().getColor(
						R.color.gray_5));
				lineLayout = new LinearLayout(this);
				customersLayout.addView(lineLayout, wp);
				customersLayout.addView(lineView);
			}

			((ScrollView) customersLayout.getParent())
					.setLayoutParams(new LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT));

			// The ScrollView around customersLayout is set to MATCH_PARENT on every pass; at the
			// seventh code the list is measured with unconstrained specs and that height plus 2 px
			// is set on the ScrollView instead, with vertical scrolling enabled on the list.
			if (i == 6) {
				// 设置显示高度
				int w = View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED);
				int h = View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED);
				customersLayout.measure(w, h);
				int height = customersLayout.getMeasuredHeight() + 2;// 偏移

				LayoutParams params = new LayoutParams(
						LayoutParams.MATCH_PARENT, height);
				((ScrollView) customersLayout.getParent())
						.setLayoutParams(params);
				customersLayout.setVerticalScrollBarEnabled(true);
			}

			LayoutParams dp = new LayoutParams(0,
					LayoutParams.WRAP_CONTENT);
			// Zero width with weight 1 splits a row evenly between two items, and a lone last item
			// fills its row.
			dp.weight = 1;

			View v = LayoutInflater.from(this).inflate(R.layout.radio_item, null);
			v.setBackgroundDrawable(null);
			v.setPadding(0, DensityUtils.dpToPx(this, 8), 0, DensityUtils.dpToPx(this, 8));
			v.setLayoutParams(dp);
			TextView tvTitle = (TextView) v.findViewById(R.id.tv_label);
			RadioButton rb = (RadioButton) v.findViewById(R.id.rb_value);

			tvTitle.setText(customerCode);
			rb.setChecked(false);
			// The first code is checked and selected up front, so a freshly shown list always has
			// a selection.
			if (i == 0) {
				selectedCustomerCode = customers.get(i);
				rb.setChecked(true);
			}
			v.setOnClickListener(itemClickListener);
			// The tag carries the code that the checked listener and loginByCustomer read back.
			rb.setTag(customers.get(i));
			rb.setOnCheckedChangeListener(checkedListener);
			customerButtons.add(rb);
			lineLayout.addView(v);
		}

		// The customer password field shows only in username mode; in phone mode the chosen code
		// goes out with loginByPhone.
		if (normalLogin)
			customerPasswordBox.setVisibility(View.VISIBLE);
	}

	@Override
	public void refresh() {

	}

	/**
	 * 监听返回按钮，当在显示客户信息界面时表示单击返回按钮后返回首界面
	 */
	@Override
	public boolean back() {
		// In the customer list, back returns to the login form and drops the selection; otherwise
		// it shows the exit dialog.
		if (showingCustomers) {
			showingCustomers = false;
			if (normalLogin) {
				// Only username mode restores the form's image-code row; both modes hide the
				// customer views and show the form.
				super.findViewById(R.id.ll_image_code).setVisibility(
						imageCodeRequired ? View.VISIBLE : View.GONE);
				customerBox.setVisibility(View.GONE);
				customerPasswordBox.setVisibility(View.GONE);
				loginBox.setVisibility(View.VISIBLE);
			} else {
				customerBox.setVisibility(View.GONE);
				customerPasswordBox.setVisibility(View.GONE);
				loginBox.setVisibility(View.VISIBLE);
			}
			// Cleared so a later phone login sends an empty customerCode.
			selectedCustomerCode = "";
			customerButtons.clear();
		} else {
			DialogUtils.exit(this);
		}
		return true;
	}

	/**
	 * 用户名密码登陆
	 */
	private void loginByUsername() {
		// Fields are trimmed and checked in order user name, password, image code; the first
		// missing one gets focus and a toast, and nothing is sent.
		username = usernameInput.getText().toString().trim();
		password = passwordInput.getText().toString().trim();
		imageCodeText = imageCodeInput.getText().toString().trim();

		if (TextUtils.isEmpty(username)) {
			usernameInput.requestFocus();
			Toast.makeText(LoginActivity.this, getString(R.string.username_note),
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (TextUtils.isEmpty(password)) {
			passwordInput.requestFocus();
			Toast.makeText(this, getString(R.string.password_note),
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (imageCodeRequired && TextUtils.isEmpty(imageCodeText)) {
			imageCodeInput.requestFocus();
			Toast.makeText(this, getString(R.string.image_code_note1),
					Toast.LENGTH_SHORT).show();
			return;
		}

		// One non-cancelable dialog is created lazily and reused by all three login paths; render
		// cancels it.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(LoginActivity.this);
			progressDialog.setCancelable(false);
		}
		progressDialog.setMessage(getString(R.string.login_wait));
		progressDialog.show();

		ServerRequest request = new ServerRequest(
				1001,
				1001);
		request.put("username", username);
		request.put("password", password);
		// Image key and code are added only while required, matching the flag render set.
		if (imageCodeRequired) {
			request.put("imageKey", imageKey);
			request.put("imageCode", imageCodeText);
		}
		RequestDispatcher.dispatch(this, request);
	}

	/**
	 * 动态验证码登陆
	 */
	protected void loginByPhone() {
		// Needs only phone and code, with no image check; selectedCustomerCode goes along as
		// customerCode.
		phoneNumber = phoneInput.getText().toString().trim();
		verifyCode = codeInput.getText().toString().trim();

		if (TextUtils.isEmpty(phoneNumber)) {
			phoneInput.requestFocus();
			Toast.makeText(this, getString(R.string.prompt_link_mobile),
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (TextUtils.isEmpty(verifyCode)) {
			codeInput.requestFocus();
			Toast.makeText(this, getString(R.string.prompt_vertify),
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (progressDialog == null) {
			progressDialog = new ProgressDialog(LoginActivity.this);
			progressDialog.setCancelable(false);
		}
		progressDialog.setMessage(getString(R.string.login_wait));
		progressDialog.show();

		ServerRequest request = new ServerRequest(
				1002,
				1001);
		request.put("phoneNumber", phoneNumber);
		request.put("code", verifyCode);
		request.put("customerCode", selectedCustomerCode);
		RequestDispatcher.dispatch(this, request);
	}

	/**
	 * 自己选择客户信息登陆
	 */
	protected void loginByCustomer() {
		// Scans every radio and keeps the last checked one's tag; if none is checked the earlier
		// selection stays.
		for (int i = 0; i < customerButtons.size(); i++) {
			if (customerButtons.get(i).isChecked()) {
				selectedCustomerCode = (String) customerButtons.get(i).getTag();
			}
		}

		String customerPassword = customerPasswordInput.getText().toString().trim();
		// The image code is read from the customer list's field, not the form's.
		imageCodeText = imageCodeManyInput.getText().toString().trim();
		if (TextUtils.isEmpty(selectedCustomerCode)) {
			Toast.makeText(LoginActivity.this, getString(R.string.prompt_customer_code),
					Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(customerPassword)) {
			customerPasswordInput.requestFocus();
			Toast.makeText(LoginActivity.this, getString(R.string.password_note),
					Toast.LENGTH_SHORT).show();
		} else if (imageCodeRequired && TextUtils.isEmpty(imageCodeText)) {
			imageCodeManyInput.requestFocus();
			Toast.makeText(this, getString(R.string.image_code_note1),
					Toast.LENGTH_SHORT).show();
		} else {

			if (progressDialog == null) {
				progressDialog = new ProgressDialog(LoginActivity.this);
				progressDialog.setCancelable(false);
			}
			progressDialog.setMessage(getString(R.string.login_wait));
			progressDialog.show();

			ServerRequest request = new ServerRequest(
					1001,
					1001);
			// The chosen code is sent as the user name with the customer password, in the same
			// request shape as loginByUsername.
			request.put("username", selectedCustomerCode);
			request.put("password", customerPassword);
			if (imageCodeRequired) {
				request.put("imageKey", imageKey);
				request.put("imageCode", imageCodeText);
			}
			RequestDispatcher.dispatch(this, request);
		}
	}
}
