/*
 * Carries the inputs and options for one comparison of two XBRL instances. It holds the two
 * instances and their preprocessors, the display captions, filters by concept name and by fact id,
 * the key-subject mode, the primary items for each tuple, and output file names. Most members are
 * plain accessors. A few getters supply defaults instead of null: the comparison type falls back
 * to Simple, empty captions fall back to fixed Chinese text, and the key mode is never null.
 */
package net.obsavex.cloud.xbrl.compare.deprecated;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlPreprocessor;

import org.apache.commons.lang.StringUtils;

import system.qizx.api.QName;

public class CompareContext {

    private String outputFileName;
    private String copyPathOutPutFileName;
    private XbrlCmpType cmpType;
    private XbrlPreprocessor v1Preprocessor;
    private XbrlPreprocessor v2Preprocessor;
    /**
     * Boxed Boolean, so it is null until set; readers must handle the unset state.
     */
    private Boolean onlyCompareNumericItems; //只对比数字型项目
    /**
     * Concept names excluded from comparison; when whiteConcepts is non-empty, only listed
     * concepts are compared.
     */
    private List<String> ignoreConcepts; // 要忽略对比的概念
    private List<String> whiteConcepts; // 对比的概念,若此项不为空，则不会对比不在此列表中的概念
    private String linkToV1Function;
    private String linkToV2Function;
    private XbrlInstance v1Xbrl;
    private XbrlInstance v2Xbrl;
    private String v1Caption;
    private String v2Caption;

    /**
     * Fact ids for the v1 and v2 sides, kept as separate sets; the black sets below list facts to
     * skip.
     */
    private Set<String> v1WhiteFactIDs; // 若设置了v1白名单，则仅算白名单内的
    private Set<String> v2WhiteFactIDs; // 若设置了v2白名单，则仅算白名单内的
    private boolean specified = false;// 是否只对比重大科目的子树
    private boolean ignorePureShareUnit = false;  // 对比时是否忽略只包含基本股票单位的值 Pure
    private boolean minPrecision = false;  // 按照小数位最少值对比

    private Set<String> v1BlackFactIDs; // 忽略的fact
    private Set<String> v2BlackFactIDs;

    /**
     * Starts as No and the setter maps null to No, so getCmpKeyType never returns null.
     */
    private CmpKeyType cmpKeyType = CmpKeyType.No;


    /**
     * Maps a tuple concept to the item concepts that identify its rows. It stays null until
     * addTuplePrimaryItems or the setter supplies a map.
     */
    private Map<QName, QName[]> tuplePrimaryItems;
    private String reportEndDate;
    private String reportType;

    public String getCopyPathOutPutFileName() {
        return copyPathOutPutFileName;
    }

    public void setCopyPathOutPutFileName(String copyPathOutPutFileName) {
        this.copyPathOutPutFileName = copyPathOutPutFileName;
    }

    public XbrlPreprocessor getV1Preprocessor() {
        return v1Preprocessor;
    }

    public void setV1Preprocessor(XbrlPreprocessor v1Preprocessor) {
        this.v1Preprocessor = v1Preprocessor;
    }

    public XbrlPreprocessor getV2Preprocessor() {
        return v2Preprocessor;
    }

    public void setV2Preprocessor(XbrlPreprocessor v2Preprocessor) {
        this.v2Preprocessor = v2Preprocessor;
    }

    public XbrlCmpType getCmpType() {
        // Null is reported as Simple, so Unkown or Presentation are returned only when set
        // explicitly.
        return (cmpType == null) ? XbrlCmpType.Simple : cmpType;
    }

    public void setCmpType(XbrlCmpType cmpType) {
        this.cmpType = cmpType;
    }

    public List<String> getWhiteConcepts() {
        return whiteConcepts;
    }

    public void setWhiteConcepts(List<String> whiteConcepts) {
        this.whiteConcepts = whiteConcepts;
    }

    public Set<String> getV1WhiteFactIDs() {
        return v1WhiteFactIDs;
    }

    public void setV1WhiteFactIDs(Set<String> v1WhiteFactIDs) {
        this.v1WhiteFactIDs = v1WhiteFactIDs;
    }

    public Set<String> getV2WhiteFactIDs() {
        return v2WhiteFactIDs;
    }

    public void setV2WhiteFactIDs(Set<String> v2WhiteFactIDs) {
        this.v2WhiteFactIDs = v2WhiteFactIDs;
    }

    public Set<String> getV1BlackFactIDs() {
        return v1BlackFactIDs;
    }

    public void setV1BlackFactIDs(Set<String> v1BlackFactIDs) {
        this.v1BlackFactIDs = v1BlackFactIDs;
    }

    public Set<String> getV2BlackFactIDs() {
        return v2BlackFactIDs;
    }

    public void setV2BlackFactIDs(Set<String> v2BlackFactIDs) {
        this.v2BlackFactIDs = v2BlackFactIDs;
    }

    public String getV1Caption() {
        // isEmpty treats null and "" alike, so both give the default caption; the v2 caption
        // follows the same rule.
        return StringUtils.isEmpty(v1Caption) ? "基准数据" : v1Caption;
    }

    public void setV1Caption(String v1Caption) {
        this.v1Caption = v1Caption;
    }

    public String getV2Caption() {
        return StringUtils.isEmpty(v2Caption) ? "需要核对的数据" : v2Caption;
    }

    public void setV2Caption(String v2Caption) {
        this.v2Caption = v2Caption;
    }

    public XbrlInstance getV1Xbrl() {
        return v1Xbrl;
    }

    public void setV1Xbrl(XbrlInstance v1Xbrl) {
        this.v1Xbrl = v1Xbrl;
    }

    public XbrlInstance getV2Xbrl() {
        return v2Xbrl;
    }

    public void setV2Xbrl(XbrlInstance v2Xbrl) {
        this.v2Xbrl = v2Xbrl;
    }

    public String getOutputFileName() {
        return outputFileName;
    }

    public void setOutputFileName(String outputFileName) {
        this.outputFileName = outputFileName;
    }

    public Boolean getOnlyCompareNumericItems() {
        return onlyCompareNumericItems;
    }

    public void setOnlyCompareNumericItems(Boolean onlyCompareNumericItems) {
        this.onlyCompareNumericItems = onlyCompareNumericItems;
    }

    public List<String> getIgnoreConcepts() {
        return ignoreConcepts;
    }

    public void setIgnoreConcepts(List<String> ignoreConcepts) {
        this.ignoreConcepts = ignoreConcepts;
    }

    public String getLinkToV1Function() {
        return linkToV1Function;
    }

    public void setLinkToV1Function(String linkToV1Function) {
        this.linkToV1Function = linkToV1Function;
    }

    public String getLinkToV2Function() {
        return linkToV2Function;
    }

    public void setLinkToV2Function(String linkToV2Function) {
        this.linkToV2Function = linkToV2Function;
    }

    public CmpKeyType getCmpKeyType() {
        return cmpKeyType;
    }

    public void setCmpKeyType(CmpKeyType cmpKeyType) {
        this.cmpKeyType = (cmpKeyType == null) ? CmpKeyType.No : cmpKeyType;
    }

    public Map<QName, QName[]> getTuplePrimaryItems() {
        return tuplePrimaryItems;
    }

    /**
     * Accessors for the specified flag keep the spelling "Spedified" in their names.
     */
    public boolean isSpedified() {
        return specified;
    }

    public void setSpedified(boolean spedified) {
        this.specified = spedified;
    }

    public boolean isIgnorePureShareUnit() {
        return ignorePureShareUnit;
    }

    public void setIgnorePureShareUnit(boolean ignorePureShareUnit) {
        this.ignorePureShareUnit = ignorePureShareUnit;
    }

    public boolean isMinPrecision() {
        return minPrecision;
    }

    public void setMinPrecision(boolean minPrecision) {
        this.minPrecision = minPrecision;
    }

    public void setTuplePrimaryItems(Map<QName, QName[]> tuplePrimaryItems) {
        this.tuplePrimaryItems = tuplePrimaryItems;
    }

    public void addTuplePrimaryItems(QName tuple, QName[] items) {
        // A null tuple or null items array is ignored silently; adding a tuple again replaces its
        // earlier array.
        if (tuple == null || items == null) return;
        if (tuplePrimaryItems == null) {
            tuplePrimaryItems = new HashMap<QName, QName[]>();
        }
        // Stores the caller's array without copying it.
        tuplePrimaryItems.put(tuple, items);
    }

    public String getReportEndDate() {
        return reportEndDate;
    }

    public void setReportEndDate(String reportEndDate) {
        this.reportEndDate = reportEndDate;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }
}
