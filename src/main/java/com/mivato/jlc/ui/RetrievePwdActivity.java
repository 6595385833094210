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

public class RetrievePwdActivity extends BaseActivity {

	/** 找回密码网页 */
	private final String homeUrl = "https://www.shop.example/phone/PhoneLoginAction!backPassword.action";

	/** 网页显示 */
	private WebView webView;
	/** 进度show */
	private ProgressBar progressBar;

	/**
	 * 历史访问
	 */
	private ArrayList<String> urlHistory = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		super.setContentView(R.layout.pub_webview);
		TitleHeader.setTitleResource(this, R.string.title_find_pwd);
		TitleHeader.setHeaderVisibility(this, null, false, false);

		initWebView();
	}

	@Override
	public void init() {}

	@Override
	public void render(Object[] objects) {
		
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		webView = (WebView) super.findViewById(R.id.webview);
		progressBar = (ProgressBar) super.findViewById(R.id.pb_progress);
		webView.getSettings().setJavaScriptEnabled(true);
		// This client is replaced further down by the one that drives the progress bar.
		webView.setWebChromeClient(new WebChromeClient());
		webView.requestFocusFromTouch();
		/* 关闭缓存 */
		WebSettings settings = webView.getSettings();
		settings.setAppCacheEnabled(false);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setUseWideViewPort(true);
		settings.setSupportZoom(true);
		settings.setLoadWithOverviewMode(true);

		// 记录点击过的链接，交由WebView自身加载
		webView.setWebViewClient(new WebViewClient() {
			// Returning false lets the WebView load the link itself; the url is only recorded so
			// back navigation can find the first followed link.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				urlHistory.add(url);
				return false;
			}
		});

		// 根据加载进度显示或隐藏进度条
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				if (progress == 100) {
					progressBar.setVisibility(View.INVISIBLE);// 网页加载完成，进度条消失

				} else {
                    // The bar is hidden at 100, so it must be made visible again when a later page
                    // starts loading.
                    if (View.INVISIBLE == progressBar.getVisibility()) {
                        progressBar.setVisibility(View.VISIBLE); // 开始加载网页时显示进度条
                    }
					progressBar.setProgress(progress);// 设置进度值
				}
				super.onProgressChanged(view, progress);
			}

		});
		//WebView屏蔽长按事件
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		webView.loadUrl(homeUrl);
	}

	/** 在键盘按下事件中捕捉到返回键操作的处理 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		// Going back returns to the first link recorded in urlHistory rather than one page back,
		// and leaves the screen only when the WebView already shows that link. While no link
		// has been followed yet, the key is handed to the base class.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack() && !urlHistory.isEmpty()) {
			// 当前不是第一个访问的链接时，回到第一个访问的链接
			if (webView.getUrl().equals(urlHistory.get(0))) {
				consumed = super.onKeyDown(keyCode, event);
			} else {
				webView.loadUrl(urlHistory.get(0));
				consumed = true;
			}
			return consumed;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void refresh() {
		webView.reload();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Same rule as the back key: jump to the first followed link, or hand back to BaseActivity
	 * when already there, when no link was followed or when the WebView has no history.
	 */
	public boolean back() {
		boolean consumed = false;
		if (webView.canGoBack() && !urlHistory.isEmpty()) {
			if (webView.getUrl().equals(urlHistory.get(0))) {
				consumed = super.back();
			} else {
				webView.loadUrl(urlHistory.get(0));
				consumed = true;
			}
		} else {
			consumed = super.back();
		}

		return consumed;
	}
	
}
