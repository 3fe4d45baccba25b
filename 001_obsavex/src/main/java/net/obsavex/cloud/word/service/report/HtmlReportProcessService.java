/*
 * Declares the operations behind HTML report pages. They validate and save page data, import and
 * export a report as XBRL, Excel, Word or raw data, convert between formats and load data into the
 * database. Most operations take a report id or gather name plus a free-form parameter map. Most
 * return an HtmlValidateResult, which carries a JSON result, an ajax message, an error count and a
 * validation result back to the caller.
 */
package net.obsavex.cloud.word.service.report;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Map;

import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.service.BaseServiceI;
import net.obsavex.xbrl.db.storage.Db2ExcelResponse;

import org.xml.sax.InputSource;

/**
 * HTML报表加载、保存、校验
 */
public interface HtmlReportProcessService extends BaseServiceI<CrReport> {

    /**
     * reload并校验html报表数据
     */
    HtmlValidateResult validate(String reportId, String pageId, String module) throws IOException;

    /**
     * 校验html报表数据并保存html
     */
    HtmlValidateResult saveValidate(String reportId, String pageId, String module) throws IOException;

    /**
     * Reads its source through a SAX InputSource. It is one of the few operations that does not
     * return an HtmlValidateResult; it returns a Db2ExcelResponse.
     */
    Db2ExcelResponse saveDb2Excel(InputSource is, Map<String, Object> params);

    /**
     * validate, saveValidate, the two ajax validators and commitPost declare IOException. The
     * export, import and conversion methods below declare no checked exceptions.
     */
    HtmlValidateResult ajaxValidate(String reportId, String pageId, String gatherValue, Map<String, Object> params) throws IOException;

    HtmlValidateResult ajaxValidateNeeq(String reportId, String pageId, String gatherName, Map<String, Object> params) throws IOException;

    HtmlValidateResult commitPost(String reportId, Map<String, Object> params) throws IOException;

    HtmlValidateResult ajaxExportXbrl(String reportId, String gatherName, Map<String, Object> params);

    HtmlValidateResult ajaxExportReportData(String reportId, String gatherName, Map<String, Object> params);

    HtmlValidateResult ajaxExportWord(String reportId, String gatherName, String fileType, Map<String, Object> params);

    HtmlValidateResult ajaxImport(String reportId, String pageId, String gatherName, Map<String, Object> params);

    HtmlValidateResult ajaxExportExcel(String reportId, String gatherName, Map<String, Object> params);

    /**
     * Unlike the map-based methods, takes every input as a separate string argument together with
     * the active report object.
     */
    HtmlValidateResult ajaxImportORCreateReport(String flag, String xbrlPath, String coreVersion, String curReportId, String cpCode, String foundType,
                                                CrReport activeReport);

    HtmlValidateResult ajaxConvertImportExcel(JSONObject param);

    HtmlValidateResult ajaxCreateHtml(String flag, String reportId, String gatherName, String ExcelPath, String serverPath, String module, CrReport activeReport);

    /**
     * Html导出XBRL.
     *
     * @param reportId 根据id查询实体
     * @param pageId   页码
     * @param params   存放参数
     * @return the html validate result
     */
    HtmlValidateResult ajaxExportExcelByXbrl(String reportId, final String pageId, Map<String, Object> params);

    HtmlValidateResult ajaxImportValidate2DB(String reportId, String req, Map<String, Object> params);

    HtmlValidateResult ajaxBuildOfficeData(String pageId, Map<String, Object> params);

    /**
     * Returns nothing, so callers get no result object describing how it went.
     */
    void ajaxDone(String gatherName, final String runVersionId);

    HtmlValidateResult ajaxConvertXbrl(String flag, String gatherName, Map<String, Object> params);

    HtmlValidateResult ajaxXbrl2DB(String foundType, Map<String, Object> params);
}
