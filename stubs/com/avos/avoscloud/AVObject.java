/* Replacement for the cloud SDK: part of its in-process stand-in for the cloud data server. */
package com.avos.avoscloud;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One row of a server class. Fields that were put are written by the next save; a pointer field
 * reads back as an object of its class, complete when the query included it, else with only its id.
 */
public class AVObject {
	private static final Map<String, Class<? extends AVObject>> SUBCLASSES = new HashMap<>();

	String className;
	private String objectId;
	private Date createdAt;
	final Map<String, Object> data = new HashMap<>();
	private final Set<String> dirty = new HashSet<>();
	private boolean fetchWhenSave;

	public AVObject() {
		AVClassName name = getClass().getAnnotation(AVClassName.class);
		className = name == null ? getClass().getSimpleName() : name.value();
	}

	public AVObject(String className) {
		this.className = className;
	}

	/** Results of the subclass's server class come back as instances of it. */
	public static void registerSubclass(Class<? extends AVObject> subclass) {
		SUBCLASSES.put(subclass.getAnnotation(AVClassName.class).value(), subclass);
	}

	public static <T extends AVObject> AVQuery<T> getQuery(Class<T> subclass) {
		return new AVQuery<T>(subclass.getAnnotation(AVClassName.class).value(), subclass);
	}

	public static void saveAllInBackground(List<? extends AVObject> objects) {
		for (AVObject o : objects) {
			o.saveInBackground();
		}
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public Object get(String key) {
		return data.get(key);
	}

	public String getString(String key) {
		Object v = data.get(key);
		return v instanceof String ? (String) v : null;
	}

	public int getInt(String key) {
		Object v = data.get(key);
		return v instanceof Number ? ((Number) v).intValue() : 0;
	}

	public boolean getBoolean(String key) {
		Object v = data.get(key);
		return v instanceof Boolean && (Boolean) v;
	}

	@SuppressWarnings("unchecked")
	public <T extends AVObject> T getAVObject(String key) {
		return (T) data.get(key);
	}

	@SuppressWarnings("unchecked")
	public <T extends AVUser> T getAVUser(String key, Class<T> userClass) {
		return (T) data.get(key);
	}

	public void put(String key, Object value) {
		data.put(key, value);
		dirty.add(key);
	}

	/** After a save, read every field back from the row, not only those put. */
	public void setFetchWhenSave(boolean fetchWhenSave) {
		this.fetchWhenSave = fetchWhenSave;
	}

	/** Creates the row, or (objectId set) writes only the fields put since the last save. */
	public void save() throws AVException {
		Map<String, Object> fields = new HashMap<>();
		for (String key : dirty) {
			fields.put(key, Store.toRow(data.get(key)));
		}
		Map<String, Object> row = Store.save(className, objectId, fields);
		dirty.clear();
		if (fetchWhenSave) {
			fill(row, Collections.<String>emptySet());
		} else {
			objectId = (String) row.get("objectId");
			createdAt = (Date) row.get("createdAt");
		}
	}

	/** Errors are not reported. */
	public void saveInBackground() {
		saveInBackground(null);
	}

	public void saveInBackground(final SaveCallback callback) {
		AVException error = null;
		try {
			save();
		} catch (AVException e) {
			error = e;
		}
		final AVException e = error;
		if (callback != null) {
			Store.post(() -> callback.done(e));
		}
	}

	public void delete() throws AVException {
		Store.delete(className, Store.byId(objectId));
	}

	void fill(Map<String, Object> row, Collection<String> includes) {
		for (Map.Entry<String, Object> e : row.entrySet()) {
			String key = e.getKey();
			if (key.equals("objectId")) {
				objectId = (String) e.getValue();
			} else if (key.equals("createdAt")) {
				createdAt = (Date) e.getValue();
			} else if (!key.equals("updatedAt") && !key.equals("password")) {
				data.put(key, fromRow(e.getValue(), includes.contains(key)));
			}
		}
	}

	private static Object fromRow(Object value, boolean include) {
		if (!(value instanceof Store.Pointer)) {
			return value;
		}
		Store.Pointer p = (Store.Pointer) value;
		Map<String, Object> row = include ? Store.row(p.className, p.objectId) : null;
		if (row != null) {
			return fromRow(null, p.className, row, Collections.<String>emptySet());
		}
		AVObject o = create(null, p.className);
		o.objectId = p.objectId;
		return o;
	}

	/** The row as an object of the given class, else of the class registered for its server class. */
	@SuppressWarnings("unchecked")
	static <T extends AVObject> T fromRow(Class<T> type, String className, Map<String, Object> row,
			Collection<String> includes) {
		AVObject o = create(type, className);
		o.fill(row, includes);
		return (T) o;
	}

	private static AVObject create(Class<? extends AVObject> type, String className) {
		if (type == null) {
			type = SUBCLASSES.get(className);
		}
		if (type == null && className.equals("_User")) {
			type = AVUser.class;
		}
		if (type == null && className.equals("_Status")) {
			type = AVStatus.class;
		}
		if (type == null) {
			return new AVObject(className);
		}
		try {
			AVObject o = type.getDeclaredConstructor().newInstance();
			o.className = className;
			return o;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create " + type, e);
		}
	}
}
