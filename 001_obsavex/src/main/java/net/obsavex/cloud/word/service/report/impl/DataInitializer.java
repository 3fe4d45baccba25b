/*
 * Fills a report's pages with values read from database query views, then stores each page. As a
 * Hibernate Work, execute hands the connection to populateReport, which loads template.ini flags
 * and shared parameter views, then runs fillPageData for each page with at least one mapped item
 * that has a set-value key code. fillPageData loads the page's JSON value document, builds or
 * reuses a control for each mapping root, and fillControl walks the mapping tree, resolving key
 * codes against query rows cached in rowCache. Each tuple becomes one control per row of a
 * TupleRowset pushed on the shared DataContext stack, and changing or popping a row clears the
 * cached rows of tables queried under it so they are fetched again for the next row. SQL
 * parameters come back through get(), which searches the active rows from the innermost tuple
 * outwards and then the preloaded views, while applyBaseScale rescales numbers by an item's base
 * scale or a referenced cell before they are written.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import net.obsavex.cloud.api.DefaultUser;
import net.obsavex.cloud.html.HtmlControl;
import net.obsavex.cloud.html.PageMaps;
import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.data2db.Data2DbProcessor;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrReportSchedule;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.QViewConfig;
import net.obsavex.cloud.word.service.report.QViewParams;
import net.obsavex.cloud.word.service.report.RevisionContext;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.cloud.word.util.PkMapInfoUtil;
import net.obsavex.xbrl.core.Fact;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.LazyDynaBean;
import org.apache.commons.beanutils.RowSetDynaClass;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.jdbc.Work;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.report.DataFixer;
import org.xbrl.word.report.LoggingService;
import org.xbrl.word.template.mapping.CompiledExpression;
import org.xbrl.word.template.mapping.ControlType;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.ExecutionContext;
import org.xbrl.word.template.mapping.FormatStyle;
import org.xbrl.word.template.mapping.IKeyAction;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.ITuple;
import org.xbrl.word.template.mapping.MapConcept;
import org.xbrl.word.template.mapping.MapInfo;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.MapTuple;
import org.xbrl.word.template.mapping.Parser;
import org.xbrl.word.template.mapping.RpnOperand;
import org.xbrl.word.utils.CellGroup;
import org.xbrl.word.utils.CellValue;
import org.xbrl.word.utils.ImageUtils;
import org.xbrl.word.utils.ScaleCellValue;

import system.io.IOHelper;
import system.io.Path;
import system.lang.BigDecimalConstants;
import system.lang.MutableInteger;
import system.qizx.api.DataModelException;
import system.xml.XmlBoolean;

/**
 * One instance holds the state of one run: caches, counters, the context stack and the open
 * DbReader. pageMaps and mapping are dereferenced without null checks in populateReport, so they
 * must be assigned before execute runs; queryParams may be left null and is then created with
 * defaults.
 */
public class DataInitializer implements DbParamGetter, org.hibernate.jdbc.Work{

	private final static Logger logger = Logger.getLogger(DataInitializer.class);
	
	/**
	 * Supplies the company id, name, end date, default scale and password token used when filling
	 * and storing pages.
	 */
	CrReport report;
	/**
	 * Optional; when set, buildReportInfoRows adds board-meeting and start dates from it to the
	 * "this" rows.
	 */
	CrReportSchedule reportSchedule;
	/**
	 * Page id to the key codes mapped on that page; populateReport iterates it, and the values
	 * decide which mapping roots a page fills.
	 */
	PageMaps pageMaps;
	/**
	 * Resolves a key code or control name to its IMapInfo; every lookup in this class goes through
	 * it.
	 */
	DocumentMapping mapping;
	String statusText;
	String dataDir;
	String templateDir;
	/**
	 * Message of the latest exception thrown while filling a page; a later failing page overwrites
	 * it, and a later successful page does not reset it.
	 */
	String errorMessage;
	/**
	 * Created in populateReport on the Hibernate connection and closed by execute's finally block.
	 */
	DbReader dbReader;
	QViewParams queryParams;
	CrReportServiceI reportService;

	/**
	 * Page id to the percentage of key items filled on that page, capped at 95 and only recorded
	 * when above zero.
	 */
	Map<String, Integer> progressByKey = new HashMap<String, Integer>();
	/**
	 * Text of fa_confirm_flag from the first row of the param_fa_confirm view, when that view
	 * returns rows with a non-null value.
	 */
	String faConfirmFlag;
	/**
	 * Taken from queryParams at the start of populateReport and passed to getLevelValue to choose
	 * which key action of an item applies.
	 */
	int level;
	
	// 为true时, 导入的数值保留原有小数位数.
	private boolean dbImpExact;
	
	/**
	 * When true, fillControl writes an item's word text into controls that are still empty after
	 * their key code has been applied.
	 */
	boolean initWordText;
	
	/**
	 * Uses the same logger name as logger and only reports rows removed by the two trim methods.
	 */
	private final static Logger rowLogger = Logger.getLogger(DataInitializer.class);
	
	/**
	 * dbImpExact is read once here, so a configuration change made during a run does not affect
	 * it.
	 */
	DataInitializer(CrReport report, String dataDir, String templateDir) {
		this.report = report;
		this.dataDir = dataDir;
		this.templateDir = templateDir;
		dbImpExact = SystemConfig.getInstance().isDbImpExact();
	}
	/**
	 * The reader is closed even if filling fails; an IOException from close is only printed, so
	 * the SQLException from populateReport is what reaches Hibernate.
	 */
	@Override
	public void execute(Connection conn) throws SQLException {
		try {
			populateReport(conn);
		} finally {
			if (dbReader != null) {
				try {
					dbReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	// 公共参数.
	private void loadInitViews(String[] initViews){
		// Each named view is queried with no tuple context, and its cache entry is dropped at once
		// so tuple-scoped queries of the same name run again with their own parameters. A
		// single-row result is stored as the bean itself and a multi-row result as the list; get()
		// searches loadedRows in insertion order, so views loaded earlier take precedence. The
		// catch wraps the whole loop, so an error in one view skips the remaining names of this
		// call.
		try{
			if ( this.loadedRows == null ){
				this.loadedRows = new ArrayList<Object>();
			}
			for(String name: initViews){
				// Names are lowercased because rowCache keys are the lowercase table names used
				// throughout.
				List<DynaBean> rows = this.queryRows(name.toLowerCase(), null);
				this.rowCache.remove(name.toLowerCase());
				if(rows==null ||rows.size()<=0){
					continue;
				}
				if ( rows.size() == 1 ){
					this.loadedRows.add(rows.get(0));
				} else {
					this.loadedRows.add(rows);
				}
				//获取基金合并财报标识信息
				if (StringUtils.equals(name, "param_fa_confirm")) {
					// Only the first row is read even when the view returns several.
					DynaBean paramFaConfirm = rows.get(0);
					Object faConfirmObject = paramFaConfirm.get("fa_confirm_flag");
					if (faConfirmObject != null) {
						faConfirmFlag = faConfirmObject.toString();					}
				}
			}
		}catch(Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Both flags stay false when template.ini is missing or unreadable; wan4Decimals is only read
	 * when emptyAsZero is true, so it can never be true on its own.
	 */
	private boolean emptyAsZero;
	private boolean wan4Decimals;
	// 单位是万元时, 保留四位小数.
	private void loadTemplateIni() {
		// The file is looked up as template.ini directly under templateDir, and both keys come
		// from its common section.
		try{
			String sourceFilePath = StorageGate.makePath(templateDir, "template.ini");
			File file = new File(sourceFilePath);
			if(file.exists()){
				try {
					IniReader iniReader = new IniReader(file.getAbsolutePath());
					emptyAsZero = XmlBoolean.valueOf(iniReader.getValue("common","required_item_empty_as_zero"));
					if(emptyAsZero){
						wan4Decimals = XmlBoolean.valueOf(iniReader.getValue("common","wan_4_decimals"));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}catch(Throwable e) {
			logger.error("init-env", e);
		}
	}
	
	/**
	 * Writes a zero literal into an empty required numeric item whose decimals match its unit or
	 * format. Take an item with base scale 10000 while wan4Decimals is on: it gets "0.0000", and
	 * one with base scale 0.01 gets "0.00". Otherwise the literal stays "0" and, when emptyAsZero
	 * is on, the format style picks it: Comma, Comma2Decimals and NoComma2Decimals give "0.00",
	 * Comma4Decimals gives "0.0000", and any other style keeps "0". Callers may pass a null item
	 * when the mapped info is not a MapItemType, and that returns at once.
	 */
	private void initRequiredEmptyItem(MapItemType item, HtmlControl valCtrl){
		try{
			if(item==null || valCtrl==null){
				return;
			}
			if(item.isNecessary() && item.isNumericItem(false)){
				String initValue = "0";
				if(item.hasBaseScale() && wan4Decimals){
					//显示为万元的必填项, 要保留4位小数.
					BigDecimal wan = BigDecimalConstants.valueOf("10000");
					// BigDecimal.equals also compares scale, so the base scale must be written
					// with the same scale as these constants to match.
					if(wan!=null && wan.equals(item.getBaseScale())){
						initValue = "0.0000";
					} else if ( item.getBaseScale().equals(BigDecimalConstants.valueOf("0.01"))){
						initValue = "0.00";
					}
				}
				if("0".equals(initValue) && emptyAsZero){
					switch(item.getFormatStyle()){
					case Comma:
					case Comma2Decimals:
					case NoComma2Decimals:
						initValue = "0.00";
						break;
					case Comma4Decimals:
						initValue = "0.0000";
						break;
					}
				}
				valCtrl.setValue(initValue);
			}
		}catch(Throwable e) {
			logger.error("init Required Empty Item", e);
		}
	}
	
	/**
	 * The order matters: parameters and the reader must exist before any view is queried, and the
	 * ini flags and preloaded parameter rows must be ready before pages are filled, since get()
	 * draws on them while page queries bind their parameters.
	 */
	private void populateReport(Connection conn) throws SQLException {
		if(queryParams==null){
			queryParams = new QViewParams();
		}
		level = queryParams.getLevel();
		// COMP_ID is always overwritten with the report's company, whatever the caller put in
		// queryParams.
		queryParams.setCompId(report.getCompId());
		this.dbReader = new DbReader(conn);
				
		loadTemplateIni();
		
		if (SystemConfig.getInstance().getQviewParams() != null) {
			String[] commonParams = SystemConfig.getInstance().getQviewParams();
			loadInitViews(commonParams);
		}

		// Builds a LIKE-style prefix pattern from the lowercased report type, e.g. type ABC gives
		// "predefined_abc%", and the matching view names are preloaded after the common ones.
		String reportType = "predefined_" + report.getReportType().toLowerCase() + "%";
		String[] initViews = this.dbReader.findInitViewName(reportType);
		if(initViews!=null){
			loadInitViews(initViews);
		}
		
		for (Map.Entry<String,Set<String>> entry: pageMaps.entrySet()){
			String pageId = entry.getKey();
			
			// 没有需要填充的单个单元格信息，则跳过该页面
			boolean supportsPage = false;
			for(String keyCode :entry.getValue()){
				IMapInfo item = mapping.getMapping(keyCode);
				if ( item == null ){
					continue;
				}
				if ( item.containsSetValue()){
					supportsPage = true;
					break;
				}
			}
			if(!supportsPage){
				continue;
			}
			
			// 填充数据到页面
			try{
				// fillControl increments both counters, so they are reset before each page to
				// measure that page alone.
				this.filledCount = 0;
				this.keyItemCount = 0;
				fillPageData(pageId, entry.getValue());				
				if(keyItemCount != 0){
					// E.g. 40 filled of 50 key items gives 80; 49 of 50 gives 98, stored as 95; 1
					// of 300 gives 0.33, truncated to 0 and not stored.
					int i = (int)(100.0 * this.filledCount / keyItemCount);
					if(i > 0){
						if(i>95)i=95;
						progressByKey.put(entry.getKey(), i);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				this.errorMessage = e.getMessage();
			}
		}
	}

	/**
	 * Active only when queryParams asks to remove extra tuples. Controls beyond rowCount are
	 * dropped from the caller's list, and from topControls when they are there. E.g. 5 controls
	 * and 3 rows remove the controls at indexes 4 and 3, and 0 rows remove them all. Nothing
	 * happens when there are fewer controls than rows or no top controls.
	 */
	private void removeExtraTuples(List<HtmlControl> contentControls,
			int rowCount, List<HtmlControl> topControls) {
		if(!this.queryParams.isRemoveExtraTuples()){
			return;
		}
		if(contentControls==null || contentControls.size()<rowCount){
			return;
		}
		if ( topControls == null || topControls.size() == 0 ) return;
		
		// 删除多余的TR
		for (int idx = contentControls.size()-1; idx > rowCount-1; idx--) {
			HtmlControl control = contentControls.remove(idx);
			if(topControls.remove(control)){
				rowLogger.info("remove row: " + (idx + 1) + " @ " + control.getTag());
			}
		}
	}
	
	/**
	 * Returns true if the control or one of its ancestors is named by a tuple mapping. The counter
	 * stops after 19 controls (the control itself and 18 ancestors), which bounds the walk on deep
	 * or cyclic parent chains.
	 */
	private boolean hasTupleAncestor(HtmlControl valCtrl){
		int i=0;
		HtmlControl parent = valCtrl;
		while(parent!=null){
			i++;
			if(i>=20){
				break;
			}
			if(this.mapping.getMapping(parent.getTag()) instanceof ITuple){
				return true;
			}
			parent = parent.getParent();
		}
		return false;
	}

	/**
	 * Trims tuple rows nested inside another control. It is enabled either by the global remove
	 * flag or, when only the child-tuple flag is set, for a parent that lies inside a tuple. Every
	 * control past rowCount leaves contentControls, but only those whose direct parent is
	 * parentControl are detached from the tree.
	 */
	private void removeExtraChildTuples(List<HtmlControl> contentControls, int rowCount, HtmlControl parentControl) {
		boolean isRemoveExtraTuples = this.queryParams.isRemoveExtraTuples();
		if(!isRemoveExtraTuples && this.queryParams.isRemoveExtraChildTuples() && this.hasTupleAncestor(parentControl)){
			isRemoveExtraTuples = true;
		}
		if(!isRemoveExtraTuples){
			return;
		}
		if(contentControls==null || contentControls.size()<rowCount){
			return;
		}
		if ( parentControl == null ) return;
		
		// 删除多余的TR
		for (int idx = contentControls.size() - 1; idx > rowCount-1; idx--) {
			HtmlControl control = contentControls.remove(idx);
			if(control.getParent()==parentControl){
				parentControl.removeChild(control);
				rowLogger.info("remove row: " + (idx + 1) + " @ " + control.getTag());
			}
		}
	}

	/**
	 * Fills one page and stores it. The roots of the page's mapped keys are collected first, and
	 * the stored document is loaded and skipped if locked. When the document is empty, a fresh
	 * control tree is built; otherwise the existing top controls are reused and new ids continue
	 * from the document's maximum. Each tuple root becomes one control per query row, and each
	 * other root one control. The flattened controls replace the document's values, and the result
	 * goes to database storage or back to the JSON file.
	 */
	private void fillPageData(String pageId, Collection<String> keys) throws IOException {
		String dataFile = StorageGate.makePath(this.dataDir, pageId + ".json");		
		
		// A HashSet removes roots shared by several keys; the order in which roots are filled is
		// therefore not defined.
		Set<IMapInfo> pageRootSet = new HashSet<>();
		for(String key: keys){
			IMapInfo item = mapping.getMapping(key);
			if ( item == null ){
				continue;
			}
			// Every mapping entry is cast to MapInfo here to reach its top-level ancestor.
			IMapInfo root = ((MapInfo)item).getTopInfo();
			if ( root == null )continue;
			
			pageRootSet.add(root);
		}
		
		// 获取旧数据.
		ValueDocument doc = ValueDocument.fromJsonFile(this.report.createPasswdToken(), dataFile);
		// Kept in a field because applyBaseScale and resolveScaledCell look up mulRef cells in the
		// page being filled.
		this.valueDocument = doc;
		boolean lockReport = SystemConfig.getInstance().getBoolean("CAN_LOCK_REPORT", true);
		// CAN_LOCK_REPORT defaults to true, so a locked page is left untouched unless the setting
		// is explicitly false.
		if (doc != null && doc.isLocked() && lockReport) {
			return;
		}
		
		// When the service has a revision writer, the document is given a context naming this
		// page, report, mapping, "db" as operation type and the requesting user, so changes made
		// while filling can be recorded.
		if (this.reportService != null && this.reportService.getRevisionWrtier() != null ) {
			RevisionContext context = new RevisionContext();
			context.setPageId(pageId);
			context.setReport(report);
			context.setMapping(this.mapping);
			context.setOpType("db");
			DefaultUser user = new DefaultUser();
			user.setId(this.queryParams.getUserId());
			user.setNickName(this.queryParams.getUserName());
			context.setSystemUser(user);
			context.setRevisionWriter(this.reportService.getRevisionWrtier());
			doc.setRevisionContext(context);
		}
		
		// Starts at zero for an empty document, so the first created control gets id "1".
		MutableInteger idGen = new MutableInteger();
		
		// The same context is also kept in a field so TupleRowset.setAtiveRow and get() can reach
		// it.
		DataContext dataContext = new DataContext();
		this.dataContext = dataContext;
		
		if(doc.isEmpty()){
			List<HtmlControl> topControls = new ArrayList<HtmlControl>();
			for (IMapInfo root: pageRootSet) {
				if(root instanceof ITuple){
					ITuple mapTuple = (ITuple)root;
					List<HtmlControl> contentControls = doc.getContentControlsFromName(root.getName());
					
					// createRowset always returns a rowset, possibly empty with table name "".
					TupleRowset tuple = createRowset((ITuple)root, dataContext);
					// The push happens before any row is filled and the pop in finally runs even
					// on failure, which clears the cached rows of this tuple's tables and keeps
					// the stack balanced.
					dataContext.push(tuple);
					try{
						// 删除多余的TR
						this.removeExtraTuples(contentControls,
							(tuple == null ? 0 : tuple.size()), topControls);
						
						// 填充数据
						if (tuple != null && tuple.size() > 0) {
							for (int i = 0; i < tuple.size(); i++) {
								// Setting the active row first lets get() bind parameters from
								// this row and clears nested query results left by the previous
								// row.
								tuple.setAtiveRow(i);
								if(tuple.debugSQL){
									logger.info(String.format("Row:%s %s", i+1, mapTuple.getName()));
								}
								
								// The i-th existing control is reused; rows beyond the existing
								// ones get new controls appended to the top list.
								HtmlControl valCtrl = (i<contentControls.size()) ? 
										contentControls.get(i) : null;
									
								if(valCtrl==null){
									// 原来的模板没有这一行，需要新增一行.
									valCtrl = new HtmlControl(root.getName());
									topControls.add(valCtrl);
									
									idGen.increment();
									valCtrl.setId(Integer.toString(idGen.intValue()));
								}
								
								fillControl(root, valCtrl, idGen, i, dataContext);
							}
						} else {
							HtmlControl valCtrl = 
									(contentControls.size() > 0) ? 
											contentControls.get(0) : null;
							if(valCtrl==null){
								// 原来的模板没有这一行，需要新增一行.
								valCtrl = new HtmlControl(root.getName());
								topControls.add(valCtrl);
								
								idGen.increment();
								valCtrl.setId(Integer.toString(idGen.intValue()));
							}							
							fillControl(root, valCtrl, idGen, 0, dataContext);
						}
					}finally{
						dataContext.pop();
					}
					
				} else {
					// A non-tuple root always gets a new control here, but it joins the page only
					// if filling gave it an actual value.
					HtmlControl valCtrl = new HtmlControl(root.getName());
					
					idGen.increment();
					valCtrl.setId(Integer.toString(idGen.intValue()));
					
					fillControl(root, valCtrl, idGen, 0, dataContext);
					
					if (valCtrl.hasActualValue()) {
						topControls.add(valCtrl);
					}
				}
			}
		

			// Each top control is expanded through addTo into one flat array, which replaces the
			// document's value controls.
			ArrayList<HtmlControl> valueControls = new ArrayList<HtmlControl>();
			for(HtmlControl cc: topControls){
				cc.addTo(valueControls);
			}
			doc.setValueControl(valueControls.toArray( new HtmlControl[valueControls.size()]));
		} else {
			List<HtmlControl> topControls = doc.getTopControls();

			// Continuing from the stored maximum id keeps new control ids from colliding with
			// existing ones.
			idGen.setValue(doc.getMaxId());
			Iterator<IMapInfo> iter = pageRootSet.iterator();
			while (iter.hasNext()) {
				IMapInfo root = iter.next();
				
				if(root instanceof ITuple){
					ITuple mapTuple = (ITuple)root;
					List<HtmlControl> contentControls = doc.getContentControlsFromName(root.getName());
					TupleRowset tuple = createRowset((ITuple)root, dataContext);
					dataContext.push(tuple);
					try{
						// 删除多余的TR
						this.removeExtraTuples(contentControls,
								(tuple == null ? 0 : tuple.size()), topControls);
						
						// 填充数据
						if (tuple != null && tuple.size() > 0) {
							// For primary-key tuples the existing controls are reordered to follow
							// the query rows before filling; other tuples keep position matching.
							contentControls = matchPkControls(contentControls, tuple, 
									dataContext, topControls, (MapTuple)root, idGen);
							
							for (int i = 0; i < tuple.size(); i++) {
								tuple.setAtiveRow(i);
								if(tuple.debugSQL){
									logger.info(String.format("Row:%s %s", i+1, mapTuple.getName()));
								}
								
								HtmlControl valCtrl = (i<contentControls.size()) ? 
										contentControls.get(i) : null;
									
								if(valCtrl==null){
									// 原来的模板没有这一行，需要新增一行.
									valCtrl = new HtmlControl(root.getName());
									topControls.add(valCtrl);
									
									idGen.increment();
									valCtrl.setId(Integer.toString(idGen.intValue()));
								}
								
								fillControl(root, valCtrl, idGen, i, dataContext);
							}
						} else {
							HtmlControl valCtrl = 
									(contentControls.size() > 0) ? 
											contentControls.get(0) : null;
							if(valCtrl==null){
								// 原来的模板没有这一行，需要新增一行.
								valCtrl = new HtmlControl(root.getName());
								topControls.add(valCtrl);
								
								idGen.increment();
								valCtrl.setId(Integer.toString(idGen.intValue()));
							}							
							fillControl(root, valCtrl, idGen, 0, dataContext);
						}
					}finally{
						dataContext.pop();
					}
					
				} else {
					// The existing control of that name is reused; only a missing one is created
					// and added to the top list.
					HtmlControl valCtrl = doc.getContentControlFromName(root.getName());
					if(valCtrl==null){
						valCtrl = new HtmlControl(root.getName());
						idGen.increment();
						valCtrl.setId(Integer.toString(idGen.intValue()));
						topControls.add(valCtrl);
					}
					
					fillControl(root, valCtrl, idGen, 0, dataContext);
				}			
			}
	
			ArrayList<HtmlControl> valueControls = new ArrayList<HtmlControl>();
			for(HtmlControl cc: topControls){
				cc.addTo(valueControls);
			}
			doc.setValueControl(valueControls.toArray( new HtmlControl[valueControls.size()]));
		}
		
		// In database storage mode the document is parsed and saved through the same connection;
		// otherwise it is written back to the JSON file it was read from.
		if(Data2DbProcessor.isDbStorage(this.report)){
			doc.parse();
			
			Data2DbProcessor dbProcessor = new Data2DbProcessor();
			dbProcessor.savePageData(report, pageId, this.dbReader.getConnection(), doc);

		}else {
			doc.save(dataFile);
		}
	}

	/**
	 * Top-level lookup with no tuple registration skipped, used for preloaded views and through
	 * the nested variant.
	 */
	private List<DynaBean> queryRows(String virtualTable, DataContext context) {
		return queryRows(virtualTable, context, false);
	}
	
	private List<DynaBean> queryRows(String virtualTable, DataContext context, boolean nested) {
		return queryRows(virtualTable, context, nested, null);
	}
	
	/**
	 * Returns the rows of a query view, cached by name. Unless nested, the table is registered on
	 * the active tuple so its cache entry is cleared when that tuple's row changes. The view's
	 * configuration is looked up once and cached even when absent, and its prefetch views are
	 * queried first. When no configured SQL exists, the statement is built from the name. A null
	 * result set is cached as an empty list, so each name queries the database at most once until
	 * its entry is cleared.
	 */
	private List<DynaBean> queryRows(String virtualTable, DataContext context, boolean nested, Stack<String> predefinedViews) {
		if(!nested){
			if(context!=null && context.activeTupleRowset!=null){
				context.activeTupleRowset.addNestedTable(virtualTable);
			}
		}
		
		List<DynaBean> rows = rowCache.get(virtualTable);
		if(rows!=null){
			return rows;
		}
		
		QViewConfig viewConfig = null;
		String sql = null;
		
		if(!this.viewConfigCache.containsKey(virtualTable)){
			viewConfig = this.dbReader.findQView(virtualTable);
			if(viewConfig !=null){
				sql = viewConfig.getSql();
			}
			viewConfigCache.put(virtualTable, viewConfig);
		} else {
			viewConfig = this.viewConfigCache.get(virtualTable);
			if(viewConfig!=null){
				sql = viewConfig.getSql();
			}
		}
 
		if(viewConfig != null){
			// The stack carries names already being resolved, so a prefetch view already on it is
			// skipped and prefetch cycles do not recurse forever.
			Stack<String> views = predefinedViews==null?new Stack<>():predefinedViews;
			views.add(virtualTable);
			try{
				for(String viewName: viewConfig.getPrefetch()){
					if(!views.contains(viewName)){
						views.add(viewName);
						this.queryRows(viewName, context, false, views);
					}
				}
			}finally{
				views.pop();
			}
		}
		
		// Without configured SQL the name itself decides the statement: "my_agency", names
		// starting with "vpk", "this", or a plain table filtered by the available parameters.
		if(sql==null){
			if(("my_agency").equals(virtualTable)){
				sql = "select ag.* from cr_agency ag, cr_company comp where ag.agency_id = comp.agency_id and comp.comp_id = :COMP_ID";
			}
			if(StringUtils.startsWith(virtualTable, "vpk")){
				// E.g. "vpk1_color" splits into two parts and selects the option_value rows stored
				// for table vpk1 and column color as a column named color, in option_order.
				String[] params = StringUtils.split(virtualTable, '_');
				if(params.length==2){
					StringBuilder b1 = new StringBuilder();
					b1.append("SELECT option_value");
					b1.append(" AS ").append(params[1]);
					b1.append(" FROM cr_template_select WHERE virtual_table='").append(params[0])
					.append("' AND virtual_column = '").append(params[1])
					.append("' order by option_order");
					sql = b1.toString();
				} else if(params.length>2){
					StringBuilder b2 = new StringBuilder();
					b2.append("SELECT * FROM (");
					for(int i=1;i<params.length;i++){
						if(i>1){
							b2.append(" join ");
						}
						b2.append("(SELECT option_value");
						b2.append(" AS ").append(params[i]).append(", option_order AS o").append(params[i])
							.append(" FROM cr_template_select WHERE virtual_table='").append(params[0])
							.append("' AND virtual_column = '").append(params[i])
							.append("') t").append(i);
					}
					b2.append(") order by ");
					for(int i=1;i<params.length;i++){
						if(i>1){
							b2.append(",");
						}
						b2.append("o").append(params[i]);
					}
					sql = b2.toString();
				}
			}
			// 报告基础信息	
			if ("this".equals(virtualTable)) {
				return buildReportInfoRows();
			}	
			
			if (sql == null) {
				StringBuilder b = new StringBuilder();
				b.append("SELECT * FROM ").append(virtualTable);

				// For these app keys pof_stock_info is filtered by stock code and company; other
				// tables get a filter built from their actual columns.
				if (("pof".equals(SystemConfig.getAppKey()) || "hof".equals(SystemConfig.getAppKey())
						|| "hof_os".equals(SystemConfig.getAppKey())) && "pof_stock_info".equals(virtualTable)) {
					b.append(" WHERE stock_code = :STOCK_CODE and company_id = :COMP_ID ");

				} else if (("cr_company".equalsIgnoreCase(virtualTable))) {
					b.append(" WHERE comp_id = :COMP_ID");
				} else if (("pof".equals(SystemConfig.getAppKey()) || "hof".equals(SystemConfig.getAppKey())
						|| "hof_os".equals(SystemConfig.getAppKey()))) {
					// 根据虚表包含的列拼接筛选条件.
					Set<String> cns = dbReader.getTableColumns(virtualTable,
							viewConfig != null ? viewConfig.getDataSource() : null);
					if (cns != null) {
						boolean firstWhere = true;
						// Only the first of FUND_CODE, STOCK_CODE and STOCK_ID found is used, and
						// all of them bind the STOCK_CODE parameter.
						if (cns.contains("FUND_CODE")) {
							b.append(firstWhere ? " WHERE " : " AND ").append(" FUND_CODE = :STOCK_CODE");
							firstWhere = false;
						} else if (cns.contains("STOCK_CODE")) {
							b.append(firstWhere ? " WHERE " : " AND ").append(" STOCK_CODE = :STOCK_CODE");
							firstWhere = false;
						} else if (cns.contains("STOCK_ID")) {
							b.append(firstWhere ? " WHERE " : " AND ").append(" STOCK_ID = :STOCK_CODE");
							firstWhere = false;
						}

						// Both date columns bind REPORT_END_DATE when that parameter exists and
						// REPORT_MARK_DATE otherwise.
						if (cns.contains("REPORT_MARK_DATE")) {
							// 有报告截止日期参数时, 以报告截止日期为筛选条件
							String pn;
							if (queryParams.containsKey("REPORT_END_DATE")) {
								pn = "REPORT_END_DATE";
							} else {
								pn = "REPORT_MARK_DATE";
							}
							b.append(firstWhere ? " WHERE " : " AND ").append(" REPORT_MARK_DATE = :").append(pn);
							firstWhere = false;
						}

						if (cns.contains("REPORT_END_DATE")) {
							String pn;
							if (queryParams.containsKey("REPORT_END_DATE")) {
								pn = "REPORT_END_DATE";
							} else {
								pn = "REPORT_MARK_DATE";
							}
							b.append(firstWhere ? " WHERE " : " AND ").append(" REPORT_END_DATE = :").append(pn);
							firstWhere = false;
						}

						if (cns.contains("REPORT_TYPE")) {
							b.append(firstWhere ? " WHERE " : " AND ").append(" REPORT_TYPE = :REPORT_TYPE");
							firstWhere = false;
						}
						// The company filters are added only when a COMP_ID parameter is present,
						// and the TA_CODE filter only when synchronization by TA code is on.
						if (cns.contains("COMP_ID") && queryParams.containsKey("COMP_ID")) {
							b.append(firstWhere ? " WHERE " : " AND ").append(" COMP_ID = :COMP_ID");
							firstWhere = false;
						}
						if (cns.contains("COMPANY_ID") && queryParams.containsKey("COMP_ID")) {
							b.append(firstWhere ? " WHERE " : " AND ").append(" COMPANY_ID = :COMP_ID");
							firstWhere = false;
						}
						if (queryParams.isSynTaCode() && cns.contains("TA_CODE")
								&& queryParams.containsKey("TA_CODE")) {
							b.append(firstWhere ? " WHERE " : " AND ").append(" TA_CODE = :TA_CODE");
							firstWhere = false;
						}
					} else {
						b.append(" WHERE comp_id = :COMP_ID");
					}
				} else {
					b.append(" WHERE comp_id = :COMP_ID");
				}
				sql = b.toString();
			}
		} else {
			// With configured SQL and only base info requested, the view yields an empty cached
			// list and is never run; names without configured SQL are still queried.
			if(this.queryParams.isOnlyInitBaseInfo()){
				rows = new ArrayList<DynaBean>(0);
				rowCache.put(virtualTable, rows);
				return rows;
			}
		}
		if(context!=null){
			// Recording the view being run lets get() skip that view's own cached rows while
			// binding its parameters.
			context.activeQView = virtualTable;
		}
		QViewParams qvparams = this.queryParams;
		// The reader resolves named parameters by calling back into get() on this instance.
		this.dbReader.setParamGetter(this);
		RowSetDynaClass ds = this.dbReader.queryByParams(sql, qvparams,
				viewConfig != null ? viewConfig.getDataSource() : null);
		if (ds == null) {
			rows = new ArrayList<DynaBean>(0);
		} else {
			rows = ds.getRows();
			
		}
		rowCache.put(virtualTable, rows);
		return rows;
	}
	
	/**
	 * Builds the single row of the "this" view from report and schedule fields and caches it.
	 * Dates are formatted by toShortDate; characters 0 to 3 are taken as the year and 5 to 6 as
	 * the month, and the board-meeting year and month are converted by the DateUtil Chinese
	 * helpers. Fields whose dates are null are simply absent from the bean.
	 */
	private List<DynaBean> buildReportInfoRows() {
		List<DynaBean> rows = new ArrayList<DynaBean>();
		DynaBean val = new LazyDynaBean();
		
		val.set("comp_id", this.report.getCompId());
		val.set("report_name", report.getName());
		Date reportEndDate = report.getEndDate();
		if(reportEndDate!=null){
			String date = DateUtil.toShortDate(reportEndDate);
			val.set("report_year", date.substring(0,4));
			val.set("report_end_date", date);
		}

		if(this.reportSchedule!=null){
			Date bodDate = this.reportSchedule.getDirectorsHeld();
			if(bodDate!=null){
				String date = DateUtil.toShortDate(bodDate);
				val.set("year_of_bod", DateUtil.getChineseYear(date.substring(0,4)));
				val.set("month_of_bod", DateUtil.getChineseMonth(Integer.parseInt(date.substring(5,7))));
			}
			Date baseStartDate = this.reportSchedule.getFieldDay();
			if(baseStartDate!=null){
				String date = DateUtil.toShortDate(baseStartDate);
				val.set("report_start_date", date);
			}
		}
		
		rows.add(val);
		// 缓存
		rowCache.put("this", rows);
		
		return rows;
	}
	
	/**
	 * Picks the table that drives a tuple's row count. The tuple's own set-value key code may be
	 * "table" or "table.column", and only the table part is used. Failing that, the first child
	 * item whose key code has the "table.column" form decides. The query is made nested, so it is
	 * not registered as an embedded table of an enclosing tuple. Without any such key code the
	 * rowset is empty with table name "".
	 */
	private TupleRowset createRowset(IMapInfo tuple, DataContext dataContext){
		// 元组行数的关联配置
		String setValueKeyCode = tuple.getSetValueKeyCode(null);
		if (!StringUtils.isEmpty(setValueKeyCode)) {
			// key code is a table ref or table.column
			String[] vrefName= StringUtils.split(setValueKeyCode.toLowerCase(), '.');
			if(vrefName.length == 2 || vrefName.length==1){
				List<DynaBean> rows = this.queryRows(vrefName[0], dataContext, true);
				if (rows != null) {
					return new TupleRowset(tuple, vrefName[0], rows);
				}
			}
		}
		
		for(IMapInfo subInfo: tuple.getChildren()){
			if(subInfo instanceof MapItemType){
				setValueKeyCode = ((MapItemType)subInfo).getSetValueKeyCode(null);
				if (StringUtils.isEmpty(setValueKeyCode)) {
					continue;
				}
				// key code is a table ref or table.column
				String[] vrefName= StringUtils.split(setValueKeyCode.toLowerCase(), '.');
				if(vrefName.length == 2){
					List<DynaBean> rows = this.queryRows(vrefName[0], dataContext, true);
					if (rows != null) {
						return new TupleRowset(tuple, vrefName[0], rows);
					}
				}
			}
		}
		return new TupleRowset(tuple, "", new ArrayList<DynaBean>(0));
	}

	/**
	 * Fills one control from its mapping item and recurses into the children. Items with a key
	 * action are counted. A key code without "$" is a "!"-separated list of "table.column"
	 * alternatives tried in order, and one with "$" is an expression. A value is written only in
	 * override mode or into an empty control, and is rescaled first. Afterwards required empty
	 * items may get a zero, empty items may get word text, and any control left with text counts
	 * as filled. Child tuples expand per row; other children reuse or create a child control and
	 * use the same row index.
	 */
	private void fillControl(IMapInfo item, HtmlControl valCtrl, MutableInteger maxId, 
			int idx, DataContext dataContext2) {
		// 填充当前Tag值
		MapItemType mit = null;
		if (item instanceof MapItemType) {
			mit = (MapItemType)item;
			valCtrl.setNecessary(mit.isNecessary());
		}
		if (item instanceof IKeyAction) {
			this.keyItemCount++;
			IKeyAction action = ((IKeyAction) item).getLevelValue(this.level);			
				
			// 表达式列表（！分割）
			 if (action != null
					&& !StringUtils.isEmpty(action.getKeyCode())) {
				// Key codes containing "$" are evaluated as expressions by evaluateKeyCode instead
				// of being read as a column.
				if (!action.getKeyCode().contains("$")) {
					String keyCode = action.getKeyCode().toLowerCase();
					
					// E.g. "a.x!b.y" tries column x of view a first and falls back to column y of
					// view b.
					String[] keyCodes = 
							keyCode.contains("!") ? 
								StringUtils.split(keyCode, '!')
									: new String[]{keyCode};
					for(int codeIdx = 0;codeIdx<keyCodes.length;codeIdx++){
						keyCode = keyCodes[codeIdx];
						boolean lastCode = codeIdx == keyCodes.length-1;
						String[] keyNames = StringUtils.split(keyCode, '.');
						// Alternatives without exactly one dot are skipped without a message.
						if(keyNames.length==2){
							List<DynaBean> rows = this.queryRows(keyNames[0], dataContext2);
							
							// A table queried inside the active tuple, other than the tuple's own
							// table, is re-fetched per parent row, so its first row is the one for
							// the current parent. The reset index also stays in force for later
							// alternatives and for the child items filled below.
							if (dataContext2 != null && dataContext2.isEmbedTable(keyNames[0])) {
								idx = 0;
							}
							
							if (rows != null && rows.size() > idx) {
								DynaBean valueBean = rows.get(idx);
								try {
									boolean debug = this.isDebugBean(valueBean);
									Object val = valueBean.get(keyNames[1]);
									
									if(debug){
										logger.info(keyCode + " = " + val);
									}
		
									// 最后一个表达式没有值时, 有默认值则使用默认值
									if(lastCode && (val==null || StringUtils.isEmpty(val.toString()))){
										if(item instanceof MapItemType){
											val = ((MapItemType)item).getDefaultValue();
										}
									}
									
									if (val != null) {
										String txt = val.toString();
										
										// Picture bytes are written to dataDir under the item name
										// with an extension chosen from the image header,
										// defaulting to .jpg, and the cell stores that file name.
										if(mit!=null && mit.getControlType()==ControlType.Picture &&
												val instanceof byte[]){
											// 二进制图片数据保存为文件, 单元格的值为文件名.
											byte[] image = (byte[]) val;
											String ext = ".jpg";
											if(ImageUtils.isPNG(image)){
												ext = ".png";
											}else if(ImageUtils.isJPEG(image)){
												ext = ".jpg";
											}
											String fn = mit.getName() + ext;
											IOHelper.saveAsFile(image, Path.combine(dataDir, fn));
											txt = fn;
										}
										
										// Timestamp.toString adds " 00:00:00.0" at midnight;
										// removing it leaves only the date part.
										if(val instanceof Timestamp){
											if(txt.endsWith(" 00:00:00.0")){
												txt = StringUtils.removeEnd(txt, " 00:00:00.0");
											}
										}
										// 特殊处理
										if (!StringUtils.isEmpty(txt)) {
											// The case-insensitive check turns any casing of true
											// or false into lowercase.
											if("TRUE".equalsIgnoreCase(txt) || "FALSE".equalsIgnoreCase(txt)){
												txt = txt.toLowerCase();
											}
											if (this.queryParams.isOverride() || StringUtils.isEmpty(valCtrl.getValue())) {
												txt = this.applyBaseScale(txt, item, valCtrl);
												valCtrl.setValue(txt);
												
												if(debug){
													String desc = (mit == null || StringUtils.isEmpty(mit.getColumnComment()))? 
															item.getName() : mit.getColumnComment();
													logger.info(String.format("  %s = %s", desc, txt));
												}
											}
											// A non-empty value ends the alternatives even when it
											// was not written because the control already held a
											// value.
											break; 
										} else {
											// An empty string clears the control only on the last
											// alternative, while a null value below clears it on
											// any alternative in override mode.
											if(lastCode && this.queryParams.isOverride() && this.queryParams.isOverrideClearContent()){
												valCtrl.setValue("");
											}
										}
									} else {
										if (this.queryParams.isOverride() && this.queryParams.isOverrideClearContent()) {
											valCtrl.setValue("");
										}										
									}
								} catch (Throwable e) {
									System.err.println("invalid keyCode: " + keyCode);
									if(!(e instanceof IllegalArgumentException)){
										System.err.println(e.getMessage());
									}
								}
								
							} else {
								// With no row at this index the control is cleared only in
								// override mode with content clearing on.
								if ((rows == null || rows.size() <= idx)  && this.queryParams.isOverride() && this.queryParams.isOverrideClearContent()) {
									valCtrl.setValue("");
								}
								
							}// codes
						}
					}
				} else {
					String value = this.evaluateKeyCode(action.getKeyCode(), idx, dataContext2);
					// Only an empty result is replaced by the default; a null from a failed
					// evaluation is left null.
					if ( value != null && StringUtils.isEmpty(value.toString()) && item instanceof MapItemType ){
						value = ((MapItemType)item).getDefaultValue();
					}
					
					if( !StringUtils.isEmpty(value)){
						String str = value.toString();
						if(str.endsWith(" 00:00:00.0")){
							str = StringUtils.removeEnd(str, " 00:00:00.0");
						}
						// 特殊处理
						if (!StringUtils.isEmpty(str)) {
							// Unlike the column path, this check is case-sensitive, so only
							// exactly "TRUE" or "FALSE" is lowercased.
							if("TRUE".equals(str) || "FALSE".equals(str)){
								str = str.toLowerCase();
							}
							if (this.queryParams.isOverride() || StringUtils.isEmpty(valCtrl.getValue())) {
								str = this.applyBaseScale(str, item, valCtrl);
								valCtrl.setValue(str);
							}
						}
					} else {
						if (this.queryParams.isOverride() && this.queryParams.isOverrideClearContent()) {
							valCtrl.setValue("");
						}
					}
				}
				
				// The zero fill needs emptyAsZero, a required control that is still empty, and a
				// key code on the action.
				if(valCtrl.isNecessary() && emptyAsZero){
					if(StringUtils.isEmpty(valCtrl.getInnerText())){
						if(action!=null && !StringUtils.isEmpty(action.getKeyCode())){
							initRequiredEmptyItem(mit, valCtrl);
						}
					}
				}
			} 
			
			// 默认显示文字
			if (this.initWordText && (item instanceof MapItemType)
					&& StringUtils.isEmpty(valCtrl.getInnerText())) {
				MapItemType mapType = (MapItemType) item;
				if ( !StringUtils.isEmpty(mapType.getWordText())) {
					if (logger.isDebugEnabled()) {
						logger.debug("init cell value: " + mapType.getName() + " = "
								+ mapType.getWordText());
					}
					valCtrl.setText(mapType.getWordText());
				}
			}
			// Controls filled by word text also count, so the page percentage covers any visible
			// text.
			if(!StringUtils.isEmpty(valCtrl.getInnerText())){
				this.filledCount++;
			}
		}
		
		// 填充子Tag的值
		if (item.getChildren() == null)
			return;

		for (IMapInfo mapInfo : item.getChildren()) {
			// Children without a key code are skipped entirely and get no control.
			if (!mapInfo.containsKeyCode()){
				continue;
			}

			if (mapInfo instanceof ITuple) {
				ITuple mapTuple = (ITuple)mapInfo;
				// Existing row controls of the child tuple are looked up under this control.
				List<HtmlControl> contentControls = valCtrl.getContentControls(valCtrl, mapInfo.getName());
				
				TupleRowset tuple = createRowset(mapTuple, dataContext2);
				dataContext2.push(tuple);
				try{
					// 删除多余的TR
					this.removeExtraChildTuples(contentControls,
							(tuple == null ? 0 : tuple.size()), valCtrl);
	
					// 填充数据
					if (tuple != null && tuple.size() > 0) {
						for (int i = 0; i < tuple.size(); i++) {
							tuple.setAtiveRow(i);
							if(tuple.debugSQL){
								logger.info(String.format("Row:%s %s", i+1, mapTuple.getName()));
							}
							
							// 原来的模板没有这一行，需要新增一行.
							HtmlControl childCtrl = (i<contentControls.size()) ? 
									contentControls.get(i) : null;
								
							if(childCtrl==null){
								childCtrl = new HtmlControl(mapInfo.getName());
								// New row controls are appended to this control, not to the page's
								// top list.
								valCtrl.appendChild(childCtrl);
								
								maxId.increment();
								childCtrl.setId(Integer.toString(maxId.intValue()));
							}
							
							fillControl(mapTuple, childCtrl, maxId, i, dataContext2);
						}
					} else {
						HtmlControl childCtrl = 
								(contentControls.size() > 0) ? 
										contentControls.get(0) : null;
						if(childCtrl==null){
							// 原来的模板没有这一行，需要新增一行.
							childCtrl = new HtmlControl(mapTuple.getName());
							valCtrl.appendChild(childCtrl);
							
							maxId.increment();
							childCtrl.setId(Integer.toString(maxId.intValue()));
						}							
						fillControl(mapTuple, childCtrl, maxId, 0, dataContext2);						
					}
				}finally{
					dataContext2.pop();
				}
			} else {
				// A lookup error is printed and treated as no match, so a new child control is
				// created.
				HtmlControl subCtrl = null;
				try {
					subCtrl = valCtrl.getContentControl(mapInfo.getName());
				} catch (DataModelException e) {
					e.printStackTrace();
				}
				if(subCtrl==null){
					subCtrl = new HtmlControl(mapInfo.getName());
					valCtrl.appendChild(subCtrl);
					maxId.increment();
					subCtrl.setId(Integer.toString(maxId.intValue()));
				}
				
				// The same row index is passed down so fields grouped under a tuple row read the
				// same row.
				fillControl(mapInfo, subCtrl, maxId, idx, dataContext2);
			}
		}
	}

	/**
	 * Reorders existing tuple controls to match query rows by primary key. For each row the
	 * non-empty key values are joined with "_", e.g. "A" and "01" give "A_01", and an empty first
	 * value gives just "01". The control stored under that key is reused. When none matches, a
	 * read-only first key item gets a new control; otherwise the slot stays null and the caller
	 * creates one. The returned list holds one entry per query row.
	 */
	private List<HtmlControl> matchPkControls(List<HtmlControl> contentControls,
			TupleRowset tuple, DataContext dataContext2,
			List<HtmlControl> topControls,
			MapTuple mapTuple, MutableInteger idGen) {
		// Only primary-key tuples with existing controls are matched; the rest keep position-based
		// reuse.
		if(!PkMapInfoUtil.isPK(mapTuple) || contentControls==null || contentControls.isEmpty()){
			return contentControls;
		}
		List<MapItemType> pkItems = PkMapInfoUtil.getPKItems(mapTuple);
		if ( pkItems == null || pkItems.size() == 0 ) return contentControls;
		
		Map<String,HtmlControl> pkControlMap = PkMapInfoUtil.getPk2ControlMap(contentControls, pkItems);

		List<HtmlControl> newControls = new ArrayList<HtmlControl>();
		for (int i = 0; i < tuple.size(); i++) {
			tuple.setAtiveRow(i);

			String pkValue = "";
			for (MapItemType info : pkItems) {
				String itemKeyCode = info.getKeyCode();

				String itemValue = this.evaluateKeyCode(itemKeyCode, i, dataContext2);
				if (!StringUtils.isEmpty(itemValue)) {
					String link = StringUtils.isEmpty(pkValue) ? "" : pkValue + "_";
					pkValue = link + itemValue;
				}
			}

			// 原来的模板没有这一行，需要新增一行.
			HtmlControl valCtrl = null;
			if (!StringUtils.isEmpty(pkValue)) {
				valCtrl = pkControlMap.get(pkValue);
			}
			if (valCtrl == null && pkItems.get(0).isReadOnly()) {
				valCtrl = new HtmlControl(mapTuple.getName());

				idGen.increment();
				valCtrl.setId(Integer.toString(idGen.intValue()));
			}
			
			newControls.add(valCtrl);
		}
		// In the read-only case with a changed order, the top list is rebuilt: matched and new
		// controls go in row order, and existing controls that matched no row are appended after
		// them rather than dropped.
		if(pkItems.get(0).isReadOnly() && !contentControls.equals(newControls)){
			topControls.removeAll(contentControls);
			// 仅更新外部列表的数据
			topControls.addAll(newControls);
			for(HtmlControl old: contentControls){
				if(!newControls.contains(old)){
					topControls.add(old);	
				}
			}
			return newControls;
		}else{
			return newControls;
		}
	}
	
	/**
	 * Compiles a sample expression and prints its variables, reporting any that are not of the
	 * "table.column" form.
	 */
	public static void main(String[] args) throws Exception{
		// test
		String keyCode = "string-join($v_1020_4.C_AU_1,$v_1020_4.C_AU_2,$v_1020_4.C_AU_3,$v_1020_4.C_AU_4,$v_1020_4.C_AU_5,$v_1020_4.C_AU_6,$v_1020_4.C_AU_7,$v_1020_4.C_AU_8,$v_1020_4.C_AU_9,$v_1020_4.C_AU_10,';')";
		CompiledExpression expr = Parser.Compile(keyCode);
		Set<String> variables = expr.getVariables();
		ExecutionContext context = new ExecutionContext();
		for(String vn: variables){
			String[] fullKey = StringUtils.split(vn.toLowerCase(), '.');
			if(fullKey.length!=2){
				System.out.println("error: " + keyCode);
			}
			System.out.println(vn);
		}
	}

	/**
	 * Evaluates an expression whose variables are "$table.column" references. Every variable must
	 * split into exactly table and column after lowercasing, or the result is null. Strings bind
	 * as text and numbers as double, while other types and missing rows bind as "". A numeric or
	 * string result comes back as text and any other result as "". Evaluation errors give null,
	 * and messages containing "Invalid Nan" are dropped without a stack trace.
	 */
	private String evaluateKeyCode(String keyCode, int idx, DataContext dataContext) {
		try{
			CompiledExpression expr = Parser.Compile(keyCode);
			Set<String> variables = expr.getVariables();
			ExecutionContext context = new ExecutionContext();
			for(String vn: variables){
				String[] fullKey = StringUtils.split(vn.toLowerCase(), '.');
				if(fullKey.length!=2){
					System.out.println("error: " + keyCode);
					return null;
				}
				
				String table = fullKey[0];
				List<DynaBean> rows = this.queryRows(table, dataContext);
				// As in fillControl, an embedded table is read at row 0, and the reset index
				// carries over to the remaining variables.
				if (dataContext != null && dataContext.isEmbedTable(table)) {
					idx = 0;
				}
				if (rows != null && rows.size() > idx) {
					DynaBean valueBean = rows.get(idx);
					try {
						Object val = valueBean.get(fullKey[1]);
						if(val instanceof String){
							context.setVariable(vn, val.toString());
						} else if(val instanceof Number){
							context.setVariable(vn, ((Number)val).doubleValue());
						} else {
							context.setVariable(vn, "");
						}
					} catch (Throwable e) {
						System.err.println("invalid keyCode: " + keyCode);
						if(!(e instanceof IllegalArgumentException)){
							System.err.println(e.getMessage());
						}
						return null;
					}					
				} else {
					context.setVariable(vn, "");
				}
			}
			try{
				RpnOperand operand = expr.execute(context);
				
				if(operand.IsNumeric() ){
					return operand.getStrValue();
				}
				
				if(operand.IsString()){
					return operand.getStrValue();
				}
				
				return "";
			}catch( Throwable tx ){
				String s = tx.getMessage();
				if ( s!= null && s.contains("Invalid Nan")){
					return null;
				}
				tx.printStackTrace();
				
				return null;
			}
		}catch(Throwable e){
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Lowercase view name to rows. Entries are removed when a tuple changes row or is popped, so
	 * queries that depend on row parameters run again.
	 */
	private Map<String, List<DynaBean>> rowCache = new HashMap<String, List<DynaBean>>();
	
	/**
	 * Holds null for names without a configured view, so the lookup in the reader runs once per
	 * name.
	 */
	private Map<String, QViewConfig> viewConfigCache = new HashMap<String, QViewConfig>();
	
	/**
	 * Reset per page by populateReport and increased by fillControl to compute progressByKey.
	 */
	private int filledCount;
	private int keyItemCount;
	
	/**
	 * A value scope keyed by control id, used to resolve the cell that scales another cell.
	 * findCellValue searches cellValues, then overrideValues, then the group named by parentId.
	 */
	private static class ScopedCellGroup extends CellGroup {
		Map<String, CellValue> cellValues = new HashMap<>();
		Map<String, CellValue> overrideValues;
		Fact fact;
		
		String tag;
		
		/**
		 * Attributes, including id and parentId, are copied from the given group; getOrCreateGroup
		 * then replaces the id. Without a parent the group is the root, with id "".
		 */
		ScopedCellGroup(CellGroup parent){
			if(parent!=null){
				setConceptName(parent.getConceptName());
				setGroupType(parent.getGroupType());
				setId(parent.getId());
				setName(parent.getName());
				setParentId(parent.getParentId());
				setAction(parent.getAction());
			} else {
				setId("");
			}
		}
		
		/**
		 * Yields the concept name only for groups whose type is "tuple", and "" otherwise.
		 */
		String tupleConceptName(){
			if("tuple".equals(getGroupType())){
				return getConceptName();
			}
			return "";
		}
		
		void addCellValue(CellValue value){
			this.cellValues.put(value.getName(), value);
		}
	}

	/**
	 * Control id to its scope group; "" is the root, registered by resolveRootCell.
	 */
	Map<String, ScopedCellGroup> groupById = new HashMap<String, ScopedCellGroup>();

	private ValueDocument valueDocument;
	/**
	 * The root scope, also returned by getOrCreateGroup for a null control.
	 */
	ScopedCellGroup rootGroup = new ScopedCellGroup(null);
	private DataContext dataContext;
	
	/**
	 * Stack of the tuple rowsets being filled, innermost on top; activeTupleRowset always mirrors
	 * the top element, kept in step by push and pop.
	 */
	private class DataContext extends Stack<TupleRowset>
	{
		private static final long serialVersionUID = 1L;
		
		String activeQView;
		private TupleRowset activeTupleRowset;
		
		/**
		 * Compares by identity and returns the first match from the bottom of the stack.
		 */
		TupleRowset getTupleRows(ITuple tupleName){
			Enumeration<TupleRowset> rowsets = this.elements();
			TupleRowset r = null;
			while(rowsets.hasMoreElements()){
				r = rowsets.nextElement();
				if(r.tuple==tupleName){
					return r;
				}
			}
			return null;
		}
		
		/**
		 * True for a table registered under the active tuple other than the tuple's own table,
		 * meaning its cached rows belong to the current parent row.
		 */
		boolean isEmbedTable(String tableName){
			TupleRowset tupleSet = this.activeTupleRowset;
			if (tupleSet == null || tupleSet.nestedTables == null){
				return false;
			}
			if ( StringUtils.equals(tableName, tupleSet.tableName)){
				return false;
			}
			return tupleSet.nestedTables.contains(tableName);
		}
		
		public TupleRowset getActiveTuple(){
			return this.activeTupleRowset;
		}
		
		@Override
		public TupleRowset push(TupleRowset item) {
			this.activeTupleRowset = item;
			
			return super.push(item);
		}
		
		@Override
		public synchronized TupleRowset pop() {
			TupleRowset tuple = super.pop();
			if ( tuple != null ){
				rowCache.remove(tuple.tableName);
				
				if(tuple.nestedTables!=null && tuple.nestedTables.size()>0){
					for(String dynaTable: tuple.nestedTables){
						rowCache.remove(dynaTable);
					}
					tuple.nestedTables.clear();
				}
				
				if(super.isEmpty()){
					this.activeTupleRowset = null;
				}else{
					this.activeTupleRowset = super.peek();
				}
			}
			return tuple;
		}
		
	}
	
	/**
	 * The rows of one tuple with the name of the table that produced them ("" when none did). It
	 * also tracks the active row and the tables queried while a row was active.
	 */
	private class TupleRowset extends ArrayList<DynaBean>{
		private static final long serialVersionUID = 1L;
		final IMapInfo tuple;
		final String tableName;
		private List<String> nestedTables;
		
		boolean debugSQL;
		 
		DynaBean activeRow;

		/**
		 * Ignores empty names, the tuple's own table and duplicates.
		 */
		void addNestedTable(String dynaTableName){
			if(StringUtils.isEmpty(dynaTableName) || StringUtils.equals(dynaTableName, this.tableName)){
				return;
			}
			if(this.nestedTables==null){
				this.nestedTables = new ArrayList<>();
			}
			if(!this.nestedTables.contains(dynaTableName)){
				this.nestedTables.add(dynaTableName);
			}
		}
		
		TupleRowset(IMapInfo tuple, String tableName, List<DynaBean> rows){
			this.tuple = tuple;
			this.tableName = tableName;
			
			// rows must not be null, since addAll runs before the check below.
			super.addAll(rows);
			
			if(rows!=null && !rows.isEmpty()){
				DynaBean bean = rows.get(0);
				// debugSQL comes from the row class of the first row and turns on per-row logging
				// in the fill loops.
				if(bean!=null && bean.getDynaClass() instanceof RowSetDynaWrapper){
					RowSetDynaWrapper wrapper = (RowSetDynaWrapper)bean.getDynaClass();
					this.debugSQL = wrapper.isDebug();
				}
			}
		}
		
		/**
		 * Makes a row current and drops what depended on the previous one. Tables queried under
		 * the old row lose their cache entries. Rowsets stacked above this one are popped, which
		 * clears their tables as well. E.g. with stack [A, B, C], calling this on A pops C and
		 * then B. An index past the end leaves activeRow null.
		 */
		void setAtiveRow(int rowIndex){
			this.activeRow = null;
			if(rowIndex<this.size()){
				this.activeRow = this.get(rowIndex);
			}
			if(this.nestedTables!=null){
				for(String dynaTable: this.nestedTables){
					rowCache.remove(dynaTable);
				}
				this.nestedTables.clear();
			}
			DataContext dataContext = DataInitializer.this.dataContext;
			if(dataContext==null){
				return;
			}
			int count = 0;
			boolean exists = false;
			
			for(int i=dataContext.size()-1;i>-1;i--){
				if(this == dataContext.get(i)){
					exists = true;
					count = dataContext.size()-(i+1);
					break;
				}
			}
			if(!exists || count<=0){
				return;
			}
			for(int i=0;i<count;i++){
				TupleRowset ds = dataContext.pop();
				if(ds==null || StringUtils.isEmpty(ds.tableName)){
					continue;
				}
				
				rowCache.remove(ds.tableName);
				System.out.println(new StringBuilder().append("REMOVE: ").append(ds.tableName).append(" - ").append(rowIndex).append("@").append(tableName));
				
			}
		}
	}

	// 在根分组中查找或创建指定名称的单位值.
	private CellValue resolveRootCell(String name) {
		// Looks in the root group "" first, registering rootGroup under "" if needed. Otherwise a
		// scale cell is created for the mapped item with the item's default display scale, and a
		// scale ending in "元" is replaced by the report's default scale. It is stored as an
		// override so later lookups find it. Names not mapped to a MapItemType give null.
		if(StringUtils.isEmpty(name)){
			return null;
		}	
		ScopedCellGroup group = this.groupById.get("");
		
		if(group!=null){
			CellValue cell = findCellValue(group, name);
			if(cell!=null){
				return cell;
			}
		}
		
		if(group==null){
			group = rootGroup;
			groupById.put("", group);
		}
		
		IMapInfo info = this.mapping.getMapping(name);
		if (info == null || !(info instanceof MapItemType)) return null;
		
		MapItemType itemType = (MapItemType)info;
		
		// 最终回退到rootCell
		IMapInfo item = this.mapping.getMapping(name);
		if ( group != null && item != null && item instanceof MapItemType ){
			ScaleCellValue cell = new ScaleCellValue();
			cell.setName(name);
			
			// 估算单位等比例关系
			String scale = itemType.getDefaultHtmlScale();
			if(report.getDefaultScale()!=null && scale!=null && scale.endsWith("元")){
				scale = report.getDefaultScale();
			}
			cell.setScale(scale);
			cell.setGroupId("");
			
			if ( group.overrideValues == null ){
				group.overrideValues = new HashMap<String, CellValue>();
			}
			group.overrideValues.put(name, cell);
			
			return cell;
		}
		
		return null;
	}
	
	/**
	 * Looks the cell up in the group of the given id and its parents. A missing group is created
	 * from the control's ancestry and then fetched again by id, which can still give null if the
	 * ids differ. As a last step a cell is built from the named control's text, or "1" when the
	 * page has no such control, used as both value and scale, and cached as an override of the
	 * group.
	 */
	CellValue resolveScaledCell(String groupId, String name, HtmlControl valCtrl) {
		if(groupId==null){
			groupId = "";
		}
		ScopedCellGroup group = this.groupById.get(groupId);
		
		if(group!=null){
			CellValue cell = findCellValue(group, name);
			if(cell!=null){
				return cell;
			}
		}
		if(group==null){
			group = this.getOrCreateGroup(valCtrl);
			group = this.groupById.get(groupId);
		}
		
		// 回退到itemType
		IMapInfo item = this.mapping.getMapping(name);
		CellValue upperCell = null;
		if ( group != null && item != null && item.getParent() != null ){
			// TODO: 向上冒泡时需要判断类型吗?
			boolean sameConcept = item.getParent() instanceof MapConcept;
		}
		
		// 最终回退到itemType
		if ( group != null && item != null && item instanceof MapItemType ){
			MapItemType itemType = (MapItemType)item;
			HtmlControl cell = this.valueDocument.getContentControlFromName(name);
			// Without a control of that name the scale defaults to 1.
			String value = cell == null ? "1" : cell.getInnerText();
			
			ScaleCellValue c = new ScaleCellValue();
			c.setName(name);
			c.setValue(value);
			c.setScale(value);
			c.setGroupId(groupId);
			
			if ( group.overrideValues == null ){
				group.overrideValues = new HashMap<String, CellValue>();
			}
			group.overrideValues.put(name, c);
			
			return c;
		}
		
		return null;
	}
	
	/**
	 * Converts a database value to display form. An eight-character date for a date picker is
	 * reformatted from yyyyMMdd to the short date form, and a parse failure leaves it as is. With
	 * a mulRef, the value is divided by the scale of the referenced cell; otherwise it is divided
	 * by the item's base scale, with Percent left unchanged and NegatedPercent only negated. Any
	 * parse or division error returns the text unchanged.
	 */
	private String applyBaseScale(String str, IMapInfo item, HtmlControl valCtrl) {		
		if (!(item instanceof MapItemType)) return str;
		
		MapItemType itemType = (MapItemType)item;
		
		if(str!=null && str.length()==8 && itemType.getControlType()==ControlType.DatePicker){
			try{
				Date d = DateUtil.parseDate2(str, "yyyyMMdd");
				str = DateUtil.toShortDate(d);
			}catch(Throwable e){				
			}
		}
		
		String mulRef = itemType.getMulRef();
		if (!StringUtils.isEmpty(mulRef)) {
			// 缩放存在乘积的金额类型
			HtmlControl cell = this.valueDocument.getContentControlFromName(mulRef);
			CellValue product = null;
			// A reference absent from the page is resolved at root level; a present one is
			// resolved in the scope of this control's parent.
			if ( cell == null ){
				product = resolveRootCell(mulRef);
			}else {
				product = resolveScaledCell(valCtrl.getParentId(), mulRef, valCtrl.getParent());
			}
			if ( product == null ){
				return str;
			}
			
			ScaleCellValue scaleCell = (ScaleCellValue)product;
			if ( !scaleCell.isValid()){
				LoggingService.Error(mulRef + " mulRef is not valid. return.");
				return str;
			}
			
			// The scale of a valid scale cell is taken to be a BigDecimal.
			BigDecimal baseValue = (BigDecimal)scaleCell.getScale();
			
			try{
				if ( baseValue.compareTo(BigDecimal.ONE)!=0){
					BigDecimal val = DataFixer.decimalValueOf(str);
					if ( val != null ){
						// divide without a MathContext throws on a non-terminating quotient
						// (dividing by 3, say); the catch then returns the original text.
						BigDecimal baseVal = val.divide(baseValue);
						str = baseVal.toPlainString();;
						
						//放大比例时，应根据类型设置小数位数的精度，若不设置会按原值的小数位数精度输出
						if (baseValue.compareTo(BigDecimal.ONE)>0) {
							// Scaling down keeps at most two decimals, and two-decimal styles
							// always get two. E.g. 12345678.9 over 10000 is 1234.56789, rounded
							// half-even to 1234.57.
							int scale = baseVal.scale() >= 2 ? 2 : baseVal.scale() > 0 ? baseVal.scale() : 0;
							if (itemType.getFormatStyle() == FormatStyle.Comma2Decimals
									|| itemType.getFormatStyle() == FormatStyle.NoComma2Decimals) {
								scale = 2;
							}
							baseVal = baseVal.setScale(scale, RoundingMode.HALF_EVEN);
						}
						str = baseVal.toPlainString();
					}
				}
			}catch( Exception ex ){
				LoggingService.Error(mulRef + " mulRef * baseValue error. return.");
				return str;
			}
		}else {
			// 根据数值形式、缺省的单位等比例关系确定.
			if(BigDecimal.ONE == itemType.getBaseScale()){
				return str;
			}
			if(MapItemType.Percent.compareTo(itemType.getBaseScale())==0){
				return str;
			}
			// E.g. "12.5" becomes "-12.5"; no division is applied.
			if (MapItemType.NegatedPercent.compareTo(itemType.getBaseScale())==0) {
				try {
					BigDecimal val = DataFixer.decimalValueOf(str);
					if (val != null) {
						BigDecimal negatedVal = val.negate();
						str = negatedVal.toPlainString();
					}
				} catch (Exception ex) {
					LoggingService.Error(mulRef + " mulRef * baseValue error. return.");
					return str;
				}
			} else {
				BigDecimal baseValue = itemType.getBaseScale();
				try {
					if (baseValue.compareTo(BigDecimal.ONE) != 0) {
						BigDecimal val = DataFixer.decimalValueOf(str);
						if (val != null) {
							BigDecimal baseVal = val.divide(baseValue);
							str = baseVal.toPlainString();

							if (baseValue.compareTo(BigDecimal.ONE) > 0) {
								// 放大比例时，应根据类型设置小数位数的精度，若不设置会按原值的小数位数精度输出
								// dbImpExact==false: 数值最多保留2位小数;
								int scale = this.dbImpExact ? 
										baseVal.scale() : 
										baseVal.scale() >= 2 ? 2 : baseVal.scale() > 0 ? baseVal.scale() : 0;
								if (itemType.getFormatStyle() == FormatStyle.Comma2Decimals
										|| itemType.getFormatStyle() == FormatStyle.NoComma2Decimals) {
									scale = 2;
								}
								if (scale != baseVal.scale()) {
									baseVal = baseVal.setScale(scale, RoundingMode.HALF_EVEN);
								}
							}
							str = baseVal.toPlainString();
						}
					}
				} catch (Exception ex) {
					LoggingService.Error(mulRef + " mulRef * baseValue error. return.");
					return str;
				}
			}
		}
		
		return str;
	}

	/**
	 * Finds or builds the scope group for a control, recursing up the parent chain so ancestor
	 * groups exist first. A null control ends the recursion at rootGroup, which is not registered
	 * here. Groups are keyed by control id, so controls sharing an id share a group.
	 */
	private ScopedCellGroup getOrCreateGroup(HtmlControl valCtrl) {
		if (valCtrl == null) return this.rootGroup;
		
		String groupId = valCtrl.getId();
		ScopedCellGroup scopedGroup = this.groupById.get(groupId);
		if(scopedGroup!=null){
			return scopedGroup;
		}
		
		CellGroup pGroup = getOrCreateGroup(valCtrl.getParent());
		if (pGroup != null) {
			ScopedCellGroup sg = new ScopedCellGroup(pGroup);
			sg.setId(groupId);
			
			this.groupById.put(groupId, sg);
			return sg;
		}
		
		return null;
	}

	/**
	 * Searches the group's own values, then its overrides, then its parent group by parentId,
	 * recursively. A null parentId counts as "", and a group whose parentId equals its own id
	 * stops, so the root ends the search.
	 */
	private CellValue findCellValue(ScopedCellGroup group, String valueName) {
		// 当前分组中的值
		CellValue cell = group.cellValues.get(valueName);
		if (cell != null) return cell;
		
		// 当前分组中的覆盖值
		if (group.overrideValues != null) {
			cell = group.overrideValues.get(valueName);
			if (cell != null) return cell;
		}
		
		// till top(tree), find cell from parent
		String parentGroup = group.getParentId();
		if (parentGroup == null)
			parentGroup = "";

		if (!parentGroup.equals(group.getId())) {
			ScopedCellGroup pGroup = this.groupById.get(parentGroup);
			if (pGroup!=null ) {
				cell = findCellValue(pGroup, valueName);

				if (cell != null)
					return cell;

			}
		}

		return null;
	}
	
	// 按参数名从当前活动行或预加载的视图中取值.
	@Override
	public Object get(String dataKey) {
		// Called by the reader for each named SQL parameter.
		try{
			
			if ( (this.dataContext == null && this.loadedRows == null) || dataKey == null ){
				return null;
			}
			
			// process array.
			boolean isArrayValue = false;
			String key = dataKey;
			// A trailing "?" asks for all non-null values of a multi-row preloaded view instead of
			// only the last row's.
			if(dataKey.endsWith("?")){
				isArrayValue = true;
				key = dataKey.substring(0,dataKey.length()-1);
			}
			
			dataKey= dataKey.toLowerCase();
			key = key.toLowerCase();
			
			// Tuples are searched from the innermost outwards: first the active row's column, then
			// the first cached row of each nested table, most recently registered first, skipping
			// the view being queried. A null value lets the search continue.
			if ( this.dataContext != null ){
				for(int idx= this.dataContext.size()-1; idx > -1; idx--){
					TupleRowset tuple = this.dataContext.elementAt(idx);
					
					if(tuple.activeRow!=null && tuple.activeRow.contains(key, "")){
						Object value  = tuple.activeRow.get(key);
						if ( value != null ){
							return value;
						}
					}
					
					if(tuple.nestedTables==null || tuple.nestedTables.isEmpty()){
						continue;
					}
					
					for (int i=tuple.nestedTables.size()-1; i>-1;i-- ) {
						String dynaTable = tuple.nestedTables.get(i);
						if(dynaTable.equals(dataContext.activeQView)){
							continue;
						}
						
						List<DynaBean> rows = this.rowCache.get(dynaTable);
						if(rows!=null && !rows.isEmpty()){
							DynaBean bean = rows.get(0);
							if(bean.getDynaClass().getDynaProperty(key)==null){
								continue;
							}
							Object value  = bean.get(key);
							if ( value != null ){
								return value;
							}
						}
					}
				}
			}
			
			// Predefined views(basic info, param_xx)
			if ( this.loadedRows == null ){
				return null;
			}
			
			// Preloaded views are searched in load order; a list is matched on the columns of its
			// last row, and without "?" that row's value is used.
			int count = this.loadedRows.size();
			for(int i=0;i<count;i++){
				Object data = this.loadedRows.get(i);
				if(data instanceof DynaBean){
					DynaBean bean = (DynaBean) data;
					if(!bean.contains(key, "")){
						continue;
					}
					Object value  = bean.get(key);
					if ( value != null ){
						return value;
					}
				}else{
					@SuppressWarnings("unchecked")
					List<DynaBean> rows = (List<DynaBean>) data;
					DynaBean lastbean = rows.get(rows.size()-1);
					if(!lastbean.contains(key, "")){
						continue;
					}
					// 以?结尾时, 返回所有行的值.
					if(isArrayValue){
						List<Object> vs = new ArrayList<Object>();
						for(DynaBean bean: rows){
							Object value  = bean.get(key);
							if ( value != null ){
								vs.add(value);
							}
						}
						if(vs.size()>0){
							return vs;
						}else{
							continue;
						}
					}
					// 取最后一行的值.
					Object value  = rows.get(rows.size()-1).get(key);
					if ( value != null ){
						return value;
					}else{
						continue;
					}
				} 
			}
			
			return null;
		}catch(Throwable e){
			e.printStackTrace();
		}
		return null;
	}

	// 保存初始化的QView.
	private List<Object> loadedRows;
	
	/**
	 * True only for rows whose class is a RowSetDynaWrapper with debug on, which enables value
	 * logging in fillControl.
	 */
	private boolean isDebugBean(DynaBean bean){
		if(bean==null){
			return false;
		}
		if(bean.getDynaClass() instanceof RowSetDynaWrapper){
			RowSetDynaWrapper wrapper = (RowSetDynaWrapper)bean.getDynaClass();
			return wrapper.isDebug();
		}
		return false;
	}
}
