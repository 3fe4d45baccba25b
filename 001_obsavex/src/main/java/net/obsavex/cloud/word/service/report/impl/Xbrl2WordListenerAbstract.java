/*
 * No-op base implementation of the conversion listener: both hooks do nothing, so a subclass
 * overrides only the hooks it needs and reads the report service from the public field set by
 * setReportService.
 */
package net.obsavex.cloud.word.service.report.impl;

import net.obsavex.cloud.html.validation.HtmlProcessContext;
import net.obsavex.cloud.html.validation.HtmlReport;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.xbrl.core.XbrlInstance;

public class Xbrl2WordListenerAbstract implements Xbrl2WordListenser {

	public CrReportServiceI crReportService;
	

	@Override
	public void beforeConvert(XbrlInstance xbrlInstance,
			HtmlReport htmlReport, HtmlProcessContext context) {
		
		
	}

	@Override
	public void afterConvert(XbrlInstance xbrlInstance,
			HtmlReport htmlReport, HtmlProcessContext context) {
		
		
	}
	
	@Override
	public void setReportService(CrReportServiceI crReportService) {
	
		this.crReportService = crReportService;
	}

}
