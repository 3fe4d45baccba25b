/*
 * Fills computed values into the controls of a report's HTML pages. process loads the calculation
 * rules for the report's template and report type, indexes the report pages by page id, and
 * expands each rule per mapped concept item and scenario. For each target control it reads the
 * operand controls, combines their values with computeValue, and writes the scaled, formatted
 * result, recording every page it touches. A per-template-directory MappingCacheValue holds both
 * the TemplateRuler for each report type and the PageMaps read from Normal.page. The
 * package-private query and matches* methods read product, fund and task settings through the
 * shared connection and test rule preconditions against them.
 */
package net.obsavex.cloud.html.autocalc;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

import net.obsavex.cloud.html.HtmlControl;
import net.obsavex.cloud.html.PageMaps;
import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.cloud.html.calc.CalcElementBase;
import net.obsavex.cloud.html.validation.HtmlPage;
import net.obsavex.cloud.html.validation.HtmlReport;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.service.report.QViewParams;
import net.obsavex.fusion.data.api.DataBuilder;
import net.obsavex.fusion.data.model.ImDtsRuleAutoCalculatePreconditions;
import net.obsavex.fusion.data.service.ImDtsRuleAutoCalculateElementsService;
import net.obsavex.fusion.data.service.ImDtsRuleAutoCalculatePreconditionsService;
import net.obsavex.fusion.data.service.ImDtsRuleAutoCalculateService;
import net.obsavex.xbrl.db.storage.JdbcHelper;
import net.obsavex.xbrl.db.storage.JdbcResult;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.cache.CacheType;
import org.xbrl.word.report.MappingCacheValue;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.template.OccContextElement;
import org.xbrl.word.template.XmtOcc;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.AxisValue;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.utils.JSonHelper;
import org.xbrl.word.utils.KeyActionFilter;
import org.xbrl.word.utils.StringHelper;

import system.io.IOHelper;
import system.io.Path;
import system.xmlmind.util.ArrayUtil;

/**
 * Fields such as pagesById, modified, supplementTypes and the fund-type and date strings are
 * filled lazily and then reused, so later calls on one instance keep using what the first call
 * derived. crReport, params and dataBuilder must be set before process, and conn before any query
 * method.
 */
public class DataCalculator {
    private final static Logger logger = LoggerFactory.getLogger(DataCalculator.class);
    /**
     * The three rule services are only stored and returned by their getters; nothing in this class
     * calls them.
     */
    private ImDtsRuleAutoCalculateService acService;
    private ImDtsRuleAutoCalculateElementsService acEleService;
    private ImDtsRuleAutoCalculatePreconditionsService acPreService;

    private HtmlReport report;
    private CrReport crReport;

    private DocumentMapping mapping;
    private XmtTemplate template;
    private Map<String, HtmlPage[]> pagesById;
    private PageMaps pageMaps;

    private ServerContext serverContext;
    private DataBuilder dataBuilder;
    private RuleAssembler ruleAssembler;
    private List<ProductConfig> productConfigs;
    /**
     * Holds diagnostic text built during process: template directory, report type, template id,
     * rule count and rule numbers. process empties it at the start of each call, and getLogs
     * returns it.
     */
    private StringBuffer logs;
    /**
     * Shared by every query method. It is never opened or closed here; only the JdbcResult of each
     * query is closed, in a finally block.
     */
    private Connection conn;
    private KeyActionFilter keyActionFilter;

    /**
     * mapping and template are taken from the report once, here. A later setReport changes which
     * pages are read but not the mapping or template used to find concept items.
     */
    public DataCalculator(ServerContext serverContext, HtmlReport report, KeyActionFilter keyActionFilter) {
        this.serverContext = serverContext;
        this.report = report;
        this.mapping = report.getMapping();
        this.template = report.getTemplate();
        this.keyActionFilter = keyActionFilter;
    }

    public void setPageMaps(PageMaps value){
        this.pageMaps = value;
    }

    /**
     * Pages whose controls were written or cleared. It is created by the first markModified call,
     * so getModified returns null until a change happens. It is not cleared by process, so its
     * contents build up across calls on one instance.
     */
    private HashSet<HtmlPage> modified;

    public Set<HtmlPage> getModified() {
        return modified;
    }

    private String templateDir() {
        return template.getTemplateFullPath(serverContext);
    }

    /**
     * Logs the template directory, type code and template id, then wraps the cached or newly
     * loaded TemplateRuler in a fresh RuleAssembler and calls load on it. crReport must already be
     * set, because its template id supplies both the report type and the id.
     */
    private RuleAssembler loadRuleAssembler() {
        String templateDir = templateDir();
        String t = this.crReport.getTemplateId().getReportType().getTypeCode();
        String templateId = this.crReport.getTemplateId().getId();
        logs.append("templateDir:").append(templateDir).append(",reportType:")
                .append(t).append(",templateId：").append(templateId).append('\n');

        TemplateRuler m = loadRuler(templateDir, t);
        this.ruleAssembler = new RuleAssembler(this);
        this.ruleAssembler.setRuler(m);
        this.ruleAssembler.load();

        return this.ruleAssembler;
    }

    /**
     * Both arguments must be non-empty; the junit Assert calls throw an AssertionFailedError
     * otherwise. The ruler is cached per template directory under the key templateDir combined
     * with reportType, so each report type of one template shares a single TemplateRuler across
     * calculators.
     */
    private TemplateRuler loadRuler(String templateDir, String reportType) {
        Assert.assertTrue("templateDir is null.", !StringUtils.isEmpty(templateDir));
        Assert.assertTrue("crTemplate.reportType is null.", !StringUtils.isEmpty(reportType));
//        取模板目录对应的缓存
        String file = Path.combine(templateDir, reportType);
        // The outer key is the template directory. The MappingCacheValue stored there is also used
        // by loadPageMaps, which stores PageMaps under the Normal.page path. Inner keys are full
        // paths, so the two kinds of entry do not collide.
        Object cacheValue = serverContext.getCacheManager().getCache(CacheType.Mapping, templateDir());
        if (cacheValue == null) {
            cacheValue = new MappingCacheValue();
            serverContext.getCacheManager().cache(CacheType.Mapping, templateDir, cacheValue);
        }

        if (cacheValue instanceof MappingCacheValue) {
            MappingCacheValue mapping = (MappingCacheValue) cacheValue;
            Object ruler = mapping.get(file);
            // On the first use for this report type, a new ruler is loaded and stored before it is
            // returned. Later calls take the cached branch below.
            if (ruler == null) {
                // 创建一个新的TemplateRuler；
                TemplateRuler m = new TemplateRuler(this);
                m.setReportType(reportType);
                m.load();
                mapping.put(file, m);
                return m;
            }

            if (ruler instanceof TemplateRuler) {
                TemplateRuler m = (TemplateRuler) ruler;
                // A cached ruler is reloaded only when refresh reports that it needs it. Otherwise
                // the already loaded rules are returned unchanged.
                if (m.refresh()) {
                    m.load();
                }
                return m;
            }
        }

        // Reached only when the directory's cache entry is not a MappingCacheValue, or when the
        // value under the ruler path is some other type.
        throw new IllegalStateException(new StringBuilder().append("templateDir:").append(templateDir)
                .append(", reportType:").append(reportType).append("，未找到对应的TemplateRuler").toString());
    }

    /**
     * Returns null for an empty path, when the directory has no MappingCacheValue, or when the
     * entry under the path is not a PageMaps.
     */
    private PageMaps getCachedPageMaps(String file) {
        if (StringUtils.isEmpty(file))
            return null;

        Object cacheValue = this.serverContext.getCacheManager().getCache(CacheType.Mapping, templateDir());
        if (cacheValue instanceof MappingCacheValue) {
            MappingCacheValue mappingCache = (MappingCacheValue) cacheValue;
            Object maps = mappingCache.get(file);
            if (maps instanceof PageMaps)
                return (PageMaps) maps;
        }

        return null;
    }

    /**
     * Resolves the page-to-concept map at most once per instance. The order is the field, then the
     * shared cache, then the parsed Normal.page JSON. Every non-null return also stores the result
     * in this.pageMaps, which findPagesForItem, calcItem and calcTupleItem read directly
     * afterwards.
     */
    private PageMaps loadPageMaps() {
        if (this.pageMaps != null)
            return this.pageMaps;

        String templateDir = templateDir();
        String file = Path.combine(templateDir, "Normal.page");
        File f = new File(file);
        // With no Normal.page in the template directory there is no way to place concepts on
        // pages, so null is returned and process stops with false.
        if (!f.exists()) {
            logger.debug("no Noraml.page file.");
            return null;
        }

        PageMaps maps = getCachedPageMaps(file);
        if (maps != null) {
            this.pageMaps = maps;
            return maps;
        }

        try {
            PageMaps pm = (PageMaps) JSonHelper.readValue(IOHelper.readAllUtf8(file), PageMaps.class);
            // The parsed maps are cached only when the directory entry is missing (a new
            // MappingCacheValue is created) or is already a MappingCacheValue. For any other entry
            // type they are kept on this instance only.
            Object cacheValue = serverContext.getCacheManager().getCache(CacheType.Mapping, templateDir);
            if (cacheValue instanceof MappingCacheValue) {
                MappingCacheValue mappingCache = (MappingCacheValue) cacheValue;
                mappingCache.put(file, pm);
            } else if (cacheValue == null) {
                cacheValue = new MappingCacheValue();
                serverContext.getCacheManager().cache(CacheType.Mapping, templateDir, cacheValue);
                MappingCacheValue mappingCache = (MappingCacheValue) cacheValue;
                mappingCache.put(file, pm);
                this.pageMaps = pm;
                return pm;
            }

            this.pageMaps = pm;
            return pm;
        } catch (Throwable e) {
            logger.error("load page mapping", e);
        }

        return null;
    }

    /**
     * Joins the inner text of every Scenario-context occ referenced by the item's axis values.
     * Without such text the rule is returned as is; otherwise a clone carries the joined text as
     * its scenario. The list always has exactly one element. For example, two scenario occs with
     * texts "A" and "B" give a clone whose scenario is "AB".
     */
    private List<RuleDefinition> scopeRules(RuleDefinition rule, MapItemType item) {
        StringBuilder sb = new StringBuilder();
        if (item.getAxisValues() != null) {
            for (AxisValue value : item.getAxisValues()) {
                if (!StringUtils.isEmpty(value.getOccRef())) {
                    XmtOcc occ = this.template.getOcc(value.getOccRef());
                    if (occ != null && occ.contextElement == OccContextElement.Scenario) {
                        sb.append(occ.getInnerText());
                    }
                }
            }
        }

        List<RuleDefinition> rules = new ArrayList<RuleDefinition>();
        if (StringUtils.isEmpty(sb.toString())) {
            rules.add(rule);
        } else {
            RuleDefinition clone = rule.clone("");
            clone.setScenario(sb.toString());
            rules.add(clone);
        }

        return rules;
    }

    /**
     * Returns true only when at least one page is in modified after this run. It returns false
     * when no rules are configured, when no page map can be loaded, or when nothing was written.
     * Because modified is not reset, a page recorded by an earlier call also makes this return
     * true.
     */
    public boolean process() throws IOException {
        if (logs == null) {
            this.logs = new StringBuffer();
        } else {
            this.logs.setLength(0);
        }
//        加载计算规则
        ruleAssembler = loadRuleAssembler();
        // Rule numbers are appended to logs with ';' separators so a run can be traced back to its
        // rules.
        if (ruleAssembler == null) {
            this.logs.append("this.ruleAssembler is null.\n");
            return false;
        }
        // An empty or null rule list ends the run early, after logging the template id.
        List<RuleDefinition> rules = ruleAssembler.findRules();
//        当没有配置规则时直接退出
        if (rules == null || rules.isEmpty()) {
            String templateId = this.crReport.getTemplateId().getId();
            logs.append("没有配置规则，模板："+templateId + '\n');
            return false;
        }
        logs.append("size of rules is " + rules.size() + '\n');
        for (int i = 0; i < rules.size(); i++) {
            RuleDefinition r = rules.get(i);
            logs.append(r.getNo()).append(';');
        }

        // Loading page maps also sets this.pageMaps, which calcItem and calcTupleItem iterate
        // without a null check, so this step must come before any rule is applied.
        PageMaps maps = loadPageMaps();
        if (maps == null) {
            return false;
        }

        // Several pages can share one page id, so each id maps to an array extended with
        // ArrayUtil.append. Two pages with id P give {P1, P2}. Building this index also switches
        // getPagesById from scanning report pages on every call to a lookup.
        this.pagesById = new HashMap<String, HtmlPage[]>();
        for (HtmlPage page : this.report.getPages()) {
            HtmlPage[] pages = this.pagesById.get(page.getPageId());
            if (pages == null) {
                this.pagesById.put(page.getPageId(), new HtmlPage[]{page});
            } else {
                this.pagesById.put(page.getPageId(), ArrayUtil.append(pages, page));
            }
        }
//        计算规则，每条规则可能转换成若干个规则
        for (RuleDefinition orig_rule : rules) {
            // Rules whose element type is "(Tuple)" go through calcTupleItem, which matches
            // operands within the tuple row of each target control. All other rules go through
            // calcItem. Both paths expand the rule with transforRules and scopeRules, and they
            // apply a scoped rule only when isEqualItem accepts the item.
            if ("(Tuple)".equals(orig_rule.getElementType())) {
                MapItemType[] items = this.mapping.getConceptItems(orig_rule.getConcept());
                for (RuleDefinition r : orig_rule.transforRules()) {
                    for (MapItemType item : items) {
                        // Items are skipped when the key action filter rejects the name of their
                        // top section. In the calculation helpers the filter is applied to the
                        // item name instead.
                        if (this.keyActionFilter.isNotValid(item.getTopSection().getName())) {
                            continue;
                        }
//                        判断当前元素是否是相同的元素
                        for (RuleDefinition scoped : scopeRules(r, item)) {
                            if (scoped.isEqualItem(item, this.template)) {
                                calcTupleItem(scoped, item);
                            }
                        }
                    }
                }
                continue;
            }

            MapItemType[] items = this.mapping.getConceptItems(orig_rule.getConcept());
            for (RuleDefinition r : orig_rule.transforRules()) {
                for (MapItemType item : items) {
                    if (this.keyActionFilter.isNotValid(item.getTopSection().getName())) {
                        continue;
                    }

                    for (RuleDefinition scoped : scopeRules(r, item)) {
                        if (scoped.isEqualItem(item, this.template)) {
                            calcItem(scoped, item);
                        }
                    }
                }
            }
        }
        // The result reflects the shared modified set, not just this rule loop.
        if(this.modified != null && !this.modified.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    public void setAcService(ImDtsRuleAutoCalculateService acService) {
        this.acService = acService;
    }

    public void setAcEleService(ImDtsRuleAutoCalculateElementsService acEleService) {
        this.acEleService = acEleService;
    }

    public void setAcPreService(ImDtsRuleAutoCalculatePreconditionsService acPreService) {
        this.acPreService = acPreService;
    }

    public void setReport(HtmlReport report) {
        this.report = report;
    }

    public void setCrReport(CrReport crReport) {
        this.crReport = crReport;
    }

    public ImDtsRuleAutoCalculateService getAcService() {
        return acService;
    }

    public ImDtsRuleAutoCalculateElementsService getAcEleService() {
        return acEleService;
    }

    public ImDtsRuleAutoCalculatePreconditionsService getAcPreService() {
        return acPreService;
    }

    public DataBuilder getDataBuilder() {
        return dataBuilder;
    }

    public void setDataBuilder(DataBuilder dataBuilder) {
        this.dataBuilder = dataBuilder;
    }

    /**
     * Read for isOverride and isOverrideClearContent when target controls are filtered and
     * written; it must be set before process.
     */
    QViewParams params;

    public void setParams(QViewParams params) {
        this.params = params;
    }

    //    加载产品配置信息
    void loadProductConfigs() {
//        清空产品配置信息
        if (this.productConfigs != null) {
            this.productConfigs.clear();
        } else {
            this.productConfigs = new ArrayList<>();
        }

        // Loads the product_config rows of the product linked to the data builder's stock code
        // through POF_STOCK_INFO, ordered by type. Each row becomes one ProductConfig appended
        // through getPcfgs. The supplement-type, fund-type and date caches filled by the matches*
        // methods are not reset here, so a reload does not change their answers on this instance.
        String sql = "SELECT pc.KEY,pc.VALUE,pc.TYPE FROM product_config pc WHERE EXISTS (SELECT 1 FROM POF_STOCK_INFO psi, product pro WHERE psi.PRODUCT_IDS = pro.ids AND pc.PRODUCT_ID = pro.IDS AND psi.STOCK_CODE = ?) order by pc.type";
        JdbcResult result = new JdbcHelper().jdbcQuery(this.conn, sql, new Object[]{dataBuilder.getStockCode()});
        try {
            while (result.next()) {
                String key = result.getString(1);
                String value = result.getString(2);
                String type = result.getString(3);

                ProductConfig cfg = new ProductConfig();
                cfg.setKey(key);
                cfg.setValue(value);
                cfg.setType(type);
                this.getPcfgs().add(cfg);
            }
        } catch (SQLException e) {
            // On an SQL error the trace is printed and any rows read so far stay in the list.
            e.printStackTrace();
        } finally {
            try {
                result.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    List<Map<String, String>> queryFunds() {
        // Returns one map per linked FUND_FENJI row, ordered by fund class, with keys code,
        // fundClass, shortName and classCode. classCode takes the FUND_NAME column. Rows are kept
        // only when validity is null or equals the fixed literal in the query. An SQL error leaves
        // the rows read so far.
        String sql = "SELECT ff.fund_short_name, ff.fund_code, ff.fund_class, ff.fund_name FROM FUND_FENJI ff WHERE EXISTS (SELECT 1 FROM POF_STOCK_INFO psi, product pro WHERE psi.PRODUCT_IDS = pro.ids AND ff.PRODUCT_ID = pro.IDS AND psi.STOCK_CODE = ?) AND (ff.validity IS NULL OR ff.validity = '2004-2160') order by ff.fund_class";
        String p = dataBuilder.getStockCode();

        List<Object> args = new ArrayList<>();
        args.add(p);

        List<Map<String, String>> result = new ArrayList<>();

        JdbcResult jr = new JdbcHelper().jdbcQuery(this.conn, sql, args.toArray());
        try {
            while (jr.next()) {
                String code = jr.getString("FUND_CODE");
                String fundClass = jr.getString("FUND_CLASS");
                String fundShortName = jr.getString("FUND_SHORT_NAME");
                String classCode = jr.getString("FUND_NAME");

                Map<String, String> kv = new HashMap<>();
                kv.put("code", code);
                kv.put("fundClass", fundClass);
                kv.put("shortName", fundShortName);
                kv.put("classCode", classCode);

                result.add(kv);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                jr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    Map<String, String> queryProduct() {
        String sql = "SELECT pro.code, pro.short_name, pro.shengxiaoriqi, pro.type FROM POF_STOCK_INFO psi, product pro WHERE psi.PRODUCT_IDS = pro.ids AND psi.STOCK_CODE = ?";
        JdbcResult jr = new JdbcHelper().jdbcQuery(this.conn, sql, new Object[]{dataBuilder.getStockCode()});

        Map<String, String> map = new HashMap<>();

        try {
            // Only the first row is read. With no linked product the map is empty, so every get on
            // it returns null.
            if (jr.next()) {
                map.put("code", jr.getString("CODE"));
                map.put("shortName", jr.getString("SHORT_NAME"));
                map.put("shengXiaoRi", jr.getString("SHENGXIAORIQI"));
                map.put("type", jr.getString("TYPE"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                jr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return map;
    }

    Map<String, String> queryZhuanXingConfigs() {
        // Collects every zhuanXing-type product_config entry of the linked product as a
        // key-to-value map.
        String sql = "SELECT KEY, value FROM PRODUCT_CONFIG pc WHERE \"TYPE\" = 'zhuanXing' AND EXISTS (SELECT 1 FROM POF_STOCK_INFO psi, product pro WHERE psi.PRODUCT_IDS = pro.ids AND psi.STOCK_CODE = ? AND pc.PRODUCT_ID = pro.IDS)";
        JdbcResult jr = new JdbcHelper().jdbcQuery(this.conn, sql, new Object[]{dataBuilder.getStockCode()});

        // The map is created only on the first row, so the method returns null, not an empty map,
        // when the product has no zhuanXing entries.
        Map<String, String> map = null;

        try {
            while (jr.next()) {
                if (map == null)
                    map = new HashMap<>();
                map.put(jr.getString("KEY"), jr.getString("VALUE"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                jr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return map;
    }

    /**
     * Creates the list on first access, so loadProductConfigs can append to it before any other
     * code has set the field.
     */
    public List<ProductConfig> getPcfgs() {
        if (this.productConfigs == null) {
            this.productConfigs = new ArrayList<>();
        }
        return this.productConfigs;
    }

    public void setConn(Connection conn) {
        this.conn = conn;
    }

//    判断是否补充类型
    private List<String> supplementTypes = null;

    /**
     * Builds the supplement-type code list once, from the configs of type buChongLeiXing whose
     * value is "true", translating each key to a fixed code. It then splits the precondition value
     * on commas. If any part is in the list, the result is whether the operator is "="; if none
     * is, it is whether the operator is not "=". An empty value gives false. Example: list
     * [2120-0001], value "2120-0001,2120-0013", op "=" gives true, and op "!=" gives false.
     */
    boolean matchesSupplementType(ImDtsRuleAutoCalculatePreconditions pre) {
        if (this.supplementTypes == null) {
            this.supplementTypes = new ArrayList<>();
            // Iterates productConfigs directly instead of calling getPcfgs, so loadProductConfigs
            // must have run before the first call.
            for (ProductConfig cfg : this.productConfigs) {
                if ("buChongLeiXing".equalsIgnoreCase(cfg.getType())) {
                    String key = cfg.getKey();
                    String value = cfg.getValue();
                    // 不处理不等于true值
                    if (!"true".equalsIgnoreCase(value))
                        continue;
                    String st = "";
                    if ("qdii".equals(key)) {// QDII
                        st = "2120-0013";
                    } else if ("etf".equals(key)) {
                        st = "2120-0001";
                    } else if ("etfLink".equals(key)) {
                        st = "2120-0002";
                    } else if ("lof".equals(key)) {
                        st = "2120-0000";
                    } else if ("fof".equals(key)) {
                        st = "2120-0003";
                    } else if ("baoBenJiJin".equals(key)) {
                        st = "2120-0004";
                    } else if ("duanQiLiCaiZhaiQuan".equals(key)) {
                        st = "2120-0014";
                    } else if ("fengBiShi".equals(key)) {
                        st = "2120-0007";
                    } else if ("sanXing".equals(key)) {
                        st = "2120-0005";
                    } else if ("chuangXinFengBiShi".equals(key)) {
                        st = "2120-0006";
                    } else if ("fenJiJiJin".equals(key)) {
                        st = "2120-0010";
                    } else if ("shangShi".equals(key)) {
                        st = "2120-0008";
                    } else if ("zengQiangZhiShu".equals(key)) {
                        st = "2120-0009";
                    } else if ("JingZhiXingHuoBi".equals(key)) {
                        st = "2120-0012";
                    } else if ("GaiZhiShuJiJinShiFouJianJuJiJiTouZiHeZhiShuTouZi".equals(key)) {
                        st = "2120-0011";
                    } else if ("mom".equals(key)) {
                        st = "2120-0016";
                    } else if ("bond_TYCB".equals(key)) {
                        st = "2120-0017";
                    } else {
                        // Any other key whose value is true aborts with IllegalArgumentException.
                        // st is still empty at that point, so the message does not name the key.
                        throw new IllegalArgumentException("补充类型：" + st);
                    }
                    this.supplementTypes.add(st);
                }
            }
        }

        String value = StringUtils.trimToEmpty(pre.getPreconditionTypeValue());
        String op = pre.getLogicOperation();

        String[] ary = StringUtils.split(value, ',');
        if (ary != null && ary.length > 0) {
            for (String s : ary) {
                if (this.supplementTypes.contains(s)) {
                    return "=".equals(op);
                }
            }
        } else {
            return false;
        }

        // Reached only when no listed value matched, so a "!=" (or any non-"=") precondition
        // holds.
        return !"=".equals(op);
    }

    private String fundType = null;//基金类型

    /**
     * Takes the value of the first fund/fundType config, or an empty string when there is none,
     * and caches it for the life of the instance. The comma-separated precondition values are
     * compared without regard to case. For example, fundType "A", value "a,B", op "=" gives true;
     * with fundType "C" the same value gives false for "=" and true for any other operator.
     */
    boolean matchesFundType(ImDtsRuleAutoCalculatePreconditions pre) {
        if (this.fundType == null) {
            this.fundType = "";
            for (ProductConfig cfg : this.productConfigs) {
                if ("fund".equalsIgnoreCase(cfg.getType()) && "fundType".equalsIgnoreCase(cfg.getKey())) {
                    this.fundType = cfg.getValue();
                    break;
                }
            }
        }

        String op = pre.getLogicOperation();

        String[] ary = StringUtils.split(StringUtils.trimToEmpty(pre.getPreconditionTypeValue()), ',');
        if (ary != null && ary.length > 0) {
            for (String s : ary) {
                if (s.equalsIgnoreCase(this.fundType)) {
                    return "=".equals(op);
                }
            }
        } else {
            return false;
        }

        return !"=".equals(op);
    }

    private String fundType2 = null;

    /**
     * Same matching as matchesFundType, but reads the fund/fundType2 config into its own cache, so
     * the two settings never share a cached value.
     */
    boolean matchesFundType2(ImDtsRuleAutoCalculatePreconditions pre) {
        if (this.fundType2 == null) {
            this.fundType2 = "";
            for (ProductConfig cfg : this.productConfigs) {
                if ("fund".equalsIgnoreCase(cfg.getType()) && "fundType2".equalsIgnoreCase(cfg.getKey())) {
                    this.fundType2 = cfg.getValue();
                    break;
                }
            }
        }

        String op = pre.getLogicOperation();

        String[] ary = StringUtils.split(StringUtils.trimToEmpty(pre.getPreconditionTypeValue()), ',');
        if (ary != null && ary.length > 0) {
            for (String s : ary) {
                if (s.equalsIgnoreCase(this.fundType2)) {
                    return "=".equals(op);
                }
            }
        } else {
            return false;
        }

        return !"=".equals(op);
    }

    private String productOverviewFundType2 = null;

    /**
     * Same matching as matchesFundType, reading the fund config whose key is
     * productOverviewfundType2 (compared without case) into a separate cache.
     */
    boolean matchesOverviewFundType2(ImDtsRuleAutoCalculatePreconditions pre) {
        if (this.productOverviewFundType2 == null) {
            this.productOverviewFundType2 = "";
            for (ProductConfig cfg : this.productConfigs) {
                if ("fund".equalsIgnoreCase(cfg.getType()) && "productOverviewfundType2".equalsIgnoreCase(cfg.getKey())) {
                    this.productOverviewFundType2 = cfg.getValue();
                    break;
                }
            }
        }

        String op = pre.getLogicOperation();

        String[] ary = StringUtils.split(StringUtils.trimToEmpty(pre.getPreconditionTypeValue()), ',');
        if (ary != null && ary.length > 0) {
            for (String s : ary) {
                if (s.equalsIgnoreCase(this.productOverviewFundType2)) {
                    return "=".equals(op);
                }
            }
        } else {
            return false;
        }

        return !"=".equals(op);
    }

    /**
     * Turns the flag into 是 for true and 否 for false, then applies the same comma-list rule. For
     * example, is=true with value "是" and op "=" gives true; with value "否" it gives false for "="
     * and true for "!=".
     */
    boolean matchesYesNo(ImDtsRuleAutoCalculatePreconditions pre, boolean is) {
        String yesNo = is ? "是" : "否";
        String op = pre.getLogicOperation();

        String[] ary = StringUtils.split(StringUtils.trimToEmpty(pre.getPreconditionTypeValue()), ',');
        if (ary != null && ary.length > 0) {
            for (String s : ary) {
                if (s.equalsIgnoreCase(yesNo)) {
                    return "=".equals(op);
                }
            }
        } else {
            return false;
        }

        return !"=".equals(op);
    }

    private String effectiveDate = null;
    private String conversionDate = null;

    /**
     * Parses the product's shengXiaoRi and the zhuanXing/zhuanXianRi config as yyyy-MM-dd, then
     * compares them with the report start and end dates. Value 5004-5000 holds when the effective
     * date falls before the start or after the end, or when the conversion date falls after the
     * end. Value 5004-5010 holds when either date lies within start..end inclusive. A matching
     * case returns whether the operator is "="; every other combination returns false.
     */
    boolean matchesEffectiveDate(ImDtsRuleAutoCalculatePreconditions pre, Map<String, String> pro) {
        if (this.effectiveDate == null) {
            this.effectiveDate = StringUtils.trimToEmpty(pro.get("shengXiaoRi"));
            this.conversionDate = "";
            for (ProductConfig cfg : this.productConfigs) {
                if ("zhuanXing".equalsIgnoreCase(cfg.getType()) && "zhuanXianRi".equalsIgnoreCase(cfg.getKey())) {
                    this.conversionDate = cfg.getValue();
                    break;
                }
            }
        }

        // An empty effective date is treated as a broken setup and aborts with
        // IllegalStateException instead of returning false.
        if (StringUtils.isEmpty(this.effectiveDate))
            throw new IllegalStateException("生效日为空");

        String[] pat = new String[]{"yyyy-MM-dd"};

        Date ef = null;
        try {
            ef = DateUtils.parseDate(this.effectiveDate, pat);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Parse failures only print a trace and leave the date null; a null ef or cvt simply drops
        // out of the conditions below.
        ReportSetting s = this.report.getReportSetting();

        Date start = null;
        try {
            start = DateUtils.parseDate(s.getReportStartDate(), pat);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Date end = null;
        try {
            end = DateUtils.parseDate(s.getReportEndDate(), pat);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Date cvt = null;
        if (!StringUtils.isEmpty(this.conversionDate)) {
            try {
                cvt = DateUtils.parseDate(this.conversionDate, pat);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        String value = StringUtils.trimToEmpty(pre.getPreconditionTypeValue());
        String op = pre.getLogicOperation();

        if (((ef != null && (ef.compareTo(start) < 0 || ef.compareTo(end) > 0)) || (cvt != null && cvt.compareTo(end) > 0)) && "5004-5000".equals(value)) {
            return "=".equals(op);
        } else if (((ef != null && ef.compareTo(start) >= 0 && ef.compareTo(end) <= 0) || (cvt != null && cvt.compareTo(start) >= 0 && cvt.compareTo(end) <= 0)) && "5004-5010".equals(value)) {
            return "=".equals(op);
        } else {
            return false;
        }
    }

    /**
     * Shares conversionDate with matchesEffectiveDate, so whichever method runs first fills it
     * from the same zhuanXing/zhuanXianRi config. The flag is 是 when a conversion date exists and
     * 否 otherwise.
     */
    boolean matchesConversionFlag(ImDtsRuleAutoCalculatePreconditions pre) {
        if (this.conversionDate == null) {
            this.conversionDate = "";
            for (ProductConfig cfg : this.productConfigs) {
                if ("zhuanXing".equalsIgnoreCase(cfg.getType()) && "zhuanXianRi".equalsIgnoreCase(cfg.getKey())) {
                    this.conversionDate = cfg.getValue();
                    break;
                }
            }
        }

        String value = StringUtils.trimToEmpty(pre.getPreconditionTypeValue());
        String cvt = StringUtils.isEmpty(this.conversionDate) ? "否" : "是";
        String op = pre.getLogicOperation();

        // Unlike the list-based matchers, a mismatch holds only for an explicit "!=". Any other
        // operator on a mismatch, or any operator other than "=" on a match, gives false.
        if (value.equals(cvt)) {
            return "=".equals(op);
        } else {
            return "!=".equals(op);
        }
    }

    /**
     * Inverse of matchesProductCode. The product's code listed in the value yields true unless the
     * operator is "=", and an unlisted code yields true only for "=". An empty value gives false.
     */
    boolean excludesProductCode(ImDtsRuleAutoCalculatePreconditions pre, Map<String, String> p) {
        String code = p.get("code");
        String op = pre.getLogicOperation();

        // Without a separator argument, StringUtils.split breaks the value on whitespace, not on
        // commas as the other matchers do. "F1 F2" yields [F1, F2], but "F1,F2" stays one token.
        String[] ary = StringUtils.split(StringUtils.trimToEmpty(pre.getPreconditionTypeValue()));
        if (ary != null && ary.length != 0) {
            for (String s : ary) {
                if (s.equals(code)) {
                    return !"=".equals(op);
                }
            }
        } else {
            return false;
        }

        return "=".equals(op);
    }

    /**
     * The product's code listed in the whitespace-separated value gives true for "="; an unlisted
     * code gives true for any other operator. An empty value gives false.
     */
    boolean matchesProductCode(ImDtsRuleAutoCalculatePreconditions pre, Map<String, String> p) {
        String code = p.get("code");
        String op = pre.getLogicOperation();

        String[] ary = StringUtils.split(StringUtils.trimToEmpty(pre.getPreconditionTypeValue()));
        if (ary != null && ary.length != 0) {
            for (String s : ary) {
                if (s.equals(code)) {
                    return "=".equals(op);
                }
            }
        } else {
            return false;
        }

        return !"=".equals(op);
    }

    /**
     * Before process builds pagesById, each call scans the report pages for the id. Afterwards it
     * is a map lookup. An empty id or an unknown id returns HtmlPage.Empty.
     */
    private HtmlPage[] getPagesById(String pageId) {
        if (StringUtils.isEmpty(pageId)) {
            return HtmlPage.Empty;
        }

        if (this.pagesById == null) {
            List<HtmlPage> pages = new ArrayList<HtmlPage>();
            for (HtmlPage page : this.report.getPages()) {
                if (StringUtils.equals(page.getPageId(), pageId)) {
                    pages.add(page);
                }
            }
            return pages.toArray(new HtmlPage[0]);
        }

        HtmlPage[] pages = this.pagesById.get(pageId);
        if (pages != null) {
            return pages;
        }

        return HtmlPage.Empty;
    }

    /**
     * If the default page's own id lists the item name, only that page is returned, so a value on
     * the current page takes precedence. Otherwise every page whose id lists the name is returned,
     * possibly from several ids. With no page map the list is empty.
     */
    private List<HtmlPage> findPagesForItem(MapItemType item, HtmlPage defaultPage) {
        List<HtmlPage> pages = new ArrayList<HtmlPage>();
        PageMaps maps = loadPageMaps();
        if (maps == null)
            return pages;

        Set<String> dos = maps.get(defaultPage.getPageId());
        if (dos != null && dos.contains(item.getName())) {
            pages.add(defaultPage);
            return pages;
        }

        // Iterates this.pageMaps, which loadPageMaps has just set whenever it returned non-null.
        for (Map.Entry<String, Set<String>> kv : this.pageMaps.entrySet()) {
            if (kv.getValue().contains(item.getName())) {
                for (HtmlPage p : getPagesById(kv.getKey())) {
                    pages.add(p);
                }
            }
        }

        return pages;
    }

    // 汇总元素的所有控件值；有父概念时只取父概念下的控件值
    private String collectParentValues(RuleDefinition rule, RuleElement e, HtmlPage defaultPage, MapItemType currentType) {
        // 先取父值，若该值不存在则取默认值
        String parentValue = null;
        // Without a parent concept, this adds up every non-empty control of currentType on the
        // pages found for it. With one, it adds every non-empty control of each matching item that
        // is a child of the parent concept and, when an enclosing tuple control is found, lies
        // inside that tuple. All values enter computeValue with "+", so three controls 1, 2 and 4
        // give "7".
        String parentName = e.getParentConcept();
        List<String[]> vals = new ArrayList<>();
        if (StringUtils.isEmpty(parentName)) {
            List<HtmlPage> pages = findPagesForItem(currentType, defaultPage);
            for (HtmlPage p : pages) {
                ValueDocument doc = p.getDocument();
                List<HtmlControl> controls = doc.getContentControlsFromName(currentType.getName());
                for (HtmlControl c : controls) {
                    String value = c.getInnerText();
                    if (!StringUtils.isEmpty(value)) {
                        vals.add(new String[]{value, "+"});
                    }
                }
            }
        } else {
            // Items are kept only when the element accepts them and the key action filter does not
            // reject the item name.
            for (MapItemType item : this.mapping.getConceptItems(e.getConcept())) {
                if (e.isEqualItem(item, this.template) && !this.keyActionFilter.isNotValid(item.getName())) {
                    if (!StringUtils.isEmpty(parentName) && CalcElementBase.isChildItemOf(parentName, item)) {
                        MapItemType parentItem = item;
                        List<HtmlPage> pages = findPagesForItem(parentItem, defaultPage);
                        for (HtmlPage p : pages) {
                            ValueDocument doc = p.getDocument();
                            List<HtmlControl> controls = doc.getContentControlsFromName(parentItem.getName());
                            for (HtmlControl c : controls) {
                                HtmlControl tuple = CalcElementBase.getControlWithTupleConcept(parentName, c,
                                        this.mapping, parentItem);
                                if (!StringUtils.isEmpty(c.getInnerText()) && (tuple == null || c.isDecedantOf(tuple))) {
                                    String value = c.getInnerText();
                                    if (StringUtils.isEmpty(value)) {
                                        value = parentItem.getDefaultValue();
                                    }
                                    if (!StringUtils.isEmpty(value)) {
                                        vals.add(new String[]{value, "+"});
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return computeValue(rule, vals, currentType);
    }

    // 按子元素的运算符汇总子元素的值
    private String collectChildValues(RuleDefinition rule, RuleElement e, HtmlPage defaultPage, MapItemType currentItem) {
        // For each child element, the value is the last non-empty control text met across all its
        // matching items and pages. When there is none, currentItem's default value is used. Each
        // value is passed to computeValue with the child's own operator, so children 10 "+" and 3
        // "-" give "7".
        List<String[]> vals = new ArrayList<>();
        for (RuleElement child : e.getChildren()) {
            String childValue = null;
            for (MapItemType item : this.mapping.getConceptItems(child.getConcept())) {
                if (child.isEqualItem(item, this.template) && !this.keyActionFilter.isNotValid(item.getName())) {
                    List<HtmlPage> pages = findPagesForItem(item, defaultPage);
                    for (HtmlPage p : pages) {
                        ValueDocument doc = p.getDocument();
                        List<HtmlControl> controls = doc.getContentControlsFromName(item.getName());
                        for (HtmlControl c : controls) {
                            if (!StringUtils.isEmpty(c.getInnerText())) {
                                childValue = c.getInnerText();
                            }
                        }
                    }
                }
            }

            // A child with no control value and no default adds nothing, so the remaining children
            // are computed without it.
            if (StringUtils.isEmpty(childValue) && currentItem != null) {
                childValue = currentItem.getDefaultValue();
            }

            if (!StringUtils.isEmpty(childValue)) {
                vals.add(new String[]{childValue, child.getOperator()});
            }
        }

        return computeValue(rule, vals, currentItem);
    }

    // 按规则各元素取值计算，并写入控件
    private void applyRuleToControl(RuleDefinition rule, HtmlControl c, MapItemType currentItem, HtmlPage defaultPage) {
        // For every rule element it picks an operand value, collects value/operator pairs, and
        // computes them. A non-zero result is scaled by dataBuilder, formatted by the item and
        // written to c. A zero or empty result clears c only when both override and
        // overrideClearContent are set. Either write marks the page modified.
        List<String[]> vals = new ArrayList<>();
        for (RuleElement e : rule.getElist()) {
            MapItemType lastItem = null;
            String sValue = null;
            MapItemType sameParentCpt = null;
            List<MapItemType> states = new ArrayList<>();
            for (MapItemType item : this.mapping.getConceptItems(e.getConcept())) {
                if (e.isEqualItem(item, this.template) && !this.keyActionFilter.isNotValid(item.getName())) {
                    lastItem = item;
                    states.add(item);
                    // Compares parent identities, so an operand item that sits under the same
                    // parent mapping as the target wins. When several do, the last one wins.
                    if (item.getParent() == currentItem.getParent()) {
                        sameParentCpt = item;
                    }
                }
            }

            // 先找同一父科目下的控件值
            if (sameParentCpt != null) {
                List<HtmlPage> pages = findPagesForItem(sameParentCpt, defaultPage);
                for (HtmlPage p : pages) {
                    ValueDocument doc = p.getDocument();
                    List<HtmlControl> controls = doc.getContentControlsFromName(sameParentCpt.getName());
                    for (HtmlControl x : controls) {
                        if (!StringUtils.isEmpty(x.getInnerText())) {
                            sValue = x.getInnerText();
                        }
                    }
                }
            } else {
                for (MapItemType item : states) {
                    List<HtmlPage> pages = findPagesForItem(item, defaultPage);
                    for (HtmlPage p : pages) {
                        ValueDocument doc = p.getDocument();
                        List<HtmlControl> controls = doc.getContentControlsFromName(item.getName());
                        for (HtmlControl x : controls) {
                            if (!StringUtils.isEmpty(x.getInnerText())) {
                                sValue = x.getInnerText();
                            }
                        }
                    }
                }
            }

//            取不到值时按子元素计算
            if (sValue == null && !CollectionUtils.isEmpty(e.getChildren())) {
                // Only a null value falls back to the children. The text found by the loops above
                // is never empty, so this happens only when no control had text.
                sValue = this.collectChildValues(rule, e, defaultPage, lastItem);
            }
            // 规则需要计算父值
            if ("sum".equals(e.getMode())) {
                // A "sum" element always replaces any value found above with the sum of all its
                // controls from collectParentValues.
                sValue = this.collectParentValues(rule, e, defaultPage, lastItem);
            }
            boolean avg = "average".equals(e.getOperator());
            // An empty value falls back to the target item's default. If that is empty too, the
            // element contributes no operand.
            if (StringUtils.isEmpty(sValue)) {
                sValue = currentItem.getDefaultValue();
            }
            if (!StringUtils.isEmpty(sValue)) {
                vals.add(new String[]{sValue, e.getOperator()});
            }
        }

        String calculatedValue = computeValue(rule, vals, currentItem);
        // The computed string comes from BigDecimal.toPlainString, so it parses back. A result of
        // zero is treated like no result, so a control whose operands net to zero is left as is
        // unless clearing is enabled.
        if (!StringUtils.isEmpty(calculatedValue) && BigDecimal.ZERO.compareTo(new BigDecimal(calculatedValue)) != 0) {
            String txt = dataBuilder.processScale(calculatedValue, currentItem, c);
            c.setText(currentItem.formatValue(txt));
            markModified(defaultPage);
        } else if (this.params.isOverride() && this.params.isOverrideClearContent()) {
            c.setText("");
            markModified(defaultPage);
        }
    }

    /**
     * Tuple variant of applyRuleToControl. For an operand under the same parent, only controls in
     * the same row as c (same parent control) count. Otherwise, for an item that is a child of the
     * rule's parent concept, only controls inside the tuple control enclosing c count, so each row
     * is computed from its own tuple. There is no fallback to child elements here.
     */
    private void applyTupleRuleToControl(RuleDefinition rule, HtmlControl c, MapItemType currentItem, HtmlPage defaultPage) {
        List<String[]> vals = new ArrayList<>();
        String parentName = rule.getParentConcept();
        for (RuleElement e : rule.getElist()) {
            HtmlControl tuple = null;
            String sValue = null;
            List<MapItemType> states = new ArrayList<>();
            MapItemType lastItem = null;
            MapItemType astTuple = null;
            MapItemType sameParentCpt = null;
            for (MapItemType item : this.mapping.getConceptItems(e.getConcept())) {
                if (e.isEqualItem(item, this.template) && !this.keyActionFilter.isNotValid(item.getName())) {
                    lastItem = item;
                    states.add(item);
                    if (item.getParent() == currentItem.getParent()) {
                        sameParentCpt = item;
                    }

                    if (!StringUtils.isEmpty(parentName) && CalcElementBase.isChildItemOf(parentName, item)) {
                        astTuple = item;
                    }
                }
            }
            // 先找同一父科目下的控件值
            if (sameParentCpt != null) {
                List<HtmlPage> pages = findPagesForItem(sameParentCpt, defaultPage);
                for (HtmlPage p : pages) {
                    ValueDocument doc = p.getDocument();
                    List<HtmlControl> controls = doc.getContentControlsFromName(sameParentCpt.getName());
                    for (HtmlControl x : controls) {
                        // The row check keeps a sibling operand from another dynamic row from
                        // being used for this control.
                        if (!StringUtils.isEmpty(x.getInnerText()) && x.getParent() == c.getParent()) {
                            sValue = x.getInnerText();
                        }
                    }
                }
            } else if (astTuple != null) {
                // When no enclosing tuple control is found, tuple stays null and every non-empty
                // control of the item is accepted.
                tuple = CalcElementBase.getControlWithTupleConcept(parentName, c, this.mapping, astTuple);
                // 先找tuple控件下的值
                List<HtmlPage> pages = findPagesForItem(astTuple, defaultPage);
                for (HtmlPage p : pages) {
                    ValueDocument doc = p.getDocument();
                    List<HtmlControl> controls = doc.getContentControlsFromName(astTuple.getName());
                    for (HtmlControl x : controls) {
                        if (!StringUtils.isEmpty(x.getInnerText()) && (tuple == null || x.isDecedantOf(tuple))) {
                            sValue = x.getInnerText();
                        }
                    }
                }
            } else {
                for (MapItemType s : states) {
                    List<HtmlPage> pages = findPagesForItem(s, defaultPage);
                    for (HtmlPage p : pages) {
                        ValueDocument doc = p.getDocument();
                        List<HtmlControl> controls = doc.getContentControlsFromName(s.getName());
                        for (HtmlControl x : controls) {
                            if (!StringUtils.isEmpty(x.getInnerText())) {
                                sValue = x.getInnerText();
                            }
                        }
                    }
                }
            }

            // 规则需要计算父值
            if ("sum".equals(e.getMode())) {
                sValue = this.collectParentValues(rule, e, defaultPage, lastItem);
            }
            boolean avg = "average".equals(e.getOperator());
            // Here only null triggers the default. Any value found is non-empty, and a null
            // default adds no operand.
            if (sValue == null) {
                sValue = currentItem.getDefaultValue();
            }
            if (sValue != null) {
                vals.add(new String[]{sValue, e.getOperator()});
            }
        }

        String calculatedValue = computeValue(rule, vals, currentItem);
        if (!StringUtils.isEmpty(calculatedValue) && BigDecimal.ZERO.compareTo(new BigDecimal(calculatedValue)) != 0) {
            String txt = dataBuilder.processScale(calculatedValue, currentItem, c);
            c.setText(currentItem.formatValue(txt));
            markModified(defaultPage);
        } else if (this.params.isOverride() && this.params.isOverrideClearContent()) {
            c.setText("");
            markModified(defaultPage);
        }
    }

    /**
     * Same page and control preparation as calcItem, but each control is computed with
     * applyTupleRuleToControl. Any exception is logged with the item and swallowed, so one failing
     * item does not stop the remaining rules.
     */
    private void calcTupleItem(RuleDefinition definition, MapItemType item) {
        try {
            String pageId = null;
            // Only the first page id whose concept set contains the item name is used. All pages
            // sharing that id are then processed, but pages under other ids are not.
            for (Map.Entry<String, Set<String>> kv : this.pageMaps.entrySet()) {
                if (kv.getValue().contains(item.getName())) {
                    pageId = kv.getKey();
                    break;
                }
            }

            if (pageId == null) {
                return;
            }

            for (HtmlPage page : getPagesById(pageId)) {
                ValueDocument doc = page.getDocument();

                List<HtmlControl> controls = doc.getContentControlsFromName(item.getName());
                // 动态行与collapsed
                if (item.getParent() != null) {
                    // Each parent container control without a control for this item gets a new
                    // child control with the next document id. Every dynamic row or collapsed
                    // table then has a target to write into. Containers that already hold one are
                    // removed from the list first.
                    List<HtmlControl> tables = doc.getContentControlsFromName(item.getParent().getName());
                    for (HtmlControl c : controls) {
                        if (c.getParent() != null) {
                            tables.remove(c.getParent());
                        }
                    }

                    for (HtmlControl C : tables) {
                        HtmlControl c = new HtmlControl(item.getName());
                        C.appendChild(c);
                        c.setId(Integer.toString(doc.getNextId()));
                        controls.add(c);
                    }
                }

                // Walks backwards so removal by index does not shift unvisited entries. Controls
                // already holding a value are dropped when override is off, leaving only empty
                // controls to be computed.
                for (int ix = controls.size() - 1; ix > -1; ix--) {
                    if (!StringUtils.isEmpty(controls.get(ix).getValue())) {
                        // override为false 不更新已存储值
                        if (!this.params.isOverride())
                            controls.remove(ix);
                        continue;
                    }
                }

                for (HtmlControl c : controls) {
                    applyTupleRuleToControl(definition, c, item, page);
                }
            }
        } catch (Throwable e) {
            // Logged and not rethrown, so process continues with the next item or rule.
            logger.error("calc item " + item, e);
        }
    }

    /**
     * Finds the page id that lists the item, prepares one target control per parent container,
     * filters out filled controls when override is off, and applies the rule to each remaining
     * control with applyRuleToControl. Exceptions are logged with the item and swallowed.
     */
    private void calcItem(RuleDefinition rule, MapItemType item) {
        try {
            String pageId = null;
            for (Map.Entry<String, Set<String>> kv : this.pageMaps.entrySet()) {
                if (kv.getValue().contains(item.getName())) {
                    pageId = kv.getKey();
                    break;
                }
            }

            if (pageId == null) {
                return;
            }

            for (HtmlPage page : getPagesById(pageId)) {
                ValueDocument doc = page.getDocument();

                List<HtmlControl> controls = doc.getContentControlsFromName(item.getName());
                // 动态行与collapsed
                if (item.getParent() != null) {
                    List<HtmlControl> tables = doc.getContentControlsFromName(item.getParent().getName());
                    for (HtmlControl c : controls) {
                        if (c.getParent() != null) {
                            tables.remove(c.getParent());
                        }
                    }

                    for (HtmlControl C : tables) {
                        HtmlControl c = new HtmlControl(item.getName());
                        C.appendChild(c);
                        c.setId(Integer.toString(doc.getNextId()));
                        controls.add(c);
                    }
                }

                for (int ix = controls.size() - 1; ix > -1; ix--) {
                    if (!StringUtils.isEmpty(controls.get(ix).getValue())) {
                        // override为false 不更新已存储值
                        if (!this.params.isOverride())
                            controls.remove(ix);
                        continue;
                    }
                }

                for (HtmlControl c : controls) {
                    applyRuleToControl(rule, c, item, page);
                }
            }
        } catch (Throwable e) {
            logger.error("calc item " + item, e);
        }
    }

    /**
     * Starts from zero and applies each pair in list order as val = val op value. There is no
     * operator precedence, and a leading "*" or "/" works on zero. Example: [10 +], [4 -], [2 *]
     * gives 0+10=10, 10-4=6, 6*2=12, so "12". Empty values are skipped. If no value other than "0"
     * was seen, the result is null rather than "0".
     */
    private String computeValue(RuleDefinition rule, List<String[]> vals, MapItemType currentItem) {
        // 按公式规则计算出值
        BigDecimal val = BigDecimal.ZERO;
        int cnt = 0;
        for (String[] s : vals) {
            if (StringUtils.isEmpty(s[0]))
                continue;
            // cnt counts operands other than the literal "0". Operands such as "0.00" still count,
            // while all-"0" input returns null.
            if (!"0".equals(s[0]))
                cnt++;
            String o = s[1];
            BigDecimal v = StringHelper.tryDecimal(s[0]);
            // Switching on a String throws NullPointerException when the operator is null.
            // Operators not listed here are skipped but still count in cnt.
            switch (o) {
                case "+":
                    val = val.add(v);
                    break;
                case "-":
                    val = val.subtract(v);
                    break;

                case "*":
                    val = val.multiply(v);
                    break;

                case "/":
                case "÷":
                    // 除数为0时无结果
                    if ("0".equals(s[0]) || (v != null && v.signum() == 0))
                        return null;

                    // Division keeps 18 decimal places, rounding half up. 10 "+" then 4 "/" gives
                    // 2.500000000000000000, which dataBuilder.processScale later scales.
                    val = val.divide(v, 18, BigDecimal.ROUND_HALF_UP);
                    break;

                case "%":
                    // A zero divisor for "/" or "%" returns null for the whole rule instead of
                    // throwing, so the target is left unchanged or cleared as for an empty result.
                    if ("0".equals(s[0]) || (v != null && v.signum() == 0))
                        return null;
                    val = val.remainder(v);
                    break;
            }
        }

        // A null result tells the callers to skip the write, or to clear the control when
        // overrideClearContent applies.
        if (cnt != 0) {
            return val.toPlainString();
        }

        return null;
    }

    /**
     * The set is created on first use, so getModified stays null until a control changes. Adding a
     * page twice keeps one entry.
     */
    private void markModified(HtmlPage page) {
        if (this.modified == null) {
            this.modified = new HashSet<>();
        }
        this.modified.add(page);
    }

//    查询报告任务对应的TASK_PERIOD
    Map<String, String> queryTaskPeriod() {
        // Looks up the TASK_PERIOD of the template linked to the report's task id. The map holds
        // taskPeriod from the first row, or is empty when nothing matches or the query fails.
        String sql = "SELECT ctt.TASK_PERIOD FROM CR_TASK ct , CR_TASK_TPL ctt WHERE ct.TPL_ID = ctt.TPL_ID AND ct.TASK_ID = ? ";
        JdbcResult jr = new JdbcHelper().jdbcQuery(this.conn, sql, new Object[]{crReport.getTaskId()});

        Map<String, String> map = new HashMap<>();

        try {
            if (jr.next()) {
                map.put("taskPeriod", jr.getString("TASK_PERIOD"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                jr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return map;
    }

    /**
     * Returns the current report, which setReport may have replaced since construction.
     */
    public HtmlReport getHtmlReport() {
        return this.report;
    }

    /**
     * Null until the first process call; after that it holds only the log of the latest run.
     */
    public StringBuffer getLogs() {
        return this.logs;
    }
}
