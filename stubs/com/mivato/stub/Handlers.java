package com.mivato.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
			for (JsonElement row : stub.table("components")) {
				JsonObject part = row.getAsJsonObject();
				boolean found = (text.apply(part, "componentCode") + " " + text.apply(part, "componentName")).toLowerCase()
						.contains(text.apply(form, "keyword").toLowerCase());
				for (String[] filter : filters) {
					String wanted = text.apply(form, filter[0]);
					found &= wanted.isEmpty() || wanted.equalsIgnoreCase(text.apply(part, filter[1]));
					JsonArray items = choices.computeIfAbsent(filter[1], f -> StubServer.GSON.toJsonTree(
							Collections.singletonList(Collections.singletonMap("name", "全部"))).getAsJsonArray());
					JsonObject item = new JsonObject();
					item.addProperty("name", text.apply(part, filter[1]));
					item.addProperty("value", text.apply(part, filter[1]));
					if (!items.contains(item)) {
						items.add(item);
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

		// J. after-sale and complaints

		// K. third-party services and points

		// L. background notices
	}
}
