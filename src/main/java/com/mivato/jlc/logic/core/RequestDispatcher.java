package com.mivato.jlc.logic.core;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.reflect.TypeToken;
import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.config.AppConfig;
import com.mivato.jlc.data.PreferenceUtil;
import com.mivato.jlc.entity.ContactInfo;
import com.mivato.jlc.entity.ContactInfo2;
import com.mivato.jlc.entity.InvoiceInfo;
import com.mivato.jlc.entity.InvoiceType;
import com.mivato.jlc.entity.PcbOrder;
import com.mivato.jlc.entity.ReceiverInfo;
import com.mivato.jlc.model.AttachItem;
import com.mivato.jlc.logic.CacheQuery;
import com.mivato.jlc.model.Page;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.model.VersionInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * 远程调用：把请求发到服务器，把回复转成画面 render 所读的参数，在 UI 线程交给 render。
 * <p>
 * render 的 [0] 是请求号；需要会话的请求(1002)的 [1] 是状态("session_valid"、"communicate_error"
 * 或服务器给的其他状态)，内容从 [2] 起；不需要会话的请求(1001)的内容从 [1] 起。
 */
public class RequestDispatcher {

	/** 服务器的 JSON 与实体类之间的转换 */
	public static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

	/** 会话有效 */
	public static final String SESSION_VALID = "session_valid";
	/** 连不上服务器 */
	public static final String COMMUNICATE_ERROR = "communicate_error";

	/**
	 * 在后台发出请求，回复稍后在 UI 线程交给画面的 render
	 *
	 * @return 发出请求的任务，画面可以取消它
	 */
	public static AsyncTask<Void, Void, Object[]> dispatch(final BaseActivity activity, final ServerRequest request) {
		AsyncTask<Void, Void, Object[]> task = new AsyncTask<Void, Void, Object[]>() {
			@Override
			protected Object[] doInBackground(Void... voids) {
				return RequestDispatcher.execute(activity, request);
			}

			@Override
			protected void onPostExecute(Object[] result) {
				activity.render(result);
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return task;
	}

	/**
	 * 同步执行一个请求，得到 render 的参数
	 */
	static Object[] execute(Context context, ServerRequest request) {
		Integer code = request.getRequestCode();
		boolean session = request.getSessionType() == ServerRequest.SESSION;
		Object[] payload;
		String status;
		try {
			JSONObject reply = post(context, "/app/" + code, toFields(request.getParams()));
			status = reply.optString("status", SESSION_VALID);
			payload = SESSION_VALID.equals(status) ? convert(context, request, reply.opt("data")) : new Object[0];
		} catch (Exception e) {
			status = COMMUNICATE_ERROR;
			payload = new Object[0];
		}
		if (!session) {
			// 不需要会话的请求：失败时内容为 null
			return join(new Object[] { code }, payload.length > 0 ? payload : new Object[] { null });
		}
		return join(new Object[] { code, status }, payload);
	}

	/**
	 * 回复内容转成 render 所读的类型，按请求号
	 */
	private static Object[] convert(Context context, ServerRequest request, Object data) throws Exception {
		switch (request.getRequestCode()) {
		case 9101: // 最新版本
			return new Object[] { bean(data, VersionInfo.class) };
		case 9001: // 下拉选项，存入本地缓存
			CacheQuery.save(context, (JSONArray) data);
			return new Object[0];
		case 1003: // 客户资料和积分
			return new Object[] { bean(data, ContactInfo.class) };
		// B. 账户、客户与设置

		// C. PCB 计价与下单
		case 2101: // 下单资料：订单类型、固定交期、发票与收据抬头、默认收货地址和联系人、抵扣、回炉、钢网、加印日期
			JSONObject info = (JSONObject) data;
			return new Object[] { info.optString("state"), bean(info.opt("achieveDate"), InvoiceType.class),
					info.optString("invoiceTitle"), info.optString("receiptTitle"),
					bean(info.opt("receiver"), ReceiverInfo.class), bean(info.opt("contact"), ContactInfo2.class),
					info.optBoolean("deduct"), info.optString("deductMoney"), info.optBoolean("backOrder"),
					info.optBoolean("steel"), info.optBoolean("addDate") };
		case 2201: // 钢网资料：验证、包装、项目要求、发票与收据抬头、默认收货地址和联系人、抵扣 // shared with area E
			JSONObject steel = (JSONObject) data;
			return new Object[] { steel.optString("state"), steel.optBoolean("packing"),
					list(steel.opt("desires"), new TypeToken<List<InvoiceType>>() {}.getType()),
					steel.optString("invoiceTitle"), steel.optString("receiptTitle"),
					bean(steel.opt("receiver"), ReceiverInfo.class), bean(steel.opt("contact"), ContactInfo2.class),
					steel.optBoolean("deduct"), steel.optString("deductMoney") };
		case 2102: // 计价费用
		case 2107: // 下单费用：都写回请求中的同一个订单
			final Object pcb = request.getParams().get("pcb");
			GSON.newBuilder().registerTypeAdapter(PcbOrder.class, (InstanceCreator<Object>) type -> pcb).create()
					.fromJson(data.toString(), PcbOrder.class);
			return new Object[0];
		case 2227: // 下单限制：结果、服务器补全的订单、提示
			JSONObject limit = (JSONObject) data;
			return new Object[] { limit.optString("result"), bean(limit.opt("pcb"), PcbOrder.class),
					limit.optString("message") };
		case 2118: // 下单验证：发票资料、支付密码、发票地址、结果、提示
			JSONObject check = (JSONObject) data;
			return new Object[] { check.optString("billInfo"), check.optString("zeroPayment"),
					check.optString("addressResult"), check.optString("result"), check.optString("message") };
		case 2115: // 回炉订单提交：结果("success" 或说明)
		case 7002: // 删除附件：结果("success" 或说明)
			return new Object[] { String.valueOf(data) };
		case 3211: // 可开发票类型及其发票资料
			return new Object[] { list(data, new TypeToken<List<InvoiceInfo>>() {}.getType()) };
		case 7001: // 附件：可删除、可上传、可下载、附件列表
			JSONObject attach = (JSONObject) data;
			return new Object[] { attach.optBoolean("canDelete"), attach.optBoolean("canUpload"),
					attach.optBoolean("canDownload"), list(attach.opt("attachments"),
							new TypeToken<List<AttachItem>>() {}.getType()) };

		// D. PCB 订单管理

		// E. 钢网订单

		// F. SMT 订单

		// G. 订单付款与补款

		// H. 预存款账户

		// I. 发票

		// J. 售后与投诉

		// K. 第三方服务与积分

		// L. 后台服务与通知

		default:
			return new Object[] { data };
		}
	}

	/** JSON 对象转成实体，没有内容时为 null */
	static <T> T bean(Object data, Class<T> type) {
		return data instanceof JSONObject ? GSON.fromJson(data.toString(), type) : null;
	}

	/** JSON 数组转成实体列表 */
	static <T> List<T> list(Object data, Type listType) {
		return GSON.fromJson(data instanceof JSONArray ? data.toString() : "[]", listType);
	}

	/**
	 * 把一页记录({"records":[...],"total":n})放进请求的 Page，render 再合并
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static void fillPage(ServerRequest request, Object data, TypeToken<?> listType) {
		JSONObject json = data instanceof JSONObject ? (JSONObject) data : new JSONObject();
		Page page = (Page) request.getParams().get("page");
		page.setLoaded(list(json.opt("records"), listType.getType()), json.optInt("total"));
	}

	private static Object[] join(Object[] head, Object[] tail) {
		Object[] all = new Object[head.length + tail.length];
		System.arraycopy(head, 0, all, 0, head.length);
		System.arraycopy(tail, 0, all, head.length, tail.length);
		return all;
	}

	/**
	 * 请求参数转成表单字段：Page 为页号和每页件数，文字和数字照原样，其他对象为 JSON
	 */
	private static Map<String, String> toFields(Map<String, Object> params) {
		Map<String, String> fields = new java.util.HashMap<String, String>();
		for (Map.Entry<String, Object> param : params.entrySet()) {
			Object value = param.getValue();
			if (value instanceof Page) {
				fields.put("pageIndex", String.valueOf(((Page<?>) value).getPageIndex()));
				fields.put("pageSize", String.valueOf(((Page<?>) value).getPageSize()));
			} else if (value instanceof String || value instanceof Number || value instanceof Boolean) {
				fields.put(param.getKey(), String.valueOf(value));
			} else if (value != null) {
				fields.put(param.getKey(), GSON.toJson(value));
			}
		}
		return fields;
	}

	/**
	 * 以表单 POST 到服务器(AppConfig 的地址)，带上用户的登录参数和 Cookie，回复为 JSON
	 */
	public static JSONObject post(Context context, String path, Map<String, String> fields) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(AppConfig.getServerUrl() + path).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			String cookie = PreferenceUtil.getValue(context, PreferenceUtil.COOKIE);
			if (cookie.length() > 0) {
				conn.setRequestProperty("Cookie", cookie);
			}
			Map<String, String> all = PreferenceUtil.getUserParams(context);
			all.putAll(fields);
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> field : all.entrySet()) {
				if (field.getValue() != null) {
					body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(field.getKey(), "UTF-8"))
							.append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
				}
			}
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			return new JSONObject(read(conn.getInputStream()));
		} finally {
			conn.disconnect();
		}
	}

	/** 读出全部文字(UTF-8) */
	public static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] bytes = new byte[8192];
		for (int n; (n = in.read(bytes)) > 0;) {
			buffer.write(bytes, 0, n);
		}
		in.close();
		return buffer.toString("UTF-8");
	}
}
