package com.mivato.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.Random;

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
		// 3101: the pay types and amounts of an order to pay (defrayOrders): fees computed from its online amount,
		// the imprest amount less the order's reduction for it ("preview")
		stub.session(3101, call -> {
			JsonObject order = Billing.mine(stub, "defrayOrders", call, "orderId", call.get("orderId"));
			BigDecimal online = Billing.money(order, "onlineMoney");
			return Billing.reply(online, Billing.money(order, "expressMoney"), Billing.fee(online, Billing.ALIPAY_RATE),
					Billing.fee(online, Billing.WXPAY_RATE), Billing.imprestBill(order), order.get("defrayTypes"),
					order.get("refundRequired").getAsBoolean(), order.get("reduce"));
		});
		// 3106: whether the imprest balance covers the amount to pay
		stub.session(3106, call -> {
			BigDecimal balance = Billing.money(Billing.account(stub, call), "balance");
			return balance.compareTo(Billing.amount(call.get("total_money"), "金额不正确")) < 0
					? Billing.reply("fail", "预存款余额不足，当前余额 " + Billing.text(balance) + " 元") : Billing.reply("success");
		});
		// 3102: the imprest payment preview: amount due, total, balance, refund account needed, no-password limit, phone
		stub.session(3102, call -> {
			JsonObject order = Billing.mine(stub, "defrayOrders", call, "orderId", call.get("orderId"));
			JsonObject account = Billing.account(stub, call);
			return Billing.reply(Billing.imprestBill(order),
					Billing.money(order, "onlineMoney").add(Billing.money(order, "expressMoney")), Billing.money(account, "balance"),
					order.get("refundRequired").getAsBoolean(), Billing.money(account, "payAmount"),
					Billing.str(account, "colligationPhone"));
		});
		// 3105: pays an order by the imprest balance (pay password from the no-password limit up), monthly or on delivery
		stub.session(3105, Billing.told(call -> {
			JsonObject order = Billing.mine(stub, "defrayOrders", call, "orderId", call.get("orderId"));
			if ("done".equals(Billing.str(order, "payState"))) {
				return Billing.reply("订单已支付");
			}
			String type = call.get("defrayType");
			if ("preview".equals(type)) {
				Billing.payByImprest(stub, call, Billing.imprestBill(order), "支付");
			}
			order.addProperty("payState", "done");
			order.addProperty("defrayType", type);
			return Billing.reply("success");
		}));
		// 3103, 3104: pays an order by Alipay or WeChat (billing stand-in: unpaid until a test sets the payment paid)
		StubServer.Handler payOrder = call -> {
			JsonObject order = Billing.mine(stub, "defrayOrders", call, "orderId", call.get("orderId"));
			return Billing.payOnline(stub, call, "order:" + call.get("orderId"), "done".equals(Billing.str(order, "payState")),
					Billing.money(order, "onlineMoney"));
		};
		stub.session(3103, payOrder);
		stub.session(3104, payOrder);
		// 6019: the caller's supplements (debtOrders) by order date, file name and order type, paged; shared with area H
		// (with debtMoney: a withdrawal from the imprest account by the pay password)
		stub.session(6019, Billing.told(call -> {
			if (call.get("debtMoney") != null) {
				JsonObject account = Billing.account(stub, call);
				if (!account.get("withdrawAllowed").getAsBoolean()) {
					throw new StubServer.Refusal("账户不允许提现");
				}
				BigDecimal money = Billing.amount(call.get("debtMoney"), "提款金额不正确");
				Billing.checkPassword(account, call.get("payAccountPw"));
				Billing.book(stub, account, money.negate(), "提现");
				return Billing.reply("success");
			}
			Billing.settle(stub, call);
			JsonObject conditions = Billing.conditions(call);
			JsonArray rows = new JsonArray();
			for (JsonObject row : Billing.mine(stub, "debtOrders", call)) {
				if (Billing.within(Billing.str(row, "orderDate"), Billing.str(conditions, "orderDateStart"),
						Billing.str(conditions, "orderDateEnd"))
						&& Billing.str(row, "fileName").contains(Billing.str(conditions, "pcbFileName"))
						&& (!conditions.has("filterType") || Billing.str(conditions, "filterType").equals(Billing.str(row, "orderType")))) {
					rows.add(row);
				}
			}
			return StubServer.page(rows, call);
		}));
		// 6020: the pay types and amounts of a supplement
		stub.session(6020, call -> {
			JsonObject supply = Billing.mine(stub, "debtOrders", call, "supplyId", call.get("supplyId"));
			BigDecimal debt = Billing.money(supply, "debtMoney");
			return Billing.reply(debt, Billing.fee(debt, Billing.ALIPAY_RATE), Billing.fee(debt, Billing.WXPAY_RATE),
					supply.get("defrayTypes"), supply.get("needFinishAccount").getAsBoolean());
		});
		// 6021: pays a supplement by the imprest balance (pay password), Alipay or WeChat
		stub.session(6021, Billing.told(call -> {
			JsonObject supply = Billing.mine(stub, "debtOrders", call, "supplyId", call.get("supplyId"));
			BigDecimal debt = Billing.money(supply, "debtMoney");
			boolean done = "done".equals(Billing.str(supply, "payState"));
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
		// 6010: an SMS code for the phone and purpose (vertifyType), kept in "smsCodes"; answers the message
		// and the seconds before another may be sent (0 when none was sent: a phone of no account); shared with area B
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
		// 6013: changes the withdrawal bank account, with the code sent to its deposit phone
		stub.session(6013, Billing.told(call -> {
			JsonObject account = Billing.account(stub, call);
			JsonObject edit = JsonParser.parseString(call.get("account")).getAsJsonObject();
			if (!"yes".equals(Billing.str(account, "modifyFlag"))) {
				throw new StubServer.Refusal(Billing.str(account, "modifyFlag"));
			}
			Billing.checkCode(stub, Billing.str(account, "depositPhone"), "update_deposit", Billing.str(edit, "vertifyCode"));
			for (String field : new String[] { "accountName", "accountNumber", "bankName", "bankBranch", "province", "city",
					"depositPhone" }) {
				account.addProperty(field, Billing.str(edit, field));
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
		stub.session(6016, call -> Billing.reply(Billing.str(Billing.account(stub, call), "colligationPhone")));
		stub.session(6015, Billing.told(call -> {
			JsonObject account = Billing.account(stub, call);
			Billing.checkCode(stub, Billing.str(account, "colligationPhone"), "set_change_pay_password", call.get("verifyCode"));
			account.addProperty("payPassword", call.get("newPassWord"));
			return Billing.reply("success");
		}));
		// 6022: sets the no-password pay limit with the code sent to the account's phone
		stub.session(6022, Billing.told(call -> {
			JsonObject account = Billing.account(stub, call);
			Billing.checkCode(stub, Billing.str(account, "colligationPhone"), "jlc_update_no_pwd_pay", call.get("phoneCheckCode"));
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
			return Billing.payOnline(stub, call, "recharge", false, money);
		}));
		// 6003: the phone of a bank transfer; 6004: registers a transfer (depositRecords, waiting for approval)
		stub.session(6003, call -> Billing.reply(Billing.str(Billing.account(stub, call), "colligationPhone")));
		stub.session(6004, call -> {
			JsonObject transfer = JsonParser.parseString(call.get("account")).getAsJsonObject();
			BigDecimal money = Billing.money(transfer, "money");
			JsonObject record = new JsonObject();
			String id = stub.nextId("depositRecords");
			record.addProperty("id", id);
			record.addProperty("rechargeId", id);
			record.addProperty("customer_code", Billing.customer(call));
			record.addProperty("rechargeMoney", Billing.text(money));
			// the amount to transfer carries the record's id in its cents, to tell transfers apart
			BigDecimal need = money.add(new BigDecimal(Integer.parseInt(id) % 100).movePointLeft(2));
			record.addProperty("needMoney", Billing.text(need));
			record.addProperty("rechargeType", "网银转账");
			record.addProperty("approveStatus", Billing.APPROVE_STATES.get("wait"));
			record.addProperty("arrive", false);
			record.addProperty("writeDate", Billing.now());
			record.addProperty("intoBankName", Billing.str(transfer, "bankName"));
			record.addProperty("intoAccountNumber", Billing.str(transfer, "accountNumber"));
			stub.table("depositRecords").add(record);
			JsonObject done = new JsonObject();
			done.addProperty("rechargeMoney", Billing.text(money));
			done.addProperty("needRechargeMoney", Billing.text(need));
			done.addProperty("userName", Billing.str(transfer, "accountName"));
			done.addProperty("userAccount", Billing.str(transfer, "accountNumber"));
			done.addProperty("createBank", Billing.str(transfer, "bankName"));
			return Billing.reply("success", done);
		});
		// 6006: the journal by change time and type; 6007, 6009: the recharges by write date and approval state, paged
		stub.session(6006, call -> {
			JsonObject conditions = Billing.conditions(call);
			return Billing.records(stub, call, "imprestJournal", "changeTime", Billing.str(conditions, "changeTimeStart"),
					Billing.str(conditions, "changeTimeEnd"), "changeType",
					Billing.CHANGE_TYPES.get(Billing.str(conditions, "changeType")));
		});
		stub.session(6007, call -> {
			JsonObject conditions = Billing.conditions(call);
			return Billing.records(stub, call, "depositRecords", "writeDate", Billing.str(conditions, "date_start"),
					Billing.str(conditions, "date_end"), "approveStatus",
					Billing.APPROVE_STATES.get(Billing.str(conditions, "approve_status")));
		});
		stub.session(6009, call -> Billing.records(stub, call, "depositRecords", "writeDate", null, null, "approveStatus",
				Billing.APPROVE_STATES.get(call.get("depositStatus"))));
		// 6008: one recharge record
		stub.session(6008, call -> Billing.mine(stub, "depositRecords", call, "rechargeId", call.get("rechargeId")));

		// I. invoices

		// J. after-sale and complaints

		// K. third-party services and points

		// L. background notices
	}
}
