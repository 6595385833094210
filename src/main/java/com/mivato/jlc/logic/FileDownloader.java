/*
 * Runs file downloads on AsyncTask's thread pool. Task does the HTTP GET with the saved cookie,
 * streams the body to a temporary file in the download folder, renames it to the final name, and
 * hands status and result to the UI-thread hooks progress and finish. A JSON reply is treated as a
 * server message and is never written to disk. The invoice download here, and the attachment and
 * installer downloads elsewhere, are anonymous subclasses that choose only the path, the name and
 * what to render.
 */
package com.mivato.jlc.logic;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.JsonObject;
import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.config.AppConfig;
import com.mivato.jlc.data.PreferenceUtil;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.AttachItem;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * 从服务器下载文件(HTTP GET AppConfig 的地址加路径)，存到 AppConfig.downloadDir，
 * 那里不能写时存到应用自己的文件夹。
 */
public class FileDownloader {

	/** 下载发票的请求号 */
	public static final int INVOICE_DOWNLOAD = 3212;

	/**
	 * 下载一张发票的 PDF(GET /download/invoices?id=..)，存为 "{id}.pdf"。
	 * 结束时 render 收到 [0] 3212，[1] 状态，[2] 结果("success"、"noexist"、"fail"、"error"
	 * 或服务器的说明)，[3] 附件(AttachItem，含本地路径)，[4] 成功时为本地路径。
	 *
	 * @param id 开票申请记录号
	 * @return 下载任务，画面可以取消它
	 */
	public static AsyncTask<Void, Long, String> download(final BaseActivity activity, final String id) {
		Task task = new Task(activity, "/download/invoices?id=" + encode(id), id + ".pdf", false) {
			@Override
			protected void finish(String status, String result) {
				// file stays null when the request ends before the body is read, so no item is
				// built; after a write error it is set, but the file it names may not exist.
				AttachItem item = this.file == null ? null : attachItem(null, 0, this.file, this.loaded, this.total);
				activity.render(new Object[] { INVOICE_DOWNLOAD, status, result, item,
						"success".equals(result) ? this.file.getAbsolutePath() : null });
			}
		};
		return task.begin();
	}

	/** 路径中参数值的编码 */
	static String encode(Object value) {
		try {
			// UTF-8 is always supported, so the fallback only satisfies the checked exception; a
			// null value is encoded as the text "null".
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (IOException e) {
			return String.valueOf(value);
		}
	}

	/**
	 * 下载进度或结果的附件对象
	 */
	static AttachItem attachItem(Integer attachId, int attachType, File file, long loaded, long total) {
		JsonObject json = new JsonObject();
		// A null attachId becomes JSON null, which is the case for invoices.
		json.addProperty("attachId", attachId);
		json.addProperty("attachType", attachType);
		json.addProperty("fileName", file.getName());
		// While streaming, total may still be -1; it is replaced by the byte count only once the
		// whole body has been read.
		json.addProperty("fileSize", total);
		json.addProperty("loadedSize", loaded);
		json.addProperty("localPath", file.getAbsolutePath());
		return RequestDispatcher.GSON.fromJson(json, AttachItem.class);
	}

	/**
	 * 下载文件夹：AppConfig.downloadDir，不能写时为应用的文件夹
	 */
	static File downloadDir(Context context) {
		File dir = new File(AppConfig.downloadDir);
		// mkdirs runs only when the folder is missing; a folder that exists but cannot be written
		// also falls back to the app's files folder.
		if ((dir.isDirectory() || dir.mkdirs()) && dir.canWrite()) {
			return dir;
		}
		return context.getFilesDir();
	}

	/**
	 * 一次下载：后台取文件，写到临时文件，完成后改成正式的名字。
	 * <p>
	 * 结果：成功 "success"；服务器没有这个文件(HTTP 404) "noexist"；服务器拒绝(其他 HTTP 状态) "fail"；
	 * 写文件出错 "error"；服务器回复 JSON 时为它的 data。连不上服务器或服务器回复的状态不是
	 * "session_valid" 时，状态为 "communicate_error" 或服务器的状态，结果为 null。
	 */
	abstract static class Task extends AsyncTask<Void, Long, String> {

		private final Context context;
		private final String path;
		private final String fileName;
		private final boolean reportProgress;

		/** 状态：render 的 [1] */
		protected String status = RequestDispatcher.SESSION_VALID;
		/** 保存的文件，还没有时为 null */
		protected File file;
		/** 已下载的字节数 */
		protected long loaded;
		/** 文件大小，未知时为 -1 */
		protected long total = -1;

		/**
		 * @param path           服务器上的路径
		 * @param fileName       保存的文件名(见 {@link #name})
		 * @param reportProgress 是否报告进度
		 */
		Task(Context context, String path, String fileName, boolean reportProgress) {
			this.context = context;
			this.path = path;
			this.fileName = fileName;
			this.reportProgress = reportProgress;
		}

		/** 在后台开始 */
		Task begin() {
			// Uses the thread pool instead of the default serial executor, so several downloads
			// can run alongside each other and alongside other AsyncTasks.
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return this;
		}

		@Override
		protected String doInBackground(Void... voids) {
			HttpURLConnection conn;
			InputStream in;
			try {
				// Any exception from here to the content-type check, such as a malformed URL, a
				// timeout or unparsable JSON, gives status communicate_error and a null result.
				conn = (HttpURLConnection) new URL(AppConfig.getServerUrl() + this.path).openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(60000);
				String cookie = PreferenceUtil.getValue(this.context, PreferenceUtil.COOKIE);
				// An empty saved cookie sends no Cookie header at all.
				if (cookie.length() > 0) {
					conn.setRequestProperty("Cookie", cookie);
				}
				int httpStatus = conn.getResponseCode();
				// 404 and other non-200 codes return before status is touched, so finish sees the
				// session-valid default with "noexist" or "fail".
				if (httpStatus == HttpURLConnection.HTTP_NOT_FOUND) {
					conn.disconnect();
					return "noexist";
				}
				if (httpStatus != HttpURLConnection.HTTP_OK) {
					conn.disconnect();
					return "fail";
				}
				in = conn.getInputStream();
				String type = conn.getContentType();
				// Any content type containing "json" means the server answered with a message; its
				// status replaces the default, and a status that is not session-valid gives a null
				// result.
				if (type != null && type.contains("json")) {
					JSONObject reply = new JSONObject(RequestDispatcher.read(in));
					conn.disconnect();
					this.status = reply.optString("status", RequestDispatcher.SESSION_VALID);
					Object data = reply.opt("data");
					return !RequestDispatcher.SESSION_VALID.equals(this.status) ? null
							: data == null || data == JSONObject.NULL ? "fail" : data.toString();
				}
			} catch (Exception e) {
				this.status = RequestDispatcher.COMMUNICATE_ERROR;
				return null;
			}
			File dir = downloadDir(this.context);
			// The final name is fixed before the body is read, from the decoded header name or
			// null, passed through name().
			this.file = new File(dir, name(nameOf(conn.getHeaderField("Content-Disposition"))));
			// getContentLength returns -1 when the length is unknown or larger than an int can
			// hold.
			this.total = conn.getContentLength();
			// A unique temporary name keeps a partial or cancelled download from ever sitting
			// under the final name, and keeps two downloads of the same file apart.
			File part = new File(dir, "download-" + System.nanoTime() + ".tmp");
			try {
				OutputStream out = new FileOutputStream(part);
				try {
					byte[] buffer = new byte[8192];
					long reported = 0;
					for (int n; (n = in.read(buffer)) > 0;) {
						// Cancellation is checked once per chunk; the thrown IOException deletes
						// the temporary file, and AsyncTask does not call onPostExecute for a
						// cancelled task.
						if (isCancelled()) {
							throw new IOException("cancelled");
						}
						out.write(buffer, 0, n);
						this.loaded += n;
						// The step is max(total/100, 8192): 10,000,000 bytes reports every 100,000
						// bytes, while an unknown total (-1/100 = 0) or 500,000 bytes (5,000)
						// reports every 8,192.
						if (this.reportProgress && this.loaded - reported >= Math.max(this.total / 100, 8192)) {
							reported = this.loaded;
							publishProgress(this.loaded, this.total);
						}
					}
				} finally {
					out.close();
					in.close();
				}
				// With an unknown length, the final size is the number of bytes received, so after
				// a success finish always has a real size.
				if (this.total < 0) {
					this.total = this.loaded;
				}
				// An old file under the final name is removed first, because renameTo's behaviour
				// with an existing target depends on the platform; if either step fails, the
				// result is "error" and the temporary file is deleted.
				if (this.file.exists() && !this.file.delete() || !part.renameTo(this.file)) {
					throw new IOException("cannot save " + this.file);
				}
				return "success";
			} catch (IOException e) {
				part.delete();
				return "error";
			} finally {
				// Runs after both success and error; the early returns above disconnect on their
				// own.
				conn.disconnect();
			}
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			// publishProgress always sends the pair (loaded, total), so both indexes are present.
			progress(values[0], values[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			// Called only for a task that was not cancelled, so a cancelled download produces no
			// render at all.
			finish(this.status, result);
		}

		/**
		 * 保存的文件名：默认总是构造时给的名字
		 *
		 * @param serverName 服务器给的文件名，没有时为 null
		 */
		protected String name(String serverName) {
			// The default ignores serverName; AttachLogic's override is what uses the header name.
			return this.fileName;
		}

		/** 进度，UI 线程上；只在要求报告进度时 */
		protected void progress(long loaded, long total) {
		}

		/** 结束，UI 线程上；取消后不调用 */
		protected abstract void finish(String status, String result);

		/** Content-Disposition 中的文件名(可为 UTF-8 的 URL 编码)，没有时为 null */
		private static String nameOf(String disposition) {
			if (disposition == null) {
				return null;
			}
			// Matches only the plain filename= parameter; an RFC 5987 filename*= parameter does
			// not contain that text.
			int index = disposition.indexOf("filename=");
			if (index < 0) {
				return null;
			}
			String name = disposition.substring(index + "filename=".length()).trim();
			// Example: 'attachment; filename="a%20b.pdf"; size=10' is cut at ';' to '"a%20b.pdf"',
			// loses its quotes, and decodes to "a b.pdf".
			int end = name.indexOf(';');
			if (end >= 0) {
				name = name.substring(0, end).trim();
			}
			name = name.replace("\"", "");
			try {
				// Decoding also turns '+' into a space; a malformed escape leaves the name as it
				// was.
				name = URLDecoder.decode(name, "UTF-8");
			} catch (Exception e) {
				// 照原样
			}
			// Keeps only the last path part, so "../x.pdf" is saved as "x.pdf" inside the download
			// folder.
			name = new File(name).getName();
			// An empty name becomes null, so an override of name() falls back to the constructor's
			// name.
			return name.length() > 0 ? name : null;
		}
	}
}
