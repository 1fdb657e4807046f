/*
 * Stand-in for the platform's query filter: a condition "=" or "in" on a property, with further
 * conditions joined by and. Values compare by their string form, a referenced record by its id.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

	private final String property;
	private final String cp;
	private final Object value;
	private final List<QFilter> ands = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public QFilter and(String property, String cp, Object value) {
		ands.add(new QFilter(property, cp, value));
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[]{this};
	}

	/** Whether the record meets this condition and every condition joined to it. */
	public boolean match(DynamicObject record) {
		Object actual = record.get(property);
		String text = String.valueOf(actual instanceof DynamicObject ? ((DynamicObject) actual).get("id") : actual);
		Collection<?> values = !"in".equals(cp) ? Arrays.asList(value)
				: value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
		return values.stream().anyMatch(v -> text.equals(String.valueOf(v))) && ands.stream().allMatch(f -> f.match(record));
	}
}
