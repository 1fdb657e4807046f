/*
 * Stand-in for the platform's resource manager: the text given is the text used.
 */
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
		return text;
	}
}
