/*
 * Stand-in for the platform's query service: reads the stored records that meet all filters, as
 * rows of just the asked properties, a referenced record given as its id.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
		DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entity));
		find(entity, filters).forEach(record -> {
			DynamicObject row = rows.addNew();
			for (String field : fields.split(",")) {
				Object value = record.get(field);
				row.set(field, value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value);
			}
		});
		return rows;
	}

	/** Ids of the matching records in stored order, at most top of them unless top is negative. */
	public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String order, int top) {
		return find(entity, filters).limit(top < 0 ? Long.MAX_VALUE : top).map(r -> r.get("id")).collect(Collectors.toList());
	}

	private static Stream<DynamicObject> find(String entity, QFilter[] filters) {
		return BusinessDataServiceHelper.stored(entity).stream().filter(r -> Arrays.stream(filters).allMatch(f -> f.match(r)));
	}
}
