/*
 * Stand-in for the platform's main entity type: its application is the entity number's part
 * before the first underscore, so gl_voucher belongs to gl.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

	public MainEntityType(String name) {
		super(name);
	}

	public String getAppId() {
		return getName().split("_", 2)[0];
	}
}
