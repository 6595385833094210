package com.mivato.stub;

import static com.mivato.stub.StubServer.conditions;
import static com.mivato.stub.StubServer.customer;
import static com.mivato.stub.StubServer.now;
import static com.mivato.stub.StubServer.own;
import static com.mivato.stub.StubServer.ownRow;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN billing for the stub's handlers: the imprest (prepaid) account of each customer with its
 * journal, the checking of the SMS codes that request 6010 sent, and the outside payments (Alipay,
 * WeChat), which stay unpaid unless a test sets a record of "payments" to state "paid"; the next
 * reply to that customer that prices an order or shows a pay state then settles it.
 */
final class Billing {

	/** Alipay's and WeChat's fees on the online amount. */
	static final BigDecimal ALIPAY_RATE = new BigDecimal("0.006");
	static final BigDecimal WXPAY_RATE = new BigDecimal("0.01");

	/** Status texts of the lists, by the codes that the screens' filters send. */
	static final Map<String, String> APPROVE_STATES = map("wait", "待审核", "pass", "审核通过", "no", "审核未通过");
	static final Map<String, String> CHANGE_TYPES = map("recharge", "充值", "pay", "支付", "refund", "退款",
			"withdraw", "提现", "deduct", "补扣款");

	private Billing() {
	}

	private static Map<String, String> map(String... pairs) {
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}

	/** The reply as the dispatcher's row reads it: one array, money as text with two decimals. */
	static JsonArray reply(Object... items) {
		JsonArray array = new JsonArray();
		for (Object item : items) {
			if (item == null) {
				array.add(JsonNull.INSTANCE);
			} else if (item instanceof JsonElement) {
				array.add((JsonElement) item);
			} else if (item instanceof BigDecimal) {
				array.add(text((BigDecimal) item));
			} else if (item instanceof Number) {
				array.add((Number) item);
			} else if (item instanceof Boolean) {
				array.add((Boolean) item);
			} else {
				array.add(String.valueOf(item));
			}
		}
		return array;
	}

	/** The handler, with its refusals answered as the reply's message (the screen shows it) rather than as a status. */
	static StubServer.Handler told(StubServer.Handler handler) {
		return call -> {
			try {
				return handler.handle(call);
			} catch (StubServer.Refusal refusal) {
				return reply(refusal.getMessage());
			}
		};
	}

	/** The handler, with the caller's payments that a test set paid settled first: for the replies that price an order or show its pay state. */
	static StubServer.Handler settled(StubServer stub, StubServer.Handler handler) {
		return call -> {
			settle(stub, call);
			return handler.handle(call);
		};
	}

	static String text(BigDecimal money) {
		return money.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	static BigDecimal money(JsonObject row, String field) {
		return row.has(field) && !row.get(field).isJsonNull() ? new BigDecimal(row.get(field).getAsString()) : BigDecimal.ZERO;
	}

	/** A money field of the form, refused with the word given when it is no positive amount. */
	static BigDecimal amount(String value, String refusal) throws StubServer.Refusal {
		try {
			BigDecimal amount = new BigDecimal(value.trim());
			if (amount.signum() > 0) {
				return amount;
			}
		} catch (RuntimeException e) {
			// refused below
		}
		throw new StubServer.Refusal(refusal);
	}

	static BigDecimal fee(BigDecimal money, BigDecimal rate) {
		return money.multiply(rate).setScale(2, RoundingMode.HALF_UP);
	}

	/** The table and id field of the orders that a payment names, by the app's order type (0 batch and 1 sample PCB, 2 stencil, 3 service). */
	private static final Map<String, String[]> ORDER_TABLES = new HashMap<>();
	static {
		ORDER_TABLES.put("0", new String[] { "pcbOrders", "customerOrderId" });
		ORDER_TABLES.put("1", new String[] { "pcbOrders", "customerOrderId" });
		ORDER_TABLES.put("2", new String[] { "steelOrders", "orderId" });
		ORDER_TABLES.put("3", new String[] { "serviceOrders", "orderId" });
	}

	/**
	 * The order to pay (defrayOrders) of the form's orderId and orderType: the caller's row kept for it (first a
	 * service's contact fee that waits, kept with the service's id as order type 3), or one made from the orders
	 * that it names (ids split by commas) in the table of its orderType, their totals as the online amount.
	 * Refused when an order that it names is paid, unless by this order to pay.
	 */
	static JsonObject defrayOrder(StubServer stub, StubServer.Call call) throws StubServer.Refusal {
		String orderId = call.get("orderId");
		String type = String.valueOf(call.get("orderType"));
		JsonObject kept = null;
		for (JsonObject row : mine(stub, "defrayOrders", call)) {
			if (StubServer.text(row, "orderId").equals(orderId) && StubServer.text(row, "orderType").equals(type)
					&& (row.has("serviceId") ? "wait".equals(StubServer.text(row, "payState")) : kept == null)) {
				kept = row;
			}
		}
		String[] source = ORDER_TABLES.get(type);
		if (kept != null && (kept.has("serviceId") || "done".equals(StubServer.text(kept, "payState")))) {
			return kept;
		} else if (source == null) {
			throw new StubServer.Refusal("not_found");
		}
		BigDecimal total = BigDecimal.ZERO;
		for (String id : orderId.split(",")) {
			JsonObject named = kept != null ? StubServer.find(stub.table(source[0]), source[1], id.trim())
					: ownRow(stub, source[0], call, source[1], id.trim());
			if ("done".equals(StubServer.text(named, "payStatus"))) {
				throw new StubServer.Refusal("订单已支付");
			}
			total = kept != null ? total : total.add(money(named, "totalMoney"));
		}
		return kept != null ? kept : payable(stub, call, orderId, type, total);
	}

	/** A new order to pay of the caller, waiting, for the online amount given. */
	private static JsonObject payable(StubServer stub, StubServer.Call call, String orderId, String orderType, BigDecimal total) {
		JsonObject order = new JsonObject();
		order.addProperty("orderId", orderId);
		order.addProperty("orderType", orderType);
		order.addProperty("customer_code", customer(call));
		order.addProperty("onlineMoney", text(total));
		order.addProperty("expressMoney", "0.00");
		order.add("defrayTypes", reply("monthly", "preview", "express", "alipay", "wxpay"));
		order.addProperty("refundRequired", false);
		order.add("reduce", new JsonObject());
		order.addProperty("payState", "wait");
		stub.table("defrayOrders").add(order);
		return order;
	}

	/**
	 * The caller's payable row of a service's contact fee: the one kept, or a new one priced from the service's
	 * contact fee (linkFee), kept with the service's id as order type 3, as the screens pay it.
	 */
	static JsonObject contactFee(StubServer stub, StubServer.Call call, JsonObject service) {
		for (JsonObject row : mine(stub, "defrayOrders", call)) {
			if (StubServer.text(row, "serviceId").equals(StubServer.text(service, "id"))) {
				return row;
			}
		}
		JsonObject fee = payable(stub, call, StubServer.text(service, "id"), "3", money(service, "linkFee"));
		fee.add("serviceId", service.get("id"));
		return fee;
	}

	/** Marks the order to pay paid, and the orders that it names (an order waiting for its payment is paid now). */
	static void paid(StubServer stub, StubServer.Call call, JsonObject order, String defrayType) throws StubServer.Refusal {
		order.addProperty("payState", "done");
		order.addProperty("defrayType", defrayType);
		String[] source = order.has("serviceId") ? null : ORDER_TABLES.get(StubServer.text(order, "orderType"));
		for (String id : source == null ? new String[0] : StubServer.text(order, "orderId").split(",")) {
			JsonObject paid = StubServer.find(stub.table(source[0]), source[1], id.trim());
			if (paid != null) {
				paid.addProperty("settleStatus", "已付款");
				paid.addProperty("payStatus", "done");
				if ("请确认".equals(StubServer.text(paid, "orderStatus"))) {
					paid.addProperty("orderStatus", "已付款");
				}
			}
		}
	}

	/** What an order costs paid from the imprest balance: its online amount less its reduction for that ("preview"). */
	static BigDecimal imprestBill(JsonObject order) {
		return money(order, "onlineMoney").subtract(money(order.getAsJsonObject("reduce"), "preview"));
	}

	/** The fee rate of an online pay type. */
	static BigDecimal rate(String defrayType) {
		return "wxpay".equals(defrayType) ? WXPAY_RATE : ALIPAY_RATE;
	}

	/** The caller's rows of a table, newest (last added) first. */
	static List<JsonObject> mine(StubServer stub, String table, StubServer.Call call) {
		List<JsonObject> rows = new ArrayList<>();
		JsonArray all = stub.table(table);
		for (int i = all.size() - 1; i >= 0; i--) {
			JsonObject row = all.get(i).getAsJsonObject();
			if (customer(call).equals(StubServer.text(row, "customer_code"))) {
				rows.add(row);
			}
		}
		return rows;
	}

	/** Whether the date-time text lies within the days given (yyyy-MM-dd, empty: open). */
	static boolean within(String dateTime, String from, String to) {
		String day = dateTime.length() >= 10 ? dateTime.substring(0, 10) : dateTime;
		return (from == null || from.isEmpty() || day.compareTo(from) >= 0) && (to == null || to.isEmpty() || day.compareTo(to) <= 0);
	}

	/**
	 * One page of the caller's rows (payments a test set paid settled first), newest first: those
	 * whose date field lies within the days given and whose field equals the value (null: any).
	 */
	static JsonObject records(StubServer stub, StubServer.Call call, String table, String dateField, String from,
			String to, String field, String value) throws StubServer.Refusal {
		settle(stub, call);
		JsonArray rows = new JsonArray();
		for (JsonObject row : mine(stub, table, call)) {
			if (within(StubServer.text(row, dateField), from, to) && (value == null || value.equals(StubServer.text(row, field)))) {
				rows.add(row);
			}
		}
		return StubServer.page(rows, call);
	}

	/** The caller's imprest account. */
	static JsonObject account(StubServer stub, StubServer.Call call) throws StubServer.Refusal {
		return ownRow(stub, "imprestAccounts", call, "customer_code", customer(call));
	}

	/** Refused unless the pay password is the account's. */
	static void checkPassword(JsonObject account, String password) throws StubServer.Refusal {
		if (!StubServer.text(account, "payPassword").equals(password)) {
			throw new StubServer.Refusal("支付密码错误");
		}
	}

	/** Pays from the imprest balance; from the account's no-password limit up, the pay password is needed. */
	static void payByImprest(StubServer stub, StubServer.Call call, BigDecimal amount, String changeType)
			throws StubServer.Refusal {
		JsonObject account = account(stub, call);
		if (amount.compareTo(money(account, "payAmount")) >= 0) {
			checkPassword(account, call.get("defrayPassword"));
		}
		book(stub, account, amount.negate(), changeType);
	}

	/** Moves money into (positive) or out of (negative) the account, with a journal row. */
	static void book(StubServer stub, JsonObject account, BigDecimal change, String changeType) throws StubServer.Refusal {
		BigDecimal balance = money(account, "balance").add(change);
		if (balance.signum() < 0) {
			throw new StubServer.Refusal("预存款余额不足");
		}
		account.addProperty("balance", text(balance));
		account.addProperty("recentlyTime", now());
		JsonObject journal = new JsonObject();
		journal.addProperty("id", stub.nextId("imprestJournal"));
		journal.addProperty("customer_code", StubServer.text(account, "customer_code"));
		journal.addProperty("changeType", changeType);
		journal.addProperty("changeMoney", text(change));
		journal.addProperty("changeTime", now());
		journal.addProperty("balance", text(balance));
		stub.table("imprestJournal").add(journal);
	}

	/** Refused unless the code was sent (request 6010) to the phone for the purpose; a code serves once. */
	static void checkCode(StubServer stub, String phone, String type, String code) throws StubServer.Refusal {
		JsonArray codes = stub.table("smsCodes");
		for (int i = 0; i < codes.size(); i++) {
			JsonObject row = codes.get(i).getAsJsonObject();
			if (StubServer.text(row, "phone").equals(phone) && StubServer.text(row, "vertifyType").equals(type) && StubServer.text(row, "code").equals(code)) {
				codes.remove(i);
				return;
			}
		}
		throw new StubServer.Refusal("验证码错误");
	}

	/**
	 * The outside payment of the caller for the target ("order:ID", "supply:ID", "recharge") by
	 * the pay type: the waiting one, or a new one (unpaid), for the amount given and the pay type's fee.
	 */
	static JsonObject payment(StubServer stub, StubServer.Call call, String target, String defrayType, BigDecimal base) {
		BigDecimal money = base.add(fee(base, rate(defrayType)));
		for (JsonObject row : mine(stub, "payments", call)) {
			if (StubServer.text(row, "target").equals(target) && StubServer.text(row, "defrayType").equals(defrayType)
					&& StubServer.text(row, "state").equals("wait")) {
				row.addProperty("base", text(base));
				row.addProperty("money", text(money));
				return row;
			}
		}
		JsonObject payment = new JsonObject();
		String id = stub.nextId("payments");
		payment.addProperty("id", id);
		payment.addProperty("customer_code", customer(call));
		payment.addProperty("target", target);
		payment.addProperty("defrayType", defrayType);
		payment.addProperty("base", text(base));
		payment.addProperty("money", text(money));
		payment.addProperty("state", "wait");
		if (call.get("cashAccount") != null) {
			payment.add("cashAccount", JsonParser.parseString(call.get("cashAccount")));
		}
		stub.table("payments").add(payment);
		return payment;
	}

	/** WeChat's pay request for a payment, as the app hands it to the WeChat SDK. */
	static JsonObject payRequest(JsonObject payment) {
		JsonObject request = new JsonObject();
		request.addProperty("appId", "wxstub0000000001");
		request.addProperty("partnerId", "1900000109");
		request.addProperty("prepayId", "wx-prepay-" + StubServer.text(payment, "id"));
		request.addProperty("packageValue", "Sign=WXPay");
		request.addProperty("nonceStr", Long.toHexString(System.nanoTime()));
		request.addProperty("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
		request.addProperty("sign", "stub-" + StubServer.text(payment, "money"));
		return request;
	}

	/**
	 * Settles the caller's payments that a test set paid: the order or supplement is paid, a
	 * recharge is booked to the account with a recharge record. Gives the targets settled.
	 */
	static List<String> settle(StubServer stub, StubServer.Call call) throws StubServer.Refusal {
		List<String> settled = new ArrayList<>();
		for (JsonObject payment : mine(stub, "payments", call)) {
			if (!StubServer.text(payment, "state").equals("paid")) {
				continue;
			}
			payment.addProperty("state", "done");
			String target = StubServer.text(payment, "target");
			String type = StubServer.text(payment, "defrayType");
			settled.add(target + ":" + type);
			if (target.startsWith("order:")) {
				paid(stub, call, ownRow(stub, "defrayOrders", call, "orderId", target.substring(6)), type);
			} else if (target.startsWith("supply:")) {
				ownRow(stub, "debtOrders", call, "supplyId", target.substring(7)).addProperty("payState", "done");
			} else {
				BigDecimal money = money(payment, "base");
				book(stub, account(stub, call), money, "充值");
				JsonObject record = new JsonObject();
				record.addProperty("rechargeId", stub.nextId("depositRecords"));
				record.addProperty("id", StubServer.text(record, "rechargeId"));
				record.addProperty("customer_code", customer(call));
				record.addProperty("rechargeMoney", text(money));
				record.addProperty("rechargeType", "alipay".equals(type) ? "支付宝" : "微信支付");
				record.addProperty("approveStatus", APPROVE_STATES.get("pass"));
				record.addProperty("arrive", true);
				record.addProperty("writeDate", now());
				record.addProperty("handlingCharge", text(money(payment, "money").subtract(money)));
				stub.table("depositRecords").add(record);
			}
		}
		return settled;
	}

	/**
	 * Pays a target online: with a payment the test set paid, it is settled and the answer is
	 * "true" (Alipay) or "valid" (WeChat); a target already paid is "valid"; else the payment
	 * waits: Alipay's answer is unpaid ("6001"), WeChat's the pay request.
	 */
	static JsonArray payOnline(StubServer stub, StubServer.Call call, String target, boolean done, BigDecimal base)
			throws StubServer.Refusal {
		String type = call.get("defrayType");
		if (settle(stub, call).contains(target + ":" + type)) {
			return "alipay".equals(type) ? reply("success", "true") : reply("valid");
		}
		if (done) {
			return reply("valid");
		}
		JsonObject payment = payment(stub, call, target, type, base);
		return "alipay".equals(type) ? reply("success", "6001") : reply("success", payRequest(payment));
	}
}
