/*
 * Stand-in for the platform's entity metadata cache: every entity number names a main entity type.
 */
package kd.bos.entity;

public class EntityMetadataCache {

	public static MainEntityType getDataEntityType(String number) {
		return new MainEntityType(number);
	}
}
