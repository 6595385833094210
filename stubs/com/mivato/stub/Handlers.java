package com.mivato.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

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
		// 1007: a captcha, kept in "captchas" (imageKey, code); its image is a plain solid PNG
		stub.open(1007, call -> {
			JsonObject captcha = new JsonObject();
			captcha.addProperty("id", stub.nextId("captchas"));
			captcha.addProperty("imageKey", "K" + captcha.get("id").getAsString());
			captcha.addProperty("code", String.valueOf(1000 + new Random().nextInt(9000)));
			stub.table("captchas").add(captcha);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(60, 20, BufferedImage.TYPE_INT_RGB), "png", png);
			JsonObject reply = new JsonObject();
			reply.addProperty("image", Base64.getEncoder().encodeToString(png.toByteArray()));
			reply.add("imageKey", captcha.get("imageKey"));
			return reply;
		});
		// 1001: log-in by user name (or customer code) and password: "noexist", "fail", "existed" with the
		// customer codes when several accounts share the name, "success" with the account; a captcha
		// sent must match the one issued under its key
		stub.open(1001, call -> {
			JsonObject captcha = StubServer.find(stub.table("captchas"), "imageKey", call.get("imageKey"));
			if (call.get("imageKey") != null
					&& (captcha == null || !captcha.get("code").getAsString().equals(call.get("imageCode")))) {
				return loginReply("图片验证码错误", null, null);
			}
			String name = call.get("username");
			List<JsonObject> named = new ArrayList<>();
			for (JsonElement row : stub.table("accounts")) {
				JsonObject account = row.getAsJsonObject();
				if (account.get("username").getAsString().equals(name)
						|| account.get("customer_code").getAsString().equalsIgnoreCase(name)) {
					named.add(account);
				}
			}
			if (named.size() != 1) {
				return loginReply(named.isEmpty() ? "noexist" : "existed", named, null);
			}
			boolean right = named.get(0).get("password").getAsString().equals(call.get("password"));
			return right ? loginReply("success", null, named.get(0)) : loginReply("fail", null, null);
		});
		// 6010: an SMS code for the phone and purpose (vertifyType), kept in "smsCodes"; answers the message
		// and the seconds before another may be sent (0 when none was sent: a phone of no account)
		stub.open(6010, call -> {
			String phone = call.get("phoneNumber");
			boolean known = StubServer.find(stub.table("accounts"), "phone", phone) != null;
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
		// 1002: log-in by phone and the last SMS code sent to it for "dynamic_login" ("forbid" when
		// wrong); "existed" with the phone's customer codes until one (customerCode) is chosen
		stub.open(1002, call -> {
			String phone = call.get("phoneNumber");
			JsonObject sms = null;
			for (JsonElement row : stub.table("smsCodes")) {
				JsonObject sent = row.getAsJsonObject();
				if (sent.get("phone").getAsString().equals(phone)
						&& sent.get("vertifyType").getAsString().equals("dynamic_login")) {
					sms = sent;
				}
			}
			if (sms == null || !sms.get("code").getAsString().equals(call.get("code"))) {
				return loginReply("forbid", null, null);
			}
			String chosen = call.get("customerCode");
			List<JsonObject> owned = new ArrayList<>();
			for (JsonElement row : stub.table("accounts")) {
				JsonObject account = row.getAsJsonObject();
				if (account.get("phone").getAsString().equals(phone) && (chosen == null || chosen.isEmpty()
						|| account.get("customer_code").getAsString().equals(chosen))) {
					owned.add(account);
				}
			}
			return owned.size() == 1 ? loginReply("success", null, owned.get(0))
					: loginReply(owned.isEmpty() ? "forbid" : "existed", owned, null);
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
		// 1006: the session check before the phone binding page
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

		// D. PCB order management

		// E. stencil (steel) orders

		// F. SMT orders

		// G. order payment and supplements

		// H. imprest account

		// I. invoices

		// J. after-sale and complaints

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

	/** A log-in reply: the flag, the customer codes to choose from and the account logged in. */
	private static JsonObject loginReply(String flag, List<JsonObject> accounts, JsonObject account) {
		JsonObject reply = new JsonObject();
		reply.addProperty("flag", flag);
		JsonArray customers = new JsonArray();
		for (int i = 0; accounts != null && i < accounts.size(); i++) {
			customers.add(accounts.get(i).get("customer_code"));
		}
		reply.add("customers", customers);
		reply.add("account", account);
		return reply;
	}

	/** The caller's rows of the table (by customer_code). */
	private static JsonArray own(JsonArray rows, StubServer.Call call) {
		JsonArray own = new JsonArray();
		for (JsonElement row : rows) {
			if (row.getAsJsonObject().get("customer_code").equals(call.account.get("customer_code"))) {
				own.add(row);
			}
		}
		return own;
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
}
