package net.obsavex.cloud.word.service.report;

import java.util.HashMap;

import net.obsavex.cloud.word.model.report.CrReportPerm;
import net.obsavex.cloud.word.service.BaseServiceI;

/**
 * CrReportPerm - CrReport To Audit ******
 */
public interface CrReportPermServiceI extends BaseServiceI<CrReportPerm> {

    /**
     * 根据 审核权限 return HashMap【reportId => perm】
     * 
     * @param userId
     * @return
     */
    public HashMap<String, CrReportPerm> getEditMap(String userId);

}
