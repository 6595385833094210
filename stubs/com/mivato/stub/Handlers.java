package com.mivato.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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

		// G. order payment and supplements

		// H. imprest account

		// I. invoices

		// J. after-sale and complaints
		// 5101: the caller's PCB (complainType 1001) or stencil (1002) orders to complain of, by order date and file name
		stub.session(5101, call -> {
			JsonObject where = conditions(call);
			boolean steel = call.getInt("complainType", 1001) == 1002;
			JsonArray rows = new JsonArray();
			for (JsonObject order : own(stub, steel ? "steelOrders" : "pcbOrders", call)) {
				if (within(order, "orderDate", where, "orderDateStart", "orderDateEnd") && contains(order,
						steel ? "steelFileName" : "fileName", text(where, steel ? "steelFileName" : "pcbFileName"))) {
					rows.add(order);
				}
			}
			return StubServer.page(rows, call);
		});
		// 5102: files a complaint of a PCB order (1001), a stencil order (1002) or staff (1003); the PCB and
		// stencil forms come through UploadTask with an optional file
		StubServer.Handler complain = call -> {
			JsonObject form = JsonParser.parseString(call.get("complain")).getAsJsonObject();
			int type = form.get("complainType").getAsInt();
			JsonObject complaint = new JsonObject();
			for (String field : new String[] { "subject", "content", "advice", "linkerName", "linkerPhone", "complainUser" }) {
				if (!text(form, field).isEmpty()) {
					complaint.addProperty(field, text(form, field));
				}
			}
			if (text(complaint, type == 1003 ? "complainUser" : "subject").isEmpty() || text(complaint, "content").isEmpty()
					|| text(complaint, "linkerName").isEmpty() || text(complaint, "linkerPhone").isEmpty()) {
				throw new StubServer.Refusal("form_incomplete");
			}
			if (type == 1001 || type == 1002) {
				String[] key = type == 1001 ? new String[] { "order", "produceOrderId", "pcbOrders" }
						: new String[] { "steelInfo", "orderId", "steelOrders" };
				JsonObject order = ownRow(stub, key[2], call, key[1], text(form.getAsJsonObject(key[0]), key[1]));
				complaint.add(key[0], order.deepCopy());
			} else if (type != 1003) {
				throw new StubServer.Refusal("type_unknown");
			}
			if (call.get("attach_file") != null) {
				complaint.addProperty("attachFile", call.get("attach_file"));
			}
			String id = stub.nextId("complainDetails");
			complaint.addProperty("id", Integer.parseInt(id));
			complaint.addProperty("complainId", Integer.parseInt(id));
			complaint.addProperty("complainType", type);
			complaint.addProperty("complainTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			complaint.addProperty("status", "待处理");
			complaint.add("customer_code", call.account.get("customer_code"));
			stub.table("complainDetails").add(complaint);
			return new JsonPrimitive("success");
		};
		stub.session(5102, complain);
		stub.upload("/phone/PhoneAfterSaleOpreationAction!phoneHelperInsertComplaintRecord.action", complain);
		// 5103: the caller's complaints of one type, newest first, by complaint date and subject
		stub.session(5103, call -> {
			JsonObject where = conditions(call);
			List<JsonObject> rows = new ArrayList<>();
			for (JsonObject complaint : own(stub, "complainDetails", call)) {
				if (text(complaint, "complainType").equals(call.get("complainType"))
						&& within(complaint, "complainTime", where, "complainTimeStart", "complainTimeEnd")
						&& contains(complaint, "subject", text(where, "complainSubject"))) {
					rows.add(complaint);
				}
			}
			rows.sort((a, b) -> text(b, "complainTime").compareTo(text(a, "complainTime")));
			return StubServer.page(StubServer.GSON.toJsonTree(rows).getAsJsonArray(), call);
		});
		// 5104: one complaint with its reply and rating
		stub.session(5104, call -> complaint(stub, call));
		// 5105: rates the reply of a complaint that waits for it ("valid") with one of the choices 10/28
		stub.session(5105, call -> {
			JsonObject complaint = complaint(stub, call);
			JsonObject choice = StubServer.find(stub.table("choices"), "code", call.get("complainJudge"));
			if (!"valid".equals(text(complaint, "judge"))) {
				return new JsonPrimitive("该投诉已评价");
			} else if (choice == null || !"28".equals(text(choice, "type2"))) {
				return new JsonPrimitive("请选择评价");
			}
			complaint.add("judge", choice.get("name"));
			complaint.addProperty("status", "已完结");
			return new JsonPrimitive("success");
		});
		// 5201: the caller's orders with boards lacking
		stub.session(5201, call -> {
			JsonArray rows = new JsonArray();
			for (JsonObject order : own(stub, "pcbOrders", call)) {
				if (order.has("lackNumber") && order.get("lackNumber").getAsInt() > 0) {
					rows.add(order);
				}
			}
			return StubServer.page(rows, call);
		});
		// 5202: a lacking order with its settle types; 5203: the same with its refund types
		stub.session(5202, call -> ownRow(stub, "pcbOrders", call, "produceOrderId", call.get("produceOrderId")));
		stub.session(5203, call -> ownRow(stub, "pcbOrders", call, "produceOrderId", call.get("produceOrderId")));
		// 5204: settles a lacking order once; a refund (refundFlag yes) pays back lackNumber of stencilCount of
		// the total to the refund type chosen and is listed in the refund records (8002)
		stub.session(5204, call -> {
			JsonObject form = JsonParser.parseString(call.get("pcb")).getAsJsonObject();
			JsonObject order = ownRow(stub, "pcbOrders", call, "produceOrderId", text(form, "produceOrderId"));
			JsonObject settle = order.has("settleTypes")
					? StubServer.find(order.getAsJsonArray("settleTypes"), "value", text(form, "settleType")) : null;
			if (settle == null) {
				return new JsonPrimitive(order.has("settleType") ? "该订单已处理" : "请选择处理方式");
			}
			String result = "已安排" + text(settle, "name") + " " + order.get("lackNumber").getAsInt() + " 片";
			if ("yes".equals(text(settle, "refundFlag"))) {
				JsonObject refundType = StubServer.find(order.getAsJsonArray("refundTypes"), "value", text(form, "refundType"));
				if (refundType == null) {
					return new JsonPrimitive("请选择退款方式");
				}
				BigDecimal money = order.get("totalMoney").getAsBigDecimal().multiply(order.get("lackNumber").getAsBigDecimal())
						.divide(order.get("stencilCount").getAsBigDecimal(), 2, RoundingMode.HALF_UP);
				JsonObject refund = new JsonObject();
				for (String field : new String[] { "orderCode", "fileName", "orderDate", "customer_code" }) {
					refund.add(field, order.get(field));
				}
				refund.addProperty("refundMoney", money);
				refund.add("refundType", refundType.get("name"));
				refund.addProperty("refundStatus", "退款中");
				refund.addProperty("remark", text(form, "remark"));
				stub.table("refundRecords").add(refund);
				result = "退款 " + money.toPlainString() + " 元，" + text(refundType, "name");
			}
			order.remove("settleTypes");
			order.add("settleType", settle.get("value"));
			order.add("settleTypeName", settle.get("name"));
			order.addProperty("settleStatus", "已处理");
			order.addProperty("settleResult", result);
			return new JsonPrimitive("success");
		});
		// 8001: the caller's after-sale remarks by date and dealt with or not (is_deal yes/no)
		stub.session(8001, call -> {
			JsonObject where = conditions(call);
			String deal = "yes".equals(text(where, "is_deal")) ? "已处理"
					: "no".equals(text(where, "is_deal")) ? "未处理" : "";
			JsonArray rows = new JsonArray();
			for (JsonObject remark : own(stub, "remarkRecords", call)) {
				if (within(remark, "remarkDate", where, "date_start", "date_end") && contains(remark, "dealState", deal)) {
					rows.add(remark);
				}
			}
			return StubServer.page(rows, call);
		});
		// 8002: the caller's refunds by order date and file name
		stub.session(8002, call -> {
			JsonObject where = conditions(call);
			JsonArray rows = new JsonArray();
			for (JsonObject refund : own(stub, "refundRecords", call)) {
				if (within(refund, "orderDate", where, "order_date_start", "order_date_end")
						&& contains(refund, "fileName", text(where, "file_name"))) {
					rows.add(refund);
				}
			}
			return StubServer.page(rows, call);
		});

		// K. third-party services and points

		// L. background notices
		// 9200: the caller's notices newer than lastId, for the notice thread of MainService
		stub.session(9200, call -> {
			JsonArray news = new JsonArray();
			for (JsonElement row : stub.table("notices")) {
				JsonObject notice = row.getAsJsonObject();
				if (notice.get("customer_code").getAsString().equals(call.account.get("customer_code").getAsString())
						&& notice.get("id").getAsInt() > call.getInt("lastId", 0)) {
					news.add(notice);
				}
			}
			return news;
		});
	}

	// J. after-sale and complaints: helpers

	/** The rows of a table that belong to the caller's account. */
	private static List<JsonObject> own(StubServer stub, String table, StubServer.Call call) {
		List<JsonObject> rows = new ArrayList<>();
		for (JsonElement row : stub.table(table)) {
			if (text(row.getAsJsonObject(), "customer_code").equals(call.account.get("customer_code").getAsString())) {
				rows.add(row.getAsJsonObject());
			}
		}
		return rows;
	}

	/** The caller's row whose field equals the value; refused as "not_found" when there is none. */
	private static JsonObject ownRow(StubServer stub, String table, StubServer.Call call, String field, String value)
			throws StubServer.Refusal {
		for (JsonObject row : own(stub, table, call)) {
			if (text(row, field).equals(value)) {
				return row;
			}
		}
		throw new StubServer.Refusal("not_found");
	}

	/** The caller's complaint named by the form's complainId and complainType. */
	private static JsonObject complaint(StubServer stub, StubServer.Call call) throws StubServer.Refusal {
		JsonObject complaint = ownRow(stub, "complainDetails", call, "complainId", call.get("complainId"));
		if (!text(complaint, "complainType").equals(call.get("complainType"))) {
			throw new StubServer.Refusal("not_found");
		}
		return complaint;
	}

	/** The search conditions that a list screen sends as "conditions" (a JSON object). */
	private static JsonObject conditions(StubServer.Call call) {
		return call.get("conditions") == null ? new JsonObject()
				: JsonParser.parseString(call.get("conditions")).getAsJsonObject();
	}

	/** A field as text, "" when missing or null. */
	private static String text(JsonObject row, String field) {
		return row == null || !row.has(field) || row.get(field).isJsonNull() ? "" : row.get(field).getAsString();
	}

	/** Whether the field's text holds the text given (any when that is empty). */
	private static boolean contains(JsonObject row, String field, String part) {
		return text(row, field).contains(part);
	}

	/** Whether a row's date ("yyyy-MM-dd ...") lies within the days the conditions give; an empty bound is open. */
	private static boolean within(JsonObject row, String field, JsonObject where, String start, String end) {
		String day = text(row, field).length() >= 10 ? text(row, field).substring(0, 10) : "";
		return day.compareTo(text(where, start)) >= 0 && (text(where, end).isEmpty() || day.compareTo(text(where, end)) <= 0);
	}
}
