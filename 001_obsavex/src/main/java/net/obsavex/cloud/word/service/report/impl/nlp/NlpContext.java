/*
 * Shared state for one NLP pass over a report. It maps concept names to concepts, which addConcept
 * fills in. TextBlock.parse and InlineValue.compile then query that map through hasConcept. It
 * also holds the report dates that InlineValue falls back on, the collected text blocks, and the
 * currency-name map used by the currency parser.
 */
package net.obsavex.cloud.word.service.report.impl.nlp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.xbrl.word.report.XbrlBuilderBase;

import system.xmlmind.util.ArrayUtil;

public class NlpContext {
    private XbrlInstance xbrl;
    /**
     * One name can map to several concepts. addConcept keeps each array non-empty and free of
     * repeats.
     */
    private Map<String, XbrlConcept[]> conceptMap = new HashMap<String, XbrlConcept[]>();
    private List<TextBlock> textBlocks = new ArrayList<TextBlock>();
    private String reportEndDate;
    private String reportStartDate;

    private LevelContext levelContext;

    public LevelContext getLevelContext() {
        return levelContext;
    }

    public void setLevelContext(LevelContext levelContext) {
        this.levelContext = levelContext;
    }

    public String getReportStartDate() {
        // The start date is derived lazily from the end date's first four characters and cached.
        // For example, "2020-06-30" gives "2020-01-01". A later change to the end date does not
        // update the cached start date.
        if (StringUtils.isEmpty(reportStartDate) && !StringUtils.isEmpty(reportEndDate))
            reportStartDate = new StringBuilder(reportEndDate.substring(0, 4)).append("-01-01").toString();
        return reportStartDate;
    }

    public void setReportStartDate(String reportStartDate) {
        this.reportStartDate = reportStartDate;
    }

    public String getReportEndDate() {
        return reportEndDate;
    }

    public void setReportEndDate(String reportEndDate) {
        this.reportEndDate = reportEndDate;
    }

    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    public void addTextBlock(TextBlock textBlock) {
        textBlocks.add(textBlock);
    }

    public XbrlInstance getXbrl() {
        return xbrl;
    }

    public void setXbrl(XbrlInstance xbrl) {
        this.xbrl = xbrl;
    }

    public Map<String, String> getCurrencyMap() {
        return XbrlBuilderBase.getCurrencyChineseCodeMap();
    }

    public boolean hasConcept(String name) {
        return conceptMap.containsKey(name);
    }

    public XbrlConcept[] getConcept(String name) {
        // Returns null for an unknown name.
        return conceptMap.get(name);
    }

    /**
     * 添加概念
     *
     * @param cx
     * @param c
     */
    public void addConcept(String cx, XbrlConcept c) {
        // Null names and concepts are ignored, so the map never holds a null key.
        if (cx == null || c == null)
            return;
        XbrlConcept[] cc = conceptMap.get(cx);
        // The first concept creates a one-element array. A concept already present, by equals, is
        // skipped; any other is appended into a new array.
        if (cc == null)
            conceptMap.put(cx, new XbrlConcept[]{c});
        else if (!ArrayUtils.contains(cc, c))
            conceptMap.put(cx, (XbrlConcept[]) ArrayUtil.append(cc, c, XbrlConcept.class));
    }
}
