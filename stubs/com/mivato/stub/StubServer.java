/*
 * Loads every .json file in the data folder into an in-memory table named after the file, then
 * serves three paths on the loopback address, with handlers registered before the server starts. A
 * POST under /app/ is routed by its numeric code, and /phone/ by its full path after splitting the
 * multipart body on its boundary. Both go through reply, which finds the account by customer code
 * (any case) and access key. A session request with no match gets session_invalid; otherwise the
 * handler runs under the server's lock, the same monitor that table and nextId take. A Refusal
 * becomes the status word, and any other exception becomes server_error with its message. Changes
 * stay in memory and are never written back to the data folder.
 */
package com.mivato.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the shop's server, which cannot be had here: a small HTTP server on 127.0.0.1 that
 * answers the app's requests from JSON data kept in stubs/data, one handler per request code,
 * doing the real work on that data. Sign-in accepts the accounts in its data; payment is a plain
 * stand-in that answers unpaid unless a test's own call sets a record paid.
 * <p>
 * Protocol (the app's RequestDispatcher): POST /app/{code}, a form with the user's log-in fields
 * (customer_code, access_key ...) and the request's params; the answer is
 * {"status": "session_valid" | other word, "data": ...}. GET /download/{table}?id=.. sends a file.
 * Run alone: {@code java ... com.mivato.stub.StubServer [port]}; tests: {@code new StubServer(0)}.
 */
public class StubServer {

	/** A request's form fields and the account that sent it (null without a valid session). */
	public static class Call {
		public final Map<String, String> form;
		public final JsonObject account;

		Call(Map<String, String> form, JsonObject account) {
			this.form = form;
			this.account = account;
		}

		public String get(String key) {
			return form.get(key);
		}

		public int getInt(String key, int def) {
			String value = form.get(key);
			return value == null || value.isEmpty() ? def : Integer.parseInt(value);
		}
	}

	/** A refusal by the server: the answer's status is the word given, with no data. */
	public static class Refusal extends Exception {
		public Refusal(String status) {
			super(status);
		}
	}

	/** The work for one request code. */
	public interface Handler {
		JsonElement handle(Call call) throws Exception;
	}

	/** The answer's status when a session request has no valid session. */
	public static final String SESSION_INVALID = "session_invalid";

	public static final Gson GSON = new Gson();

	private final HttpServer server;
	private final Map<String, JsonArray> tables = new HashMap<>();
	private final Map<Integer, Handler> handlers = new HashMap<>();
	private final Map<Integer, Boolean> sessionNeeded = new HashMap<>();
	/** The handlers of the forms that UploadTask posts, by path. */
	private final Map<String, Handler> uploads = new HashMap<>();
	/** The files of those forms, by file name (read as UTF-8 text; kept in memory, not in stubs/data). */
	public final Map<String, byte[]> files = new HashMap<>();
	private final File dataDir;

	public StubServer(int port) throws IOException {
		this(port, findDataDir());
	}

	public StubServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		for (File file : dataDir.listFiles((d, name) -> name.endsWith(".json"))) {
			String name = file.getName().replace(".json", "");
			tables.put(name, JsonParser.parseString(new String(Files.readAllBytes(file.toPath()),
					StandardCharsets.UTF_8)).getAsJsonArray());
		}
		Handlers.register(this);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/app/", this::answer);
		server.createContext("/download/", this::download);
		server.createContext("/phone/", this::upload);
		server.start();
	}

	/** Where the data lies: stubs/data below the working folder. */
	private static File findDataDir() {
		File dir = new File("stubs/data");
		return dir.isDirectory() ? dir : new File("../stubs/data");
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The address to point the app at. */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** One table of the data, as the server now holds it. */
	public synchronized JsonArray table(String name) {
		return tables.computeIfAbsent(name, n -> new JsonArray());
	}

	/** A handler for a request that needs the user's session. */
	void session(int code, Handler handler) {
		handlers.put(code, handler);
		sessionNeeded.put(code, true);
	}

	/** A handler for a request sent without a session. */
	void open(int code, Handler handler) {
		handlers.put(code, handler);
		sessionNeeded.put(code, false);
	}

	/** The account whose customer code and access key the form carries. */
	private JsonObject findAccount(Map<String, String> form) {
		String code = form.get("customer_code");
		String key = form.get("access_key");
		for (JsonElement row : table("accounts")) {
			JsonObject account = row.getAsJsonObject();
			if (account.get("customer_code").getAsString().equalsIgnoreCase(String.valueOf(code))
					&& account.get("access_key").getAsString().equals(key)) {
				return account;
			}
		}
		return null;
	}

	private void answer(HttpExchange exchange) throws IOException {
		int code = Integer.parseInt(exchange.getRequestURI().getPath().substring("/app/".length()));
		Handler handler = handlers.get(code);
		if (handler == null) {
			send(exchange, 404, "text/plain", ("no handler for " + code).getBytes(StandardCharsets.UTF_8));
			return;
		}
		reply(exchange, handler, parseForm(readAll(exchange.getRequestBody())), sessionNeeded.get(code));
	}

	/** Runs the handler on the form and sends its answer {"status", "data"}. */
	private void reply(HttpExchange exchange, Handler handler, Map<String, String> form, boolean session)
			throws IOException {
		JsonObject reply = new JsonObject();
		JsonObject account = findAccount(form);
		if (session && account == null) {
			reply.addProperty("status", SESSION_INVALID);
		} else {
			try {
				JsonElement data;
				synchronized (this) {
					data = handler.handle(new Call(form, account));
				}
				reply.addProperty("status", "session_valid");
				reply.add("data", data == null ? JsonNull.INSTANCE : data);
			} catch (Refusal refusal) {
				reply.addProperty("status", refusal.getMessage());
			} catch (Exception e) {
				reply.addProperty("status", "server_error");
				reply.addProperty("message", String.valueOf(e));
			}
		}
		send(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** GET /download/{table}?id=..: the file named by that record's "file", from stubs/data/files. */
	private void download(HttpExchange exchange) throws IOException {
		String tableName = exchange.getRequestURI().getPath().substring("/download/".length());
		Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
		JsonObject record = find(table(tableName), "id", query.get("id"));
		File file = record == null || !record.has("file") ? null
				: new File(new File(dataDir, "files"), record.get("file").getAsString());
		if (file == null || !file.isFile()) {
			send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
	}

	/** The first record whose field equals the value, compared as text. */
	public static JsonObject find(JsonArray table, String field, String value) {
		for (JsonElement row : table) {
			JsonObject record = row.getAsJsonObject();
			if (record.has(field) && record.get(field).getAsString().equals(value)) {
				return record;
			}
		}
		return null;
	}

	/**
	 * One page of the rows, as the app's dispatcher reads a list ({"records": [...], "total": n}):
	 * the form's pageIndex (from 1) and pageSize.
	 */
	public static JsonObject page(JsonArray rows, Call call) {
		int size = call.getInt("pageSize", 10);
		int from = (call.getInt("pageIndex", 1) - 1) * size;
		JsonArray records = new JsonArray();
		for (int i = from; i < rows.size() && i < from + size; i++) {
			records.add(rows.get(i));
		}
		JsonObject page = new JsonObject();
		page.add("records", records);
		page.addProperty("total", rows.size());
		return page;
	}

	/** A new record id for the table: one more than the highest numeric "id" in it, as text. */
	public synchronized String nextId(String tableName) {
		long max = 0;
		for (JsonElement row : table(tableName)) {
			JsonObject record = row.getAsJsonObject();
			if (record.has("id") && record.get("id").getAsString().matches("\\d+")) {
				max = Math.max(max, record.get("id").getAsLong());
			}
		}
		return String.valueOf(max + 1);
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] bytes = new byte[8192];
		for (int n; (n = in.read(bytes)) > 0;) {
			buffer.write(bytes, 0, n);
		}
		return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
	}

	static Map<String, String> parseForm(String text) throws IOException {
		Map<String, String> form = new LinkedHashMap<>();
		if (text == null || text.isEmpty()) {
			return form;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	public static void main(String[] args) throws IOException {
		StubServer stub = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("stub server at " + stub.getUrl());
	}

	/**
	 * A handler for a form that the app's UploadTask posts to a path of its own under /phone/
	 * (multipart/form-data, with an optional file), answered as a session request; a file's field
	 * holds the file's name.
	 */
	void upload(String path, Handler handler) {
		uploads.put(path, handler);
	}

	private void upload(HttpExchange exchange) throws IOException {
		Handler handler = uploads.get(exchange.getRequestURI().getPath());
		if (handler == null) {
			send(exchange, 404, "text/plain", "no handler".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
		Map<String, String> form = new LinkedHashMap<>();
		Pattern field = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");
		for (String part : readAll(exchange.getRequestBody()).split(Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher name = field.matcher(part);
			if (head > 0 && name.find() && name.start() < head) {
				String value = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
				if (name.group(3) != null) {
					files.put(name.group(3), value.getBytes(StandardCharsets.UTF_8));
				}
				form.put(name.group(1), name.group(3) != null ? name.group(3) : value);
			}
		}
		reply(exchange, handler, form, true);
	}

	/** The rows of a table that belong to the caller's account. */
	public static List<JsonObject> own(StubServer stub, String table, Call call) {
		List<JsonObject> rows = new ArrayList<>();
		for (JsonElement row : stub.table(table)) {
			if (text(row.getAsJsonObject(), "customer_code").equals(call.account.get("customer_code").getAsString())) {
				rows.add(row.getAsJsonObject());
			}
		}
		return rows;
	}

	/** The caller's rows of the table (by customer_code). */
	public static JsonArray own(JsonArray rows, Call call) {
		JsonArray own = new JsonArray();
		for (JsonElement row : rows) {
			if (row.getAsJsonObject().get("customer_code").equals(call.account.get("customer_code"))) {
				own.add(row);
			}
		}
		return own;
	}

	/** The caller's row whose field equals the value; refused as "not_found" when there is none. */
	public static JsonObject ownRow(StubServer stub, String table, Call call, String field, String value)
			throws Refusal {
		for (JsonObject row : own(stub, table, call)) {
			if (text(row, field).equals(value)) {
				return row;
			}
		}
		throw new Refusal("not_found");
	}

	/** The search conditions that a list screen sends as "conditions" (a JSON object). */
	public static JsonObject conditions(Call call) {
		return call.get("conditions") == null ? new JsonObject()
				: JsonParser.parseString(call.get("conditions")).getAsJsonObject();
	}

	/** A field as text, "" when missing or null. */
	public static String text(JsonObject row, String field) {
		return row == null || !row.has(field) || row.get(field).isJsonNull() ? "" : row.get(field).getAsString();
	}

	/** The caller's customer code. */
	public static String customer(Call call) {
		return call.account.get("customer_code").getAsString();
	}

	/** Now, as the data writes times. */
	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
