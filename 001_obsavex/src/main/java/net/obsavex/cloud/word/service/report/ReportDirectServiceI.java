/*
 * Declares one operation that stores a processed result from an HtmlProcessRequest, a CrReport and
 * a ValidateResult, with a flag for copying a new table.
 */
package net.obsavex.cloud.word.service.report;

import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.service.report.impl.HtmlProcessRequest;

import org.xbrl.word.report.ValidateResult;

public interface ReportDirectServiceI {

	/**
	 * 直接保存结果：这种保存方式不考虑后续的校验步骤
	 */
	void saveDirectResult(HtmlProcessRequest request, CrReport report, boolean copyNewTable,
			ValidateResult validateResult);

}
