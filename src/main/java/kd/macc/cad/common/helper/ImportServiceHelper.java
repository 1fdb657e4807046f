/*
 * Lists the production orgs that the cost center map links to one accounting org and app, keeping
 * only those where the current user has permission on the given entity.
 */
package kd.macc.cad.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @desc : 引入服务：当前用户有权限的生产组织
 */
public class ImportServiceHelper {

	/**
	 * 成本中心与生产组织对应表中核算组织下的生产组织，只保留当前用户对该单据有权限的
	 */
	public static List<Long> getUserHasPermProOrgsByAccOrg(long orgId, String entityNumber, String appNum) {
		QFilter filter = new QFilter("accountorg", "=", orgId);
		filter.and("appnum", "=", appNum);
		// The user is read once and reused for every permission check.
		long userId = RequestContext.get().getCurrUserId();
		// distinct runs before the filter, so each production org is checked only once, and the
		// result keeps the query's row order.
		return QueryServiceHelper.query(OrgHelper.COST_CENTER_MAP, "manuorg", filter.toArray()).stream()
				.map(row -> row.getLong("manuorg")).distinct()
				.filter(manuOrgId -> PermissionServiceHelper.hasPermission(userId, manuOrgId, entityNumber))
				.collect(Collectors.toList());
	}
}
