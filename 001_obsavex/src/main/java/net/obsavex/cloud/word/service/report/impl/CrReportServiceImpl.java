package net.obsavex.cloud.word.service.report.impl;

import java.awt.Color;
import java.awt.Font;
import java.awt.RenderingHints;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obsavex.cloud.api.DefaultUser;
import net.obsavex.cloud.api.SystemUser;
import net.obsavex.cloud.html.HtmlControl;
import net.obsavex.cloud.html.JsonDocumentProcessor;
import net.obsavex.cloud.html.PageMaps;
import net.obsavex.cloud.html.PageScenario;
import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.cloud.html.XdbParams;
import net.obsavex.cloud.html.data.XbrlInputProcessor;
import net.obsavex.cloud.html.validation.WorkScenarioConfig;
import net.obsavex.cloud.redis.HtmlDataQueueContext;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.util.ReflectionHelper;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.data2db.Data2DbPage;
import net.obsavex.cloud.word.data2db.Data2DbProcessor;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrFileType;
import net.obsavex.cloud.word.model.report.CrPageStatus;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrReportCompanyVO;
import net.obsavex.cloud.word.model.report.CrReportFile;
import net.obsavex.cloud.word.model.report.CrReportFileVO;
import net.obsavex.cloud.word.model.report.CrReportPerm;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.model.report.CrTemplatePage;
import net.obsavex.cloud.word.model.report.DefaultPasswdToken;
import net.obsavex.cloud.word.model.report.PagePK;
import net.obsavex.cloud.word.model.xdb.StkStockDict;
import net.obsavex.cloud.word.model.xdb.XdbReportInfo;
import net.obsavex.cloud.word.service.IdentifierService;
import net.obsavex.cloud.word.service.ItextPdfServiceI;
import net.obsavex.cloud.word.service.RedisLock;
import net.obsavex.cloud.word.service.StockDictServiceI;
import net.obsavex.cloud.word.service.WordService;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.service.report.CrCompanyServiceI;
import net.obsavex.cloud.word.service.report.CrPageStatusServiceI;
import net.obsavex.cloud.word.service.report.CrReportFileServiceI;
import net.obsavex.cloud.word.service.report.CrReportPermServiceI;
import net.obsavex.cloud.word.service.report.CrReportScheduleServiceI;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.FileTypeServiceI;
import net.obsavex.cloud.word.service.report.IHtmlDataBuilder;
import net.obsavex.cloud.word.service.report.PageSaveContext;
import net.obsavex.cloud.word.service.report.QViewParams;
import net.obsavex.cloud.word.service.report.ReportDataBuilder;
import net.obsavex.cloud.word.service.report.ReportPageServiceI;
import net.obsavex.cloud.word.service.report.ReportServiceHolder;
import net.obsavex.cloud.word.service.report.TaskReportCache;
import net.obsavex.cloud.word.service.report.TemplatePageServiceI;
import net.obsavex.cloud.word.service.report.TemplateServiceI;
import net.obsavex.cloud.word.service.report.impl.revision.RevisionWriter;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.cloud.word.util.ReportUtil;
import net.obsavex.fusion.data.service.ImDtsRuleAutoCalculateElementsService;
import net.obsavex.fusion.data.service.ImDtsRuleAutoCalculatePreconditionsService;
import net.obsavex.fusion.data.service.ImDtsRuleAutoCalculateService;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.db.storage.ConfigColumn;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.lang.StringUtils;
import org.hibernate.SessionFactory;
import org.hibernate.jdbc.ReturningWork;
import org.hibernate.jdbc.Work;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.urls.StandardPieURLGenerator;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.ui.RectangleInsets;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;
import org.xbrl.html.ImageInfo;
import org.xbrl.html.ImageInfoCollection;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.report.AttachedFile;
import org.xbrl.word.report.AttachedFileList;
import org.xbrl.word.report.util.WordReportUtils;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.IKeyAction;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.utils.Decimal;
import org.xbrl.word.utils.JSonHelper;

import system.io.IOHelper;
import system.io.Path;
import system.lang.Int32;
import system.qizx.xdm.XdmDocument;

/**
 * 报告服务
 * 
 */
@Service("crReportServiceImpl")
public class CrReportServiceImpl extends BaseServiceImpl<CrReport> implements
		CrReportServiceI {
	
	private static final Logger logger = LoggerFactory.getLogger(CrReportServiceImpl.class);

	@Autowired
	private BaseDaoI<CrReport> reportDao;

	@Autowired
	private TemplatePageServiceI templatePageService;

	@Autowired
	private RedisTemplate<String, String> redisTemplate;

	/**
	 * Hash view of the redisTemplate bean; the REDIS_REPORT_INFO hash holds passwords and
	 * REDIS_REPORT_INFO_STATE holds saving flags, both with the report id as the hash field.
	 */
	@Resource(name = "redisTemplate")
	private HashOperations<String, String, String> redisHashOps;

	@Autowired
	private CrReportScheduleServiceI reportScheduleService;

	@Autowired
	private FileTypeServiceI fileTypeService;

	@Autowired
	private CrReportFileServiceI reportFileService;

	@Autowired
	private StockDictServiceI stockDictService;

	@Autowired
	private CrCompanyServiceI companyService;

	@Autowired
	private IdentifierService identifierService;

	/**
	 * Same service type as templatePageService; this one is used to list every page of a template
	 * when reports are created or permissions are added, while the other looks up a single page
	 * for chart refresh.
	 */
	@Autowired
	private TemplatePageServiceI templatePageFinder;

	@Autowired
	private CrPageStatusServiceI pageStatusService;

	@Autowired
	private CrReportPermServiceI reportPermService;

	/**
	 * Used by getAttachments to resolve each file's type, while fileTypeService lists all types
	 * that have a type code.
	 */
	@Autowired
	private FileTypeServiceI fileTypeLookup;

	@Autowired
	private ItextPdfServiceI pdfService;

    /**
     * Lazy so that the holder is resolved on first use; it supplies the HTML report processor for
     * mapping files and is passed on to the data builder.
     */
    @Autowired
    @Lazy
    private ReportServiceHolder reportServiceHolder;
	
	@Autowired
	private ApplicationContext applicationContext;
	
	/**
	 * Optional bean; savePageData skips the map-version check when it is absent.
	 */
	@Autowired(required = false)
	private ReportPageServiceI reportPageService;
	
	@Autowired
	private WordService wordService;
	
	@Autowired
	private SessionFactory sessionFactory;
	
	/**
	 * Stays null when the revision table is missing; savePageData hands it to
	 * JsonDocumentProcessor as is.
	 */
	private RevisionWriter revisionWriter;

	@Autowired
	PlatformTransactionManager transactionManager;
	
	/**
	 * Returns null when initRevisionWriter found no revision table.
	 */
	@Override
	public RevisionWriter getRevisionWrtier() {
		return revisionWriter;
	}
	
	/**
	 * The table check runs inside a TransactionTemplate so isTableExists has a transactional
	 * session; any Throwable in the check is logged and counted as no revision support. MySQL gets
	 * MySQL mode and every other database gets Oracle mode; startup() is called before the writer
	 * is published in the field.
	 */
	@PostConstruct
	private void initRevisionWriter() {
		//是否支持版本管理
		TransactionTemplate sessionTm = new TransactionTemplate(transactionManager);
		boolean isSupportRevision = sessionTm.execute(new TransactionCallback<Boolean>() {
			@Override
			public Boolean doInTransaction(TransactionStatus status) {
				return checkRevisionTable(status);
			}
			protected Boolean checkRevisionTable(TransactionStatus status) {
				try {
					boolean b = isTableExists("cr_report_revision");
					logger.info(b ? "Support revision log" : "Unsupport revision log");
					return b;
				} catch (Throwable t) {
					logger.error("Unsupport revision log", t);
				}
				return false;
			}
		});
		if(isSupportRevision) {
			RevisionWriter revisionWriter = new RevisionWriter(sessionFactory);
			if (isMySQL()) {
				revisionWriter.setMySQL();
			} else if (isOracle()) {
				revisionWriter.setOracle();
			} else {
				revisionWriter.setOracle();
			}
			revisionWriter.startup();
			this.revisionWriter = revisionWriter;
		}
	}	
	
	/**
	 * Joins the report home, the template's relative path and a trailing separator, e.g. home
	 * "/rh" and path "tplA" give "/rh/tplA/" on a "/" platform, so file names can be appended
	 * directly.
	 */
	private String getTemplateDir(CrReport report) {
		StringBuilder sb = new StringBuilder();
		sb.append(SystemConfig.getReportHome());
		sb.append(File.separator);
		sb.append(report.getTemplateId().getRelativePath());
		sb.append(File.separator);
		return sb.toString();
	}

	private String getDataDir(CrReport report) {
		return ReportUtil.getDataPath(report);
	}
	
	/**
	 * 根据模板映射导入报告数据
	 * @throws IOException 
	 */
	@Override
	public Map<String, Object>  importDB(CrReport report, String pageId, boolean override, List<Integer> factIds, Map<String, Object> params)
			throws IOException {
		// Loads the three template inputs (page maps from Normal.page, the document mapping from
		// Normal.map, the XML template from Normal_tpl.xml) and runs ReportValueFiller on a JDBC
		// connection; the result only carries the filler's match count under "importCount".
		Map<String, Object> result = new HashMap<>();
		String dataDir = getDataDir(report);
		String templateDir = getTemplateDir(report);
		File f = new File(dataDir);
		// The data directory is created before the filler runs so it has somewhere to write.
		if (!f.exists()) {
			f.mkdirs();
		}
		String pageMapsPath = StorageGate.makePath(templateDir, "Normal.page");
		String pageMapsFile = IOHelper.readAllUtf8(pageMapsPath);
		PageMaps pageMaps = JSonHelper.readValue(pageMapsFile, PageMaps.class);

		String mapPath = StorageGate.makePath(templateDir, "Normal.map");
		XdmDocument document = new XdmDocument();
		document.load(mapPath);
		DocumentMapping mapping = new DocumentMapping();
		// Mapping load errors are wrapped so callers only handle IOException.
		try {
			mapping.load(document);
		} catch (Exception e) {
			throw new IOException(e);
		}

		String tplPath = StorageGate.makePath(templateDir, "Normal_tpl.xml");
		XmtTemplate tpl = new XmtTemplate();
		tpl.load(tplPath);
		// The report end date must be set on the template contexts before calculateDates, since
		// the derived period dates are computed from it.
		tpl.getInstance().getContexts().reportEndDate = DateUtil.toShortDate(report.getEndDate());
		tpl.calculateDates();
		ReportValueFiller loader = new ReportValueFiller(report, dataDir, templateDir);
		loader.pageMaps = pageMaps;
		loader.documentMapping = mapping;
		// override is passed as ignoreErrors, and pageId limits the fill to that target key.
		loader.ignoreErrors = override;
		loader.factIds = factIds;
		loader.targetKey = pageId;
		loader.template = tpl;
		super.doWork(loader);
		result.put("importCount", loader.matchCount);
		return result;
	}
	
    /**
     * 数据库表或视图的元信息
     */
    static class TableMetadata {

        /**
         * 字段名，全部小写
         */
        Set<String> columnNames = new HashSet<String>();

        /**
         * key = 字段名(小写); value= fact对象
         */
        Map<String, Fact> facts = new HashMap<String, Fact>();
        
        /**
         * 字段名，全部小写
         */
        Map<String, ConfigColumn>  columns = new HashMap<String, ConfigColumn>();
        
        /**
         * Looks up by the lower-case column name that putColumn stored; returns null for a name
         * missing from the table metadata.
         */
        ConfigColumn getColumn(String name) {
            return columns.get(name);
        }
        
        /**
         * Binds one value by column kind: null or empty text binds SQL NULL with the column's
         * type, decimal columns parse the text into BigDecimal (non-numeric text throws
         * NumberFormatException), CLOB and other columns bind the text as a string.
         */
        void setParam(PreparedStatement stmt, ConfigColumn col, int idx, Object value) throws SQLException {
            String text = (value == null) ? null : value.toString();
            if (text == null || text.length() == 0) {
                stmt.setNull(idx, col.getType());
            } else if (col.isDecimal()) {
                if (StringUtils.isEmpty(text))
                    stmt.setNull(idx, col.getType());
                else {
                    stmt.setBigDecimal(idx, new BigDecimal(text));
                }
            } else if (col.isClob()) {
                stmt.setString(idx, text);
            } else if (col.isBlob()) {

            } else if (col.isDate()) { // 日期型

                // A java.util.Date value is bound as java.sql.Date, dropping the time of day.
                if (value instanceof java.util.Date) {
                    stmt.setDate(idx, new java.sql.Date(
                            ((java.util.Date) value).getTime()));
                    return;
                }
                // Text with a colon is taken as date-time, e.g. "2023-12-31 08:00:00" goes through
                // Timestamp.valueOf, while "2023-12-31" goes through Date.valueOf; other layouts
                // throw IllegalArgumentException.
                if (text.contains(":")) {// 日期时间
                    stmt.setTimestamp(idx, Timestamp.valueOf(text));
                } else {
                    stmt.setDate(idx, java.sql.Date.valueOf(text));
                }
            } else {
                stmt.setString(idx, text);
            }
        }
        
        /**
         * Both key and stored name are lower-cased, so lookups match the lower-cased column names
         * taken from fact key codes.
         */
        void putColumn(String name,String type) {
            columns.put(name.toLowerCase(), new ConfigColumn(name.toLowerCase(), type));
        }
        
        /**
         * Builds a type text from one DatabaseMetaData.getColumns row: TYPE_NAME, with NUMERIC
         * renamed NUMBER, plus a size part chosen by the java.sql.Types code; e.g. VARCHAR with
         * COLUMN_SIZE 20 gives "VARCHAR(20)" and NUMERIC 18 with 2 decimal digits gives
         * "NUMBER(18,2)".
         */
        String describeColumnType(ResultSet rs, int dataType) throws SQLException {
            String info = rs.getString("TYPE_NAME");
            int prec = rs.getInt("COLUMN_SIZE");
            if(StringUtils.equalsIgnoreCase("NUMERIC", info)) {
                info = "NUMBER";
            }
            
            StringBuilder sb = new StringBuilder(info);
            switch(dataType) {
                case java.sql.Types.CHAR:
                case java.sql.Types.VARCHAR:
                {
                    // A zero COLUMN_SIZE leaves the bare type name, e.g. "CHAR".
                    if(prec == 0)
                        break;
                    
                    sb.append("(").append(prec).append(")");
                    break;
                }
				case java.sql.Types.NUMERIC:
				case java.sql.Types.DECIMAL: {
					int scale = rs.getInt("DECIMAL_DIGITS");
					// wasNull refers to the DECIMAL_DIGITS read just before, so a null scale gives
					// only the precision, e.g. "NUMBER(18)".
					if (rs.wasNull()) {
						sb.append("(").append(prec).append(")");
					} else {
						sb.append("(").append(prec).append(",").append(scale).append(")");
					}
					break;
				}
            }
            return sb.toString();
        }
        
        /**
         * Same type text, built from a query's ResultSetMetaData instead of a table metadata row;
         * the switch uses the numeric type code, so the NUMBER renaming does not affect which
         * branch runs.
         */
        String describeColumnType(ResultSetMetaData meta, int index) throws SQLException {
            String info = meta.getColumnTypeName(index);
            if(StringUtils.equalsIgnoreCase("NUMERIC", info)) {
                info = "NUMBER";
            }
            
            StringBuilder sb = new StringBuilder(info);
            switch(meta.getColumnType(index)) {
                case java.sql.Types.CHAR:
                case java.sql.Types.VARCHAR:
                {
                    int size = meta.getColumnDisplaySize(index);
                    int prec = meta.getPrecision(index);
                    // The display size only decides whether a size is appended; the appended
                    // number is the precision.
                    if(size == 0)
                        break;
                    
                    sb.append("(").append(prec).append(")");
                    break;
                }
				case java.sql.Types.NUMERIC:
				case java.sql.Types.DECIMAL: {
					int prec = meta.getPrecision(index);
					int scale = meta.getScale(index);
					// Precision 0 leaves the bare name; otherwise precision and scale are both
					// appended, e.g. "DECIMAL(10,0)".
					if (prec != 0) {
						sb.append("(").append(prec).append(",").append(scale).append(")");
					}
					break;
				}
            }
            return sb.toString();
        }
    }

	/**
	 * 将映射到数据库字段的事实值写入对应的表
	 * @param facts
	 * @param params
	 * @return
	 */
	@Override
	public boolean savePeriodStartData(final Map<Fact, MapItemType> facts, final Map<String, Object> params) {
		// Groups facts by table: each fact's set-db key code is lower-cased and split on dots into
		// table and column, e.g. "CR_DATA.AMOUNT" gives table cr_data and column amount; facts
		// without a key code are skipped.
		Map<String, TableMetadata> tables = new HashMap<String, TableMetadata>();
		for (Map.Entry<Fact, MapItemType> entry : facts.entrySet()) {
			IKeyAction ia = entry.getValue().getSetDbAction();
			if (ia == null || StringUtils.isEmpty(ia.getKeyCode()))
				continue;
			String kt = ia.getKeyCode();
			String[] ss = StringUtils.split(kt.toLowerCase(), ".");
			// StringUtils.split drops empty tokens, so "a..b" still yields two parts; one part or
			// three parts are printed to stderr and skipped.
			if (ss.length != 2) {
				System.err.println("error keyCode: " + kt);
				continue;
			}
			TableMetadata tmd = tables.get(ss[0]);
			if (tmd == null) {
				tmd = new TableMetadata();
				tables.put(ss[0], tmd);
			}
			tmd.columnNames.add(ss[1]);
			// When two facts map to the same column, the later entry in the map's iteration
			// replaces the earlier one.
			tmd.facts.put(ss[1], entry.getKey());
		}

		// Returns false without touching the database when no fact maps to a table; true only
		// means the updater ran, not that rows changed.
		if (tables.size() == 0)
			return false;
		TableRowUpdater updater = new TableRowUpdater();
		updater.tables = tables;
		updater.params = params;
		super.doWork(updater);
		return true;
	}

	/**
	 * For each table, reads its column metadata, gathers the values whose columns exist, runs an
	 * UPDATE keyed on the known identity columns and falls back to an INSERT when no row was
	 * updated, then commits that table.
	 */
	class TableRowUpdater implements Work {
		Map<String, TableMetadata> tables;
		Map<String, Object> params;

		public void execute(Connection con) throws SQLException {
			// Both maps must be set before doWork; otherwise nothing is written.
			if (tables == null || params == null)
				return;
			for (Map.Entry<String, TableMetadata> entry : tables.entrySet()) {
				TableMetadata tmd = entry.getValue();

				// 数据库表或视图的元信息
				ResultSet columns = con.getMetaData().getColumns(null, null, entry.getKey(), null);
				// Column metadata fills tmd.columns; an SQLException while reading rows ends the
				// scan with the columns read so far.
				try {
					while (columns.next()) {
						String name = columns.getString("COLUMN_NAME");
						int type = columns.getInt("DATA_TYPE");
						String typeDesc = tmd.describeColumnType(columns, type);
						// The upper-cased name is lower-cased again by putColumn, so keys always
						// end up lower case.
						tmd.putColumn(name.toUpperCase(), typeDesc);
					}
				} catch (SQLException e) {
				} finally {
					if (columns != null)
						columns.close();
				}

				// Only facts whose column exists in the table are written; a null fact writes
				// NULL, otherwise the fact's inner text.
				Map<String, Object> values = new HashMap<String, Object>();
				for (Map.Entry<String, Fact> fact : tmd.facts.entrySet()) {
					String key = fact.getKey().toLowerCase();
					if (tmd.columns.containsKey(key))
						values.put(key, fact.getValue() == null ? null : fact.getValue().getInnerText());
				}
				// Parameters override fact values for the same column, matched case-insensitively;
				// parameter names that are not columns of the table are ignored.
				for (Map.Entry<String, Object> v : params.entrySet()) {// 参数覆写
					String key = v.getKey().toLowerCase();
					if (tmd.columns.containsKey(key))
						values.put(key, v.getValue());
				}

				// 拼写sql语句
				StringBuilder sb = new StringBuilder();
				PreparedStatement stmt = null;
				// The SET list follows vks, a fixed copy of the value keys, so the same order
				// drives both the placeholders and the binding loops.
				sb.append("UPDATE ").append(entry.getKey()).append(" SET ");
				int i = 0;
				List<String> vks = new ArrayList<String>(values.keySet());
				for (String key : vks) {
					if (i++ != 0)
						sb.append(",");
					sb.append(key).append(" = ? ");
				}

				// 查询条件

				sb.append(" WHERE 1=1 ");
				i = 0;
				// Each of these identity columns joins the WHERE clause only when it also has a
				// value, so it appears in both SET and WHERE; e.g. values for amount, stock_code
				// and report_type give three SET placeholders followed by "AND report_type = ? AND
				// stock_code = ?" bound at positions 4 and 5. With none present the clause stays
				// "1=1" and matches every row.
				String[] fields = new String[] { "report_type", "comp_id", "company_id", "report_mark_date",
						"stock_code", "stock_id" };// 6个字段
				// Records which identity columns were appended so the binding loop below adds
				// condition values in the same order.
				boolean[] hasFields = new boolean[fields.length];
				for (String fid : fields) {
					boolean has = values.containsKey(fid);
					hasFields[i++] = has;
					if (has)
						sb.append(" AND ").append(fid).append(" = ?");
				}
				int c = 0;
				try {
					int n = 0;
					stmt = con.prepareStatement(sb.toString());
					// 设置值
					for (String key : vks) {
						ConfigColumn col = tmd.getColumn(key);
						n++;
						tmd.setParam(stmt, col, n, values.get(key));
					}

					// 设置条件值
					n = vks.size();
					i = 0;
					for (String fid : fields) {
						if (hasFields[i++]) {
							ConfigColumn col = tmd.getColumn(fid);
							n++;
							tmd.setParam(stmt, col, n, values.get(fid));
						}
					}
					// c holds the affected row count and decides whether the INSERT runs.
					c = stmt.executeUpdate();
				} finally {
					if (stmt != null) {
						stmt.close();
						stmt = null;
					}
				}

				i = 0;
				// The INSERT lists the same columns in the same vks order with one placeholder
				// each, e.g. three values give "VALUES (?,?,?)".
				if (c == 0) {// update未更新任何行时执行insert操作
					sb.setLength(0);
					sb.append("INSERT INTO ").append(entry.getKey()).append(" ( ");
					for (String key : vks) {
						if (i++ != 0)
							sb.append(",");
						sb.append(key);
					}
					sb.append(" ) VALUES (");
					i = 0;
					c = vks.size();
					for (int n = 0; n < c; n++) {
						if (i++ != 0)
							sb.append(",");
						sb.append("?");
					}
					sb.append(")");

					try {
						stmt = con.prepareStatement(sb.toString());
						i = 0;
						for (String key : vks) {
							ConfigColumn col = tmd.getColumn(key);
							++i;
							tmd.setParam(stmt, col, i, values.get(key));
						}
						stmt.executeUpdate();
					} finally {
						if (stmt != null) {
							stmt.close();
							stmt = null;
						}
					}
				}
				// The commit runs once per table, so tables handled before a failing one stay
				// committed.
				con.commit();
			}
		}

	}

	@Override
	public Map<String, Object> initReport(CrReport report, QViewParams params) throws IOException {
		// The "using.new.data.api.engine" setting, false by default, picks the reflective builder
		// path or the DataInitializer path.
		if (SystemConfig.getInstance().getBoolean("using.new.data.api.engine", false)) {
			return initReportNew(report, params);
		} else {
			return initReportOld(report, params);
		}
	}
	
	@Override
	public Map<String, Object> initReportByQueue(CrReport report, QViewParams params) throws IOException {
	    // Does not initialize the report here; it pushes a queue context onto the Redis list
	    // REDIS_REPORT_INIT_QUEUE and returns the handle id so the caller can match the queued
	    // work.
	    HtmlDataQueueContext queueCtx = new HtmlDataQueueContext();
	    queueCtx.setParams(params);
	    queueCtx.setReportId(report.getId());
        //生成当前work任务的handId
	    String handId = params.getHandleId() == null ? UUID.randomUUID().toString() : params.getHandleId();
        Map<String, Object> resultMap = new HashMap<>();
        queueCtx.setHandId(handId);
        resultMap.put("handleId", handId);
        try {
	        redisObjectTemplate.opsForList().leftPush(RedisConstants.REDIS_REPORT_INIT_QUEUE, queueCtx);
	        resultMap.put("message", "系统正在处理，请稍后...");
	        // Codes here are strings ("200" or "500"), while initReportNew puts integers under
	        // "code".
	        resultMap.put("code", "200");
        } catch (Exception e) {
            resultMap.put("code", "500");
            resultMap.put("message", e.getMessage());
            e.printStackTrace();
        }
        return resultMap;
	}
	
	@Override
	public Map<String, Object> initReportNew(CrReport report, QViewParams params) throws IOException {
		// Starts with code 200; REPORT_ID is added to the query params so the builder can read it.
		Map<String, Object> result = new HashMap<>();
		result.put("code", 200);
		params.put("REPORT_ID", report.getId());
		String dataDir = getDataDir(report);
		String templateDir = getTemplateDir(report);

		// A version, when given, is appended directly to the data directory text to give a
		// separate directory for that version.
		boolean isDiff = StringUtils.isNotEmpty(params.getVersion());
		if (isDiff)
			dataDir = dataDir.concat(params.getVersion());
		File f = new File(dataDir);
		if (!f.exists()) {
			f.mkdirs();
		}
		DocumentMapping mapping = null;
		PageMaps pageMaps = null;
		List<ImageInfo> styles = null;

		// Mapping and page-map load failures are printed and leave null values, which are still
		// passed to the builder.
		try {
			HtmlReportProcessor loader = reportServiceHolder.getHtmlReportProcessor();
			mapping = loader.loadMapping(StorageGate.makePath(templateDir, "Normal.map"));
			pageMaps = loader.loadPageMaps(StorageGate.makePath(templateDir, "Normal.page"));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		IHtmlDataBuilder loader = null;
		//1.获取builder
		String builderName = "net.obsavex.cloud.data.HtmlDataInitializer";
		try {
			// A builder cached in the params is reused after reset to this report and directories;
			// otherwise a new one is created by reflection through its (CrReport, String, String)
			// constructor.
			if(params.isCacheBuilder() && params.getDataBuilder() != null) {
				loader = params.getDataBuilder();
				loader.reset(report, dataDir, templateDir);
			} else {
				Class<?> cls = Class.forName(builderName);
				loader = (IHtmlDataBuilder)cls.getConstructor(CrReport.class,String.class,String.class).newInstance(report, dataDir,  templateDir);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		// With no builder, the method returns code 500 and the class-name message without touching
		// the database.
		if(loader == null) {
			result.put("code", 500);
            result.put("message", "net.obsavex.cloud.data.HtmlDataInitializer new instance error.");
            return result;
		}
		loader.setPageMaps(pageMaps);
		loader.setMapping(mapping);
		loader.setPageId(params.getPageId());
		loader.setParams(params);
		loader.setReportServiceHolder(reportServiceHolder);
		loader.setApplicationContext(applicationContext);
		loader.setAcEleService(autoCalculateElementsService);
		loader.setAcPreService(autoCalculatePreconditionsService);
		loader.setAcService(autoCalculateService);
		//load main text
		String extractorClass = "net.obsavex.cloud.cedit.service.impl.TextMainExtractor";
		// The text extractor is created by reflection; if that fails the builder runs without one.
		try {
			loader.setExtractor(Class.forName(extractorClass).newInstance());
		} catch (Exception e) {
			e.printStackTrace();
		}
		//载入WORD文本
		if (report.getReportType() != null && report.getReportType().contains("IR00"))
			loader.setLoadTemplateCellValue(true);
		// The builder runs on a JDBC connection only when it implements Work.
		if(loader instanceof Work) {
			super.doWork((Work)loader);
		}

		result.put("pageComplete", loader.getPageComplete());
		// The builder's query result is read reflectively: getReturnCode replaces the code, an
		// exception's message fills both "exception" and "message", and logs and debug text are
		// added when present; with no query result the method reports code 500.
		if (loader.getQueryResult() != null) {
            result.put("code", ReflectionHelper.getInt(loader.getQueryResult(), "getReturnCode"));
            Object exception = ReflectionHelper.getObject(loader.getQueryResult(), "getException");
            if (exception != null && exception instanceof Exception) {
                Exception e = (Exception) exception;
                result.put("exception", e.getMessage());
                result.put("message", e.getMessage());
            }
            Object queryLogs = ReflectionHelper.getObject(loader.getQueryResult(), "getQueryLogs");
            if (queryLogs != null)
                result.put("logs", queryLogs);
            Object debugMessage = ReflectionHelper.getObject(loader.getQueryResult(), "getDebugMessage");
            if (debugMessage != null)
                result.put("debug", debugMessage);
        }
        else {
            result.put("code", 500);
            result.put("message", "接口取数未获得预期结果");
        }
		return result;
	}

	@Override
	public Map<String, Object> savePageJson(CrReport report, String id, HttpServletRequest request, HttpServletResponse response, SystemUser systemUser,
			Map<String, Object> responseJson) throws IOException {
		// Builds a PageSaveContext from the request parameters data, oldData, oldMaxId, share,
		// oldShare and mode and from the isSaveRevisionRecordByEdit attribute, then fills the
		// given response map through the context-based overload.
		if (responseJson == null)
			responseJson = new HashMap<>();
		PageSaveContext ctx = new PageSaveContext();
		ctx.setPageKey(id);
		ctx.setReport(report);
		ctx.setResponseJson(responseJson);
		ctx.setNewData(request.getParameter("data"));
		ctx.setOldData(request.getParameter("oldData"));
        String str = request.getParameter("oldMaxId");
        // An empty or missing oldMaxId leaves the context's default; unparsable text becomes 0.
        if(!StringUtils.isEmpty(str))
            ctx.setOldMaxId(Int32.parse(str, 0));
        // A missing attribute counts as false; a present one is cast to Boolean.
        ctx.setSaveRevisionRecordByEdit(request.getAttribute("isSaveRevisionRecordByEdit") == null?false:(boolean) request.getAttribute("isSaveRevisionRecordByEdit"));
		ctx.setRequest(request);
		ctx.setResponse(response);
		ctx.setNewShareData(request.getParameter("share"));
		ctx.setOldShareData(request.getParameter("oldShare"));
		ctx.setMode(request.getParameter("mode"));
		ctx.setSystemUser(systemUser);
		savePageJson(ctx);
		return ctx.getResponseJson();
	}
	
	@Override
	public Map<String, Object> savePageJson(PageSaveContext ctx) throws IOException {
        // In diff mode the save holds a Redis lock named by report and page; isReturn is true only
        // when tryLock succeeded, and a failed tryLock fills a failure message without saving.
        CrReport report = ctx.getReport();
        Map<String, Object> responseJson = ctx.getResponseJson();
        RedisLock lock = null;
        boolean isReturn = false;
        if (ctx.isDiffMode()) {
            lock = wordService.getRedisLock(RedisConstants.REDIS_KEY_PREFIX + "save:" + report.getId() + ":" + ctx.getPageId());
            if (lock.tryLock(0, 5, TimeUnit.SECONDS)) {
                isReturn = true;
            }
            else {
                responseJson.put("isSuccess", false);
                responseJson.put("message", "数据保存失败（获取锁超时），请稍后再试！");
            }
        }
        // Under the lock, any Throwable is logged and reported in the response map, and the lock
        // is released in finally whether the save worked or not.
        if(isReturn) {
            try {
                savePageData(ctx);
            } catch (Throwable t) {
                responseJson.put("isSuccess", false);
                responseJson.put("message", "数据保存失败，程序异常！");
                logger.error("save page Json exception", t);
            } finally {
                lock.unlock();
            }
        }
        else if (!ctx.isDiffMode()) {
            savePageData(ctx);
        }
        return responseJson;
    }
	
	private Map<String, Object> savePageData(PageSaveContext ctx) throws IOException {
	    // Writes one page: refreshes its charts, stores the JSON in the database or as a file,
	    // writes or deletes the share file, updates the page and report status, and checks the
	    // template map version; the result always goes through the context's response map and the
	    // method returns null.
	    CrReport report = ctx.getReport();
        boolean isDiff =  ctx.isDiffMode();
        String pageId = ctx.getPageId();
        Map<String, Object> responseJson = ctx.getResponseJson();
	    // The JSON file is named by the page key, while the share file and status use the page id.
	    String fileName = ctx.getPageKey() + ".json";
	    String pageJson = ctx.getNewData();
        String dataPath = report.getDataPath(0);
        File f = new File(dataPath);
        if (!f.exists())
            f.mkdirs();
        // Both target files are checked to stay inside the data directory before anything is
        // written.
        File jsonFile = resolveInDataDir(dataPath, fileName);
        File shareFile = resolveInDataDir(dataPath, pageId + ".share");
        String templatePath = report.getTemplatePath(report.getTemplateId());
        // refreshCharts returns new JSON only when at least one chart was drawn; null keeps the
        // given JSON.
        String refreshedJson = refreshCharts(report, pageId, pageJson, dataPath, templatePath);
        
        if (refreshedJson != null)
            pageJson = refreshedJson;
        ctx.setDataPath(dataPath);
        ctx.setTemplatePath(templatePath);
        // 数据从数据库读出、保存
        if (isDbStorage(report)) {
            // A failed database save ends the method early, so the share file and statuses are
            // left untouched.
            if (!saveData2Db(report, pageId, pageJson)) {
                responseJson.put("isSuccess", false);
                responseJson.put("message", "数据保存失败，请稍后再试！");
                return responseJson;
            }
        } else {
            String filePath = Path.combine(dataPath, fileName);
            // An existing page file in diff mode is handed to JsonDocumentProcessor together with
            // the revision writer; otherwise the whole JSON is encrypted with the report's
            // password token and written as UTF-8, replacing any earlier file.
            if (new File(filePath).exists() && isDiff) {
                JsonDocumentProcessor processor = new JsonDocumentProcessor(ctx, wordService);
                processor.save(revisionWriter);
            } else {
                String data = report.createPasswdToken().encrypt(pageJson);
                BufferedWriter sw = new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(jsonFile), "UTF-8"));
                sw.write(data);
                sw.flush();
                sw.close();
            }
        }
        String shareJson = ctx.getNewShareData();
        // Share data longer than two characters has its first and last characters removed before
        // writing, e.g. "[a,b]" is written as "a,b"; "[]" or "{}" deletes the share file instead.
        if (shareJson.length() > 2) {
            BufferedWriter sw = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(shareFile), "UTF-8"));
            sw.write(shareJson.substring(1, shareJson.length() - 1));
            sw.flush();
            sw.close();
        } else {
            File file = shareFile;
            if (file.exists())
                file.delete();
        }
        // Reports with status "3" keep their page status; otherwise the page status becomes
        // "begin", and is created when missing.
        if (!"3".equals(report.getStatus())) {
            CrPageStatus status = pageStatusService.getByReportAndPage(report.getId(), pageId);
            if (status == null) {
                status = new CrPageStatus(report.getId(), pageId, "begin", new Date(), null, null);
                pageStatusService.save(status);
            } else {
                status.setStatus("begin");
                pageStatusService.update(status);
            }
        }
        // A report still at status "0" moves to "1" and is persisted.
        if ("0".equals(report.getStatus())) {
            // 设置状态为处理中-1
            report.setStatus("1");
            update(report);
        }
        String mapVersion = ctx.getVersion();
        // When the context carries a map version that differs from the template's non-empty map
        // version, page content is relocated; a relocation failure is printed and the save still
        // stands.
        if(!StringUtils.isEmpty(mapVersion) && reportPageService != null) {
        	String reportVersion = reportPageService.getMapVersion(report.getTemplateId().getId()); 
        	if(!StringUtils.isEmpty(reportVersion) && !reportVersion.equals(mapVersion)) {
        		try {
            		reportPageService.updatePageContentRelocation(report, true);//数据版本升级
            	} catch(Throwable t) {
            		t.printStackTrace();
            	}
        	}
        }
        return null;
	}

	/**
	 * Canonicalizes the data directory and the file and requires the file path to start with the
	 * directory path; Path.startsWith compares whole name elements, so "/d/r10/x" is not inside
	 * "/d/r1". The name is appended without a separator, so dataPath must end with one: "/d/r1/"
	 * plus "p1.json" passes, while "../p1.json" resolves to "/d/p1.json" and throws IOException.
	 */
	private static File resolveInDataDir(String dataPath, String name) throws IOException {
		File base = new File(dataPath).getCanonicalFile();
		File target = new File(dataPath + "" + name).getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath()))
			throw new IOException("Invalid page file name: " + name);
		return target;
	}

	public Map<String, Object> initReportOld(CrReport an, QViewParams queryParams) throws IOException {
		// Older initialization path: loads page maps and the document mapping the same way as
		// importDB, prepares the work scenario, then runs DataInitializer on a JDBC connection.
		Map<String, Object> result = new HashMap<>();
		String dataDir = getDataDir(an);
		String templateDir = getTemplateDir(an);
		boolean isDiff = StringUtils.isNotEmpty(queryParams.getVersion());
		if (isDiff)
			dataDir = dataDir.concat(queryParams.getVersion());
		File f = new File(dataDir);
		if (!f.exists()) {
			f.mkdirs();
		}
		PageMaps pageMaps = null;

		String pageMapsPath = StorageGate.makePath(templateDir, "Normal.page");
		String pageMapsFile = IOHelper.readAllUtf8(pageMapsPath);
		pageMaps = JSonHelper.readValue(pageMapsFile, PageMaps.class);

		String mapPath = StorageGate.makePath(templateDir, "Normal.map");
		XdmDocument document = new XdmDocument();
		document.load(mapPath);
		DocumentMapping mapping = new DocumentMapping();
		try {
			mapping.load(document);
		} catch (Exception e) {
			throw new IOException(e);
		}

		// An optional scenario.xml is loaded and stored as the mapping's "scenario" property; the
		// scenario is prepared for the requested work scenario id before the initializer reads the
		// mapping.
		String scenarioPath = Path.combine(templateDir, "scenario.xml");
		if (new File(scenarioPath).exists()) {
			WorkScenarioConfig config = new WorkScenarioConfig();
			config.load(scenarioPath);
			mapping.setProperty("scenario", config);
		}
		Object sceObj = mapping.getProperty("scenario");
		if (sceObj instanceof WorkScenarioConfig) {
			// 预处理工作场景（使用场景）
			((WorkScenarioConfig) sceObj).prepareWorkScenario(mapping, queryParams.getWorkScenarioId());
		}

		// The initializer gets this service, the page id as statusText, the query params and the
		// report's schedule, looked up by report id.
		DataInitializer loader = new DataInitializer(an, dataDir, templateDir);
		loader.reportService = this;
		loader.pageMaps = pageMaps;
		loader.mapping = mapping;
		loader.statusText = queryParams.getPageId();
		loader.queryParams = queryParams;
		loader.reportSchedule = reportScheduleService.getById(an.getId());
		// Report types containing "IR00" also load the Word text, as the newer path does with
		// setLoadTemplateCellValue.
		if (an.getReportType() != null && an.getReportType().contains("IR00"))
			loader.initWordText = true;
		super.doWork(loader);
		result.put("pageComplete", loader.progressByKey);
		// The confirmation flag is normalized: "已确认" or "1" gives "1", "未确认" or "0" gives "0", and
		// anything else, including null, gives "".
		if (StringUtils.equals(loader.faConfirmFlag, "已确认") || StringUtils.equals(loader.faConfirmFlag, "1")) {
			result.put("faConfirmFlag", "1");
		} else if (StringUtils.equals(loader.faConfirmFlag, "未确认") || StringUtils.equals(loader.faConfirmFlag, "0")) {
			result.put("faConfirmFlag", "0");
		} else {
			result.put("faConfirmFlag", "");
		}
		return result;
	}

	/**
	 * Lists xdb_report_info rows for one stock code within a date range and optional report types;
	 * results collect in reports, newest end date first.
	 */
	class ReportHistoryQuery implements Work {
		String companyCode;// 公司代码
		String startDate;// 开始日期
		String endDate;// 结束日期
		List<String> reportTypes;// 类别集合

		private List<XdbReportInfo> reports = new ArrayList<>();

		public void execute(Connection connection) throws SQLException {
			// Placeholders are stock code (1), end date (2), start date (3), then one per report
			// type from position 4 in list order.
			ResultSet rs = null;
			StringBuilder sql = new StringBuilder(
					"SELECT  report_id,report_type, report_end_date FROM xdb_report_info where stock_code = ?");

			sql.append(" AND report_end_date <= ? and report_end_date >= ?");
			if (reportTypes != null && reportTypes.size() > 0) {
				sql.append(" AND report_type in (");
				int n = reportTypes.size();
				for (int i = 0; i < n; i++) {
					if (i == 0)
						sql.append('?');
					else
						sql.append(",?");
				}
				sql.append(")");
			}
			sql.append(" ORDER BY report_end_date desc");
			String reportId = null;
			PreparedStatement stmt = connection.prepareStatement(sql.toString());
			try {
				// The company code is trimmed for the query but stored untrimmed on each result.
				stmt.setString(1, companyCode.trim());
				java.sql.Date date = null;
				// An empty end date means today; an empty start date means 1 January of the end
				// date's year, e.g. end "2023-06-30" with no start gives 2023-01-01 to 2023-06-30
				// inclusive. Given dates must be in yyyy-[m]m-[d]d form or valueOf throws
				// IllegalArgumentException.
				if (StringUtils.isEmpty(endDate))
					date = new java.sql.Date((new java.util.Date()).getTime());
				else
					date = java.sql.Date.valueOf(endDate);
				java.sql.Date startDate = null;
				if (StringUtils.isEmpty(this.startDate)) {
					Calendar c = Calendar.getInstance();
					c.setTime(date);
					startDate = java.sql.Date.valueOf(c.get(Calendar.YEAR) + "-01-01");
				} else {
					startDate = java.sql.Date.valueOf(this.startDate);
				}

				stmt.setDate(2, date);
				stmt.setDate(3, startDate);
				if (reportTypes != null && reportTypes.size() > 0) {
					int index = 4;
					for (int i = 0, n = reportTypes.size(); i < n; i++) {
						stmt.setString(index + i, reportTypes.get(i));
					}
				}
				rs = stmt.executeQuery();
				while (rs.next()) {
					XdbReportInfo info = new XdbReportInfo();
					info.setStockCode(companyCode);
					info.setReportId(rs.getLong(1));
					info.setReportType(rs.getString(2));
					Date date2 = rs.getDate(3);
					info.setReportEndDate(date2 != null ? date2.toString() : null);
					// Titles are set only for GB0101 (year plus 年度报告) and GB0301 (year plus
					// 半年度报告), the year being the first four characters of the end date; other
					// types get no title.
					if ("GB0101".equals(info.getReportType()))
						info.setReportTitle(info.getReportEndDate().substring(0, 4) + "年度报告");
					else if ("GB0301".equals(info.getReportType()))
						info.setReportTitle(info.getReportEndDate().substring(0, 4) + "半年度报告");
					reports.add(info);
				}
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (Exception e) {
					}
				}
				if (stmt != null) {
					try {
						stmt.close();
					} catch (Exception e) {
					}
				}
			}
		}

	}

	/**
	 * 根据公司代码 查看对应的 报告数据
	 * 
	 */
	@Override
	public List<XdbReportInfo> findHistory(String companyCode, String startDate, String endDate,
			List<String> reportTypes) throws IOException {
		ReportHistoryQuery query = new ReportHistoryQuery();
		query.companyCode = companyCode;
		query.startDate = startDate;
		query.endDate = endDate;
		query.reportTypes = reportTypes;
		this.doWork(query);
		return query.reports;
	}

	@Override
	public List<CrReport> findbyCompanyId(String companyCode) {
		StringBuffer sql = new StringBuffer();
		Map<String, Object> paramMap = new HashMap<String, Object>();
		// Goes through the overridden find, so passwords are filled; newest reports first.
		sql.append("from CrReport where compId = :compId order by createDate desc");
		paramMap.put("compId", companyCode);
		return find(sql.toString(), paramMap);
	}

	/**
	 * Adds pie slices. With no control named label, one slice titled label takes the number of the
	 * control named tag. Otherwise each label control adds a slice per control named tag under the
	 * label's parent, titled by the label's text; DefaultPieDataset replaces a value on a repeated
	 * key, so the last value wins. Text that Decimal.parse cannot read adds no slice.
	 */
	private void addPieValue(DefaultPieDataset dataset, ValueDocument doc, String tag, String label) {
		List<HtmlControl> labelControls = doc.getContentControlsFromName(label);
		if (labelControls == null || labelControls.size() == 0) {
			HtmlControl valueControl = doc.getContentControlFromName(tag);
			if (valueControl != null) {
				BigDecimal value = Decimal.parse(valueControl.getInnerText());
				if (value != null)
					dataset.setValue(label, value.doubleValue());
			}
			return;
		}
		for (HtmlControl labelControl : labelControls) {
			List<HtmlControl> valueControls = doc.getContentControlsFromName(tag, labelControl.getParent());
			for (HtmlControl valueControl : valueControls) {
				BigDecimal value = Decimal.parse(valueControl.getInnerText());
				if (value != null)
					dataset.setValue(labelControl.getInnerText(), value.doubleValue());
			}
		}
	}

	/**
	 * Each entry of the image info's data map pairs a value tag with its label; the chart is only
	 * written when at least one slice exists.
	 */
	private boolean drawPieChart(ValueDocument doc, String chartName, String dataDir, ImageInfo imageInfo) {
		DefaultPieDataset dataset = new DefaultPieDataset();
		for (Iterator<Map.Entry<String, String>> iterator = imageInfo.getData().entrySet().iterator(); iterator
				.hasNext();) {
			Map.Entry<String, String> item = iterator.next();
			addPieValue(dataset, doc, item.getKey(), item.getValue());
		}
		if (dataset.getItemCount() == 0)
			return false;
		PiePlot3D piePlot = new PiePlot3D(dataset);
		piePlot.setInsets(new RectangleInsets(0.0D, 5D, 5D, 5D));
		// Slice labels show the key and the percentage ({0} {2}), e.g. "Cash 25.00%".
		piePlot.setLabelGenerator(new StandardPieSectionLabelGenerator("{0} {2}", NumberFormat.getNumberInstance(),
				new DecimalFormat("0.00%")));
		piePlot.setToolTipGenerator(new StandardPieToolTipGenerator());
		piePlot.setURLGenerator(new StandardPieURLGenerator());
		piePlot.setShadowYOffset(0);
		piePlot.setShadowXOffset(0);
		// Zero slices are left out of the plot.
		piePlot.setIgnoreZeroValues(true);
		Font font = new Font("宋体", 0, 12); // 宋体 大小12
		piePlot.setLabelFont(font);
		JFreeChart jfreechart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, piePlot, true);
		jfreechart.getLegend().setVisible(false);
		jfreechart.getLegend().setItemFont(font);
		jfreechart.getRenderingHints().put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		jfreechart.setBackgroundPaint(Color.WHITE);
		StandardEntityCollection sec = new StandardEntityCollection();
		ChartRenderingInfo chartRenderingInfo = new ChartRenderingInfo(sec);
		// The JPEG goes to the data directory as chartName.jpg at the width and height from the
		// image info, replacing any earlier file.
		String fileName = StorageGate.makePath(dataDir, chartName + ".jpg");

		try {
			File file = new File(fileName);
			if (file.exists())
				file.delete();
			ChartUtilities.saveChartAsJPEG(file, jfreechart, imageInfo.getWidth(), imageInfo.getHeight());
			// The image control is the existing control named like the chart, or a new one with
			// the document's next id; its text becomes the image file name.
			HtmlControl imageControl = doc.getContentControlFromName(chartName);
			if (imageControl == null) {
				imageControl = new HtmlControl();
				imageControl.setTag(chartName);
				imageControl.setIdentifier(doc.getNextId());
				doc.addControl(imageControl);
			}
			imageControl.setText(chartName + ".jpg");
			HtmlControl parent = null;
			// Walks the control path split on '/', taking the first matching control under the
			// current parent or creating a missing one appended to the previous, e.g. "sec/box"
			// makes sure sec and then box exist and appends the image control under box; a segment
			// named like the chart is never created.
			String paths[] = StringUtils.split(imageInfo.getControlPath(), '/');
			for (String p : paths) {
				if (StringUtils.isEmpty(p))
					continue;
				List<HtmlControl> containers = doc.getContentControlsFromName(p, parent);
				if (containers != null && containers.size() > 0)
					parent = containers.get(0);
				else {
					if (StringUtils.equals(chartName, p)) // 与图表同名的路径节点不创建
						continue;
					HtmlControl cc = new HtmlControl();
					cc.setTag(p);
					cc.setIdentifier(doc.getNextId());
					if (parent != null)
						parent.appendChild(cc);
					parent = cc;
				}
			}
			if (parent != null)
				parent.appendChild(imageControl);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public String refreshCharts(CrReport report, String pageId, String pageJson, String dataDir,
			String templateDir) {
		// Only pages whose template page has buildImage above zero, and whose template directory
		// has Normal.imginfo, are processed; the file maps chart names to image infos, and only
		// those for this page are drawn.
		PagePK pk = new PagePK();
		pk.setPageId(pageId);
		pk.setTemplateId(report.getTemplateId().getId());
		CrTemplatePage page = templatePageService.getById(pk);
		if (page != null && page.getBuildImage() > 0) {
			if (new File(StorageGate.makePath(templateDir, "Normal.imginfo")).exists()) {
				String strCol = IOHelper.readAllUtf8(StorageGate.makePath(templateDir, "Normal.imginfo"));
				ImageInfoCollection col = JSonHelper.readValue(strCol, ImageInfoCollection.class);
				boolean needSave = false;
				ValueDocument doc = null;
				for (Iterator<Map.Entry<String, ImageInfo>> iterator = col.entrySet().iterator(); iterator
						.hasNext();) {
					Map.Entry<String, ImageInfo> imageInfo = iterator.next();
					ImageInfo imageInfoValue = imageInfo.getValue();
					if (StringUtils.equals(pageId, imageInfoValue.getPageId())) {
						String chartName = imageInfo.getKey();
						// The page JSON is parsed once, on the first chart for this page, with a
						// password token of type 0.
						if (doc == null) {
							DefaultPasswdToken tk = new DefaultPasswdToken();
							tk.setPwdType(0);
							doc = ValueDocument.fromJson(tk, pageJson);
						}
						if (drawPieChart(doc, chartName, dataDir, imageInfoValue)) {
							needSave = true;
						} else if (!needSave) {
							needSave = false;
						}
					}
				}
				// Returns the re-serialized document when at least one chart was drawn, otherwise
				// null so the caller keeps its JSON.
				if (needSave) {
					return doc.toJsonString();
				}
			}
		}
		return null;
	}

	@Override
	public long getCountByCompanyId(String compId) {
		HashMap<String, Object> values = new HashMap<String, Object>();
		String hql = "select count(*) from CrReport where comp_Id=:compId";
		values.put("compId", compId);
		return reportDao.count(hql, values);
	}

	@Override
	public CrReport getById(Serializable id) {
		// A report flagged as password protected gets its password from Redis.
		CrReport rep = super.getById(id);
		if (rep != null && rep.isUserPwd()) {
			String pwd = getPassword(rep.getId());
			rep.setUserPwd(pwd);
		}
		return rep;
	}

	@Override
	public List<CrReport> find() {
		List<CrReport> list = super.find();
		fillPasswords(list);
		return list;
	}

	@Override
	public List<CrReport> find(String hql) {
		List<CrReport> list = super.find(hql);
		fillPasswords(list);
		return list;
	}

	@Override
	public List<CrReport> find(String hql, Map<String, Object> params) {
		List<CrReport> list = super.find(hql, params);
		fillPasswords(list);
		return list;
	}

	/**
	 * One Redis lookup per protected report in the list.
	 */
	private void fillPasswords(List<CrReport> list) {
		for (CrReport report : list) {
			if (report.isUserPwd()) {
				String pwd = getPassword(report.getId());
				report.setUserPwd(pwd);
			}
		}
	}

	@Override
	public String getPassword(String reportId) {
		// Returns null when Redis holds no password for the report.
		return redisHashOps.get(RedisConstants.REDIS_REPORT_INFO, reportId);
	}

	@Override
	public void savePassword(String reportId, String pwd) {
		redisHashOps.put(RedisConstants.REDIS_REPORT_INFO, reportId, pwd);
	}

	@Override
	public boolean isPasswordSaving(String reportId) {
		// A missing field parses as false; only "true", in any case, gives true.
		String v = redisHashOps.get(RedisConstants.REDIS_REPORT_INFO_STATE, reportId);
		return Boolean.parseBoolean(v);
	}

	@Override
	public void setPasswordSaving(String reportId, boolean saving) {
		redisHashOps.put(RedisConstants.REDIS_REPORT_INFO_STATE, reportId, String.valueOf(saving));
	}

	@Override
	public AttachedFileList getAttachedFiles(String reportId, String rootPath) {
		// Runs one query per file type that has a type code; types with no files for the report
		// are left out, and each included type lists its file names in id order.
		AttachedFileList result = new AttachedFileList(rootPath);
		List<CrFileType> fileTypes = fileTypeService.find("from CrFileType where typeCode is not null");
		for (CrFileType type : fileTypes) {
			String hql = "from CrReportFile where reportId = :id and type = :type order by id";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("id", reportId);
			params.put("type", type.getId());
			List<CrReportFile> files = reportFileService.find(hql, params);
			if (files.size() == 0)
				continue;
			AttachedFile file = new AttachedFile();
			file.setAltCode(type.getTypeCode());
			result.addFile(file);
			for (CrReportFile crFile : files) {
				file.addFile(crFile.getName());
			}
		}

		return result;
	}

	@Override
	public boolean hasAttachedFile(String reportId, String fileTypeCode) {
		// 查询 一条数据即可
		String sql = "SELECT count(*) as cnt FROM cr_report_file r, cr_file_type ft "
				+ "WHERE r.file_type = ft.type_id AND r.report_id = :id AND ft.type_code = :code";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", reportId);
		params.put("code", fileTypeCode);
		// The count column may come back as "cnt" or "CNT" depending on how the database folds
		// case; anything other than exactly one row with a numeric count gives false.
		List<Map> result = super.findBySql(sql, params);
		if (result == null || result.size() != 1)
			return false;
		Object cnt = result.get(0).get("cnt");
		if (cnt == null)
			cnt = result.get(0).get("CNT");
		if (cnt == null || !(cnt instanceof Number))
			return false;
		return ((Number) cnt).intValue() > 0;
	}

	/**
	 * 报告vo转换
	 * 
	 * @param rList
	 * @return
	 */
	@Override
	public List<CrReportCompanyVO> coverCrReportToCrReportCompanyVO(List<CrReport> rList) {
		// The VO is added before it is filled, so a report whose company code has no dictionary
		// entry still appears with only id and name.
		List<CrReportCompanyVO> list = new LinkedList<CrReportCompanyVO>();
		for (CrReport cr : rList) {
			CrReportCompanyVO vo = new CrReportCompanyVO();
			list.add(vo);
			vo.setId(cr.getId());
			vo.setName(cr.getName());
			StkStockDict sd = stockDictService.getByCode(cr.getCompId());
			if (sd != null) {
				vo.setCompanyCode(sd.getStockCode());
				vo.setCompanyName(sd.getStockName());
			}
		}
		return list;
	}

	/**
	 * 获取报告id
	 * 
	 * @param compCode   公司代码
	 * @param reportType 类型
	 * @param reportYear 年
	 * @return 报告id
	 */
	@Override
	public String getReportId(String compCode, String reportType, String reportYear) {
		// The year bounds are 1 January and 31 December inclusive on report_mark_date, e.g. "2023"
		// matches 2023-01-01 through 2023-12-31; the first row's report_id is returned, or null
		// when none match.
		String sql = "select t.report_id from cr_report t where t.comp_id = :compCode and t.report_type = :reportType and t.report_mark_date >= :reportYearStart and t.report_mark_date <= :reportYearEnd";
		Map<String, Object> params = new HashMap<>();
		params.put("compCode", compCode);
		params.put("reportType", reportType);
		params.put("reportYearStart", DateUtil.parseDate(reportYear + "-01-01", "yyyy-MM-dd"));
		params.put("reportYearEnd", DateUtil.parseDate(reportYear + "-12-31", "yyyy-MM-dd"));
		List<Map> result = reportDao.findBySql(sql, params);
		if (result == null || result.size() <= 0)
			return null;
		return (String) result.get(0).get("report_id");
	}

	/**
	 * 创建 报告
	 */
	public CrReport createReport(CrCompany company, StkStockDict stock, CrTemplate templateID, String reportName,
			Date endDate) {
		// The report id comes from the "cr_report" sequence; status starts at "0", the name is the
		// stock name followed by reportName, and the report is saved before initialization so the
		// initializer works on a persisted row.
		CrReport report = new CrReport();
		report.setTemplateId(templateID);
		String reportId = Long.toString(identifierService.getNextId("cr_report"));
		report.setId(reportId);
		report.setReportType(templateID.getReportType().getTypeCode());
		report.setStatus("0");
		report.setEndDate(endDate);
		report.setName(stock.getStockName() + reportName);
		report.setPrincipalUser(company.getMainAccId());
		report.setStockCode(stock.getStockCode());
		report.setCompId(company.getId());
		report.setCreateDate(new Date());
		report.setPwdType(0);

		super.save(report);

		Map<String, Integer> pageComplete = null;
		QViewParams queryParams = new QViewParams();
		queryParams.setReportType(templateID.getReportType().getId());
		queryParams.setStockCode(stock.getStockCode());
		queryParams.setReportEndDate(report.getEndDate());
		queryParams.setCompId(report.getCompId());
		queryParams.setStockId(stock.getStockId());
		DefaultUser.findOpUser(queryParams);
		Map<String, Object> initRet = null;
		try {
			// An initialization error is printed and every page then gets "nodata".
			initRet = this.initReport(report, queryParams);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (initRet != null && initRet.get("pageComplete") != null) {
			pageComplete = (Map<String, Integer>) initRet.get("pageComplete");
		}
		List<CrTemplatePage> pages = templatePageFinder.findByTemplateId(templateID.getId());
		// Every template page gets a status, "nodata" with ratio 0 when the initializer reported
		// no completeness for it, otherwise "begin" with that ratio, and a type 1 permission for
		// the company's main account.
		for (CrTemplatePage page : pages) {
			CrPageStatus pageStatus = new CrPageStatus();
			pageStatus.setPageId(page.getPageId());
			pageStatus.setReportId(reportId);
			Integer value = (pageComplete != null ? pageComplete.get(page.getPageId()) : null);
			if (value == null) {
				pageStatus.setStatus("nodata");
				pageStatus.setCompleteRatio(0);
			} else {
				pageStatus.setStatus("begin");
				pageStatus.setCompleteRatio(value);
			}
			pageStatusService.save(pageStatus);

			CrReportPerm perm = new CrReportPerm();
			perm.setPageId(page.getPageId());
			perm.setReportId(reportId);
			perm.setType(1);
			perm.setUserId(company.getMainAccId());
			reportPermService.save(perm);
		}
		return report;
	}

	@Override
	public void addReportPerm(CrReport report, StkStockDict stock) {
		addReportPerm(report, stock.getStockCode(), null);
	}

	@Override
	public void addReportPerm(CrReport report, String stockCode, String stockId) {
		// Initializes an existing report with override and clear-content set and status "create",
		// then creates page statuses as createReport does; page permissions are added only when
		// the report has a principal user.
		Map<String, Integer> pageComplete = null;
		QViewParams queryParams = new QViewParams();
		queryParams.setReportType(report.getTemplateId().getReportType().getId());
		queryParams.setStockCode(stockCode);
		queryParams.setReportEndDate(report.getEndDate());
		queryParams.setCompId(report.getCompId());
		queryParams.setOverride(true);
		queryParams.setOverrideClearContent(true);
		if (stockId != null) {
			queryParams.setStockId(stockId);
		}
		queryParams.setStatus("create");
		DefaultUser.findOpUser(queryParams);
		Map<String, Object> initRet = null;
		try {
			initRet = this.initReport(report, queryParams);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (initRet != null && initRet.get("pageComplete") != null) {
			pageComplete = (Map<String, Integer>) initRet.get("pageComplete");
		}
		List<CrTemplatePage> pages = templatePageFinder.findByTemplateId(report.getTemplateId().getId());
		for (CrTemplatePage page : pages) {
			CrPageStatus pageStatus = new CrPageStatus();
			pageStatus.setPageId(page.getPageId());
			pageStatus.setReportId(report.getId());
			Integer value = (pageComplete != null ? pageComplete.get(page.getPageId()) : null);
			if (value == null) {
				pageStatus.setStatus("nodata");
				pageStatus.setCompleteRatio(0);
			} else {
				pageStatus.setStatus("begin");
				pageStatus.setCompleteRatio(value);
			}
			pageStatusService.save(pageStatus);
			String pno = report.getPrincipalUser();
			if (!StringUtils.isEmpty(pno)) {
				CrReportPerm perm = new CrReportPerm();
				perm.setPageId(page.getPageId());
				perm.setReportId(report.getId());
				perm.setType(1);
				perm.setUserId(pno);
				reportPermService.save(perm);
			}
		}
	}

	@Override
	public CrReport getReport(String compId, String stockCode, String reportType, Date endDate) {
		// Only reports whose PWD is null are matched; the company filter is added only when compId
		// is given, and the first match is returned.
		String hql = "from CrReport where reportType = :type and stockCode = :sid and endDate = :date AND PWD IS NULL";
		HashMap<String, Object> values = new HashMap<>();
		values.put("type", reportType);
		values.put("sid", stockCode);
		values.put("date", endDate);
		if(!StringUtils.isEmpty(compId)) {
			hql = hql.concat(" and compId = :cid");
			values.put("cid", compId);
		}
		List<CrReport> list = find(hql, values);
		if (list == null || list.size() == 0)
			return null;
		return list.get(0);
	}

	@Override
	public CrReport getReport(String compId, String stockCode, String reportType, String reportDistinguish) {
	    // Same lookup as the end-date version, matching the flag column instead of the end date.
	    String hql = "from CrReport where reportType = :type and stockCode = :sid and flag = :flag AND PWD IS NULL";
        HashMap<String, Object> values = new HashMap<>();
        values.put("type", reportType);
        values.put("sid", stockCode);
        values.put("flag", reportDistinguish);
        if(!StringUtils.isEmpty(compId)) {
            hql = hql.concat(" and compId = :cid");
            values.put("cid", compId);
        }
        List<CrReport> list = find(hql, values);
        if (list == null || list.size() == 0)
            return null;
        return list.get(0);
	}

	@Override
	public CrReport getReportByFundType(String compId, String stockCode, String reportType,
			String fundType, Date endDate) {
		String hql = "from CrReport c where c.reportType = :type and c.stockCode = :sid and c.endDate = :date AND PWD IS NULL";
		HashMap<String, Object> values = new HashMap<>();
		values.put("type", reportType);
		values.put("sid", stockCode);
		values.put("date", endDate);
		// An empty fund type matches only reports whose comment is null.
		if(!StringUtils.isEmpty(fundType)) {
			hql = hql.concat(" and c.comment = :fundType ");
			values.put("fundType", fundType);
		} else {
			hql = hql.concat(" and c.comment is null ");
		}
		if(!StringUtils.isEmpty(compId)) {
			hql = hql.concat(" and compId = :cid");
			values.put("cid", compId);
		}
		List<CrReport> list = find(hql, values);
		if (list == null || list.size() == 0) {
			return null;
		} else {
			return list.get(0);			
		}
	}

	@Override
	public List<CrReportFileVO> getAttachments(String reportId) {
		// Returns an empty list, not null, when the report has no files; each file's type is
		// looked up separately.
		List<CrReportFileVO> list = new ArrayList<CrReportFileVO>();

		String hql = "from CrReportFile where reportId = :reportId";
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("reportId", reportId);
		List<CrReportFile> fileList = reportFileService.find(hql, values);
		if (fileList == null || fileList.size() == 0) {
			return list;
		}

		for (CrReportFile f : fileList) {
			CrReportFileVO vo = new CrReportFileVO();
			vo.setFileName(f.getName());
			vo.setFid(f.getId());
			CrFileType type = fileTypeLookup.findById(f.getType());
			if (type != null) {
				vo.setTypeName(type.getName());
				vo.setTypeCode(type.getTypeCode());
			}
			list.add(vo);

		}

		return list;
	}

	@Override
	public List<CrReport> findbyProductId(String stockCode) {
		// Only statuses 4, 6 and 8 are listed.
		String hql = "from CrReport where stockCode = :sid and status in('4','6','8')";
		HashMap<String, Object> values = new HashMap<>();
		values.put("sid", stockCode);
		return find(hql, values);
	}

	@Override
	public void manipulatePdf(String resource, String filePath, boolean removeJS) {
		pdfService.manipulatePdf(resource, filePath, removeJS);
	}

	@Override
	public CrReport getById(String id) {
		// The id is cut at the first underscore, e.g. "123_2" looks up "123"; this calls the base
		// lookup directly, so the Redis password is not filled.
		if(StringUtils.contains(id, "_"))
            id = StringUtils.substring(id, 0, id.indexOf("_"));
		return super.getById(id);
	}

	@Override
	public int getReportCount(String reportType, String status, String logmin, String logmax, String code) {
		// Counts only when report type, status, logmin and logmax are all non-empty, otherwise
		// returns 0. Status "100" counts status '4' reports with no xdb_report_info row matching
		// stock code, report type and mark date; any other status counts reports that have a
		// matching row with an import date and the given status. The stock code filter is
		// optional, and the date range is inclusive.
		Map<String, Object> param = new HashMap<>();
		StringBuffer sql = new StringBuffer();
		BigInteger counts = null;
		if (!StringUtils.isEmpty(reportType) && !StringUtils.isEmpty(status) && !StringUtils.isEmpty(logmin)
				&& !StringUtils.isEmpty(logmax)) {
			if("100".equals(status)) {
				sql.append("SELECT COUNT(crt.report_id)"
						+ " FROM cr_report AS crt LEFT JOIN xdb_report_info AS xri "
						+ "ON crt.stock_code = xri.stock_code AND crt.report_type = xri.report_type AND crt.report_mark_date = xri.report_end_date "
						+ "WHERE  crt.status='4' AND xri.report_type IS NULL AND xri.stock_code IS NULL AND  xri.import_date IS NULL ");
				if (!StringUtils.isEmpty(reportType)) {
					sql.append(" AND crt.report_type=:reportType");
					param.put("reportType", reportType);
				}
				if (!StringUtils.isEmpty(code)) {
					sql.append(" AND crt.stock_code=:stockCode");
					param.put("stockCode", code);
				}
				if (!StringUtils.isEmpty(logmin) && !StringUtils.isEmpty(logmax)) {
					sql.append(" AND crt.report_mark_date BETWEEN :logmin AND :logmax");
					param.put("logmin", logmin);
					param.put("logmax", logmax);
				}
			}else {
				sql.append("SELECT COUNT(crt.report_id)"
						+ " FROM cr_report AS crt LEFT JOIN xdb_report_info AS xri "
						+ "ON crt.stock_code = xri.stock_code AND crt.report_type = xri.report_type AND crt.report_mark_date = xri.report_end_date "
						+ "WHERE xri.report_type IS NOT NULL AND xri.stock_code IS NOT NULL AND  xri.import_date IS NOT NULL");
				if (!StringUtils.isEmpty(reportType)) {
					sql.append(" AND crt.report_type=:reportType");
					param.put("reportType", reportType);
				}
				if (!StringUtils.isEmpty(status)) {
					sql.append(" AND crt.status=:status");
					param.put("status", status);
				}
				if (!StringUtils.isEmpty(code)) {
					sql.append(" AND crt.stock_code=:stockCode");
					param.put("stockCode", code);
				}
				if (!StringUtils.isEmpty(logmin) && !StringUtils.isEmpty(logmax)) {
					sql.append(" AND crt.report_mark_date BETWEEN :logmin AND :logmax");
					param.put("logmin", logmin);
					param.put("logmax", logmax);
				}
			}
			// countBySql returns a BigInteger; null becomes 0.
			counts = reportDao.countBySql(sql.toString(), param);
		}
		if(counts == null)return 0;
		return counts.intValue();
	}

	@Override
	public List<Map> getReportList(String reportType, String status, String logmin, String logmax, String code,
			int page, int rows) {
		// Same selection as getReportCount with report and import columns and paging by page and
		// rows; returns null rather than an empty list when a required filter is missing.
		Map<String, Object> param = new HashMap<>();
		StringBuffer sql = new StringBuffer();
		List<Map> mList = null;
		if (!StringUtils.isEmpty(reportType) && !StringUtils.isEmpty(status) && !StringUtils.isEmpty(logmin)
				&& !StringUtils.isEmpty(logmax)) {
			if("100".equals(status)) {
				sql.append("SELECT crt.report_id, crt.comp_id, crt.stock_code"
						+",crt.report_name,crt.report_type,crt.create_date,crt.report_mark_date,xri.report_end_date,xri.import_date"
						+" FROM cr_report AS crt LEFT JOIN xdb_report_info AS xri "
						+ "ON crt.stock_code = xri.stock_code AND crt.report_type = xri.report_type AND crt.report_mark_date = xri.report_end_date "
						+ "WHERE crt.status='4' AND xri.report_type IS NULL AND xri.stock_code IS NULL AND  xri.import_date IS NULL ");
				if (!StringUtils.isEmpty(reportType)) {
					sql.append(" AND crt.report_type=:reportType");
					param.put("reportType", reportType);
				}
				if (!StringUtils.isEmpty(code)) {
					sql.append(" AND crt.stock_code=:stockCode");
					param.put("stockCode", code);
				}
				if (!StringUtils.isEmpty(logmin) && !StringUtils.isEmpty(logmax)) {
					sql.append(" AND crt.report_mark_date BETWEEN :logmin AND :logmax");
					param.put("logmin", logmin);
					param.put("logmax", logmax);
				}
			}else {
				sql.append("SELECT crt.report_id, crt.comp_id, crt.stock_code"
						+",crt.report_name,crt.report_type,crt.create_date,crt.report_mark_date, xri.report_end_date,xri.import_date"
						+" FROM cr_report AS crt LEFT JOIN xdb_report_info AS xri "
						+ "ON crt.stock_code = xri.stock_code AND crt.report_type = xri.report_type AND crt.report_mark_date = xri.report_end_date "
						+ "WHERE xri.report_type IS NOT NULL AND xri.stock_code IS NOT NULL AND  xri.import_date IS NOT NULL");
				if (!StringUtils.isEmpty(reportType)) {
					sql.append(" AND crt.report_type=:reportType");
					param.put("reportType", reportType);
				}
				if (!StringUtils.isEmpty(status)) {
					sql.append(" AND crt.status=:status");
					param.put("status", status);
				}
				if (!StringUtils.isEmpty(code)) {
					sql.append(" AND crt.stock_code=:stockCode");
					param.put("stockCode", code);
				}
				if (!StringUtils.isEmpty(logmin) && !StringUtils.isEmpty(logmax)) {
					sql.append(" AND crt.report_mark_date BETWEEN :logmin AND :logmax");
					param.put("logmin", logmin);
					param.put("logmax", logmax);
				}
			}
			mList = findBySql(sql.toString(), param, page, rows);
		}
		return mList;
	}

	@Override
	public List<Map> getReportList(String reportType, String status, String logmin, String logmax, String code) {
		// Always limited to status '4'; status "100" adds the no-matching-import filter, and any
		// other status adds no filter at all. Type, stock code and date range filters are each
		// optional.
		Map<String, Object> param = new HashMap<>();
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT crt.report_id,crt.comp_id,  crt.stock_code"
				+ ",crt.report_name,crt.report_type,crt.create_date,crt.report_mark_date,xri.report_end_date,xri.import_date"
				+ " FROM cr_report AS crt LEFT JOIN xdb_report_info AS xri "
				+ "ON crt.stock_code = xri.stock_code AND crt.report_type = xri.report_type AND crt.report_mark_date = xri.report_end_date "
				+ "WHERE crt.status='4'");
		if("100".equals(status)) {
			sql.append(" AND xri.report_type IS NULL AND xri.stock_code IS NULL AND  xri.import_date IS NULL ");
		}
		if (!StringUtils.isEmpty(reportType)) {
			sql.append(" AND crt.report_type=:reportType");
			param.put("reportType", reportType);
		}

		if (!StringUtils.isEmpty(code)) {
			sql.append(" AND crt.stock_code=:stockCode");
			param.put("stockCode", code);
		}
		if (!StringUtils.isEmpty(logmin) && !StringUtils.isEmpty(logmax)) {
			sql.append(" AND crt.report_mark_date BETWEEN :logmin AND :logmax");
			param.put("logmin", logmin);
			param.put("logmax", logmax);
		}
		return findBySql(sql.toString(), param);
	}
	
	@Override
	public Date getReportStartDate(String reportId, String taskId) {
	    // A missing task id is taken from the report; any failure is printed and gives null.
	    if(StringUtils.isEmpty(taskId)) {
	    	CrReport rep = getById(reportId);
	    	if(rep != null)
	    		taskId = rep.getTaskId();
	    }
	    ReportStartDateQuery query = new ReportStartDateQuery(reportId, taskId);
	    try {
	        super.doWork(query);
	        return query.reportStartDate;
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return null;
	}
	
	/**
	 * Looks up the task's report_begin_date first and falls back to the report schedule's
	 * field_day when there is no task or the task gave no date.
	 */
	class ReportStartDateQuery implements Work {
        Date reportStartDate;
        final String reportId;
        final String taskId;
        
        ReportStartDateQuery(String reportId, String taskId) {
            this.reportId = reportId;
            this.taskId = taskId;
        }

        @Override
        public void execute(Connection con) throws SQLException {
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                if(!StringUtils.isEmpty(taskId)) {
                	// An SQL error on the task query is printed and the schedule fallback still
                	// runs.
                	try {
                		stmt = con.prepareStatement("SELECT  report_begin_date  FROM cr_task where task_id = ?");
                        stmt.setString(1, taskId);
                        rs = stmt.executeQuery();
                        if (rs.next()) {
                            reportStartDate = rs.getDate(1);
                        }
                        rs.close();
                        rs = null;
                	} catch (SQLException e) {
                        e.printStackTrace();
                    } finally {
                        if (stmt != null) {
                            try {
                                stmt.close();
                                stmt = null;
                            } catch (Exception e) {
                                stmt = null;
                            }
                        }
                    }
                }
                if(reportStartDate == null && !StringUtils.isEmpty(reportId)) {
    	            try {
    	                stmt = con.prepareStatement("SELECT  field_day  FROM cr_report_schedule where report_id = ?");
    	                stmt.setString(1, reportId);
    	                rs = stmt.executeQuery();
    	                if (rs.next()) {
    	                    reportStartDate = rs.getDate(1);
    	                }
    	                rs.close();
    	                rs = null;
    	            } catch (SQLException e) {
    	                e.printStackTrace();
    	            } finally {
    	                if (stmt != null) {
    	                    stmt.close();
    	                    stmt = null;
    	                }
    	            }
                }
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Exception e) {
                    }
                }
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            }
        }
    }

    @Override
    public Serializable save(CrReport report) {
        return super.save(report);
    }
    
	@Override
	public TaskReportCache getTaskReportCache(String taskId) {
	    TaskReportCache cache =new TaskReportCache(taskId);
	    super.doWork(new TaskReportCacheLoader(cache));
	    return cache;
	}
	
	@Override
    public TaskReportCache getTaskReportCache(String reportType, java.util.Date date) {
        TaskReportCache cache =new TaskReportCache(reportType,date);
        super.doWork(new TaskReportCacheLoader(cache));
        return cache;
    }
	
	class TaskReportCacheLoader implements Work {
	    final TaskReportCache cache;
	    
	    TaskReportCacheLoader(TaskReportCache cache) {
	        this.cache =cache;
	    }

        @Override
        public void execute(Connection con) throws SQLException {
            // Returns without querying when cache.isEmpty() is true.
            if(cache.isEmpty())
                return;
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                String sql = "SELECT r.report_id, r.stock_code, r.comp_id, r.status, s.disc_date, r.task_id, r.report_mark_date FROM cr_report r LEFT OUTER JOIN cr_report_schedule s ON s.report_id = r.report_id WHERE ";
                 
                // A task cache filters by task id; otherwise by report type and mark date,
                // converted to java.sql.Date without time. The left join gives a null disc_date
                // for reports without a schedule.
                if(cache.isTask()) {
                    sql += "r.task_id = ?";
                }
                else {
                    sql += "r.report_type = ? and r.report_mark_date = ?";
                }
                stmt = con.prepareStatement(sql);
                if(cache.isTask()) {
                    stmt.setString(1, cache.getTaskId());
                }
                else {
                    stmt.setString(1, cache.getReportType());
                    stmt.setDate(2, new java.sql.Date(cache.getMarkEndDate().getTime()));
                }
                
                rs = stmt.executeQuery();
                while (rs.next()) {
                    TaskReportCache.Report report = new TaskReportCache.Report();
                    report.setId(rs.getString(1));
                    report.setStockCode(rs.getString(2));
                    report.setCompId(rs.getString(3));
                    // The status text goes through cache.internal before it is stored on the
                    // entry.
                    report.setStatus(cache.internal(rs.getString(4)));
                    report.setDiscDate(rs.getDate(5));
                    report.setTaskId(rs.getString(6));
                    report.setMarkDate(rs.getDate(7));
                    cache.addReport(report);
                }
                rs.close();
                rs = null;
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Exception e) {
                    }
                }
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            }
        }
    }

	@Override
	public String getReportFilePath(CrReport an, String fileId) {
		// Resolves the stored file_name under the report's data directory as a canonical path;
		// returns null when no row matches or the path cannot be resolved.
		return super.doReturningWork(new ReturningWork<String>() {
			@Override
			public String execute(Connection con) throws SQLException {
				return queryFilePath(con);
			}

			public String queryFilePath(Connection con) throws SQLException {
				PreparedStatement stmt = null;
				ResultSet rs = null;
				String sql = "SELECT file_name FROM cr_report_file where report_id = ? and file_id = ?";
				try {
					String dataPath = ReportUtil.getDataPath(an);
					stmt = con.prepareStatement(sql);
					stmt.setString(1, an.getId());
					// A non-numeric file id throws NumberFormatException here.
					stmt.setLong(2, Long.valueOf(fileId));
					rs = stmt.executeQuery();
					if (rs.next()) {
						String fileName = rs.getString(1);
						return new File(new File(dataPath), fileName).getCanonicalPath();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Exception e) {
						}
					}
					if (stmt != null) {
						try {
							stmt.close();
						} catch (Exception e) {
						}
					}
				}
				return null;
			}
		});

	}

	@Override
	public List<String> getReportFileNames(String reportId) {
		return super.doReturningWork(new ReportFileNamesQuery(reportId));
	}

	class ReportFileNamesQuery implements ReturningWork<List<String>> {
		String reportId;

		ReportFileNamesQuery(String reportId) {
			this.reportId = reportId;
		}

		@Override
		public List<String> execute(Connection con) throws SQLException {
			return queryFileDescs(con);
		}

		/**
		 * Collects non-empty file_desc values sorted by description; returns null, not an empty
		 * list, when there are none.
		 */
		public List<String> queryFileDescs(Connection con) throws SQLException {
			PreparedStatement stmt = null;
			ResultSet rs = null;
			String sql = "SELECT  file_desc FROM cr_report_file where report_id = ? order by file_desc";
			List<String> fileDescs = null;
			try {
				stmt = con.prepareStatement(sql);
				stmt.setString(1, reportId);
				rs = stmt.executeQuery();
				while (rs.next()) {
					if (!StringUtils.isEmpty(rs.getString(1))) {
						if (fileDescs == null)
							fileDescs = new ArrayList<>();
						fileDescs.add(rs.getString(1));
					}
				}
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (Exception e) {
					}
				}
				if (stmt != null) {
					try {
						stmt.close();
					} catch (Exception e) {
					}
				}
			}
			return fileDescs;
		}
	}

	// 查询附件列表，每项为 类型|文件名|描述
	@Override
	public List<String> getReportTypedFiles(String reportId) {
		// Each entry is "type|name|desc", where the type is the file type's code or, when that is
		// empty, the raw file_type value; a null description is appended as the text "null", e.g.
		// "ANNUAL|a.pdf|null".
		return super.doReturningWork(new ReturningWork<List<String>>() {
			@Override
			public List<String> execute(Connection con) throws SQLException {
				return queryTypedFiles(con);
			}

			public List<String> queryTypedFiles(Connection con) throws SQLException {
				List<String> fileDescs = new ArrayList<>();
				PreparedStatement stmt = null;
				ResultSet rs = null;
				String sql = "SELECT cft.TYPE_CODE file_type, r.file_name, r.file_desc, r.file_type FROM cr_report_file r LEFT JOIN CR_FILE_TYPE cft  ON r.FILE_TYPE = cft.TYPE_ID  where r.report_id = ?";
				try {
					// The id is cut at the first underscore, as in getById(String).
					int p = reportId.indexOf("_");
					stmt = con.prepareStatement(sql);
					stmt.setString(1, p == -1 ? reportId : reportId.substring(0, p));
					rs = stmt.executeQuery();
					while (rs.next()) {
						String t = rs.getString(1);
						if (StringUtils.isEmpty(t))
							t = rs.getString(4);

						StringBuilder sb = new StringBuilder().append(t);
						sb.append("|").append(rs.getString(2));
						sb.append("|").append(rs.getString(3));
						fileDescs.add(sb.toString());
					}
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Exception e) {
						}
					}
					if (stmt != null) {
						try {
							stmt.close();
						} catch (Exception e) {
						}
					}
				}
				return fileDescs;
			}
		});
	}

	@Override
	public CrReport getMiniReport(String reportId) {
        // Loads only id, company, stock code, type and end date through a constructor expression;
        // other fields stay unset.
        String hql = "SELECT new CrReport(id, compId, stockCode, reportType, endDate) FROM CrReport r WHERE r.id = :reportId";
        Map<String, Object> params = new HashMap<>(); 
        params.put("reportId", reportId);
        List<CrReport> list = find(hql, params);
        return (list == null || list.size() <= 0) ? null : list.get(0);
    }
    
    @Override
    public CrReport getLessReport(String reportId) {
        // Loads the listed columns through a constructor expression instead of the full entity.
        String hql = "SELECT new CrReport(id, compId, stockCode, reportType, endDate,actionType,bulletinNo,completeRatio,createDate,defaultScale,errorInfo,flag,name,principalUser,pwd,pwdType,comment,reportTimes,status,taskId,templateId) FROM CrReport r WHERE r.id = :reportId";
        Map<String, Object> params = new HashMap<>(); 
        params.put("reportId", reportId);
        List<CrReport> list = find(hql, params);
        return (list == null || list.size() <= 0) ? null : list.get(0);
    }
    
    @Override
    public boolean isDbStorage(CrReport report) {
        return Data2DbProcessor.isDbStorage(report);
    }
	
	@Override
	public ValueDocument getDataFromDb(final CrReport report, final String pageId) {
	    // Any failure is printed; with no document an empty ValueDocument with the report's
	    // password token is returned, otherwise parse() runs before returning.
	    ValueDocument doc = null;
	    DataFromDbQuery query = new DataFromDbQuery(report, pageId, null);
	    try {
            super.doWork(query);
            doc = query.document;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(doc == null)
            doc = new ValueDocument(report.createPasswdToken());
        else 
            doc.parse();
        return doc;
	}
	
	@Override
	public String getDataFromDb(CrReport report, String pageId, int pageNum, int pageSize) {
	    // Returns the JSON text of one page of rows; any exception, including a null document,
	    // leaves the default "[]".
	    String value = "[]";
	    Data2DbPage page =new Data2DbPage(pageNum, pageSize);
        DataFromDbQuery query = new DataFromDbQuery(report, pageId, page);
        try {
            super.doWork(query);
            value = query.document.toJsonString(page);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
	
	@Override
	public boolean saveData2Db(final CrReport report, final String pageId, final String json) {
	    // The JSON is parsed with the report's password token; any exception gives false,
	    // otherwise the processor's saved flag is returned.
	    ValueDocument doc = ValueDocument.fromJson(report.createPasswdToken(), json);
	    DataSaveWork work = new DataSaveWork(report, pageId,doc);
	    try {
	        super.doWork(work);
	        return work.saved;
	    } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
	}
	
	/**
	 * 保存XBRL输入数据
	 */
	@Override
    public void saveXbrlInput(XbrlInputProcessor processor, String pageId, boolean preserveDate) {
        // The processor is itself the Work, so its page id and date flag must be set before it
        // runs.
        processor.setProcessParam(pageId, preserveDate);
        super.doWork(processor);
    }
	
	class DataFromDbQuery implements Work {
	    CrReport report;
	    String pageId;
	    Data2DbPage page;
	    ValueDocument document;
	    /**
	     * Import mode is passed to the Data2DbProcessor constructor; the default is false.
	     */
	    boolean importMode = false;
	    
	    DataFromDbQuery(CrReport report, String pageId, Data2DbPage page) {
            super();
            this.report = report;
            this.pageId = pageId;
            this.page = page;
        }
	    
	    public void setImportMode(boolean importMode) {
            this.importMode = importMode;
        }

        @Override
        public void execute(Connection con) {
            Data2DbProcessor process = new Data2DbProcessor(importMode);
            document = process.getData(report, pageId, con, page);
        }
	}
	
	class DataSaveWork implements Work {
	    CrReport report;
        String pageId;
        ValueDocument document;
        boolean saved;
        DataSaveWork(CrReport report, String pageId, ValueDocument document) {
            super();
            this.report = report;
            this.pageId = pageId;
            this.document = document;
        }
        @Override
        public void execute(Connection con) {
            Data2DbProcessor process = new Data2DbProcessor();
            saved = process.updateData(report, pageId, con, document);
        }
	}
	
	/**
	 * Province code to report type to builder; null until the first registration, with "" standing
	 * for no province.
	 */
	private Map<String, Map<String, ReportDataBuilder>> dataBuilders;
	@Override
	public void registerDataBuilder(String reportType, String provinceCode, ReportDataBuilder builder) {
	    // Registration is synchronized on this service; getDataBuilder reads without that lock.
	    synchronized (this) {
	        if(this.dataBuilders == null) {
	            this.dataBuilders = new HashMap<>();
	        }
	        // An empty report type is logged and not registered; registering the same type and
	        // province again replaces the builder.
	        if(StringUtils.isEmpty(reportType))
	            logger.error("注册ReportDataBuilder时，reportType必须非空");
	        else {
	            if(provinceCode == null)
                    provinceCode = "";
	            Map<String, ReportDataBuilder> builders = dataBuilders.get(provinceCode);
	            if(builders == null) {
	                builders = new HashMap<>();
	                dataBuilders.put(provinceCode, builders);
	            }
	            builders.put(reportType, builder);
	        }
	    }
	    
	}
	
	@Override
	public ReportDataBuilder getDataBuilder(String reportType, String provinceCode) {
	    // Lookup order is the exact report type, then the first registered type that is a prefix
	    // of it, e.g. "GB01" matches "GB0101"; keys come from a HashMap, so when several prefixes
	    // match the winner is not fixed. There is no fallback from a province to "".
	    if(provinceCode == null)
            provinceCode = "";
	    if(dataBuilders == null)
            return null;
	    Map<String, ReportDataBuilder> builders = dataBuilders.get(provinceCode);
	    if(builders != null) {
	        ReportDataBuilder builder = builders.get(reportType);
	        if(builder != null)
	            return builder;
	        for(Map.Entry<String, ReportDataBuilder> entry : builders.entrySet()) {
	            if(reportType.startsWith(entry.getKey())) {
	                return entry.getValue();
	            }
	        }
	    }
	    return null;
	}
	
	@Autowired
	private TemplateServiceI templateService;
	/**
	 * Like DataFromDbQuery but with an explicit template and a parameter map handed to the
	 * processor.
	 */
	class TemplateDataFromDbQuery implements Work {
        CrReport report;
        CrTemplate template;
        String pageId;
        Data2DbPage page;
        ValueDocument document;
        Map<String, String> paramMap;
        
        TemplateDataFromDbQuery(CrReport report, CrTemplate template, String pageId, Data2DbPage page, Map<String, String> paramMap) {
            super();
            this.report = report;
            this.template = template;
            this.pageId = pageId;
            this.page = page;
            this.paramMap = paramMap;
        }
        
        @Override
        public void execute(Connection con) {
            Data2DbProcessor process = new Data2DbProcessor();
            process.setParamMap(paramMap);
            document = process.getData(report, template, pageId, con, page);
        }
    }
    
    @Override
    public ValueDocument getDataFromDb(final CrReport report,final String pageId, String templateId, final Map<String, String> paramMap) {
        // An empty template id or one not found falls back to the report's own template.
        CrTemplate template = null;
        if(!StringUtils.isEmpty(templateId)) {
            template = templateService.getById(templateId);
        }
        if(template == null)
            template = report.getTemplateId();
        ValueDocument doc = null;
        TemplateDataFromDbQuery query = new TemplateDataFromDbQuery(report, template,pageId, null, paramMap);
        try {
            super.doWork(query);
            doc = query.document;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(doc == null)
            doc = new ValueDocument(report.createPasswdToken());
        else 
            doc.parse();
        return doc;
    }
    
	@Override
	public List<CrReport> findbyParams(String templateId, String taskId) {
		StringBuffer sql = new StringBuffer();
		Map<String, Object> paramMap = new HashMap<String, Object>();
		// Matches both task and template id; goes through the overridden find, so passwords are
		// filled.
		sql.append("from CrReport where taskId = :taskId and templateId.id = :templateId");
		paramMap.put("taskId", taskId);
		paramMap.put("templateId", templateId);
		return find(sql.toString(), paramMap);
	}
	
	
    @Override
    public ValueDocument getDataFromDb2Import(final CrReport report, final String pageId) {
        // Same as getDataFromDb but with the processor in import mode.
        ValueDocument doc = null;
        DataFromDbQuery query = new DataFromDbQuery(report, pageId, null);
        query.setImportMode(true);
        try {
            super.doWork(query);
            doc = query.document;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(doc == null)
            doc = new ValueDocument(report.createPasswdToken());
        else 
            doc.parse();
        return doc;
    }
    
    @Override
    public List<PageScenario> findPageScenario(CrReport report, XdbParams dbQueryParams) {
        PageScenarioWork work = new PageScenarioWork(report, dbQueryParams);
        // The work is closed in finally even when the query throws; close errors are printed.
        try {
            return super.doReturningWork(work);
        } finally {
            try {
                work.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
	public void initXdbParams(XdbParams dbQueryParams) {
        super.doWork(new XdbParamsInitializer(dbQueryParams));
	}
    
    class XdbParamsInitializer implements Work {
        XdbParams params;

        public XdbParamsInitializer(XdbParams params) {
            super();
            this.params = params;
        }

        /**
         * Only runs when topic views are supported; for every view found for the
         * "default_params_%" pattern, each row's first property becomes a parameter under its
         * upper-cased name, so later rows and views overwrite earlier values with the same name.
         */
        @Override
        public void execute(Connection con) throws SQLException {
            WordReportUtils wru = new WordReportUtils(params);
            if (wru.isSupportTopicView(con)) {
                String[] viewNames = wru.findInitViewName(con, "default_params_%");
                for (int i = 0; i < viewNames.length; i++) {
                    List<DynaBean> rows = (List<DynaBean>) (List) wru.getRows(viewNames[i], con, null);
                    for (DynaBean row : rows) {
                        String col = row.getDynaClass().getDynaProperties()[0].getName();
                        params.put(row.getDynaClass().getDynaProperties()[0].getName().toUpperCase(), row.get(col));
                    }
                }
            }
        }
    }
	@Override
	public List<DynaBean> initSqlData(String sql,Map<String,Object> params) {
	   // results stays null if the query never runs.
	   SqlDataQuery query = new SqlDataQuery(sql,params);
	   doWork(query);
	   return query.results;
	}
	
	class SqlDataQuery implements Work{
		
		private String sql;
		private Map<String,Object> params;
		
		private List<DynaBean> results = null;
		
		public SqlDataQuery(String sql,Map<String,Object> params) {
			this.sql = sql;
			this.params = params;
		}

		@Override
		public void execute(Connection con) throws SQLException {
			results  = new WordReportUtils().queryByParams(sql,params,con);
		}
		
	}
	
	/**
	 * These three lazy services are only handed to the data builder in initReportNew.
	 */
	@Autowired
	@Lazy
	private ImDtsRuleAutoCalculateService autoCalculateService;

	@Autowired
	@Lazy
	private ImDtsRuleAutoCalculateElementsService autoCalculateElementsService;

	@Autowired
	@Lazy
	private ImDtsRuleAutoCalculatePreconditionsService autoCalculatePreconditionsService;

	/**
	 * Object-valued template used to push queue contexts in initReportByQueue.
	 */
	@Resource(name = "redisTemplate")
	private RedisTemplate<String, Object> redisObjectTemplate;
}
