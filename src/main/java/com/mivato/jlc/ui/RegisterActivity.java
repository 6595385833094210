/*
 * Shows the registration page in a WebView and routes back presses through the page history.
 * initWebView turns off caching, tracks page progress in the bar and records each intercepted URL
 * in urlHistory. onKeyDown and back follow one rule: they step back inside the WebView until the
 * current page is the first recorded URL without its query, then let the activity handle the key.
 * init and render are empty because no server requests are made, and refresh reloads the page.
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

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.ui.module.TitleHeader;

import java.util.ArrayList;

/**
 * 注册界面
 */
public class RegisterActivity extends BaseActivity {
	private WebView webView; // web视图
	private ProgressBar bar; // 进度条
	/**
	 * Only URLs passed to shouldOverrideUrlLoading are recorded, so the first loadUrl is not in
	 * the list; index 0 is the first link followed.
	 */
	private ArrayList<String> urlHistory = new ArrayList<String>(); // url历史记录
	
	private final String registerUrl = "https://www.portal.example/phone/PhoneLoginAction!register.action";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置Activity的布局资源
		super.setContentView(R.layout.pub_webview);
		// 对头部进行初始化配置
		// 设置标题
		TitleHeader.setTitleResource(this, R.string.title_register);
		// 设置头部按钮显示
		TitleHeader.setHeaderVisibility(this, null, false, false);
		// 初始化webview
		this.initWebView();
	}

	/**
	 * 初始化WebView
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		webView = (WebView) super.findViewById(R.id.webview);
		bar = (ProgressBar) super.findViewById(R.id.pb_progress);

		webView.getSettings().setJavaScriptEnabled(true);
		// Replaced by the progress-tracking client set below, because a WebView keeps only the
		// last chrome client set.
		webView.setWebChromeClient(new WebChromeClient());
		webView.requestFocusFromTouch();
		webView.getSettings().setAppCacheEnabled(false);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setLoadWithOverviewMode(true);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				urlHistory.add(url);
				// Returning false lets the WebView load the URL itself.
				return false;
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// At 100 the bar hides; below that it reappears if hidden and shows the current
				// value.
				if (newProgress == 100) {
					bar.setVisibility(ProgressBar.INVISIBLE);
				} else {
					if (View.INVISIBLE == bar.getVisibility()) {
						bar.setVisibility(ProgressBar.VISIBLE);
					}
					bar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		});

		// 屏蔽长按
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long press, so the default long-press handling does
				// not run.
				return true;
			}
		});
		webView.loadUrl(registerUrl);
	}

	/**
	 * 初始化内容信息
	 */
	@Override
	public void init() {

	}

	/**
	 * 绘制内容视图
	 */
	@Override
	public void render(Object[] result) {

	}

	/**
	 * 刷新界面数据
	 */
	@Override
	public void refresh() {
		webView.reload();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;

		// 是否返回wap最原始的url
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			// With an empty history the target is the empty string. A query is stripped before
			// comparing, so "a/b?x=1" is compared as "a/b".
			String url = urlHistory.isEmpty() ? "" : urlHistory.get(0);
			int queryStart = url.indexOf("?");

			// On the first recorded page the key goes to the activity instead of going further
			// back in the WebView.
			if (webView.getUrl().equals(queryStart < 0 ? url : url.substring(0, queryStart))) {
				handled = super.onKeyDown(keyCode, event);
			} else {
				webView.goBack();
				handled = true;
			}
		} else
			handled = super.onKeyDown(keyCode, event);

		return handled;
	}

	/**
	 * 返回事件处理
	 */
	@Override
	public boolean back() {
		boolean handled;

		// 是否返回wap最原始的url
		if (webView.canGoBack()) {
			String url = urlHistory.isEmpty() ? "" : urlHistory.get(0);
			int queryStart = url.indexOf("?");

			if (webView.getUrl().equals(queryStart < 0 ? url : url.substring(0, queryStart))) {
				handled = super.back();
			} else {
				webView.goBack();
				handled = true;
			}
		} else
			handled = super.back();

		return handled;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
