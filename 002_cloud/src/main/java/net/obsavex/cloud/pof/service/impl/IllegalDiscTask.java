/*
 * Holds two jobs that do nothing unless systemService.isPrimary() is true, so on other instances
 * they return at once. insert runs five fund-info initialisation and counting steps in a fixed
 * order between start and end log lines. taskJobWaterMark hands the watermark job to the PDF
 * service.
 */
package net.obsavex.cloud.pof.service.impl;

import java.io.IOException;

import net.obsavex.cloud.pof.service.PofStockInfoServiceI;
import net.obsavex.cloud.word.service.ItextPdfServiceI;
import net.obsavex.cloud.word.service.SystemService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class IllegalDiscTask  {
	Logger log = LoggerFactory.getLogger(IllegalDiscTask.class); 

	@Autowired 
	private PofStockInfoServiceI pofStockInfoServiceI;
	@Autowired
    private ItextPdfServiceI itextPdfService;
    @Autowired
    private SystemService systemService;

	public void insert(){
		if(!systemService.isPrimary()) return;
		log.info("披露违规录入开始....");
		// The steps run one after another, and since none is caught here, an exception in one
		// skips the rest and the end log line.
		pofStockInfoServiceI.initDiscViolations();
		pofStockInfoServiceI.initComTrustee();
		pofStockInfoServiceI.initReportCount();
		pofStockInfoServiceI.initStkWithTrustee();
		pofStockInfoServiceI.reportStatusCount();
		log.info("披露违规录入结束....");
	}
    //存水印
    public void taskJobWaterMark() throws IOException {
        if(!systemService.isPrimary()) return;
        itextPdfService.taskJobWaterMark();
    }
}
