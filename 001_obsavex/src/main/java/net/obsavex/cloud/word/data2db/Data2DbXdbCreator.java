/*
 * Builds the xdb configuration workbook for a template directory and then records database table
 * information for it. createXdbConfig checks the directory, finds the configured workbook template
 * and loads the table mapping and Normal_tpl.xml. It then runs fillMappingWorkbook, which works on
 * a temporary copy of the workbook template. It locates the mapping and template customXml parts,
 * writes one row block per distinct table with named cells, and adds matching table and item
 * elements to the mapping XML. saveOutputs then copies the normal instance into the template XML,
 * writes the workbook under the cache home and registers its URL through the template service.
 */
package net.obsavex.cloud.word.data2db;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;

import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.service.report.TemplateControlServiceI;
import net.obsavex.xbrl.db.storage.XdbConnection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackageRelationshipCollection;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFName;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.template.mapping.AxisValue;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.MapItem;
import org.xbrl.word.utils.XdmHelper;

import system.io.Path;
import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.api.XdmNodeType;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * 根据模板的数据库映射表生成xdb配置工作簿，并把Normal_tpl.xml中的实例内容写入其中。
 */
public class Data2DbXdbCreator {
	/**
	 * 配置文件模板key。
	 */
	private static final String CONFIG_TEMPLATE_KEY = "XDB_CONFIG_TEMPLATE";
	/**
	 * 输出文件目录key。
	 */
	private static final String CACHE_HOME_KEY = "XBRL_CACHE_HOME";
	/**
	 * Relationship type used to pick the customXml parts out of the workbook part's relationships.
	 */
	private static final String CUSTOM_XML_REL_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml";
	/**
	 * Namespace that, together with the local name "mapping" on the root element, identifies the
	 * mapping part.
	 */
	private static final String DB_MAPPING_NAMESPACE = "http://mapping.excel.org/2013/db-mapping";
	private final static Logger logger = LoggerFactory.getLogger(Data2DbXdbCreator.class);
	/**
	 * Opened by loadSourceParts from the temporary copy and closed in the finally block of
	 * createXdbConfig.
	 */
	private XSSFWorkbook workbook;
	/**
	 * The mapping and template documents are set together with their parts in loadSourceParts, and
	 * saveOutputs writes each document back into its own part.
	 */
	private XdmDocument mappingDocument = null;
	private XdmDocument templateDocument = null;
	private PackagePart mappingPart = null;
	private PackagePart templatePart = null;
	private DocumentMapping documentMapping = null;
	private XdmDocument normalDocument = null;
	private String templateId;
	private TemplateControlServiceI templateService;
	/**
	 * reportType and guidelineDate come from the root of the normal document, and filePath and
	 * fileUrl are derived from them in loadSourceParts.
	 */
	private String reportType;
	private String fileUrl;// 文件url
	private String filePath;
	private String guidelineDate;

	/**
	 * Only stores its arguments; all reading and writing starts in fillMappingWorkbook.
	 */
	protected Data2DbXdbCreator(DocumentMapping dm, XdmDocument nd, String tplId, TemplateControlServiceI ts) {
		this.documentMapping = dm;
		this.normalDocument = nd;
		this.templateId = tplId;
		this.templateService = ts;
	}

	/**
	 * Returns true only when the workbook was filled and saved. Any early check that fails returns
	 * false before anything is written.
	 */
	public static boolean createXdbConfig(String normalFile, String templateId, TemplateControlServiceI templateService) throws Exception {
		File file = new File(normalFile);
		if (!file.exists()) {
			return false;
		}
		// The directory of normalFile, with a trailing separator, e.g. "/t/a/x.xml" gives "/t/a/".
		// Only this directory is used afterwards.
		String templatePath = file.getParent().toString() + File.separator; // 模板路径
		// Nothing is generated when Data2DbProcessor.isDbStorage reports this directory as
		// database storage.
		if (Data2DbProcessor.isDbStorage(templatePath)) {
			return false;
		}
		File templateFile = findConfigTemplate();
		if (templateFile == null)
			return false;

		Data2DbMapping dpm = new Data2DbMapping();
		dpm.load(templatePath, templateService);

		List<Data2DbTable> tableList = dpm.getTableList();
		if (tableList == null || tableList.size() == 0)
			return false;

		// The instance is always read from Normal_tpl.xml in the same directory, not from the
		// normalFile argument.
		String nfpath = StorageGate.makePath(templatePath, "Normal_tpl.xml");
		nfpath = Data2DbProcessor.UnityPrefix(nfpath);
		file = new File(nfpath);
		if (!file.exists())
			return false;
		XdmDocument nd = new XdmDocument();
		try {
			nd.load(nfpath);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		boolean flag = false;
		Data2DbXdbCreator xml = new Data2DbXdbCreator(dpm.getMapping(), nd, templateId, templateService);
		try {
			flag = xml.fillMappingWorkbook(tableList, templateFile);
			// Saving nd persists the xdbVersionDate attribute that loadSourceParts may add. This
			// save is skipped when fillMappingWorkbook throws.
			nd.save(nfpath);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// 工作簿可能未能打开
				if (xml.workbook != null) {
					xml.workbook.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// cr_table的写入
		Map configMap = SystemConfig.getConfigValues();
		XdbConnection xdbConnection = new XdbConnection();
		xdbConnection.setDriverClass((String) configMap.get("jdbc.driverClassName"));
		xdbConnection.setUrl((String) configMap.get("jdbc.url"));
		xdbConnection.setUserName((String) configMap.get("jdbc.username"));
		xdbConnection.setPassword((String) configMap.get("jdbc.password"));
		xdbConnection.setXdbSchema((String) configMap.get("xdb.schema"));
		Data2DbTableCreator.saveCrTabelCatInfo(dpm, xdbConnection, templateId, false);
		return flag;
	}

	/**
	 * Joins the cache home with the configured template file name. Returns null if either setting
	 * is empty or the resulting file does not exist.
	 */
	private static File findConfigTemplate() {
		String cacheHome = SystemConfig.getInstance().getString(CACHE_HOME_KEY);
		String templateFile = SystemConfig.getInstance().getString(CONFIG_TEMPLATE_KEY);
		if (StringUtils.isEmpty(templateFile) || StringUtils.isEmpty(cacheHome))
			return null;

		String fpath = Path.combine(cacheHome, templateFile);
		File file = new File(fpath);
		if (!file.exists())
			return null;
		return file;
	}

	/**
	 * Defines a workbook name made of "_GBC_" and the 32 hex digits of a random UUID. It refers to
	 * the cell as an absolute reference with its sheet, e.g. Sheet1!$A$1, and the cell gets a
	 * solid aqua fill. The returned name becomes the xlName attribute that links an XML element to
	 * the cell.
	 */
	private String createNamedCell(XSSFSheet sheet, XSSFCell cell) {
		String nn = "_GBC_" + UUID.randomUUID().toString().replaceAll("-", "");
		String refer = new CellReference(sheet.getSheetName(), cell.getRowIndex(), cell.getColumnIndex(), true, true).formatAsString();

		// Create a new Name for Named Range
		XSSFName name = workbook.createName();
		name.setNameName(nn);

		name.setRefersToFormula(refer); // Refer to it

		CellStyle style3 = workbook.createCellStyle();
		style3.setFillForegroundColor(IndexedColors.AQUA.getIndex());
		style3.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		cell.setCellStyle(style3);

		return nn;
	}

	/**
	 * Returns false when the parts cannot be loaded or the mapping document has no root. Otherwise
	 * it writes every table block and saves all outputs before returning true.
	 */
	private boolean fillMappingWorkbook(List<Data2DbTable> tableList, File templateFile) throws EncryptedDocumentException, InvalidFormatException, IOException,
			XMLStreamException {
		if (!loadSourceParts(templateFile))
			return false;

		// Only the first sheet is filled, and its name is copied into the new sheet element.
		XSSFSheet sheet = workbook.getSheetAt(0);
		int rowNum = 0;

		XdmElement root = this.mappingDocument.getDocumentElement();
		if (root == null)
			return false;
		String prefix = root.getPrefix();
		XdmElement xsheet = this.mappingDocument.createElement(prefix + ":sheet", root.getNamespaceURI());
		xsheet.setAttribute("name", sheet.getSheetName());
		root.appendChild(xsheet);

		// Holds table keys of the form "virtualName-name" and item keys built by buildItemKey in a
		// single set.
		Set<String> usedKeys = new HashSet<String>();
		// 按表名分区，重要！
		// 先按表名和virtualName排序，再按字段数降序，方便找到完整的。
		TableComparator tc = new TableComparator();
		ColumnComparator cc = new ColumnComparator();
		// Sorting makes tables with the same name and virtual name adjacent, with the most columns
		// first. The first one written is therefore the fullest, and the others only add columns
		// it lacks.
		Collections.sort(tableList, tc);

		for (int i = 0; i < tableList.size(); i++) {
			Data2DbTable tab = tableList.get(i);
			// 同名的表，虚拟表一样，则属于重复表，忽略的就不写了。
			String tabKey = tab.getVirtualName() + "-" + tab.getName();
			// For example, with A/v having 5 columns and A/v having 3, the first writes the block.
			// When the loop reaches the second it is skipped here, because its columns were
			// already merged by the inner loop over later tables.
			if (!usedKeys.add(tabKey))
				continue;

			// Block layout: the table row, then the fixed and virtual rows, then one row per
			// mapped column, then a blank row.
			XSSFRow row = sheet.createRow(rowNum++);
			XSSFCell cell = row.createCell(0);

			// A列：表名。
			cell.setCellValue(tab.getName());
			String nn = createNamedCell(sheet, cell);

			// 映射
			XdmElement xtab = this.mappingDocument.createElement(prefix + ":table", root.getNamespaceURI());
			xtab.setAttribute("xlName", nn);
			// 存储行主概念
			if (!StringUtils.isEmpty(tab.getMap())) {
				IMapInfo mi = documentMapping.getMapping(tab.getMap());
				if (mi != null) {
					xtab.setAttribute("rowConcept", mi.getConcept());
				}
			}
			xsheet.appendChild(xtab);

			// B列：表注释。
			cell = row.createCell(1);
			cell.setCellValue(tab.getComment());

			// 固定字段和虚拟字段。
			rowNum = writeFixedAndVirtualRows(rowNum, sheet, tab);

			// 按字段名排序。
			List<Data2DbColumn> colList = tab.getColumns();
			// Sorts the table's own column list in place.
			Collections.sort(colList, cc);

			for (Data2DbColumn col : colList) {
				// Columns without a mapping are skipped. Here every mapped column is written even
				// if its key is already in usedKeys; only the merge loop below filters by key.
				MapItem mi = (MapItem) documentMapping.getMapping(col.getMap());
				if (mi != null) {
					String key = buildItemKey(mi);
					usedKeys.add(key);
					XSSFRow trow = sheet.createRow(rowNum++);
					xsheet.appendChild(createItemElement(sheet, trow, col, mi));
				}
			}

			// 合并其余同名同虚拟名表中尚未写出的字段。
			for (int k = i + 1; k < tableList.size(); k++) {
				Data2DbTable fk = tableList.get(k);
				if (!StringUtils.equals(fk.getVirtualName(), tab.getVirtualName()))
					continue;
				if (!tab.getName().equals(fk.getName()))
					continue;

				for (Data2DbColumn col : fk.getColumns()) {
					MapItem mi = (MapItem) documentMapping.getMapping(col.getMap());
					if (mi == null)
						continue;

					String key = buildItemKey(mi);
					if (usedKeys.add(key)) {
						XSSFRow trow = sheet.createRow(rowNum++);
						xsheet.appendChild(createItemElement(sheet, trow, col, mi));
					}
				}
			}

			// 空白行
			sheet.createRow(rowNum++);
		}

		// 保存
		saveOutputs(tableList);
		return true;
	}

	/**
	 * Example: concept "c1", periodRef "p0" and one axis with occRef "o", dimension "d", member
	 * "m" give "c1@p0&o-d-m". A null periodRef yields "c1@null".
	 */
	private String buildItemKey(MapItem mi) {
		String key = mi.getConcept();
		key += "@" + mi.getPeriodRef();
		List<AxisValue> axises = mi.getAxisValues();
		if (axises != null && axises.size() > 0) {
			for (AxisValue av : axises) {
				key += "&" + av.getOccRef() + "-" + av.dimension + "-" + av.member;
			}
		}

		return key;
	}

	/**
	 * Fills columns A to C with the column's name, comment and type, and names the empty D cell.
	 * The item element returned carries that name as xlName, plus the concept and the optional
	 * context data.
	 */
	private XdmElement createItemElement(XSSFSheet sheet, XSSFRow row, Data2DbColumn col, MapItem mi) {
		XdmElement root = this.mappingDocument.getDocumentElement();
		XSSFCell cell;
		int c = 0;
		cell = row.createCell(c++);
		cell.setCellValue(col.getName());
		cell = row.createCell(c++);
		cell.setCellValue(col.getComment());
		cell = row.createCell(c++);
		cell.setCellValue(col.getDataType());
		cell = row.createCell(c++);
		String nn = createNamedCell(sheet, cell);

		// 映射
		XdmElement xitem = this.mappingDocument.createElement(root.getPrefix() + ":item", root.getNamespaceURI());
		xitem.setAttribute("xlName", nn);
		xitem.setAttribute("concept", mi.getConcept());
		// 保存上下文信息。
		String ref = mi.getPeriodRef();
		if (!StringUtils.isEmpty(ref)) {
			xitem.setAttribute("periodRef", ref);
		}
		// 表示是否是需要系统编码的项。
		if (mi.getEncodeValue()) {
			xitem.setAttribute("encodeValue", "true");
		}
		List<AxisValue> axvs = mi.getAxisValues();
		if (axvs != null && axvs.size() > 0) {
			for (AxisValue av : axvs) {
				// Each axis becomes an axisValue child: occRef and dimension are written only when
				// non-empty, and the member becomes its text.
				XdmElement xv = this.mappingDocument.createElement(root.getPrefix() + ":axisValue", root.getNamespaceURI());
				if (!StringUtils.isEmpty(av.getOccRef())) {
					xv.setAttribute("occRef", av.getOccRef());
				}
				if (!StringUtils.isEmpty(av.dimension)) {
					xv.setAttribute("dimension", av.dimension);
				}
				if (!StringUtils.isEmpty(av.member)) {
					xv.setInnerText(av.member);
				}
				xitem.appendChild(xv);
			}
		}
		return xitem;
	}

	/**
	 * The first row is the header (field name, Chinese name, type, value, primary key). The nine
	 * rows that follow are written before every table's own columns; the fourth cell holds the
	 * value source and the fifth marks key columns with "TRUE".
	 */
	private static String[][] fixedColumns = { { "字段名", "中文名称", "类型", "取值", "主键" }, { "FILE_ID", "实际报告ID", "VARCHAR2(40)", "$FILE_ID", "" },
			{ "STOCK_ID", "基金代码", "VARCHAR2(30)", "$STOCK_CODE", "TRUE" }, { "REPORT_YEAR", "定期报告所属年度", "VARCHAR2(4)", "$REPORT_YEAR", "" },
			{ "REPORT_TYPE", "报告类型", "VARCHAR2(30)", "$REPORT_TYPE", "TRUE" }, { "DATA_SOURCE_NAME", "数据来源名称", "VARCHAR2(30)", "定期报告", "" },
			{ "REPORT_MARK_DATE", "报告期截止日", "DATE", "$REPORT_END_DATE", "TRUE" }, { "ANNOUNCEMENT_DATE", "数据公布日", "DATE", "$ANNOUNCEMENT_DATE", "" },
			{ "MODIFY_DATE", "数据记录录入修改时间", "DATE", "$SYSDATE", "" }, { "ORDER_BY_", "排序", "NUMBER(20,0)", "", "" } };

	/**
	 * Writes the 10 rows of fixedColumns, then one 5-cell row per virtual column with an empty key
	 * cell. Starting at row 1 with 2 virtual columns, it returns 13.
	 */
	private int writeFixedAndVirtualRows(int rowNum, XSSFSheet sheet, Data2DbTable tab) {
		XSSFCell cell;
		XSSFRow row;
		for (int k = 0; k < fixedColumns.length; k++) {
			row = sheet.createRow(rowNum++);
			for (int c = 0; c < fixedColumns[k].length; c++) {
				cell = row.createCell(c);
				cell.setCellValue(fixedColumns[k][c]);
			}
		}

		// 虚拟列。
		for (int p = 0; p < tab.getVirtualColumns().size(); p++) {
			Data2DbTable.VirtualColumn col = tab.getVirtualColumns().get(p);
			row = sheet.createRow(rowNum++);
			int c = 0;
			cell = row.createCell(c++);
			cell.setCellValue(col.name);
			cell = row.createCell(c++);
			cell.setCellValue(col.comment);
			cell = row.createCell(c++);
			cell.setCellValue(col.type);
			cell = row.createCell(c++);
			cell.setCellValue(col.value);
			cell = row.createCell(c++);
			cell.setCellValue("");
		}

		return rowNum;
	}

	/**
	 * Returns false when the normal document has no root, the copy is not an XSSF workbook, or
	 * either customXml part is missing.
	 */
	private boolean loadSourceParts(File templateFile) throws EncryptedDocumentException, InvalidFormatException, IOException, XMLStreamException {
		XdmElement root = this.normalDocument.getDocumentElement();
		if (root == null) {
			logger.error("错误的Normal_tpl.xml文件");
			return false;
		}

		reportType = root.getAttributeValue("reportType"); // 范例输出文件的名字与这两个值有关。
		guidelineDate = root.getAttributeValue("guidelineDate");
		if (!StringUtils.isEmpty(this.guidelineDate)) {
			// xdbVersionDate is added only when guidelineDate is non-empty.
			root.setAttribute("xdbVersionDate", guidelineDate);
		}

		// 获取文件路径和文件url
		XdmElement instance = XdmHelper.element(root, "instance");
		XdmElement scheme = XdmHelper.element(instance, "contexts", "scheme");
		// Host used when the instance has no contexts/scheme element.
		String httpUrl = "www.org.cn";
		if (scheme != null) {
			String value = scheme.getInnerText();
			httpUrl = StringUtils.replace(value, "http://", "");
			int loc = httpUrl.indexOf('/');
			if (loc > 0) {
				httpUrl = httpUrl.substring(0, loc);
			}
		}
		String outDir = SystemConfig.getInstance().getString(CACHE_HOME_KEY);
		// filePath is cacheHome/http/host/db/reportType/guidelineDate.xlsx, and fileUrl mirrors
		// the same path as a URL.
		filePath = Path.combine(outDir, "http" + File.separator + httpUrl + File.separator + "db" + File.separator + reportType + File.separator + guidelineDate + ".xlsx");
		fileUrl = "http://" + httpUrl + "/db/" + reportType + "/" + guidelineDate + ".xlsx";

		// 复制一份供POI操作
		File tf = new File(this.filePath + "_tmp.xlsx");
		// POI opens the copy placed next to the output file, so the configured template file
		// itself is never opened by POI.
		FileUtils.copyFile(templateFile, tf);

		Workbook baseWorkbook;

		baseWorkbook = WorkbookFactory.create(tf);

		if (!(baseWorkbook instanceof XSSFWorkbook)) {
			return false;
		}
		workbook = (XSSFWorkbook) baseWorkbook;

		// Get the source package and iterate over relationships
		OPCPackage srcPkg = workbook.getPackage();
		// Takes the first officeDocument relationship of the package as the workbook part.
		PackageRelationshipCollection partRels = srcPkg.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument");
		PackagePart workbookPart = srcPkg.getPart(partRels.getRelationship(0));

		// 只处理customXml部件。
		PackageRelationshipCollection prc = workbookPart.getRelationshipsByType(CUSTOM_XML_REL_TYPE);

		// Each customXml part is parsed; if several parts match the same kind, the last one wins.
		for (Iterator<PackageRelationship> it = prc.iterator(); it.hasNext();) {
			PackageRelationship rel = it.next();
			PackagePart part = srcPkg.getPart(PackagingURIHelper.createPartName(rel.getTargetURI()));
			if (part == null) {
				throw new IllegalArgumentException("No data found for customXml with r:id " + rel.getId());
			}

			InputStream in = part.getInputStream();
			XdmDocument xdoc = new XdmDocument();
			xdoc.load(in);
			String local = xdoc.getDocumentElement().getLocalName();
			String ns = xdoc.getDocumentElement().getNamespaceURI();

			if ("mapping".equals(local) && DB_MAPPING_NAMESPACE.equals(ns)) {
				this.mappingDocument = xdoc;
				this.mappingPart = part;
			} else if ("template".equals(local) && "http://mapping.excel.org/2013/db-template".equals(ns)) {
				this.templateDocument = xdoc;
				this.templatePart = part;
			}
		}

		if (this.mappingDocument == null || this.templateDocument == null)
			return false;

		return true;
	}

	/**
	 * The instance is copied first, and a failure returns before anything is written. The XML is
	 * then put back into its parts before workbook.write so the written file contains it, and only
	 * after the write is the URL registered.
	 */
	private void saveOutputs(List<Data2DbTable> myTables) throws IOException {
		// 关键：将normal文档里的实例内容复制到xdb的template中。
		XdmElement inst = XdmHelper.element(this.normalDocument.getDocumentElement(), "instance");
		try {
			this.copyElementTree(inst, templateDocument.getDocumentElement());
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		mappingDocument.save(mappingPart.getOutputStream());
		templateDocument.save(this.templatePart.getOutputStream());

		FileOutputStream fout = new FileOutputStream(filePath);
		try {
			workbook.write(fout);
		} finally {
			fout.close();
		}

		// 更新库表记录
		this.templateService.saveXdbConfigInfo(fileUrl, this.reportType, this.guidelineDate, null);
	}

	/**
	 * Recursively appends a copy of src under dest, using src's local name with dest's prefix and
	 * namespace. Only unprefixed attributes are kept, and only element and text children are
	 * copied.
	 */
	private void copyElementTree(XdmElement src, XdmElement dest) throws DataModelException {
		XdmElement elem = dest.getOwnerDocument().createElement(dest.getPrefix(), src.getLocalName(), dest.getNamespaceURI());
		dest.appendChild(elem);

		// 属性
		for (Node node : src.getAttributes()) {
			XdmAttribute att = (XdmAttribute) node;
			if (!StringUtils.isEmpty(att.getPrefix()))
				continue;

			elem.setAttribute(att.getLocalName(), att.getStringValue());
		}

		// 子元素
		XdmNode node = src.firstChild();
		while (node != null) {
			if (node.isElement()) {
				copyElementTree((XdmElement) node, elem);
			} else if (node.getNodeType() == XdmNodeType.Text) {
				XdmNode dn = dest.getOwnerDocument().createTextNode(node.getStringValue());
				elem.appendChild(dn);
			}
			node = node.nextSibling();
		}
	}

	/**
	 * Orders tables by name, then virtual name (nulls first in both), then by column count
	 * descending.
	 */
	public class TableComparator implements Comparator {
		@Override
		public int compare(Object ob1, Object ob2) {// 重写compare方法
			Data2DbTable t1 = (Data2DbTable) ob1;
			Data2DbTable t2 = (Data2DbTable) ob2;
			int ret = StringUtils.compare(t1.getName(), t2.getName());
			if (ret == 0) {
				ret = StringUtils.compare(t1.getVirtualName(), t2.getVirtualName());
				if (ret == 0) {
					return Integer.compare(t2.getColumns().size(), t1.getColumns().size());// 注意！取降序，顺序是倒过来的。
				}
			}

			return ret;
		}
	}

	/**
	 * Orders columns by name, with nulls first.
	 */
	public class ColumnComparator implements Comparator {
		@Override
		public int compare(Object ob1, Object ob2) {// 重写compare方法
			Data2DbColumn c1 = (Data2DbColumn) ob1;
			Data2DbColumn c2 = (Data2DbColumn) ob2;
			return StringUtils.compare(c1.getName(), c2.getName());
		}
	}
}
