/*
 * Stores per-page status for a report and keeps the report's overall completion ratio in step with
 * it. saveOrUpdate and update write the page status and then recompute the ratio, while updateLock
 * writes without recomputing. The ratio is the weighted average of each page's completion ratio,
 * using the page weights in the report template's outline.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.report.CrPageStatus;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrTemplateOutline;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.service.report.CrPageStatusServiceI;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.TemplateOutlineServiceI;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CrPageStatusServiceImpl extends BaseServiceImpl<CrPageStatus> implements CrPageStatusServiceI {

	@Autowired private BaseDaoI<CrPageStatus> pageStatusDao;
	@Autowired private TemplateOutlineServiceI templateOutlineService;
	@Autowired private CrReportServiceI reportService;

	@Override
	public CrPageStatus getByReportAndPage(String reportID, String pageId) {
		String hql = "FROM CrPageStatus status WHERE status.reportId = :report_id and status.pageId = :page_id";
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("report_id", reportID);
		row.put("page_id", pageId);
		// Expects at most one status row per report and page pair.
		return this.pageStatusDao.getByHql(hql, row);
	}

	@Override
	public Set<String> getSubmitPages(String reportId) {
		HashSet<String> set = new HashSet<String>();
		// A page counts as submitted if its status is 'submit' or its audit status is 'audit'.
		// Null or empty page ids are left out, and the set removes duplicates.
		String hql = "select page_id as \"pageId\" from CR_PAGE_STATUS cps WHERE (status = 'submit' or audit_status = 'audit') and report_id = :reportId";
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("reportId", reportId);
		List<Map<String, Object>> list = this.findBySql(hql, row);
		for (Map<String, Object> map : list) {
			Object obj = map.get("pageId");
			if (obj instanceof String) {
				String string = (String) obj;
				if (!StringUtils.isEmpty(string)) {
					set.add(string);
				}
			}
		}
		return set;
	}

	@Override
	public List<CrPageStatus> getByReportAndStatus(String reportID, String status) {
		String hql = "FROM CrPageStatus status WHERE status.reportId = :report_id and status.status = :status";
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("report_id", reportID);
		row.put("status", status);
		return this.pageStatusDao.find(hql, row);
	}


	@Override
	public List<CrPageStatus> getByReport(String reportID) {
		String hql = "FROM CrPageStatus status WHERE status.reportId =:report_id";
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("report_id", reportID);
		return this.pageStatusDao.find(hql, row);
	}

	@Override
	public void saveOrUpdate(CrPageStatus t) {
		pageStatusDao.saveOrUpdate(t);

		this.updateReportCompleteRatio(t);
	}

	@Override
	public void update(CrPageStatus t) {
		pageStatusDao.update(t);

		this.updateReportCompleteRatio(t);
	}

	@Override
	public void updateLock(CrPageStatus t) {
		// Writes the status without recomputing the report's completion ratio.
		pageStatusDao.update(t);
	}

	/**
	 * 按页面权重重新计算报告的完成度。
	 */
	private void updateReportCompleteRatio(CrPageStatus t) {
		// A page saved with ratio 0 leaves the report untouched.
		if (t.getCompleteRatio().intValue() == 0) // 页面完成度为0时不更新。
			return;

		String  reportId = t.getReportId();
		CrReport report = this.reportService.getById(reportId);

		// 查询报告模板大纲
		List<CrTemplateOutline>  templateOutlines = templateOutlineService.findByTemplateId(
				report.getTemplateId().getId());
		// 查询报告页面状态
		List<CrPageStatus>  pageStatuses = this.getByReport(reportId);

		int maxWeights = 0;
		double Weights = 0;
		double var = 0;
		// Each outline page adds its weight to the total. A page with no status row adds weight
		// but no progress, so it counts as 0% done. Example: weights 2 and 3, ratios 50 and 100
		// give 1.0 + 3.0 = 4.0 of 5, so the new ratio is 80.
		for (CrTemplateOutline templateOutline : templateOutlines) {
			int pageWeight = templateOutline.getPageWeight();
			maxWeights += pageWeight;
			for (CrPageStatus  status : pageStatuses) {
				try{
					if (templateOutline.getPageId().equals(status.getPageId())) {
						var = templateOutline.getPageWeight() * status.getCompleteRatio().intValue() / 100.0;
						Weights += var;
					}
				}catch(Exception e){
					// An outline page with a null page id or status ratio throws here; the error
					// is printed and that page adds nothing to the sum.
					e.printStackTrace();
				}
			}

		}
		// With no outline weight the ratio cannot be computed, so the report is left as is.
		if (maxWeights > 0) {
			int newRatio = (int) (Weights * 100 / maxWeights);
			// A report still in status "1" is capped at 99, so it never shows 100 until its status
			// changes.
			if("1".equals(report.getStatus()) && newRatio == 100){
				newRatio = 99;
			}
			if (newRatio == report.getCompleteRatio()) // 值不变
				return;

			report.setCompleteRatio(newRatio);
			// A recomputed ratio of 0 also sets the report status back to "1".
			if (newRatio == 0 && newRatio != 100) {
				report.setStatus("1");
			}
			reportService.update(report);
		}
	}
}
