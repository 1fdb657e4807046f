/*
 * Answers two organization queries: whether an accounting org has its multi-factory flag set, and
 * which cost centers the cost center map assigns to given production orgs under that accounting
 * org and app.
 */
package kd.macc.cad.common.helper;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @desc : 组织相关：多工厂标识与成本中心
 */
public class OrgHelper {

	/** 成本中心与生产组织对应表 */
	public static final String COST_CENTER_MAP = "cad_costcentermap";

	/**
	 * 核算组织是否启用了多生产工厂（组织上的 enablemulfactory 标识）
	 */
	public static boolean isOrgEnableMultiFactory(long orgId) {
		DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "enablemulfactory", new QFilter("id", "=", orgId).toArray());
		// An org that is not found, or whose flag is null or false, counts as not enabled. Only
		// the first row is read.
		return !orgs.isEmpty() && Boolean.TRUE.equals(orgs.get(0).get("enablemulfactory"));
	}

	/**
	 * 成本中心与生产组织对应表中，核算组织下这些生产组织对应的成本中心
	 */
	public static Set<Long> getCenterIdsByManuOrgIds(long orgId, List<Long> manuOrgIds, String appNum) {
		QFilter filter = new QFilter("accountorg", "=", orgId);
		filter.and("manuorg", "in", manuOrgIds);
		filter.and("appnum", "=", appNum);
		// The results are collected into a set, so a cost center mapped from several production
		// orgs appears only once, and no order is promised.
		return QueryServiceHelper.query(COST_CENTER_MAP, "costcenter", filter.toArray()).stream()
				.map(row -> row.getLong("costcenter")).collect(Collectors.toSet());
	}
}
