package com.mivato.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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
		// the text of a field of a record, "" when it has none
		final java.util.function.BiFunction<JsonObject, String, String> text = (record, field) ->
				record != null && record.has(field) && !record.get(field).isJsonNull() ? record.get(field).getAsString() : "";
		// one PCB order of the caller's account by its customer order id, or null
		final java.util.function.BiFunction<StubServer.Call, String, JsonObject> pcbOrder = (call, id) -> {
			for (JsonElement row : stub.table("pcbOrders")) {
				JsonObject order = row.getAsJsonObject();
				if (text.apply(order, "customerOrderId").equals(String.valueOf(id).trim())
						&& text.apply(order, "customer_code").equals(text.apply(call.account, "customer_code"))) {
					return order;
				}
			}
			return null;
		};
		// the caller's PCB orders that meet a list's conditions (a JSON map): order dates from and to,
		// status code (as in pcb_order_status), produce status, part of the file name; or one order
		// by type and id, whatever its date
		final String[] pcbStatus = { "", "待审核", "请确认", "生产中", "已发货", "已完成", "已取消" };
		final java.util.function.Function<StubServer.Call, com.google.gson.JsonArray> pcbOrders = call -> {
			JsonObject when = StubServer.GSON.fromJson(call.get("conditions"), JsonObject.class);
			when = when == null ? new JsonObject() : when;
			com.google.gson.JsonArray rows = new com.google.gson.JsonArray();
			for (JsonElement row : stub.table("pcbOrders")) {
				JsonObject order = row.getAsJsonObject();
				String day = text.apply(order, "orderDate") + "          ";
				day = day.substring(0, 10);
				String id = text.apply(when, "customerOrderId");
				String from = text.apply(when, "orderDateStart");
				String to = text.apply(when, "orderDateEnd");
				String status = text.apply(when, "orderStatus");
				String produce = text.apply(when, "produceStatus");
				if (!text.apply(order, "customer_code").equals(text.apply(call.account, "customer_code"))
						|| !id.isEmpty() && !(id.equals(text.apply(order, "customerOrderId"))
								&& text.apply(when, "orderType").equals(text.apply(order, "orderType")))
						|| id.isEmpty() && (!from.isEmpty() && day.compareTo(from) < 0 || !to.isEmpty() && day.compareTo(to) > 0)
						|| !status.isEmpty() && !pcbStatus[Integer.parseInt(status)].equals(text.apply(order, "orderStatus"))
						|| !produce.isEmpty() && !produce.equals(text.apply(order, "produceStatus"))
						|| !text.apply(order, "fileName").contains(text.apply(when, "pcb_file_name"))) {
					continue;
				}
				rows.add(order);
			}
			return rows;
		};
		// a reply of the given texts, as the screens read them from [2] on
		final java.util.function.Function<String[], com.google.gson.JsonArray> texts = values -> {
			com.google.gson.JsonArray reply = new com.google.gson.JsonArray();
			for (String value : values) {
				reply.add(value);
			}
			return reply;
		};
		// whether there is the order and its status is one of those given (run together)
		final java.util.function.BiFunction<JsonObject, String, Boolean> inStatus = (order, statuses) ->
				!text.apply(order, "orderStatus").isEmpty() && statuses.contains(text.apply(order, "orderStatus"));
		// 2103: a page of the caller's PCB orders (the back order list asks for status 5)
		stub.session(2103, call -> StubServer.page(pcbOrders.apply(call), call));
		// 2112: a page of the orders whose delivery address may be looked at or changed
		stub.session(2112, call -> StubServer.page(pcbOrders.apply(call), call));
		// 2110: a page of the orders in production (those with a work-in-progress id)
		stub.session(2110, call -> {
			com.google.gson.JsonArray rows = new com.google.gson.JsonArray();
			for (JsonElement row : pcbOrders.apply(call)) {
				if (!text.apply(row.getAsJsonObject(), "wipId").isEmpty()) {
					rows.add(row);
				}
			}
			return StubServer.page(rows, call);
		});
		// 2105: one order in full
		stub.session(2105, call -> {
			JsonObject order = pcbOrder.apply(call, call.get("customerOrderId"));
			if (order == null) {
				throw new StubServer.Refusal("order_not_found");
			}
			return order;
		});
		// 2111: the schedule of the order in production with this work-in-progress id, or null
		stub.session(2111, call -> {
			for (JsonElement row : pcbOrders.apply(call)) {
				JsonObject order = row.getAsJsonObject();
				if (text.apply(order, "wipId").equals(call.get("wipId"))
						&& text.apply(order, "incodeId").equals(call.get("incodeId"))) {
					return order;
				}
			}
			return null;
		});
		// 2106: the production orders of an order and the one chosen (the first when none is)
		stub.session(2106, call -> {
			com.google.gson.JsonArray orders = new com.google.gson.JsonArray();
			JsonObject chosen = null;
			for (JsonElement row : stub.table("produceOrders")) {
				JsonObject produce = row.getAsJsonObject();
				if (text.apply(produce, "customerOrderId").equals(call.get("customerOrderId"))
						&& pcbOrder.apply(call, call.get("customerOrderId")) != null) {
					orders.add(produce);
					chosen = chosen == null || text.apply(produce, "id").equals(call.get("produceOrderId")) ? produce : chosen;
				}
			}
			JsonObject reply = new JsonObject();
			reply.add("orders", orders);
			reply.add("order", chosen);
			return reply;
		});
		// 3001: the trace of a parcel, oldest first
		stub.session(3001, call -> {
			com.google.gson.JsonArray traces = new com.google.gson.JsonArray();
			for (JsonElement row : stub.table("logisticTraces")) {
				if (text.apply(row.getAsJsonObject(), "expressNo").equals(call.get("expressNo"))) {
					traces.add(row);
				}
			}
			return traces;
		});
		// 2104: confirm orders to pay them: all must await confirmation; the first with an audit
		// result is "nullity" (to be looked at first, its id given); else each gets its confirm time
		stub.session(2104, call -> {
			String ids = call.get("customerOrderId");
			String audited = null;
			for (String id : ids.split(",")) {
				JsonObject order = pcbOrder.apply(call, id);
				if (!inStatus.apply(order, "请确认")) {
					return texts.apply(new String[] { "订单" + id.trim() + "不是请确认状态，不能付款" });
				}
				audited = audited == null && !text.apply(order, "auditResult").isEmpty() ? id.trim() : audited;
			}
			if (audited == null) {
				String now = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
				for (String id : ids.split(",")) {
					pcbOrder.apply(call, id).addProperty("confirmTime", now);
				}
			}
			return texts.apply(new String[] { audited != null ? "nullity" : "success", audited != null ? audited : ids,
					call.get("orderType") });
		});
		// 2229: a stencil order from PCB orders: none may be cancelled; gives their file names
		stub.session(2229, call -> {
			StringBuilder names = new StringBuilder();
			for (String id : call.get("pcbIds").split(",")) {
				JsonObject order = pcbOrder.apply(call, id);
				if (order == null || inStatus.apply(order, "已取消")) {
					return texts.apply(new String[] { "fail", "", "", "已取消的订单不能下钢网单", "" });
				}
				names.append(names.length() > 0 ? "," : "").append(text.apply(order, "fileName"));
			}
			return texts.apply(new String[] { "success", call.get("pcbIds"), call.get("orderType"), "", names.toString() });
		});
		// 2116: an order to change, while it is not yet in production
		stub.session(2116, call -> {
			JsonObject order = pcbOrder.apply(call, call.get("orderId"));
			com.google.gson.JsonArray reply = texts.apply(new String[] { inStatus.apply(order, "待审核请确认") ? "success"
					: "只有待审核和请确认的订单可以修改" });
			reply.add(inStatus.apply(order, "待审核请确认") ? order : null);
			return reply;
		});
		// 2117: saves a changed order: count (the price follows it) and remark
		stub.session(2117, call -> {
			JsonObject changed = StubServer.GSON.fromJson(call.get("pcb"), JsonObject.class);
			JsonObject order = pcbOrder.apply(call, text.apply(changed, "customerOrderId"));
			int count = changed.has("count") ? changed.get("count").getAsInt() : 0;
			if (!inStatus.apply(order, "待审核请确认")) {
				return texts.apply(new String[] { "只有待审核和请确认的订单可以修改" });
			} else if (count <= 0) {
				return texts.apply(new String[] { "板子数量必须大于0" });
			}
			java.math.BigDecimal unit = order.get("payMoney").getAsBigDecimal().divide(order.get("count").getAsBigDecimal(),
					6, java.math.RoundingMode.HALF_UP);
			order.addProperty("payMoney", unit.multiply(new java.math.BigDecimal(count)).setScale(2, java.math.RoundingMode.HALF_UP));
			order.addProperty("totalMoney", order.get("payMoney").getAsBigDecimal());
			order.addProperty("count", count);
			order.addProperty("orderRemark", text.apply(changed, "orderRemark"));
			return texts.apply(new String[] { "success" });
		});
		// 2114: a finished order to order again: the order form gets it with the order it repeats
		stub.session(2114, call -> {
			JsonObject order = pcbOrder.apply(call, call.get("orderId"));
			if (!inStatus.apply(order, "已完成")) {
				return texts.apply(new String[] { "只有已完成的订单可以返单" });
			}
			JsonObject back = order.deepCopy();
			back.addProperty("backOrder", order.get("customerOrderId").getAsInt());
			back.addProperty("backFileName", text.apply(order, "fileName"));
			com.google.gson.JsonArray reply = texts.apply(new String[] { "success" });
			reply.add(back);
			return reply;
		});
		// 2113: changes an order's contact, receiver and express until it is shipped
		stub.session(2113, call -> {
			JsonObject changed = StubServer.GSON.fromJson(call.get("pcb"), JsonObject.class);
			JsonObject order = pcbOrder.apply(call, text.apply(changed, "customerOrderId"));
			if (!inStatus.apply(order, "待审核请确认生产中")) {
				return texts.apply(new String[] { "订单已发货或已取消，不能修改收货信息" });
			}
			JsonObject contact = order.getAsJsonObject("contactInfo");
			contact.add("orderLinkName", changed.getAsJsonObject("contactInfo").get("orderLinkName"));
			contact.add("orderLinkPhone", changed.getAsJsonObject("contactInfo").get("orderLinkPhone"));
			order.add("receiverInfo", changed.getAsJsonObject("receiverInfo"));
			String express = text.apply(changed.getAsJsonObject("express"), "companyValue");
			for (JsonElement row : stub.table("choices")) {
				if (row.getAsJsonObject().get("type2").getAsInt() == 27 && text.apply(row.getAsJsonObject(), "value").equals(express)) {
					order.getAsJsonObject("express").addProperty("companyValue", express);
					order.getAsJsonObject("express").add("companyLabel", row.getAsJsonObject().get("name"));
				}
			}
			return texts.apply(new String[] { "success" });
		});
		// 2301-2303: delete an order (once cancelled), cancel it (before production), delete its
		// file (once done with); order_type "2" is a stencil order (steelOrders by orderId)
		final java.util.function.BiFunction<StubServer.Call, String, JsonObject> anyOrder = (call, table) ->
				"steelOrders".equals(table) ? StubServer.find(stub.table(table), "orderId", call.get("order_id"))
						: pcbOrder.apply(call, call.get("order_id"));
		stub.session(2301, call -> {
			String table = "2".equals(call.get("order_type")) ? "steelOrders" : "pcbOrders";
			JsonObject order = anyOrder.apply(call, table);
			if (!inStatus.apply(order, "已取消")) {
				return texts.apply(new String[] { "只有已取消的订单可以删除" });
			}
			stub.table(table).remove(order);
			return texts.apply(new String[] { "success" });
		});
		stub.session(2302, call -> {
			JsonObject order = anyOrder.apply(call, "2".equals(call.get("order_type")) ? "steelOrders" : "pcbOrders");
			if (!inStatus.apply(order, "待审核请确认")) {
				return texts.apply(new String[] { "订单已在生产，不能取消" });
			}
			order.addProperty("orderStatus", "已取消");
			return texts.apply(new String[] { "success" });
		});
		stub.session(2303, call -> {
			boolean steel = "2".equals(call.get("order_type"));
			JsonObject order = anyOrder.apply(call, steel ? "steelOrders" : "pcbOrders");
			if (!inStatus.apply(order, "已完成已取消")) {
				return texts.apply(new String[] { "订单未完成，不能删除文件" });
			}
			order.remove(steel ? "steelFileName" : "fileName");
			return texts.apply(new String[] { "success" });
		});

		// E. stencil (steel) orders

		// F. SMT orders

		// G. order payment and supplements

		// H. imprest account

		// I. invoices

		// J. after-sale and complaints

		// K. third-party services and points

		// L. background notices
	}
}
