/*
 * Carries the inputs of one collection run as plain mutable fields with no defaults or checks.
 * They are the accounting org, the app number, the cost center ids, the cost account ids, and each
 * cost account's period and currency.
 */
package kd.macc.cad.mservice.mfgfee;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @desc : 制造费用归集参数，由调用方设置
 */
public class MfgFeeArgs {

	/**
	 * This is a primitive, so an org that is never set reads as 0.
	 */
	private long accountOrgId;
	private String appNum;
	/**
	 * Collections are stored as given, with no copy, and stay null until set.
	 */
	private List<Long> costCenterIds;
	private Set<Long> costAccountIds;
	/**
	 * Keyed by cost account id. MfgFeeExample.args maps account 7 to period 70, and the tests then
	 * expect period_id 70 on the queued bills.
	 */
	private Map<Long, Long> costAccountPeriodMap;
	/**
	 * Keyed by cost account id. Account 7 maps to currency 1, so the tests expect currency_id 1 on
	 * each bill.
	 */
	private Map<Long, Long> costAccountCurrencyMap;

	public long getAccountOrgId() {
		return accountOrgId;
	}

	public void setAccountOrgId(long accountOrgId) {
		this.accountOrgId = accountOrgId;
	}

	public String getAppNum() {
		return appNum;
	}

	public void setAppNum(String appNum) {
		this.appNum = appNum;
	}

	public List<Long> getCostCenterIds() {
		return costCenterIds;
	}

	public void setCostCenterIds(List<Long> costCenterIds) {
		this.costCenterIds = costCenterIds;
	}

	public Set<Long> getCostAccountIds() {
		return costAccountIds;
	}

	public void setCostAccountIds(Set<Long> costAccountIds) {
		this.costAccountIds = costAccountIds;
	}

	public Map<Long, Long> getCostAccountPeriodMap() {
		return costAccountPeriodMap;
	}

	public void setCostAccountPeriodMap(Map<Long, Long> costAccountPeriodMap) {
		this.costAccountPeriodMap = costAccountPeriodMap;
	}

	public Map<Long, Long> getCostAccountCurrencyMap() {
		return costAccountCurrencyMap;
	}

	public void setCostAccountCurrencyMap(Map<Long, Long> costAccountCurrencyMap) {
		this.costAccountCurrencyMap = costAccountCurrencyMap;
	}
}
