package net.obsavex.cloud.word.service.report;

import java.util.Date;
import java.util.List;

import net.obsavex.cloud.word.model.report.CrConceptMapping;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.service.BaseServiceI;

/**
 * Report templates are chosen by report type and industry. The variants below add a fallback type
 * or an effective date.
 */
public interface TemplateServiceI extends BaseServiceI<CrTemplate> {

	/**
	 * 保存公式映射信息
	 *
	 * @param ctrMappings
	 */
	void saveConceptMapping(List<CrConceptMapping> ctrMappings);

	/**
	 * 根据报告类型和行业获取公司报表模板
	 *
	 * @param reportType
	 * @param industry
	 * @return
	 */
	CrTemplate getByReportType(String reportType, String industry);

	/**
	 * 模板查找：如果根据reportType+templateType没有找到模板，且模板不是手动录入，则尝试使用reportType+templateType='X'查找。
	 * 
	 * @param reportType
	 * @param industry
	 * @return
	 */
	CrTemplate getByReportTypeExtra(String reportType, String industry);

	/**
	 * 获取所有公司报表模板
	 *
	 * @return
	 */
	List<CrTemplate> getAllTemplates(String industry);

	/**
	 * 获取所有公司报表模板
	 *
	 * @return
	 */
	List<CrTemplate> getAllTemplates(String industry, String reportType);

	/**
	 * 根据id获取报表模板
	 *
	 * @return
	 */
	List<CrTemplate> getTemplateById(String value);

	/**
	 * 根据报告类型和行业获取公司报表模板
	 *
	 * @param reportType
	 * @param industry
	 * @param at
	 * @return
	 */
	CrTemplate getByReportTypeAndDate(String reportType, String industry, Date at);

}
