package net.obsavex.cloud.pof.service;

import java.util.Date;

import net.obsavex.cloud.pof.model.CrSimpleTask;

/**
 * 
 * 操盘单位报告简报
 */
public interface CrSimpleTaskServiceI {
	/**
	 * 根据报告类型及日期查询报告简报
	 * @param reportType
	 * @param markDate
	 * @return
	 */
	public CrSimpleTask getTask(String reportType,Date markDate);
	/**
	 * Returns true when at least one stored task has this report type, whatever its date; false
	 * when none match.
	 */
	public boolean taskExistsByReportType(String reportType);
}
