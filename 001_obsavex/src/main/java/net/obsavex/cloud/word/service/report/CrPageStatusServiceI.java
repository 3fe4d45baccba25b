/*
 * Page status service keyed by report and page ids. It offers a lookup for one pair, lists by
 * report or by report and status, the set of submitted page ids, and saving. A lock update is kept
 * separate from the general update.
 */
package net.obsavex.cloud.word.service.report;

import java.util.List;
import java.util.Set;

import net.obsavex.cloud.word.model.report.CrPageStatus;
import net.obsavex.cloud.word.service.BaseServiceI;

/**
 * 页状态的接口
 *
 */
public interface CrPageStatusServiceI extends BaseServiceI<CrPageStatus> {

	CrPageStatus getByReportAndPage(String reportId, String pageId);
	
	List<CrPageStatus> getByReportAndStatus(String reportId,String status);

    public List<CrPageStatus> getByReport(String reportId);
    
    @Override
    public void saveOrUpdate(CrPageStatus status);
    
    @Override
    public void update(CrPageStatus status);

    public void updateLock(CrPageStatus status);

    /**
     * 返回已办理填报的页面
     * @param reportId
     * @return
     */
    public Set<String> getSubmitPages(String reportId);
}
