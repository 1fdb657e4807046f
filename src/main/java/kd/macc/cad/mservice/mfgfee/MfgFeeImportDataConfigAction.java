/*
 * Builds manufacturing fee collection bills from source rows that each collection configuration
 * has already paired with a drafted target bill, and queues them in the shared context. doExecute
 * first fixes which cost centers the run may use. It then loads existing system- and
 * config-sourced bills for the same org, cost accounts, periods and cost centers, and indexes them
 * by a five-part key, so rows already imported are skipped and unmatched config bills become
 * delete candidates. Each configuration's rows pass cost center, voucher, assist-dimension,
 * duplicate and empty-field checks before createBills decides whether a bill is new or changed.
 * Surviving bills go to the context's bill list and leftover config bills to its delete list, with
 * progress written to the context report.
 */
package kd.macc.cad.mservice.mfgfee;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.MfgFeeImportReport;
import kd.macc.cad.common.dto.MfgFeeReportConfig;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MfgfeeBillImportHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @desc : 根据制造费用归集方案，初始化所有的制造费用归集单基础数据
 */
public class MfgFeeImportDataConfigAction extends AbstractMfgFeeAction {

	private static final Log logger = LogFactory.getLog(MfgFeeImportDataConfigAction.class);

	/**
	 * Columns read from existing collection bills; doExecute appends to its own copy each mapped
	 * target field not already one of these columns, so the query also returns the values createBills compares.
	 */
	private static final String SELECT_FIELDS = "id,org,costaccount,manuorg,period,costcenter,expenseitem,totalamount,currency,productgroup,costobject," + "bookdate,outsourcetype,srcbilltype,srcbillid,srcbillentryid,voucherentry,createtime,sourcetype";

	@Override
	protected void doExecute() {

		MfgFeeArgs mfgFeeArgs = getMfgFeeContext().getMfgFeeArgs();
		long orgId = mfgFeeArgs.getAccountOrgId();
		String appNum = mfgFeeArgs.getAppNum();
		List<Long> costCenterIds = mfgFeeArgs.getCostCenterIds();
		// 获取成本中心对象
		Map<Long, DynamicObject> costCenterDyMap = new HashMap<>(16);
		// Cost center records are loaded once by the ids in the args, so createBills can attach
		// the full record by id later.
		MainEntityType dt = EntityMetadataCache.getDataEntityType("bos_costcenter");
		DynamicObject[] costCenterArr = BusinessDataServiceHelper.load(costCenterIds.toArray(), dt);
		for (DynamicObject csDy : costCenterArr) {
			costCenterDyMap.put(csDy.getLong("id"), csDy);
		}
		// 是否启动了多生产工厂
		boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
		// 根据多工厂标识获取当前用户有权限的成本中心
		Set<Long> allCostCenterIds = new HashSet<>(16);
		// With multiple factories, the allowed cost centers come from the production orgs the user
		// has permission for; otherwise every audited (status C) and enabled cost center of the
		// accounting org is allowed. Rows outside this set are rejected later, with a message
		// chosen by the same flag.
		if (enableMulFactory) {
			// 获取当前用户在当前核算组织下有权限的生产成本组织
			List<Long> manuList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, "cad_mfgfeebill", appNum);
			// 获取需要初始化的成本中心
			allCostCenterIds = OrgHelper.getCenterIdsByManuOrgIds(orgId, manuList, appNum);
		} else {
			// 未启用多工厂时，取核算组织下所有已审核且可用的成本中心
			QFilter qFilter = new QFilter("accountorg", "=", orgId);
			qFilter.and("status", "=", "C");
			qFilter.and("enable", "=", true);
			List<Object> costCenterPrimaryIds = QueryServiceHelper.queryPrimaryKeys("bos_costcenter", qFilter.toArray(), null, -1);
			if (!CadEmptyUtils.isEmpty(costCenterPrimaryIds)) {
				for (Object primaryId : costCenterPrimaryIds) {
					// Primary keys come back as Object, so they are turned into Long through their
					// string form to match the ids tested in the row loop.
					allCostCenterIds.add(Long.parseLong(String.valueOf(primaryId)));
				}
			}
		}
		Map<Long, Long> costAccountPeriodMap = mfgFeeArgs.getCostAccountPeriodMap();
		Map<Long, Long> costAccountCurrencyMap = mfgFeeArgs.getCostAccountCurrencyMap();
		// 要保存的制造费用归集单
		Map<String, List<DynamicObject>> saveMfgFeeBillsMap = new HashMap<>(16);
		// 保存源单幂等校验使用
		Set<String> dimensionKeySet = new HashSet<>(16);
		// 源单对应的所属系统
		Map<String, String> srcSysMap = new HashMap<>(16);
		// 成本账簿对应的源单单据类型
		Map<Long, Set<String>> costAccountBillTypeMap = this.getMfgFeeContext().getCostAccountBillTypeMap();

		// 归集配置方案与源单、目标归集单的对应关系
		Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getMfgFeeContext().getConfigSrcAndTargetBillsMap();

		// No configuration produced source rows, so nothing is created and no existing bill is
		// marked for deletion.
		if (CadEmptyUtils.isEmpty(configSrcAndTargetBillsMap)) {
			return;
		}
		//获取所有归集配置字段映射关系
		Map<Long, Map<String, String>> collConfigMappingMap = getMfgFeeContext().getCollConfigMappingMap();
		// 其他需要查询的字段
		Set<String> otherFieldSet = new HashSet<>(16);
		// 本次执行使用的查询字段
		String selectFields = SELECT_FIELDS;

		MfgFeeImportReport report = getMfgFeeContext().getReport();

		// 拼接额外的查询字段（动态字段）
		for (Map<String, String> collConfigs : collConfigMappingMap.values()) {
			Set<String> collConfigKeys = collConfigs.keySet();
			for (String configKey : collConfigKeys) {
				// 已在查询字段中的不需要再加一次
				if (!Arrays.asList(selectFields.split(",")).contains(configKey)) {
					otherFieldSet.add(configKey);
				}
			}
		}

		if (!CadEmptyUtils.isEmpty(otherFieldSet)) {
			StringBuffer otherFields = new StringBuffer();
			otherFieldSet.forEach(s -> {
				otherFields.append(",").append(s);
			});
			// Each extra key is prefixed with a comma, e.g. keys a and b turn ...,sourcetype into
			// ...,sourcetype,a,b.
			selectFields += otherFields;
		}

		// 已有的归集口径范围
		Set<String> feeReportRangeSet = new HashSet<>(16);
		Set<MfgFeeReportConfig> mfgFeeReportConfigSet = report.getMfgFeeReportConfigSet();
		mfgFeeReportConfigSet.forEach(s -> {
			// Ranges already in the report use the key accountOrg@accountBook@srcBill; a
			// configuration adds a report entry only when its key is not yet in this set.
			feeReportRangeSet.add(String.format("%s@%s@%s", s.getAccountOrgId(), s.getAccountBook(), s.getSrcBill()));
		});
		// 载入已存在的制造费用归集单数据用以后续的过滤与重复数据判断
		// 获取核算组织下,当前要处理的成本账簿集合
		Set<Long> costAccountIds = mfgFeeArgs.getCostAccountIds();
		QFilter qf = new QFilter("org", "=", orgId);
		qf.and("costaccount", "in", costAccountIds);
		qf.and("appnum", "=", appNum);
		// 按成本账簿对应的期间过滤
		qf.and("period", "in", costAccountPeriodMap.values());
		qf.and("costcenter", "in", costCenterIds);
		// 只处理来源类型为系统和配置的数据，手工录入的单据不参与
		qf.and("sourcetype", "in", new String[]{"SYS", "CONFIG"});
		DynamicObjectCollection existMfgFeeBills = QueryServiceHelper.query("cad_mfgfeebill", selectFields, new QFilter[]{qf});
		Map<String, DynamicObject> existMfgMap = new HashMap<>(16);
		// 删除掉需要被重新导入的，或者源单不在本次处理方案中的制造费用归集单
		Map<String, Long> needDeleteMfgBillIds = new HashMap<>(16);
		// 存储凭证分录对应的归集单创建时间
		Map<String, Map<Long, Date>> existMfgBillDateMap = new HashMap<>(16);
		// 账簿对应下的凭证ID
		Set<String> costAccountVouCherIdSet = new HashSet<>(128);
		if (!CadEmptyUtils.isEmpty(existMfgFeeBills)) {
			existMfgFeeBills.forEach(s -> {
				String voucherEntry = s.getString("voucherentry");
				// 凭证分录为空的不作为过滤条件
				if (!CadEmptyUtils.isEmpty(voucherEntry)) {
					String costAccount = s.getString("costaccount");
					// A bill's voucherentry may hold several entries joined by @; each is recorded
					// against the bill's cost account, e.g. cost account 7 with 11@12 yields 7@11
					// and 7@12.
					String[] voucherEntryArr = voucherEntry.split("@");
					if (voucherEntryArr != null) {
						for (String vouCher : voucherEntryArr) {
							// 账簿+凭证分录
							costAccountVouCherIdSet.add(costAccount.concat("@").concat(vouCher));
							// 凭证分录对应的归集单创建时间存储一份
							Map<Long, Date> billDateMap = new HashMap<>(2);
							billDateMap.put(s.getLong("id"), s.getDate("createtime"));
							// A later bill with the same voucher entry replaces this map, so one
							// creation time is kept per voucher entry whatever its cost account.
							existMfgBillDateMap.put(vouCher, billDateMap);
						}
					}
				}
				// Key for matching an existing bill to an incoming row: cost account, source bill
				// type, source id, source entry id, voucher entry. The row loop fills the second
				// slot with the configuration's source bill id, so the two match only when that id
				// equals the stored srcbilltype.
				String dimensionBillKey = String.format("%s@%s@%s@%s@%s"
						, s.get("costaccount")
						, s.get("srcbilltype")
						, s.get("srcbillid")
						, s.get("srcbillentryid")
						, s.get("voucherentry"));
				// 配置引入的归集单作为删除候选
				if ("CONFIG".equals(s.getString("sourcetype"))) {
					// Only CONFIG bills are delete candidates; any not matched again by an
					// unchanged or already-imported row stay here and are deleted at the end. SYS
					// bills are indexed for comparison only.
					needDeleteMfgBillIds.put(dimensionBillKey, s.getLong("id"));
				}
				existMfgMap.put(dimensionBillKey, s);
			});
		}

		// 按归集配置方案逐个处理
		List<DynamicObject> saveMfgFeeBillList = new ArrayList<>();
		// 获取规则的字段映射关系
		Map<Long, Map<String, String>> collConfigRuleMappingMap = getMfgFeeContext().getCollConfigRuleMappingMap();
		// Configurations run one after another; dimensionKeySet carries keys created by earlier
		// ones so a later configuration does not create the same row again.
		for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
			// 本次归集配置方案引入的数据
			int collectMfgBillSize = 0;
			DynamicObject config = configSrcAndTargetBill.getKey();
			String sourceBill = config.getString("sourcebill.id");
			// 添加源单的所属系统
			if (!srcSysMap.containsKey(sourceBill)) {
				MainEntityType type = EntityMetadataCache.getDataEntityType(sourceBill);
				String sourceSysId = AppMetadataCache.getAppInfo(type.getAppId()).getId();
				srcSysMap.put(sourceBill, sourceSysId);
			}
			boolean isAll = false;
			String assgrp = config.getString("assgrp");
			String assgrpCondition = config.getString("assgrpcondition");
			Map<String, List<String>> assgrpMap = new HashMap<>(16);
			// A missing assist group, or one that parses to an empty map, means no dimension
			// filter: isAll then bypasses the assgrp check for every row of this configuration.
			if (StringUtils.isEmpty(assgrp)) {
				isAll = true;
			} else {
				assgrpMap = SerializationUtils.fromJsonString(assgrp, Map.class);
				if (CadEmptyUtils.isEmpty(assgrpMap)) {
					isAll = true;
				}
			}
			Map<String, String> assgrpConditionMap = CadEmptyUtils.isEmpty(assgrpCondition) ? new HashMap<>(8) : (Map<String, String>)SerializationUtils.fromJsonString(assgrpCondition, Map.class);
			// 添加 制造费用归集口径表逻辑映射
			long accountOrgId = config.get("costaccount") == null ? 0l : config.getLong("costaccount.id");
			long accountBookId = config.get("accountbook") == null ? 0l : config.getLong("accountbook.id");
			String feeReportRange = String.format("%s@%s@%s", accountOrgId, accountBookId, sourceBill);
			if (feeReportRangeSet.add(feeReportRange)) {
				MfgFeeReportConfig mfgFeeReportConfig = new MfgFeeReportConfig();
				mfgFeeReportConfig.setAccountOrgId(accountOrgId);
				mfgFeeReportConfig.setAccountBook(accountBookId);
				mfgFeeReportConfig.setPeriodId(costAccountPeriodMap.get(accountOrgId));
				mfgFeeReportConfig.setSrcBill(sourceBill);
				mfgFeeReportConfigSet.add(mfgFeeReportConfig);
			}


			// Copied into a TreeMap so the rule fields have a fixed sorted order, both in the
			// column list joined below and in the map handed to the hash helper.
			TreeMap<String, String> configRuleMappingMap = null;
			// 获取规则映射基本字段
			if (!CadEmptyUtils.isEmpty(collConfigRuleMappingMap) && collConfigRuleMappingMap.get(config.getLong("id")) != null) {
				configRuleMappingMap = new TreeMap<>(collConfigRuleMappingMap.get(config.getLong("id")));
			}

			// 获取所有的成本对象（成本对象也是有成本中心维度的）
			Map<String, Map<String, DynamicObject>> existCostObjectMap = new HashMap<>(16);
			// Cost objects are looked up only when the configuration has rule mappings; otherwise
			// the map stays empty and no row gets a cost object.
			if (configRuleMappingMap != null && !CadEmptyUtils.isEmpty(configRuleMappingMap)) {
				String costObjectFields = String.join(",", configRuleMappingMap.keySet());
				existCostObjectMap = CostObjectHelper.getExistCostObjectMap(orgId, costCenterIds, costObjectFields, appNum);
			}

			// 获取归集配置单对应的源单列表
			Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();

			report.logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%1$s】，查询【%2$s】", "MfgFeeImportDataConfigAction_0", "macc-cad-mservice", new Object[0]), config.getString("number"), config.getString("sourcebill.name")));

			// The logged count is the number of source rows paired with this configuration before
			// any filtering.
			report.logCheckDesc(String.format(ResManager.loadKDString("获取到【%s】条数据", "MfgFeeImportDataConfigAction_1", "macc-cad-mservice", new Object[0]), srcAndTargetBillsMap.size()));

			// 源单幂等校验 维度：成本账簿+源单单据类型+ID+ENTRYID+凭证分录
			Set<String> tempDimensionKeySet = new HashSet<>(16);
			StringBuilder tipTag = new StringBuilder();
			//源单
			for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBills : srcAndTargetBillsMap.entrySet()) {
				DynamicObject srcBill = srcAndTargetBills.getKey();
				DynamicObject mfgFeeBill = srcAndTargetBills.getValue();
				long costAccountId = mfgFeeBill.getLong("costaccount");
				String srcBillType = mfgFeeBill.getString("srcbilltype");
				// 缓存成本账簿对应的源单单据类型
				costAccountBillTypeMap.computeIfAbsent(costAccountId, s -> new HashSet<>(16)).add(srcBillType);
				// 成本中心非空处理
				Object costCenter = mfgFeeBill.get("costcenter");
				long costCenterId;
				// The target bill may hold the cost center as a raw id or as a loaded record; a
				// null record is reported and the row skipped.
				if (costCenter instanceof Long) {
					costCenterId = (long) costCenter;
				} else {
					DynamicObject dynamicObject = mfgFeeBill.getDynamicObject("costcenter");
					if (dynamicObject == null) {
						// 成本中心为空则跳过
						report.logErrorMsg(srcBill.getString("billno").concat("@").concat(getEntrySeq(srcBill))
										.concat("@").concat(srcBill.getString("billtype"))
								, ResManager.loadKDString("成本中心为空", "MfgFeeImportDataConfigAction_2", "macc-cad-mservice", new Object[0]));
						logger.info("成本中心为空,源单单号:{}", mfgFeeBill.getString("srcbillnum"));
						continue;
					} else {
						costCenterId = dynamicObject.getLong("id");
					}
				}
				// 判断是否属于允许之内的成本中心
				if (!allCostCenterIds.contains(costCenterId)) {
					if (enableMulFactory) {
						report.logErrorMsg(srcBill.getString("billno").concat("@").concat(getEntrySeq(srcBill))
										.concat("@").concat(srcBill.getString("billtype"))
								, String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】，成本中心未设置【成本中心与生产组织对应表】", "MfgFeeImportDataConfigAction_12", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), getEntrySeq(srcBill)));
					} else {
						report.logErrorMsg(srcBill.getString("billno").concat("@").concat(getEntrySeq(srcBill))
										.concat("@").concat(srcBill.getString("billtype"))
								, String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】，成本中心不属于当前核算组织", "MfgFeeImportDataConfigAction_13", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), getEntrySeq(srcBill)));
					}
					continue;
				}
				// Unboxing needs a period for every cost account that reaches this point.
				long periodId = costAccountPeriodMap.get(costAccountId);
				long expenseItemId = mfgFeeBill.getLong("expenseitem");
				long sourceBillId = mfgFeeBill.getLong("srcbillid");
				long sourceBillEntryId = mfgFeeBill.getLong("srcbillentryid");
				String vouCherEntryId = mfgFeeBill.getString("voucherentry");
				// Merge key, e.g. cost account 7, source bill X, id 100, entry 200, voucher 11
				// gives 7@X@100@200@11; it drives the existing-bill lookup, the delete list and
				// both duplicate checks.
				String mergeBillKey = String.format("%s@%s@%s@%s@%s", costAccountId, sourceBill,
						sourceBillId, sourceBillEntryId, vouCherEntryId);

				// 对于引入过的单据，进行审核时间判断
				if (costAccountVouCherIdSet.contains(String.valueOf(costAccountId).concat("@").concat(vouCherEntryId))) {
					// 如果存在则判断审核时间的先后
					Map<Long, Date> existBillDateMap = existMfgBillDateMap.get(vouCherEntryId);
					// 源单审核时间晚于已有归集单的创建时间时需要重新引入
					if (srcBill.containsProperty("auditdate") && srcBill.get("auditdate") != null
							&& !CadEmptyUtils.isEmpty(existBillDateMap)
							&& srcBill.getDate("auditdate").getTime() > existBillDateMap.values().iterator().next().getTime()) {
						// 说明已经同步后发生了业务变更，需要更新
						logger.info("审核时间发生改变，需要重新更新凭证 ==>{}", vouCherEntryId);
					}else{
						// 将已经引入的单据从删除列表中移除
						needDeleteMfgBillIds.remove(mergeBillKey);
						// 已引入的数据不再重复引入
						logger.info("成本账簿{}下凭证:{} 已引入，不重复引入", costAccountId, vouCherEntryId);
						tipTag.append(String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】已引入，不重复引入。", "MfgFeeImportDataConfigAction_7", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), getEntrySeq(srcBill)));
						continue;
					}
				}
				// 按归集方案的核算维度取值条件过滤
				if (!isAll && srcBill.containsProperty("assgrpValue")) {
					String assgrpValue = srcBill.getString("assgrpValue");
					LinkedHashMap<String, Object> vAssgrpValueMap = new LinkedHashMap<>();
					if (!CadEmptyUtils.isEmpty(assgrpValue)) {
						vAssgrpValueMap = (LinkedHashMap<String, Object>) SerializationUtils.fromJsonString(assgrpValue, Map.class);
					}
					boolean filterAssgrp = MfgfeeBillImportHelper.isFilterAssgrp(vAssgrpValueMap, assgrpMap, assgrpConditionMap);
					if (filterAssgrp) { // 不匹配取值条件的过滤掉
						logger.info("凭证:{} 核算维度不匹配归集方案核算维度取值条件，不引入", vouCherEntryId);
						tipTag.append(String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】核算维度不匹配归集方案核算维度取值条件，不引入。", "MfgFeeImportDataConfigAction_9", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), getEntrySeq(srcBill)));
						continue;
					}
				}
				// 获取成本对象
				String srcStr = CostObjectHelper.getCostObjectHashCodeBySrcBill(srcBill, configRuleMappingMap);
				// Cost objects are grouped by org id and cost center id joined without a
				// separator, e.g. org 100 and center 25 give 10025, then matched by the hash of
				// the row's rule fields.
				Map<String, DynamicObject> costObjectMap = existCostObjectMap.get(String.valueOf(orgId).concat(String.valueOf(costCenterId)));
				DynamicObject costObject = costObjectMap == null ? null : costObjectMap.get(srcStr);
				// 匹配到成本对象则设置
				if (costObject != null) {
					mfgFeeBill.set("costobject", costObject);
					mfgFeeBill.set("costobject_id", costObject.getLong("id"));
				}
				// Key already created by an earlier configuration in this run: the row is skipped
				// with the same tip as an already-imported row.
				if (dimensionKeySet.contains(mergeBillKey)) {
					logger.info("归集配置单:{} 对应的源单数据已被其他配置单引入，不重复引入，引入维度:{}", config.getString("id"), mergeBillKey);
					tipTag.append(String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】已引入，不重复引入。", "MfgFeeImportDataConfigAction_7", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), getEntrySeq(srcBill)));
					continue;
				}
				// Second guard on the resolved cost center id, reported with the same message as
				// the null record case.
				if (CadEmptyUtils.isEmpty(costCenterId)) {
					report.logErrorMsg(srcBill.getString("billno").concat("@").concat(getEntrySeq(srcBill))
									.concat("@").concat(srcBill.getString("billtype"))
							, ResManager.loadKDString("成本中心为空", "MfgFeeImportDataConfigAction_2", "macc-cad-mservice", new Object[0]));
					logger.info("成本中心为空,源单单号:{}", mfgFeeBill.getString("srcbillnum"));
					continue;
				}
				if (CadEmptyUtils.isEmpty(expenseItemId)) {
					report.logErrorMsg(srcBill.getString("billno").concat("@").concat(getEntrySeq(srcBill))
									.concat("@").concat(srcBill.getString("billtype"))
							, ResManager.loadKDString("费用项目为空", "MfgFeeImportDataConfigAction_3", "macc-cad-mservice", new Object[0]));
					logger.info("费用项目为空,源单单号:{}", mfgFeeBill.getString("srcbillnum"));
					continue;
				}

				// 获取归集配置单对应的字段映射关系
				Map<String, String> collConfigMapping = collConfigMappingMap.get(config.getLong("id"));
				// 配置的目标字段
				Set<String> targetFieldSet = CadEmptyUtils.isEmpty(collConfigMapping) ? new HashSet<>(16) : collConfigMapping.keySet();
				// 创建/更新制造费用归集单
				DynamicObject mfgBill = createBills(costCenterId, mergeBillKey, targetFieldSet, existMfgMap, costCenterDyMap, mfgFeeBill, srcBill,tipTag,needDeleteMfgBillIds);
				// Null means a zero amount or an unchanged existing bill; either way the row adds
				// nothing to the save list or to this configuration's count.
				if (mfgBill == null) {
					continue;
				}
				// Org, account, period and expense item come from the run and the row, and
				// currency is looked up per cost account.
				mfgBill.set("org_id", orgId);
				mfgBill.set("costaccount_id", costAccountId);
				mfgBill.set("period_id", periodId);
				mfgBill.set("currency_id", costAccountCurrencyMap.get(costAccountId));
				mfgBill.set("expenseitem_id", expenseItemId);
				mfgBill.set("srcsys", srcSysMap.get(sourceBill));
				DynamicObjectCollection mulSrcSys = mfgBill.getDynamicObjectCollection("mulsrcsys");
				// A new multi-select source system entry pointing to the same application as
				// srcsys is appended.
				DynamicObject srcSys = mulSrcSys.addNew();
				srcSys.set("fbasedataid", srcSysMap.get(sourceBill));
				saveMfgFeeBillList.add(mfgBill);
				collectMfgBillSize++;
				saveMfgFeeBillsMap
						.computeIfAbsent(mergeBillKey, s -> new ArrayList<>())
						.add(mfgFeeBill);
				// Marks the key as used so later configurations skip this row.
				tempDimensionKeySet.add(mergeBillKey);
			}
			report.logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】，处理源单", "MfgFeeImportDataConfigAction_4", "macc-cad-mservice", new Object[0]), config.getString("number")));

			report.logCheckDesc(String.format(ResManager.loadKDString("生成制造费用归集单【%s】条数据", "MfgFeeImportDataConfigAction_5", "macc-cad-mservice", new Object[0]), collectMfgBillSize));
			// 当前归集配置单对应的错误提示汇总
			if (!CadEmptyUtils.isEmpty(tipTag.toString())) {
				report.logTip("", tipTag.toString());
			}
			dimensionKeySet.addAll(tempDimensionKeySet);
		}
		// 删除源单不在本次归集范围内的归集单
		if (!CadEmptyUtils.isEmpty(needDeleteMfgBillIds)) {
			report.logReportDetail(ResManager.loadKDString("删除源单不在本次归集范围内的制造费用归集单据", "MfgFeeImportDataConfigAction_10", "macc-cad-mservice", new Object[0]));
			report.logCheckDesc(String.format(ResManager.loadKDString("删除制造费用归集单【%s】条数据", "MfgFeeImportDataConfigAction_11", "macc-cad-mservice", new Object[0]), needDeleteMfgBillIds.size()));
			getMfgFeeContext().getDeleteMfgBillIds().addAll(needDeleteMfgBillIds.values());
		}

		// Created and changed bills are only queued in the context; this method saves nothing
		// itself.
		getMfgFeeContext().getMfgFeeBills().addAll(saveMfgFeeBillList);
	}

	/**
	 * 更新或创建归集单
	 * @param costCenterId 成本中心
	 * @param mergeKey 幂等判断维度
	 * @param targetFieldSet 字段映射
	 * @param existMfgMap 已存在的归集单
	 * @param costCenterDyMap 成本中心集合
	 * @param saveMfgFeeBill 拟保存的归集单
	 * @param srcBill 制造费用归集单源单
	 * @param tipTag 提示标记
	 * @param needDeleteMfgBillIds 需要删除的归集单
	 * @return 需要保存的归集单，无需保存时返回null
	 */
	private DynamicObject createBills(Long costCenterId, String mergeKey, Set<String> targetFieldSet, Map<String, DynamicObject> existMfgMap, Map<Long, DynamicObject> costCenterDyMap, DynamicObject saveMfgFeeBill, DynamicObject srcBill, StringBuilder tipTag, Map<String, Long> needDeleteMfgBillIds) {
		// 注意费用金额不可为0
		MfgFeeImportReport report = getMfgFeeContext().getReport();
		// 费用金额为空或为零时不引入
		if (saveMfgFeeBill.get("totalamount")==null || saveMfgFeeBill.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) == 0) {
			// A null or zero total amount, e.g. 0.00 which compareTo treats as equal to zero, is
			// reported and the row dropped before any comparison.
			report.logErrorMsg(srcBill.getString("billno").concat("@").concat(getEntrySeq(srcBill))
							.concat("@").concat(srcBill.getString("billtype"))
					, ResManager.loadKDString("费用金额为零", "MfgFeeImportDataConfigAction_6", "macc-cad-mservice", new Object[0]));
			return null;
		}
		// 缓存源单编号
		String sourceBillNum = saveMfgFeeBill.getString("srcbillnum");
		// 幂等性校验，如果本次引入的和上次引入的数据一致，则不再更新以提高性能
		boolean isNeedChange = true;
		// An existing bill with the same merge key starts as unchanged and becomes changed at the
		// first mapped field that differs; a key not found always means a new bill.
		if (existMfgMap.containsKey(mergeKey)) {
			// 已存在的制造费用归集单
			DynamicObject existMfgBill = existMfgMap.get(mergeKey);
			// 不需要改变
			isNeedChange = false;
			// 对比映射字段的变化，不一致说明发生了变化，需要重新拉取源单处理
			for (String fieldKey : targetFieldSet) {
				// 基础资料按ID对比
				if (saveMfgFeeBill.get(fieldKey) instanceof DynamicObject) {
					// Base data fields hold a record on the new bill but a plain id in the queried
					// row, so they are compared by id.
					if (existMfgBill.getLong(fieldKey) != saveMfgFeeBill.getDynamicObject(fieldKey).getLong("id")) {
						isNeedChange = true;
						break;
					}
				} else if (saveMfgFeeBill.get(fieldKey) instanceof BigDecimal) {
					// Amounts compare by value, so 1.0 and 1.00 are equal; a null existing amount
					// is not counted as a change.
					if((existMfgBill.getBigDecimal(fieldKey) != null) && existMfgBill.getBigDecimal(fieldKey).compareTo(saveMfgFeeBill.getBigDecimal(fieldKey)) != 0){
						isNeedChange = true;
						break;
					}
				} else {
					// Other values use Objects.equals, so two nulls are equal while null against a
					// value counts as a change.
					if (!Objects.equals(existMfgBill.get(fieldKey), saveMfgFeeBill.get(fieldKey))){
						isNeedChange = true;
						break;
					}
				}
			}
		}
		// Unchanged: the existing bill is kept by removing it from the delete candidates, and null
		// tells the caller to skip the row.
		if (!isNeedChange) {
			// 将不需要改变的数据直接从删除列表中移除，并且不做后续更新字段操作
			needDeleteMfgBillIds.remove(mergeKey);
			logger.info("源单引入数据未发生改变，无需重新引入，引入维度:{}", mergeKey);
			tipTag.append(String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】引入数据未发生改变，不重复引入。", "MfgFeeImportDataConfigAction_8", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), getEntrySeq(srcBill)));
			return null;
		}
		// The source number read before the comparison is written back, and srcbillid is stored
		// again in its string form.
		saveMfgFeeBill.set("srcbillnum", sourceBillNum);
		// 源单ID
		saveMfgFeeBill.set("srcbillid", saveMfgFeeBill.getString("srcbillid"));
		// 费用金额
		saveMfgFeeBill.set("totalamount", saveMfgFeeBill.getBigDecimal("totalamount"));
		// The cost center becomes the record loaded at the start of doExecute; an empty record
		// falls back to an empty duty number and so to allocmold A.
		DynamicObject costCenter = costCenterDyMap.get(costCenterId);
		saveMfgFeeBill.set("costcenter",costCenter);
		String orgDuty = CadEmptyUtils.isEmpty(costCenter) ? "":costCenter.getString("orgduty.number");
		// 根据成本中心职能类型设置分配方式
		if("4".equals(orgDuty)) {
			saveMfgFeeBill.set("allocmold", "C");
		}else if("5".equals(orgDuty)) {
			saveMfgFeeBill.set("allocmold", "B");
		}else {
			saveMfgFeeBill.set("allocmold", "A");
		}
		return saveMfgFeeBill;
	}

	/**
	 * 获取分录序号
	 * @param srcBill 源单
	 * @return 分录序号，无则返回空串
	 */
	private String getEntrySeq(DynamicObject srcBill) {
		// Row number used in error keys and tips; a null row or one without an entryseq property
		// gives an empty string.
		if (srcBill == null) {
			return "";
		}
		if (srcBill.containsProperty("entryseq")) {
			return srcBill.getString("entryseq");
		}
		return "";
	}

}
