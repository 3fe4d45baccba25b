/*
 * Carries a report's classification data as plain strings: the period end, the company code, the
 * report type and the industry. Each field is null until it is set and is stored without any
 * check.
 */
package net.obsavex.cloud.word.model.info;

/**
* @ClassName: AnalyzeWordInfo 
* @Description: 报告分类相关信息
 */
public class AnalyzeWordInfo {
	/** 报告期末**/
	private String reportEndDate;
	/** 公司代码**/
	private String companyCode;	
	/** 报告类型**/
	private String reportType;
	/** 公司行业**/
	private String industry;
	/** 获得报告期末**/
	public String getReportEndDate() {
		// The period end is kept as text, so no date format is enforced here.
		return reportEndDate;
	}
	/** 设置报告期末**/
	public void setReportEndDate(String reportEndDate) {
		this.reportEndDate = reportEndDate;
	}
	/** 获得公司代码**/
	public String getCompanyCode() {
		return companyCode;
	}
	/** 设置公司代码**/
	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}
	/** 获得报告类型**/
	public String getReportType() {
		return reportType;
	}
	/** 设置报告类型**/
	public void setReportType(String reportType) {
		this.reportType = reportType;
	}
	/** 获得公司行业**/
	public String getIndustry() {
		return industry;
	}
	/** 设置公司行业**/
	public void setIndustry(String industry) {
		this.industry = industry;
	}
}
