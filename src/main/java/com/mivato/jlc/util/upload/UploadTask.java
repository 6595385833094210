/*
 * Sends a multipart form POST off the UI thread and reports back to a BaseActivity through render.
 * start builds the task and runs it on the shared thread pool. doInBackground makes one or two
 * posts, depending on uploadPath. Each post merges the stored user parameters with the screen's,
 * frames them with BOUNDARY, and streams the optional file through send. Progress from send and
 * the final result are both wrapped into render's Object array on the UI thread. Any exception
 * becomes a communicate_error result.
 */
package com.mivato.jlc.util.upload;

import android.content.Context;
import android.os.AsyncTask;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.config.AppConfig;
import com.mivato.jlc.data.PreferenceUtil;
import com.mivato.jlc.logic.core.RequestDispatcher;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 表单上传：在后台把表单(画面的参数加上用户的登录参数)和可选的一个文件以 multipart/form-data
 * POST 到服务器(AppConfig 的地址加画面给的路径)，进度和结果在 UI 线程交给画面的 render。
 * <p>
 * render 的参数：[0] 请求号，[1] 状态("session_valid"、"communicate_error" 或服务器给的其他状态)；
 * 进度为 [2] 已发送的字节数(Long)、[3] 文件大小(Long)；结果为 [2] 服务器回复的 data(文字)、[3] null。
 * 服务器回复 JSON {"status": "...", "data": ...}。
 */
public class UploadTask extends AsyncTask<Void, Long, Object[]> {

	private static final String BOUNDARY = "----jlc-form-boundary-7d4a6d158c9";
	private static final String LINE = "\r\n";

	private final BaseActivity activity;
	private final int code;
	private final String requestPath;
	private final String uploadPath;
	private final String fileField;
	private final String filePath;
	private final Map<String, String> params;

	private UploadTask(BaseActivity activity, int code, String requestPath, String uploadPath, String fileField,
			String filePath, Map<String, String> params) {
		this.activity = activity;
		this.code = code;
		this.requestPath = requestPath;
		this.uploadPath = uploadPath;
		this.fileField = fileField;
		this.filePath = filePath;
		this.params = params;
	}

	/**
	 * 开始上传。uploadPath 为 null 或与 requestPath 相同时，表单(和文件)只发一次到 requestPath；
	 * 否则先把表单发到 requestPath 检查，回复 "success" 后再把表单和文件发到 uploadPath，
	 * 结果是最后一次的回复。
	 *
	 * @param code        请求号，render 的 [0]
	 * @param requestPath 表单(检查)的路径
	 * @param uploadPath  带文件提交的路径，可为 null
	 * @param fileField   文件的表单字段名，没有文件时为 null
	 * @param filePath    本地文件路径，没有文件时为 null
	 * @param params      表单参数
	 * @return 上传任务，画面可以取消它
	 */
	public static UploadTask start(BaseActivity activity, int code, String requestPath, String uploadPath,
			String fileField, String filePath, Map<String, String> params) {
		UploadTask task = new UploadTask(activity, code, requestPath, uploadPath, fileField, filePath, params);
		// THREAD_POOL_EXECUTOR lets uploads run alongside other AsyncTasks instead of queuing
		// behind them on the default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return task;
	}

	@Override
	protected Object[] doInBackground(Void... voids) {
		try {
			// A file is sent only when both its field name and its path are given.
			boolean hasFile = this.fileField != null && this.filePath != null;
			JSONObject reply;
			if (this.uploadPath == null || this.uploadPath.equals(this.requestPath)) {
				reply = post(this.requestPath, hasFile);
			} else {
				reply = post(this.requestPath, false);
				// The second post runs only if the check reply has the session_valid status (or no
				// status) and its data is exactly "success". Otherwise the check reply becomes the
				// result.
				if (RequestDispatcher.SESSION_VALID.equals(status(reply)) && "success".equals(data(reply))) {
					reply = post(this.uploadPath, hasFile);
				}
			}
			// Slot [3] is null in the final result, which sets it apart from progress updates,
			// whose [3] holds the file size.
			return new Object[] { this.code, status(reply), data(reply), null };
		} catch (Exception e) {
			// Any exception becomes this result with null data. That includes an HTTP status other
			// than 200, a reply that is not JSON, an unreadable file, or cancellation.
			return new Object[] { this.code, RequestDispatcher.COMMUNICATE_ERROR, null, null };
		}
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		// values holds sent and fileSize, as passed to publishProgress in send.
		this.activity.render(new Object[] { this.code, RequestDispatcher.SESSION_VALID, values[0], values[1] });
	}

	@Override
	protected void onPostExecute(Object[] result) {
		// AsyncTask does not call this for a cancelled task, so a cancelled upload delivers no
		// result to render.
		this.activity.render(result);
	}

	private static String status(JSONObject reply) {
		// A reply without a status counts as session_valid.
		return reply.optString("status", RequestDispatcher.SESSION_VALID);
	}

	/** 回复的 data，以文字给画面；没有时为 "" */
	private static String data(JSONObject reply) {
		Object data = reply.opt("data");
		return data == null || data == JSONObject.NULL ? "" : data.toString();
	}

	/**
	 * 以 multipart/form-data 发出表单，withFile 时带上文件并报告进度
	 */
	private JSONObject post(String path, boolean withFile) throws Exception {
		Context context = this.activity;
		// User parameters go in first, and the screen's params replace any entries with the same
		// key.
		Map<String, String> fields = PreferenceUtil.getUserParams(context);
		if (this.params != null) {
			fields.putAll(this.params);
		}
		StringBuilder head = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			// Entries with a null key or null value are left out of the body.
			if (field.getKey() != null && field.getValue() != null) {
				head.append("--").append(BOUNDARY).append(LINE)
						.append("Content-Disposition: form-data; name=\"").append(field.getKey()).append('"')
						.append(LINE).append(LINE).append(field.getValue()).append(LINE);
			}
		}
		File file = withFile ? new File(this.filePath) : null;
		if (file != null) {
			head.append("--").append(BOUNDARY).append(LINE)
					.append("Content-Disposition: form-data; name=\"").append(this.fileField)
					.append("\"; filename=\"").append(file.getName()).append('"').append(LINE)
					.append("Content-Type: application/octet-stream").append(LINE).append(LINE);
		}
		byte[] headBytes = head.toString().getBytes("UTF-8");
		// With a file, a line break ends the file content before the closing boundary; without
		// one, the last field's own line break already ends it.
		byte[] tailBytes = ((file != null ? LINE : "") + "--" + BOUNDARY + "--" + LINE).getBytes("UTF-8");
		long fileSize = file != null ? file.length() : 0;

		HttpURLConnection conn = (HttpURLConnection) new URL(AppConfig.getServerUrl() + path).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(60000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			String cookie = PreferenceUtil.getValue(context, PreferenceUtil.COOKIE);
			// An empty stored cookie means no Cookie header is sent.
			if (cookie.length() > 0) {
				conn.setRequestProperty("Cookie", cookie);
			}
			// Fixed-length streaming needs the exact body size, which is the sum of head, file and
			// tail. Example: 300 head bytes, a 10000-byte file and 40 tail bytes give 10340.
			conn.setFixedLengthStreamingMode((int) (headBytes.length + fileSize + tailBytes.length));
			OutputStream out = conn.getOutputStream();
			out.write(headBytes);
			if (file != null) {
				send(file, fileSize, out);
			}
			out.write(tailBytes);
			out.close();
			// Any status other than 200 throws, so doInBackground reports communicate_error.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			return new JSONObject(RequestDispatcher.read(conn.getInputStream()));
		} finally {
			conn.disconnect();
		}
	}

	/** 写出文件内容，每过约 1% 报告一次进度 */
	private void send(File file, long fileSize, OutputStream out) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			long sent = 0;
			long reported = 0;
			// An initial report of 0 lets the screen show the total size before any bytes are
			// written.
			publishProgress(sent, fileSize);
			for (int n; (n = in.read(buffer)) > 0;) {
				// Cancellation is checked once per buffer, and the exception ends the post.
				if (isCancelled()) {
					throw new IOException("cancelled");
				}
				out.write(buffer, 0, n);
				sent += n;
				// A report goes out each time at least max(1% of the size, 8192) bytes have been
				// written since the last report, and always on the final chunk. Example: a
				// 2,000,000-byte file has a step of 20000, so full 8192-byte buffers report every
				// third buffer; a 100,000-byte file has a step of 8192, so each full buffer
				// reports.
				if (sent == fileSize || sent - reported >= Math.max(fileSize / 100, 8192)) {
					reported = sent;
					publishProgress(sent, fileSize);
				}
			}
		} finally {
			in.close();
		}
	}
}
