package net.obsavex.cloud.word.service.report;

import net.obsavex.cloud.word.model.report.CrReportPwd;
import net.obsavex.cloud.word.service.BaseServiceI;

/**
 * CrReportPwd
 */
public interface CrReportPwdServiceI extends BaseServiceI<CrReportPwd> {
    
}
