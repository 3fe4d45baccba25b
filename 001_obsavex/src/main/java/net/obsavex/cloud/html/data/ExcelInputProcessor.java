/*
 * Converts an uploaded Excel workbook into an XBRL instance with ExcelBridge, driven by the
 * template folder's Normal.xlsx and an optional template.ini. process delegates to importExcel and
 * turns any throwable into an error message. After conversion there are two paths. In template
 * mode, it saves the generated formula linkbase, rewrites Normal.xlsx, rebuilds Normal.spread and
 * stops. Otherwise it reads the import counts from the report setting and either saves the
 * instance to a zip file or passes it on to the parent class's processing. Set keepWorkbook before
 * calling process so that the active workbook and the mapped cells are retained.
 */
package net.obsavex.cloud.html.data;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.PasswdToken;
import net.obsavex.cloud.word.service.report.ActionType;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.excel.ExcelBridge;
import net.obsavex.xbrl.excel.report.XbrlBuilder;
import net.obsavex.xbrl.excel.spreadjs.BuildOptions;
import net.obsavex.xbrl.excel.spreadjs.SpreadBuilder;
import net.obsavex.xbrl.excel.spreadjs.SpreadSheet;
import net.obsavex.xbrl.excel.spreadjs.SpreadWorkbook;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.utils.XLSheet;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.report.ReportSetting;
import org.xml.sax.InputSource;

import system.io.FastByteArrayInputStream;
import system.io.IOHelper;
import system.qizx.api.DataModelException;
import system.xmlmind.util.FileUtil;

public class ExcelInputProcessor extends XbrlInputProcessor {
	/**
	 * 保留激活的Workbook(即公式、替换文本公式执行后的Workbook)
	 */
	private boolean keepWorkbook;
	/** 激活的Workbook(即公式、替换文本公式执行后的Workbook) */
	private Workbook activeWorkbook;
	/**
	 * Becomes true when a regular import has too many rows for JSON conversion; while true, the
	 * parent processing is skipped.
	 */
	private boolean bypassJson;
	/** 表间导入时，Excel导入的条目数量 */
	private int tupleCount;
	/**
	 * Read from the report setting key "item_count" after a non-template conversion.
	 */
	private int itemCount;
	/**
	 * Taken from "import_message", but replaced by a record count for regular imports.
	 */
	private String importMessage;
	/** 单元格与模板信息的对应关系 */
	private Map<Cell, IMapInfo> mappedCells;
	/** 导出标准Excel模板格式，而非数值格式 */
	private boolean importTemplate;

	public ExcelInputProcessor(PasswdToken token) {
		super(token);
	}

	@Override
	protected String getOpType() {
		// Fixed operation code that identifies Excel imports.
		return "xl";
	}

	public boolean isKeepWorkbook() {
		return keepWorkbook;
	}

	public Workbook getActiveWorkbook() {
		return activeWorkbook;
	}

	public void setKeepWorkbook(boolean keepWorkbook) {
		this.keepWorkbook = keepWorkbook;
	}

	/**
	 * Never throws: every failure, including errors, is printed and stored as the error message,
	 * so callers must check that message instead of catching.
	 */
	@Override
	public void process(String pageId, boolean override) {
		try {
			importExcel(pageId, override);
		} catch (Throwable e) {
			e.printStackTrace();
			setErrorMesssage(e.getMessage());
		}
	}

	private void importExcel(String pageId, boolean override)
			throws DataModelException, IOException, OpenXML4JException,
			XMLStreamException {
		ExcelBridge bridge = new ExcelBridge();
		InputSource inputSource = this.getInstanceSource();
		// Any other stream is read to the end and replaced by an in-memory copy, so the bridge
		// always receives a FastByteArrayInputStream.
		if (!(inputSource.getByteStream() instanceof FastByteArrayInputStream)) {
			inputSource.setByteStream(new FastByteArrayInputStream(IOHelper
					.toBytes(inputSource.getByteStream())));
		}

		InputSource templateInputSource = new InputSource();
		String templatePath = getHtmlReport().getTemplatePath();
		// templateIni is loaded lazily, at most once. A missing or unreadable template.ini leaves
		// it null, and every ini-driven step below is then skipped.
		if (templateIni == null) {
			File f = new File(StorageGate.makePath(templatePath, "template.ini"));
			if (f.exists()) {
				try {
					templateIni = new IniReader(f.getAbsolutePath());
				} catch (IOException e) {
					e.printStackTrace();
					// 忽略错误
				}
			}
		}
		
		XbrlInstance instance = getHtmlReport().createEmptyInstance();
		// Each key in the namespace section becomes a prefix declaration; for example, key p with
		// value u adds the attribute xmlns:p = u.
		if (templateIni != null) {
			// 设置命名空间的前缀
			for (String strNS : templateIni.getKeys("namespace")) {
				instance.setAttribute("xmlns:" + strNS, templateIni.getValue("namespace", strNS));
			}
		}

		String templateFile = StorageGate.makePath(templatePath, "Normal.xlsx");
		File f = new File(templateFile);
		// Normal.xlsx is required. The template source carries only its canonical path as the
		// system id, with no byte stream.
		if (!f.exists()) {
			throw new IOException("导入Excel的模板文件不存在！" + templateFile);
		} else {
			templateInputSource.setSystemId(f.getCanonicalPath());
		}

		ReportSetting localReportSetting = getHtmlReport().getReportSetting();
		// Copies the report identity and period into the bridge's own setting type, and always
		// turns on strict, option-value and control-info handling.
		net.obsavex.xbrl.excel.ReportSetting reportSetting = new net.obsavex.xbrl.excel.ReportSetting();
		reportSetting.setDefaultIdentifier(localReportSetting
				.getDefaultIdentifier());
		reportSetting.setDefaultScheme(localReportSetting.getDefaultScheme());
		reportSetting.setReportEndDate(localReportSetting.getReportEndDate());
		reportSetting
				.setReportStartDate(localReportSetting.getReportStartDate());
		reportSetting.setUnitPlugin(localReportSetting.getUnitPlugin());
		reportSetting.setStrictAsSource(true);
		reportSetting.setOptionValue(true);
		reportSetting.setSaveControlInfo(true);//保持控制信息
		
		
		reportSetting.setParameters(localReportSetting.getParameters());
		
		//getNameByIni
		if (reportSetting.getParameters() != null){
			List<String> enforceNames = new ArrayList<String>();
			if (templateIni != null){
				for (String s : templateIni.getKeys("enforceName"))	{
					enforceNames.add(templateIni.getValue("enforceName", s));
				}
			}
			reportSetting.getParameters().put("getNameByIni",enforceNames);
		}
		
		if (isOverrideAll()) {
			// 覆盖导入
			reportSetting.setOverrideXbrlValue(true);
		}

		// Mapped cells are cached only when the workbook is kept, so mappedCells stays unset
		// otherwise.
		if (keepWorkbook) {
			reportSetting.setCacheMappedCell(true);
		}
		
		// Each alias key is a label whose value lists '|'-separated aliases. For label L with
		// value "a|b", the map holds a→L, b→L and L→L, and the map is set only if it is non-empty.
		if (templateIni != null){
			Map<String, String> labelAlias = new HashMap<String, String>();
			for (String label : templateIni.getKeys("alias")){
				String value = templateIni.getValue("alias", label);
				String[] values = StringUtils.split(value, '|');
				for (String s : values){
					labelAlias.put(s.intern(), label.intern()); 
				}
				labelAlias.put(label.intern(), label.intern()); //将原标签自身添加到里面
			}
			if (labelAlias.size() > 0){
				reportSetting.setAliasLabels(labelAlias);
			}
		}
		
		//导入标准模板时生成公式
		reportSetting.setBuildFormula(this.importTemplate);

		bridge.setReportSetting(reportSetting);
		bridge.setDefaultRelocate(Boolean.TRUE);
		bridge.setCacheXbrlBuilder(this.importTemplate); //导出标准模板标示，需要保存XbrlBuilder对象
		
		// A RuntimeException from the conversion is reported as a read failure and ends the
		// import, while checked exceptions propagate to process.
		try{
			bridge.fromExcel(instance, inputSource, templateInputSource);
		}catch(RuntimeException e){
			this.setErrorMesssage("Excel读取失败："+ e.getMessage());
			return;
		}
		

		if (keepWorkbook) { // 保存活动Workbook对象
			activeWorkbook = bridge.getActiveWorkbook();
			mappedCells = bridge.getReportSetting().getMappedCells();
		}

		_instance = instance;
		// On Windows the converted document is also written to a fixed local path, and any failure
		// there is swallowed.
		if (SystemUtils.IS_OS_WINDOWS) {
			try {
				instance.getOwnerDocument().save("D:\\temp\\excel2xbrl.xml");
			} catch (Throwable t) {
			}
		}

		// Template mode always returns after this block, so the counts are not read and the parent
		// processing never runs.
		if (this.importTemplate){
			//扩展验证
			XbrlBuilder builder = bridge.getXbrlBuilder();
			if (builder != null){
				Linkbase formulaLink = builder.getExtendBuilder().getFormulaBuilder().getFormulaLinkbase();
				if (formulaLink != null){
					//保存公式
					
					String formulaFile = StorageGate.makePath(templatePath, "formula.xml");
					File ff = new File(formulaFile);
					formulaFile = ff.getAbsolutePath();
					formulaLink.getOwnerDocument().save(formulaFile);
					
					//更新Excel模板:Normal.xlsx 和 Normal-xlsx
					String root = StorageGate.makePath(templatePath, "Normal.xlsx");
					FileOutputStream stream = new FileOutputStream(root);
					try {
						activeWorkbook.write(stream);
						File normalXlsxFolder = new File(StorageGate.makePath(templatePath, "Normal-xlsx"));
						if (normalXlsxFolder.exists()){
							FileUtil.deleteFileOrDir(normalXlsxFolder);
						}
					} finally {
						stream.close();
					}
					
					SpreadWorkbook spreadWorkbook = new SpreadWorkbook();
					SpreadBuilder spreadBuilder = new SpreadBuilder();
					BuildOptions buildOptions = new BuildOptions();
					buildOptions.setProtectSheet(true);
					buildOptions.setBook(spreadWorkbook);
					buildOptions.setTrimTailEmptyRows(true);
					
					// Hidden and very-hidden sheets are skipped. Each remaining sheet is converted
					// with protection on, but row and column resizing are still allowed.
					for (int i = 0; i < activeWorkbook.getNumberOfSheets(); ++i) {
						Sheet sheet = activeWorkbook.getSheetAt(i);
						if (sheet.getWorkbook().isSheetHidden(i)) {
							continue;
						}
						if (sheet.getWorkbook().isSheetVeryHidden(i)) {
							continue;
						}

						XLSheet xlSheet = new XLSheet();
						xlSheet.setFileName("sheet" + i + ".json");
						xlSheet.setSheetName(sheet.getSheetName());
						buildOptions.setSheet(sheet);

						SpreadSheet spSheet = spreadBuilder.build(buildOptions);
						spreadWorkbook.addSheet(spSheet);
						
						spSheet.getProtectionOption().setAllowResizeColumns(true);
						spSheet.getProtectionOption().setAllowResizeRows(true);
					}
					
					spreadWorkbook.save(StorageGate.makePath(templatePath, "Normal.spread"));
				}				
			}

			return;
		}
		
		// These values are filled in by the bridge during conversion and read back under fixed
		// keys.
		Boolean regular = (Boolean)reportSetting.getBoolean("regular");
		tupleCount = reportSetting.getInt32("tuple_count");
		itemCount = reportSetting.getInt32("item_count");
		importMessage = (String) reportSetting.getString("import_message");
		
		// For example, a tuple count of 25 replaces the message with "导入25条记录；".
		if (regular != null && regular == true){
			importMessage = "导入" + tupleCount + "条记录；";
		}
		
		
		if (this.getActionType() == ActionType.ImportValidate2DB && _instance != null && regular != null && regular == true){
			//符合常规表间导入，并且是直接导入数据库的操作
			tupleCount = reportSetting.getInt32("tuple_count");
			// If the row limit is exceeded (1500 rows against the default limit of 1000, for
			// example), the instance is saved as excel-xbrl.zip under the data path and no JSON is
			// built.
			if (tupleCount > SystemConfig.getInstance().getInt32("regular_excel_max_rows", 1000) ){
				//数据太多，则不预转换为Json
				bypassJson = true;
				String mapFile = StorageGate.makePath(getHtmlReport().getDataPath(), "excel-xbrl.zip");
				_instance.getOwnerDocument().save(mapFile);
				return;
			}
		}
		
		
		// bypassJson may also have been set earlier through its setter, which skips the parent
		// processing in the same way.
		if (!this.bypassJson) super.process(pageId, override);
	}

	public String getImportMessage() {
		return importMessage;
	}

	public void setImportMessage(String importMessage) {
		this.importMessage = importMessage;
	}

	public int getItemCount() {
		return itemCount;
	}

	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
	}

	public int getTupleCount() {
		return tupleCount;
	}

	public boolean isBypassJson() {
		return bypassJson;
	}

	public void setBypassJson(boolean bypassJson) {
		this.bypassJson = bypassJson;
	}

	@Override
	protected boolean loadXbrlInstance() throws IOException {
		if (this.getXbrl() != null) {
			return true;
		}

		return false;
	}

	
	/**
	 * Excluded from JSON serialization because it maps live POI cells.
	 */
	@JsonIgnore
	public Map<Cell, IMapInfo> getMappedCells() {
		return mappedCells;
	}

	public void setMappedCells(Map<Cell, IMapInfo> mappedCells) {
		this.mappedCells = mappedCells;
	}

	public boolean isImportTemplate() {
		return importTemplate;
	}

	public void setImportTemplate(boolean importTemplate) {
		this.importTemplate = importTemplate;
	}

}
