package com.mivato.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.RoundingMode;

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
		// 2101: the order's defaults: type by area ("0" batch from 3 m2 up, "1" sample), a fixed
		// delivery for big batches, titles, the default receiver and contact, points to deduct
		stub.session(2101, call -> {
			JsonObject pcb = JsonParser.parseString(call.get("pcb")).getAsJsonObject();
			JsonObject info = defaults(stub, call);
			boolean batch = area(pcb) >= 3;
			info.addProperty("state", batch ? "0" : "1");
			if (area(pcb) >= 20) {
				JsonObject fixed = new JsonObject();
				fixed.addProperty("name", "12天（大批量）");
				fixed.addProperty("value", "12天");
				info.add("achieveDate", fixed);
			}
			info.addProperty("backOrder", pcb.has("backOrder") && "0".equals(text(pcb, "orderType")));
			info.addProperty("steel", number(pcb, "layer") <= 2);
			info.addProperty("addDate", batch);
			return info;
		});
		// 2102 (pricing) and 2107 (order): the fees of the order, online and express (urgent)
		StubServer.Handler pricing = call -> fees(stub, JsonParser.parseString(call.get("pcb")).getAsJsonObject());
		stub.session(2102, pricing);
		stub.session(2107, pricing);
		// 2227: the order's limits (layers served, sides up to 50 cm); the order back with its type and sizes
		stub.session(2227, call -> {
			JsonObject pcb = JsonParser.parseString(call.get("pcb")).getAsJsonObject();
			JsonObject reply = new JsonObject();
			boolean served = false;
			for (JsonElement layer : choices(stub, 10, 10)) {
				served |= text((JsonObject) layer, "value").equals(String.valueOf((int) number(pcb, "layer")));
			}
			if (!served) {
				reply.addProperty("result", "fail");
				reply.addProperty("message", "不接受" + text(pcb, "layer") + "层板的订单");
			} else if (number(pcb, "width") > 50 || number(pcb, "length") > 50) {
				reply.addProperty("result", "fail");
				reply.addProperty("message", "板子单边不能超过50cm");
			} else {
				// a back order keeps its earlier order's type
				pcb.addProperty("orderType", pcb.has("orderType") ? text(pcb, "orderType") : area(pcb) >= 3 ? "0" : "1");
				pcb.add("actualCount", pcb.get("count"));
				pcb.add("actualLength", pcb.get("length"));
				pcb.add("actualWidth", pcb.get("width"));
				reply.addProperty("result", "success");
				reply.add("pcb", pcb);
			}
			return reply;
		});
		// 2118: the order checked before its fees: invoice data, receiver and contact
		stub.session(2118, call -> {
			JsonObject pcb = JsonParser.parseString(call.get("pcb")).getAsJsonObject();
			JsonObject reply = new JsonObject();
			boolean billed = !text(pcb, "invoiceType").startsWith("17%") || pcb.has("invoiceInfo");
			boolean addressed = pcb.has("receiverInfo") && pcb.has("contactInfo");
			reply.addProperty("billInfo", billed ? "valid" : "forbid");
			reply.addProperty("zeroPayment", "valid");
			reply.addProperty("addressResult", addressed ? "valid" : "forbid");
			reply.addProperty("result", billed && addressed ? "success" : "fail");
			reply.addProperty("message", "");
			return reply;
		});
		// 2109 (UploadTask): the order checked with its file name, then stored with its Gerber file
		stub.upload("/phone/PhonePcbOpreationAction!phoneHelperIntegrityOrderValiata.action",
				call -> new JsonPrimitive(String.valueOf(call.get("file_name")).matches("(?i).+\\.(zip|rar)")
						? "success" : "PCB文件只能是zip或rar"));
		stub.upload("/phone/PhonePcbOpreationAction!phoneHelperIntegrityOrderInsert.action", call -> {
			JsonObject pcb = JsonParser.parseString(call.get("pcb")).getAsJsonObject();
			pcb.addProperty("fileName", call.get("pcbfile"));
			return new JsonPrimitive(saveOrder(stub, call, pcb));
		});
		// 2115: a back order (made again from an earlier order's file) stored for audit
		stub.session(2115, call -> {
			JsonObject pcb = JsonParser.parseString(call.get("pcb")).getAsJsonObject();
			if (text(pcb, "backFileName").isEmpty()) {
				return new JsonPrimitive("回炉订单没有原订单的文件");
			}
			pcb.addProperty("fileName", text(pcb, "backFileName"));
			return new JsonPrimitive(saveOrder(stub, call, pcb));
		});
		// 2201: a stencil may be ordered once the customer has a receiver; packing offered when the
		// stencil packing types are listed; no project desires; the order form's defaults // shared with area E
		stub.session(2201, call -> {
			JsonObject info = defaults(stub, call);
			info.addProperty("state", info.get("receiver").isJsonNull() ? "请先添加收货地址" : "valid");
			info.addProperty("packing", choices(stub, 13, 23).size() > 0);
			info.add("desires", new JsonArray());
			return info;
		});
		// 3211: the invoice types of the order's kind ("0" batch, else sample), each with the
		// customer's saved invoice data for it
		stub.session(3211, call -> {
			JsonArray infos = new JsonArray();
			for (JsonElement type : choices(stub, "0".equals(call.get("orderType")) ? 12 : 11, 22)) {
				JsonObject info = new JsonObject();
				for (JsonElement saved : stub.table("invoiceInfos")) {
					JsonObject record = saved.getAsJsonObject();
					if (text(record, "customer_code").equals(call.account.get("customer_code").getAsString())
							&& text(record.getAsJsonObject("invoiceType"), "value").equals(text((JsonObject) type, "value"))) {
						info = record.deepCopy();
					}
				}
				info.add("invoiceType", type);
				infos.add(info);
			}
			return infos;
		});

		// 7001: the caller's attachments of one record (attachType, attachNumber); up to 5, so
		// upload while fewer, delete and download while any
		stub.session(7001, call -> {
			JsonArray mine = attachments(stub, call);
			JsonObject reply = new JsonObject();
			reply.addProperty("canDelete", mine.size() > 0);
			reply.addProperty("canUpload", mine.size() < 5);
			reply.addProperty("canDownload", mine.size() > 0);
			reply.add("attachments", mine);
			return reply;
		});
		// 7002: deletes one of the caller's attachments (attachId, attachType)
		stub.session(7002, call -> {
			for (JsonElement row : stub.table("attachments")) {
				JsonObject attach = row.getAsJsonObject();
				if (text(attach, "attachId").equals(call.get("attachId"))
						&& text(attach, "attachType").equals(call.get("attachType"))
						&& text(attach, "customer_code").equals(call.account.get("customer_code").getAsString())) {
					stub.table("attachments").remove(row);
					return new JsonPrimitive("success");
				}
			}
			return new JsonPrimitive("附件不存在");
		});
		// 7003 (UploadTask): a new attachment with its file, while fewer than 5
		stub.upload("/phone/PhoneLoginAction!phoneHelperInsertFileUpload.action", call -> {
			if (attachments(stub, call).size() >= 5) {
				return new JsonPrimitive("附件最多5个");
			}
			String id = stub.nextId("attachments");
			JsonObject attach = new JsonObject();
			attach.addProperty("id", id);
			attach.addProperty("attachId", Integer.parseInt(id));
			attach.addProperty("attachType", Integer.parseInt(call.get("attachType")));
			attach.addProperty("attachNumber", Integer.parseInt(call.get("attachNumber")));
			attach.addProperty("customer_code", call.account.get("customer_code").getAsString());
			attach.addProperty("fileName", call.get("attach_file"));
			attach.addProperty("fileSize", stub.files.get(call.get("attach_file")).length);
			attach.addProperty("remark", call.get("remark"));
			stub.table("attachments").add(attach);
			return new JsonPrimitive("success");
		});

		// D. PCB order management

		// E. stencil (steel) orders

		// F. SMT orders

		// G. order payment and supplements

		// H. imprest account

		// I. invoices

		// J. after-sale and complaints

		// K. third-party services and points

		// L. background notices
	}

	/** A field as text, "" when missing */
	private static String text(JsonObject row, String field) {
		return row.has(field) && !row.get(field).isJsonNull() ? row.get(field).getAsString() : "";
	}

	/** A field as a number, 0 when missing */
	private static double number(JsonObject row, String field) {
		return text(row, field).isEmpty() ? 0 : row.get(field).getAsDouble();
	}

	/** The boards' area in m2: width and length in cm, times the count */
	private static double area(JsonObject pcb) {
		return number(pcb, "width") * number(pcb, "length") * number(pcb, "count") / 10000;
	}

	/** The caller's row of a table marked "defaulted", else its first, else null */
	private static JsonObject defaultRow(StubServer stub, String table, StubServer.Call call) {
		JsonObject first = null;
		for (JsonElement row : stub.table(table)) {
			JsonObject record = row.getAsJsonObject();
			if (text(record, "customer_code").equals(call.account.get("customer_code").getAsString())) {
				if (record.has("defaulted") && record.get("defaulted").getAsBoolean()) {
					return record;
				}
				first = first == null ? record : first;
			}
		}
		return first;
	}

	/** What an order form starts from: titles (the company), default receiver and contact, points to deduct */
	private static JsonObject defaults(StubServer stub, StubServer.Call call) {
		JsonObject customer = StubServer.find(stub.table("customers"), "customer_code",
				call.account.get("customer_code").getAsString());
		JsonObject info = new JsonObject();
		info.addProperty("invoiceTitle", text(customer, "companyName"));
		info.addProperty("receiptTitle", text(customer, "companyName"));
		info.add("receiver", defaultRow(stub, "receivers", call));
		info.add("contact", defaultRow(stub, "contacts", call));
		info.addProperty("deduct", number(customer, "pointsRmb") > 0);
		info.addProperty("deductMoney", text(customer, "pointsRmb"));
		return info;
	}

	/** One fee line */
	private static JsonObject fee(String name, BigDecimal value, String desc) {
		JsonObject fee = new JsonObject();
		fee.addProperty("name", name);
		fee.addProperty("value", value.setScale(2, RoundingMode.HALF_UP));
		if (desc != null) {
			fee.addProperty("desc", desc);
		}
		return fee;
	}

	/**
	 * The fees of an order: engineering 50 a design, boards by area at the layer's price a m2 (1: 300,
	 * 2: 400, 4: 900, 6: 1400; at least 50), test 0.05 a board, the invoice's tax rate (from the choice
	 * list's detail) on all; express adds half the boards' fee for urgent making
	 */
	private static JsonObject fees(StubServer stub, JsonObject pcb) {
		int layer = (int) number(pcb, "layer");
		double unit = layer <= 1 ? 300 : layer == 2 ? 400 : layer == 4 ? 900 : 1400;
		double designs = Math.max(1, number(pcb, "stencilNumber"));
		JsonArray online = new JsonArray();
		online.add(fee("工程费", BigDecimal.valueOf(50 * designs), (int) designs + "款"));
		BigDecimal boards = BigDecimal.valueOf(Math.max(50, area(pcb) * unit));
		online.add(fee("板费", boards, String.format("%.4f平方米 × %.0f元", area(pcb), unit)));
		online.add(fee("测试费", BigDecimal.valueOf(0.05 * number(pcb, "count")), text(pcb, "testProduct")));
		JsonArray express = new JsonArray();
		express.addAll(online);
		express.add(fee("加急费", boards.multiply(BigDecimal.valueOf(0.5)), null));
		JsonObject invoice = null;
		for (JsonElement choice : choices(stub, 11, 22)) {
			String value = text((JsonObject) choice, "value");
			if (value.equals(text(pcb, "invoiceNote")) || value.equals(text(pcb, "invoiceType"))) {
				invoice = (JsonObject) choice;
			}
		}
		JsonObject reply = new JsonObject();
		for (JsonArray items : new JsonArray[] { online, express }) {
			BigDecimal total = BigDecimal.ZERO;
			for (JsonElement item : items) {
				total = total.add(item.getAsJsonObject().get("value").getAsBigDecimal());
			}
			if (invoice != null) {
				String rate = text(invoice, "detail").split("\\|")[2];
				BigDecimal tax = total.multiply(new BigDecimal(rate.replace("%", ""))).movePointLeft(2);
				items.add(fee("税费", tax, rate));
				total = total.add(tax.setScale(2, RoundingMode.HALF_UP));
			}
			reply.add(items == online ? "onlineFees" : "expressFees", items);
			reply.addProperty(items == online ? "onlineMoney" : "expressMoney", total.setScale(2, RoundingMode.HALF_UP));
		}
		return reply;
	}

	/** Stores a submitted order as the caller's, awaiting audit, with its fees; "success" */
	private static String saveOrder(StubServer stub, StubServer.Call call, JsonObject pcb) {
		String id = stub.nextId("pcbOrders");
		pcb.addProperty("id", Integer.parseInt(id));
		pcb.addProperty("customerOrderId", Integer.parseInt(id));
		pcb.addProperty("customer_code", call.account.get("customer_code").getAsString());
		pcb.addProperty("orderCode", "P" + (100000 + Integer.parseInt(id)));
		pcb.addProperty("orderStatus", "待审核");
		pcb.addProperty("orderDate", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
		JsonObject fees = fees(stub, pcb);
		pcb.add("feeItems", fees.get("onlineFees"));
		pcb.add("totalMoney", fees.get("onlineMoney"));
		stub.table("pcbOrders").add(pcb);
		return "success";
	}

	/** The choice list of the two type numbers, in order */
	private static JsonArray choices(StubServer stub, int type1, int type2) {
		JsonArray items = new JsonArray();
		for (JsonElement row : stub.table("choices")) {
			if (number((JsonObject) row, "type1") == type1 && number((JsonObject) row, "type2") == type2) {
				items.add(row);
			}
		}
		return items;
	}

	/** The caller's attachments of the record named by the form's attachType and attachNumber */
	private static JsonArray attachments(StubServer stub, StubServer.Call call) {
		JsonArray mine = new JsonArray();
		for (JsonElement row : stub.table("attachments")) {
			JsonObject attach = row.getAsJsonObject();
			if (text(attach, "customer_code").equals(call.account.get("customer_code").getAsString())
					&& text(attach, "attachType").equals(call.get("attachType"))
					&& text(attach, "attachNumber").equals(call.get("attachNumber"))) {
				mine.add(attach);
			}
		}
		return mine;
	}
}
