/*
 * Stand-in for the platform's serialization utils: JSON is read by Jackson, so a JSON object
 * comes back as a LinkedHashMap.
 */
package kd.bos.dataentity.serialization;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

public class SerializationUtils {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static <T> T fromJsonString(String json, Class<T> type) {
		try {
			return MAPPER.readValue(json, type);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
