/*
 * Shows one service's web page and lets the user fetch the provider's contact details or buy the
 * service. onCreate reads the ServiceOrder and serviceType extras and configures the web view,
 * then init sends command 1006. Only when render receives "session_valid" for that command does
 * loadWebPage load the service URL. The contact button sends command 8004, whose reply either
 * shows its error text as a toast or opens a full-screen popup that asks for payment or lists the
 * provider's details. Buying and paying happen in other activities, and onActivityResult acts on
 * their result code 1002 by re-requesting the contact info or by moving to the service record
 * screen.
 */
package com.mivato.jlc.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.data.PreferenceUtil;
import com.mivato.jlc.entity.ServiceOrder;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.ui.module.DrawableText;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.StringUtils;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebSettings.LayoutAlgorithm;
import com.tencent.smtt.sdk.WebSettings.RenderPriority;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * 服务方论坛界面
 */
public class ServiceBbsActivity extends BaseActivity implements OnClickListener {
	/**
	 * Read from the "service" extra in onCreate; its id, location and url drive the whole screen,
	 * so the extra must be present or the getLocation call throws.
	 */
	private ServiceOrder service;
	/**
	 * Created anew on each contact-info reply; back() and onActivityResult dismiss it when it is
	 * showing.
	 */
	private PopupWindow facilitatorPopup;
	private WebView webView;
	/**
	 * Made visible while a page loads and hidden at 100 percent by the chrome client set in
	 * loadWebPage.
	 */
	private ProgressBar progressBar;
	/**
	 * Shows the service location and also supplies the window the contact popup is shown in.
	 */
	private DrawableText locationView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.service_bbs);
		webView = (WebView) super.findViewById(R.id.webview);
		progressBar = (ProgressBar) super.findViewById(R.id.pb_progress);
		locationView = (DrawableText) super.findViewById(R.id.dt_location);
		super.findViewById(R.id.dt_link_info).setOnClickListener(this);
		super.findViewById(R.id.dt_buy_service).setOnClickListener(this);
		
		service = (ServiceOrder) getIntent().getSerializableExtra("service");
		locationView.setText(service.getLocation());

		// Only the two known type constants change the title; any other value, including a missing
		// extra, leaves the title untouched.
		String serviceType = getIntent().getStringExtra("serviceType");
		if (ServiceListActivity.SERVICETYPE_MCU_DEVELOPMENT.equals(serviceType)) {
			TitleHeader.setTitleResource(this, R.string.title_mcu_development);
		} else if (ServiceListActivity.SERVICETYPE_LAYOUT_DESIGN.equals(serviceType)) {
			TitleHeader.setTitleResource(this, R.string.title_layout_design);
		}
		
		// Settings are applied before init, so they are already in place when render later
		// triggers the page load.
		setupWebSettings();
		init();
	}
	
	/**
	 * Enables JavaScript, DOM storage, zoom, multiple windows and geolocation for the page;
	 * LOAD_NO_CACHE makes each load go to the network instead of the cache.
	 */
	private void setupWebSettings(){
		WebSettings webSettings = webView.getSettings();

		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setLayoutAlgorithm(LayoutAlgorithm.NARROW_COLUMNS);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setGeolocationEnabled(true);
		webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
		webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
	}

	/**
	 * Called only from render after the session check passes; the session sync runs before
	 * anything is loaded.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void loadWebPage() {
		PreferenceUtil.syncSession(this);

		webView.setWebChromeClient(new WebChromeClient());

		webView.requestFocusFromTouch();
		webView.getSettings().setRenderPriority(RenderPriority.HIGH);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setLoadWithOverviewMode(true);

		// Returning false lets the WebView itself follow each link inside the page instead of
		// handing it to another app.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
		});

		// Replaces the plain chrome client set above. A progress below 100 shows the bar and sets
		// its value, so 40 shows the bar at 40; 100 hides it.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100) {
					progressBar.setVisibility(ProgressBar.INVISIBLE);
				} else {
					if (ProgressBar.INVISIBLE == progressBar.getVisibility()) {
						progressBar.setVisibility(ProgressBar.VISIBLE);
					}
					progressBar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		});

		// Returning true consumes every long press, so the web view's own long-press handling
		// never runs.
		webView.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});

		webView.loadUrl(service.getUrl());
	}

	@Override
	public void init() {
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		ServerRequest request = new ServerRequest(1006, 1002);
		RequestDispatcher.dispatch(this, request);
	}

	@Override
	public void render(Object[] result) {
		Integer cmd = (Integer) result[0];
		if (1006 == cmd) {
			String validResult = (String) result[1];
			// Only "session_valid" loads the page; "communicate_error" and any other status show a
			// toast and leave the web view empty.
			if (validResult.equals("session_valid")) {
				loadWebPage();
			} else if (validResult.equals("communicate_error")) {
				Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
			}
		} else if (8004 == cmd) {
			// A non-empty error text takes precedence over the popup.
			String errorInfo = (String) result[3];
			if (StringUtils.isNotEmpty(errorInfo)) {
				Toast.makeText(this, errorInfo, Toast.LENGTH_LONG).show();
			} else {
				showFacilitatorInfo(result);
			}
		}
		
		TitleHeader.setNavigationEnabled(this, null, true);
		DialogUtils.hideLoading(this);
	}

	@Override
	public void refresh() {
		webView.reload();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean back() {
		if (facilitatorPopup != null && facilitatorPopup.isShowing()) {
			facilitatorPopup.dismiss();
			return true;
		} else {
			return super.back();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dt_link_info:
			requestLinkInfo();
			break;
		case R.id.dt_buy_service:
			Intent intent = new Intent(this, BuyServiceActivity.class);
			intent.putExtra("serviceId", service.getId());
			intent.putExtra("buyType", "project");
			startActivityForResult(intent, ServiceListActivity.REQUEST_BUY_SERVICE);
			break;
		case R.id.tv_facilitator_qq:
			// The tapped view's text, set from getFacilitatorQq, becomes the uin parameter of the
			// chat URI, and a chooser lets the user pick the app that opens it.
			String qqNumber = ((TextView) v).getText().toString();
			String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + qqNumber + "&version=1";
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			if (intent != null) {
				startActivity(Intent.createChooser(intent, "请选择"));
			}
			break;
		case R.id.btn_pay:
			intent = new Intent(this, DefrayActivity.class);
			// Pays for this service's contact info; the outcome returns to onActivityResult under
			// REQUEST_BUY_LINKINFO.
			intent.putExtra("orderId", service.getId());
			intent.putExtra("orderType", "3");
			startActivityForResult(intent, ServiceListActivity.REQUEST_BUY_LINKINFO);
			break;
		default:
			break;
		}

	}

	/**
	 * Same dispatch pattern as init, but with command 8004 and the service id; render shows the
	 * outcome.
	 */
	private void requestLinkInfo() {
		TitleHeader.setNavigationEnabled(this, null, false);
		DialogUtils.showLoading(this);
		ServerRequest request = new ServerRequest(8004, 1002);
		request.put("serviceId", service.getId());
		RequestDispatcher.dispatch(this, request);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1002) {
			if (requestCode == ServiceListActivity.REQUEST_BUY_LINKINFO) {
				// 关闭窗口
				if (facilitatorPopup != null && facilitatorPopup.isShowing()) {
					facilitatorPopup.dismiss();
				}
				
				// 更新数据
				requestLinkInfo();
			} else if (requestCode == ServiceListActivity.REQUEST_BUY_SERVICE) {
				startActivity(new Intent(this, ThirdServiceRecordActivity.class));
				finish();
			}
		}
	}

	/**
	 * 显示服务方信息
	 * 
	 * @param result
	 */
	private void showFacilitatorInfo(Object[] result) {
		// Inflates a new window on every call and picks a section by the price in result[2]. For
		// example, 5 shows the pay section with "5" and the HTML tip from result[4]. A value of 0
		// or less shows the details of the ServiceOrder in result[5], with result[4] as the HTML
		// declaration.
		LayoutInflater inflater = getLayoutInflater();
		View parent = inflater.inflate(R.layout.facilitator_info_window, null);

		View needPayTableLayout = parent.findViewById(R.id.ll_need_pay_for_look);
		View detailTableLayout = parent.findViewById(R.id.tl_detail_link_info);
		// Drawable alpha runs from 0 to 255, so 100 leaves the background partly transparent over
		// the screen behind it.
		parent.getBackground().setAlpha(100);

		// 需要支付费用
		int needPay = (Integer) result[2];
		String msg = (String) result[4];
		if (needPay > 0) {
			detailTableLayout.setVisibility(View.GONE);
			needPayTableLayout.setVisibility(View.VISIBLE);

			TextView needPayTextView = (TextView) needPayTableLayout.findViewById(R.id.tv_need_pay_money);
			TextView needPayTipTextView = (TextView) needPayTableLayout.findViewById(R.id.tv_need_pay_tip);
			Button needPayBtn = (Button) needPayTableLayout.findViewById(R.id.btn_pay);

			needPayTextView.setText(String.valueOf(needPay));
			needPayTipTextView.setText(Html.fromHtml(msg));
			needPayBtn.setOnClickListener(this);
		} else {
			ServiceOrder order = (ServiceOrder) result[5];

			detailTableLayout.setVisibility(View.VISIBLE);
			needPayTableLayout.setVisibility(View.GONE);

			TextView declareInfo = (TextView) detailTableLayout.findViewById(R.id.tv_declare_info);
			TextView facilitatorNameTextView = (TextView) detailTableLayout.findViewById(R.id.tv_facilitator_name);
			TextView facilitatorQQTextView = (TextView) detailTableLayout.findViewById(R.id.tv_facilitator_qq);
			TextView facilitatorTelTextView = (TextView) detailTableLayout.findViewById(R.id.tv_facilitator_phone);
			TextView serviceNameTextView = (TextView) detailTableLayout.findViewById(R.id.tv_service_name);
			TextView serviceContentTextView = (TextView) detailTableLayout.findViewById(R.id.tv_service_content);


			facilitatorQQTextView.setOnClickListener(this);
			declareInfo.setText(Html.fromHtml(msg));
			facilitatorNameTextView.setText(order.getFacilitatorName());
			facilitatorQQTextView.setText(order.getFacilitatorQq());
			facilitatorTelTextView.setText(order.getFacilitatorPhone());
			serviceNameTextView.setText(order.getServiceName());
			serviceContentTextView.setText(order.getServiceContent());
		}

		// Full-screen popup placed at the centre, 20 pixels down; locationView only supplies the
		// window to show it in.
		facilitatorPopup = new PopupWindow(parent, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		facilitatorPopup.showAtLocation(locationView, Gravity.CENTER, 0, 20);

		parent.findViewById(R.id.iv_close_link).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener reads the field, which at that moment refers to the popup just
				// created.
				if (facilitatorPopup.isShowing()) {
					facilitatorPopup.dismiss();
				}
			}
		});
	}
}
