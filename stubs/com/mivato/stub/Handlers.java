package com.mivato.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN server's handlers, one per request code, each working on the stub's data tables.
 */
final class Handlers {

	private Handlers() {
	}

	static void register(StubServer stub) {
		// 9101: the newest version (highest versionCode); its file is at /download/versions?id={versionCode}
		stub.open(9101, call -> {
			JsonObject newest = null;
			for (JsonElement row : stub.table("versions")) {
				JsonObject version = row.getAsJsonObject();
				if (newest == null || version.get("versionCode").getAsInt() > newest.get("versionCode").getAsInt()) {
					newest = version;
				}
			}
			return newest;
		});
		// 9001: the whole choice-list cache
		stub.session(9001, call -> stub.table("choices"));
		// 1003: the customer's contact record and points
		stub.session(1003, call -> StubServer.find(stub.table("customers"), "customer_code",
				call.account.get("customer_code").getAsString()));

		// B. account, customer and settings

		// C. PCB pricing and ordering

		// D. PCB order management

		// E. stencil (steel) orders
		// 2201: may the customer order stencils ("valid" or why not), its packing and project options, receipt
		// title, default receiver and contact, and its deduct rate (shared with area C)
		stub.session(2201, call -> {
			JsonObject setting = StubServer.find(stub.table("steelAccounts"), "customer_code", customer(call));
			JsonObject check = setting == null ? new JsonObject() : setting.deepCopy();
			if (setting == null) {
				check.addProperty("validation", "您的账户未开通钢网下单");
			}
			check.add("receiver", byDefault(stub, "receivers", call));
			check.add("contact", byDefault(stub, "contacts", call));
			JsonObject company = StubServer.find(stub.table("customers"), "customer_code", customer(call));
			if (company != null) {
				check.add("receiptTitle", company.get("companyName"));
			}
			return check;
		});
		// 2202: the stencil standards; a back order's must be a finished order of the caller
		stub.session(2202, call -> {
			if (call.get("backOrderId") != null && !"已完成".equals(text(steelOrder(stub, call, call.get("backOrderId")), "orderStatus"))) {
				throw new StubServer.Refusal("nullity");
			}
			return stub.table("steelStandards");
		});
		// 2203: the caller's PCB orders that a stencil can go with (not finished nor cancelled), a page
		stub.session(2203, call -> {
			JsonArray rows = new JsonArray();
			for (JsonObject order : owned(stub, "pcbOrders", call)) {
				if (!"已完成".equals(text(order, "orderStatus")) && !"已取消".equals(text(order, "orderStatus"))) {
					rows.add(order);
				}
			}
			return StubServer.page(rows, call);
		});
		// 2204: the fees of the stencil order sent as "steel"
		stub.session(2204, call -> steelFees(stub, json(call.get("steel"))));
		// 2228: whether the order may go on to its fees and submission
		stub.session(2228, call -> {
			JsonObject check = new JsonObject();
			try {
				steelFees(stub, json(call.get("steel")));
				check.addProperty("validation", "success");
			} catch (StubServer.Refusal refusal) {
				check.addProperty("validation", "fail");
				check.addProperty("message", "钢网标准、数量或快递有误");
			}
			return check;
		});
		// 2206: an order with its stencil file, checked first ("existed" when the caller has an order with that file
		// and does not reuse it), then saved with the file
		stub.upload("/phone/PhoneSteelmeshOpreationAction!phoneHelperCheckSteelOrderValiata.action", call -> {
			JsonObject steel = json(call.get("steel"));
			steelFees(stub, steel);
			for (JsonObject order : owned(stub, "steelOrders", call)) {
				if (!steel.get("fileSame").getAsBoolean() && text(order, "steelFileName").equals(call.get("file_name"))) {
					return new JsonPrimitive("existed");
				}
			}
			return new JsonPrimitive("success");
		});
		stub.upload("/phone/PhoneSteelmeshOpreationAction!phoneHelperSteelOrderInsert.action", call -> {
			JsonObject steel = json(call.get("steel"));
			if (call.get("steelfile") == null && !steel.get("fileSame").getAsBoolean()) {
				return new JsonPrimitive("请上传钢网文件");
			}
			return saveSteel(stub, call, steel, call.get("file_name"));
		});
		// 2215: a back order (of a finished order of the caller) or an order whose file comes by courier
		stub.session(2215, call -> {
			JsonObject steel = json(call.get("steel"));
			if (steel.has("backOrderId")) {
				JsonObject back = steelOrder(stub, call, steel.get("backOrderId").getAsString());
				if (!"已完成".equals(text(back, "orderStatus"))) {
					return new JsonPrimitive("只有已完成的订单才能返单");
				}
				return saveSteel(stub, call, steel, text(back, "steelFileName"));
			}
			return saveSteel(stub, call, steel, text(steel, "fileExpressName"));
		});
		// 2207: the caller's stencil orders by date, status and file name, newest first, a page
		stub.session(2207, call -> StubServer.page(steelRows(stub, call, "orderId"), call));
		// 2208: confirm orders "id, id ..." for payment: each must wait for confirmation; one order with an audit
		// result goes to the audit first ("nullity")
		stub.session(2208, call -> {
			JsonObject reply = new JsonObject();
			reply.addProperty("orderId", call.get("orderId"));
			String[] ids = call.get("orderId").split(",\\s*");
			String result = "success";
			for (String id : ids) {
				JsonObject order = steelOrder(stub, call, id);
				if (!"请确认".equals(text(order, "orderStatus"))) {
					result = "订单" + text(order, "orderCode") + "不是待确认状态";
				} else if (ids.length == 1 && !text(order, "auditResult").isEmpty()) {
					result = "nullity";
				}
			}
			reply.addProperty("result", result);
			return reply;
		});
		// 2209: one stencil order of the caller
		stub.session(2209, call -> steelOrder(stub, call, call.get("orderId")));
		// 2210: the caller's orders in production by date and produce status, a page
		stub.session(2210, call -> StubServer.page(steelRows(stub, call, "produceStatus"), call));
		// 2211: an order's schedule, null when it has none
		stub.session(2211, call -> {
			JsonObject order = steelOrder(stub, call, call.get("orderId"));
			return order.has("scheduleGroups") ? order : null;
		});
		// 2212: the caller's orders with their receivers, by date and status, a page
		stub.session(2212, call -> StubServer.page(steelRows(stub, call, "receiverInfo"), call));
		// 2213: change an order's order contact, receiver and express company, while it is not shipped
		stub.session(2213, call -> {
			JsonObject steel = json(call.get("steel"));
			JsonObject order = steelOrder(stub, call, steel.get("orderId").getAsString());
			JsonObject receiver = steel.getAsJsonObject("receiverInfo");
			String company = steel.getAsJsonObject("express").get("companyValue").getAsString();
			JsonObject express = order.getAsJsonObject("express");
			if (Arrays.asList("已发货", "已完成", "已取消").contains(text(order, "orderStatus"))) {
				return new JsonPrimitive("订单已发货或已取消，不能修改");
			} else if (!order.get("provinceEditable").getAsBoolean()
					&& !text(receiver, "province").equals(text(order.getAsJsonObject("receiverInfo"), "province"))) {
				return new JsonPrimitive("该订单不能修改收货省份");
			}
			String area = text(receiver, "province").startsWith("广东") ? "in" : "out";
			JsonObject choice = null;
			for (JsonElement row : stub.table("choices")) {
				JsonObject item = row.getAsJsonObject();
				if (item.get("type2").getAsInt() == 27 && area.equals(text(item, "extra")) && company.equals(text(item, "value"))) {
					choice = item;
				}
			}
			if (choice == null || !order.get("expressEditable").getAsBoolean() && !company.equals(text(express, "companyValue"))) {
				return new JsonPrimitive("该订单不能使用此快递");
			}
			express.addProperty("companyValue", company);
			express.addProperty("companyLabel", text(choice, "name"));
			express.addProperty("provinceValue", area);
			receiver.add("id", order.getAsJsonObject("receiverInfo").get("id"));
			order.add("receiverInfo", receiver);
			order.getAsJsonObject("contactInfo").add("orderLinkName", steel.getAsJsonObject("contactInfo").get("orderLinkName"));
			order.getAsJsonObject("contactInfo").add("orderLinkPhone", steel.getAsJsonObject("contactInfo").get("orderLinkPhone"));
			return new JsonPrimitive("success");
		});
		// 2214: a finished order to place again (its id as the back order's)
		stub.session(2214, call -> {
			JsonObject order = steelOrder(stub, call, call.get("orderId"));
			JsonObject reply = new JsonObject();
			if (!"已完成".equals(text(order, "orderStatus"))) {
				reply.addProperty("result", "只有已完成的订单才能返单");
				return reply;
			}
			JsonObject back = order.deepCopy();
			back.add("backOrderId", order.get("orderId"));
			back.add("backFileName", order.get("steelFileName"));
			reply.addProperty("result", "success");
			reply.add("steel", back);
			return reply;
		});
		// 2216: the caller's orders whose production PDF is to be confirmed or was, by date and file name, a page
		stub.session(2216, call -> StubServer.page(steelRows(stub, call, "confirmStatus"), call));
		// 2217: confirm an order's production PDF; production starts
		stub.upload("/phone/PhoneSteelmeshOpreationAction!submitSteelmeshPdf.action", call -> {
			JsonObject order = steelOrder(stub, call, call.get("order_id"));
			if (!"no".equals(text(order, "confirmStatus"))) {
				return new JsonPrimitive("该订单的PDF已确认");
			}
			order.addProperty("confirmStatus", "yes");
			order.addProperty("orderStatus", "生产中");
			order.addProperty("produceStatus", "生产中");
			order.addProperty("confirmTime", now());
			return new JsonPrimitive("success");
		});
		// 2218: the problems reported with an order's PDF and how they were dealt with, after adding "remark" if given
		stub.session(2218, call -> {
			JsonObject order = steelOrder(stub, call, call.get("orderId"));
			if (call.get("remark") != null && !call.get("remark").trim().isEmpty()) {
				JsonObject problem = new JsonObject();
				problem.addProperty("id", stub.nextId("steelPdfProblems"));
				problem.add("orderId", order.get("orderId"));
				problem.add("orderCode", order.get("orderCode"));
				problem.addProperty("remarkDate", now());
				problem.addProperty("remark", call.get("remark"));
				problem.addProperty("dealState", "未处理");
				stub.table("steelPdfProblems").add(problem);
			}
			JsonArray problems = new JsonArray();
			for (JsonElement row : stub.table("steelPdfProblems")) {
				if (text(row.getAsJsonObject(), "orderId").equals(text(order, "orderId"))) {
					problems.add(row);
				}
			}
			return problems;
		});
		// 2302 cancel, 2301 delete, 2303 delete the file of an order: order_type "2" a stencil order, else a PCB
		// order of that type (shared with area D)
		stub.session(2302, call -> changeOrder(stub, call, Arrays.asList("待审核", "请确认"), "已取消", "订单已进入生产，不能撤销"));
		stub.session(2301, call -> changeOrder(stub, call, Arrays.asList("待审核", "已取消"), null, "只能删除待审核或已撤销的订单"));
		stub.session(2303, call -> changeOrder(stub, call, Arrays.asList("待审核", "请确认", "已取消"), "", "订单已进入生产，不能删除文件"));

		// F. SMT orders

		// G. order payment and supplements

		// H. imprest account

		// I. invoices

		// J. after-sale and complaints

		// K. third-party services and points

		// L. background notices
	}

	// E. stencil (steel) orders

	/** Stencil order status codes of the app's lists, as the status each order shows. */
	private static final String[] STEEL_STATUS = { "", "待审核", "请确认", "已付款", "待确认PDF", "生产中", "已发货", "已完成", "已取消" };

	/** Express fees by company, 5 more outside the province. */
	private static final Map<String, Integer> EXPRESS_FEES = new HashMap<>();
	static {
		EXPRESS_FEES.put("express_normal", 10);
		EXPRESS_FEES.put("express_fast", 20);
		EXPRESS_FEES.put("city_delivery", 15);
		EXPRESS_FEES.put("self_pickup", 0);
		EXPRESS_FEES.put("logistics", 30);
	}

	private static String customer(StubServer.Call call) {
		return call.account.get("customer_code").getAsString();
	}

	private static JsonObject json(String text) {
		return JsonParser.parseString(text == null ? "{}" : text).getAsJsonObject();
	}

	/** A field as text, "" when missing or null. */
	private static String text(JsonObject row, String field) {
		return row.has(field) && !row.get(field).isJsonNull() ? row.get(field).getAsString() : "";
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** The caller's rows of a table. */
	private static List<JsonObject> owned(StubServer stub, String table, StubServer.Call call) {
		List<JsonObject> rows = new ArrayList<>();
		for (JsonElement row : stub.table(table)) {
			if (customer(call).equals(text(row.getAsJsonObject(), "customer_code"))) {
				rows.add(row.getAsJsonObject());
			}
		}
		return rows;
	}

	/** The caller's default row of a table, or null. */
	private static JsonObject byDefault(StubServer stub, String table, StubServer.Call call) {
		for (JsonObject row : owned(stub, table, call)) {
			if (row.has("default") && row.get("default").getAsBoolean()) {
				return row;
			}
		}
		return null;
	}

	/** The caller's stencil order of that id; refused ("nullity") when there is none. */
	private static JsonObject steelOrder(StubServer stub, StubServer.Call call, String id) throws StubServer.Refusal {
		for (JsonObject order : owned(stub, "steelOrders", call)) {
			if (text(order, "orderId").equals(String.valueOf(id).trim())) {
				return order;
			}
		}
		throw new StubServer.Refusal("nullity");
	}

	/**
	 * The caller's stencil orders that have the field, by the "conditions" sent: order dates (yyyy-MM-dd), status
	 * code, produce status and part of the file name; newest first.
	 */
	private static JsonArray steelRows(StubServer stub, StubServer.Call call, String field) {
		JsonObject conditions = json(call.get("conditions"));
		String start = text(conditions, "orderDateStart");
		String end = text(conditions, "orderDateEnd");
		String status = text(conditions, "orderStatus");
		String produce = text(conditions, "produceStatus");
		String file = text(conditions, "steelFileName") + text(conditions, "steel_file_name");
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject order : owned(stub, "steelOrders", call)) {
			String day = text(order, "orderDate").substring(0, 10);
			if (order.has(field) && (start.isEmpty() || day.compareTo(start) >= 0) && (end.isEmpty() || day.compareTo(end) <= 0)
					&& (status.isEmpty() || STEEL_STATUS[Integer.parseInt(status)].equals(text(order, "orderStatus")))
					&& (produce.isEmpty() || produce.equals(text(order, "produceStatus")))
					&& text(order, "steelFileName").contains(file)) {
				rows.add(order);
			}
		}
		rows.sort((a, b) -> text(b, "orderDate").compareTo(text(a, "orderDate")));
		JsonArray array = new JsonArray();
		rows.forEach(array::add);
		return array;
	}

	/**
	 * The fees of a stencil order: the standard's price times the number, and the express fee; refused
	 * ("steel_invalid") for an unknown standard or express company or a number under 1.
	 */
	private static JsonObject steelFees(StubServer stub, JsonObject steel) throws StubServer.Refusal {
		JsonObject standard = StubServer.find(stub.table("steelStandards"), "standardId", text(steel, "standardId"));
		JsonObject express = steel.has("express") ? steel.getAsJsonObject("express") : new JsonObject();
		Integer fee = EXPRESS_FEES.get(text(express, "companyValue"));
		int number = steel.has("steelNumber") ? steel.get("steelNumber").getAsInt() : 0;
		if (standard == null || fee == null || number < 1) {
			throw new StubServer.Refusal("steel_invalid");
		}
		BigDecimal steelMoney = standard.get("price").getAsBigDecimal().multiply(BigDecimal.valueOf(number));
		BigDecimal expressMoney = BigDecimal.valueOf(fee + ("out".equals(text(express, "provinceValue")) ? 5 : 0));
		JsonObject fees = new JsonObject();
		fees.addProperty("onlineMoney", steelMoney);
		fees.add("onlineFees", feeItems("钢网费", steelMoney, text(standard, "standardName") + " × " + number));
		fees.addProperty("expressMoney", expressMoney);
		fees.add("expressFees", feeItems(text(express, "companyLabel"), expressMoney, null));
		return fees;
	}

	private static JsonArray feeItems(String name, BigDecimal value, String desc) {
		JsonObject item = new JsonObject();
		item.addProperty("name", name);
		item.addProperty("value", value);
		item.addProperty("desc", desc);
		JsonArray items = new JsonArray();
		items.add(item);
		return items;
	}

	/** Saves a new stencil order of the caller, waiting for the audit, with its fees and invoice. */
	private static JsonPrimitive saveSteel(StubServer stub, StubServer.Call call, JsonObject steel, String fileName)
			throws StubServer.Refusal {
		JsonObject fees = steelFees(stub, steel);
		String id = stub.nextId("steelOrders");
		JsonObject order = steel.deepCopy();
		// a back order starts anew: none of the earlier order's production
		Arrays.asList("scheduleGroups", "produceStatus", "expressNo", "expressUrl", "confirmTime").forEach(order::remove);
		order.addProperty("id", Integer.valueOf(id));
		order.addProperty("orderId", Integer.valueOf(id));
		order.addProperty("customer_code", customer(call));
		order.addProperty("orderCode", "SG" + new SimpleDateFormat("yyMMdd").format(new Date()) + String.format("%04d", Integer.valueOf(id)));
		order.addProperty("orderDate", now());
		order.addProperty("orderStatus", "待审核");
		order.addProperty("steelFileName", fileName);
		order.addProperty("auditResult", "");
		order.addProperty("expressEditable", true);
		order.addProperty("provinceEditable", true);
		fees.entrySet().forEach(fee -> order.add(fee.getKey(), fee.getValue()));
		BigDecimal amount = fees.get("onlineMoney").getAsBigDecimal().add(fees.get("expressMoney").getAsBigDecimal());
		order.addProperty("amount", amount);
		order.addProperty("totalMoney", amount);
		String invoice = text(steel, "invoice");
		order.addProperty("isInvoice", invoice);
		for (JsonElement row : stub.table("choices")) {
			if (invoice.equals(text(row.getAsJsonObject(), "code"))) {
				order.add("isInvoice", row.getAsJsonObject().get("name"));
				order.add("invoiceTitle", steel.get("receiptTitle"));
			}
		}
		stub.table("steelOrders").add(order);
		return new JsonPrimitive("success");
	}

	/**
	 * Cancels (to that status), deletes (status null) or drops the file of (status "") the order of the form's
	 * order_type and order_id, while its status is one of those allowed; else the refusal text.
	 */
	private static JsonPrimitive changeOrder(StubServer stub, StubServer.Call call, List<String> allowed, String status,
			String refusal) throws StubServer.Refusal {
		boolean steel = "2".equals(call.get("order_type"));
		JsonObject order = null;
		for (JsonObject row : owned(stub, steel ? "steelOrders" : "pcbOrders", call)) {
			if (text(row, steel ? "orderId" : "customerOrderId").equals(call.get("order_id"))
					&& (steel || text(row, "orderType").equals(call.get("order_type")))) {
				order = row;
			}
		}
		if (order == null) {
			throw new StubServer.Refusal("nullity");
		} else if (!allowed.contains(text(order, "orderStatus"))) {
			return new JsonPrimitive(refusal);
		} else if (status == null) {
			stub.table(steel ? "steelOrders" : "pcbOrders").remove(order);
		} else if (status.isEmpty()) {
			order.addProperty(steel ? "steelFile" : "pcbFile", "");
			order.addProperty(steel ? "steelFileName" : "fileName", "");
		} else {
			order.addProperty("orderStatus", status);
		}
		return new JsonPrimitive("success");
	}
}
