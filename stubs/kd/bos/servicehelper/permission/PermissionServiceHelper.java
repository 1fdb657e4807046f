/*
 * Stand-in for the platform's permission service: answers from stored permission records of
 * perm_userperm (user, org, entity).
 */
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

	/** Whether the user holds a permission on the org for the entity. */
	public static boolean hasPermission(long userId, long orgId, String entityNumber) {
		QFilter filter = new QFilter("user", "=", userId);
		filter.and("org", "=", orgId);
		filter.and("entity", "=", entityNumber);
		return !QueryServiceHelper.query("perm_userperm", "id", filter.toArray()).isEmpty();
	}
}
