package net.obsavex.cloud.word.service;

import java.io.Serializable;
import java.util.List;

import net.obsavex.cloud.word.model.xdb.Xdb2ReportInfo;

/**
 * Generic over the report type, so implementations can return a subclass of Xdb2ReportInfo.
 */
public interface ReportInfoService<T extends Xdb2ReportInfo> extends BaseServiceI<T> {
	public T getById(Serializable id);

	public List<? extends Xdb2ReportInfo> getAllInfos();

	public List<? extends Xdb2ReportInfo> getAllNoHtml();

	/**
	 * 定期报告信息。
	 * 
	 * @param companyCode
	 * @param reportType
	 * @param reportEndData
	 * @return
	 */
	public List<? extends Xdb2ReportInfo> findByPrimaryKey(final String companyCode, String reportType,
			final String reportEndData);

	/**
	 * 根据公司代码与报告类型分别目录分页查询。
	 * 
	 * @param companyCode
	 * @param reportType
	 * @return
	 */
	public List<? extends Xdb2ReportInfo> find(final String companyCode, final String industry,
			String reportType, String reportName);

	/**
	 * Reports that belong to one validation id.
	 */
	public List<? extends Xdb2ReportInfo> findByValidate(final String validateId);

	/**
	 * 设置根据主键指定的报告对象是否为新报告（暂为简单的更新标志）。此操作不会批改缓存中的报告信息。
	 * 
	 * @param reportId
	 *            公司报告主键。
	 * @return
	 */
	public boolean updateSetIsNew(final String reportId);

	/**
	 * 设置根据主键指定的报告对象是否为新报告（暂为简单的更新标志）。此操作不会批改缓存中的报告信息。
	 * 
	 * @param reportId
	 *            公司报告主键。
	 * @param isNew
	 *            True表明是新报告。
	 * @return
	 */
	public boolean updateSetIsNew(final String reportId, boolean isNew);
	/**
	 * 获取所有支持直接修改、填入html文件的报表
	 * 
	 * @param reportType
	 * @return
	 */
	public List<? extends Xdb2ReportInfo> getAllIntoAble(String reportType);

	/**
	 * Same as the overload above, narrowed to one industry.
	 */
	public List<? extends Xdb2ReportInfo> getAllIntoAble(String reportType, String industry);

	/**
	 * 将 生成 HTML 放入队列
	 */
	public void addWord2HtmlProcessor(final T report);

	/**
	 * overwrite controls whether existing HTML output is regenerated.
	 */
	public void addWord2HtmlProcessor(final T report, final boolean overwrite);
	
	/**
	 * Looks up a report by its content hash code.
	 */
	public T getByMd5Code(String md5Code);
}
