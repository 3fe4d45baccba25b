package net.obsavex.cloud.word.service.report;

import net.obsavex.cloud.word.model.report.CrReportType;
import net.obsavex.cloud.word.service.BaseServiceI;

/** ****
 * 报告类型的配置
 *
 */
public interface CrReportTypeServiceI  extends BaseServiceI<CrReportType> {
	
}
