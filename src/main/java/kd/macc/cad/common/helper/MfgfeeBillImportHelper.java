/*
 * Decides whether a source row's assist dimension values fail a configuration's conditions. It
 * checks each listed dimension in turn and stops at the first failure. An empty dimension map
 * filters nothing.
 */
package kd.macc.cad.common.helper;

import java.util.List;
import java.util.Map;

/**
 * @desc : 制造费用归集单引入：核算维度取值条件过滤
 */
public class MfgfeeBillImportHelper {

	/** 取值条件：不在所列值中；其余（或未设置）为在所列值中 */
	public static final String NOT_IN = "notin";

	/**
	 * 源单核算维度是否不满足归集方案的取值条件
	 * @param assgrpValueMap 源单核算维度取值
	 * @param assgrpMap 核算维度 -> 所列值
	 * @param assgrpConditionMap 核算维度 -> 取值条件
	 * @return 任一所列核算维度不满足时为true，即过滤掉
	 */
	public static boolean isFilterAssgrp(Map<String, Object> assgrpValueMap, Map<String, List<String>> assgrpMap, Map<String, String> assgrpConditionMap) {
		for (Map.Entry<String, List<String>> assgrp : assgrpMap.entrySet()) {
			String value = String.valueOf(assgrpValueMap.get(assgrp.getKey()));
			List<?> values = assgrp.getValue();
			// A missing or null value is never among the listed values. Values are compared by
			// their string form, so Integer 5 matches "5".
			boolean among = assgrpValueMap.get(assgrp.getKey()) != null && values.stream().anyMatch(v -> value.equals(String.valueOf(v)));
			// A row is filtered when "among" equals "is notin". Value 5 against [5, 6] is filtered
			// under notin and kept otherwise. Value 7 is kept under notin.
			if (among == NOT_IN.equals(assgrpConditionMap.get(assgrp.getKey()))) {
				return true;
			}
		}
		return false;
	}
}
