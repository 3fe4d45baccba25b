/*
 * Defines a data extractor that is first configured through setters with a mapping item, scheme,
 * report, parameters, contexts and a database reader, and is then asked for data.
 */
package net.obsavex.cloud.data;

import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.service.report.QViewParams;
import net.obsavex.fusion.data.api.JdbcDataReader;
import net.obsavex.fusion.data.api.SchemeContext;
import net.obsavex.fusion.data.model.ImDataConfig;

import org.springframework.context.ApplicationContext;
import org.xbrl.word.template.mapping.MapItemType;

public interface IDataExtractor {
    void setInfo(MapItemType info);

    void setScheme(SchemeContext scheme);

    void setReport(CrReport sp);

    void setQViewParams(QViewParams params);

    void setReportContext(HtmlReportContext context);

    void setAppContext(ApplicationContext ctx);

    void setDbReader(JdbcDataReader reader);

    /**
     * Returns the data for the given configuration, based on whatever was set beforehand.
     */
    Object getData(ImDataConfig config);
}
