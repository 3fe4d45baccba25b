/*
 * Reads page status history for a report and page pair, either typed as CrPageStatusHis or through
 * find, which returns a raw List.
 */
package net.obsavex.cloud.word.service.report;

import java.util.List;

import net.obsavex.cloud.word.model.report.CrPageStatusHis;
import net.obsavex.cloud.word.service.BaseServiceI;

/**
 * 页历史的接口
 *
 */
public interface CrPageStatusHisServiceI extends BaseServiceI<CrPageStatusHis> {

	public List<CrPageStatusHis> findByReportIdAndPageId(String reportId, String pageId);
	public List find(String reportId,String pageId);
}
