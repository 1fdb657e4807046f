/*
 * Matches source rows to cost objects by the values of rule fields. getExistCostObjectMap loads
 * the cost objects of one org, a list of cost centers and one app. It groups them by org id joined
 * to cost center id, then keys each one by a hash of its rule field values.
 * getCostObjectHashCodeBySrcBill builds the same kind of hash from a source row's mapped fields.
 * Both hashes come from getHashCode, which depends on value order, so the rule fields and the
 * mapping's values must be listed in the same order.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @desc : 成本对象：按规则字段取值匹配
 */
public class CostObjectHelper {

	/**
	 * 组织与成本中心下的成本对象
	 * @param fields 规则字段，逗号分隔
	 * @return 组织ID拼成本中心ID -> (规则字段取值的哈希 -> 成本对象)
	 */
	public static Map<String, Map<String, DynamicObject>> getExistCostObjectMap(long orgId, List<Long> costCenterIds, String fields, String appNum) {
		QFilter filter = new QFilter("org", "=", orgId);
		filter.and("costcenter", "in", costCenterIds);
		filter.and("appnum", "=", appNum);
		Map<String, Map<String, DynamicObject>> costObjectMap = new HashMap<>(16);
		for (DynamicObject costObject : QueryServiceHelper.query("cad_costobject", "id,org,costcenter," + fields, filter.toArray())) {
			List<Object> values = new ArrayList<>();
			for (String field : fields.split(",")) {
				values.add(costObject.get(field));
			}
			// The outer key is a plain concatenation with no separator: org 1100 and cost center
			// 1101 give "11001101". A later object with the same hash under the same key replaces
			// the earlier one.
			costObjectMap.computeIfAbsent(costObject.getString("org").concat(costObject.getString("costcenter")), k -> new HashMap<>(16))
					.put(getHashCode(values), costObject);
		}
		return costObjectMap;
	}

	/**
	 * 源单按规则映射（成本对象字段 -> 源单字段）取值的哈希；无规则映射时为null，不匹配任何成本对象
	 */
	public static String getCostObjectHashCodeBySrcBill(DynamicObject srcBill, Map<String, String> ruleMapping) {
		// getHashCode never returns null, so a null hash matches no key in the map.
		if (ruleMapping == null) {
			return null;
		}
		List<Object> values = new ArrayList<>();
		for (String srcField : ruleMapping.values()) {
			values.add(srcBill.get(srcField));
		}
		return getHashCode(values);
	}

	// 基础资料按ID取值，各值按字符串比较
	private static String getHashCode(List<Object> values) {
		List<String> texts = new ArrayList<>();
		for (Object value : values) {
			// A reference record is reduced to its id, so a record with id 55 and the plain value
			// 55 both become "55" and give the same hash. A null value becomes the text "null".
			texts.add(String.valueOf(value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value));
		}
		return String.valueOf(texts.hashCode());
	}
}
