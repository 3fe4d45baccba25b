package net.obsavex.cloud.direct.server.service;

import java.util.Date;

import net.obsavex.cloud.direct.server.processor.ErrorContext;
import net.obsavex.cloud.pof.model.PofStockInfo;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrReport;

/**
 * 获取产品（如是新报告，则生成）
 * 
 *
 */
public interface ReportBuilderServiceI {

	/**
	 * 报告初始化处理
	 * @param company		私募机构
	 * @param stockInfo		私募产品
	 * @param reportType	报告类型
	 * @param reportEndDate	报告截止日期
	 * @return				生成的新报告
	 */
	public CrReport initReport(CrCompany company, PofStockInfo stockInfo, String reportType, Date reportEndDate, ErrorContext context)  throws Exception;

}
