/*
 * Tags an uploaded Word (.docx) report against a Normal.docx template document. smartTag first
 * loads the template, then takes the XBRL taxonomy from the report setting, a shared cache or a
 * fresh load. It opens the upload and reads its custom XML template and mapping parts, plus its
 * styles and numbering, into the shared TagSummary. When the upload lacks those parts or has no
 * content controls, empty parts are written and the template document's own template and mapping
 * are adopted. After a report-type check, TemplateBinder or TableTagger runs on the summary, and
 * the package can be saved into it. Each smartTag call overwrites the instance fields.
 */
package net.obsavex.cloud.word.tagging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.EnumSet;
import java.util.Iterator;

import javax.xml.stream.XMLStreamException;

import net.obsavex.xbrl.core.AccelerateType;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlLoader;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Logger;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackageRelationshipCollection;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.openxml4j.opc.internal.MemoryPackagePart;
import org.xbrl.word.common.cache.CacheManager;
import org.xbrl.word.common.exception.ValidateException;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.report.WordProcessContext;
import org.xbrl.word.tagging.WdNumbering;
import org.xbrl.word.tagging.WdNumberingDocument;
import org.xbrl.word.tagging.WdOpenOption;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.template.XmtDts;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xml.sax.InputSource;

import system.io.FastByteArrayOutputStream;
import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmDocument;
import system.web.HttpUtility;

public class SmartTagging {
	private static final Logger log = Logger.getLogger(SmartTagging.class);
	/**
	 * Open Packaging relationship and content types: customXmlProps links a custom XML part to the
	 * properties part that names the schema of its data.
	 */
	final static String customXmlPropsRelType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXmlProps";
	final static String customXmlPropsContentType = "application/vnd.openxmlformats-officedocument.customXmlProperties+xml";

	/**
	 * Relationship types followed from the main document part in loadPackageParts to find the
	 * custom XML, styles and numbering parts.
	 */
	final static String customXmlRelType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml";
	final static String stylesRelType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles";
	final static String numberingRelType ="http://schemas.openxmlformats.org/officeDocument/2006/relationships/numbering";
	
	/** 文档映射对象 */
	private DocumentMapping mapping;
	/** 模板定义 */
	private XmtTemplate template;

	/**
	 * Parts found or created for the current upload; saveCustomXmlParts rewrites templatePart and
	 * mappingPart, and tagDocument writes the tagged body to documentPart.
	 */
	private PackagePart templatePart;
	private PackagePart mappingPart;
	private PackagePart documentPart;
	private OPCPackage opcPackage;
	
	/**
	 * Optional context; only its cache manager is used here, to share taxonomy models between
	 * runs.
	 */
	private WordProcessContext contex;
	/**
	 * isSaveTaggedDocx decides whether the tagged body and custom XML parts are written back and
	 * the package is saved into the summary.
	 */
	private SmartTagOption options;
	/**
	 * Per-run result, created afresh by smartTag and filled by loadPackageParts and the taggers.
	 */
	private TagSummary summary;
	private ReportSetting reportSetting;

	public WordProcessContext getContex() {
		return contex;
	}

	public void setContex(WordProcessContext contex) {
		this.contex = contex;
	}
	
	public SmartTagging(){
		this(new SmartTagOption());
	}
	
	public SmartTagging(SmartTagOption options){
		this.options =options;
	}

	/**
	 * 确保文档中存在映射与模板的 Custom XML 部件，缺失时创建空的部件
	 */
	void ensureParts() throws URISyntaxException, OpenXML4JException, IOException {
		// Both models were already loaded from the upload, so no part needs creating.
		if (this.mapping != null && this.template != null) {
			// 已经加载了映射文件
			return;
		}

		PackagePartName partName;
		if (this.mapping == null) {
			// An existing mapping part is overwritten in place with an empty mapping root, rather
			// than a second mapping part being added.
			if (this.mappingPart != null) {
				String sxd = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><m:mapping xmlns:m=\"http://mapping.word.org/2012/mapping\" />";
				OutputStream os = this.mappingPart.getOutputStream();
				os.write(sxd.getBytes("UTF-8"));
				os.close();
				this.mapping = new DocumentMapping();
			} else {
				// The new part is linked from the main document with the customXml relationship,
				// so loadPackageParts finds it when the package is opened again.
				partName = PackagingURIHelper.createPartName(new URI("/customXml/mapping.xml"));
				// Part wasn't found, so create a new one
				documentPart.addRelationship(partName, TargetMode.INTERNAL, customXmlRelType);
				this.mappingPart = opcPackage.createPart(partName, "application/xml");

				// We don't have a mapping.xml, so create a base one
				String sxd = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><m:mapping xmlns:m=\"http://mapping.word.org/2012/mapping\" " +
						"/>";

				OutputStream os = this.mappingPart.getOutputStream();
				os.write(sxd.getBytes("UTF-8"));
				os.close();

				// Now add the Custom XML properties part
				PackagePartName propsPartName = PackagingURIHelper.createPartName(new URI("/customXml/mappingProps.xml"));
				this.mappingPart.addRelationship(propsPartName, TargetMode.INTERNAL, customXmlPropsRelType);
				PackagePart propsPart = opcPackage.createPart(propsPartName, customXmlPropsContentType);

				StringBuilder props = new StringBuilder();

				props.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				props.append("<ds:datastoreItem ds:itemID=\"{5108520E-A666-4294-99DC-B0B92D0D8397}\" xmlns:ds=\"http://schemas.openxmlformats.org/officeDocument/2006/customXml\">");
				props.append("<ds:schemaRefs><ds:schemaRef ds:uri=\"http://mapping.word.org/2012/mapping\"/></ds:schemaRefs>");
				props.append("</ds:datastoreItem>");

				os = propsPart.getOutputStream();
				os.write(props.toString().getBytes("UTF-8"));
				os.close();
				this.mapping = new DocumentMapping();
			}
		}

		if (this.template == null) {
			// As for the mapping: an existing template part is reset to an empty template root.
			if (this.templatePart != null) {
				String sxd = "<t:template xmlns:t=\"http://mapping.word.org/2012/template\" />";
				OutputStream os = this.templatePart.getOutputStream();
				os.write(sxd.getBytes("UTF-8"));
				os.close();
				this.template = new XmtTemplate();
			} else {
				// Same steps as for the mapping part, at /customXml/template.xml with its own
				// properties part.
				partName = PackagingURIHelper.createPartName(new URI("/customXml/template.xml"));
				// Part wasn't found, so create a new one
				documentPart.addRelationship(partName, TargetMode.INTERNAL, customXmlRelType);
				this.templatePart = opcPackage.createPart(partName, "application/xml");

				// We don't have a template.xml, so create a base one
				String sxd = "<t:template xmlns:t=\"http://mapping.word.org/2012/template\" />";

				OutputStream os = this.templatePart.getOutputStream();
				os.write(sxd.getBytes("UTF-8"));
				os.close();

				// Now add the Custom XML properties part
				PackagePartName propsPartName = PackagingURIHelper.createPartName(new URI("/customXml/templateProps.xml"));
				this.templatePart.addRelationship(propsPartName, TargetMode.INTERNAL, customXmlPropsRelType);
				PackagePart propsPart = opcPackage.createPart(propsPartName, customXmlPropsContentType);

				StringBuilder props = new StringBuilder();
				props.append("<ds:datastoreItem ds:itemID=\"{88C0ED0B-D1B1-4ADB-AA7F-50BE1454A527}\" xmlns:ds=\"http://schemas.openxmlformats.org/officeDocument/2006/customXml\">");
				props.append("<ds:schemaRefs><ds:schemaRef ds:uri=\"http://mapping.word.org/2012/template\"/></ds:schemaRefs>");
				props.append("</ds:datastoreItem>");

				os = propsPart.getOutputStream();
				os.write(props.toString().getBytes("UTF-8"));
				os.close();
				this.template = new XmtTemplate();
			}
		}
	}

	private String typeCode;
	
	public String getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(String typeCode) {
		this.typeCode = typeCode;
	}
	
	private TaxonomySet taxonomySet;
	
	/**
	 * 获取报告设置中的分类标准模型，没有时从模板加载
	 */
	private void initTaxonomySet() {
		// A taxonomy already attached to the report setting, for example by an earlier run with
		// the same setting, is reused without loading.
		this.taxonomySet = this.summary.getReportSetting().getTaxonomySet();
		if (this.taxonomySet == null) {
			// Without a template document or template there is no DTS to read, and taxonomySet
			// stays null.
			if ( this.templateDocument!= null){
				if (this.templateDocument.getTemplate() != null) {
					this.loadTaxonomySet();
				}
				
			}
		}

	}

	/**
	 * 解析模板中正在使用的DTS,并加载Taxonomy模型数据
	 */
	private void loadTaxonomySet() {
		// The office schema of the template's active DTS is the key for both the cache lookup and
		// the loader.
		XmtDts activeDts = this.templateDocument.getTemplate().getInstance().getActiveDts();

		CacheManager cacheManager = contex != null ? contex.getCacheManager() : null;
		String dtsEntry = activeDts.getOfficeSchema();
		if (StringUtils.isEmpty(dtsEntry)) {
			return;
		}
		TaxonomySet taxonSet = null;
		if (cacheManager != null) {
			// 先从缓冲中查找
			taxonSet = cacheManager.getTaxonomySet(dtsEntry);
			if (taxonSet != null) {
				this.setTaxonomySet(taxonSet);
			}
		}

		// Still null after the cache lookup, so the DTS is loaded from scratch.
		if (this.taxonomySet == null) {
			log.info("loading " + dtsEntry + " ...");
			XbrlLoader loader = new XbrlLoader();
			loader.getHandlerContext().getOptions().setTraceLoading(false);
			loader.getHandlerContext().setDefaultLang("zh-CN");

			// Presentation and reference linkbases are skipped and attribute nodes kept minimal,
			// which shortens loading.
			EnumSet<AccelerateType> accelerateType = loader.getHandlerContext().getOptions().getAccelerateType();
			accelerateType.add(AccelerateType.NoPresentationLinkLoading);
			accelerateType.add(AccelerateType.NoReferenceLinkeLoading);
			accelerateType.add(AccelerateType.MiniAttributeNodes);
			loader.getHandlerContext().getOptions().setAccelerateType(accelerateType);

			loader.load(dtsEntry);
			taxonSet = loader.getActiveDTS();
			this.setTaxonomySet(taxonSet);
			// The taxonomy is cached under the same entry string before its documents are shrunk.
			if (cacheManager != null) {
				// 缓冲分类标准模型
				cacheManager.cacheTaxonomySet(dtsEntry, taxonSet);
			}
			// Each loaded document is shrunk; any Throwable here is printed and ignored, because
			// the taxonomy is already stored.
			try {
				for (IXbrlDocument doc : taxonSet.getDocuments()) {
					doc.shrink();
				}
			} catch (Throwable e) {
				e.printStackTrace();
				return;
			}
		}
	}

	/**
	 * Stores the taxonomy on this instance and on the summary's report setting, so the setting
	 * carries it into later runs.
	 */
	private void setTaxonomySet(TaxonomySet taxonomySet) {
		this.taxonomySet = taxonomySet;
		this.summary.getReportSetting().setTaxonomySet(taxonomySet);
	}

	/**
	 * Errors never propagate: any Throwable, and a document left untagged, is stored as a
	 * TagException on the returned summary, so callers must check getTagException.
	 */
	public TagSummary smartTag(ReportSetting setting, InputStream docxStream) {
		// Every call starts a new summary; the report setting is kept for tagDocument and
		// loadTemplateDocument.
		reportSetting = setting;
		summary = new TagSummary();
		summary.setTypeCode(this.typeCode);
		summary.setReportSetting(this.reportSetting);

		try {
			// A false result with no recorded exception means the template or the custom XML parts
			// were missing, so a generic message is stored.
			if (!this.tagDocument(docxStream) && summary.getTagException() == null) {
				summary.setTagException(new TagException("Word模板文件不存在或文档缺少模板、映射部件，文档未标记！"));
			}
			// 输出结果
			if (options.isSaveTaggedDocx()) {
				FastByteArrayOutputStream os = new FastByteArrayOutputStream();
				this.opcPackage.save(os);
				os.close();
				summary.docxInputStream = os.getInputStream();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			summary.setTagException(new TagException(e.getMessage(), e));
			
		}finally{
			// Package-level references are dropped from the summary after the run; activeDocument
			// and templateDocument stay for callers.
			summary.documentPart = null;
			summary.opcPackage = null;
			summary.stylesDocument  = null;
			summary.numbering = null;
			try {
				// On Windows hosts the tagged document is also written to a fixed local file; an
				// IOException there is ignored, so the summary is still returned.
				if (SystemUtils.IS_OS_WINDOWS && summary.activeDocument != null){
					summary.activeDocument.savePackage("D:\\temp\\tagged.docx");
				}
			} catch (IOException e) {
				
			}
			
		}
		return summary;

	}

	/**
	 * Returns true only when a template document is available, the upload opens, both custom XML
	 * parts exist and the report types agree; a false return may leave an exception on the
	 * summary, which smartTag keeps.
	 */
	private boolean tagDocument(InputStream docxInputStream) throws IOException, DataModelException, XMLStreamException, OpenXML4JException, URISyntaxException {
		// 查找Word模板
		if (!loadTemplateDocument()) {
			return false;
		}
		this.initTaxonomySet();
		WordDocument document = new WordDocument();
		try {
			// The system id is only a label for the upload; the bytes come from the given stream.
			InputSource input = new InputSource("upload.docx");
			input.setByteStream(docxInputStream);
			document.open(input, WdOpenOption.All);
			this.summary.activeDocument = document;
			this.opcPackage = document.getPackage();

			this.loadPackageParts(opcPackage);
			// An upload with no content controls is treated as untagged: its own template and
			// mapping are discarded, ensureParts resets the parts, and the template document's
			// definitions are used.
			if (document.getContentControls().size() == 0) {
				this.template = null;
				this.mapping = null;
			}

			if (this.template == null || this.mapping == null) {
				this.ensureParts();
				// 把活动文档的模板和映射存放到临时模板中
				template = templateDocument.getTemplate();
				mapping = templateDocument.getMapping();
				document.setTemplate(this.templateDocument.getTemplate());
				document.setMapping(this.templateDocument.getMapping());
			}
		} catch (Exception e) {
			e.printStackTrace();
			summary.setTagException(new TagException(e.getMessage(), e));
			return false;
		}
		

		// If either custom XML part is still missing, tagging stops; smartTag records the
		// exception.
		if (templatePart == null || mappingPart == null) {
			return false;
		}
		
		// 报告类型不一致
		if (!StringUtils.equals(templateDocument.getTemplate().getReportType(), this.template.getReportType())) {
			StringBuilder msg = new StringBuilder();
			msg.append("模板报告类型和当前Word报告类型不同！");
			msg.append(templateDocument.getTemplate().getReportType()).append(" 不同于 ");
			msg.append(this.template.getReportType());
			summary.setTagException(new TagException(msg.toString()));
			this.templateDocument = null;
			return false;
		}

		this.summary.templateDocument = this.templateDocument;
		// TemplateBinder runs only when the axisTagging parameter is exactly "true"; any other
		// value, or no value, runs TableTagger.
		if ("true".equals(this.reportSetting.getParameter("axisTagging"))) {
			TemplateBinder tagger = new TemplateBinder(this.summary);
			tagger.run();
		} else {
			TableTagger tagger = new TableTagger(this.summary);
			tagger.run();
		}

		// The tagged body goes into the main part before the custom XML parts are rewritten;
		// smartTag later saves the package holding both.
		if (options.isSaveTaggedDocx()) {
			OutputStream out = this.documentPart.getOutputStream();
			document.save(out);
			out.close();

			this.saveCustomXmlParts();
		}
		return true;
	}

	private WordDocument templateDocument;

	public WordDocument getTemplateDocument() {
		return templateDocument;
	}

	public void setTemplateDocument(WordDocument templateDocument) {
		this.templateDocument = templateDocument;
	}

	/**
	 * Opens Normal.docx from the setting's template path, for example /tpl gives /tpl/Normal.docx.
	 * It reuses the current templateDocument when that document's base URI resolves to the same
	 * canonical file. With no template path, a document set through setTemplateDocument is used as
	 * it is, and false is returned if there is none.
	 */
	private boolean loadTemplateDocument() {
		String templateHome = this.reportSetting.getTemplatePath();
		if (StringUtils.isEmpty(templateHome)) {
			if (this.templateDocument != null) {
				return true;
			}

			return false;
		}
		templateHome += File.separator + "Normal.docx";
		File f = new File(templateHome);
		if (!f.exists()) {
			return false;
		}
		String path = templateHome;
		// If canonicalisation fails, the joined path is kept, and the reuse check compares that
		// path instead.
		try {
			path = f.getCanonicalPath();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		if (this.templateDocument != null) {
			String reportPath = HttpUtility.toLocalPath(this.templateDocument.getBaseURI());
			if (StringUtils.equals(path, reportPath)) {
				return true;
			}
		}

		WordDocument doc = new WordDocument();
		try {
			// Cleared first, so a failed open leaves no earlier template behind; a
			// ValidateException makes the method return false.
			this.templateDocument = null;
			doc.open(path, WdOpenOption.All);
			this.templateDocument = doc;
			return true;
		} catch (ValidateException e) {
			e.printStackTrace();
		}

		return false;
	}

	private void saveCustomXmlParts() throws IOException, OpenXML4JException, URISyntaxException {
		if (this.templatePart != null) {
			// A memory-backed part is cleared first, so that only the newly saved template XML is
			// left in it.
			if ( this.templatePart instanceof MemoryPackagePart){
				((MemoryPackagePart) this.templatePart).clear();
			}				
			OutputStream propStream = this.templatePart.getOutputStream();
			template.save(propStream);
			propStream.close();
		}
		if (this.mappingPart != null) {
			// Same clearing for the mapping part before the mapping model is saved into it.
			if ( this.mappingPart instanceof MemoryPackagePart){
				((MemoryPackagePart) this.mappingPart).clear();
			}
			
			OutputStream propStream = this.mappingPart.getOutputStream();
			this.mappingPart.flush();
			mapping.save(propStream);
			propStream.close();
		}
	}

	/**
	 * Loads the custom XML, styles and numbering parts
	 */
	void loadPackageParts(OPCPackage pack) throws InvalidFormatException, IOException, XMLStreamException, DataModelException {
		// Find the root relationship
		this.opcPackage = pack;

		// The first officeDocument relationship leads to the main document part; that part and the
		// package are published on the summary for the taggers.
		PackageRelationshipCollection relCol = pack.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument");
		PackageRelationship rel = relCol.getRelationship(0);

		this.documentPart = pack.getPart(rel);
		this.summary.documentPart = this.documentPart;
		this.summary.opcPackage= pack;
		
		// With no main part, nothing else is loaded, and template and mapping keep their earlier
		// values.
		if (this.documentPart == null) {
			return;
		}

		// Each custom XML part is sorted by the local name of its root element, mapping or
		// template; other roots are ignored, and among parts with the same root name the last one
		// wins.
		PackageRelationshipCollection docRels = this.documentPart.getRelationshipsByType(customXmlRelType);

		XdmDocument mappingDocument = null;
		XdmDocument templateDocument = null;
		// Iterate through Custom XML parts
		for (Iterator<PackageRelationship> it = docRels.iterator(); it.hasNext();) {
			PackageRelationship customXmlRelationship = it.next();

			// Fetch the Custom XML part by relationship
			PackagePart part = pack.getPart(PackagingURIHelper.createPartName(customXmlRelationship.getTargetURI()));
			if (part == null) {
				throw new IllegalArgumentException("No data found for customXml with r:id " + customXmlRelationship.getId());
			}

			// Transform XML data to XdmDocument
			InputStream xmlStream = part.getInputStream();
			XdmDocument xmlDoc = new XdmDocument();
			xmlDoc.load(xmlStream);

			// Check we have an appropriate custom XML part
			String localName = xmlDoc.getDocumentElement().getLocalName();
			if (localName.equals("mapping")) {
				mappingDocument = xmlDoc;
				this.mappingPart = part;				
				continue;
			}
			
			if ("template".equals(localName)) {
				templateDocument = xmlDoc;
				this.templatePart = part;
			}
		}
		// The models are built after the loop, from the last part of each kind; when a kind is
		// absent, its field keeps its earlier value.
		if (mappingDocument != null) {
			mapping = new DocumentMapping();
			mapping.load(mappingDocument);
		}
		if (templateDocument != null) {
			template = new XmtTemplate();
			template.load(templateDocument.getDocumentElement());
		}
		
		// Each styles part is loaded into a WordDocument; when there are several, the summary
		// keeps the last.
		PackageRelationshipCollection stylesRelCol = this.documentPart.getRelationshipsByType(stylesRelType);
		// Iterate through styles parts
		for (Iterator<PackageRelationship> it2 = stylesRelCol.iterator(); it2.hasNext();) {
			PackageRelationship stylesRel = it2.next();

			// Fetch the styles part by relationship
			PackagePart part = pack.getPart(PackagingURIHelper.createPartName(stylesRel.getTargetURI())); 

			// Load the styles XML into a WordDocument
			InputStream xmlStream = part.getInputStream();
			WordDocument stylesDocument = new WordDocument();
			stylesDocument.load(xmlStream);
			this.summary.stylesDocument = stylesDocument;
		}
		
		PackageRelationshipCollection numberingRelCol = this.documentPart.getRelationshipsByType(numberingRelType);
		// Iterate through numbering parts
		for (Iterator<PackageRelationship> it2 = numberingRelCol.iterator(); it2.hasNext();) {
			PackageRelationship stylesRel = it2.next();

			// Fetch the numbering part by relationship
			PackagePart part = pack.getPart(PackagingURIHelper.createPartName(stylesRel.getTargetURI())); 

			// Load the numbering XML
			InputStream xmlStream = part.getInputStream();
			WdNumberingDocument document = new WdNumberingDocument();
			document.load(xmlStream);
			// Only a root element of type WdNumbering is kept as the summary's numbering.
			if (document.getDocumentElement() instanceof WdNumbering){
				this.summary.numbering = (WdNumbering)document.getDocumentElement();
			}
		}
	}
}
