package com.mivato.jlc.logic.core;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.config.AppConfig;
import com.mivato.jlc.data.PreferenceUtil;
import com.mivato.jlc.entity.CompareResult;
import com.mivato.jlc.entity.Component;
import com.mivato.jlc.entity.ContactInfo;
import com.mivato.jlc.entity.InvoiceInfo;
import com.mivato.jlc.entity.InvoiceRecord;
import com.mivato.jlc.entity.InvoiceType;
import com.mivato.jlc.entity.PcbOrder;
import com.mivato.jlc.entity.ReceiverInfo;
import com.mivato.jlc.entity.SmtOrder;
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

		// D. PCB 订单管理

		// E. 钢网订单

		// F. SMT 订单
		case 2219: // 贴片订单列表(一页)
			fillPage(request, data, new TypeToken<List<SmtOrder>>() {});
			return new Object[0];
		case 2104: // 付款前核对订单：标志、结算的订单号、订单类型 // shared with area D
			JSONArray checked = (JSONArray) data;
			return new Object[] { checked.optString(0), checked.optString(1), checked.optString(2) };
		case 2221: // SMT 拼版的 PCB 订单列表(一页)
			fillPage(request, data, new TypeToken<List<PcbOrder>>() {});
			return new Object[0];
		case 2220: // 贴片订单详情(含 PCB 订单、收货人与费用)
		case 2225: // 贴片订单进度(含排产节点)，没有时为 null
			return new Object[] { bean(data, SmtOrder.class) };
		case 2224: // 贴片图片(Base64)，没有时为 null
			byte[] picture = data instanceof String ? Base64.decode((String) data, Base64.DEFAULT) : new byte[0];
			return new Object[] { BitmapFactory.decodeByteArray(picture, 0, picture.length) };
		case 2222: // 元件库列表(一页)，以及标准库与类别的下拉选项
			fillPage(request, data, new TypeToken<List<Component>>() {});
			Type choices = new TypeToken<List<InvoiceType>>() {}.getType();
			return new Object[] { list(((JSONObject) data).opt("standards"), choices),
					list(((JSONObject) data).opt("categories"), choices) };
		case 2302: // shared with area D. 取消订单："success" 或原因
			return new Object[] { String.valueOf(data) };
		case 2226: // 贴片订单的 BOM 对比结果(一页)
			fillPage(request, data, new TypeToken<List<CompareResult>>() {});
			return new Object[0];

		// G. 订单付款与补款

		// H. 预存款账户

		// I. 发票
		case 3202: // 客户的发票资料(单位、税号、地址、电话、开户行、账号)
		case 3210: // 一次开票申请所用的发票资料与收票人
			return new Object[] { bean(data, InvoiceInfo.class) };
		case 3203: // 保存发票资料："success" 或原因
		case 3205: // 提交开票申请："success" 或原因
		case 3207: // 保存发票抬头与收票地址："success" 或原因
			return new Object[] { String.valueOf(data) };
		case 3204: // 待开票金额：增值税专票与机打普票两组，以及注意事项
			JSONObject amounts = (JSONObject) data;
			return new Object[] { bean(amounts.opt("zzhi"), InvoiceInfo.class), bean(amounts.opt("jida"), InvoiceInfo.class),
					GSON.fromJson(String.valueOf(amounts.opt("attentions")), String[].class) };
		case 3206: // 发票抬头与收票地址
			return new Object[] { bean(data, ReceiverInfo.class) };
		case 3208: // 商家已开发票(一页)
			fillPage(request, data, new TypeToken<List<InvoiceInfo>>() {});
			return new Object[0];
		case 3209: // 开票申请记录(一页)
			fillPage(request, data, new TypeToken<List<InvoiceRecord>>() {});
			return new Object[0];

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
