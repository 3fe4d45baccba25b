/*
 * Gives access to commonly used service objects: the report and schedule services, the Word
 * service and the HTML report processor.
 */
package net.obsavex.cloud.word.service.report;

import net.obsavex.cloud.word.service.WordService;
import net.obsavex.cloud.word.service.report.impl.HtmlReportProcessor;

/**
 * 保存一些常用工作对象
 *
 */
public interface ReportServiceHolder {

	CrReportServiceI getReportService();

	CrReportScheduleServiceI getScheduleService();

	WordService getWordService();

	HtmlReportProcessor getHtmlReportProcessor();

}
