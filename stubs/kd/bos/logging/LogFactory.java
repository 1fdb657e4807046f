/*
 * Stand-in for the platform's log factory: hands on to slf4j.
 */
package kd.bos.logging;

import org.slf4j.LoggerFactory;

public class LogFactory {

	public static Log getLog(Class<?> type) {
		return new Log(LoggerFactory.getLogger(type));
	}
}
