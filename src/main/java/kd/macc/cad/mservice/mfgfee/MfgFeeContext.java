/*
 * Shared state of one collection run. Before the run, the caller fills the configuration-to-rows
 * map and the field and rule mappings. The action then fills the outputs: bills to save, bill ids
 * to delete and each cost account's source bill types. A report is created with the context and
 * written during the run. Every collection is created final and empty, and each getter returns the
 * live instance, so callers and actions fill them in place.
 */
package kd.macc.cad.mservice.mfgfee;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.dto.MfgFeeImportReport;

/**
 * @desc : 制造费用归集上下文：调用方填入方案与源单，动作填入要保存与删除的归集单
 */
public class MfgFeeContext {

	private final MfgFeeArgs mfgFeeArgs;
	private final MfgFeeImportReport report = new MfgFeeImportReport();
	// 归集配置方案 -> (源单 -> 目标归集单)
	private final Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = new LinkedHashMap<>(16);
	// 归集配置ID -> 字段映射
	private final Map<Long, Map<String, String>> collConfigMappingMap = new HashMap<>(16);
	// 归集配置ID -> 规则映射（成本对象字段 -> 源单字段）
	private final Map<Long, Map<String, String>> collConfigRuleMappingMap = new HashMap<>(16);
	/**
	 * Maps a cost account id to the source bill entity numbers seen for it, for example 7 ->
	 * {gl_voucher} in the tests.
	 */
	private final Map<Long, Set<String>> costAccountBillTypeMap = new HashMap<>(16);
	private final List<DynamicObject> mfgFeeBills = new ArrayList<>();
	/**
	 * Insertion-ordered and free of duplicates, so an id added twice is held once.
	 */
	private final Set<Long> deleteMfgBillIds = new LinkedHashSet<>(16);

	public MfgFeeContext(MfgFeeArgs mfgFeeArgs) {
		this.mfgFeeArgs = mfgFeeArgs;
	}

	public MfgFeeArgs getMfgFeeArgs() {
		return mfgFeeArgs;
	}

	public MfgFeeImportReport getReport() {
		return report;
	}

	public Map<DynamicObject, Map<DynamicObject, DynamicObject>> getConfigSrcAndTargetBillsMap() {
		return configSrcAndTargetBillsMap;
	}

	public Map<Long, Map<String, String>> getCollConfigMappingMap() {
		return collConfigMappingMap;
	}

	public Map<Long, Map<String, String>> getCollConfigRuleMappingMap() {
		return collConfigRuleMappingMap;
	}

	public Map<Long, Set<String>> getCostAccountBillTypeMap() {
		return costAccountBillTypeMap;
	}

	public List<DynamicObject> getMfgFeeBills() {
		return mfgFeeBills;
	}

	public Set<Long> getDeleteMfgBillIds() {
		return deleteMfgBillIds;
	}
}
