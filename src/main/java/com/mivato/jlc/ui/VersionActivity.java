/*
 * Shows the current and latest app versions with release notes, and drives downloading and
 * installing an update. init reads a serialized VersionInfo from the "version" extra and fills the
 * views. The download button calls render with code 1001 to open a progress dialog and then calls
 * AppUpdater.download. render also handles 1002, which shows a size in K, and 1003, which starts
 * an ACTION_VIEW intent for the package file at data[1] and then calls DialogUtils.exitApp.
 */
package com.mivato.jlc.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.logic.AppUpdater;
import com.mivato.jlc.model.VersionInfo;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.DateUtils;
import com.mivato.jlc.util.utils.NumberUtils;

import java.io.File;
import java.math.BigDecimal;

/**
 * 内容摘要：版本升级界面
 */
public class VersionActivity extends BaseActivity {

    private Button downloadButton;          // 操作按钮
    private ProgressDialog progressDialog;          // 进度框
    private LinearLayout descriptionLayout;         // 描述布局
    /**
     * Only the value "yes" for this extra enables title navigation; any other value or a missing
     * extra disables it.
     */
    public static final String INTENT_EXTRA_MENU_ENABLE = "MENU-ENABLE";
    private VersionInfo versionInfo;                // 版本信息

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.version);
        downloadButton = (Button) super.findViewById(R.id.btn_download);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calling render first creates progressDialog, which the 1002 and 1003 branches
                // use without a null check.
                render(new Object[]{1001});
                AppUpdater.download(VersionActivity.this, versionInfo);
            }
        });
        init();
    }

    @Override
    public void init() {
        Intent intent = super.getIntent();
        TitleHeader.setNavigationEnabled(this, null, "yes".equals(intent.getStringExtra(INTENT_EXTRA_MENU_ENABLE)));
        versionInfo = (VersionInfo) intent.getSerializableExtra("version");
        ((TextView) super.findViewById(R.id.tv_current_version)).setText("V" + VersionInfo.getLocalVersionName(this));

        // The size is divided by 1024.0 and labelled M, so 5120 becomes 5.0 before rounding.
        BigDecimal bigDecimal = NumberUtils.round(versionInfo.getFileSize() / 1024.0);
        ((TextView) super.findViewById(R.id.tv_latest_version)).setText("V" + versionInfo.getVersionName() + " ("
                + bigDecimal + "M)");
        ((TextView) super.findViewById(R.id.tv_update_date)).setText(DateUtils.format(versionInfo.getUpdateDate(), "yyyy-MM-dd HH:mm"));
        descriptionLayout = (LinearLayout) super.findViewById(R.id.ll_description);
        // Keeps the first child and removes the rest, so refresh rebuilds the list without
        // duplicates; the layout needs at least one child.
        descriptionLayout.removeViews(1, descriptionLayout.getChildCount() - 1);
        TextView descriptionTextView;
        String descriptions[] = versionInfo.getDescriptions();
        for (int i = 0, len = descriptions.length; i < len; i++) {
            descriptionTextView = (TextView) LayoutInflater.from(VersionActivity.this).inflate(R.layout.version_item, null);
            // Items are numbered from 1: the first description is prefixed with "1" and the
            // pause_sign string.
            descriptionTextView.setText((i + 1) + getString(R.string.pause_sign) + descriptions[i]);
            descriptionLayout.addView(descriptionTextView);
        }
    }

    @Override
    public void render(Object[] data) {
        int updateInfo = (Integer) data[0];
        if (updateInfo == 1001) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(VersionActivity.this);
                // Cannot be dismissed by the user, and it is reused on later 1001 calls.
                progressDialog.setCancelable(false);
            }
            progressDialog.setMessage(getString(R.string.updating_wait));
            progressDialog.show();
        } else if (updateInfo == 1002) {
            // Integer division by 1024, so 2,560,000 is shown as 2500K.
            progressDialog.setMessage(getString(R.string.updating_wait) + "  " + (Integer) data[1] / 1024 + "K");
        } else if (updateInfo == 1003) {
            progressDialog.setMessage(getString(R.string.updating_wait) + "  " + getString(R.string.complete));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File((String) data[1])), "application/vnd.android.package-archive");
            startActivity(intent);
            progressDialog.cancel();
            DialogUtils.exitApp(this);
        }
    }

    @Override
    public void refresh() {
        init();
    }

}
