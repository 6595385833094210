/*
 * Starts the installer download for a version through FileDownloader.Task and turns its callbacks
 * into render calls or toasts on the activity. Progress and completion both go through render,
 * tagged DOWNLOADING or DOWNLOADED; failures never reach render and only show a toast.
 */
package com.mivato.jlc.logic;

import android.os.AsyncTask;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.VersionInfo;
import com.mivato.jlc.ui.R;

/**
 * 下载新版本的安装包
 */
public class AppUpdater {

	/** render 的 [0]：下载中，[1] 已下载的字节数(Integer) */
	public static final int DOWNLOADING = 1002;
	/** render 的 [0]：下载完成，[1] 安装包的本地路径，画面随后打开安装 */
	public static final int DOWNLOADED = 1003;

	/**
	 * 下载 version 的安装包(GET /download/versions?id={versionCode})，存为 "jlc-{versionCode}.apk"。
	 * 进度和完成交给画面的 render；下载失败时只提示。
	 *
	 * @return 下载任务
	 */
	public static AsyncTask<Void, Long, String> download(final BaseActivity activity, VersionInfo version) {
		FileDownloader.Task task = new FileDownloader.Task(activity,
				"/download/versions?id=" + FileDownloader.encode(version.getVersionCode()),
				"jlc-" + version.getVersionCode() + ".apk", true) {
			@Override
			protected void progress(long loaded, long total) {
				// The task calls this at most once every max(total/100, 8192) bytes, so a
				// 20,000,000-byte package gives about a hundred updates.
				activity.render(new Object[] { DOWNLOADING, (int) loaded });
			}

			@Override
			protected void finish(String status, String result) {
				// Result is tested before status because a plain HTTP failure leaves status at its
				// session-valid default and shows up only in result.
				if ("success".equals(result)) {
					activity.render(new Object[] { DOWNLOADED, this.file.getAbsolutePath() });
				} else if (RequestDispatcher.COMMUNICATE_ERROR.equals(status)) {
					Toast.makeText(activity, R.string.communicate_error, Toast.LENGTH_SHORT).show();
				} else if ("noexist".equals(result)) {
					Toast.makeText(activity, R.string.note_download_noexist, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(activity, R.string.note_download_fail, Toast.LENGTH_SHORT).show();
				}
			}
		};
		return task.begin();
	}
}
