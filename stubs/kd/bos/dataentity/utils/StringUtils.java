/*
 * Stand-in for the platform's string utils.
 */
package kd.bos.dataentity.utils;

public class StringUtils {

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
