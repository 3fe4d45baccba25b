/*
 * Exports a stored report to an Excel file. It loads the report and refreshes its page content,
 * then gathers each distinct template page's data, either from the database or from per-page JSON
 * files. It loads the template, mapping and ini config from the template folder and builds an
 * HtmlReport with a ReportSetting. Validation in an HtmlProcessContext yields an XBRL instance,
 * which ExcelBridge writes through the folder's Normal.xlsx into the output file. A failure while
 * loading template resources returns an error response at once; export failures set the error on
 * the response that is returned at the end.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.transform.stream.StreamResult;

import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.cloud.html.validation.HtmlPage;
import net.obsavex.cloud.html.validation.HtmlProcessContext;
import net.obsavex.cloud.html.validation.HtmlReport;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.model.report.ITemplatePage;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.excel.ExcelBridge;

import org.apache.commons.lang.StringUtils;
import org.xbrl.word.common.Response;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;

/**
 * Subprocessor that uses the owner's services through this.processor, plus the services and
 * loaders inherited from HtmlReportSubProcessor.
 */
public class CommitReportProcessorV6 extends HtmlReportSubProcessor {
    public CommitReportProcessorV6(HtmlReportProcessor owner) {
        super(owner);
    }

    @Override
    public Response build(HtmlProcessRequest request) throws Exception {
        ExcelBridge bridge = new ExcelBridge();
        HtmlProcessResponse response = new HtmlProcessResponse();
        response.setHandle(request.getHandle());
        //准备数据
        String reportId = request.getReportId();
        //成品仓库的实例标识
        CrReport report = this.processor.getReportService().getById(reportId);
        //刷新分页的数据内容
        this.processor.updatePageContent(report);

        CrTemplate tpl = report.getTemplateId();
        Date endDate = report.getEndDate();

        String reportType = tpl.getReportType().getId();
        //模板所在路径
        String folder = getTemplatePath(report);
        //报告数据所在路径
        String tplPath = request.getMetaValue("dataPath");
        // The "dataPath" meta value overrides the report's default data folder, which holds the
        // attachments, the page JSON files and the tmp output folder.
        if (StringUtils.isEmpty(tplPath)) {
            tplPath = getDataPath(report);
        }

        HtmlReport htmlReport = new HtmlReport();
        //处理附件
        htmlReport.setAttachedFiles(this.reportService.getAttachedFiles(reportId, tplPath));
        List<ITemplatePage> pages = this.processor.findTemplatePages(tpl.getId());
        // Pages that share a pageId are loaded only once, and empty ids are skipped; for example,
        // page ids A, A and "" yield one page A.
        Set<String> cache = new HashSet<String>();
        //加载各分页的数据（数据库或JSON文件）
        for (ITemplatePage page : pages) {
            String pageId = page.getPageId();
            if (StringUtils.isEmpty(pageId) || cache.contains(pageId)) continue;
            cache.add(pageId);

            String fileName = StorageGate.makePath(tplPath, pageId + ".json");
            // With database storage every distinct page is added; with file storage only pages
            // whose <pageId>.json exists are added, so a missing file drops that page.
            if (reportService.isDbStorage(report)) {
                HtmlPage htmlPage = new HtmlPage();
                htmlPage.setReportId(reportId);
                htmlPage.setPageId(pageId);
                htmlPage.setDataPath(tplPath);

                htmlPage.setDocument(this.reportService.getDataFromDb(report, pageId));
                htmlReport.getPages().add(htmlPage);
            }
            else if ((new File(fileName)).exists()) {
                HtmlPage htmlPage = new HtmlPage();
                htmlPage.setReportId(reportId);
                htmlPage.setPageId(pageId);
                htmlPage.setDataPath(tplPath);

                // The JSON file is read with the report's password token.
                htmlPage.setDocument(ValueDocument.fromJsonFile(
                        report.createPasswdToken(), fileName));
                htmlReport.getPages().add(htmlPage);
            }
        }

        //加载模板及其他资源
        XmtTemplate xmtTemplate = null;
        DocumentMapping mapping = null;
        IniReader tplConfig = null;
        // All three resources must load and the ini sync must succeed; any exception returns ERR
        // before the taxonomy is loaded or validation runs.
        try {
            xmtTemplate = this
                    .loadTemplate(StorageGate.makePath(folder, "Normal_tpl.xml"));
            mapping = this.loadMapping(StorageGate.makePath(folder, "Normal.map"));
            tplConfig = this.loadTemplateConfig(StorageGate.makePath(folder, "template.ini"));

            this.syncFromTemplateIni(tplConfig, mapping);
        } catch (Exception e) {
            response.setHandle(request.getHandle());
            response.setCode(HtmlProcessResponse.ERR);
            response.setMessage("未能生成导出文件!" + e.getMessage());
            return response;
        }

        htmlReport.setMapping(mapping);
        htmlReport.setTemplate(xmtTemplate);

        // The taxonomy is located from the template instance's active DTS office schema together
        // with the ini config.
        TaxonomySet taxonomySet = this.loadTaxonomy(xmtTemplate.getInstance()
                .getActiveDts().getOfficeSchema(), tplConfig);
        htmlReport.setTaxonomySet(taxonomySet);

        //reportSetting
        ReportSetting setting = new ReportSetting();
        // java.sql.Date.toString renders the date in yyyy-mm-dd form.
        setting.setReportEndDate((new java.sql.Date(endDate.getTime())).toString());
        Date firstSeasonEndDate = this.reportService.getReportStartDate(report.getId(), report.getTaskId());
        // The start date is set only when the service returns one; otherwise it stays unset.
        if(firstSeasonEndDate!=null)
            setting.setReportStartDate((new java.sql.Date(firstSeasonEndDate.getTime())).toString());
        setting.setReportType(reportType);

        String code = report.getStockCode();
        CrCompany comp = null;
        if (!StringUtils.isEmpty(report.getCompId())) {
            comp = this.companyService.getById(report.getCompId());
        }

        // The identifier falls back from the stock code to the company's NEEQ code when a company
        // was loaded, and otherwise to null.
        if (StringUtils.isEmpty(code)) {
            code = comp != null ? comp.getNeeqCode() : null;
        }
        setting.setDefaultIdentifier(code);//股票代码
        setting.setDefaultScheme(xmtTemplate.getInstance().getContexts().scheme);
        htmlReport.setReportSetting(setting);

        //校验过程
        HtmlProcessContext processContext = new HtmlProcessContext();
        processContext.setXdbParams(this.getXdbParams(tpl, report));
        processContext.setTemplatePath(folder);
        processContext.setRuleLevelCenter(this.getRuleLevelCenter());
        processContext.setOfficalTaxonomySet(taxonomySet);
        processContext.setReport(htmlReport);
        // The prefix match is case-sensitive: "ZG01" enables empty tuples, "zg01" does not, and a
        // null type is skipped.
        if (setting.getReportType() != null && setting.getReportType().startsWith("ZG")) {
            processContext.setOutputEmptyTuple(true);
        }

        htmlReport.validateReportAsync(processContext);

        XbrlInstance xi = processContext.getInstance();
        // A null instance sets the error state and a message saying the report may have no content
        // yet.
        if (xi == null) {
            //提示检验失败
            response.setHandle(request.getHandle());
            response.setError();
            response.setMessage("未能生成导出文件! 可能原因：报告尚未填写任何内容。");
        }
        //生成excel文件
        String tplFile = StorageGate.makePath(folder, "Normal.xlsx");
        FileOutputStream out = null;
        try {
            String tempHandle = request.getHandle();
            // mkdir creates only the last level, so the data path itself must already exist.
            String subPath = tplPath.concat(File.separator).concat("tmp"); //临时存放目录
            File path = new File(subPath);
            if (!path.exists())
                path.mkdir();
            //可通过outFile参数指定输出文件
            String targetFile = request.getMetaValue("outFile");
            if (StringUtils.isEmpty(targetFile)) {
                targetFile = tplPath.concat(File.separator).concat("tmp").concat(File.separator)
                        .concat(tempHandle + ".xlsx");
            }
            File fout = new File(targetFile);
            out = new FileOutputStream(fout);
            javax.xml.transform.stream.StreamResult result = null;
            //默认输出流转文件流
            result = new javax.xml.transform.stream.StreamResult();
            result.setOutputStream(out);

            // ExcelBridge takes its own ReportSetting type, filled with the same identifier and
            // scheme and the end date in short form.
            net.obsavex.xbrl.excel.ReportSetting rs = new net.obsavex.xbrl.excel.ReportSetting();
            rs.setDefaultIdentifier(code);//股票代码
            rs.setDefaultScheme(xmtTemplate.getInstance().getContexts().scheme);
            rs.setReportEndDate(DateUtil.toShortDate(report.getEndDate()));
            bridge.setReportSetting(rs);

            bridge.toExcel(xi, tplFile, result);
        } catch (Throwable e1) {
            e1.printStackTrace();
            response.setError();
            response.setMessage("未能生成导出文件! 可能原因：报告尚未填写任何内容。");
            response.setHandle(request.getHandle());
        } finally {
            // The stream is closed whether or not the export succeeded; close failures are only
            // printed.
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return response;
    }

}
