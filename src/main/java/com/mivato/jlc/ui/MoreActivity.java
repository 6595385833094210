/*
 * "More" menu screen made of three MenuAdapter lists, each filled from an array resource. One
 * click listener serves all three and routes by the tapped item's icon id to other screens, to a
 * version check or to write-off. init fetches the customer contact info (1003) for the info block.
 * render tells version replies (9101, where data[1] is a VersionInfo) apart from ordinary replies
 * (where data[1] is a state string). A NoticeReceiver tied to the middle list is registered in
 * onStart and unregistered in onStop, and that list's badges are refreshed on resume and on
 * refresh.
 */
package com.mivato.jlc.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.ActivityStack;
import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.ContactInfo;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.model.VersionInfo;
import com.mivato.jlc.data.PreferenceUtil;
import com.mivato.jlc.ui.adapter.MenuAdapter;
import com.mivato.jlc.ui.listener.ConfirmCallback;
import com.mivato.jlc.ui.listener.ItemClickListener;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.ui.module.InfoBlock;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.ui.receiver.NoticeReceiver;

/**
 * 【更多】界面
 */
public class MoreActivity extends BaseActivity {
    private ListView topList;// 最顶端的ListView
    private ListView middleList;// 中间层的ListView
    private ListView bottomList;// 最底层的ListView
    private MenuAdapter topAdapter;// 最顶端的适配器
    private MenuAdapter middleAdapter;// 中间层的适配器
    private MenuAdapter bottomAdapter;// 最底层的适配器
    private NoticeReceiver noticeReceiver;// 消息广播接收器
    /**
     * Set when a 9101 request is dispatched and cleared only when render receives a 9101 reply, so
     * further taps on the version item are ignored in between.
     */
    private boolean checkingVersion = false; // 是否正在检查新版本

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.more);

        this.topList = (ListView) super.findViewById(R.id.lv_more_0);
        // Each adapter gets its array resource and its own ListView; loadItems is called after
        // setAdapter has attached the adapter.
        this.topAdapter = new MenuAdapter(this, R.array.more_array_0, this.topList);
        this.topList.setAdapter(this.topAdapter);
        this.topAdapter.loadItems();

        this.middleList = (ListView) super.findViewById(R.id.lv_more_1);
        this.middleAdapter = new MenuAdapter(this, R.array.more_array_1, this.middleList);
        this.middleList.setAdapter(this.middleAdapter);
        this.middleAdapter.loadItems();

        this.bottomList = (ListView) super.findViewById(R.id.lv_more_2);
        this.bottomAdapter = new MenuAdapter(this, R.array.more_array_2, this.bottomList);
        this.bottomList.setAdapter(this.bottomAdapter);
        this.bottomAdapter.loadItems();

        MenuClickListener clickListener = new MenuClickListener();
        this.topAdapter.setOnItemClickListener(clickListener);
        this.middleAdapter.setOnItemClickListener(clickListener);
        this.bottomAdapter.setOnItemClickListener(clickListener);
        this.init();
    }

    @Override
    protected void onStart() {
        super.onStart();
        //注册消息栏广播
        this.noticeReceiver = new NoticeReceiver(this.middleAdapter);
        // A new receiver is created on every onStart, to match the unregister in onStop. It is
        // bound to the middle adapter, the same one whose badges onResume refreshes.
        IntentFilter filter = new IntentFilter("jlc.broadcast.receiver.notice");
        super.registerReceiver(this.noticeReceiver, filter);
    }

    @Override
    protected void onResume() {
        // Badges are refreshed on every resume, with an empty TextView array, so returning from a
        // screen opened from this menu redraws them.
        super.onResume();
        //刷新提示标记
        this.middleAdapter.refreshBadges(new TextView[0]);
    }

    @Override
    protected void onStop() {
        super.onStop();
        //取消消息栏广播
        if (this.noticeReceiver != null) {
            super.unregisterReceiver(this.noticeReceiver);
        }
    }

    @Override
    public void init() {
        TitleHeader.setNavigationEnabled(this, null, false);
        DialogUtils.showLoading(this);
        RequestDispatcher.dispatch(this, new ServerRequest(1003, 1002));
    }

    @Override
    public void render(Object[] data) {
        // The 9101 branch leaves navigation and the loading dialog untouched, because the version
        // request is dispatched without showLoading.
        int requestCode = (Integer) data[0];
        if (requestCode == 9101) {
            VersionInfo versionInfo = (VersionInfo) data[1];
            if (versionInfo != null) {
                // For example, a server code of 12 against a local code of 11 opens
                // VersionActivity with MENU-ENABLE=yes. Equal codes show the "current version"
                // toast, and a null VersionInfo shows a communication error.
                if (versionInfo.getVersionCode().intValue() > VersionInfo.getLocalVersionCode(this)) {
                    Intent mIntent = new Intent(this, VersionActivity.class);
                    mIntent.putExtra("version", versionInfo);
                    mIntent.putExtra("MENU-ENABLE", "yes");
                    super.startActivity(mIntent);
                } else {
                    Toast.makeText(this, R.string.version_current_note, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
            }
            // Cleared on every version reply, including a null one, so the menu item works again.
            this.checkingVersion = false;
        } else {
            String requestState = (String) data[1];
            // With a valid session, any code other than 1003 only re-enables navigation and hides
            // the loading dialog below.
            if (requestState.equals("session_valid")) {
                if (requestCode == 1003) {
                    ContactInfo contactInfo = (ContactInfo) data[2];
                    InfoBlock infoBlock = (InfoBlock) super.findViewById(R.id.info_block);
                    infoBlock.showCustomerInfo(contactInfo);
                }
            } else if (requestState.equals("communicate_error")) {
                Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
            }
            TitleHeader.setNavigationEnabled(this, null, true);
            DialogUtils.hideLoading(this);
        }
    }

    @Override
    public void refresh() {
        // Reloads the contact info through init and redraws the middle list's badges.
        this.init();
        this.middleAdapter.refreshBadges(new TextView[0]);
    }

    private final class MenuClickListener implements ItemClickListener {
        @Override
        public void onItemClick(View view, Object badgeObject) {
            // badgeObject must be a MenuAdapter.MenuItem2. Items from all three lists dispatch on
            // their drawable id, so the same icon in two arrays triggers the same action.
            this.handleClick(view, (MenuAdapter.MenuItem2) badgeObject);
        }

        public void handleClick(View view, MenuAdapter.MenuItem2 menuItem2) {
            // An icon id with no case falls to default and does nothing.
            switch (menuItem2.getIconId()) {
                case R.drawable.more_personal:
                    MoreActivity.this.startActivity(new Intent(MoreActivity.this, SmsSettingActivity.class));
                    break;

                case R.drawable.more_password:
                    MoreActivity.this.startActivity(new Intent(MoreActivity.this, PasswordActivity.class));
                    break;

                case R.drawable.more_notice:
                    MoreActivity.this.startActivity(new Intent(MoreActivity.this, NoticeActivity.class));
                    break;

                case R.drawable.more_contact:
                    MoreActivity.this.startActivity(new Intent(MoreActivity.this, ContactActivity.class));
                    break;

                case R.drawable.more_advice:
                    MoreActivity.this.startActivity(new Intent(MoreActivity.this, AdviceActivity.class));
                    break;

                case R.drawable.more_version:
                    if (!MoreActivity.this.checkingVersion) {
                        RequestDispatcher.dispatch(MoreActivity.this,
                                new ServerRequest(9101, 1001));
                        MoreActivity.this.checkingVersion = true;
                    }
                    break;

                case R.drawable.more_about:
                    MoreActivity.this.startActivity(new Intent(MoreActivity.this, AboutActivity.class));
                    break;

                case R.drawable.more_info:
                    MoreActivity.this.startActivity(new Intent(MoreActivity.this, InfoActivity.class));
                    break;

                case R.drawable.more_customnotice:
                    MoreActivity.this.startActivity(new Intent(MoreActivity.this, NoticeCustomActivity.class));
                    break;

                case R.drawable.more_writeoff:
                    MoreActivity.this.confirmWriteOff();
                    break;

                default:
            }
        }
    }

    /**
     * 确认是否注销
     */
    private void confirmWriteOff() {
        // Runs only after the user confirms. It sets showLogin, finishes every stacked activity,
        // clears access_key and cookie, and sets auto_login to "no" so the new LogoActivity loads
        // the web login page. It then starts LogoActivity.
        DialogUtils.showConfirm(MoreActivity.this, R.string.confirm_writeoff,
                new ConfirmCallback() {
                    @Override
                    public void onConfirm(Context context) {
                        // 启动后显示登录页
                        LogoActivity.showLogin = true;

                        ActivityStack.getInstance().finishAll();

                        // 清除登录信息
                        PreferenceUtil.putValue(MoreActivity.this, "access_key", "");
                        PreferenceUtil.putValue(MoreActivity.this, "auto_login", "no");
                        PreferenceUtil.putValue(MoreActivity.this, "cookie", "");
                        MoreActivity.this.startActivity(new Intent(MoreActivity.this, LogoActivity.class));
                    }
                });
    }
}
