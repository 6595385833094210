package com.mivato.stub;

import static com.mivato.stub.StubServer.conditions;
import static com.mivato.stub.StubServer.customer;
import static com.mivato.stub.StubServer.now;
import static com.mivato.stub.StubServer.own;
import static com.mivato.stub.StubServer.ownRow;
import static com.mivato.stub.StubServer.text;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;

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
		// 6010: an SMS code for the phone and purpose (vertifyType), kept in "smsCodes"; answers the message
		// and the seconds before another may be sent (0 when none was sent: a phone of no account). The code
		// for a change of the bank account ("update_deposit") goes to the caller's deposit phone.
		stub.open(6010, call -> {
			boolean deposit = "update_deposit".equals(call.get("vertifyType")) && call.account != null;
			String phone = deposit ? text(Billing.account(stub, call), "depositPhone") : call.get("phoneNumber");
			boolean known = deposit ? !phone.isEmpty() : StubServer.find(stub.table("accounts"), "phone", phone) != null;
			if (known) {
				JsonObject sms = new JsonObject();
				sms.addProperty("phone", phone);
				sms.addProperty("vertifyType", call.get("vertifyType"));
				sms.addProperty("code", String.valueOf(100000 + new Random().nextInt(900000)));
				stub.table("smsCodes").add(sms);
			}
			JsonObject reply = new JsonObject();
			reply.addProperty("message", known ? "success" : "该手机号码未绑定账户");
			reply.addProperty("seconds", known ? 60 : 0);
			return reply;
		});
		// 1004: saves the customer's contact record
		stub.session(1004, call -> {
			JsonObject customer = JsonParser.parseString(call.get("customer")).getAsJsonObject();
			JsonObject record = StubServer.find(stub.table("customers"), "customer_code",
					call.account.get("customer_code").getAsString());
			for (String field : new String[] { "companyName", "linkerName", "linkQq", "linkPhone", "linkFax",
					"linkEmail" }) {
				record.add(field, customer.get(field));
			}
			return new JsonPrimitive("success");
		});
		// 1005: changes the password when the old one is right, else "nullity"
		stub.session(1005, call -> {
			if (!call.account.get("password").getAsString().equals(call.get("oldPassword"))) {
				return new JsonPrimitive("nullity");
			}
			call.account.addProperty("password", call.get("newPassword"));
			return new JsonPrimitive("success");
		});
		// 1006: the session check before a web page opens (phone binding, the service forum)
		stub.session(1006, call -> null);
		// 3301-3304 receiver addresses ("receivers"; addressId, address) and 3401-3404 contacts
		// ("contacts"; linkId, link), the caller's own: list, save (new, or the caller's record, else
		// "forbid"), delete, set default; a record made default makes the others not default
		for (String[] book : new String[][] { { "3301", "receivers", "addressId", "address" },
				{ "3401", "contacts", "linkId", "link" } }) {
			int list = Integer.parseInt(book[0]);
			JsonArray records = stub.table(book[1]);
			stub.session(list, call -> own(records, call));
			stub.session(list + 1, call -> {
				JsonObject record = JsonParser.parseString(call.get(book[3])).getAsJsonObject();
				JsonObject saved = record.has("id") ? StubServer.find(own(records, call), "id",
						record.get("id").getAsString()) : null;
				if (record.has("id") && saved == null) {
					return new JsonPrimitive("forbid");
				}
				if (saved == null) {
					saved = new JsonObject();
					saved.addProperty("id", Integer.parseInt(stub.nextId(book[1])));
					saved.add("customer_code", call.account.get("customer_code"));
					records.add(saved);
				}
				for (String field : record.keySet()) {
					saved.add(field, record.get(field));
				}
				return setDefault(own(records, call), saved, false);
			});
			stub.session(list + 2, call -> new JsonPrimitive(
					records.remove(StubServer.find(own(records, call), "id", call.get(book[2]))) ? "success" : "fail"));
			stub.session(list + 3, call -> setDefault(own(records, call),
					StubServer.find(own(records, call), "id", call.get(book[2])), true));
		}
		// 9102: keeps the customer's feedback in "advices"
		stub.session(9102, call -> {
			JsonObject advice = new JsonObject();
			advice.add("customer_code", call.account.get("customer_code"));
			advice.addProperty("content", call.get("content"));
			stub.table("advices").add(advice);
			return new JsonPrimitive("success");
		});
		// 9301: the shop's contact people
		stub.session(9301, call -> stub.table("serviceContacts").get(0));
		// 9202/9203 notice settings ("noticeCustoms"; the types not allowed are sent) and 9204/9205 SMS
		// settings ("smsSettings"; the types allowed are sent): the caller's rows (null when none), saved
		for (String[] settings : new String[][] { { "9202", "noticeCustoms", "disallowTypes" },
				{ "9204", "smsSettings", "allowTypes" } }) {
			int list = Integer.parseInt(settings[0]);
			JsonArray records = stub.table(settings[1]);
			stub.session(list, call -> own(records, call).size() == 0 ? null : own(records, call));
			stub.session(list + 1, call -> {
				List<String> types = Arrays.asList(call.get(settings[2]).split(","));
				for (JsonElement row : own(records, call)) {
					boolean listed = types.contains(row.getAsJsonObject().get("type").getAsString());
					row.getAsJsonObject().addProperty("allowed", listed == (list == 9204));
				}
				return new JsonPrimitive("success");
			});
		}

		// C. PCB pricing and ordering
		// 2101: the order's defaults: type by area ("0" batch from 3 m2 up, "1" sample), a fixed
		// delivery for big batches, titles, the default receiver and contact, points to deduct
		stub.session(2101, call -> {
			JsonObject pcb = json(call.get("pcb"));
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
			info.addProperty("steel", number(pcb, "layer").intValue() <= 2);
			info.addProperty("addDate", batch);
			return info;
		});
		// 2102 (pricing) and 2107 (order): the fees of the order, online and express (urgent)
		StubServer.Handler pricing = call -> fees(stub, json(call.get("pcb")));
		stub.session(2102, pricing);
		stub.session(2107, pricing);
		// 2227: the order's limits (layers served, but for a back order; sides up to 50 cm); the order
		// back with its type and sizes
		stub.session(2227, call -> {
			JsonObject pcb = json(call.get("pcb"));
			JsonObject reply = new JsonObject();
			boolean served = pcb.has("backOrder");
			for (JsonElement layer : choices(stub, 10, 10)) {
				served |= text((JsonObject) layer, "value").equals(String.valueOf(number(pcb, "layer").intValue()));
			}
			if (!served) {
				reply.addProperty("result", "fail");
				reply.addProperty("message", "不接受" + text(pcb, "layer") + "层板的订单");
			} else if (number(pcb, "width").max(number(pcb, "length")).compareTo(BigDecimal.valueOf(50)) > 0) {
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
		// 2118: the order checked before its fees from the caller's data: invoice data, pay password, and the
		// mailing address of the invoice title when the order takes an invoice
		stub.session(2118, call -> {
			JsonObject pcb = json(call.get("pcb"));
			JsonObject reply = new JsonObject();
			boolean billed = billed(stub, call, text(pcb, "invoiceType").startsWith("17%"), pcb.get("invoiceInfo"));
			boolean payable = payPassword(stub, call);
			boolean addressed = text(pcb, "invoiceType").isEmpty()
					|| filled(ownOrNew(stub, "invoiceTitles", call), "receiverName", "phone", "province", "city", "details");
			reply.addProperty("billInfo", billed ? "valid" : "forbid");
			reply.addProperty("zeroPayment", payable ? "valid" : "nullity");
			reply.addProperty("addressResult", addressed ? "valid" : "forbid");
			reply.addProperty("result", billed && payable && addressed ? "success" : "fail");
			reply.addProperty("message", "");
			return reply;
		});
		// 2109 (UploadTask): the order checked with its file name, then stored with its Gerber file
		stub.upload("/phone/PhonePcbOpreationAction!phoneHelperIntegrityOrderValiata.action",
				call -> new JsonPrimitive(String.valueOf(call.get("file_name")).matches("(?i).+\\.(zip|rar)")
						? "success" : "PCB文件只能是zip或rar"));
		stub.upload("/phone/PhonePcbOpreationAction!phoneHelperIntegrityOrderInsert.action", call -> {
			JsonObject pcb = json(call.get("pcb"));
			pcb.addProperty("fileName", call.get("pcbfile"));
			return new JsonPrimitive(saveOrder(stub, call, pcb));
		});
		// 2115: a back order (made again from an earlier order's file) stored for audit
		stub.session(2115, call -> {
			JsonObject pcb = json(call.get("pcb"));
			if (text(pcb, "backFileName").isEmpty()) {
				return new JsonPrimitive("回炉订单没有原订单的文件");
			}
			pcb.addProperty("fileName", text(pcb, "backFileName"));
			return new JsonPrimitive(saveOrder(stub, call, pcb));
		});
		// 3211: the invoice types of the order's kind ("0" batch, "2" stencil, else sample), each with the
		// customer's invoice data ("invoiceInfos")
		stub.session(3211, call -> {
			JsonArray infos = new JsonArray();
			String kind = call.get("orderType");
			for (JsonElement type : choices(stub, "0".equals(kind) ? 12 : "2".equals(kind) ? 13 : 11, 22)) {
				JsonObject info = ownOrNew(stub, "invoiceInfos", call).deepCopy();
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
			for (JsonObject attach : own(stub, "attachments", call)) {
				if (text(attach, "attachId").equals(call.get("attachId"))
						&& text(attach, "attachType").equals(call.get("attachType"))) {
					stub.table("attachments").remove(attach);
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
			attach(stub, call, Integer.parseInt(call.get("attachType")), Integer.parseInt(call.get("attachNumber")), call.get("remark"));
			return new JsonPrimitive("success");
		});

		// D. PCB order management
		// the caller's PCB orders that meet a list's conditions: order dates from and to, status code
		// (as in pcb_order_status), produce status, part of the file name; or one order by type and
		// id, whatever its date
		final String[] pcbStatus = { "", "待审核", "请确认", "生产中", "已发货", "已完成", "已取消" };
		final java.util.function.Function<StubServer.Call, JsonArray> pcbOrders = call -> {
			JsonObject where = conditions(call);
			String id = text(where, "customerOrderId");
			String status = text(where, "orderStatus");
			JsonArray rows = new JsonArray();
			for (JsonObject order : own(stub, "pcbOrders", call)) {
				if ((id.isEmpty() ? within(order, "orderDate", where, "orderDateStart", "orderDateEnd")
						: id.equals(text(order, "customerOrderId")) && text(where, "orderType").equals(text(order, "orderType")))
						&& (status.isEmpty() || pcbStatus[Integer.parseInt(status)].equals(text(order, "orderStatus")))
						&& is(order, "produceStatus", text(where, "produceStatus")) && contains(order, "fileName", text(where, "pcb_file_name"))) {
					rows.add(order);
				}
			}
			return rows;
		};
		// a reply of the given texts, as the screens read them from [2] on
		final java.util.function.Function<String[], JsonArray> texts = values -> {
			JsonArray reply = new JsonArray();
			for (String value : values) {
				reply.add(value);
			}
			return reply;
		};
		// whether the order's status is one of those given (run together)
		final java.util.function.BiFunction<JsonObject, String, Boolean> inStatus = (order, statuses) ->
				!text(order, "orderStatus").isEmpty() && statuses.contains(text(order, "orderStatus"));
		// 2103: a page of the caller's PCB orders (the back order list asks for status 5)
		stub.session(2103, Billing.settled(stub, call -> StubServer.page(pcbOrders.apply(call), call)));
		// 2112: a page of the orders whose delivery address may be looked at or changed
		stub.session(2112, call -> StubServer.page(pcbOrders.apply(call), call));
		// 2110: a page of the orders in production (those with a work-in-progress id)
		stub.session(2110, call -> {
			JsonArray rows = pcbOrders.apply(call);
			rows.asList().removeIf(order -> !order.getAsJsonObject().has("wipId"));
			return StubServer.page(rows, call);
		});
		// 2105: one order in full; one not yet shipped may change its province and express
		stub.session(2105, call -> {
			JsonObject order = ownRow(stub, "pcbOrders", call, "customerOrderId", call.get("customerOrderId")).deepCopy();
			order.addProperty("modifiable", inStatus.apply(order, "待审核请确认生产中"));
			order.add("provinceEditable", order.get("modifiable"));
			return order;
		});
		// 2111: the schedule of the order in production with this work-in-progress id, or null
		stub.session(2111, call -> {
			for (JsonObject order : own(stub, "pcbOrders", call)) {
				if (text(order, "wipId").equals(call.get("wipId")) && text(order, "incodeId").equals(call.get("incodeId"))) {
					return order;
				}
			}
			return null;
		});
		// 2106: the production orders of an order and the one chosen (the first when none is)
		stub.session(2106, call -> {
			ownRow(stub, "pcbOrders", call, "customerOrderId", call.get("customerOrderId"));
			JsonArray orders = new JsonArray();
			JsonObject chosen = null;
			for (JsonElement row : stub.table("produceOrders")) {
				JsonObject produce = row.getAsJsonObject();
				if (text(produce, "customerOrderId").equals(call.get("customerOrderId"))) {
					orders.add(produce);
					chosen = chosen == null || text(produce, "id").equals(call.get("produceOrderId")) ? produce : chosen;
				}
			}
			JsonObject reply = new JsonObject();
			reply.add("orders", orders);
			reply.add("order", chosen);
			return reply;
		});
		// 3001: the trace of a parcel, oldest first
		stub.session(3001, call -> {
			JsonArray traces = stub.table("logisticTraces").deepCopy();
			traces.asList().removeIf(trace -> !text(trace.getAsJsonObject(), "expressNo").equals(call.get("expressNo")));
			return traces;
		});
		// 2104: confirm orders to pay them: all must await confirmation; the first with an audit
		// result is "nullity" (to be looked at first, its id given); else each gets its confirm time
		stub.session(2104, call -> {
			String ids = call.get("customerOrderId");
			String audited = null;
			for (String id : ids.split(",")) {
				JsonObject order = ownRow(stub, "pcbOrders", call, "customerOrderId", id.trim());
				if (!inStatus.apply(order, "请确认")) {
					return texts.apply(new String[] { "订单" + id.trim() + "不是请确认状态，不能付款" });
				}
				audited = audited == null && order.has("auditResult") ? id.trim() : audited;
			}
			for (String id : audited == null ? ids.split(",") : new String[0]) {
				ownRow(stub, "pcbOrders", call, "customerOrderId", id.trim()).addProperty("confirmTime",
						new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			}
			return texts.apply(new String[] { audited != null ? "nullity" : "success", audited != null ? audited : ids,
					call.get("orderType") });
		});
		// 2229: a stencil order from PCB orders: none may be cancelled; gives their file names
		stub.session(2229, call -> {
			StringBuilder names = new StringBuilder();
			for (String id : call.get("pcbIds").split(",")) {
				JsonObject order = ownRow(stub, "pcbOrders", call, "customerOrderId", id.trim());
				if (inStatus.apply(order, "已取消")) {
					return texts.apply(new String[] { "fail", "", "", "已取消的订单不能下钢网单", "" });
				}
				names.append(names.length() > 0 ? "," : "").append(text(order, "fileName"));
			}
			return texts.apply(new String[] { "success", call.get("pcbIds"), call.get("orderType"), "", names.toString() });
		});
		// 2116: an order to change, while it is not yet in production
		stub.session(2116, call -> {
			JsonObject order = ownRow(stub, "pcbOrders", call, "customerOrderId", call.get("orderId"));
			boolean open = inStatus.apply(order, "待审核请确认");
			JsonArray reply = texts.apply(new String[] { open ? "success" : "只有待审核和请确认的订单可以修改" });
			reply.add(open ? order : null);
			return reply;
		});
		// 2117: saves a changed order: count (the price follows it) and remark
		stub.session(2117, call -> {
			JsonObject changed = JsonParser.parseString(call.get("pcb")).getAsJsonObject();
			JsonObject order = ownRow(stub, "pcbOrders", call, "customerOrderId", text(changed, "customerOrderId"));
			BigDecimal count = number(changed, "count");
			if (!inStatus.apply(order, "待审核请确认")) {
				return texts.apply(new String[] { "只有待审核和请确认的订单可以修改" });
			} else if (count.signum() <= 0) {
				return texts.apply(new String[] { "板子数量必须大于0" });
			}
			BigDecimal pay = number(order, "payMoney").multiply(count).divide(number(order, "count"), 2, RoundingMode.HALF_UP);
			order.addProperty("payMoney", pay);
			order.addProperty("totalMoney", pay);
			order.addProperty("count", count);
			order.addProperty("orderRemark", text(changed, "orderRemark"));
			return texts.apply(new String[] { "success" });
		});
		// 2114: a finished order to order again: the order form gets it with the order it repeats, as one design
		stub.session(2114, call -> {
			JsonObject order = ownRow(stub, "pcbOrders", call, "customerOrderId", call.get("orderId"));
			if (!inStatus.apply(order, "已完成")) {
				return texts.apply(new String[] { "只有已完成的订单可以返单" });
			}
			JsonObject back = order.deepCopy();
			back.add("backOrder", order.get("customerOrderId"));
			back.add("backFileName", order.get("fileName"));
			back.addProperty("stencilNumber", 1);
			JsonArray reply = texts.apply(new String[] { "success" });
			reply.add(back);
			return reply;
		});
		// 2113: changes an order's contact, receiver and express until it is shipped
		stub.session(2113, call -> {
			JsonObject changed = JsonParser.parseString(call.get("pcb")).getAsJsonObject();
			JsonObject order = ownRow(stub, "pcbOrders", call, "customerOrderId", text(changed, "customerOrderId"));
			if (!inStatus.apply(order, "待审核请确认生产中")) {
				return texts.apply(new String[] { "订单已发货或已取消，不能修改收货信息" });
			}
			JsonObject contact = order.getAsJsonObject("contactInfo");
			contact.add("orderLinkName", changed.getAsJsonObject("contactInfo").get("orderLinkName"));
			contact.add("orderLinkPhone", changed.getAsJsonObject("contactInfo").get("orderLinkPhone"));
			order.add("receiverInfo", changed.getAsJsonObject("receiverInfo"));
			String express = text(changed.getAsJsonObject("express"), "companyValue");
			boolean inProvince = text(changed.getAsJsonObject("receiverInfo"), "province").startsWith("广东");
			order.getAsJsonObject("express").addProperty("provinceValue", inProvince ? "in" : "out");
			order.getAsJsonObject("express").addProperty("provinceLabel", inProvince ? "省内" : "省外");
			for (JsonElement choice : select(stub.table("choices"), row -> is(row, "type2", "27") && is(row, "value", express))) {
				order.getAsJsonObject("express").addProperty("companyValue", express);
				order.getAsJsonObject("express").add("companyLabel", choice.getAsJsonObject().get("name"));
			}
			return texts.apply(new String[] { "success" });
		});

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
			for (JsonObject order : own(stub, "pcbOrders", call)) {
				if (!"已完成".equals(text(order, "orderStatus")) && !"已取消".equals(text(order, "orderStatus"))) {
					rows.add(order);
				}
			}
			return StubServer.page(rows, call);
		});
		// 2204: the fees of the stencil order sent as "steel"
		stub.session(2204, call -> steelFees(stub, json(call.get("steel"))));
		// 2228: whether the order may go on to its fees and submission: its fees, and as for 2118 the invoice data
		// of a VAT invoice and the pay password
		stub.session(2228, call -> {
			JsonObject steel = json(call.get("steel"));
			JsonObject check = new JsonObject();
			boolean billed = billed(stub, call, text(steel, "invoice").startsWith("zzhi"), null);
			boolean payable = payPassword(stub, call);
			check.addProperty("submitResult", billed ? "valid" : "forbid");
			check.addProperty("defrayValidation", payable ? "valid" : "nullity");
			try {
				steelFees(stub, steel);
				check.addProperty("validation", billed && payable ? "success" : "fail");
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
			for (JsonObject order : own(stub, "steelOrders", call)) {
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
		stub.session(2207, Billing.settled(stub, call -> StubServer.page(steelRows(stub, call, "orderId"), call)));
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
		// 2211: an order's schedule, null when it has none; an order without a PCB order shows an empty one
		stub.session(2211, call -> {
			JsonObject order = steelOrder(stub, call, call.get("orderId")).deepCopy();
			order.add("pcbOrder", order.has("pcbOrder") ? order.get("pcbOrder") : new JsonObject());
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
		// 2221: the caller's PCB orders panelled for SMT (those with an smtOrderId)
		stub.session(2221, call -> {
			JsonArray rows = new JsonArray();
			for (JsonObject row : own(stub, "pcbOrders", call)) {
				if (row.has("smtOrderId")) {
					rows.add(row);
				}
			}
			return StubServer.page(rows, call);
		});
		// 2225: an SMT order's schedule (smtOrderId; without one, the caller's newest order with a schedule); null
		// when it has none
		stub.session(2225, call -> {
			String id = call.get("smtOrderId");
			String newest = "";
			for (JsonObject row : id == null ? own(stub, "smtOrders", call) : new ArrayList<JsonObject>()) {
				if (text(row, "orderDate").compareTo(newest) > 0 && row.has("scheduleNodes")
						&& row.getAsJsonArray("scheduleNodes").size() > 0) {
					newest = text(row, "orderDate");
					id = text(row, "id");
				}
			}
			JsonObject order = smtOrder(stub, call, id);
			return order == null || !order.has("scheduleNodes") || order.getAsJsonArray("scheduleNodes").size() == 0 ? null
					: order;
		});
		// 2222: the parts library by keyword (in code or name), standard, ic_category and ic_value, with the
		// standards and categories it holds as the filters' choices (the first: all)
		stub.session(2222, call -> {
			JsonObject form = conditions(call);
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
				boolean found = (text(part, "componentCode") + " " + text(part, "componentName")).toLowerCase()
						.contains(text(form, "keyword").toLowerCase());
				for (String[] filter : filters) {
					found &= text(form, filter[0]).isEmpty() || text(form, filter[0]).equalsIgnoreCase(text(part, filter[1]));
				}
				for (Map.Entry<String, JsonArray> choice : choices.entrySet()) {
					JsonObject item = new JsonObject();
					item.addProperty("name", text(part, choice.getKey()));
					item.addProperty("value", text(part, choice.getKey()));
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

		// G. order payment and supplements
		// 3101: the pay types and amounts of an order to pay (defrayOrders): fees computed from its online amount,
		// the imprest amount less the order's reduction for it ("preview"); 3101, 3106, 3102 and 3105 settle the payments
		// that a test set paid first
		stub.session(3101, Billing.settled(stub, call -> {
			JsonObject order = Billing.defrayOrder(stub, call);
			BigDecimal online = Billing.money(order, "onlineMoney");
			return Billing.reply(online, Billing.money(order, "expressMoney"), Billing.fee(online, Billing.ALIPAY_RATE),
					Billing.fee(online, Billing.WXPAY_RATE), Billing.imprestBill(order), order.get("defrayTypes"),
					order.get("refundRequired").getAsBoolean(), order.get("reduce"));
		}));
		// 3106: whether the imprest balance covers the amount to pay
		stub.session(3106, Billing.settled(stub, call -> {
			BigDecimal balance = Billing.money(Billing.account(stub, call), "balance");
			return balance.compareTo(Billing.amount(call.get("total_money"), "金额不正确")) < 0
					? Billing.reply("fail", "预存款余额不足，当前余额 " + Billing.text(balance) + " 元") : Billing.reply("success");
		}));
		// 3102: the imprest payment preview: amount due, total, balance, refund account needed, no-password limit, phone
		stub.session(3102, Billing.settled(stub, call -> {
			JsonObject order = Billing.defrayOrder(stub, call);
			JsonObject account = Billing.account(stub, call);
			return Billing.reply(Billing.imprestBill(order),
					Billing.money(order, "onlineMoney").add(Billing.money(order, "expressMoney")), Billing.money(account, "balance"),
					order.get("refundRequired").getAsBoolean(), Billing.money(account, "payAmount"),
					text(account, "colligationPhone"));
		}));
		// 3105: pays an order by the imprest balance (pay password from the no-password limit up), monthly or on delivery
		stub.session(3105, Billing.told(Billing.settled(stub, call -> {
			JsonObject order = Billing.defrayOrder(stub, call);
			if ("done".equals(text(order, "payState"))) {
				return Billing.reply("订单已支付");
			}
			String type = call.get("defrayType");
			if ("preview".equals(type)) {
				Billing.payByImprest(stub, call, Billing.imprestBill(order), "支付");
			}
			Billing.paid(stub, call, order, type);
			return Billing.reply("success");
		})));
		// 3103, 3104: pays an order by Alipay or WeChat (billing stand-in: unpaid until a test sets the payment paid)
		StubServer.Handler payOrder = call -> {
			JsonObject order = Billing.defrayOrder(stub, call);
			return Billing.payOnline(stub, call, "order:" + call.get("orderId"), "done".equals(text(order, "payState")),
					Billing.money(order, "onlineMoney"));
		};
		stub.session(3103, payOrder);
		stub.session(3104, payOrder);
		// 6019: the caller's supplements (debtOrders) by order date, file name and order type, paged; shared with area H
		stub.session(6019, Billing.told(call -> {
			Billing.settle(stub, call);
			JsonObject conditions = conditions(call);
			JsonArray rows = new JsonArray();
			for (JsonObject row : Billing.mine(stub, "debtOrders", call)) {
				if (Billing.within(text(row, "orderDate"), text(conditions, "orderDateStart"),
						text(conditions, "orderDateEnd"))
						&& text(row, "fileName").contains(text(conditions, "pcbFileName"))
						&& (!conditions.has("filterType") || text(conditions, "filterType").equals(text(row, "orderType")))) {
					rows.add(row);
				}
			}
			return StubServer.page(rows, call);
		}));
		// 6020: the pay types and amounts of a supplement
		stub.session(6020, Billing.settled(stub, call -> {
			JsonObject supply = ownRow(stub, "debtOrders", call, "supplyId", call.get("supplyId"));
			BigDecimal debt = Billing.money(supply, "debtMoney");
			return Billing.reply(debt, Billing.fee(debt, Billing.ALIPAY_RATE), Billing.fee(debt, Billing.WXPAY_RATE),
					supply.get("defrayTypes"), supply.get("needFinishAccount").getAsBoolean());
		}));
		// 6021: pays a supplement by the imprest balance (pay password), Alipay or WeChat
		stub.session(6021, Billing.told(call -> {
			JsonObject supply = ownRow(stub, "debtOrders", call, "supplyId", call.get("supplyId"));
			BigDecimal debt = Billing.money(supply, "debtMoney");
			boolean done = "done".equals(text(supply, "payState"));
			if (!"preview".equals(call.get("defrayType"))) {
				return Billing.payOnline(stub, call, "supply:" + call.get("supplyId"), done, debt);
			}
			if (done) {
				throw new StubServer.Refusal("补款已支付");
			}
			Billing.checkPassword(Billing.account(stub, call), call.get("defrayPassword"));
			Billing.payByImprest(stub, call, debt, "补扣款");
			supply.addProperty("payState", "done");
			return Billing.reply("success");
		}));

		// H. imprest account
		// 6014: the caller's imprest account (payments a test set paid settled first), without its pay password
		stub.session(6014, call -> {
			Billing.settle(stub, call);
			JsonObject account = Billing.account(stub, call).deepCopy();
			account.remove("payPassword");
			return account;
		});
		// 6013: changes the withdrawal bank account, with the code sent to its deposit phone
		stub.session(6013, Billing.told(call -> {
			JsonObject account = Billing.account(stub, call);
			JsonObject edit = JsonParser.parseString(call.get("account")).getAsJsonObject();
			if (!"yes".equals(text(account, "modifyFlag"))) {
				throw new StubServer.Refusal(text(account, "modifyFlag"));
			}
			Billing.checkCode(stub, text(account, "depositPhone"), "update_deposit", text(edit, "vertifyCode"));
			for (String field : new String[] { "accountName", "accountNumber", "bankName", "bankBranch", "province", "city",
					"depositPhone" }) {
				account.addProperty(field, text(edit, field));
			}
			return Billing.reply("success");
		}));
		// 6017, 6018: sets or clears the balance tip (phone and amount)
		stub.session(6017, Billing.told(call -> {
			JsonObject account = Billing.account(stub, call);
			account.addProperty("tipMoney", Billing.text(Billing.amount(call.get("tip_money"), "提示金额不正确")));
			account.addProperty("tipPhone", call.get("tip_phone"));
			return Billing.reply("success");
		}));
		stub.session(6018, call -> {
			JsonObject account = Billing.account(stub, call);
			account.remove("tipPhone");
			account.remove("tipMoney");
			return Billing.reply("success");
		});
		// 6016: the phone that gets the pay password's code; 6015: sets the pay password with that code
		stub.session(6016, call -> Billing.reply(text(Billing.account(stub, call), "colligationPhone")));
		stub.session(6015, Billing.told(call -> {
			JsonObject account = Billing.account(stub, call);
			Billing.checkCode(stub, text(account, "colligationPhone"), "set_change_pay_password", call.get("verifyCode"));
			account.addProperty("payPassword", call.get("newPassWord"));
			return Billing.reply("success");
		}));
		// 6022: sets the no-password pay limit with the code sent to the account's phone
		stub.session(6022, Billing.told(call -> {
			JsonObject account = Billing.account(stub, call);
			Billing.checkCode(stub, text(account, "colligationPhone"), "jlc_update_no_pwd_pay", call.get("phoneCheckCode"));
			account.addProperty("payAmount", Billing.text(Billing.amount(call.get("payAmount"), "额度不正确")));
			return Billing.reply("操作成功");
		}));
		// 6002: online top-up: refund account needed, the fee rates
		stub.session(6002, call -> Billing.reply(Billing.account(stub, call).get("refundRequired").getAsBoolean(),
				Billing.ALIPAY_RATE.movePointRight(2).stripTrailingZeros().toPlainString() + "%",
				Billing.WXPAY_RATE.movePointRight(2).stripTrailingZeros().toPlainString() + "%"));
		// 6011: tops up online by Alipay or WeChat (billing stand-in: unpaid until a test sets the payment paid)
		stub.session(6011, Billing.told(call -> {
			if (Billing.account(stub, call).get("refundRequired").getAsBoolean() && call.get("cashAccount") == null) {
				return Billing.reply("nullity");
			}
			BigDecimal money;
			money = Billing.amount(call.get("money"), "充值金额不正确");
			// a top-up booked now is told as the screen tells one (WeChat's answer then has no pay request to hand on)
			JsonArray answer = Billing.payOnline(stub, call, "recharge", false, money);
			return "valid".equals(answer.get(0).getAsString()) ? Billing.reply("充值成功") : answer;
		}));
		// 6003: the phone of a bank transfer; 6004: registers a transfer (depositRecords, waiting for approval)
		stub.session(6003, call -> Billing.reply(text(Billing.account(stub, call), "colligationPhone")));
		stub.session(6004, call -> {
			JsonObject transfer = JsonParser.parseString(call.get("account")).getAsJsonObject();
			BigDecimal money = Billing.money(transfer, "money");
			JsonObject record = new JsonObject();
			String id = stub.nextId("depositRecords");
			record.addProperty("id", id);
			record.addProperty("rechargeId", id);
			record.addProperty("customer_code", customer(call));
			record.addProperty("rechargeMoney", Billing.text(money));
			// the amount to transfer carries the record's id in its cents, to tell transfers apart
			BigDecimal need = money.add(new BigDecimal(Integer.parseInt(id) % 100).movePointLeft(2));
			record.addProperty("needMoney", Billing.text(need));
			record.addProperty("rechargeType", "网银转账");
			record.addProperty("approveStatus", Billing.APPROVE_STATES.get("wait"));
			record.addProperty("arrive", false);
			record.addProperty("writeDate", now());
			record.addProperty("intoBankName", text(transfer, "bankName"));
			record.addProperty("intoAccountNumber", text(transfer, "accountNumber"));
			stub.table("depositRecords").add(record);
			JsonObject done = new JsonObject();
			done.addProperty("rechargeMoney", Billing.text(money));
			done.addProperty("needRechargeMoney", Billing.text(need));
			done.addProperty("userName", text(transfer, "accountName"));
			done.addProperty("userAccount", text(transfer, "accountNumber"));
			done.addProperty("createBank", text(transfer, "bankName"));
			return Billing.reply("success", done);
		});
		// 6006: the journal by change time and type; 6007, 6009: the recharges by write date and approval state, paged
		stub.session(6006, call -> {
			JsonObject conditions = conditions(call);
			return Billing.records(stub, call, "imprestJournal", "changeTime", text(conditions, "changeTimeStart"),
					text(conditions, "changeTimeEnd"), "changeType",
					Billing.CHANGE_TYPES.get(text(conditions, "changeType")));
		});
		stub.session(6007, call -> {
			JsonObject conditions = conditions(call);
			return Billing.records(stub, call, "depositRecords", "writeDate", text(conditions, "date_start"),
					text(conditions, "date_end"), "approveStatus",
					Billing.APPROVE_STATES.get(text(conditions, "approve_status")));
		});
		stub.session(6009, call -> Billing.records(stub, call, "depositRecords", "writeDate", null, null, "approveStatus",
				Billing.APPROVE_STATES.get(call.get("depositStatus"))));
		// 6008: one recharge record
		stub.session(6008, call -> ownRow(stub, "depositRecords", call, "rechargeId", call.get("rechargeId")));

		// I. invoices
		// 3202: the caller's invoice details (company, tax code, address, phone, bank, account)
		stub.session(3202, call -> ownOrNew(stub, "invoiceInfos", call));
		// 3203: saves them ("invoice"); a tax code is 15 to 20 letters or digits
		stub.session(3203, call -> {
			JsonObject invoice = json(call.get("invoice"));
			if (!text(invoice, "taxCode").matches("[0-9A-Za-z]{15,20}")) {
				return new JsonPrimitive("taxcode_invalid");
			}
			copy(invoice, ownOrNew(stub, "invoiceInfos", call), "company", "taxCode", "address", "phone", "bank", "account");
			return new JsonPrimitive("success");
		});
		// 3206: the caller's invoice title and where the invoices go
		stub.session(3206, call -> ownOrNew(stub, "invoiceTitles", call));
		// 3207: saves them ("address"); the title is needed
		stub.session(3207, call -> {
			JsonObject title = json(call.get("address"));
			if (text(title, "receiverName").isEmpty()) {
				return new JsonPrimitive("fail");
			}
			copy(title, ownOrNew(stub, "invoiceTitles", call), "receiverName", "phone", "province", "city", "details");
			return new JsonPrimitive("success");
		});
		// 3204: the amounts not invoiced yet (invoiceAmounts without an applyRecordId), for each invoice type by
		// PCB, stencil and SMT orders with their total, and the notes on invoicing
		stub.session(3204, call -> {
			JsonObject amounts = new JsonObject();
			for (String type : INVOICE_TYPES.keySet()) {
				Map<String, BigDecimal> sums = new HashMap<>();
				for (JsonObject row : notInvoiced(stub, call, type)) {
					sums.merge(text(row, "orderKind"), number(row, "money"), BigDecimal::add);
					sums.merge("total", number(row, "money"), BigDecimal::add);
				}
				JsonObject sum = new JsonObject();
				for (String kind : new String[] { "pcb", "steel", "smt", "total" }) {
					sum.addProperty(kind + "Money", sums.getOrDefault(kind, BigDecimal.ZERO));
				}
				amounts.add(type, sum);
			}
			amounts.add("attentions", stub.table("invoiceAttentions"));
			return amounts;
		});
		// 3205: applies for an invoice of a type (invoiceType) over its amounts not invoiced: a new apply record in
		// invoices, waiting, with the caller's invoice details and title as they are now (its "info")
		stub.session(3205, call -> {
			String type = call.get("invoiceType");
			JsonObject info = ownOrNew(stub, "invoiceInfos", call);
			JsonObject title = ownOrNew(stub, "invoiceTitles", call);
			if (!INVOICE_TYPES.containsKey(type)) {
				return new JsonPrimitive("请选择发票类型");
			} else if (text(info, "company").isEmpty() || text(info, "taxCode").isEmpty()) {
				return new JsonPrimitive("请先填写发票信息");
			} else if (notInvoiced(stub, call, type).isEmpty()) {
				return new JsonPrimitive("没有可开票的金额");
			}
			String id = stub.nextId("invoices");
			BigDecimal total = BigDecimal.ZERO;
			for (JsonObject row : notInvoiced(stub, call, type)) {
				total = total.add(number(row, "money"));
				row.addProperty("applyRecordId", id);
			}
			JsonObject record = new JsonObject();
			record.addProperty("id", id);
			record.addProperty("applyRecordId", id);
			record.add("customer_code", call.account.get("customer_code"));
			record.addProperty("applyTime", now());
			record.addProperty("invoiceType", INVOICE_TYPES.get(type));
			record.addProperty("invoiceMoney", total);
			record.addProperty("invoiceStatus", "待开票");
			record.addProperty("issued", false);
			record.addProperty("isTaxList", call.get("isTaxList"));
			JsonObject used = new JsonObject();
			copy(info, used, "taxCode", "address");
			used.addProperty("companyName", text(info, "company"));
			used.addProperty("bankAccount", text(info, "account"));
			used.addProperty("phoneNumber", text(info, "phone"));
			used.addProperty("bankNum", text(info, "bank"));
			used.addProperty("receiverName", text(title, "receiverName"));
			used.addProperty("receiverPhone", text(title, "phone"));
			used.addProperty("receiverAddress", text(title, "province") + text(title, "city") + text(title, "details"));
			record.add("info", used);
			stub.table("invoices").add(record);
			return new JsonPrimitive("success");
		});
		// 3208: the invoices the seller has issued to the caller, by invoice date and type (invoice_type)
		stub.session(3208, call -> {
			JsonObject form = conditions(call);
			JsonArray rows = new JsonArray();
			for (JsonObject row : own(stub, "issuedInvoices", call)) {
				if (within(row, "invoiceDate", form, "date_start", "date_end")
						&& is(row.getAsJsonObject("invoiceType"), "value", text(form, "invoice_type"))) {
					rows.add(row);
				}
			}
			return StubServer.page(rows, call);
		});
		// 3209: the caller's invoice apply records, newest first, by apply date and type (invoice_type)
		stub.session(3209, call -> {
			JsonObject form = conditions(call);
			List<JsonObject> records = new ArrayList<>();
			for (JsonObject row : own(stub, "invoices", call)) {
				if (within(row, "applyTime", form, "date_start", "date_end")
						&& is(row, "invoiceType", INVOICE_TYPES.get(text(form, "invoice_type")))) {
					records.add(row);
				}
			}
			records.sort(Comparator.comparing((JsonObject row) -> text(row, "applyTime")).reversed());
			JsonArray rows = new JsonArray();
			records.forEach(rows::add);
			return StubServer.page(rows, call);
		});
		// 3210: the invoice details and title an apply record (invoiceApplyRecordId) was made with
		stub.session(3210, call -> ownRow(stub, "invoices", call, "applyRecordId", call.get("invoiceApplyRecordId")).get("info"));

		// J. after-sale and complaints
		// 5101: the caller's PCB (complainType 1001; those with a production order) or stencil (1002) orders to complain
		// of, by order date and file name
		stub.session(5101, call -> {
			JsonObject where = conditions(call);
			boolean steel = call.getInt("complainType", 1001) == 1002;
			JsonArray rows = new JsonArray();
			for (JsonObject order : own(stub, steel ? "steelOrders" : "pcbOrders", call)) {
				if ((steel || order.has("produceOrderId")) && within(order, "orderDate", where, "orderDateStart", "orderDateEnd")
						&& contains(order, steel ? "steelFileName" : "fileName", text(where, steel ? "steelFileName" : "pcbFileName"))) {
					rows.add(order);
				}
			}
			return StubServer.page(rows, call);
		});
		// 5102: files a complaint of a PCB order (1001), a stencil order (1002) or staff (1003); the PCB and
		// stencil forms come through UploadTask with an optional file, kept as the complaint's attachment too (attach
		// type 1001, which both complaint details ask for)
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
			String id = stub.nextId("complainDetails");
			if (call.get("attach_file") != null) {
				complaint.addProperty("attachFile", call.get("attach_file"));
				attach(stub, call, 1001, Integer.parseInt(id), text(complaint, "subject"));
			}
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
			JsonObject form = json(call.get("pcb"));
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
		// 8003: services of a type, by city (in the location) and keyword (in the name or content)
		stub.session(8003, call -> StubServer.page(select(stub.table("services"),
				row -> is(row, "serviceType", call.get("serviceType")) && has(row, "location", call.get("city"))
						&& (has(row, "serviceName", call.get("keyword")) || has(row, "content", call.get("keyword")))),
				call));
		// 8005: PCB project services by provider name and city
		stub.session(8005, call -> StubServer.page(select(stub.table("services"),
				row -> is(row, "serviceType", "PCB_project") && has(row, "facilitatorName", call.get("facilitatorName"))
						&& has(row, "location", call.get("facilitatorCity"))), call));
		// 8004: a provider's contact: a fee to see it (kept as the caller's payable row for it, Billing.contactFee),
		// free once the customer has paid that row or an order of the service
		stub.session(8004, Billing.settled(stub, call -> {
			JsonObject service = StubServer.find(stub.table("services"), "id", call.get("serviceId"));
			JsonObject info = new JsonObject();
			if (service == null) {
				info.addProperty("error", "该服务已下架");
				return info;
			}
			boolean bought = service.get("linkFee").getAsInt() == 0 || select(stub.table("serviceOrders"), row -> is(row, "id",
					call.get("serviceId")) && mine(row, "customer_code", call) && is(row, "payStatus", "done")).size() > 0
					|| "done".equals(text(Billing.contactFee(stub, call, service), "payState"));
			int fee = bought ? 0 : service.get("linkFee").getAsInt();
			info.addProperty("needPay", fee);
			info.addProperty("tip", fee > 0 ? "查看服务方联系方式需支付 <font color=\"red\">" + fee + "</font> 元"
					: "联系服务方时请说明您的客户编号");
			if (fee == 0) {
				info.add("service", service);
			}
			return info;
		}));
		// 8006: the service to buy with the buyer's contact, or why it cannot be bought
		stub.session(8006, call -> {
			JsonObject offer = new JsonObject();
			JsonObject service = StubServer.find(stub.table("services"), "id", call.get("serviceId"));
			String refusal = buyRefusal(service, call);
			if (refusal != null) {
				offer.addProperty("message", refusal);
				return offer;
			}
			JsonObject customer = StubServer.find(stub.table("customers"), "customer_code",
					call.account.get("customer_code").getAsString());
			JsonObject contact = new JsonObject();
			contact.add("name", customer.get("linkerName"));
			contact.add("phone", customer.get("linkMobile"));
			contact.add("qq", customer.get("linkQq"));
			JsonObject offered = service.deepCopy();
			offered.add("customer", contact);
			offer.add("service", offered);
			return offer;
		});
		// 8007: an order of the service; total = the money typed (project) or amount x price (service)
		stub.session(8007, call -> {
			JsonObject sent = JsonParser.parseString(call.get("service")).getAsJsonObject();
			JsonObject service = StubServer.find(stub.table("services"), "id", sent.get("id").getAsString());
			boolean project = "project".equals(call.get("buyType"));
			String refusal = buyRefusal(service, call);
			BigDecimal price = project ? number(sent, "money") : service == null ? null : number(service, "price");
			int amount = project ? 1 : sent.has("amount") ? sent.get("amount").getAsInt() : 0;
			if (refusal == null && (price.signum() <= 0 || amount <= 0)) {
				refusal = "金额或数量有误";
			}
			if (refusal != null) {
				return result("fail", refusal);
			}
			int orderId = 0;
			for (JsonElement row : stub.table("serviceOrders")) {
				orderId = Math.max(orderId, row.getAsJsonObject().get("orderId").getAsInt());
			}
			orderId++;
			JsonObject order = new JsonObject();
			order.addProperty("orderId", orderId);
			order.addProperty("orderCode", String.format("FW%06d", orderId));
			order.addProperty("orderDate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
			for (String field : new String[] { "id", "facilitator", "facilitatorName", "facilitatorPhone",
					"facilitatorQq", "serviceName", "sellerCode" }) {
				order.add(field, service.get(field));
			}
			order.add("serviceType", service.get("type"));
			order.add("serviceCategory", service.get("type"));
			order.addProperty("servicePrice", price);
			order.addProperty("buyAmount", amount);
			order.addProperty("totalMoney", price.multiply(new BigDecimal(amount)));
			order.add("buyer", sent.get("customer"));
			order.add("remark", sent.get("remark"));
			order.addProperty("customer_code", call.account.get("customer_code").getAsString());
			order.addProperty("payStatus", "wait");
			order.addProperty("payState", "<font color=\"red\">待支付</font>");
			order.addProperty("evaluateState", "no");
			order.addProperty("canPay", true);
			stub.table("serviceOrders").add(order);
			JsonObject reply = result("success", "");
			reply.addProperty("orderId", orderId);
			return reply;
		});
		// 8008: the customer's service orders by pay state (wait/done) and rating (no/yes), newest first
		stub.session(8008, Billing.settled(stub, call -> StubServer.page(select(stub.table("serviceOrders"),
				row -> mine(row, "customer_code", call) && is(row, "payStatus", call.get("payState"))
						&& is(row, "evaluateState", call.get("evaluateState"))), call)));
		// 8009: one of the customer's orders
		stub.session(8009, Billing.settled(stub, call -> order(stub, call, "customer_code", call.get("orderId"))));
		// 8010: rates a paid order not yet rated
		stub.session(8010, call -> {
			JsonObject sent = JsonParser.parseString(call.get("service")).getAsJsonObject();
			JsonObject order = order(stub, call, "customer_code", sent.get("orderId").getAsString());
			int score = sent.get("evaluateScore").getAsInt();
			if (order == null || !flag(order, "canEvaluate") || score < 1 || score > 5) {
				return result("fail", "");
			}
			order.addProperty("evaluateScore", score);
			order.add("evaluateContent", sent.get("evaluateContent"));
			order.addProperty("evaluateState", "yes");
			order.addProperty("canEvaluate", false);
			return result("success", "");
		});
		// 8011: asks a refund of a paid order, at most its total
		stub.session(8011, call -> {
			JsonObject sent = JsonParser.parseString(call.get("service")).getAsJsonObject();
			JsonObject order = order(stub, call, "customer_code", sent.get("orderId").getAsString());
			if (order == null || !flag(order, "canRefund")) {
				return result("fail", "该订单不能申请退款");
			}
			BigDecimal money = number(sent, "refundMoney");
			if (money.signum() <= 0 || money.compareTo(number(order, "totalMoney")) > 0) {
				return result("fail", "退款金额须大于0且不超过服务金额");
			}
			order.addProperty("refundMoney", money);
			order.add("refundReason", sent.get("refundReason"));
			order.addProperty("refundState", "<font color=\"#ff9900\">退款审核中</font>");
			order.addProperty("canRefund", false);
			return result("success", "");
		});
		// 8012: the provider's sales by pay state (wait/done) and settlement state (wait/done)
		stub.session(8012, call -> StubServer.page(select(stub.table("serviceOrders"),
				row -> mine(row, "sellerCode", call) && is(row, "payStatus", call.get("payState"))
						&& is(row, "depositStatus", call.get("depositState"))), call));
		// 8014: asks settlement of the provider's sales ("5,7"), all or none
		stub.session(8014, call -> {
			List<JsonObject> orders = new ArrayList<>();
			for (String orderId : call.get("orderIds").split(",")) {
				JsonObject order = order(stub, call, "sellerCode", orderId);
				if (order == null || !flag(order, "canDeposit")) {
					return result("fail", "订单 " + (order == null ? orderId : order.get("orderCode").getAsString())
							+ " 不能申请结算");
				}
				orders.add(order);
			}
			for (JsonObject order : orders) {
				order.addProperty("depositStatus", "apply");
				order.addProperty("depositState", "<font color=\"#ff9900\">结算审核中</font>");
				order.addProperty("depositAuditState", "待审核");
				order.addProperty("canDeposit", false);
			}
			return result("success", "");
		});
		// 4002: the customer's point changes, added (add) or taken (minus)
		stub.session(4002, call -> StubServer.page(points(stub, call, false), call));
		// 4003: the customer's point changes into money (cash back)
		stub.session(4003, call -> StubServer.page(points(stub, call, true), call));
		// 4004: exchanges consume points into money at 100 points a yuan
		stub.session(4004, call -> {
			JsonObject customer = StubServer.find(stub.table("customers"), "customer_code",
					call.account.get("customer_code").getAsString());
			int points = call.getInt("points", 0);
			if (points <= 0 || points > customer.get("consumePoints").getAsInt()) {
				return result("fail", "可兑换的消费积分不足");
			}
			BigDecimal money = new BigDecimal(points).divide(new BigDecimal(100), 2, RoundingMode.DOWN);
			customer.addProperty("consumePoints", customer.get("consumePoints").getAsInt() - points);
			customer.addProperty("pointsRmb", number(customer, "pointsRmb").add(money));
			JsonObject record = new JsonObject();
			record.add("customer_code", customer.get("customer_code"));
			record.addProperty("changeType", "积分兑换");
			record.addProperty("changePoints", -points);
			record.addProperty("pointsRmb", money);
			record.addProperty("changeTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			record.addProperty("remark", "兑换返现 " + money + " 元");
			stub.table("integralRecords").add(record);
			return result("success", "");
		});

		// L. background notices
		// 9200: the caller's notices newer than lastId, less those of the types the caller switched off (noticeCustoms),
		// for the notice thread of MainService
		stub.session(9200, call -> {
			JsonArray news = new JsonArray();
			for (JsonElement row : stub.table("notices")) {
				JsonObject notice = row.getAsJsonObject();
				if (notice.get("customer_code").getAsString().equals(call.account.get("customer_code").getAsString())
						&& notice.get("id").getAsInt() > call.getInt("lastId", 0) && select(own(stub.table("noticeCustoms"),
								call), off -> is(off, "type", text(notice, "type")) && !flag(off, "allowed")).size() == 0) {
					news.add(notice);
				}
			}
			return news;
		});
	}

	// J. after-sale and complaints: helpers

	/** The caller's complaint named by the form's complainId and complainType. */
	private static JsonObject complaint(StubServer stub, StubServer.Call call) throws StubServer.Refusal {
		JsonObject complaint = ownRow(stub, "complainDetails", call, "complainId", call.get("complainId"));
		if (!text(complaint, "complainType").equals(call.get("complainType"))) {
			throw new StubServer.Refusal("not_found");
		}
		return complaint;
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

	// K. third-party services and points

	/** The rows that pass the test, the last added first. */
	private static JsonArray select(JsonArray table, Predicate<JsonObject> test) {
		JsonArray rows = new JsonArray();
		for (int i = table.size() - 1; i >= 0; i--) {
			if (test.test(table.get(i).getAsJsonObject())) {
				rows.add(table.get(i));
			}
		}
		return rows;
	}

	/** Whether the field equals the value; no value (no filter) matches every row. */
	private static boolean is(JsonObject row, String field, String value) {
		return value == null || value.isEmpty() || row.has(field) && row.get(field).getAsString().equals(value);
	}

	/** Whether the field holds the text; no text (no filter) matches every row. */
	private static boolean has(JsonObject row, String field, String text) {
		return text == null || text.isEmpty() || row.has(field) && row.get(field).getAsString().contains(text);
	}

	/** Whether the field is the caller's customer code. */
	private static boolean mine(JsonObject row, String field, StubServer.Call call) {
		return is(row, field, call.account.get("customer_code").getAsString());
	}

	/** A true/false field; false when the row lacks it. */
	private static boolean flag(JsonObject row, String field) {
		return row.has(field) && row.get(field).getAsBoolean();
	}

	private static BigDecimal number(JsonObject row, String field) {
		return row.has(field) && !row.get(field).isJsonNull() ? row.get(field).getAsBigDecimal() : BigDecimal.ZERO;
	}

	/** An answer of a submission: its result ("success" or "fail") and why it failed. */
	private static JsonObject result(String result, String message) {
		JsonObject reply = new JsonObject();
		reply.addProperty("result", result);
		reply.addProperty("message", message);
		return reply;
	}

	/** The service order whose buyer (customer_code) or seller (sellerCode) is the caller. */
	private static JsonObject order(StubServer stub, StubServer.Call call, String party, String orderId) {
		JsonObject order = StubServer.find(stub.table("serviceOrders"), "orderId", orderId);
		return order != null && mine(order, party, call) ? order : null;
	}

	/** Why the caller cannot buy the service: gone, or the caller's own; null when it can. */
	private static String buyRefusal(JsonObject service, StubServer.Call call) {
		if (service == null) {
			return "该服务已下架";
		}
		return mine(service, "sellerCode", call) ? "不能购买自己的服务" : null;
	}

	/** The caller's point changes by changeType (add: gained, minus: spent); cash back only when asked. */
	private static JsonArray points(StubServer stub, StubServer.Call call, boolean cashBack) {
		String type = call.get("changeType");
		return select(stub.table("integralRecords"), row -> {
			int points = row.get("changePoints").getAsInt();
			return mine(row, "customer_code", call) && (!cashBack || row.has("pointsRmb"))
					&& ("add".equals(type) ? points > 0 : !"minus".equals(type) || points < 0);
		});
	}

	/** Makes the record the one default among the rows when asked to or when it says it is default. */
	private static JsonPrimitive setDefault(JsonArray rows, JsonObject record, boolean asked) {
		if (record == null) {
			return new JsonPrimitive("fail");
		}
		if (asked || record.has("default") && record.get("default").getAsBoolean()) {
			for (JsonElement row : rows) {
				row.getAsJsonObject().addProperty("default", row == record);
			}
		}
		return new JsonPrimitive("success");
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

	private static JsonObject json(String text) {
		return JsonParser.parseString(text == null ? "{}" : text).getAsJsonObject();
	}

	/** The caller's default row of a table, or null. */
	private static JsonObject byDefault(StubServer stub, String table, StubServer.Call call) {
		for (JsonObject row : own(stub, table, call)) {
			if (row.has("default") && row.get("default").getAsBoolean()) {
				return row;
			}
		}
		return null;
	}

	/** The caller's stencil order of that id; refused ("nullity") when there is none. */
	private static JsonObject steelOrder(StubServer stub, StubServer.Call call, String id) throws StubServer.Refusal {
		for (JsonObject order : own(stub, "steelOrders", call)) {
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
		JsonObject conditions = conditions(call);
		String status = text(conditions, "orderStatus");
		String produce = text(conditions, "produceStatus");
		String file = text(conditions, "steelFileName") + text(conditions, "steel_file_name");
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject order : own(stub, "steelOrders", call)) {
			if (order.has(field) && within(order, "orderDate", conditions, "orderDateStart", "orderDateEnd")
					&& (status.isEmpty() || STEEL_STATUS[Integer.parseInt(status)].equals(text(order, "orderStatus")))
					&& (produce.isEmpty() || produce.equals(text(order, "produceStatus")))
					&& contains(order, "steelFileName", file)) {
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
		for (JsonObject row : own(stub, steel ? "steelOrders" : "pcbOrders", call)) {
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

	// F. SMT orders: helpers

	/**
	 * The caller's SMT order of that id, or null: a copy with its PCB order (pcbOrders.smtOrderId), cancelled with
	 * it, and its money, the sum of its fees.
	 */
	private static JsonObject smtOrder(StubServer stub, StubServer.Call call, String id) {
		for (JsonObject row : own(stub, "smtOrders", call)) {
			if (text(row, "id").equals(id)) {
				JsonObject order = row.deepCopy();
				JsonObject pcbOrder = StubServer.find(stub.table("pcbOrders"), "smtOrderId", id);
				order.add("pcbOrder", pcbOrder);
				if ("已取消".equals(text(pcbOrder, "orderStatus"))) {
					order.addProperty("status", "已取消");
				}
				BigDecimal money = BigDecimal.ZERO;
				for (JsonElement fee : order.has("fees") ? order.getAsJsonArray("fees") : new JsonArray()) {
					money = money.add(number(fee.getAsJsonObject(), "value"));
				}
				order.addProperty("money", money);
				return order;
			}
		}
		return null;
	}

	// I. invoices: helpers

	/** The invoice types the screens send, by their names. */
	private static final Map<String, String> INVOICE_TYPES = new HashMap<>();
	static {
		INVOICE_TYPES.put("jida", "机打普票");
		INVOICE_TYPES.put("zzhi", "增值税专票");
	}

	/** The caller's row of a table, added empty when there is none. */
	private static JsonObject ownOrNew(StubServer stub, String table, StubServer.Call call) {
		List<JsonObject> rows = own(stub, table, call);
		if (!rows.isEmpty()) {
			return rows.get(0);
		}
		JsonObject row = new JsonObject();
		row.add("customer_code", call.account.get("customer_code"));
		stub.table(table).add(row);
		return row;
	}

	/** Whether none of the fields is empty in the row. */
	private static boolean filled(JsonObject row, String... fields) {
		for (String field : fields) {
			if (text(row, field).isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether an order's invoice can be made (2118, 2228): a VAT invoice needs the invoice data, the order's own
	 * (given) or else the caller's saved one.
	 */
	private static boolean billed(StubServer stub, StubServer.Call call, boolean vat, JsonElement given) {
		return !vat || filled(given instanceof JsonObject ? (JsonObject) given : ownOrNew(stub, "invoiceInfos", call), "taxCode",
				"address", "phone", "bank", "account");
	}

	/** Whether the caller has set the pay password of the imprest account. */
	private static boolean payPassword(StubServer stub, StubServer.Call call) {
		return own(stub, "imprestAccounts", call).stream().anyMatch(account -> !text(account, "payPassword").isEmpty());
	}

	/** Copies the fields, as text, from one row to the other. */
	private static void copy(JsonObject from, JsonObject to, String... fields) {
		for (String field : fields) {
			to.addProperty(field, text(from, field));
		}
	}

	/** The caller's amounts of an invoice type not invoiced yet (without an applyRecordId). */
	private static List<JsonObject> notInvoiced(StubServer stub, StubServer.Call call, String type) {
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject row : own(stub, "invoiceAmounts", call)) {
			if (type.equals(text(row, "invoiceType")) && !row.has("applyRecordId")) {
				rows.add(row);
			}
		}
		return rows;
	}

	// C. PCB pricing and ordering

	/** The boards' area in m2: width and length in cm, times the count */
	private static double area(JsonObject pcb) {
		return number(pcb, "width").multiply(number(pcb, "length")).multiply(number(pcb, "count")).doubleValue() / 10000;
	}

	/** What an order form starts from: titles (the company), default receiver and contact, points to deduct */
	private static JsonObject defaults(StubServer stub, StubServer.Call call) {
		JsonObject customer = StubServer.find(stub.table("customers"), "customer_code", customer(call));
		JsonObject info = new JsonObject();
		info.addProperty("invoiceTitle", text(customer, "companyName"));
		info.addProperty("receiptTitle", text(customer, "companyName"));
		info.add("receiver", byDefault(stub, "receivers", call));
		info.add("contact", byDefault(stub, "contacts", call));
		info.addProperty("deduct", number(customer, "pointsRmb").signum() > 0);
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
	 * 2: 400, 4: 900, 6: 1400; at least 50), test 0.05 a board, stencils ordered with it at their
	 * standard's price, the invoice's tax rate (from the choice list's detail) on all; express adds
	 * half the boards' fee for urgent making
	 */
	private static JsonObject fees(StubServer stub, JsonObject pcb) {
		int layer = number(pcb, "layer").intValue();
		double unit = layer <= 1 ? 300 : layer == 2 ? 400 : layer == 4 ? 900 : 1400;
		int designs = Math.max(1, number(pcb, "stencilNumber").intValue());
		JsonArray online = new JsonArray();
		online.add(fee("工程费", BigDecimal.valueOf(50 * designs), designs + "款"));
		BigDecimal boards = BigDecimal.valueOf(Math.max(50, area(pcb) * unit));
		online.add(fee("板费", boards, String.format("%.4f平方米 × %.0f元", area(pcb), unit)));
		online.add(fee("测试费", number(pcb, "count").multiply(new BigDecimal("0.05")), text(pcb, "testProduct")));
		JsonObject steel = pcb.has("steelInfo") ? pcb.getAsJsonObject("steelInfo") : new JsonObject();
		JsonObject standard = StubServer.find(stub.table("steelStandards"), "standardId", text(steel, "standardId"));
		if (standard != null) {
			online.add(fee("钢网费", number(standard, "price").multiply(number(steel, "steelNumber")),
					text(standard, "standardName") + " × " + text(steel, "steelNumber")));
		}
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

	/** Stores a submitted order as the caller's, awaiting audit, with its fees and time; "success" */
	private static String saveOrder(StubServer stub, StubServer.Call call, JsonObject pcb) {
		String id = stub.nextId("pcbOrders");
		pcb.addProperty("id", Integer.parseInt(id));
		pcb.addProperty("customerOrderId", Integer.parseInt(id));
		pcb.addProperty("customer_code", customer(call));
		pcb.addProperty("orderCode", "P" + (100000 + Integer.parseInt(id)));
		pcb.addProperty("orderStatus", "待审核");
		pcb.addProperty("orderDate", now());
		pcb.add("createTime", pcb.get("orderDate"));
		JsonObject fees = fees(stub, pcb);
		pcb.add("feeItems", fees.get("onlineFees"));
		pcb.add("totalMoney", fees.get("onlineMoney"));
		pcb.add("payMoney", fees.get("onlineMoney"));
		stub.table("pcbOrders").add(pcb);
		return "success";
	}

	/** The choice list of the two type numbers, in order */
	private static JsonArray choices(StubServer stub, int type1, int type2) {
		JsonArray items = new JsonArray();
		for (JsonElement row : stub.table("choices")) {
			if (number((JsonObject) row, "type1").intValue() == type1 && number((JsonObject) row, "type2").intValue() == type2) {
				items.add(row);
			}
		}
		return items;
	}

	/** Adds the form's attach_file as the caller's attachment of the record (type, number) */
	private static void attach(StubServer stub, StubServer.Call call, int type, int number, String remark) {
		String id = stub.nextId("attachments");
		JsonObject attach = new JsonObject();
		attach.addProperty("id", id);
		attach.addProperty("attachId", Integer.parseInt(id));
		attach.addProperty("attachType", type);
		attach.addProperty("attachNumber", number);
		attach.addProperty("customer_code", customer(call));
		attach.addProperty("fileName", call.get("attach_file"));
		attach.addProperty("fileSize", stub.files.get(call.get("attach_file")).length);
		attach.addProperty("remark", remark);
		stub.table("attachments").add(attach);
	}

	/** The caller's attachments of the record named by the form's attachType and attachNumber */
	private static JsonArray attachments(StubServer stub, StubServer.Call call) {
		JsonArray mine = new JsonArray();
		for (JsonObject attach : own(stub, "attachments", call)) {
			if (text(attach, "attachType").equals(call.get("attachType"))
					&& text(attach, "attachNumber").equals(call.get("attachNumber"))) {
				mine.add(attach);
			}
		}
		return mine;
	}
}
