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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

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

		// F. SMT orders
		// a field as text, "" when missing
		BiFunction<JsonObject, String, String> text = (row, field) -> row != null && row.has(field)
				&& !row.get(field).isJsonNull() ? row.get(field).getAsString() : "";
		// the form's "conditions" (a JSON object), empty when none were sent
		Function<StubServer.Call, JsonObject> conditions = call -> call.get("conditions") == null ? new JsonObject()
				: JsonParser.parseString(call.get("conditions")).getAsJsonObject();
		// the caller's rows of a table (by customer_code)
		BiFunction<String, StubServer.Call, List<JsonObject>> owned = (name, call) -> {
			List<JsonObject> rows = new ArrayList<>();
			for (JsonElement row : stub.table(name)) {
				if (text.apply(row.getAsJsonObject(), "customer_code").equals(text.apply(call.account, "customer_code"))) {
					rows.add(row.getAsJsonObject());
				}
			}
			return rows;
		};
		// the caller's SMT order by id, with its PCB order (pcbOrders.smtOrderId) and its money, the sum of its fees
		BiFunction<String, StubServer.Call, JsonObject> smtOrder = (id, call) -> {
			JsonObject order = null;
			for (JsonObject row : owned.apply("smtOrders", call)) {
				order = text.apply(row, "id").equals(id) ? row.deepCopy() : order;
			}
			if (order != null) {
				order.add("pcbOrder", StubServer.find(stub.table("pcbOrders"), "smtOrderId", id));
				BigDecimal money = BigDecimal.ZERO;
				for (JsonElement fee : order.has("fees") ? order.getAsJsonArray("fees") : new JsonArray()) {
					money = money.add(fee.getAsJsonObject().get("value").getAsBigDecimal());
				}
				order.addProperty("money", money);
			}
			return order;
		};
		// 2219: the caller's SMT orders by the conditions' order dates (yyyy-MM-dd, both included) and status code
		stub.session(2219, call -> {
			JsonObject form = conditions.apply(call);
			String status = new String[] { "", "待审核", "请确认", "生产中", "已发货", "已完成", "已取消" }[Integer
					.parseInt("0" + text.apply(form, "orderStatus"))];
			String end = text.apply(form, "orderDateEnd");
			JsonArray rows = new JsonArray();
			for (JsonObject row : owned.apply("smtOrders", call)) {
				String date = text.apply(row, "orderDate").substring(0, 10);
				if (date.compareTo(text.apply(form, "orderDateStart")) >= 0 && (end.isEmpty() || date.compareTo(end) <= 0)
						&& (status.isEmpty() || status.equals(text.apply(row, "status")))) {
					rows.add(smtOrder.apply(text.apply(row, "id"), call));
				}
			}
			return StubServer.page(rows, call);
		});
		// 2104 (shared with area D): checks the PCB orders to pay (customerOrderId, ids split by commas): a note
		// when one is paid, "nullity" while one awaits the customer's confirmation (no confirmTime), else "success"
		// with the ids to pay; each answer ends with an order id and the order type
		stub.session(2104, call -> {
			List<String> ids = new ArrayList<>();
			String flag = "success";
			for (String id : call.get("customerOrderId").split(",")) {
				JsonObject order = null;
				for (JsonObject row : owned.apply("pcbOrders", call)) {
					order = text.apply(row, "customerOrderId").equals(id.trim()) ? row : order;
				}
				if (order == null) {
					throw new StubServer.Refusal("order_not_found");
				}
				flag = "已付款".equals(text.apply(order, "settleStatus")) ? "订单" + text.apply(order, "orderCode") + "已付款"
						: order.has("confirmTime") ? flag : "nullity";
				ids.add(id.trim());
				if (!"success".equals(flag)) {
					ids = Collections.singletonList(id.trim());
					break;
				}
			}
			JsonArray answer = new JsonArray();
			answer.add(flag);
			answer.add(String.join(",", ids));
			answer.add(call.get("orderType"));
			return answer;
		});
		// 2221: the caller's PCB orders panelled for SMT (those with an smtOrderId)
		stub.session(2221, call -> {
			JsonArray rows = new JsonArray();
			for (JsonObject row : owned.apply("pcbOrders", call)) {
				if (row.has("smtOrderId")) {
					rows.add(row);
				}
			}
			return StubServer.page(rows, call);
		});
		// 2220: one SMT order (smtId) with its PCB order, receiver, contact and fees
		stub.session(2220, call -> {
			JsonObject order = smtOrder.apply(call.get("smtId"), call);
			if (order == null) {
				throw new StubServer.Refusal("order_not_found");
			}
			return order;
		});
		// 2302 (shared with area D): cancels the caller's PCB order (order_id, a customerOrderId, and order_type)
		// and the SMT order that assembles it, while it awaits audit or confirmation and is not paid
		stub.session(2302, call -> {
			JsonObject order = null;
			for (JsonObject row : owned.apply("pcbOrders", call)) {
				order = text.apply(row, "customerOrderId").equals(call.get("order_id"))
						&& text.apply(row, "orderType").equals(call.get("order_type")) ? row : order;
			}
			if (order == null) {
				throw new StubServer.Refusal("order_not_found");
			}
			if (!Arrays.asList("待审核", "请确认").contains(text.apply(order, "orderStatus"))
					|| "已付款".equals(text.apply(order, "settleStatus"))) {
				return new JsonPrimitive("订单" + text.apply(order, "orderCode") + "当前为" + text.apply(order, "orderStatus")
						+ "，不能取消");
			}
			order.addProperty("orderStatus", "已取消");
			JsonObject smt = StubServer.find(stub.table("smtOrders"), "id", text.apply(order, "smtOrderId"));
			if (smt != null) {
				smt.addProperty("status", "已取消");
			}
			return new JsonPrimitive("success");
		});
		// 2224: the SMT order's paste picture (smtOrderId), held in Base64 as its "picture"; null without one
		stub.session(2224, call -> {
			JsonObject order = smtOrder.apply(call.get("smtOrderId"), call);
			return order == null ? null : order.get("picture");
		});
		// 2225: an SMT order's schedule (smtOrderId; without one, the caller's newest order with a schedule); null
		// when it has none
		stub.session(2225, call -> {
			String id = call.get("smtOrderId");
			String newest = "";
			for (JsonObject row : id == null ? owned.apply("smtOrders", call) : new ArrayList<JsonObject>()) {
				if (text.apply(row, "orderDate").compareTo(newest) > 0 && row.has("scheduleNodes")
						&& row.getAsJsonArray("scheduleNodes").size() > 0) {
					newest = text.apply(row, "orderDate");
					id = text.apply(row, "id");
				}
			}
			JsonObject order = smtOrder.apply(id, call);
			return order == null || !order.has("scheduleNodes") || order.getAsJsonArray("scheduleNodes").size() == 0 ? null
					: order;
		});
		// 2222: the parts library by keyword (in code or name), standard, ic_category and ic_value, with the
		// standards and categories it holds as the filters' choices (the first: all)
		stub.session(2222, call -> {
			JsonObject form = conditions.apply(call);
			String[][] filters = { { "standard", "standard" }, { "ic_category", "category" }, { "ic_value", "value" } };
			JsonArray rows = new JsonArray();
			Map<String, JsonArray> choices = new HashMap<>();
			for (String field : new String[] { "standard", "category" }) {
				JsonObject all = new JsonObject();
				all.addProperty("name", "全部");
				choices.put(field, new JsonArray());
				choices.get(field).add(all);
			}
			for (JsonElement row : stub.table("components")) {
				JsonObject part = row.getAsJsonObject();
				boolean found = (text.apply(part, "componentCode") + " " + text.apply(part, "componentName")).toLowerCase()
						.contains(text.apply(form, "keyword").toLowerCase());
				for (String[] filter : filters) {
					String wanted = text.apply(form, filter[0]);
					found &= wanted.isEmpty() || wanted.equalsIgnoreCase(text.apply(part, filter[1]));
				}
				for (Map.Entry<String, JsonArray> choice : choices.entrySet()) {
					JsonObject item = new JsonObject();
					item.addProperty("name", text.apply(part, choice.getKey()));
					item.addProperty("value", text.apply(part, choice.getKey()));
					if (!choice.getValue().contains(item)) {
						choice.getValue().add(item);
					}
				}
				if (found) {
					rows.add(part);
				}
			}
			JsonObject page = StubServer.page(rows, call);
			page.add("standards", choices.get("standard"));
			page.add("categories", choices.get("category"));
			return page;
		});
		// 2226: the comparison of an SMT order's parts list (smtOrderId) with the library, by keyword, grouped by result
		stub.session(2226, call -> {
			if (smtOrder.apply(call.get("smtOrderId"), call) == null) {
				throw new StubServer.Refusal("order_not_found");
			}
			String keyword = call.form.getOrDefault("keyword", "").toLowerCase();
			List<JsonObject> lines = new ArrayList<>();
			for (JsonElement row : stub.table("compareResults")) {
				JsonObject line = row.getAsJsonObject();
				if (text.apply(line, "smtOrderId").equals(call.get("smtOrderId")) && (text.apply(line, "designator") + " "
						+ text.apply(line, "comment") + " " + text.apply(line, "componentCode") + " "
						+ text.apply(line, "componentName")).toLowerCase().contains(keyword)) {
					lines.add(line);
				}
			}
			lines.sort(Comparator.comparing(line -> text.apply(line, "result")));
			JsonArray rows = new JsonArray();
			lines.forEach(rows::add);
			return StubServer.page(rows, call);
		});

		// G. order payment and supplements

		// H. imprest account

		// I. invoices
		// the invoice types the screens send, by their names
		Map<String, String> invoiceTypes = new HashMap<>();
		invoiceTypes.put("jida", "机打普票");
		invoiceTypes.put("zzhi", "增值税专票");
		// the caller's row of a table, added empty when there is none
		BiFunction<String, StubServer.Call, JsonObject> ownRow = (name, call) -> {
			List<JsonObject> rows = owned.apply(name, call);
			if (rows.isEmpty()) {
				rows.add(new JsonObject());
				rows.get(0).add("customer_code", call.account.get("customer_code"));
				stub.table(name).add(rows.get(0));
			}
			return rows.get(0);
		};
		// whether a row's date (its first ten characters) lies in the conditions' date_start to date_end, both
		// included, an empty bound leaving that side open
		BiFunction<JsonObject, String, Boolean> inDates = (form, date) -> date.length() >= 10
				&& date.substring(0, 10).compareTo(text.apply(form, "date_start")) >= 0
				&& (text.apply(form, "date_end").isEmpty() || date.substring(0, 10).compareTo(text.apply(form, "date_end")) <= 0);
		// 3202: the caller's invoice details (company, tax code, address, phone, bank, account)
		stub.session(3202, call -> ownRow.apply("invoiceInfos", call));
		// 3203: saves them ("invoice"); a tax code is 15 to 20 letters or digits
		stub.session(3203, call -> {
			JsonObject invoice = JsonParser.parseString(call.get("invoice")).getAsJsonObject();
			if (!text.apply(invoice, "taxCode").matches("[0-9A-Za-z]{15,20}")) {
				return new JsonPrimitive("taxcode_invalid");
			}
			JsonObject row = ownRow.apply("invoiceInfos", call);
			for (String field : new String[] { "company", "taxCode", "address", "phone", "bank", "account" }) {
				row.addProperty(field, text.apply(invoice, field));
			}
			return new JsonPrimitive("success");
		});
		// 3206: the caller's invoice title and where the invoices go
		stub.session(3206, call -> ownRow.apply("invoiceTitles", call));
		// 3207: saves them ("address"); the title is needed
		stub.session(3207, call -> {
			JsonObject title = JsonParser.parseString(call.get("address")).getAsJsonObject();
			if (text.apply(title, "receiverName").isEmpty()) {
				return new JsonPrimitive("fail");
			}
			JsonObject row = ownRow.apply("invoiceTitles", call);
			for (String field : new String[] { "receiverName", "phone", "province", "city", "details" }) {
				row.addProperty(field, text.apply(title, field));
			}
			return new JsonPrimitive("success");
		});
		// 3204: the amounts not invoiced yet (invoiceAmounts without an applyRecordId), for each invoice type by
		// PCB, stencil and SMT orders with their total, and the notes on invoicing
		stub.session(3204, call -> {
			JsonObject amounts = new JsonObject();
			for (String type : invoiceTypes.keySet()) {
				Map<String, BigDecimal> sums = new HashMap<>();
				for (JsonObject row : owned.apply("invoiceAmounts", call)) {
					if (type.equals(text.apply(row, "invoiceType")) && !row.has("applyRecordId")) {
						sums.merge(text.apply(row, "orderKind"), row.get("money").getAsBigDecimal(), BigDecimal::add);
						sums.merge("total", row.get("money").getAsBigDecimal(), BigDecimal::add);
					}
				}
				JsonObject sum = new JsonObject();
				for (String kind : new String[] { "pcb", "steel", "smt" }) {
					sum.addProperty(kind + "Money", sums.getOrDefault(kind, BigDecimal.ZERO));
				}
				sum.addProperty("totalMoney", sums.getOrDefault("total", BigDecimal.ZERO));
				amounts.add(type, sum);
			}
			amounts.add("attentions", stub.table("invoiceAttentions"));
			return amounts;
		});
		// 3205: applies for an invoice of a type (invoiceType) over its amounts not invoiced: a new apply record in
		// invoices, waiting, with the caller's invoice details and title as they are now (its "info")
		stub.session(3205, call -> {
			String type = call.get("invoiceType");
			JsonObject info = ownRow.apply("invoiceInfos", call);
			JsonObject title = ownRow.apply("invoiceTitles", call);
			if (!invoiceTypes.containsKey(type)) {
				return new JsonPrimitive("请选择发票类型");
			}
			if (text.apply(info, "company").isEmpty() || text.apply(info, "taxCode").isEmpty()) {
				return new JsonPrimitive("请先填写发票信息");
			}
			String id = stub.nextId("invoices");
			BigDecimal total = BigDecimal.ZERO;
			for (JsonObject row : owned.apply("invoiceAmounts", call)) {
				if (type.equals(text.apply(row, "invoiceType")) && !row.has("applyRecordId")) {
					total = total.add(row.get("money").getAsBigDecimal());
					row.addProperty("applyRecordId", id);
				}
			}
			if (total.signum() == 0) {
				return new JsonPrimitive("没有可开票的金额");
			}
			JsonObject record = new JsonObject();
			record.addProperty("id", id);
			record.addProperty("applyRecordId", id);
			record.add("customer_code", call.account.get("customer_code"));
			record.addProperty("applyTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			record.addProperty("invoiceType", invoiceTypes.get(type));
			record.addProperty("invoiceMoney", total);
			record.addProperty("invoiceStatus", "待开票");
			record.addProperty("issued", false);
			record.addProperty("isTaxList", call.get("isTaxList"));
			JsonObject used = new JsonObject();
			String[][] copies = { { "company", "companyName" }, { "taxCode", "taxCode" }, { "account", "bankAccount" },
					{ "phone", "phoneNumber" }, { "bank", "bankNum" }, { "address", "address" } };
			for (String[] copy : copies) {
				used.addProperty(copy[1], text.apply(info, copy[0]));
			}
			used.addProperty("receiverName", text.apply(title, "receiverName"));
			used.addProperty("receiverPhone", text.apply(title, "phone"));
			used.addProperty("receiverAddress", text.apply(title, "province") + text.apply(title, "city")
					+ text.apply(title, "details"));
			record.add("info", used);
			stub.table("invoices").add(record);
			return new JsonPrimitive("success");
		});
		// 3208: the invoices the seller has issued to the caller, by invoice date and type (invoice_type)
		stub.session(3208, call -> {
			JsonObject form = conditions.apply(call);
			JsonArray rows = new JsonArray();
			for (JsonObject row : owned.apply("issuedInvoices", call)) {
				if (inDates.apply(form, text.apply(row, "invoiceDate")) && (text.apply(form, "invoice_type").isEmpty()
						|| text.apply(form, "invoice_type").equals(text.apply(row.getAsJsonObject("invoiceType"), "value")))) {
					rows.add(row);
				}
			}
			return StubServer.page(rows, call);
		});
		// 3209: the caller's invoice apply records, newest first, by apply date and type (invoice_type)
		stub.session(3209, call -> {
			JsonObject form = conditions.apply(call);
			List<JsonObject> records = new ArrayList<>();
			for (JsonObject row : owned.apply("invoices", call)) {
				if (inDates.apply(form, text.apply(row, "applyTime")) && (text.apply(form, "invoice_type").isEmpty()
						|| text.apply(row, "invoiceType").equals(invoiceTypes.get(text.apply(form, "invoice_type"))))) {
					records.add(row);
				}
			}
			records.sort(Comparator.comparing((JsonObject row) -> text.apply(row, "applyTime")).reversed());
			JsonArray rows = new JsonArray();
			records.forEach(rows::add);
			return StubServer.page(rows, call);
		});
		// 3210: the invoice details and title an apply record (invoiceApplyRecordId) was made with
		stub.session(3210, call -> {
			for (JsonObject row : owned.apply("invoices", call)) {
				if (text.apply(row, "applyRecordId").equals(call.get("invoiceApplyRecordId"))) {
					return row.get("info");
				}
			}
			throw new StubServer.Refusal("record_not_found");
		});

		// J. after-sale and complaints

		// K. third-party services and points

		// L. background notices
	}
}
