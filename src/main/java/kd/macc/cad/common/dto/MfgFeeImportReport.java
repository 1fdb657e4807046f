/*
 * Keeps the report of one import run: a set of collection ranges kept in insertion order, and one
 * list of text lines. Each line is prefixed by its kind, [detail], [count], [error] or [tip], and
 * added in call order.
 */
package kd.macc.cad.common.dto;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * @desc : 制造费用引入报告：按调用顺序记录明细、条数、错误与提示，以及归集口径
 */
public class MfgFeeImportReport {

	/**
	 * MfgFeeReportConfig does not override equals or hashCode, so this set drops only the very
	 * same instance as a duplicate.
	 */
	private final Set<MfgFeeReportConfig> mfgFeeReportConfigSet = new LinkedHashSet<>(16);
	// Every logged line in call order, e.g. "[error] B1@1@T: 成本中心为空".
	private final List<String> lines = new ArrayList<>();

	public Set<MfgFeeReportConfig> getMfgFeeReportConfigSet() {
		return mfgFeeReportConfigSet;
	}

	public List<String> getLines() {
		return lines;
	}

	public void logReportDetail(String detail) {
		lines.add("[detail] " + detail);
	}

	public void logCheckDesc(String desc) {
		lines.add("[count] " + desc);
	}

	public void logErrorMsg(String key, String msg) {
		lines.add("[error] " + key + ": " + msg);
	}

	/**
	 * The key is joined as given, so an empty key still leaves ": " after the prefix, as in "[tip]
	 * : ...".
	 */
	public void logTip(String key, String msg) {
		lines.add("[tip] " + key + ": " + msg);
	}
}
