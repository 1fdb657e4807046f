/*
 * Stand-in for the platform's record: a record of a DynamicObjectType holding its values by
 * property name. Equality stays identity, as callers use records as map keys.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

	private final DynamicObjectType type;
	private final Map<String, Object> values = new HashMap<>(16);

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	/** Reads a property; a dotted path such as costaccount.id goes through referenced records. */
	public Object get(String name) {
		int dot = name.indexOf('.');
		if (dot < 0) {
			return values.get(name);
		}
		Object ref = values.get(name.substring(0, dot));
		return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
	}

	public void set(String name, Object value) {
		values.put(name, value);
	}

	public boolean containsProperty(String name) {
		return values.containsKey(name);
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : String.valueOf(value);
	}

	public long getLong(String name) {
		Object value = get(name);
		if (value == null) {
			return 0L;
		}
		return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value));
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	public BigDecimal getBigDecimal(String name) {
		return (BigDecimal) get(name);
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) values.computeIfAbsent(name, n -> new DynamicObjectCollection(new DynamicObjectType(n)));
	}
}
