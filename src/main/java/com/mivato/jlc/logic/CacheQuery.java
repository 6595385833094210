/*
 * Keeps the dropdown choices in the choice table. save replaces every row from the 9001 reply in
 * one transaction, and queryItems reads one kind back as InvoiceType objects in insertion order.
 * COLUMNS and FIELDS are parallel arrays that map table columns to InvoiceType field names, so
 * they must keep the same length and order.
 */
package com.mivato.jlc.logic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonObject;
import com.mivato.jlc.entity.InvoiceType;
import com.mivato.jlc.logic.core.RequestDispatcher;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 下拉选项(层数、颜色、快递公司、发票类型 ...)的本地缓存，按两个类型号读取。
 * <p>
 * 第一个类型号是业务：10 通用，11 样板(线下)，12 批量(在线)，13 钢网；第二个是选项的种类，
 * 例如 10 层数，22 发票类型，27 快递公司，28 评价建议。有的选项还按附加值筛选，
 * 例如快递公司按省内外("in"/"out")，交期按层数。
 */
public final class CacheQuery {

	/**
	 * Position is the link: queryItems reads column i into FIELDS[i] and save writes FIELDS[k]
	 * into column k, so refund_flag pairs with refundFlag only by index.
	 */
	private static final String[] COLUMNS = { "name", "value", "code", "label", "detail", "remark", "flag",
			"refund_flag" };

	/** 列名对应的 InvoiceType 字段名 */
	private static final String[] FIELDS = { "name", "value", "code", "label", "detail", "remark", "flag",
			"refundFlag" };

	private CacheQuery() {
	}

	/**
	 * 读一种选项，按缓存中的顺序，每次是新的列表
	 *
	 * @param type1 业务类型号
	 * @param type2 选项种类号
	 * @param extra 附加筛选值(只用第一个)，没有时不筛选
	 */
	public static List<InvoiceType> queryItems(Context context, Integer type1, Integer type2, String... extra) {
		String selection = "type1 = ? AND type2 = ?";
		String[] args;
		// A null first extra means no filter at all, not a match on NULL, so rows that have an
		// extra value are returned too.
		if (extra != null && extra.length > 0 && extra[0] != null) {
			selection += " AND extra = ?";
			args = new String[] { String.valueOf(type1), String.valueOf(type2), extra[0] };
		} else {
			args = new String[] { String.valueOf(type1), String.valueOf(type2) };
		}
		List<InvoiceType> items = new ArrayList<InvoiceType>();
		Cursor cursor = AppBootstrap.getDatabase(context).query(AppBootstrap.TABLE_CHOICE, COLUMNS, selection, args,
				null, null, "rowid");
		try {
			while (cursor.moveToNext()) {
				JsonObject json = new JsonObject();
				for (int i = 0; i < FIELDS.length; i++) {
					// Every column is read as text; a NULL column becomes a JSON null, so the
					// matching InvoiceType field is left at its default.
					json.addProperty(FIELDS[i], cursor.getString(i));
				}
				items.add(RequestDispatcher.GSON.fromJson(json, InvoiceType.class));
			}
		} finally {
			cursor.close();
		}
		return items;
	}

	/**
	 * 以请求 9001 的回复替换整个缓存。每行是一个 JSON 对象：
	 * <ul>
	 * <li>"type1"、"type2"：两个类型号(必需)；</li>
	 * <li>"name"：显示的名称，"value"：发给服务器的值；</li>
	 * <li>"code"、"label"、"detail"、"remark"、"flag"、"refundFlag"：有的选项才有的列
	 * (同 InvoiceType 的同名字段)；</li>
	 * <li>"extra"：附加筛选值，例如 "in"/"out" 或层数。</li>
	 * </ul>
	 * 缺类型号的行略过；行的顺序就是读出的顺序。
	 */
	public static void save(Context context, JSONArray rows) {
		SQLiteDatabase db = AppBootstrap.getDatabase(context);
		db.beginTransaction();
		try {
			// The delete and the inserts share one transaction, so a failure partway through
			// leaves the previous cache intact.
			db.delete(AppBootstrap.TABLE_CHOICE, null, null);
			for (int i = 0; rows != null && i < rows.length(); i++) {
				JSONObject row = rows.optJSONObject(i);
				// A row missing either type number is skipped, but a non-numeric one is kept with
				// optInt's 0.
				if (row == null || !row.has("type1") || !row.has("type2")) {
					continue;
				}
				ContentValues values = new ContentValues();
				values.put("type1", row.optInt("type1"));
				values.put("type2", row.optInt("type2"));
				for (int k = 0; k < FIELDS.length; k++) {
					values.put(COLUMNS[k], text(row, FIELDS[k]));
				}
				values.put("extra", text(row, "extra"));
				db.insert(AppBootstrap.TABLE_CHOICE, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** 字段的文字，没有或为 null 时为 null */
	private static String text(JSONObject row, String key) {
		// isNull is true both for a missing key and for JSON null; other values are stored as
		// text, so the number 10 becomes "10".
		return row.isNull(key) ? null : String.valueOf(row.opt(key));
	}
}
