/*
 * Turns a ServerRequest into a form POST to "/app/" plus its request code, then reshapes the JSON
 * reply into the Object[] the screen's render reads. dispatch runs execute on an AsyncTask pool
 * thread and hands the result to render on the UI thread. execute encodes params with toFields,
 * sends them through post and read, and passes the reply's "data" to convert, which picks a shape
 * per request code using bean, list, row and fillPage. Paged replies skip the array: fillPage
 * stores them in the request's Page for render to merge. Any exception while sending or converting
 * becomes the communicate_error status.
 */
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
import com.mivato.jlc.entity.CashAccount;
import com.mivato.jlc.entity.ComplainDetail;
import com.mivato.jlc.entity.Component;
import com.mivato.jlc.entity.ContactInfo2;
import com.mivato.jlc.entity.ContactInfo3;
import com.mivato.jlc.entity.ContactInfo;
import com.mivato.jlc.entity.DebtOrder;
import com.mivato.jlc.entity.DepositRecord;
import com.mivato.jlc.entity.IntegralRecord;
import com.mivato.jlc.entity.InvoiceInfo;
import com.mivato.jlc.entity.InvoiceRecord;
import com.mivato.jlc.entity.InvoiceType;
import com.mivato.jlc.entity.Notice;
import com.mivato.jlc.entity.NoticeCustom;
import com.mivato.jlc.entity.PcbOrder;
import com.mivato.jlc.entity.ReceiverInfo;
import com.mivato.jlc.entity.RemarkRecord;
import com.mivato.jlc.entity.ServiceOrder;
import com.mivato.jlc.entity.SmtOrder;
import com.mivato.jlc.entity.SteelInfo;
import com.mivato.jlc.entity.SteelOrderItem;
import com.mivato.jlc.logic.AppBootstrap;
import com.mivato.jlc.model.AttachItem;
import com.mivato.jlc.logic.CacheQuery;
import com.mivato.jlc.model.Page;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.model.VersionInfo;
import com.tencent.mm.opensdk.modelpay.PayReq;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.math.BigDecimal;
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
				// Runs on a pool thread, so everything execute does, including fillPage writing
				// into a screen's Page, happens off the UI thread and must not touch views.
				return RequestDispatcher.execute(activity, request);
			}

			@Override
			protected void onPostExecute(Object[] result) {
				// AsyncTask skips onPostExecute for a cancelled task, so a cancelled request never
				// reaches render.
				activity.render(result);
			}
		};
		// THREAD_POOL_EXECUTOR lets several requests run at once instead of queuing on AsyncTask's
		// serial default, so replies may reach render in any order.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return task;
	}

	/**
	 * 同步执行一个请求，得到 render 的参数
	 */
	static Object[] execute(Context context, ServerRequest request) {
		Integer code = request.getRequestCode();
		// Returns [code, result] with no status slot, whatever the session type.
		if (code == 9201) {
			// 提醒消息在本机库(AppBootstrap)中，不经服务器：结果、一页消息放进 Page
			@SuppressWarnings("unchecked")
			Page<Notice> page = (Page<Notice>) request.getParams().get("page");
			return new Object[] { code, AppBootstrap.loadNotices(context, page) };
		}
		// Any session type other than SESSION, not only NO_SESSION, takes the no-status shape
		// below.
		boolean session = request.getSessionType() == ServerRequest.SESSION;
		Object[] payload;
		String status;
		try {
			// For request 3301 the path is "/app/3301"; post merges the fields from toFields with
			// the user params.
			JSONObject reply = post(context, "/app/" + code, toFields(request.getParams()));
			// A reply without "status" counts as valid, so its data is still converted.
			status = reply.optString("status", SESSION_VALID);
			// For any other status the data is ignored and only the status reaches render.
			payload = SESSION_VALID.equals(status) ? convert(context, request, reply.opt("data")) : new Object[0];
		} catch (Exception e) {
			status = COMMUNICATE_ERROR;
			payload = new Object[0];
		}
		// The status is dropped here. For example, a 9101 reply gives [9101, VersionInfo], while a
		// failure or a conversion that returns nothing gives [code, null], so render always has an
		// index 1.
		if (!session) {
			// 不需要会话的请求：失败时内容为 null
			return join(new Object[] { code }, payload.length > 0 ? payload : new Object[] { null });
		}
		// For example, a 3301 reply gives [3301, "session_valid", List<ReceiverInfo>], and a
		// dropped connection gives just [code, "communicate_error"].
		return join(new Object[] { code, status }, payload);
	}

	/**
	 * 回复内容转成 render 所读的类型，按请求号
	 */
	private static Object[] convert(Context context, ServerRequest request, Object data) throws Exception {
		// Each case returns the content that follows the status. Render reads it by index, so
		// adding or moving an element shifts every later index.
		switch (request.getRequestCode()) {
		case 9101: // 最新版本
			return new Object[] { bean(data, VersionInfo.class) };
		case 9001: // 下拉选项，存入本地缓存
			// The cast fails for anything but a JSON array, and execute then reports
			// communicate_error; render gets only the status.
			CacheQuery.save(context, (JSONArray) data);
			return new Object[0];
		case 1003: // 客户资料和积分
			return new Object[] { bean(data, ContactInfo.class) };
		// B. 账户、客户与设置
		case 6010: // 短信验证码：结果、再发等待秒数
			JSONObject sms = (JSONObject) data;
			// getString and getLong throw when a key is missing, so an incomplete reply becomes
			// communicate_error, unlike the opt calls elsewhere that fall back to "" or 0.
			return new Object[] { sms.getString("message"), sms.getLong("seconds") };
		case 1004: // 保存客户资料
		case 1005: // 修改密码
		case 3302: // 保存收货地址
		case 3303: // 删除收货地址
		case 3304: // 设为默认收货地址
		case 3402: // 保存联系人
		case 3403: // 删除联系人
		case 3404: // 设为默认联系人
		case 9102: // 提交意见
		case 9203: // 保存提醒设定
		case 9205: // 保存短信设定
			// The cast requires a JSON string; an object or array here throws and is reported as
			// communicate_error, whereas String.valueOf in other cases accepts any value.
			return new Object[] { (String) data };
		case 1006: // 打开网页(绑定手机、服务论坛)前的会话检查
			// Only the status matters here, so the content part is empty.
			return new Object[0];
		case 3301: // 收货地址
			return new Object[] { list(data, new TypeToken<List<ReceiverInfo>>() {
			}.getType()) };
		case 3401: // 联系人
			return new Object[] { list(data, new TypeToken<List<ContactInfo2>>() {
			}.getType()) };
		case 9202: // 提醒设定，没有时为 null
		case 9204: // 短信设定，没有时为 null
			// Anything but a JSON array, including JSON null, gives null here rather than the
			// empty list that list would return.
			return new Object[] { data instanceof JSONArray ? list(data, new TypeToken<List<NoticeCustom>>() {
			}.getType()) : null };
		case 9301: // 联系我们
			return new Object[] { bean(data, ContactInfo3.class) };

		// C. PCB 计价与下单
		case 2101: { // 下单资料：订单类型、固定交期、发票与收据抬头、默认收货地址和联系人、抵扣、回炉、钢网、加印日期
			JSONObject info = (JSONObject) data;
			// Missing keys fall back instead of failing: optString gives "", optBoolean gives
			// false, and bean gives null for a missing or non-object value.
			return new Object[] { info.optString("state"), bean(info.opt("achieveDate"), InvoiceType.class),
					info.optString("invoiceTitle"), info.optString("receiptTitle"),
					bean(info.opt("receiver"), ReceiverInfo.class), bean(info.opt("contact"), ContactInfo2.class),
					info.optBoolean("deduct"), info.optString("deductMoney"), info.optBoolean("backOrder"),
					info.optBoolean("steel"), info.optBoolean("addDate") };
		}
		case 2102: // 计价费用
		case 2107: { // 下单费用：都写回请求中的同一个订单
			final Object pcb = request.getParams().get("pcb");
			// The InstanceCreator hands Gson the request's own "pcb" object. The reply's fields
			// are written into it, fields absent from the reply keep their values, and newBuilder
			// keeps the shared date pattern. The returned object is that same instance, so it is
			// not kept.
			GSON.newBuilder().registerTypeAdapter(PcbOrder.class, (InstanceCreator<Object>) type -> pcb).create()
					.fromJson(data.toString(), PcbOrder.class);
			return new Object[0];
		}
		case 2227: { // 下单限制：结果、服务器补全的订单、提示
			JSONObject limit = (JSONObject) data;
			// Unlike 2102 and 2107, the completed order is a new PcbOrder built from the reply,
			// not the one in the request.
			return new Object[] { limit.optString("result"), bean(limit.opt("pcb"), PcbOrder.class),
					limit.optString("message") };
		}
		case 2118: { // 下单验证：发票资料、支付密码、发票地址、结果、提示
			JSONObject check = (JSONObject) data;
			return new Object[] { check.optString("billInfo"), check.optString("zeroPayment"),
					check.optString("addressResult"), check.optString("result"), check.optString("message") };
		}
		case 2115: // 回炉订单提交：结果("success" 或说明)
		case 7002: // 删除附件：结果("success" 或说明)
			// String.valueOf accepts any value: a JSON null becomes "null" and an object becomes
			// its JSON text.
			return new Object[] { String.valueOf(data) };
		case 3211: // 可开发票类型及其发票资料
			return new Object[] { list(data, new TypeToken<List<InvoiceInfo>>() {}.getType()) };
		case 7001: { // 附件：可删除、可上传、可下载、附件列表
			JSONObject attach = (JSONObject) data;
			// A missing "attachments" key gives an empty list, never null.
			return new Object[] { attach.optBoolean("canDelete"), attach.optBoolean("canUpload"),
					attach.optBoolean("canDownload"), list(attach.opt("attachments"),
							new TypeToken<List<AttachItem>>() {}.getType()) };
		}

		// D. PCB 订单管理
		case 2103: // PCB订单列表(返单列表按状态 "5")，一页放入 Page
		case 2110: // PCB进度列表
		case 2112: // 订单收货地址列表
			// The records reach render through the request's Page, so the content part is empty.
			fillPage(request, data, new TypeToken<List<PcbOrder>>() {
			});
			return new Object[0];
		case 2105: // 订单明细
		case 2111: // 进度明细，没有时为 null
			return new Object[] { bean(data, PcbOrder.class) };
		case 2106: // 订单的生产单和选中生产单的明细
			// Both elements come from the same JSON object; a missing "order" gives null, while a
			// missing "orders" gives an empty list.
			return new Object[] { list(((JSONObject) data).opt("orders"), new TypeToken<List<PcbOrder>>() {
			}.getType()), bean(((JSONObject) data).opt("order"), PcbOrder.class) };
		case 2114: // 返单：结果("success" 或提示)和要返单的订单
		case 2116: // 修改订单：结果("success" 或提示)和订单
			// Reads a two-element JSON array: a missing first element gives "", and a missing or
			// non-object second element gives null.
			return new Object[] { ((JSONArray) data).optString(0),
					bean(((JSONArray) data).opt(1), PcbOrder.class) };
		case 2104: // 确认订单：结果("success"、"nullity" 或提示)、订单号、订单类型
		case 2113: // 修改收货信息：结果
		case 2117: // 保存修改的订单：结果
		case 2229: // 由PCB订单下钢网单：结果、订单号、订单类型、提示、PCB文件名
			// Gson turns the reply array into plain values, so numbers arrive as Double:
			// ["success", 7, 2] becomes {"success", 7.0, 2.0}. The array length is whatever the
			// server sent.
			return GSON.fromJson(data.toString(), Object[].class);
		case 3001: // 物流跟踪，按时间先后
			return new Object[] { list(data, new TypeToken<List<com.mivato.jlc.entity.LogisticTrace>>() {
			}.getType()) };

		// E. 钢网订单
		case 2201: { // 钢网下单检查：可否下单("valid"或原因)、包装方式行、工程要求选项、(不读)、落款公司、默认收货地址、默认联系人、提成扣点单及其点数 // shared with area C
			JSONObject check = (JSONObject) data;
			// The null placeholder keeps the later elements at fixed indexes; deductRate is passed
			// on as the raw JSON value, unconverted.
			return new Object[] { check.optString("validation"), check.optBoolean("packingEnabled"),
					list(check.opt("projectDesires"), new TypeToken<List<InvoiceType>>() {}.getType()), null,
					check.optString("receiptTitle"), bean(check.opt("receiver"), ReceiverInfo.class),
					bean(check.opt("contact"), ContactInfo2.class), check.optBoolean("deductEnabled"), check.opt("deductRate") };
		}
		case 2202: // 钢网标准
			return new Object[] { list(data, new TypeToken<List<SteelInfo>>() {}.getType()) };
		case 2203: // 可关联的 PCB 订单，一页
			fillPage(request, data, new TypeToken<List<PcbOrder>>() {});
			return new Object[0];
		case 2204: { // 钢网费用：填入请求中的订单
			// A non-object reply makes fees null, so the first getter below throws, and execute
			// reports communicate_error.
			SteelInfo fees = bean(data, SteelInfo.class);
			// Only the four fee fields are copied into the request's steel object; its other
			// fields stay as the screen set them.
			SteelInfo steel = (SteelInfo) request.getParams().get("steel");
			steel.setOnlineMoney(fees.getOnlineMoney());
			steel.setOnlineFees(fees.getOnlineFees());
			steel.setExpressMoney(fees.getExpressMoney());
			steel.setExpressFees(fees.getExpressFees());
			return new Object[0];
		}
		case 2228: { // 钢网下单验证：验证结果、提交结果、支付密码验证、提示
			JSONObject check = (JSONObject) data;
			return new Object[] { check.optString("validation"), check.optString("submitResult"),
					check.optString("defrayValidation"), check.optString("message") };
		}
		case 2207: // 钢网订单(返单)，一页
		case 2210: // 钢网进度，一页
		case 2212: // 钢网收货资料，一页
			fillPage(request, data, new TypeToken<List<SteelInfo>>() {});
			return new Object[0];
		case 2208: // 确认订单：结果、订单号
			return new Object[] { ((JSONObject) data).optString("result"), ((JSONObject) data).optString("orderId") };
		case 2209: // 钢网订单详情
		case 2211: // 钢网进度详情，没有进度时为 null
			return new Object[] { bean(data, SteelInfo.class) };
		case 2214: // 返单：结果、订单
			return new Object[] { ((JSONObject) data).optString("result"),
					bean(((JSONObject) data).opt("steel"), SteelInfo.class) };
		case 2216: // 待确认 PDF 的钢网订单，一页
			fillPage(request, data, new TypeToken<List<SteelOrderItem>>() {});
			return new Object[0];
		case 2218: // 钢网 PDF 的问题与处理
			return new Object[] { list(data, new TypeToken<List<RemarkRecord>>() {}.getType()) };
		case 2213: // 修改收货资料："success"或原因
		case 2215: // 返单或另寄文件的下单："success"或原因
		case 2301: // 删除订单："success"或原因 // shared with area D
		case 2302: // 撤销订单："success"或原因 // shared with area D
		case 2303: // 删除订单文件："success"或原因 // shared with area D
			// The raw value is passed through: usually a string, but null when the reply has no
			// "data" and JSONObject.NULL for a JSON null.
			return new Object[] { data };

		// F. SMT 订单
		case 2221: // SMT 拼版的 PCB 订单列表(一页)
			fillPage(request, data, new TypeToken<List<PcbOrder>>() {});
			return new Object[0];
		case 2225: // 贴片订单进度(含排产节点)，没有时为 null
			return new Object[] { bean(data, SmtOrder.class) };
		case 2222: // 元件库列表(一页)，以及标准库与类别的下拉选项
			// fillPage and the two option lists read the same JSON object: "records" and "total"
			// go to the Page, and "standards" and "categories" go to the returned array, both as
			// InvoiceType lists.
			fillPage(request, data, new TypeToken<List<Component>>() {});
			Type choices = new TypeToken<List<InvoiceType>>() {}.getType();
			return new Object[] { list(((JSONObject) data).opt("standards"), choices),
					list(((JSONObject) data).opt("categories"), choices) };

		// G. 订单付款与补款
		case 3101: // 订单可用的支付方式与金额：线上、快递到付、支付宝手续费、微信手续费、预存款、支付方式、是否要退款账户、立减
			// row converts the JSON array position by position: the first five values as
			// BigDecimal, the sixth as a String array, the seventh as Boolean and the last object
			// as a map of names to BigDecimal.
			return row(data, BigDecimal.class, BigDecimal.class, BigDecimal.class, BigDecimal.class, BigDecimal.class,
					String[].class, Boolean.class, new TypeToken<Map<String, BigDecimal>>() {
					}.getType());
		case 3102: // 预存款支付预览：应付、总额、余额、是否要退款账户、免密额度、手机号
			return row(data, BigDecimal.class, BigDecimal.class, BigDecimal.class, Boolean.class, BigDecimal.class,
					String.class);
		case 3103: // 支付宝付款：结果、支付结果
		case 3106: // 预存款金额检查：结果、提示
			return row(data, String.class, String.class);
		case 3104: // 微信付款：结果、支付请求
			return row(data, String.class, PayReq.class);
		case 3105: // 付款结果
			return row(data, String.class);
		case 6019: // 补款清单一页
			fillPage(request, data, new TypeToken<List<DebtOrder>>() {
			});
			return new Object[0];
		case 6020: // 补款支付方式与金额：补款额、支付宝手续费、微信手续费、支付方式、是否要退款账户
			return row(data, BigDecimal.class, BigDecimal.class, BigDecimal.class, String[].class, Boolean.class);
		case 6021: // 补款付款：结果、支付宝支付结果或微信支付请求
			// The "defrayType" param decides how the second element is read: "wxpay" parses it
			// into a PayReq, and any other value keeps it as text.
			return row(data, String.class, "wxpay".equals(request.getParams().get("defrayType")) ? PayReq.class : String.class);

		// H. 预存款账户
		case 6002: // 在线充值：是否要退款账户、支付宝手续费、微信手续费
			return row(data, Boolean.class, String.class, String.class);
		case 6003: // 转账登记的手机号
		case 6013: // 修改提现账户结果
		case 6015: // 修改支付密码结果
		case 6016: // 接收验证码的手机号
		case 6017: // 设置余额提示结果
		case 6018: // 关闭余额提示结果
		case 6022: // 修改免密额度结果
			return row(data, String.class);
		case 6004: // 转账登记：结果、进账账户与金额
			return row(data, String.class, CashAccount.class);
		case 6006: // 资金流水一页
		case 6007: // 充值记录一页
		case 6009: // 充值记录一页
			fillPage(request, data, new TypeToken<List<DepositRecord>>() {
			});
			return new Object[0];
		case 6008: // 充值记录详情
			return new Object[] { bean(data, DepositRecord.class) };
		case 6011: // 在线充值付款：结果、支付宝支付结果或微信支付请求
			// The second element is chosen by "defrayType" just as for 6021.
			return row(data, String.class, "wxpay".equals(request.getParams().get("defrayType")) ? PayReq.class : String.class);
		case 6014: // 预存款账户
			return new Object[] { bean(data, CashAccount.class) };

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
		case 5101: // 可投诉的订单：PCB(1001) 或钢网(1002)
			// equals with an Integer only matches a param put as an Integer; a String "1002" or a
			// Long falls through to the PcbOrder list.
			if (Integer.valueOf(1002).equals(request.getParams().get("complainType"))) {
				fillPage(request, data, new TypeToken<List<SteelInfo>>() {});
			} else {
				fillPage(request, data, new TypeToken<List<PcbOrder>>() {});
			}
			return new Object[0];
		case 5103: // 投诉记录
			fillPage(request, data, new TypeToken<List<ComplainDetail>>() {});
			return new Object[0];
		case 5104: // 投诉详情、回复和评价
			return new Object[] { bean(data, ComplainDetail.class) };
		case 5102: // 提交投诉、投诉评价、补款处理："success" 或提示文字
		case 5105:
		case 5204:
			return new Object[] { String.valueOf(data) };
		case 5201: // 缺料(补款)订单
			fillPage(request, data, new TypeToken<List<PcbOrder>>() {});
			return new Object[0];
		case 5202: // 补款详情和补款方式
		case 5203: // 退款方式
			return new Object[] { bean(data, PcbOrder.class) };
		case 8001: // 售后评价
		case 8002: // 退款记录
			fillPage(request, data, new TypeToken<List<RemarkRecord>>() {});
			return new Object[0];

		// K. 第三方服务与积分
		case 8003: // 第三方服务列表(按服务类型、城市、关键字)
		case 8005: // PCB 工程服务列表(按服务方、城市)
		case 8008: // 购买的服务记录
		case 8012: // 服务方的销售记录
			fillPage(request, data, new TypeToken<List<ServiceOrder>>() {
			});
			return new Object[0];
		case 8004: { // 服务方联系信息：需付的费用、不能查看的原因、说明、服务
			JSONObject info = (JSONObject) data;
			// needPay falls back to 0 when missing.
			return new Object[] { info.optInt("needPay"), info.optString("error"), info.optString("tip"),
					bean(info.opt("service"), ServiceOrder.class) };
		}
		case 8006: { // 要购买的服务和买方联系人，不能购买时为原因
			JSONObject offer = (JSONObject) data;
			return new Object[] { bean(offer.opt("service"), ServiceOrder.class), offer.optString("message") };
		}
		case 8009: // 服务记录详情
			return new Object[] { bean(data, ServiceOrder.class) };
		case 8007: // 下单：结果、失败原因、新订单号
		case 8010: // 评价：结果
		case 8011: // 申请退款：结果、失败原因
		case 8014: // 申请结算：结果、失败原因
		case 4004: { // 积分兑换：结果、失败原因
			JSONObject reply = (JSONObject) data;
			// All five codes share this three-element shape; orderId is 0 when the reply has none.
			return new Object[] { reply.optString("result"), reply.optString("message"), reply.optInt("orderId") };
		}
		case 4002: // 消费积分记录
		case 4003: // 积分返现记录
			fillPage(request, data, new TypeToken<List<IntegralRecord>>() {
			});
			return new Object[0];

		// L. 后台服务与通知

		default:
			// Codes without a case get the raw data value as their only content element.
			return new Object[] { data };
		}
	}

	/** JSON 对象转成实体，没有内容时为 null */
	static <T> T bean(Object data, Class<T> type) {
		// Only a JSON object is converted; a JSON array, a string, JSONObject.NULL or a missing
		// value gives null. The object is written out as text and parsed again by Gson.
		return data instanceof JSONObject ? GSON.fromJson(data.toString(), type) : null;
	}

	/** JSON 数组转成实体列表 */
	static <T> List<T> list(Object data, Type listType) {
		// Anything but a JSON array is parsed as "[]", so the result is an empty list rather than
		// null.
		return GSON.fromJson(data instanceof JSONArray ? data.toString() : "[]", listType);
	}

	/** JSON 数组逐项转成给出的类型，数组较短时其余为 null */
	static Object[] row(Object data, Type... types) {
		// A non-array reply is treated as empty, so every element becomes null.
		JSONArray array = data instanceof JSONArray ? (JSONArray) data : new JSONArray();
		Object[] values = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			Object item = array.opt(i);
			// Missing items and JSON nulls give null. String types take the item's text, so 12.5
			// becomes "12.5"; other types go through Gson. Example: ["ok"] read as (String,
			// PayReq) gives {"ok", null}, and items beyond the given types are ignored.
			values[i] = item == null || item == JSONObject.NULL ? null
					: types[i] == String.class ? item.toString() : GSON.fromJson(item.toString(), types[i]);
		}
		return values;
	}

	/**
	 * 把一页记录({"records":[...],"total":n})放进请求的 Page，render 再合并
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static void fillPage(ServerRequest request, Object data, TypeToken<?> listType) {
		// A non-object reply counts as an empty page with total 0.
		JSONObject json = data instanceof JSONObject ? (JSONObject) data : new JSONObject();
		// Requires a Page under "page"; without one the cast or the call below throws, and execute
		// reports communicate_error.
		Page page = (Page) request.getParams().get("page");
		// Example: {"records":[a,b],"total":25} calls setLoaded([a,b], 25); a missing "total"
		// gives 0.
		page.setLoaded(list(json.opt("records"), listType.getType()), json.optInt("total"));
	}

	/**
	 * Example: head [code, status] and tail [x, y] give [code, status, x, y].
	 */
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
			// A Page is sent as two fields rather than under its own key, e.g. pageIndex=2 and
			// pageSize=10. The names are fixed, so a second Page param would overwrite them.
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
		// The request path is appended to the server URL from AppConfig.
		HttpURLConnection conn = (HttpURLConnection) new URL(AppConfig.getServerUrl() + path).openConnection();
		try {
			// Timeouts are in milliseconds: 15 s to connect and 30 s to read. An expired timeout
			// throws, and execute reports communicate_error.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			String cookie = PreferenceUtil.getValue(context, PreferenceUtil.COOKIE);
			// The stored cookie value must not be null; an empty one means no Cookie header is
			// sent.
			if (cookie.length() > 0) {
				conn.setRequestProperty("Cookie", cookie);
			}
			Map<String, String> all = PreferenceUtil.getUserParams(context);
			// Request fields are added last, so one with the same key as a user param replaces it.
			all.putAll(fields);
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> field : all.entrySet()) {
				// Null values are skipped. Keys and values are URL-encoded as UTF-8, so a space
				// becomes "+".
				if (field.getValue() != null) {
					body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(field.getKey(), "UTF-8"))
							.append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
				}
			}
			// Writing and closing the stream completes the body before the response is read.
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Any status other than 200, including other 2xx codes, throws, and execute then
			// reports communicate_error.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			// The body must be a JSON object; a JSON array or an HTML error page throws
			// JSONException.
			return new JSONObject(read(conn.getInputStream()));
		} finally {
			// Runs only after the body is read, since read completes inside the try.
			conn.disconnect();
		}
	}

	/** 读出全部文字(UTF-8) */
	public static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] bytes = new byte[8192];
		// Reads until the end of the stream and decodes the whole buffer at once, so a multi-byte
		// UTF-8 character split across two reads still decodes correctly.
		for (int n; (n = in.read(bytes)) > 0;) {
			buffer.write(bytes, 0, n);
		}
		// Closes the stream it was given, so callers must not reuse it.
		in.close();
		return buffer.toString("UTF-8");
	}
}
