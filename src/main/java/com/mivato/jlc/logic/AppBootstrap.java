/*
 * Owns the app's single SQLite helper and exposes the notice table to screens; CacheQuery reaches
 * the same database through getDatabase for the choice table. Every method goes through
 * getDatabase, which opens the file lazily, so initialize only forces the first open and table
 * creation to happen early. Notice writes run in one transaction, and reads page by descending id
 * and hand the caller's Page both the rows and the total count.
 */
package com.mivato.jlc.logic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.JsonObject;
import com.mivato.jlc.entity.Notice;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.Page;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用启动时的准备：打开本地 SQLite 库。库中有两张表：
 * <ul>
 * <li>notice：收到的提醒消息(id, type, data, title, content, notice_time)，NoticeActivity 列出和删除它们；</li>
 * <li>choice：下拉选项的缓存(type1, type2, name, value, code, label, detail, remark, flag,
 * refund_flag, extra)，由请求 9001 的回复填充，CacheQuery 读取。</li>
 * </ul>
 */
public final class AppBootstrap {

	/** 提醒消息表 */
	static final String TABLE_NOTICE = "notice";
	/** 选项缓存表 */
	static final String TABLE_CHOICE = "choice";

	private static final String DB_NAME = "jlc.db";
	/**
	 * Raising this makes onUpgrade drop both tables and recreate them empty, losing saved notices
	 * and cached choices.
	 */
	private static final int DB_VERSION = 1;

	/**
	 * Shared by all callers under getDatabase's class lock and replaced when the application
	 * context changes.
	 */
	private static Store store;

	private AppBootstrap() {
	}

	/**
	 * 本地库
	 */
	private static class Store extends SQLiteOpenHelper {

		/**
		 * Kept only so getDatabase can tell, by reference, whether the helper was opened for the
		 * current application context.
		 */
		final Context context;

		Store(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_NOTICE + " (id INTEGER PRIMARY KEY, type INTEGER, data TEXT,"
					+ " title TEXT, content TEXT, notice_time TEXT)");
			db.execSQL("CREATE TABLE " + TABLE_CHOICE + " (type1 INTEGER, type2 INTEGER, name TEXT, value TEXT,"
					+ " code TEXT, label TEXT, detail TEXT, remark TEXT, flag TEXT, refund_flag TEXT, extra TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Tables are dropped rather than migrated, so the choice cache stays empty until
			// CacheQuery.save runs again.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTICE);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHOICE);
			onCreate(db);
		}
	}

	/**
	 * 打开本地库(第一次时建表)，启动画面最先调用
	 */
	public static void initialize(Context context) {
		getDatabase(context);
	}

	/**
	 * 本地库；应用的 Context 变了(例如新的进程或测试)时重新打开
	 */
	static synchronized SQLiteDatabase getDatabase(Context context) {
		// Prefers the application context so the helper does not hold an activity; falls back to
		// the given context when getApplicationContext returns null.
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// A different application context closes the old helper before opening a new one, so this
		// class keeps one open helper at a time.
		if (store == null || store.context != app) {
			if (store != null) {
				store.close();
			}
			store = new Store(app);
		}
		return store.getWritableDatabase();
	}

	/**
	 * 保存收到的提醒消息，已有的 id 以新的为准
	 */
	public static void saveNotices(Context context, List<Notice> notices) {
		SQLiteDatabase db = getDatabase(context);
		// One transaction makes the batch all-or-nothing: an exception from any insert skips
		// setTransactionSuccessful and rolls back every row.
		db.beginTransaction();
		try {
			for (Notice notice : notices) {
				ContentValues values = new ContentValues();
				values.put("id", notice.getId());
				values.put("type", notice.getType());
				values.put("data", notice.getData() == null ? null : notice.getData().toString());
				values.put("title", notice.getTitle());
				values.put("content", notice.getContent());
				values.put("notice_time", notice.getNoticeTime());
				// REPLACE on the id primary key means receiving the same notice twice keeps a
				// single row holding the newer fields.
				db.insertWithOnConflict(TABLE_NOTICE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 读出 page 所指的一页提醒消息(新的在前)，放进 page 等 render 合并
	 *
	 * @return "success"，读库出错时 "fail"
	 */
	public static String loadNotices(Context context, Page<Notice> page) {
		try {
			SQLiteDatabase db = getDatabase(context);
			// Rows are counted from the newest; with a page size of 20, the page at FIRST_PAGE
			// starts at row 0 and the one after it at row 20.
			int offset = (page.getPageIndex() - Page.FIRST_PAGE) * page.getPageSize();
			List<Notice> notices = new ArrayList<Notice>();
			Cursor cursor = db.query(TABLE_NOTICE, new String[] { "id", "type", "data", "title", "content", "notice_time" },
					null, null, null, null, "id DESC", offset + "," + page.getPageSize());
			try {
				while (cursor.moveToNext()) {
					// Each row goes through a JsonObject so Gson can fill Notice; the notice_time
					// column maps to the noticeTime property.
					JsonObject json = new JsonObject();
					json.addProperty("id", cursor.getInt(0));
					// A NULL type stays null rather than becoming 0, which getInt would return.
					json.addProperty("type", cursor.isNull(1) ? null : cursor.getInt(1));
					json.addProperty("data", cursor.getString(2));
					json.addProperty("title", cursor.getString(3));
					json.addProperty("content", cursor.getString(4));
					json.addProperty("noticeTime", cursor.getString(5));
					notices.add(RequestDispatcher.GSON.fromJson(json, Notice.class));
				}
			} finally {
				cursor.close();
			}
			// Passes the full table count alongside the page, not the number of rows just read.
			page.setLoaded(notices, countNotices(context));
			return "success";
		} catch (RuntimeException e) {
			return "fail";
		}
	}

	/**
	 * 本机保存的提醒消息数
	 */
	public static int countNotices(Context context) {
		return (int) DatabaseUtils.queryNumEntries(getDatabase(context), TABLE_NOTICE);
	}

	/**
	 * 删除一条提醒消息
	 *
	 * @return "success"，没有这条消息或出错时 "fail"
	 */
	public static String deleteNotice(Context context, Integer id) {
		try {
			// A null id is bound as the text "null", which matches no row, so the result is
			// "fail".
			int count = getDatabase(context).delete(TABLE_NOTICE, "id = ?", new String[] { String.valueOf(id) });
			return count > 0 ? "success" : "fail";
		} catch (RuntimeException e) {
			return "fail";
		}
	}

	/**
	 * 清空全部提醒消息
	 */
	public static void clearNotices(Context context) {
		// Unlike loadNotices and deleteNotice, this does not catch errors, so they reach the
		// caller.
		getDatabase(context).delete(TABLE_NOTICE, null, null);
	}
}
