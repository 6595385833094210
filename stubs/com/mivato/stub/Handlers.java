package com.mivato.stub;

import com.google.gson.JsonArray;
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
}
