/*
 * Stand-in for the platform's record type: an entity named by its number, e.g. bos_costcenter.
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {

	private final String name;

	public DynamicObjectType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
