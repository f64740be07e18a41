/* Replacement for the cloud SDK: part of its in-process stand-in for the cloud data server. */
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * A query over one server class. Conditions are ANDed; pointers match by id.
 */
public class AVQuery<T extends AVObject> {
	/** The store is always reachable, so every policy reads it directly. */
	public enum CachePolicy {
		NETWORK_ELSE_CACHE
	}

	final String className;
	private final Class<T> type;
	/** When set, each matching row stands for the object its pointer field relKey points to. */
	String relKey;
	Predicate<Map<String, Object>> where = r -> true;
	private final Set<String> includes = new HashSet<>();
	private final List<String> order = new ArrayList<>();
	private int skip;
	private int limit = -1;

	AVQuery(String className, Class<T> type) {
		this.className = className;
		this.type = type;
	}

	public void whereEqualTo(final String key, final Object value) {
		where = where.and(r -> Store.same(r.get(key), value));
	}

	public void whereContainedIn(final String key, final Collection<?> values) {
		where = where.and(r -> Store.in(r.get(key), values));
	}

	public void include(String key) {
		includes.add(key);
	}

	public void orderByDescending(String key) {
		order.clear();
		order.add("-" + key);
	}

	public void skip(int skip) {
		this.skip = skip;
	}

	public void limit(int limit) {
		this.limit = limit;
	}

	public void setSkip(int skip) {
		this.skip = skip;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void setCachePolicy(CachePolicy policy) {
	}

	public int count() throws AVException {
		return Store.select(className, where).size();
	}

	public void countInBackground(final CountCallback callback) {
		final int n = Store.select(className, where).size();
		Store.post(() -> callback.done(n, null));
	}

	public List<T> find() throws AVException {
		List<T> out = new ArrayList<>();
		for (Map<String, Object> row : Store.page(Store.select(className, where), order, skip, limit)) {
			if (relKey == null) {
				out.add(AVObject.fromRow(type, className, row, includes));
				continue;
			}
			Store.Pointer p = (Store.Pointer) row.get(relKey);
			Map<String, Object> target = p == null ? null : Store.row(p.className, p.objectId);
			if (target != null) {
				out.add(AVObject.fromRow(type, p.className, target, Collections.<String>emptySet()));
			}
		}
		return out;
	}

	/** The callback may be null. */
	public void findInBackground(final FindCallback<T> callback) {
		List<T> found = null;
		AVException error = null;
		try {
			found = find();
		} catch (AVException e) {
			error = e;
		}
		final List<T> list = found;
		final AVException e = error;
		if (callback != null) {
			Store.post(() -> callback.done(list, e));
		}
	}

	/** Deletes every matching row, whatever skip and limit say. */
	public void deleteAll() throws AVException {
		Store.delete(className, where);
	}

	public void deleteAllInBackground(final DeleteCallback callback) {
		Store.delete(className, where);
		Store.post(() -> callback.done(null));
	}

	/**
	 * Runs one CQL statement, each ? bound in order: select [include f,] * | f | count(*) from C
	 * [where ...] [limit [skip,]n] [order by [-]f]; update C set f=v where ...; delete from C where
	 * .... Conditions: f = v, f [not] in (select ...), and, or, parentheses; values: ?, 'text',
	 * numbers, pointer('C','id'), (select count(*) ...).
	 */
	public static AVCloudQueryResult doCloudQuery(String cql, Object... params) throws AVException {
		return Store.cql(cql, params);
	}

	public static void doCloudQueryInBackground(String cql, final CloudQueryCallback<AVCloudQueryResult> callback,
			Object... params) {
		AVCloudQueryResult found = null;
		AVException error = null;
		try {
			found = Store.cql(cql, params);
		} catch (AVException e) {
			error = e;
		}
		final AVCloudQueryResult result = found;
		final AVException e = error;
		Store.post(() -> callback.done(result, e));
	}
}
