/*
 * Example host: plays the platform's part. It stores a few records through the platform stand-in,
 * builds the args and a context with one configuration paired to drafted bills, runs the action
 * and prints the queued bills, the delete list and the report.
 */
package kd.bos.example;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.mservice.mfgfee.MfgFeeArgs;
import kd.macc.cad.mservice.mfgfee.MfgFeeContext;
import kd.macc.cad.mservice.mfgfee.MfgFeeImportDataConfigAction;

public class MfgFeeExample {

	/** A record of the entity with the given property name and value pairs. */
	public static DynamicObject record(String entity, Object... pairs) {
		DynamicObject record = new DynamicObject(new DynamicObjectType(entity));
		for (int i = 0; i < pairs.length; i += 2) {
			record.set((String) pairs[i], pairs[i + 1]);
		}
		return record;
	}

	/** Pairs a source row with its drafted bill, for cost center, expense item and amount; gives the row. */
	public static DynamicObject pair(Map<DynamicObject, DynamicObject> rows, String billNo, String assgrpValue, long costCenterId, long expenseItemId, String amount) {
		DynamicObject row = record("gl_voucher", "billno", billNo, "entryseq", "1", "billtype", "gl_voucher", "auditdate", new Date(), "assgrpValue", assgrpValue, "material", 55L);
		rows.put(row, record("cad_mfgfeebill", "costaccount", 7L, "costcenter", costCenterId, "expenseitem", expenseItemId,
						"totalamount", amount == null ? null : new BigDecimal(amount), "srcbilltype", "gl_voucher", "srcbillid", 100L,
						"srcbillentryid", (long) billNo.hashCode(), "srcbillnum", billNo, "voucherentry", ""));
		return row;
	}

	public static MfgFeeArgs args(long orgId, Long... costCenterIds) {
		MfgFeeArgs args = new MfgFeeArgs();
		args.setAccountOrgId(orgId);
		args.setAppNum("cad");
		args.setCostCenterIds(Arrays.asList(costCenterIds));
		args.setCostAccountIds(new HashSet<>(Collections.singleton(7L)));
		args.setCostAccountPeriodMap(Collections.singletonMap(7L, 70L));
		args.setCostAccountCurrencyMap(Collections.singletonMap(7L, 1L));
		return args;
	}

	public static void main(String[] args) {
		RequestContext.get().setCurrUserId(9L);
		BusinessDataServiceHelper.save(record("bos_org", "id", 1L, "enablemulfactory", true),
				record("bos_costcenter", "id", 21L, "accountorg", 1L, "status", "C", "enable", true, "orgduty", record("bos_orgduty", "number", "4")),
				record("bos_costcenter", "id", 22L, "accountorg", 1L, "status", "C", "enable", true, "orgduty", record("bos_orgduty", "number", "5")),
				record("cad_costcentermap", "id", 1L, "accountorg", 1L, "manuorg", 31L, "costcenter", 21L, "appnum", "cad"),
				record("cad_costcentermap", "id", 2L, "accountorg", 1L, "manuorg", 32L, "costcenter", 22L, "appnum", "cad"),
				record("perm_userperm", "id", 1L, "user", 9L, "org", 31L, "entity", "cad_mfgfeebill"),
				record("cad_costobject", "id", 600L, "org", 1L, "costcenter", 21L, "appnum", "cad", "material", 55L),
				record("cad_mfgfeebill", "id", 500L, "org", 1L, "costaccount", 7L, "appnum", "cad", "period", 70L, "costcenter", 21L,
						"sourcetype", "CONFIG", "srcbilltype", "gl_voucher", "srcbillid", "100", "srcbillentryid", 1L, "voucherentry", ""));

		MfgFeeContext context = new MfgFeeContext(args(1L, 21L, 22L));
		DynamicObject config = record("cad_collconfig", "id", 1000L, "number", "CFG-01",
				"sourcebill", record("bos_entityobject", "id", "gl_voucher", "name", "Voucher"),
				"costaccount", record("cal_costaccount", "id", 7L), "accountbook", record("bd_accountbook", "id", 8L),
				"assgrp", "{\"dept\":[\"D1\",\"D2\"]}", "assgrpcondition", "{\"dept\":\"in\"}");
		Map<DynamicObject, DynamicObject> rows = new LinkedHashMap<>();
		pair(rows, "V-001", "{\"dept\":\"D1\"}", 21L, 41L, "120.50");
		pair(rows, "V-002", "{\"dept\":\"D2\"}", 22L, 41L, "80");
		pair(rows, "V-003", "{\"dept\":\"D9\"}", 21L, 42L, "35");
		context.getConfigSrcAndTargetBillsMap().put(config, rows);
		context.getCollConfigMappingMap().put(1000L, Collections.singletonMap("totalamount", "amount"));
		context.getCollConfigRuleMappingMap().put(1000L, Collections.singletonMap("material", "material"));

		new MfgFeeImportDataConfigAction().execute(context);

		for (DynamicObject bill : context.getMfgFeeBills()) {
			System.out.printf("bill %s: costcenter=%s allocmold=%s expenseitem=%s amount=%s period=%s currency=%s srcsys=%s costobject=%s%n",
					bill.getString("srcbillnum"), bill.getString("costcenter.id"), bill.getString("allocmold"), bill.get("expenseitem_id"),
					bill.get("totalamount"), bill.get("period_id"), bill.get("currency_id"), bill.get("srcsys"), bill.get("costobject_id"));
		}
		System.out.println("delete ids: " + context.getDeleteMfgBillIds());
		context.getReport().getLines().forEach(System.out::println);
	}
}
