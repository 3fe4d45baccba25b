/*
 * Declares a data builder for HTML report pages that is configured through setters before use.
 * Callers supply the page maps, document mapping, page id, query parameters, service holder,
 * Spring application context, extractor and three auto-calculate rule services. Afterwards it
 * exposes a query result, a data session and a page-completion map from string keys to integers.
 */
package net.obsavex.cloud.word.service.report;

import java.util.Map;

import net.obsavex.cloud.html.PageMaps;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.fusion.data.service.ImDtsRuleAutoCalculateElementsService;
import net.obsavex.fusion.data.service.ImDtsRuleAutoCalculatePreconditionsService;
import net.obsavex.fusion.data.service.ImDtsRuleAutoCalculateService;

import org.springframework.context.ApplicationContext;
import org.xbrl.word.template.mapping.DocumentMapping;

/**
 * Class name: IHtmlDataBuilder <br>
 * Description: Html 底层读取数据等接口 <br>
 * Remark:  <br>
 */
public interface IHtmlDataBuilder {

    void setPageMaps(PageMaps pageMaps);

    void setMapping(DocumentMapping mapping);

    void setPageId(String pageId);

    void setParams(QViewParams params);

    void setLoadTemplateCellValue(boolean isCreate);

    Map<String, Integer> getPageComplete();

    void setReportServiceHolder(ReportServiceHolder scriptService);

    void setApplicationContext(ApplicationContext applicationContext);

    Object getQueryResult();

    Object getDataSession();

    /**
     * Points the builder at a report, together with that report's data path and template path.
     */
    void reset(CrReport report, String dataPath, String tempPath);

    void setExtractor(Object extractor);

    void setAcService(ImDtsRuleAutoCalculateService acService);

    void setAcEleService(ImDtsRuleAutoCalculateElementsService acEleService);

    void setAcPreService(ImDtsRuleAutoCalculatePreconditionsService acPreService);
}
