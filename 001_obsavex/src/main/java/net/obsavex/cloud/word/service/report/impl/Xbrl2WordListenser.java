/*
 * Callback contract around XBRL-to-Word conversion: two hooks that receive the instance, the HTML
 * report and the processing context, plus a setter for handing in the report service.
 */
package net.obsavex.cloud.word.service.report.impl;

import net.obsavex.cloud.html.validation.HtmlProcessContext;
import net.obsavex.cloud.html.validation.HtmlReport;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.xbrl.core.XbrlInstance;

/**
 * 报告事件监听者，封装了系统启动、报告生成过程中的各种事件。可在此处理与Hibernate Session不相关的业务逻辑。。
 */
public interface Xbrl2WordListenser {
	
	/**
	 * 报告生成结束后，报告文件提交前处理。
	 * 
	 * @param xbrlInstance
	 * @param htmlReport
	 * 
	 */
	void beforeConvert(XbrlInstance xbrlInstance, HtmlReport htmlReport, HtmlProcessContext context);
	
	/**
	 * 报告生成结束前处理。
	 * 
	 * @param xbrlInstance
	 * @param htmlReport
	 * 
	 */
	void afterConvert(XbrlInstance xbrlInstance, HtmlReport htmlReport, HtmlProcessContext context);
	
	/**
	 * Gives the listener the report service it may use inside the hooks.
	 */
	void setReportService(CrReportServiceI crReportService);
}
