package net.obsavex.cloud.word.service.report;

import net.obsavex.cloud.word.model.report.CrReport;

/**
 * 页面服务
 * 
 */
public interface ReportPageServiceI {

	/**
	 * 模板页面是否变化
	 * 
	 * @param templateId
	 * @return
	 */
	boolean isTemplatePageChanged(String templateId);

	/**
	 * 获取映射版本
	 * 
	 * @param pageId
	 * @return
	 */
	String getMapVersion(String pageId);

	/**
	 * 拖动等更新内容重定位
	 * 
	 * @param report
	 * @return
	 */
	boolean updatePageContentRelocation(CrReport report);

	/**
	 * When force is true, relocation is presumably carried out even if nothing was detected as
	 * changed.
	 */
	boolean updatePageContentRelocation(CrReport report, boolean force);

	boolean isSupportObjectInfo();
}
