/*
 * Null-or-empty checks for strings, collections, maps, ids and records. The overload is chosen by
 * the argument's static type.
 */
package kd.macc.cad.common.utils;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @desc : 空值判断：空串、空集合、空映射、为空或为0的ID、空对象
 */
public class CadEmptyUtils {

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isEmpty(Collection<?> value) {
		return value == null || value.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> value) {
		return value == null || value.isEmpty();
	}

	public static boolean isEmpty(Long value) {
		// A zero id counts as empty, so 0L and null are treated alike.
		return value == null || value == 0L;
	}

	public static boolean isEmpty(DynamicObject value) {
		// A record is empty only when it is null; a record that holds no values still counts as
		// present.
		return value == null;
	}
}
