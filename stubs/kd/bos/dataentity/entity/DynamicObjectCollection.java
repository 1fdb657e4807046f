/*
 * Stand-in for the platform's record collection: a list of records of one type.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	private final DynamicObjectType type;

	public DynamicObjectCollection(DynamicObjectType type) {
		this.type = type;
	}

	/** Appends a new empty record of the collection's type and hands it back. */
	public DynamicObject addNew() {
		DynamicObject record = new DynamicObject(type);
		add(record);
		return record;
	}
}
