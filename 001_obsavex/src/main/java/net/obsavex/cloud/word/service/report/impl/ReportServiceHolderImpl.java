/*
 * Spring service that hands out the report, schedule and word services and the HTML report
 * processor from a single bean. The report service is injected lazily, while the processor is
 * fetched from the word service's server on each call.
 */
package net.obsavex.cloud.word.service.report.impl;

import net.obsavex.cloud.word.service.WordService;
import net.obsavex.cloud.word.service.report.CrReportScheduleServiceI;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.ReportServiceHolder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class ReportServiceHolderImpl implements ReportServiceHolder {

    @Autowired
    @Lazy
    private CrReportServiceI reportService;
    @Autowired
    private CrReportScheduleServiceI scheduleService;
    @Autowired
    private WordService wordService;

    @Override
    public CrReportServiceI getReportService() {
        return this.reportService;
    }

    @Override
    public CrReportScheduleServiceI getScheduleService() {
        return this.scheduleService;
    }

    @Override
    public WordService getWordService() {
        return this.wordService;
    }

    /**
     * Nothing is stored here, so each call returns whatever processor the server holds at that
     * moment.
     */
    @Override
    public HtmlReportProcessor getHtmlReportProcessor() {
        return getWordService().getServer().getHtmlReportProcessor();
    }

}
