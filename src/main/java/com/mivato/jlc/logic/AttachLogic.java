/*
 * Builds the form fields for uploading an order attachment and runs attachment downloads,
 * reporting every progress step and the end under one render tag, 7004. Upload parameters start
 * from the user's login parameters, so a key set here replaces one of the same name there.
 */
package com.mivato.jlc.logic;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.JsonObject;
import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.data.PreferenceUtil;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.AttachItem;

import java.util.Map;

/**
 * 订单附件的上传参数和下载
 */
public class AttachLogic {

	/** 下载附件的请求号 */
	public static final int ATTACH_DOWNLOAD = 7004;

	/**
	 * 上传附件的表单参数：用户的登录参数，加 "attachType"、"attachNumber"(附件所属的单号)和 "remark"
	 */
	public static Map<String, String> buildUploadParams(Context context, AttachItem attach) {
		Map<String, String> params = PreferenceUtil.getUserParams(context);
		params.put("attachType", String.valueOf(attach.getAttachType()));
		params.put("attachNumber", String.valueOf(attach.getAttachNumber()));
		// AttachItem 没有读备注的方法，备注从它的 JSON 取出
		JsonObject json = RequestDispatcher.GSON.toJsonTree(attach).getAsJsonObject();
		params.put("remark", json.has("remark") ? json.get("remark").getAsString() : "");
		return params;
	}

	/**
	 * 下载一个附件(GET /download/attachments?id=..&amp;type=..)，文件名用服务器给的
	 * (Content-Disposition)，没有时为 "attach_{id}"。
	 * render 收到 [0] 7004，[1] 状态，[2] 结果("success"、"noexist"、"fail"、"error" 或服务器的说明)，
	 * [3] 附件(AttachItem：已下载的字节数、大小、本地路径)，[4] 下载中为 null，完成时为本地路径。
	 *
	 * @return 下载任务，画面可以取消它
	 */
	public static AsyncTask<Void, Long, String> download(final BaseActivity activity, final int attachId,
			final int attachType) {
		// id and type are ints, so they go into the path without encoding.
		FileDownloader.Task task = new FileDownloader.Task(activity, "/download/attachments?id=" + attachId
				+ "&type=" + attachType, "attach_" + attachId, true) {
			@Override
			protected String name(String serverName) {
				// Prefers the Content-Disposition name, already cut to its last path part by
				// nameOf, over the "attach_{id}" default.
				return serverName != null ? serverName : super.name(null);
			}

			@Override
			protected void progress(long loaded, long total) {
				// Progress uses the same tag as completion with a null fifth element; status is
				// still the session-valid default while the body streams.
				activity.render(new Object[] { ATTACH_DOWNLOAD, this.status, "success",
						FileDownloader.attachItem(attachId, attachType, this.file, loaded, total), null });
			}

			@Override
			protected void finish(String status, String result) {
				// On failure the item and the path are both null, so the screen has only status
				// and result to go on.
				boolean success = "success".equals(result);
				activity.render(new Object[] { ATTACH_DOWNLOAD, status, result,
						success ? FileDownloader.attachItem(attachId, attachType, this.file, this.loaded, this.total)
								: null,
						success ? this.file.getAbsolutePath() : null });
			}
		};
		return task.begin();
	}
}
