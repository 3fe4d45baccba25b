/*
 * Indexes a report's permission rows of type 1 by page id, for lookup by page. A report without
 * such rows gives an empty map.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.util.HashMap;
import java.util.List;

import net.obsavex.cloud.word.model.report.CrReportPerm;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.service.report.CrReportPermServiceI;

import org.springframework.stereotype.Service;

/***********************************************************************************
 * @方法说明： 报告权限服务实现
 ***********************************************************************************/
@Service(value = "neeqReportPermServiceImpl")
public class CrReportPermServiceImpl extends BaseServiceImpl<CrReportPerm>
        implements CrReportPermServiceI
{
    /***********************************************************************************
     * @方法说明：获取编辑列表
     ***********************************************************************************/
    @Override public HashMap<String, CrReportPerm> getEditMap(String reportId)
    {
        // Only rows with type 1 are read; rows of other types for the same report are ignored
        // here.
        String hql = "from CrReportPerm where reportId = :id and type=1";
        HashMap params = new HashMap();
        params.put("id", reportId);
        List<CrReportPerm> pges = this.find(hql, params);
        HashMap<String, CrReportPerm> rs = new HashMap<String, CrReportPerm>();
        for(CrReportPerm perm : pges)
        {
            // A later row with the same page id replaces the earlier one, so each page keeps a
            // single entry.
            rs.put(perm.getPageId(), perm);
        }
        return rs;
    }
}
