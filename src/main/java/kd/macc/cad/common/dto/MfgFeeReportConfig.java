/*
 * Holds four values of one collection range with no logic of its own: two ids stored as primitive
 * long, so unset ones read 0, a boxed period id that can be null, and a source bill entity number.
 */
package kd.macc.cad.common.dto;

/**
 * @desc : 制造费用归集口径：成本账簿、账簿、源单、期间
 */
public class MfgFeeReportConfig {

	private long accountOrgId;
	private long accountBook;
	private Long periodId;
	private String srcBill;

	public long getAccountOrgId() {
		return accountOrgId;
	}

	public void setAccountOrgId(long accountOrgId) {
		this.accountOrgId = accountOrgId;
	}

	public long getAccountBook() {
		return accountBook;
	}

	public void setAccountBook(long accountBook) {
		this.accountBook = accountBook;
	}

	public Long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(Long periodId) {
		this.periodId = periodId;
	}

	public String getSrcBill() {
		return srcBill;
	}

	public void setSrcBill(String srcBill) {
		this.srcBill = srcBill;
	}
}
