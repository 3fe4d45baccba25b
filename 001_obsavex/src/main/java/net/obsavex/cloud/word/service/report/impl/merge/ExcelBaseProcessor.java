/*
 * Fills an XBRL instance from spreadsheet data while a Word document is being turned into XBRL.
 * beforeBuildInstance captures the builder, its instance, taxonomy, units and existing contexts,
 * then calls buildReport. buildReport finds an Excel template and mapping, either in an extracted
 * folder or in custom XML parts inside Normal.xlsx, loads every sheet listed in the excel outline,
 * and saves the facts into the instance. A second path merges facts from another instance into
 * this one, reusing matching contexts and units, renaming clashing ids and reporting facts whose
 * values disagree. instance, taxonomy and units are assigned only in beforeBuildInstance, so every
 * other method relies on it running first.
 */
package net.obsavex.cloud.word.service.report.impl.merge;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import net.obsavex.cloud.html.validation.XbrlInstanceBuilder;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ContextWrapper;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.LabelView;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.core.error.VerificationReportBuilder;
import net.obsavex.xbrl.excel.ReportSetting;
import net.obsavex.xbrl.excel.report.ExcelReport;
import net.obsavex.xbrl.excel.report.WorkbookFile;
import net.obsavex.xbrl.excel.spreadjs.SpreadWorkbook;
import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;
import net.obsavex.xbrl.excel.utils.Jackson2Helper;
import net.obsavex.xbrl.excel.utils.XLSheet;
import net.obsavex.xbrl.excel.utils.XLSheets;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackageRelationshipCollection;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.springframework.util.StringUtils;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.report.IXbrlBuilder;
import org.xbrl.word.tagging.IWordDocument;
import org.xbrl.word.tagging.WordProcessListener;

import system.io.IOHelper;
import system.qizx.api.DataModelException;
import system.qizx.api.QName;
import system.qizx.extensions.XmlHelper;
import system.qizx.util.NamespaceContext;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class ExcelBaseProcessor implements WordProcessListener {
	private IXbrlBuilder builder;
	private CrReport report;
	
	private String dataPath;//报告文件夹
	private String templatePath;//模板所在文件夹
	
	private XbrlInstance instance;
	private TaxonomySet taxonomy;

	/**
	 * Newest context in the target instance; copied contexts are inserted after it so they stay
	 * grouped, and mergeUnit places new units next to it. It stays null when the instance had no
	 * contexts.
	 */
	private XdmElement lastContext;
	/**
	 * Buckets contexts by ContextWrapper so mergeContext compares a candidate, via XdtEqual2, only
	 * against contexts in the same bucket.
	 */
	private Map<ContextWrapper, List<Context>> contextsByWrapper = new HashMap<>();

	private XmtTemplate template;
	private WorkbookMapping mapping;
	private ReportSetting reportSetting;
	/**
	 * Target facts by element name; appendFact adds each copied fact here so a later duplicate in
	 * the same merge is detected.
	 */
	private Map<QName, List<Fact>> factsByName;
	private List<Unit> units;
	
	public ExcelBaseProcessor(CrReport report,String dataPath,String templatePath)
	{
		this.report = report;
		this.dataPath = dataPath;
		this.templatePath = templatePath;
	}
	
	/**
	 * Opens the workbook as an OPC package, follows its officeDocument relationship and then each
	 * customXml relationship of that part. A root named mapping becomes the WorkbookMapping, one
	 * named template becomes the XmtTemplate, and other roots are ignored. Each is also saved into
	 * a sibling folder named after the file with dots turned into dashes, so Normal.xlsx yields
	 * Normal-xlsx, the folder buildReport tries first on the next run.
	 */
	private void extractTemplateParts(File inputFile)
			throws IOException, InvalidFormatException, XMLStreamException, DataModelException {
		File parentFolder = inputFile.getParentFile();
		String folder = StringUtils.replace(inputFile.getName(), ".", "-");
		String outputFolder = parentFolder.getAbsolutePath() + File.separator + folder;
		File outputFolderFile = new File(outputFolder);
		if (!outputFolderFile.exists()) {
			outputFolderFile.mkdirs();
		}

		final String customXmlRelType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml";
		FileInputStream fs = new FileInputStream(inputFile);
		try {
			OPCPackage pack = OPCPackage.open(fs);

			PackageRelationshipCollection docXmlRels = pack.getRelationshipsByType(
					"http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument");
			// Assumes the package has an officeDocument relationship; index 0 is taken without a
			// check.
			PackagePart documentPart = pack.getPart(docXmlRels.getRelationship(0));
			PackageRelationshipCollection customXmlRels = documentPart.getRelationshipsByType(customXmlRelType);
			for (PackageRelationship customXmlRel : customXmlRels) {
				PackagePart customXmlPart = pack.getPart(PackagingURIHelper.createPartName(customXmlRel.getTargetURI()));
				// One customXml relationship whose target part is missing aborts the whole
				// extraction.
				if (customXmlPart == null) {
					throw new IllegalArgumentException(
							"No data found for customXml with r:id " + customXmlRel.getId());
				} else {
					InputStream customXmlInputStream = customXmlPart.getInputStream();
					XdmDocument customXmlDocument = new XdmDocument();
					customXmlDocument.load(customXmlInputStream);
					String rootElementName = customXmlDocument.getDocumentElement().getLocalName();
					if (rootElementName.equals("mapping")) {
						String mappingPath = outputFolder + File.separator + "mapping.xml";
						customXmlDocument.save(mappingPath);
						WorkbookMapping mapping = new WorkbookMapping();
						mapping.load(customXmlDocument);
						this.mapping = mapping;
					} else if ("template".equals(rootElementName)) {
						String templatePath = outputFolder + File.separator + "template.xml";
						customXmlDocument.save(templatePath);
						XmtTemplate template = new XmtTemplate();
						template.load(customXmlDocument.getDocumentElement());
						this.template = template;
					}
				}
			}
		} finally {
			fs.close();
		}
	}

	/**
	 * Loads the cached mapping.xml and template.xml; the fields are set only when both files
	 * exist, so a half-filled folder leaves template null and buildReport falls back to
	 * Normal.xlsx.
	 */
	private void loadFromDirectory(String dir) throws IOException, DataModelException {
		if (!(new File(dir)).exists()) {
			return;
		}
		String mappingPath = dir + File.separator + "mapping.xml";
		if (!(new File(mappingPath)).exists()) {
			return;
		}

		XdmDocument doc = new XdmDocument();
		doc.load(mappingPath);
		WorkbookMapping mapping = new WorkbookMapping();
		mapping.load(doc);

		String templatePath = dir + File.separator + "template.xml";
		if (!(new File(templatePath)).exists()) {
			return;
		}

		XmtTemplate template = new XmtTemplate();
		template.load(templatePath);

		this.template = template;
		this.mapping = mapping;
	}

	/**
	 * Created lazily so callers always get a non-null setting.
	 */
	public ReportSetting getReportSetting() {
		if (reportSetting == null) {
			reportSetting = new ReportSetting();
		}
		return reportSetting;
	}

	/**
	 * Does nothing without an instance, and quietly returns when no template, mapping or outline
	 * file is found.
	 */
	void buildReport() throws DataModelException, IOException, InvalidFormatException, XMLStreamException {
		if (instance == null) {
			return;
		}

		//从目录中取
		String dir = StorageGate.makePath(templatePath, "Normal-xlsx");
		loadFromDirectory(dir);

		// Falls back to reading the parts embedded in the template workbook.
		if (template == null) {
			String filePath = StorageGate.makePath(templatePath, "Normal.xlsx");
			if (new File(filePath).exists()) {
				extractTemplateParts(new File(filePath));
			}
		}

		// Both parts are required; extraction may find only one of them.
		if (template == null || mapping == null) {
			return;
		}

		ExcelReport rpt = new ExcelReport(template);
		rpt.setReportSetting(this.reportSetting);

		// When the builder carries an HTML context, the mapping and template are handed to its
		// error view under the keys xlMapping and xlTemplate.
		if (builder instanceof XbrlInstanceBuilder) {
			VerificationReportBuilder errorViewBuilder = ((XbrlInstanceBuilder) builder).getHtmlProcessContext()
					.getErrorViewBuilder();
			if (errorViewBuilder != null) {
				errorViewBuilder.addParameter("xlMapping", mapping);
				errorViewBuilder.addParameter("xlTemplate", template);
			}
		}

		// Sheet data lives under the report folder's excel directory; excel.outline is JSON
		// listing the sheets, each naming the JSON file that holds its workbook.
		String dirPath = StorageGate.makePath(dataPath, "excel") + File.separator;
		String outlineFile = dirPath + "excel.outline";
		if (new File(outlineFile).exists() == false) {
			return;
		}

		XLSheets sheets = (XLSheets) Jackson2Helper.parseObject(IOHelper.readAllUtf8(outlineFile), XLSheets.class);
		for (XLSheet sh : sheets) {

			SpreadWorkbook workbook = SpreadWorkbook.fromJsonFile(dirPath + sh.getFileName());
			WorkbookFile wb = new WorkbookFile();
			// The sheet name, not the data file name, becomes the workbook's file name.
			wb.setFileName(sh.getSheetName());
			wb.setMapping(mapping);
			wb.setTemplate(this.template);
			wb.setWorkbook(workbook);
			rpt.getWorkbooks().add(wb);
		}

		getReportSetting().setSaveControlInfo(true);
		getReportSetting().setAsSingleSet(true);

		rpt.saveAsXbrl(false, instance);

		// After saving, declares on the root element each collected prefix that the instance
		// cannot resolve and whose namespace has no prefix there yet.
		if (instance != null) {
			NamespaceContext ctx = new NamespaceContext();
			instance.addInScopeNamespacesTo(ctx);
			for (String prefix : ctx.getPrefixes()) {
				if (instance.getNamespaceOfPrefix(prefix) == null) {
					String ns = ctx.getNamespaceURI(prefix);
					if (instance.getPrefixOfNamespace(ns) == null) {
						instance.setAttribute("xmlns:" + prefix, ns);
						// The dimension namespace also needs a schemaLocation pair; unless the
						// namespace already appears in that attribute, the namespace and its
						// schema file are appended after a space, or form the whole value when it
						// was empty.
						if (ns.equals("http://xbrl.org/2006/xbrldi")) {
							String loc = instance.getAttributeValue(QNameConstants.schemaLocation);
							if (loc == null || loc.contains(ns) == false) {
								String oldText = StringUtils.isEmpty(loc) ? "" : loc + " ";
								loc = oldText + "http://xbrl.org/2006/xbrldi" + " " + "http://www.xbrl.org/2006/xbrldi-2006.xsd";
								instance.setAttribute(QNameConstants.schemaLocation, loc);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Indexes the target's facts first, then walks the top-level children of the given source
	 * instance and merges each fact; the parameter is the source, this.instance is the target.
	 */
	private void collectFacts(XbrlInstance instance) throws DataModelException {
		this.factsByName = this.instance.getAllFacts(true);
		XdmNode n = instance.getFirstChild();
		while (n != null) {
			if (n instanceof Fact) {
				mergeFact((Fact) n);
			}
			n = n.getNextSibling();
		}

	}

	/**
	 * Skips facts whose element is unknown to the target taxonomy or whose concept object is not
	 * the taxonomy's own, and ignores concepts that are not items.
	 */
	private void mergeFact(Fact fact) throws DataModelException {
		QName elementName = fact.getNodeName();
		XbrlConcept c = taxonomy.getConcept(elementName);
		if (c == null) {// 未引用的元素
			return;
		}
		XbrlConcept cf = fact.getConcept();
		if (cf != c)// 未引用的元素
		{
			return;
		}

		if (c.isItem()) {
			List<Fact> list = factsByName.get(elementName);
			boolean find = false;
			// A fact matching an existing one on context and unit is never copied; if the values
			// differ, a message of the form label@contextRef=old <> new goes to the builder, e.g.
			// Revenue@c1=100 <> 120.
			if (list != null) {
				for (Fact m : list) {
					if (m.CEqual(fact) && m.UEqual(fact)) {
						find = true;
						if (m.VEqual(fact)) {
						} else // 不同的值 报错
						{
							XbrlMessage message = new XbrlMessage();
							message.setMessage(
									XbrlHelper.getLabel(cf, taxonomy, LabelView.LabelQName) + "@" + m.getContextRef() + "=" + m.getInnerText() + " <> " + fact.getInnerText());
							builder.sendMessage(message);
						}

						break;
					}
				}
			}

			if (!find) {
				appendFact(fact);
			}
		}
	}

	/**
	 * Returns an existing context that XdtEqual2 matches within the same bucket; otherwise imports
	 * a deep copy under a free id.
	 */
	private Context mergeContext(Context context) throws DataModelException {
		Context rt = null;
		ContextWrapper ci = new ContextWrapper(context);
		List<Context> list = contextsByWrapper.get(ci);
		if (list != null) {
			for (Context f : list) {
				if (f.XdtEqual2(context)) {
					return f;
				}
			}
		}
		String id = context.getId();

		String tmpid = id;
		// Free ids append a counter starting at 2: if c1 is taken, c12 is tried, then c13, and so
		// on.
		int r = 1;
		Context m = instance.getContext(id);
		while (m != null) {
			id = tmpid + (++r);
			m = instance.getContext(id);
		}
		rt = (Context) instance.getOwnerDocument().importNode(context, true);
		rt.setId(id);
		// With no context yet the copy goes to the end of the instance; otherwise right after the
		// previous context.
		if (lastContext == null) {
			instance.appendChild(rt);
		} else {
			instance.insertAfter(rt, lastContext);// 插到最后一个上下文之后
		}
		XmlHelper.removeRedundantNamespaceDecl(rt);

		// Moving lastContext makes the next copied context follow this one.
		lastContext = rt;

		if (list == null) {
			list = new ArrayList<Context>();
			contextsByWrapper.put(ci, list);
		}
		list.add(rt);

		return rt;
	}

	/**
	 * Returns null for a fact without a unit. Reuse order: the target's unit with the same id if
	 * SEqual, then any SEqual unit in units, else a deep copy under a free id built as in
	 * mergeContext.
	 */
	private Unit mergeUnit(Unit unit) throws DataModelException {
		if (unit == null) {
			return null;
		}
		Unit u = instance.getUnit(unit.getId());
		if (u != null && u.SEqual(unit)) {
			return u;
		}
		for (Unit m : units) {
			if (m.SEqual(unit)) {
				return m;
			}
		}

		String id = unit.getId();

		String tmpid = id;
		Unit m = instance.getUnit(id);
		int r = 1;
		while (m != null) {
			id = tmpid + (++r);
			m = instance.getUnit(id);
		}
		u = (Unit) instance.getOwnerDocument().importNode(unit, true);
		u.setId(id);
		instance.insertAfter(lastContext, u);
		// Recorded so later equal units are reused instead of copied again.
		units.add(u);
		return u;
	}

	/**
	 * Context and unit are merged before the fact is copied so the copy's contextRef and unitRef
	 * can point at the ids kept in the target, which may be renamed ones.
	 */
	private void appendFact(Fact fact) throws DataModelException {
		Context ct = mergeContext(fact.getContext());// 上下文去重
		Unit ut = mergeUnit(fact.getUnit());
		Fact pfact = (Fact) instance.getOwnerDocument().importNode(fact, true);
		instance.appendChild(pfact);
		if (ut != null) {
			pfact.setUnitRef(ut.getId());
		}
		if (ct != null) {
			pfact.setContextRef(ct.getId());
		}

		// Registering the copy lets mergeFact spot later duplicates of it.
		List<Fact> list = factsByName.get(fact.getNodeName());
		if (list == null) {
			list = new ArrayList<Fact>();
			factsByName.put(fact.getNodeName(), list);
		}
		list.add(pfact);
	}

	/**
	 * Hooks other than beforeBuildInstance do nothing and return false.
	 */
	public boolean afterToWord(IWordDocument wk) {
		return false;
	}

	public boolean afterTo2003Word(IWordDocument wk) {
		return false;
	}

	public boolean beforeFromWord(IWordDocument wk) {
		return false;
	}

	@Override
	public boolean afterFromWord(IWordDocument wk, XbrlInstance xbrl) {
		return false;
	}

	@Override
	public boolean beforeBuildInstance(IWordDocument wk, IXbrlBuilder builder, XbrlInstance instance) {
		this.builder = builder;
		this.getReportSetting().setReportEndDate(builder.getPeriodEndDate());
		this.getReportSetting().setReportStartDate(builder.getPeriodStartDate());
		this.instance = instance;
		this.instance = builder.getXbrlInstance();
		taxonomy = this.instance.getOwnerDTS();
		units = this.instance.getUnits();
		// Indexes every existing context and leaves lastContext on the last one, so copied
		// contexts land after the existing ones.
		for (Context context : this.instance.getContexts()) {
			lastContext = context;
			ContextWrapper ci = new ContextWrapper(context);
			List<Context> list = new ArrayList<Context>();
			if ((list = contextsByWrapper.get(ci)) == null) {
				list = new ArrayList<Context>();
				contextsByWrapper.put(ci, list);
			}
			list.add(context);
		}

		// Any failure in buildReport is printed and reported as false rather than thrown.
		try {
			this.buildReport();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
