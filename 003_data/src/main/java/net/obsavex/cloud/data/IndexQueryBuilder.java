/*
 * Collects the inputs of an index-value query (index codes, organisation and product codes, report
 * type, end date and company id) and turns them into an IndexApiQuery. Report type, end date and
 * company id are stored directly on an internal CrReport, while the codes stay in fields until
 * build copies them onto the query. Values in the optional JSON params override these fields at
 * build time.
 */
package net.obsavex.cloud.data;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.util.Date;

import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.service.report.QViewParams;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class IndexQueryBuilder {

    /**
     * Created in the constructor, so the getters and setters backed by the report never meet a
     * null report; build hands this same object to the query.
     */
    private CrReport report;
    private String orgCode;
    private String prodCode;
    private String indexCodes;
    private JSONObject params;
    private ValueDocument valueDocument;

    public IndexQueryBuilder() {
        report = new CrReport();
    }

    public ValueDocument getValueDocument() {
        return valueDocument;
    }

    /**
     * <p>
     * 指标值上下文
     * </p>
     */
    public void setValueDocument(ValueDocument valueDocument) {
        this.valueDocument = valueDocument;
    }

    public JSONObject getParams() {
        return params;
    }

    public void setParams(JSONObject params) {
        this.params = params;
    }

    public String getReportType() {
        return report.getReportType();
    }

    public void setReportType(String value) {
        report.setReportType(value);
    }

    public String getOrgCode() {
        return orgCode;
    }

    /**
     * <p>
     * 指标值对应的公司代码
     * </p>
     */
    public void setOrgCode(String value) {
        orgCode = value;
    }

    public String getCompanyId() {
        return report.getCompId();
    }

    public void setCompanyId(String compId) {
        report.setCompId(compId);
    }

    public String getProdCode() {
        return prodCode;
    }

    /**
     * <p>
     * 指标值对应的产品代码
     * </p>
     */
    public void setProdCode(String stockCode) {
        this.prodCode = stockCode;
    }

    public Date getReportEndDate() {
        return report.getEndDate();
    }

    public void setReportEndDate(Date value) {
        report.setEndDate(value);
    }

    /**
     * Only 10-character "yyyy-MM-dd" and 8-character "yyyyMMdd" strings are parsed; any other
     * length sets the end date to null instead of failing.
     */
    public void setReportEndDate(String value) throws ParseException {
        Date d = null;
        if (value.length() == 10)
            d = DateUtils.parseDate(value, "yyyy-MM-dd");
        else if (value.length() == 8)
            d = DateUtils.parseDate(value, "yyyyMMdd");
        report.setEndDate(d);
    }

    public String getIndexCodes() {
        return indexCodes;
    }

    /**
     * <p>
     * 必须项，至少包含一个指标代码，多个指标代码用英文逗号分隔，如：5-TA1864,5-TA1865
     * 指标代码由指标体系代码-指标代码组成。
     * </p>
     */
    public void setIndexCodes(String indexCodes) {
        this.indexCodes = indexCodes;
    }

    /**
     * Reads "index-code" and, under "default-params", "prod-code", "org-code" and "end-date"; each
     * overrides the current value only when non-empty, and an unparsable end date becomes an
     * IllegalArgumentException.
     */
    public IndexApiQuery build() {
        if (this.params != null) {
            String indexCodes = this.params.getString("index-code");
            if (!StringUtils.isEmpty(indexCodes))
                this.indexCodes = indexCodes;
            JSONObject def = this.params.getJSONObject("default-params");
            if (def != null) {
                String prodCode = def.getString("prod-code");
                if (!StringUtils.isEmpty(prodCode))
                    this.prodCode = prodCode;
                String orgCode = def.getString("org-code");
                if (!StringUtils.isEmpty(orgCode))
                    this.orgCode = orgCode;
                String endDate = def.getString("end-date");
                if (!StringUtils.isEmpty(endDate))
                    try {
                        this.setReportEndDate(endDate);
                    } catch (ParseException e) {
                        throw new IllegalArgumentException("数据时期(end-date)设置错误：" + endDate);
                    }
            }
        }
        // Index codes are the one required input, checked after the JSON override; a null or empty
        // report type is set to "".
        if (StringUtils.isEmpty(this.indexCodes))
            throw new IllegalArgumentException("指标代码未设置");
        if (StringUtils.isEmpty(this.report.getReportType()))
            this.report.setReportType("");
        // The query gets empty data and template paths.
        IndexApiQuery context = new IndexApiQuery(this.report, "", "");
        context.prodCode2 = this.prodCode;
        context.indexCodes = this.indexCodes;
        context.companyCode = this.orgCode;
        // The caller's document, possibly null, becomes the query's result document.
        context.indexQueryResult = this.valueDocument;
        QViewParams qp = new QViewParams();
        qp.setReportType(this.getReportType());
        // The stock code is read from the report, on which this builder sets no stock code itself.
        qp.setStockCode(this.report.getStockCode());
        qp.setReportEndDate(this.getReportEndDate());
        qp.setCompId(this.getCompanyId());
        qp.setStockId(this.report.getStockCode());
        context.setParams(qp);
        return context;
    }
}
