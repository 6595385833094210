/*
 * Splash and login entry screen. onCreate records the start time, shows the logo layout, runs app
 * and dialog setup and registers with the WeChat API. Unless the "auto_login" preference is "yes",
 * it also loads a web login page into an X5 WebView that carries a JS bridge. init checks the
 * network and dispatches a version check; render may offer an update and then calls
 * checkAutoLogin, which either opens MainActivity or sets the static showLogin flag.
 * onLoadFinished waits for that flag and a two-second splash minimum, then hides the logo and
 * waiting layouts, revealing the login page. A login finishes when a page's cookies hold
 * "loginedPhoneUser": the embedded JSON and selected CAS cookies are saved and MainActivity
 * starts.
 */
package com.mivato.jlc.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.logic.AppBootstrap;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.model.VersionInfo;
import com.mivato.jlc.data.PreferenceUtil;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.module.DialogHelper;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.log.LogUtil;
import com.mivato.jlc.util.network.NetworkUtils;
import com.mivato.jlc.util.utils.StringUtils;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebSettings.LayoutAlgorithm;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoActivity extends BaseActivity implements ViewCallback {
    /**
     * Static flag shared across screens. checkAutoLogin sets it true when the web login page
     * should show and false when auto login hands over to MainActivity. MoreActivity sets it true
     * on write-off. The background thread started in onLoadFinished polls it until it turns true.
     */
    public static boolean showLogin = false;

    private IWXAPI wxApi;// 微信api实例
    private LinearLayout waitingLayout; // 进入app的等待界面
    private RelativeLayout logoLayout; // 首屏（LOGO）界面
    private Dialog dialog; // 信息提示框
    /**
     * Taken as the very first step of onCreate, before super.onCreate, so the two-second splash
     * minimum in onLoadFinished counts from the earliest point of startup.
     */
    private long startTime; // 加载开始时间
    private WebView webView; // 加载登录页用的Web控件

    @Override
    public void onCreate(Bundle savedInstanceState) {
        startTime = System.currentTimeMillis();// 记录开始加载时间

        super.onCreate(savedInstanceState);
        this.wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        super.setContentView(R.layout.logo);

        this.waitingLayout = (LinearLayout) this.findViewById(R.id.ll_waiting);
        this.logoLayout = (RelativeLayout) this.findViewById(R.id.ll_logo);

        // 初始化操作
        AppBootstrap.initialize(LogoActivity.this);
        DialogUtils.setup(LogoActivity.this);
        registerWeixin();

        // The web login page is set up only when auto login is not stored as "yes". Otherwise
        // webView stays null, which is why onKeyDown and onDestroy test it before use.
        if (!"yes".equals(PreferenceUtil.getValue(this, "auto_login"))) {
            setupWebView();// 用Web框架来加载登录页
        }
    }

    /**
     * 设置Web登录页
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void setupWebView() {
        this.webView = (WebView) this.findViewById(R.id.web_login);

        // 清除已有的Cookie
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies are cleared before the login page loads, so cookies from an earlier login are
        // not read back by LoginPageClient.onPageFinished or saveLoginCookies.
        cookieManager.removeAllCookie();
        this.webView.requestFocus();
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.setVerticalScrollBarEnabled(false);
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);// 使能 JS
        // Exposes a JsBridge to page scripts under the name "phoneClient". The bridge receives
        // this activity twice, once as the context and once as the view callback.
        this.webView.addJavascriptInterface(new JsBridge(this, this), "phoneClient");// 绑定JS接口对象
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setLayoutAlgorithm(LayoutAlgorithm.NARROW_COLUMNS);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setSupportMultipleWindows(true);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true); // 使能DOM storage API
        settings.setAppCacheMaxSize(Long.MAX_VALUE);
        // LOAD_NO_CACHE makes the login page come from the network on each load, even though an
        // app cache of unlimited size is enabled above.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setLoadWithOverviewMode(true);
        settings.setSavePassword(false);// 禁止保存表单密码
        // LoginPageClient keeps navigation inside this WebView and inspects cookies after every
        // finished page to detect a completed login.
        this.webView.setWebViewClient(new LoginPageClient());
        this.webView.setWebChromeClient(new WebChromeClient());
        // 加载登录页
        this.webView.loadUrl("https://www.shop.example/phone/PhoneLoginAction!orderHelperLogin.action");
    }

    /**
     * 注册微信
     */
    private void registerWeixin() {
        if (this.wxApi != null) {
            this.wxApi.registerApp("YOUR_WECHAT_APP_ID");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate never calls init, so the version check starts here, and only when
        // DialogUtils.needsReload reports true for this activity.
        if (DialogUtils.needsReload(this)) {
            this.init();
        }
    }

    /**
     * Cancels any earlier dialog so a retry does not leave it on screen. When online, it shows the
     * waiting layout and dispatches the version request (9101, 1001), whose answer arrives in
     * render. When offline, it builds the network error dialog instead.
     */
    @Override
    public void init() {
        // 关闭已有的提示框
        if (this.dialog != null) {
            this.dialog.cancel();
        }

        // 是否有可用网络
        if (NetworkUtils.isNetworkAvailable(this)) {
            // 显示等待界面
            this.waitingLayout.setVisibility(View.VISIBLE);

            // 检查软件更新
            RequestDispatcher.dispatch(this, new ServerRequest(9101, 1001));
        } else {
            // Non-cancelable offline dialog. Retry calls init again, which first cancels this
            // dialog through this.dialog and then checks the network once more.
            DialogHelper.AlertDialogBuilder builder = new DialogHelper.AlertDialogBuilder(this);
            builder.setTitle(this.getString(R.string.network_error));
            builder.setMessage(this.getString(R.string.network_exception));
            builder.setCancelable(false);
            builder.setPositiveButton(this.getString(R.string.label_set), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 打开设置界面
                    LogoActivity.this.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                }
            });
            builder.setNeutralButton(this.getString(R.string.label_retry), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 重试
                    LogoActivity.this.init();
                }
            });
            builder.setNegativeButton(this.getString(R.string.label_exit), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DialogUtils.exitApp(LogoActivity.this);
                }
            });
            this.dialog = builder.create();
        }
    }

    @Override
    public void render(Object[] data) {
        // data[1] carries the VersionInfo, and it is null when the check failed; null leads to a
        // retry or exit dialog. For example, a server code of 12 against a local code of 10 shows
        // the update dialog, while 10 against 10 goes straight to checkAutoLogin.
        final VersionInfo version = (VersionInfo) data[1];
        if (version == null) {
            this.dialog = DialogUtils.showDialog(this,
                    android.R.drawable.ic_dialog_info, R.string.notice, R.string.version_fail,
                    R.string.label_retry, R.string.label_exit,
                    false, null, new ConfirmCallback() {
                        @Override
                        public void onConfirm(Context context) {
                            LogoActivity.this.init();
                        }

                        @Override
                        public void onCancel(Context context) {
                            DialogUtils.exitApp(LogoActivity.this);
                        }
                    });
        } else {
            final int targetVersion = version.getVersionCode().intValue();
            final int currentVersion = VersionInfo.getLocalVersionCode(this);
            if (targetVersion > currentVersion) {
                // For a forced update, the negative button reads Exit and onCancel exits the app.
                // Otherwise it reads Cancel and onCancel continues to checkAutoLogin. Confirm only
                // opens VersionActivity with the VersionInfo extra; checkAutoLogin is not run on
                // that path.
                this.dialog = DialogUtils.showDialog(this, android.R.drawable.ic_dialog_info,
                        R.string.notice, R.string.version_latest_note,
                        R.string.confirm, version.isForceUpdate() ? R.string.label_exit
                                : R.string.cancel, false, null, new ConfirmCallback() {
                            @Override
                            public void onConfirm(Context context) {
                                // 转到版本下载界面
                                LogoActivity.this.startActivity(new Intent(LogoActivity.this, VersionActivity.class).putExtra("version", version));
                            }

                            @Override
                            public void onCancel(Context context) {
                                // 判断是否需要强制更新版本
                                if (version.isForceUpdate()) {
                                    DialogUtils.exitApp(LogoActivity.this);
                                } else {
                                    // 判断是否需要自动登录
                                    LogoActivity.this.checkAutoLogin();
                                }
                            }
                        });
            } else {
                // 判断是否需要自动登录
                this.checkAutoLogin();
            }
        }
    }

    @Override
    public void refresh() {
    }

    @Override
    public boolean back() {
        return true;
    }

    /**
     * 判断是否需要自动登录
     */
    private void checkAutoLogin() {
        // 判断是否有外部传入的登录信息
        Intent intent = super.getIntent();
        // Extras from a launch flagged isFromAide are stored through
        // PreferenceUtil.saveAccountInfo before auto_login is read below, so they can change which
        // branch follows. customer_code is passed twice, and null is passed as the second
        // argument.
        boolean isFromAide = intent.getBooleanExtra("isFromAide", false);
        if (isFromAide) {
            String customerCode = intent.getStringExtra("customer_code");
            PreferenceUtil.saveAccountInfo(this, customerCode, null, "yes", customerCode,
                    intent.getStringExtra("secret_code"),
                    intent.getStringExtra("serial_number"),
                    intent.getStringExtra("access_key"));
        }

        // 判断是否需要自动登录
        if ("yes".equals(PreferenceUtil.getValue(this, "auto_login"))) {
            // Clears showLogin, starts MainActivity with START-INIT=yes and finishes this
            // activity, so the web login page is never revealed.
            LogoActivity.showLogin = false;
            Intent intent2 = new Intent(this, MainActivity.class);
            intent2.putExtra("START-INIT", "yes");
            super.startActivity(intent2);
            super.finish();
        } else {
            // Setting the flag true releases the polling loop in onLoadFinished, which then hides
            // the logo and waiting layouts and uncovers the web login page.
            LogoActivity.showLogin = true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the login page history. Only when there is no history, or no
        // web view at all in auto-login mode, does it finish the activity. Other keys get the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Runs the wait on a background thread. It polls showLogin once per second, then sleeps for
     * whatever remains of two seconds since startTime. For example, if the flag is seen 1200 ms
     * after start, it sleeps 800 ms more; if seen at 3500 ms, it adds no sleep.
     */
    @Override
    public void onLoadFinished() {
        // 等到需要显示登录页且启动已满2秒后，关闭等待和logo界面
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!LogoActivity.showLogin) {
                        Thread.sleep(1000L);
                    }
                    if (System.currentTimeMillis() - LogoActivity.this.startTime < 2000L) {
                        Thread.sleep(2000L - (System.currentTimeMillis() - LogoActivity.this.startTime));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // View changes must run on the UI thread. An exception during the waits is only
                // printed, and both layouts are still hidden afterwards.
                LogoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        logoLayout.setVisibility(View.GONE);
                        waitingLayout.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }

    /**
     * 登录
     */
    private void loginFromJson(String url, String json) {
        // The JSON must contain customer_code, secret_code, serial_number and access_key. The
        // customer code is stored uppercased, with auto login set to "yes". A missing key raises a
        // JSONException, which is logged, and the activity stays on the login page.
        try {
            JSONObject jsonObject = new JSONObject(json);
            // 保存登录信息
            PreferenceUtil.saveLoginInfo(this, "yes", jsonObject.getString("customer_code").toUpperCase(), jsonObject.getString("secret_code"),
                    jsonObject.getString("serial_number"), jsonObject.getString("access_key"));

            // 保存登录cookie
            this.saveLoginCookies();

            // 转到主界面
            this.startActivity(new Intent(this, MainActivity.class).putExtra("START-INIT", "yes"));
            this.finish();
        } catch (JSONException e) {
            LogUtil.error("MainService", "LogoActivity --> login 异常", e);
        }
    }

    /**
     * 保存登录Cookies
     */
    private void saveLoginCookies() {
        // Reads the CAS domain from preferences and falls back to a built-in passport domain when
        // the stored value is empty.
        String casDomain = PreferenceUtil.getValue(this, "casDomain");
        if (StringUtils.isEmpty(casDomain)) {
            casDomain = "https://passport.shop.example";
        }

        // 读取登录后的cookies
        CookieManager cookieManager = CookieManager.getInstance();
        String casCookie = cookieManager.getCookie(casDomain);

        if (!StringUtils.isEmpty(casCookie)) {
            StringBuilder stringBuilder = new StringBuilder();
            // Keeps only the ";"-separated pieces whose text contains one of the four names,
            // matched by substring. For example, "a=1; ui=x; CASTGC=y" yields " ui=x; CASTGC=y;",
            // with the leading spaces kept.
            for (String cookie : casCookie.split(";")) {
                if (cookie.contains("ui=") || cookie.contains("customer_passsowrd_commons=")
                        || cookie.contains("customer_auto_login_info=") || cookie.contains("CASTGC=")) {
                    stringBuilder.append(cookie).append(";");
                }
            }

            // 是否已完整登录信息
            String cookieString = stringBuilder.toString();
            // Saved only when the kept set includes the auto-login-info cookie or CASTGC; a "ui="
            // piece alone is not stored.
            if (StringUtils.isNotEmpty(cookieString)
                    && (cookieString.contains("customer_auto_login_info") || cookieString.contains("CASTGC"))) {
                PreferenceUtil.putValue(this, "cookie", cookieString);
            }
            // Session cookies are removed whenever the CAS cookie string was non-empty, whether or
            // not anything was saved above.
            cookieManager.removeSessionCookie();
        }
    }

    /**
     * 加载登录页面HTML时的Web客户端
     */
    private class LoginPageClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Reads the cookies for the page that just finished. The JSON is cut from the first
            // "{" to the first "}", so only a flat object without nested braces comes through
            // whole.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null && cookies
                    .indexOf("loginedPhoneUser") != -1) {// cookie中含登录用户信息时，执行登录
                // 将cookies中的JSON字符串截取出来
                String lpStr = cookies
                        .substring(cookies.indexOf("{"), cookies.indexOf("}") + 1);
                loginFromJson(cookies, lpStr);
            }
            super.onPageFinished(view, url);
        }
    }

    @Override
    protected void onDestroy() {
        // webView is null when the auto-login preference skipped setupWebView.
        if (this.webView != null) {
            this.webView.destroy();
        }
        super.onDestroy();
    }
}
