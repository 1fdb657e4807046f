/*
 * Runs MfgFeeImportDataConfigAction on records saved through BusinessDataServiceHelper, then
 * checks what the context holds afterwards: the queued bills and their fields, the ids to delete,
 * the source bill types per cost account, the report lines and ranges, and the cost object
 * matches. Rows are built with MfgFeeExample.pair, which pairs a gl_voucher source row with a
 * drafted bill. The run helper gives every configuration the same field mapping.
 */
package kd.macc.cad.mservice.mfgfee;

import static kd.bos.example.MfgFeeExample.args;
import static kd.bos.example.MfgFeeExample.pair;
import static kd.bos.example.MfgFeeExample.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Each test stores its own org (ids org+1..org+4 are its cost centers), as the store is shared. */
class MfgFeeImportDataConfigActionTest {

	/** Org with cost centers org+1 (duty 4), org+2 (duty 5), org+3 (duty 1), org+4 (not enabled). */
	private static void storeOrg(long org, boolean mulFactory) {
		// All four centers share status C. Only org+4 has enable false, and the three enabled ones
		// differ by duty number.
		BusinessDataServiceHelper.save(record("bos_org", "id", org, "enablemulfactory", mulFactory),
				center(org + 1, org, "4", true), center(org + 2, org, "5", true), center(org + 3, org, "1", true), center(org + 4, org, "4", false));
	}

	private static DynamicObject center(long id, long org, String duty, boolean enable) {
		return record("bos_costcenter", "id", id, "accountorg", org, "status", "C", "enable", enable, "orgduty", record("bos_orgduty", "number", duty));
	}

	/**
	 * Every configuration reads gl_voucher into cost account 7 and sets no assgrpcondition. Only
	 * its id, account book and assgrp vary.
	 */
	private static DynamicObject config(long id, long accountBook, String assgrp) {
		return record("cad_collconfig", "id", id, "number", "CFG-" + id, "sourcebill", record("bos_entityobject", "id", "gl_voucher", "name", "Voucher"),
				"costaccount", record("cal_costaccount", "id", 7L), "accountbook", record("bd_accountbook", "id", accountBook), "assgrp", assgrp);
	}

	/**
	 * Uses the same srcbillid 100 and srcbillentryid (the bill number's hashCode) that pair gives
	 * the drafted bill of that number. A stored R1 therefore lines up with row R1.
	 */
	private static DynamicObject bill(long id, long org, String sourceType, String billNo, String amount, String voucherEntry) {
		return record("cad_mfgfeebill", "id", id, "org", org, "costaccount", 7L, "appnum", "cad", "period", 70L, "costcenter", org + 1,
				"sourcetype", sourceType, "srcbilltype", "gl_voucher", "srcbillid", 100L, "srcbillentryid", (long) billNo.hashCode(),
				"voucherentry", voucherEntry, "totalamount", new BigDecimal(amount), "createtime", new Date());
	}

	/** Runs the action on the org's cost centers with the configurations in order, each with its rows. */
	private static MfgFeeContext run(long org, Object... configsAndRows) {
		// The args cover cost centers org+1 to org+4, cost account 7, period 70 and currency 1.
		MfgFeeContext context = new MfgFeeContext(args(org, org + 1, org + 2, org + 3, org + 4));
		// The arguments alternate between a configuration and its row map. The cast to the map
		// type is unchecked.
		for (int i = 0; i < configsAndRows.length; i += 2) {
			DynamicObject config = (DynamicObject) configsAndRows[i];
			context.getConfigSrcAndTargetBillsMap().put(config, (Map<DynamicObject, DynamicObject>) configsAndRows[i + 1]);
			// The reimport test shows this mapping in use: a stored totalamount of 10 and a
			// drafted 10.00 count as unchanged, while 5 against 6 counts as changed.
			context.getCollConfigMappingMap().put(config.getLong("id"), Collections.singletonMap("totalamount", "amount"));
		}
		new MfgFeeImportDataConfigAction().execute(context);
		return context;
	}

	private static List<String> billNos(MfgFeeContext context) {
		return context.getMfgFeeBills().stream().map(b -> b.getString("srcbillnum")).collect(Collectors.toList());
	}

	private static String tips(MfgFeeContext context) {
		// Joins every tip line with no separator, so assertions match against the joined text.
		return context.getReport().getLines().stream().filter(l -> l.startsWith("[tip]")).collect(Collectors.joining());
	}

	@Test
	void queuesBillsWithRunFieldsAndCostCenterRecord() {
		storeOrg(100, false);
		Map<DynamicObject, DynamicObject> rows = new LinkedHashMap<>();
		pair(rows, "A", null, 101, 41, "1");
		// Row B names its cost center by a record with id 102 rather than a plain id.
		rows.get(pair(rows, "B", null, 0, 41, "2")).set("costcenter", record("bos_costcenter", "id", 102L));
		pair(rows, "C", null, 103, 41, "3");
		MfgFeeContext context = run(100, config(1, 8, null), rows);

		List<DynamicObject> bills = context.getMfgFeeBills();
		// The bills keep row order A, B, C. Their allocmold values C, B, A follow the centers'
		// duties 4, 5 and 1 from storeOrg.
		assertEquals(Arrays.asList("C", "B", "A"), bills.stream().map(b -> b.getString("allocmold")).collect(Collectors.toList()));
		DynamicObject bill = bills.get(1);
		// Bill B takes org 100, cost account 7, period 70 and currency 1 from the args, keeps
		// expense item 41, and gets srcsys gl.
		assertEquals(Arrays.asList(100L, 7L, 70L, 1L, 41L, "gl"), Arrays.asList(bill.get("org_id"), bill.get("costaccount_id"),
				bill.get("period_id"), bill.get("currency_id"), bill.get("expenseitem_id"), bill.get("srcsys")));
		assertEquals(1, bill.getDynamicObjectCollection("mulsrcsys").size());
		assertEquals("gl", bill.getDynamicObjectCollection("mulsrcsys").get(0).get("fbasedataid"));
		// The bill must hold the very record that a load of id 102 returns, not the record set on
		// the draft.
		assertSame(BusinessDataServiceHelper.load(new Object[]{102L}, bill.getDynamicObject("costcenter").getDataEntityType())[0], bill.get("costcenter"));
		// Cost account 7 is recorded with the single source bill type seen, gl_voucher.
		assertEquals(Collections.singletonMap(7L, Collections.singleton("gl_voucher")), context.getCostAccountBillTypeMap());
	}

	@Test
	void allowsCostCentersByFactoryPermissionOrByOrg() {
		// Org 200 has the multi-factory flag, and user 29 is made current. Permissions are set
		// below.
		storeOrg(200, true);
		RequestContext.get().setCurrUserId(29L);
		BusinessDataServiceHelper.save(record("cad_costcentermap", "id", 201L, "accountorg", 200L, "manuorg", 231L, "costcenter", 201L, "appnum", "cad"),
				record("cad_costcentermap", "id", 202L, "accountorg", 200L, "manuorg", 232L, "costcenter", 202L, "appnum", "cad"),
				record("perm_userperm", "id", 201L, "user", 29L, "org", 231L, "entity", "cad_mfgfeebill"),
				record("perm_userperm", "id", 202L, "user", 28L, "org", 232L, "entity", "cad_mfgfeebill"));
		Map<DynamicObject, DynamicObject> rows = new LinkedHashMap<>();
		pair(rows, "M1", null, 201, 41, "1");
		pair(rows, "M2", null, 202, 41, "1");
		pair(rows, "M3", null, 203, 41, "1");
		MfgFeeContext context = run(200, config(2, 8, null), rows);
		// Trace: user 29 has permission only on production org 231, which maps to center 201. M1
		// on 201 is queued. M2 on 202 (org 232, permitted only to user 28) and M3 on 203 (not in
		// the map) both get the map error.
		assertEquals(Collections.singletonList("M1"), billNos(context));
		assertTrue(context.getReport().getLines().containsAll(Arrays.asList(
				"[error] M2@1@gl_voucher: 源单【M2】行号【1】，成本中心未设置【成本中心与生产组织对应表】",
				"[error] M3@1@gl_voucher: 源单【M3】行号【1】，成本中心未设置【成本中心与生产组织对应表】")));

		// Org 300 has no flag. Center 303 passes, while 304 (enable false) and 201 (a center of
		// org 200) both get the "not of this org" error.
		storeOrg(300, false);
		rows.clear();
		pair(rows, "O1", null, 303, 41, "1");
		pair(rows, "O2", null, 304, 41, "1");
		pair(rows, "O3", null, 201, 41, "1");
		context = run(300, config(3, 8, null), rows);
		assertEquals(Collections.singletonList("O1"), billNos(context));
		assertTrue(context.getReport().getLines().containsAll(Arrays.asList(
				"[error] O2@1@gl_voucher: 源单【O2】行号【1】，成本中心不属于当前核算组织",
				"[error] O3@1@gl_voucher: 源单【O3】行号【1】，成本中心不属于当前核算组织")));
	}

	@Test
	void dropsRowsWithoutCostCenterExpenseItemOrAmount() {
		storeOrg(400, false);
		Map<DynamicObject, DynamicObject> rows = new LinkedHashMap<>();
		// E1's drafted bill has its cost center set to null.
		rows.get(pair(rows, "E1", null, 0, 41, "1")).set("costcenter", null);
		pair(rows, "E2", null, 401, 0, "1");
		// Amounts 0.00 and null (E4) both count as zero, and expense item 0 counts as empty, so
		// none of the four rows is queued.
		pair(rows, "E3", null, 401, 41, "0.00");
		pair(rows, "E4", null, 401, 41, null);
		MfgFeeContext context = run(400, config(4, 8, null), rows);
		assertTrue(context.getMfgFeeBills().isEmpty());
		assertTrue(context.getReport().getLines().containsAll(Arrays.asList("[error] E1@1@gl_voucher: 成本中心为空",
				"[error] E2@1@gl_voucher: 费用项目为空", "[error] E3@1@gl_voucher: 费用金额为零", "[error] E4@1@gl_voucher: 费用金额为零")));
	}

	@Test
	void reimportsOnlyChangedOrLaterAuditedRows() {
		storeOrg(500, false);
		// The stored CONFIG bills are R1 with 10 and R2 with 5. A SYS bill S9 is stored with
		// voucherentry V9.
		BusinessDataServiceHelper.save(bill(5001, 500, "CONFIG", "R1", "10", ""), bill(5002, 500, "CONFIG", "R2", "5", ""),
				bill(5003, 500, "SYS", "S9", "1", "V9"));
		Map<DynamicObject, DynamicObject> rows = new LinkedHashMap<>();
		// 10.00 equals the stored 10 in value, so R1 is reported as unchanged and not queued.
		pair(rows, "R1", null, 501, 41, "10.00");
		// 6 differs from the stored 5, so R2 is queued again and its stored bill 5002 goes on the
		// delete list.
		pair(rows, "R2", null, 501, 41, "6");
		// R3 shares voucherentry V9 with the SYS bill and was audited at time 0, long before that
		// bill's createtime. It is reported as already imported.
		DynamicObject older = pair(rows, "R3", null, 501, 41, "1");
		older.set("auditdate", new Date(0));
		rows.get(older).set("voucherentry", "V9");
		// R4 also shares V9 but was audited 86400000 ms, one day, after now, so it is queued.
		DynamicObject later = pair(rows, "R4", null, 501, 41, "1");
		later.set("auditdate", new Date(System.currentTimeMillis() + 86400000L));
		rows.get(later).set("voucherentry", "V9");
		MfgFeeContext context = run(500, config(5, 8, null), rows);

		assertEquals(Arrays.asList("R2", "R4"), billNos(context));
		// Only 5002 is to be deleted. Unchanged R1's bill 5001 and the SYS bill 5003 are not.
		assertEquals(Collections.singleton(5002L), context.getDeleteMfgBillIds());
		assertTrue(tips(context).contains("源单【R1】行号【1】引入数据未发生改变，不重复引入。源单【R3】行号【1】已引入，不重复引入。"));

		// A mapped field whose name lies inside another column's name is still queried and compared.
		DynamicObject stored = bill(5004, 500, "CONFIG", "R5", "1", "");
		// The stored R5 has amount 1 and the drafted R5 has 10, so under the amount -> amount
		// mapping R5 counts as changed.
		stored.set("amount", BigDecimal.ONE);
		BusinessDataServiceHelper.save(stored);
		rows.clear();
		rows.get(pair(rows, "R5", null, 501, 41, "1")).set("amount", BigDecimal.TEN);
		// A fresh context with one cost center, run without the run helper, so it gets its own
		// mapping.
		context = new MfgFeeContext(args(500, 501L));
		context.getConfigSrcAndTargetBillsMap().put(config(15, 8, null), rows);
		context.getCollConfigMappingMap().put(15L, Collections.singletonMap("amount", "amount"));
		new MfgFeeImportDataConfigAction().execute(context);
		assertEquals(Collections.singletonList("R5"), billNos(context));
	}

	@Test
	void deletesUnmatchedConfigBillsOnly() {
		storeOrg(600, false);
		BusinessDataServiceHelper.save(bill(6001, 600, "CONFIG", "X1", "1", ""), bill(6002, 600, "SYS", "X2", "1", ""));
		// With no configuration at all, nothing is deleted, not even CONFIG bill 6001.
		assertTrue(run(600).getDeleteMfgBillIds().isEmpty());

		Map<DynamicObject, DynamicObject> rows = new LinkedHashMap<>();
		pair(rows, "X3", null, 601, 41, "1");
		// Once a configuration runs, CONFIG bill 6001, whose row X1 is absent, is to be deleted.
		// SYS bill 6002 is not.
		MfgFeeContext context = run(600, config(6, 8, null), rows);
		assertEquals(Collections.singleton(6001L), context.getDeleteMfgBillIds());
		List<String> lines = context.getReport().getLines();
		// The deletion is reported last, as one detail line and one count line.
		assertEquals(Arrays.asList("[detail] 删除源单不在本次归集范围内的制造费用归集单据", "[count] 删除制造费用归集单【1】条数据"),
				lines.subList(lines.size() - 2, lines.size()));
	}

	@Test
	void filtersRowsByAssistDimensions() {
		storeOrg(700, false);
		Map<DynamicObject, DynamicObject> rows = new LinkedHashMap<>();
		pair(rows, "D1", "{\"dept\":\"D1\"}", 701, 41, "1");
		pair(rows, "D9", "{\"dept\":\"D9\"}", 701, 41, "1");
		Map<DynamicObject, DynamicObject> open = new LinkedHashMap<>();
		pair(open, "D8", "{\"dept\":\"D8\"}", 701, 41, "1");
		// Configuration 7 lists dept D1 and D2 with no condition, so D9 is filtered and D1 kept.
		// Configuration 8's empty {} lists nothing, so D8 passes.
		MfgFeeContext context = run(700, config(7, 8, "{\"dept\":[\"D1\",\"D2\"]}"), rows, config(8, 8, "{}"), open);
		assertEquals(Arrays.asList("D1", "D8"), billNos(context));
		// The filter tip carries an empty key, hence the bare ": " after [tip].
		assertEquals("[tip] : 源单【D9】行号【1】核算维度不匹配归集方案核算维度取值条件，不引入。", tips(context));
	}

	@Test
	void skipsRowsQueuedByAnEarlierConfiguration() {
		storeOrg(800, false);
		Map<DynamicObject, DynamicObject> first = new LinkedHashMap<>();
		pair(first, "P1", null, 801, 41, "1");
		Map<DynamicObject, DynamicObject> second = new LinkedHashMap<>();
		pair(second, "P1", null, 801, 41, "1");
		// Both configurations carry row P1 with the same srcbillentryid. The second one skips it
		// with an already-imported tip.
		MfgFeeContext context = run(800, config(9, 8, null), first, config(10, 8, null), second);
		assertEquals(Collections.singletonList("P1"), billNos(context));
		assertEquals("[tip] : 源单【P1】行号【1】已引入，不重复引入。", tips(context));
	}

	@Test
	void reportsEachConfigurationAndDistinctRanges() {
		storeOrg(900, false);
		Map<DynamicObject, DynamicObject> rows = new LinkedHashMap<>();
		pair(rows, "Q1", null, 901, 41, "1");
		pair(rows, "Q2", null, 901, 0, "1");
		// Three configurations, two of them with no rows. In the first, Q1 is valid and Q2 has
		// expense item 0.
		MfgFeeContext context = run(900, config(11, 8, null), rows, config(12, 8, null), new LinkedHashMap<>(), config(13, 9, null), new LinkedHashMap<>());
		// For the first configuration the report shows the query, a count of 2 (Q2 is counted
		// before it fails), Q2's error, the processing step and 1 generated bill.
		assertEquals(Arrays.asList("[detail] 归集配置方案【CFG-11】，查询【Voucher】", "[count] 获取到【2】条数据", "[error] Q2@1@gl_voucher: 费用项目为空",
				"[detail] 归集配置方案【CFG-11】，处理源单", "[count] 生成制造费用归集单【1】条数据"), context.getReport().getLines().subList(0, 5));
		// Account books 8, 8 and 9 leave two ranges. The first field holds cost account 7, not org
		// 900.
		List<String> ranges = context.getReport().getMfgFeeReportConfigSet().stream().map(r ->
				r.getAccountOrgId() + "@" + r.getAccountBook() + "@" + r.getSrcBill() + "@" + r.getPeriodId()).collect(Collectors.toList());
		assertEquals(Arrays.asList("7@8@gl_voucher@70", "7@9@gl_voucher@70"), ranges);
	}

	@Test
	void matchesCostObjectsByRuleFields() {
		storeOrg(1100, false);
		// One cost object, 1150, under org 1100 and center 1101 with material 55.
		BusinessDataServiceHelper.save(record("cad_costobject", "id", 1150L, "org", 1100L, "costcenter", 1101L, "appnum", "cad", "material", 55L));
		Map<DynamicObject, DynamicObject> rows = new LinkedHashMap<>();
		pair(rows, "C1", null, 1101, 41, "1");
		// C1 keeps pair's material 55, and C2 gives a record with id 55, so both hash as "55". C3
		// gives 56. C4 uses center 1102, which has no cost objects.
		pair(rows, "C2", null, 1101, 41, "1").set("material", record("bd_material", "id", 55L));
		pair(rows, "C3", null, 1101, 41, "1").set("material", 56L);
		pair(rows, "C4", null, 1102, 41, "1");
		MfgFeeContext context = new MfgFeeContext(args(1100, 1101L, 1102L));
		context.getConfigSrcAndTargetBillsMap().put(config(14, 8, null), rows);
		context.getCollConfigRuleMappingMap().put(14L, Collections.singletonMap("material", "material"));
		new MfgFeeImportDataConfigAction().execute(context);
		// Following that trace, C1 and C2 get 1150, while C3 and C4 get no cost object id.
		assertEquals(Arrays.asList(1150L, 1150L, null, null), context.getMfgFeeBills().stream().map(b -> b.get("costobject_id")).collect(Collectors.toList()));
		assertEquals(1150L, context.getMfgFeeBills().get(0).getDynamicObject("costobject").getLong("id"));
		// C4's bill has no costobject value at all.
		assertNull(context.getMfgFeeBills().get(3).get("costobject"));
	}
}
