/*
 * Runs an index-value query rather than a stored report. The comma-separated index codes are
 * grouped by index system, and for each system a throwaway document mapping and a page map named
 * "fly" are built from its codes before the inherited execution runs. Company, product and stock
 * identifiers are looked up in the database in initTaskInfo and setup when the caller did not
 * supply them. Documents are neither loaded nor saved; every pass writes into the single
 * ValueDocument held in indexQueryResult.
 */
package net.obsavex.cloud.data;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.html.PageMaps;
import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.fusion.data.api.DataException;
import net.obsavex.fusion.data.api.QueryContext;
import net.obsavex.fusion.data.utils.RowSetDynaWrapper;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.lang3.StringUtils;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.MapItem;
import org.xbrl.word.template.mapping.MapItemType;

public final class IndexApiQuery extends HtmlDataInitializer {
    /**
     * Supplied by IndexQueryBuilder, or created empty by the first loadDocument; shared by all
     * index systems in one run.
     */
    ValueDocument indexQueryResult;
    String companyCode;
    String prodCode2;
    String indexCodes;
    /**
     * Set on each pass of doExecute and handed to the report context by setup.
     */
    private String indexSystemCode;

    /**
     * Package-private: outside this package, instances come from IndexQueryBuilder.build.
     */
    IndexApiQuery(CrReport rep, String dataPath, String templatePath) {
        super(rep, dataPath, templatePath);
        super.indexQuery = true;
    }

    @Override
    protected void initTaskInfo() throws DataException {
        // When the report has no company id, it is looked up by company code; if none is found and
        // the parameters hold no id yet, the company code itself is used as the id.
        queryParams.setCompanyCode(companyCode);
        if (StringUtils.isEmpty(report.getCompId())) {
            RowSetDynaWrapper rdwrapper = dataReader.queryByParams(SQLConstants.COMPANY_ID_SQL, queryParams);
            if (rdwrapper != null && rdwrapper.getRows().size() > 0) {
                DynaBean dbean = rdwrapper.getRows().get(0);
                queryParams.setCompId((String) dbean.get("company_id"));
            } else if (StringUtils.isEmpty(queryParams.getCompId()))
                queryParams.setCompId(companyCode);
        }
        super.initTaskInfo();
    }

    @Override
    protected void setup(QueryContext context) throws DataException {
        // The product code always replaces the parameter's product code, but fills the stock code
        // only when that is empty.
        queryParams.setProdCode(this.prodCode2);
        if (StringUtils.isEmpty(queryParams.getStockCode()))
            queryParams.setStockCode(this.prodCode2);

        // no company code given: resolve company and stock code from the product
        if (StringUtils.isEmpty(companyCode)) {
            String compId = report.getCompId();
            if (StringUtils.isEmpty(report.getCompId())) {
                RowSetDynaWrapper rdwrapper2 = getDataReader().queryByParams("select stock_code, company_id from pof_stock_info where fund_code = :PROD_CODE", queryParams);
                if (rdwrapper2 != null && rdwrapper2.getRows().size() > 0) {
                    DynaBean dbean2 = rdwrapper2.getRows().get(0);
                    String stockCode = (String) dbean2.get("stock_code");
                    compId = (String) dbean2.get("company_id");
                    // An empty stock code, or one equal to the product code, keeps the product
                    // code as stock code; otherwise the looked-up stock code replaces it on both
                    // the report and the parameters.
                    if (StringUtils.isEmpty(stockCode) || StringUtils.equals(stockCode, this.prodCode2)) {
                        report.setStockCode(this.prodCode2);
                        queryParams.setStockCode(this.prodCode2);
                    } else {
                        report.setStockCode(stockCode);
                        queryParams.setStockCode(stockCode);
                    }
                    report.setCompId(compId);
                    queryParams.setCompId(compId);
                }
            } else {
                queryParams.setCompId(compId);
            }
            // Reached from both branches above, so a company id from the report or from the
            // product lookup yields the company code.
            if (!StringUtils.isEmpty(compId)) {
                RowSetDynaWrapper rdwrapper2 = getDataReader().queryByParams("select neeq_code as company_code from cr_company where comp_id = :comp_id", queryParams);
                if (rdwrapper2 != null && rdwrapper2.getRows().size() > 0) {
                    DynaBean dbean2 = rdwrapper2.getRows().get(0);
                    String comp_code = (String) dbean2.get("company_code");
                    queryParams.setCompanyCode(comp_code);
                }
            }
        }
        // Passes on the index system of the pass now running, then continues with the inherited
        // setup.
        context.getReportContext().setIndexSystemCode(indexSystemCode);
        super.setup(context);
    }

    /**
     * Ignores both arguments and returns the shared result document, creating an empty one if the
     * builder passed none.
     */
    protected ValueDocument loadDocument(boolean mapJson, String vdocJson) {
        if (indexQueryResult == null) {
            indexQueryResult = new ValueDocument(null);
        }
        return indexQueryResult;
    }

    /**
     * Hands the document back without writing anything.
     */
    protected ValueDocument saveDocument(ValueDocument vdoc, boolean mapJson, String vdocJson) throws IOException {
        return vdoc;
    }

    public ValueDocument getIndexQueryResult() {
        return indexQueryResult;
    }

    @Override
    protected void doExecute(Connection conn) throws SQLException {
        // For "5-TA1864,5-TA1865,7-X1" this builds {5: [TA1864, TA1865], 7: [X1]}; a part that
        // does not split into exactly two pieces on '-', such as "TA1864" or "5-TA-1", aborts with
        // an SQLException.
        String[] fs = StringUtils.split(indexCodes, ',');
        Map<String, List<String>> idx_codes = new HashMap<String, List<String>>();
        for (String idx : fs) {
            String[] fss = StringUtils.split(idx, '-');
            if (fss.length != 2)
                throw new SQLException("指标代码格式错误：" + idx);
            List<String> codes = idx_codes.get(fss[0]);
            if (codes == null) {
                codes = new ArrayList<String>();
                idx_codes.put(fss[0], codes);
            }
            codes.add(fss[1]);
        }
        // Map order is not fixed, so systems run in no set order; each pass replaces mapping and
        // _pageMaps, and a code repeated within one system gives two map items but one page-map
        // entry.
        for (Map.Entry<String, List<String>> cs : idx_codes.entrySet()) {
            this.indexSystemCode = cs.getKey();
            mapping = new DocumentMapping();
            Set<String> mi_list = new HashSet<String>();
            for (String s : cs.getValue()) {
                MapItemType ii = new MapItem(mapping);
                ii.setName(s);
                mapping.appendChild(ii);
                mi_list.add(s);
            }
            this._pageMaps = new PageMaps();
            _pageMaps.put("fly", mi_list);
            super.doExecute(conn);
        }
    }
}
