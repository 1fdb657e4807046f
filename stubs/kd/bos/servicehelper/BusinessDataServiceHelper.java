/*
 * Stand-in for the platform's data service: an in-memory store of records by entity number and id.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataServiceHelper {

	private static final Map<String, Map<String, DynamicObject>> STORE = new HashMap<>(16);

	/** Stores the records under their type's number, each replacing the one with its id. */
	public static void save(DynamicObject... records) {
		for (DynamicObject record : records) {
			STORE.computeIfAbsent(record.getDataEntityType().getName(), n -> new LinkedHashMap<>(16)).put(record.getString("id"), record);
		}
	}

	public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
		Map<String, DynamicObject> records = STORE.getOrDefault(type.getName(), new HashMap<>(0));
		return Arrays.stream(ids).map(id -> records.get(String.valueOf(id))).filter(Objects::nonNull).toArray(DynamicObject[]::new);
	}

	static Collection<DynamicObject> stored(String entity) {
		return STORE.getOrDefault(entity, new HashMap<>(0)).values();
	}
}
