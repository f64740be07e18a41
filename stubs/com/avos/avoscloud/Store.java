/* Replacement for the cloud SDK: the in-process stand-in for its cloud data server (rows, queries, CQL, SMS codes, session). */
package com.avos.avoscloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server's data: one table of rows per class, kept in the app's files dir and created from
 * seed.json's "rows" on first use; seed.json's "defaults" give per class the values a new row's
 * fields start with. A row maps field names to String, Number, Boolean, Date or Pointer
 * values, plus objectId, createdAt and updatedAt.
 */
final class Store {
	/** A reference to a row of another class, as stored in a row. */
	static final class Pointer {
		final String className;
		final String objectId;

		Pointer(String className, String objectId) {
			this.className = className;
			this.objectId = objectId;
		}
	}

	/** Rows that put a _Status into a user's inbox: owner, inboxType, status, read. */
	static final String INBOX = "_Inbox";

	static Context context;
	private static File file;
	private static Map<String, LinkedHashMap<String, Map<String, Object>>> classes = new LinkedHashMap<>();
	/** Per class, the values a new row's fields start with (seed.json "defaults"). */
	private static final Map<String, Map<String, Object>> defaults = new HashMap<>();
	private static final Map<String, String> smsCodes = new HashMap<>();
	private static final Random random = new Random();
	private static long lastTime;

	private Store() {
	}

	static synchronized void open(Context ctx) {
		context = ctx;
		classes = new LinkedHashMap<>();
		smsCodes.clear();
		file = new File(ctx.getFilesDir(), "avoscloud-store.json");
		try {
			JSONObject seed = new JSONObject(read(Store.class.getResourceAsStream("seed.json")));
			JSONObject defaultsByClass = seed.getJSONObject("defaults");
			for (Iterator<String> it = defaultsByClass.keys(); it.hasNext(); ) {
				String cls = it.next();
				defaults.put(cls, decodeRow(defaultsByClass.getJSONObject(cls)));
			}
			if (file.exists()) {
				JSONObject root = new JSONObject(read(new FileInputStream(file)));
				for (Iterator<String> it = root.keys(); it.hasNext(); ) {
					String cls = it.next();
					JSONArray rows = root.getJSONArray(cls);
					for (int i = 0; i < rows.length(); i++) {
						Map<String, Object> row = decodeRow(rows.getJSONObject(i));
						table(cls).put((String) row.get("objectId"), row);
					}
				}
			} else {
				JSONObject seedRows = seed.getJSONObject("rows");
				for (Iterator<String> it = seedRows.keys(); it.hasNext(); ) {
					String cls = it.next();
					JSONArray rows = seedRows.getJSONArray(cls);
					for (int i = 0; i < rows.length(); i++) {
						save(cls, null, decodeRow(rows.getJSONObject(i)));
					}
				}
			}
		} catch (IOException | JSONException | AVException e) {
			throw new IllegalStateException("cannot open the data store " + file, e);
		}
	}

	/** Delivers a callback on the Android main thread. */
	static void post(Runnable r) {
		// The callback reaches the main thread as in the SDK, but the work before it is not moved
		// off the caller's thread, so every InBackground call in these stubs reads or writes the
		// store synchronously on the calling thread and only the callback is deferred.
		new Handler(Looper.getMainLooper()).post(r);
	}

	// ---- rows ----

	private static LinkedHashMap<String, Map<String, Object>> table(String cls) {
		LinkedHashMap<String, Map<String, Object>> t = classes.get(cls);
		if (t == null) {
			t = new LinkedHashMap<>();
			classes.put(cls, t);
		}
		return t;
	}

	/** A copy of the row, or null. */
	static synchronized Map<String, Object> row(String cls, String objectId) {
		Map<String, Object> row = table(cls).get(objectId);
		return row == null ? null : new HashMap<>(row);
	}

	/** Copies of the matching rows, in creation order. */
	static synchronized List<Map<String, Object>> select(String cls, Predicate<Map<String, Object>> where) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> row : table(cls).values()) {
			if (where == null || where.test(row)) {
				out.add(new HashMap<>(row));
			}
		}
		return out;
	}

	/** Creates a row (objectId null) or writes the given fields into an existing one; returns a copy. */
	static synchronized Map<String, Object> save(String cls, String objectId, Map<String, Object> fields)
			throws AVException {
		Map<String, Object> row;
		Date now = now();
		if (objectId == null) {
			row = new HashMap<>();
			row.put("objectId", UUID.randomUUID().toString().replace("-", "").substring(0, 24));
			row.put("createdAt", now);
			if (defaults.containsKey(cls)) {
				row.putAll(defaults.get(cls));
			}
		} else {
			row = table(cls).get(objectId);
			if (row == null) {
				throw new AVException(101, "Object not found.");
			}
		}
		if ("_User".equals(cls)) {
			unique(row, fields, "username", 202, "Username has already been taken.");
			unique(row, fields, "mobilePhoneNumber", 214, "Mobile phone number has already been taken.");
		}
		row.putAll(fields);
		row.put("updatedAt", now);
		table(cls).put((String) row.get("objectId"), row);
		persist();
		return new HashMap<>(row);
	}

	private static void unique(Map<String, Object> row, Map<String, Object> fields, String key, int code, String msg)
			throws AVException {
		Object v = fields.get(key);
		if (v == null) {
			return;
		}
		for (Map<String, Object> other : table("_User").values()) {
			if (other != row && v.equals(other.get(key))) {
				throw new AVException(code, msg);
			}
		}
	}

	/** Writes the fields into every matching row; returns how many. */
	static synchronized int update(String cls, Predicate<Map<String, Object>> where, Map<String, Object> fields) {
		int n = 0;
		Date now = now();
		for (Map<String, Object> row : table(cls).values()) {
			if (where.test(row)) {
				row.putAll(fields);
				row.put("updatedAt", now);
				n++;
			}
		}
		persist();
		return n;
	}

	/** Deletes every matching row (a deleted status also leaves every inbox); returns how many. */
	static synchronized int delete(String cls, Predicate<Map<String, Object>> where) {
		final List<Object> ids = new ArrayList<>();
		for (Iterator<Map<String, Object>> it = table(cls).values().iterator(); it.hasNext(); ) {
			Map<String, Object> row = it.next();
			if (where.test(row)) {
				ids.add(new Pointer(cls, (String) row.get("objectId")));
				it.remove();
			}
		}
		if ("_Status".equals(cls) && !ids.isEmpty()) {
			delete(INBOX, r -> in(r.get("status"), ids));
		}
		persist();
		return ids.size();
	}

	static Predicate<Map<String, Object>> byId(String objectId) {
		return r -> Objects.equals(r.get("objectId"), objectId);
	}

	private static synchronized Date now() {
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		return new Date(lastTime);
	}

	// ---- values ----

	/** A client value as a row value: objects become pointers (saved first when new). */
	static Object toRow(Object v) throws AVException {
		if (v instanceof AVObject) {
			AVObject o = (AVObject) v;
			if (o.getObjectId() == null) {
				o.save();
			}
			return new Pointer(o.className, o.getObjectId());
		}
		return v;
	}

	/** Equality as queries use it: pointers and objects by id, numbers by value. */
	static boolean same(Object a, Object b) {
		if (a instanceof AVObject || b instanceof AVObject || a instanceof Pointer || b instanceof Pointer) {
			return Objects.equals(idOf(a), idOf(b));
		}
		if (a instanceof Number && b instanceof Number) {
			return ((Number) a).doubleValue() == ((Number) b).doubleValue();
		}
		return Objects.equals(a, b);
	}

	private static Object idOf(Object v) {
		if (v instanceof AVObject) {
			return ((AVObject) v).getObjectId();
		}
		return v instanceof Pointer ? ((Pointer) v).objectId : v;
	}

	static boolean in(Object v, Collection<?> values) {
		for (Object o : values) {
			if (same(v, o)) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		if (a instanceof Comparable && a.getClass() == b.getClass()) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().compareTo(b.toString());
	}

	/** Sorts by the keys ("-key" for descending), then applies skip and limit (limit < 0: all). */
	static List<Map<String, Object>> page(List<Map<String, Object>> rows, final List<String> order, int skip,
			int limit) {
		rows.sort((x, y) -> {
			for (String o : order) {
				boolean desc = o.startsWith("-");
				String k = desc ? o.substring(1) : o;
				int c = compare(x.get(k), y.get(k));
				if (c != 0) {
					return desc ? -c : c;
				}
			}
			return 0;
		});
		int from = Math.min(Math.max(skip, 0), rows.size());
		int to = limit < 0 ? rows.size() : Math.min(rows.size(), from + limit);
		return new ArrayList<>(rows.subList(from, to));
	}

	// ---- session and SMS codes ----

	static String session() {
		return context == null ? null
				: context.getSharedPreferences("avoscloud", Context.MODE_PRIVATE).getString("currentUser", null);
	}

	static void setSession(String objectId) {
		context.getSharedPreferences("avoscloud", Context.MODE_PRIVATE).edit().putString("currentUser", objectId)
				.commit();
	}

	/** No SMS gateway here: the code is written to the log, where a tester reads it. */
	static synchronized void sendSmsCode(String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(phone, code);
		Log.i("SMS", "phone=" + phone + " code=" + code);
	}

	static synchronized boolean checkSmsCode(String phone, String code) {
		return code != null && code.equals(smsCodes.get(phone));
	}

	/** The phone the code was last sent to, the code then used up; null if no phone has it. */
	static synchronized String useSmsCode(String code) {
		for (Map.Entry<String, String> e : smsCodes.entrySet()) {
			if (e.getValue().equals(code)) {
				smsCodes.remove(e.getKey());
				return e.getKey();
			}
		}
		return null;
	}

	// ---- the file ----

	private static String read(InputStream in) throws IOException {
		try (InputStream is = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = is.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		}
	}

	private static void persist() {
		if (file == null) {
			return;
		}
		try {
			JSONObject root = new JSONObject();
			for (Map.Entry<String, LinkedHashMap<String, Map<String, Object>>> t : classes.entrySet()) {
				JSONArray rows = new JSONArray();
				for (Map<String, Object> row : t.getValue().values()) {
					JSONObject o = new JSONObject();
					for (Map.Entry<String, Object> e : row.entrySet()) {
						o.put(e.getKey(), encode(e.getValue()));
					}
					rows.put(o);
				}
				root.put(t.getKey(), rows);
			}
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(root.toString().getBytes("UTF-8"));
			}
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("cannot write the data store " + file, e);
		}
	}

	private static Object encode(Object v) throws JSONException {
		if (v instanceof Pointer) {
			return new JSONObject().put("__type", "Pointer").put("className", ((Pointer) v).className)
					.put("objectId", ((Pointer) v).objectId);
		}
		if (v instanceof Date) {
			return new JSONObject().put("__type", "Date").put("time", ((Date) v).getTime());
		}
		return v == null ? JSONObject.NULL : v;
	}

	private static Map<String, Object> decodeRow(JSONObject o) throws JSONException {
		Map<String, Object> row = new HashMap<>();
		for (Iterator<String> it = o.keys(); it.hasNext(); ) {
			String k = it.next();
			Object v = o.get(k);
			if (v instanceof JSONObject) {
				JSONObject j = (JSONObject) v;
				v = "Date".equals(j.optString("__type")) ? new Date(j.getLong("time"))
						: new Pointer(j.getString("className"), j.getString("objectId"));
			} else if (v == JSONObject.NULL) {
				v = null;
			}
			row.put(k, v);
		}
		return row;
	}

	// ---- CQL ----

	/** Parses and runs one CQL statement: select, update ... set, delete from (see AVQuery.doCloudQuery). */
	static synchronized AVCloudQueryResult cql(String sql, Object[] params) throws AVException {
		try {
			return new Cql(sql, params).statement();
		} catch (RuntimeException e) {
			throw new AVException(1, "Bad CQL (" + e.getMessage() + "): " + sql);
		}
	}

	private static final class Cql {
		private static final Pattern TOKEN =
				Pattern.compile("('(?:[^']|'')*'|\"[^\"]*\"|[A-Za-z_][A-Za-z_0-9.]*|\\d+(?:\\.\\d+)?|[(),=*?-])");
		private final List<String> tokens = new ArrayList<>();
		private final Object[] params;
		private int pos;
		private int param;

		Cql(String sql, Object[] params) {
			this.params = params;
			Matcher m = TOKEN.matcher(sql);
			for (int at = 0; ; at = m.end()) {
				while (at < sql.length() && Character.isWhitespace(sql.charAt(at))) {
					at++;
				}
				if (at == sql.length()) {
					break;
				}
				if (!m.region(at, sql.length()).lookingAt()) {
					throw new IllegalArgumentException("unexpected text at " + at);
				}
				tokens.add(m.group(1));
			}
		}

		/** One parsed select: what it reads and how it pages. */
		private final class Select {
			String cls;
			final List<String> fields = new ArrayList<>();
			final List<String> includes = new ArrayList<>();
			final List<String> order = new ArrayList<>();
			boolean count;
			Predicate<Map<String, Object>> where;
			int skip;
			int limit = -1;

			List<Map<String, Object>> rows() {
				return page(select(cls, where), order, skip, limit);
			}

			/** The value a sub-select stands for: its count, or the list of its one field's values. */
			Object value() {
				if (count) {
					return select(cls, where).size();
				}
				List<Object> values = new ArrayList<>();
				for (Map<String, Object> row : rows()) {
					values.add(row.get(fields.get(0)));
				}
				return values;
			}
		}

		AVCloudQueryResult statement() throws AVException {
			List<AVObject> results = new ArrayList<>();
			if (accept("select")) {
				Select s = parseSelect();
				// Only the rows, includes and paging of a top-level select are used here, and
				// s.count and s.fields are ignored. So "select count(*)" yields the matching rows
				// rather than the count the cloud's CQL reports. "select f" yields whole rows
				// rather than only field f.
				for (Map<String, Object> row : s.rows()) {
					results.add(AVObject.fromRow(null, s.cls, row, s.includes));
				}
			} else if (accept("update")) {
				String cls = next();
				expect("set");
				Map<String, Object> fields = new HashMap<>();
				do {
					String key = next();
					expect("=");
					fields.put(key, value());
				} while (accept(","));
				expect("where");
				update(cls, or(), fields);
			} else {
				expect("delete");
				expect("from");
				String cls = next();
				expect("where");
				delete(cls, or());
			}
			if (pos < tokens.size()) {
				throw new IllegalArgumentException("unexpected " + tokens.get(pos));
			}
			return new AVCloudQueryResult(results);
		}

		/** After "select": the select list, from, and where / limit / order by in any order. */
		private Select parseSelect() {
			Select s = new Select();
			do {
				if (accept("include")) {
					s.includes.add(next());
				} else if (accept("count")) {
					expect("(");
					expect("*");
					expect(")");
					s.count = true;
				} else if (!accept("*")) {
					s.fields.add(next());
				}
			} while (accept(","));
			expect("from");
			s.cls = next();
			while (true) {
				if (accept("where")) {
					s.where = or();
				} else if (accept("limit")) {
					int a = Integer.parseInt(next());
					if (accept(",")) {
						s.skip = a;
						s.limit = Integer.parseInt(next());
					} else {
						s.limit = a;
					}
				} else if (accept("order")) {
					expect("by");
					do {
						s.order.add((accept("-") ? "-" : "") + next());
					} while (accept(","));
				} else {
					return s;
				}
			}
		}

		private Predicate<Map<String, Object>> or() {
			Predicate<Map<String, Object>> p = and();
			while (accept("or")) {
				p = p.or(and());
			}
			return p;
		}

		private Predicate<Map<String, Object>> and() {
			Predicate<Map<String, Object>> p = condition();
			while (accept("and")) {
				p = p.and(condition());
			}
			return p;
		}

		@SuppressWarnings("unchecked")
		private Predicate<Map<String, Object>> condition() {
			if (accept("(")) {
				Predicate<Map<String, Object>> p = or();
				expect(")");
				return p;
			}
			final String key = next();
			boolean not = accept("not");
			if (not || accept("in")) {
				if (not) {
					expect("in");
				}
				expect("(");
				expect("select");
				final List<Object> values = (List<Object>) parseSelect().value();
				expect(")");
				return not ? r -> !in(r.get(key), values) : r -> in(r.get(key), values);
			}
			expect("=");
			final Object v = value();
			return r -> same(r.get(key), v);
		}

		private Object value() {
			String t = next();
			if (t.equals("?")) {
				return params[param++];
			}
			if (t.startsWith("'") || t.startsWith("\"")) {
				return unquote(t);
			}
			if (Character.isDigit(t.charAt(0))) {
				return t.contains(".") ? (Object) Double.valueOf(t) : (Object) Integer.valueOf(t);
			}
			if (t.equalsIgnoreCase("pointer")) {
				expect("(");
				String cls = unquote(next());
				expect(",");
				String id = unquote(next());
				expect(")");
				return new Pointer(cls, id);
			}
			if (t.equals("(")) {
				expect("select");
				Object v = parseSelect().value();
				expect(")");
				return v;
			}
			if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
				return Boolean.valueOf(t);
			}
			throw new IllegalArgumentException("unexpected " + t);
		}

		private static String unquote(String t) {
			return t.substring(1, t.length() - 1).replace("''", "'");
		}

		private String next() {
			if (pos >= tokens.size()) {
				throw new IllegalArgumentException("unexpected end");
			}
			return tokens.get(pos++);
		}

		private boolean accept(String word) {
			if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word)) {
				pos++;
				return true;
			}
			return false;
		}

		private void expect(String word) {
			if (!accept(word)) {
				throw new IllegalArgumentException("expected " + word);
			}
		}
	}
}
