/*
 * Shows a phone-binding web page in a WebView, but only after the server confirms the session.
 * init locks navigation, shows a loading dialog and dispatches request 1006/1002. render later
 * receives the reply as an array holding the request code and a status string; on "session_valid"
 * it builds the page URL from stored user parameters and loads it, otherwise it shows an error
 * toast. refresh reloads the page only once loadWebPage has created the WebView.
 */
package com.mivato.jlc.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.data.PreferenceUtil;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;

import java.util.Map;

/**
 * 绑定手机画面
 */
public class BindingActivity extends BaseActivity {
	/** 网页视图 */
	private WebView webView;
	/** 进度条 */
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.binding_phone);

		init();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void loadWebPage() {
		// 借用WebView来显示网页
		webView = (WebView) super.findViewById(R.id.webview);
		progressBar = (ProgressBar) super.findViewById(R.id.pb_progress);

		// 启用JavaScript
		webView.getSettings().setJavaScriptEnabled(true);

		// 从保存的记录中读取登录用户与客户信息
		Map<String, String> recordMap = PreferenceUtil.getUserParams(this);
		// Stored values are appended to the query as they are; a missing key becomes the text
		// "null", because Map.get returns null and string concatenation prints it.
		String recordUrl = "https://www.board-service.example/phone/PhoneLoginAction!bindingPhoneNumberInit.action?customer_code="
				+ recordMap.get("customer_code") + "&serial_number=" + recordMap.get("serial_number") + "&secret_code="
				+ recordMap.get("secret_code") + "&access_key=" + recordMap.get("access_key");
		webView.setWebChromeClient(new WebChromeClient());
		// 获取触点
		webView.requestFocusFromTouch();
		// With the app cache off and LOAD_NO_CACHE set, every load and reload fetches the page
		// from the server instead of reusing cached content.
		webView.getSettings().setAppCacheEnabled(false);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		// 在当前的webview中跳转到新的url
		webView.setWebViewClient(new WebViewClient() {
			// Returning false makes links and redirects load inside this WebView rather than
			// opening an external browser.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
		});
		// 监听进度条
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// At 100 the bar is hidden; for example, progress 40 shows the bar again if it was
				// hidden and sets it to 40.
				if (progress == 100) {
					progressBar.setVisibility(android.view.View.INVISIBLE);
				} else {
					if (View.INVISIBLE == progressBar.getVisibility()) {
						progressBar.setVisibility(android.view.View.VISIBLE);
					}
					progressBar.setProgress(progress);
				}
				super.onProgressChanged(view, progress);
			}
		});
		// 设置长按事件无效
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long press, so the WebView's default long-press
				// handling never runs.
				return true;
			}
		});
		// 加载地址
		webView.loadUrl(recordUrl);
	}

	@Override
	public void init() {
		TitleHeader.setNavigationEnabled(this, null, false);
		// 加载数据
		DialogUtils.showLoading(this);
		RequestDispatcher.dispatch(this, new ServerRequest(1006, 1002));
	}

	@Override
	public void render(Object[] result) {
		// Only replies tagged 1006 are interpreted, but navigation is re-enabled and the loading
		// dialog closed for any reply.
		if (1006 == (Integer) result[0]) {
			String requestType = (String) result[1];
			if (requestType.equals("session_valid")) {
				loadWebPage();
			} else if (requestType.equals("communicate_error")) {
				Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
			}
		}
		TitleHeader.setNavigationEnabled(this, null, true);
		// 关闭加载提示
		DialogUtils.hideLoading(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key runs back() and is still passed on to super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void refresh() {
		// 刷新页面
		if (webView != null) {
			// webView stays null until a valid session has loaded the page, so refreshing earlier
			// does nothing.
			webView.reload();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean back() {
		return super.back();
	}
}
