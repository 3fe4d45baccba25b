package net.obsavex.cloud.word.service.report.impl;

import java.io.IOException;
import java.util.Map;
import net.obsavex.xbrl.api.UnitsRegistryPlugin;

import org.apache.commons.collections4.map.LRUMap;
import org.apache.log4j.Logger;
import org.xbrl.word.common.Response;
import org.xbrl.word.common.util.IniReader;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;

public class CommitReportProcessorV5 extends HtmlReportSubProcessor {

  // 按配置缓存单位注册插件，最多保留 3 个
  private final Map<IniReader, UnitsRegistryPlugin> unitsRegistryCache = new LRUMap(3);

  private static final QName REPORT_FILES_QNAME = IQName.get("http://www.sse.com.cn/cbm", "reportFiles");
  private static final Logger logger = Logger.getLogger(CommitReportProcessorV5.class);
  private HtmlProcessReportImport reportImport;

  public CommitReportProcessorV5(HtmlReportProcessor topProcessor) {
    super(topProcessor);
  }

  @Override
  public Response build(HtmlProcessRequest arg) throws IOException {
    HtmlProcessResponse reps = new HtmlProcessResponse();
    // 实例ID
    String uuid = arg.getHandle();
    // A missing or empty handle ends the request at once and returns a response with no handle and
    // no processing.
    if (uuid == null || "".equals(uuid)) {
      logger.error("uuid of request is empty");
      return reps;
    } else {
      reps.setHandle(uuid);
    }
    // Each flag counts only when its meta value is exactly "true", so a missing value, "TRUE" or
    // "1" reads as false.
    boolean isBatchOpr = "true".equals(arg.getMetaValue("isBatchOpr"));// 是否批量处理
    // Flags are checked in a fixed order: batch, then export, then tax validation, with Excel
    // import as the fallback. Only the first flag set to "true" runs, so a request with several
    // set does only the earliest.
    if (isBatchOpr) {

      // 批量处理接口
      logger.debug("批量处理接口 - " + uuid + " - VDH V5 - " + "开始");
      this.batchProcessReports(arg);// 批量处理
      logger.debug("批量处理接口 - " + uuid + " - VDH V5 - " + "结束");

    } else {

      boolean isExportReport = "true".equals(arg.getMetaValue("isReportValidateExport"));// 是否取数建报
      if (isExportReport) {
        logger.debug("取数建报接口 - " + uuid + " - VDH V5 - " + "开始");
        this.exportReport(arg);// 取数建报
        logger.debug("取数建报接口 - " + uuid + " - VDH V5 - " + "结束");
      } else {

        boolean isTaxValidExport = "true".equals(arg.getMetaValue("isTaxValidateAndExport"));
        if (isTaxValidExport) {
          logger.debug("纳税申报表校验导出接口 - " + uuid + " - VDH V5 - " + "开始");
          this.commitReport2(arg);
          logger.debug("纳税申报表校验导出接口 - " + uuid + " - VDH V5 - " + "结束");
        } else {

          // excel导入接口
          logger.debug("Excel导入建报接口 - " + uuid + " - VDH V5 - " + "开始");
          this.commitReport(arg);
          logger.debug("Excel导入建报接口 - " + uuid + " - VDH V5 - " + "结束");

        }
      }
    }

    // The response carries only the handle set above, never results from the chosen branch.
    return reps;
  }

}
