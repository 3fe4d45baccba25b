/*
 * Holds the service references that a processor needs, filled in through setters.
 * DefaultDirectFileProcessor calls getWordService in its constructor to obtain the server context,
 * so wordService must be set before the pack is passed in. serverDirectService must be set before
 * any request is processed, because process calls it directly. The other services are only stored
 * here and handed out on request.
 */
package net.obsavex.cloud.direct.server.processor;

import net.obsavex.cloud.direct.server.service.ServerDirectServiceI;
import net.obsavex.cloud.pof.service.PofStockInfoServiceI;
import net.obsavex.cloud.word.service.WordService;
import net.obsavex.cloud.word.service.report.CrCompanyServiceI;
import net.obsavex.cloud.word.service.report.CrReportServiceI;

public class ServicePack {
  private CrReportServiceI reportService;
  private WordService wordService;
  private CrCompanyServiceI companyService;
  private PofStockInfoServiceI pofStockInfoService;
  private ServerDirectServiceI serverDirectService;

  public ServerDirectServiceI getServerDirectService() {
    return serverDirectService;
  }

  public void setServerDirectService(ServerDirectServiceI serverDirectService) {
    this.serverDirectService = serverDirectService;
  }

  public CrReportServiceI getReportService() {
    return reportService;
  }

  public void setReportService(CrReportServiceI reportService) {
    this.reportService = reportService;
  }

  public WordService getWordService() {
    return wordService;
  }

  public void setWordService(WordService wordService) {
    this.wordService = wordService;
  }

  public CrCompanyServiceI getCompanyService() {
    return companyService;
  }

  public void setCompanyService(CrCompanyServiceI companyService) {
    this.companyService = companyService;
  }

  public PofStockInfoServiceI getPofStockInfoService() {
    return pofStockInfoService;
  }

  public void setPofStockInfoService(PofStockInfoServiceI pofStockInfoService) {
    this.pofStockInfoService = pofStockInfoService;
  }
}
