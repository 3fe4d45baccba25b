/*
 * Extends the generic CrCompanyInfo service with a single lookup of one record by its neeqCode.
 */
package net.obsavex.cloud.word.service.report;

import net.obsavex.cloud.word.model.report.CrCompanyInfo;
import net.obsavex.cloud.word.service.BaseServiceI;

/**
 * 企业信息的接口
 * 
 */
public interface CrCompanyInfoServiceI extends BaseServiceI<CrCompanyInfo> {

    public CrCompanyInfo getCrCompanyInfoByNeeqCode(String neeqCode);

}
